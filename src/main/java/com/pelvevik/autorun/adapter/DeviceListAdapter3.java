/*
 * Feeds an expandable list with device groups, with one fixed tips row at group position 0 ahead
 * of the real groups. Because of that row, every group position is shifted by headerCount before
 * it indexes the groups list, and getGroupCount, getGroupAt and getChildrenCount all rely on that
 * offset. getGroupView inflates the tips layout for position 0 and a group row, with name, expand
 * indicator and online/total count, for the rest. getChildView renders one device with its checked
 * state. Rows are recycled through GroupHolder and ChildHolder objects stored as view tags.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.DeviceGroup;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.util.Logger;

import java.util.List;

public class DeviceListAdapter3 extends BaseExpandableListAdapter {
	/**
	 * Log tag for the debug calls in this adapter.
	 */
	private final String tag = DeviceListAdapter3.class.getSimpleName();
	private List<DeviceGroup> groups;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Number of leading group rows that are not backed by a DeviceGroup; isTopGroup tests position
	 * 0 on its own, so the two agree only while this stays 1.
	 */
	private final int headerCount = 1;
	
	public DeviceListAdapter3(Context context, List<DeviceGroup> groups) {
		this.context = context;
		this.groups = groups;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Returns null instead of throwing when the list is missing or the position is at or past its
	 * end.
	 */
	private DeviceInfo getSafeItem(List<DeviceInfo> items, int position) {
		if (items == null || position >= items.size()) {
			return null;
		}
		return items.get(position);
	}
	
	public static boolean isTopGroup(int position) {
		return position == 0;
	}
	
	public int getHeaderCount() {
		return headerCount;
	}
	
	/**
	 * Maps an adapter group position to a list index by subtracting headerCount; with two groups,
	 * positions 1 and 2 give indices 0 and 1, and position 0 gives null.
	 */
	public DeviceGroup getGroupAt(int group) {
		if (groups != null) {
			if (group < headerCount) {
				return null;
			}
			return groups.get(group - headerCount);
		}
		return null;
	}
	
	/**
	 * Combines the header offset of getGroupAt with the bounds check of getSafeItem, so header
	 * positions and out-of-range children both give null.
	 */
	public DeviceInfo getChildItem(int group, int child) {
		DeviceGroup lg = getGroupAt(group);
		if (lg != null) {
			return getSafeItem(lg.devices, child);
		}
		return null;
	}

	/**
	 * Same lookup as getChildItem but for a group already in hand, so no header offset is applied.
	 */
	public DeviceInfo getChildOf(DeviceGroup lg, int child) {
		if (lg != null) {
			return getSafeItem(lg.devices, child);
		}
		return null;
	}
	
	/**
	 * The adapter's own rendering goes through getChildItem; this override returns null for every
	 * position.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	/**
	 * Every child id is 0, matching hasStableIds returning false.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		Logger.debug(tag, "getChildView groupPosition=" + groupPosition);
		ChildHolder holder;
		// A view with no holder tag is inflated again, so a recycled view that never got a
		// ChildHolder is not cast.
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.list_item_select_backup_device_child_item, parent, false);
			holder = new ChildHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}
		
		// When info is null the recycled row keeps whatever the previous device had set on it.
		DeviceInfo info = getChildItem(groupPosition, childPosition);
		if (info != null) {
			holder.selectIcon.setSelected(info.checked ? true : false);
			holder.deviceNameView.setText(info.name);
			holder.deviceIdView.setText(info.deviceId);
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The tips row has no children, so expanding it shows nothing.
		if (groupPosition < headerCount) {
			return 0;
		}
		DeviceGroup lg = getGroupAt(groupPosition);
		if (lg != null) {
			return lg.getDeviceCount();
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		// With three groups this gives 4; with no list it gives 1, so the tips row always shows.
		if (groups != null) {
			return headerCount + groups.size();
		}
		return headerCount;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// The tips row is inflated fresh each time and gets no tag, so if it later comes back as
		// convertView for a group row, the null-tag check below inflates a new group row instead
		// of casting.
		if (isTopGroup(groupPosition)) {
			convertView = inflater.inflate(
					R.layout.list_item_select_backup_device_top_tips, parent, false
					);
			return convertView;
		}
		
		GroupHolder holder;
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.listview_main_device_group_item,
			        parent, false);
			holder = new GroupHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}
		
		// The count text is online over total; a group with 2 of 5 devices online shows "2/5", and
		// getOnlineCount caps the first number at the device count.
		DeviceGroup lg = getGroupAt(groupPosition);
		holder.groupNameView.setText(lg.groupName);
		// The indicator's selected state follows the expanded state, so its drawable can switch
		// between open and closed.
		if (isExpanded) {
		    holder.indicatorView.setSelected(true);
		} else {
		    holder.indicatorView.setSelected(false);
		}
		// 设备组统计数量显示
		holder.groupNumView.setText(String.format("%1$s/%2$s", lg.getOnlineCount(), lg.getDeviceCount()));
		
		return convertView;
	}
	
	/**
	 * Caches the name, indicator and count views found once per inflated group row.
	 */
	class GroupHolder {
		public View indicatorView;
		public TextView groupNameView;
		public TextView groupNumView;

		public GroupHolder(View view) {
			groupNameView = (TextView) view.findViewById(R.id.groupName);
			indicatorView = view.findViewById(R.id.indicator);
			groupNumView = (TextView) view.findViewById(R.id.groupNum);
		}
	}
	
	/**
	 * Caches the select icon, name and id views found once per inflated device row.
	 */
	class ChildHolder {
		ImageView selectIcon;
		TextView deviceNameView;
		TextView deviceIdView;
		
		public ChildHolder(View view) {
			selectIcon = (ImageView) view.findViewById(R.id.selectView);
			deviceNameView = (TextView) view.findViewById(R.id.deviceName);
			deviceIdView = (TextView) view.findViewById(R.id.deviceId);
		}
	}
	
	/**
	 * Group and child ids are all 0, so the list must not treat them as stable.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Calls the base handling first, then logs the position.
	 */
	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
		Logger.debug(tag, "onGroupCollapsed groupPosition=" + groupPosition);
	}
	
	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
		Logger.debug(tag, "onGroupExpanded groupPosition=" + groupPosition);
	}
	
}
