/*
 * Drives an expandable list with four fixed group rows at the top: a device search box, then three
 * rows built from their own layouts. One group row follows for each DeviceGroup, and its children
 * are that group's devices. getGroupAt maps a position to a group by subtracting groupOffset, so
 * getGroupCount adds the same offset and getChildrenCount gives the fixed rows no children.
 * searchDevice turns empty search text into a toast and passes anything else to onSearch. A tap on
 * a device row calls onItemClick, and its connect button calls onConnectClick with the whole
 * group's device list.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.DeviceGroup;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.util.Logger;

import java.util.List;

public class DeviceListAdapter extends BaseExpandableListAdapter {
	private final String TAG = DeviceListAdapter.class.getSimpleName();
	// Positions 0..3 are fixed rows (search, buy, one-key pay, manage); device groups follow
	private final int groupOffset = 4;
	private Context context;
	private List<DeviceGroup> groups;
	private LayoutInflater inflater;
	private OnDeviceActionListener listener = null;
	private View searchGroupView;
	
	public DeviceListAdapter(Context context, List<DeviceGroup> groups, OnDeviceActionListener listener) {
		this.context = context;
		this.groups = groups;
		this.listener = listener;
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Returns null for the fixed positions or a null list; an index past the end makes List.get
	 * throw.
	 */
	private DeviceGroup getGroupAt(int position) {
		DeviceGroup group = null;
		if (null != groups) {
			int index = position - groupOffset;
			if (index >= 0) {
				group = groups.get(index);
			}
		}
		return group;
	}
	
	/**
	 * Trims before the empty check, so input of only spaces gets the toast too; exceptions are
	 * printed and not rethrown.
	 */
	private void searchDevice(EditText keywordView) {
		try {
			String keyword = keywordView.getText().toString().trim();
			if (TextUtils.isEmpty(keyword)) {
				Toast.makeText(context, R.string.please_input_search_device_id, Toast.LENGTH_SHORT).show();
				return;
			}
			if (null != listener) {
				listener.onSearch(keyword);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Static, so a position can be classified without an adapter instance; position 0 is the
	 * search row.
	 */
	public static boolean isSearchGroup(int groupPosition) {
		return (0 == groupPosition);
	}
	
	public static boolean isBuyGroup(int groupPosition) {
		return (1 == groupPosition);
	}
	
	public static boolean isOneKeyPayGroup(int groupPosition) {
		return (2 == groupPosition);
	}
	
	public static boolean isManageGroup(int groupPosition) {
		return (3 == groupPosition);
	}
	
	/**
	 * Builds the label, two spaces, then the remaining time from formatRemainTime wrapped in bold
	 * red font tags. The result is passed as the format argument to the html_text_prefix string
	 * and rendered with Html.fromHtml. Does nothing when timeView is null.
	 */
	public static void showRemainTime(Context context, TextView timeView, DeviceInfo device) {
		if (null != timeView) {
			StringBuffer sb = new StringBuffer();
			sb.append(context.getString(R.string.device_remain_time)).append("  ")
			  .append(DeviceInfo.formatRemainTime(context, "<font color=\"#ff3838\"><b>", 
					  "</b></font>", device.remainSeconds));
			String html = context.getString(R.string.html_text_prefix);
			timeView.setText(Html.fromHtml(String.format(html, sb.toString())));
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns no child object; getChildView reads the device straight from the group's list.
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, 
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Logs every child bind at error level.
		Logger.e(TAG, "getChildView groupPosition=" + groupPosition);
		ChildViewHolder holder;
		if (null != convertView && null != convertView.getTag()) {
			holder = (ChildViewHolder) convertView.getTag();
		}
		else {
			convertView = inflater.inflate(R.layout.listview_main_device_child_item, 
							parent, false);
			holder = new ChildViewHolder(convertView);
			convertView.setTag(holder);
		}
		// group is non-null here because getChildrenCount gives the fixed rows zero children, so
		// the list never asks them for a child view.
		DeviceGroup group = getGroupAt(groupPosition);
		final List<DeviceInfo> devices = group.devices;
		// With a null device list the row keeps the content and click handlers of the row it was
		// recycled from.
		if (null != devices) {
			final DeviceInfo device = devices.get(childPosition);
			holder.deviceName.setText(device.name);
			// The id follows the name in brackets, so name "A" with id "12" reads "A[12]".
			holder.deviceName.append(String.format("[%s]", device.deviceId));
			// Made visible again first because an earlier bind may have set it INVISIBLE.
			holder.stateView.setVisibility(View.VISIBLE);
			// Zero or negative remaining seconds show the out-of-date icon whatever the online
			// state. Otherwise the icon follows online, offline, maintaining or processing, and
			// any other state hides it while keeping its space.
			if (device.remainSeconds > 0) {
				if (device.isOnline()) {
					holder.stateView.setImageResource(R.drawable.device_group_device_state_online);
				}
				else if (device.isOffline()) {
					holder.stateView.setImageResource(R.drawable.device_group_device_state_offline);
				}
				else if (device.isMaintaining()) {
					holder.stateView.setImageResource(R.drawable.device_group_device_state_weihu);
				}
				else if (device.isProcessing()) {
					holder.stateView.setImageResource(R.drawable.device_group_device_state_chulizhong);
				}
				else {
					holder.stateView.setVisibility(View.INVISIBLE);
				}
			}
			else {
				holder.stateView.setImageResource(R.drawable.device_group_device_state_out_of_date);
			}
			showRemainTime(context, holder.deviceTime, device);
			holder.connectButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (null != listener) {
						// Passes the whole group's device list along with the tapped device.
						listener.onConnectClick(device, devices);
					}
				}
			});
			// A tap anywhere else on the row reports the device through onItemClick.
			convertView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (null != listener) {
						listener.onItemClick(device);
					}
				}
			});
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The four fixed rows never have children.
		if (groupPosition < groupOffset) {
			return 0;
		}
		DeviceGroup group = getGroupAt(groupPosition);
		return (null != group) ? group.getDeviceCount() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		// A null group list still yields the four fixed rows.
		return groups != null ? groups.size() + groupOffset : groupOffset;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, 
			View convertView, ViewGroup parent) {
		// The do-while(false) lets each fixed row break out to return result; device group rows
		// return convertView directly inside the loop.
		View result = null;
		do {
			if (isSearchGroup(groupPosition)) {
				// The search row is created once and reused
				result = searchGroupView;
				// Returning the same instance keeps the typed text and its listeners across
				// rebinds; convertView is ignored for this row.
				if (null != result) {
					break;
				}
				result = inflater.inflate(R.layout.listview_main_device_group_search_item, parent, false);
				final EditText searchInput = (EditText) result.findViewById(R.id.numberInput);
				final View clearButton = result.findViewById(R.id.clear);
				final View searchButton = result.findViewById(R.id.search);
				searchInput.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						// The clear button is INVISIBLE rather than GONE when the box is empty, so
						// the layout does not shift.
						clearButton.setVisibility((s.length() > 0) ? View.VISIBLE : View.INVISIBLE);
					}
				});
				clearButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (null != searchInput) {
							searchInput.setText("");
						}
					}
				});
				searchInput.setOnEditorActionListener(new OnEditorActionListener() {
					
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Only the keyboard's search action is consumed; other actions return
						// false and get default handling.
						if (EditorInfo.IME_ACTION_SEARCH == actionId) {
							DeviceListAdapter.this.searchDevice(searchInput);
							return true;
						}
						return false;
					}
				});
				searchButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						DeviceListAdapter.this.searchDevice(searchInput);
					}
				});
				searchGroupView = result;
				break;
			}
			if (isBuyGroup(groupPosition)) {
				// The buy, one-key pay and manage rows are inflated anew on every call and get no
				// handlers here.
				result = inflater.inflate(R.layout.listview_main_device_group_buy_item, parent, false);
				break;
			}
			if (isOneKeyPayGroup(groupPosition)) {
				result = inflater.inflate(R.layout.listview_main_device_group_onekeypay_item, parent, false);
				break;
			}
			if (isManageGroup(groupPosition)) {
				result = inflater.inflate(R.layout.listview_main_device_group_managegroup_item, parent, false);
				break;
			}
			GroupViewHolder holder;
			// Only device group rows carry a GroupViewHolder tag; fixed rows have none, so a
			// recycled fixed row is replaced by a fresh inflate.
			if (null != convertView && null != convertView.getTag()) {
				holder = (GroupViewHolder) convertView.getTag();
			}
			else {
				convertView = inflater.inflate(R.layout.listview_main_device_group_item, 
								parent, false);
				holder = new GroupViewHolder(convertView);
				convertView.setTag(holder);
			}
			DeviceGroup group = getGroupAt(groupPosition);
			holder.groupName.setText(group.groupName);
			// The indicator's selected state follows whether the group is expanded.
			if (isExpanded) {
				holder.indicator.setSelected(true);
			}
			else {
				holder.indicator.setSelected(false);
			}
			int onlineCount = group.getOnlineCount();
			// Shows online over total, so 3 online out of 10 devices reads "3/10".
			holder.groupNum.setText(String.format("%1$s/%2$s", onlineCount, group.getDeviceCount()));
			return convertView;
		} while (false);
		return result;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are not stable; every group and child id returned here is 0.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Besides the default behaviour, collapsing and expanding only log the position.
	 */
	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
		Logger.e(TAG, "onGroupCollapsed groupPosition=" + groupPosition);
	}
	
	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
		Logger.e(TAG, "onGroupExpanded groupPosition=" + groupPosition);
	}
	
	class GroupViewHolder {
		public TextView groupName;
		public TextView groupNum;
		public View indicator;
		
		public GroupViewHolder(View itemView) {
			groupName = (TextView) itemView.findViewById(R.id.groupName);
			indicator = itemView.findViewById(R.id.indicator);
			groupNum = (TextView) itemView.findViewById(R.id.groupNum);
		}
	}
	
	/**
	 * Caches a device row's subviews, found once per inflated child row.
	 */
	class ChildViewHolder {
		public TextView deviceName;
		public TextView deviceId;
		public ImageView stateView;
		public TextView deviceTime;
		public View connectButton;
		
		public ChildViewHolder(View itemView) {
			deviceName = (TextView) itemView.findViewById(R.id.deviceName);
			deviceId = (TextView) itemView.findViewById(R.id.deviceId);
			stateView = (ImageView) itemView.findViewById(R.id.stateView);
			deviceTime = (TextView) itemView.findViewById(R.id.deviceTime);
			connectButton = (TextView) itemView.findViewById(R.id.connect);
		}
	}
	
	/**
	 * onSearch receives the trimmed, non-empty search text.
	 */
	public interface OnDeviceActionListener {
		public void onItemClick(DeviceInfo device);
		public void onConnectClick(DeviceInfo device, List<DeviceInfo> devices);
		public void onSearch(String deviceId);
	}
}
