/*
 * Lists devices on an edit screen, each row showing name, ID and a state icon, and lets the user
 * tick rows. The adapter keeps the caller's list itself. A row tap flips the device's checked
 * field in place, so the caller reads the selection straight from those DeviceInfo objects.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.DeviceInfo;

import java.util.List;

/**
 * <p>
 * 设备的item的adapter
 * 
 */
public class DeviceGroupAdapter extends BaseAdapter {

	private final String TAG = DeviceGroupAdapter.class.getSimpleName();

	private Context context;
	private List<DeviceInfo> devices;
	private LayoutInflater inflater = null;

	class DeviceGroupViewHolder {

		public ImageView selectView; //选择
		public TextView nameView; //昵称
		public TextView idView;  // 设备iD
		public ImageView stateView; //状态

		public DeviceGroupViewHolder(View convertView) {
			selectView = (ImageView) convertView.findViewById(R.id.selectView);
			nameView = (TextView) convertView.findViewById(R.id.deviceName);
			idView = (TextView) convertView.findViewById(R.id.deviceId);
			stateView = (ImageView) convertView.findViewById(R.id.stateView);
		}
	}

	/**
	 * <p>
	 * 产生设备列表的adapter
	 * 
	 */
	public DeviceGroupAdapter(Context context, List<DeviceInfo> list) {
		this.context = context;
		this.devices = list;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public DeviceInfo getItem(int position) {
		// Returns null past the end or when there is no list; negative positions are not checked
		// and go on to List.get.
		if (devices == null || position >= devices.size()) {
			return null;
		}
		return devices.get(position);
	}

	@Override
	public int getCount() {
		return (devices == null ? 0 : devices.size());
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int pos, View view, ViewGroup arg2) {
		DeviceGroupViewHolder holder;
		if (view != null && view.getTag() != null) {
			holder = (DeviceGroupViewHolder) view.getTag();
		} else {
			view = inflater.inflate(R.layout.listview_edit_device_group_item, arg2, false);
			holder = new DeviceGroupViewHolder(view);
			view.setTag(holder);
		}

		final DeviceInfo device = devices.get(pos);

		final ImageView selectView = holder.selectView;
		selectView.setSelected(device.checked);
		holder.nameView.setText(device.name);
		holder.idView.setText(device.deviceId);

		// Visibility is reset first because a recycled row may have been left INVISIBLE by an
		// earlier device whose state matched none of the cases.
		holder.stateView.setVisibility(View.VISIBLE);
		// An expired device (remainSeconds zero or below) always shows the out-of-date icon,
		// whatever its online state. Otherwise the first matching state wins, in the order online,
		// offline, maintaining, processing.
		if (device.remainSeconds > 0) {
			if (device.isOnline()) {
				holder.stateView
						.setImageResource(R.drawable.device_group_device_state_online);
			} else if (device.isOffline()) {
				holder.stateView
						.setImageResource(R.drawable.device_group_device_state_offline);
			} else if (device.isMaintaining()) {
				holder.stateView
						.setImageResource(R.drawable.device_group_device_state_weihu);
			} else if (device.isProcessing()) {
				holder.stateView
						.setImageResource(R.drawable.device_group_device_state_chulizhong);
			} else {
				holder.stateView.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.stateView
					.setImageResource(R.drawable.device_group_device_state_out_of_date);
		}

		// The tap updates the selection view directly, without notifyDataSetChanged. The next bind
		// reads the same checked field, so the two stay in agreement.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				device.checked = !device.checked;
				selectView.setSelected(device.checked);
			}
		});

		return view;
	}

}
