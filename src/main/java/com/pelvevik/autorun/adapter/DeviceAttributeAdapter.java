/*
 * Shows a list of ExtraData attributes, one row each, with a name and edit, delete and apply
 * controls; taps on the controls go to an OnAttributeActionListener. getView reuses tagged rows,
 * takes its item from getItem and styles the apply button from the attribute's checked flag.
 * getItem returns null instead of throwing for a negative or too-large position or a null list.
 * Click handlers read the listener field when tapped, so it can be set at any time.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.ExtraData;

import java.util.List;

public class DeviceAttributeAdapter extends BaseAdapter {
	private final String TAG = DeviceAttributeAdapter.class.getSimpleName();
	/**
	 * Added to the row position in getItem; at 0, position 2 maps straight to list index 2.
	 */
	private final int offset = 0;
	private Context context;
	private List<ExtraData> attributes;
	private LayoutInflater inflater;
	private OnAttributeActionListener listener = null;
	
	public DeviceAttributeAdapter(Context context, List<ExtraData> attributes) {
		this.context = context;
		this.attributes = attributes;
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * The do-while(false) lets each failed check break out early, leaving data null.
	 */
	@Override
	public ExtraData getItem(int position) {
		ExtraData data = null;
		do {
			if (position < 0) {
				break;
			}
			if (null == attributes) {
				break;
			}
			int index = (position + offset);
			if (index >= attributes.size()) {
				break;
			}
			data = attributes.get(index);
		} while (false);
		return data;
	}
	
	/**
	 * Gives the same count as getCount: zero for a null list, otherwise the list size.
	 */
	public int getAttributeCount() {
		return (null == attributes) ? 0 : attributes.size();
	}
	
	public void setOnAttributeActionListener(OnAttributeActionListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		int size = 0;
		if (null != attributes) {
			size += attributes.size();
		}
		return size;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (null == inflater) {
			inflater = LayoutInflater.from(context);
		}
		ViewHolder holder;
		if (null != convertView && null != convertView.getTag()) {
			holder = (ViewHolder) convertView.getTag();
		}
		else {
			convertView = inflater.inflate(R.layout.listview_my_device_attribute_item, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		final ExtraData attribute = getItem(position);
		// For a null attribute the name and apply button keep what a recycled row showed, yet the
		// click handlers below are still bound, with a null attribute.
		if (null != attribute) {
			holder.nameView.setText(attribute.name);
			// A checked attribute shows the applying text on the red button; an unchecked one
			// shows apply on the blue button.
			if (attribute.checked) {
				holder.applyView.setText(R.string.applying);
				holder.applyView.setBackgroundResource(R.drawable.common_red_gradient_button_bg_with_state);
			}
			else {
				holder.applyView.setText(R.string.apply);
				holder.applyView.setBackgroundResource(R.drawable.common_blue_gradient_button_bg_with_state);
			}
		}
		// Handlers are rebound on every call so each captures this row's attribute.
		holder.editView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (null != listener) {
					listener.onEdit(attribute, v);
				}
			}
		});
		holder.deleteView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (null != listener) {
					listener.onDelete(attribute);
				}
			}
		});
		holder.applyView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (null != listener) {
					listener.onApply(attribute);
				}
			}
		});
		return convertView;
	}
	
	class ViewHolder {
		public TextView nameView;
		public View editView;
		public View deleteView;
		private TextView applyView;
		
		public ViewHolder(View itemView) {
			nameView = (TextView) itemView.findViewById(R.id.nameView);
			editView = itemView.findViewById(R.id.editNameView);
			deleteView = itemView.findViewById(R.id.deleteView);
			applyView = (TextView) itemView.findViewById(R.id.applyView);
		}
	}
	
	/**
	 * Only onEdit also receives the tapped view, as an anchor.
	 */
	public interface OnAttributeActionListener {
		public void onEdit(ExtraData data, View anchor);
		public void onApply(ExtraData data);
		public void onDelete(ExtraData data);
	}
}
