/*
 * Lists the devices in one order: each row shows the device id in history_index format, its group,
 * remaining time, name and type, plus the price and name of the single Product that applies to
 * every row. getView reuses a holder cached in the row's tag and hands it to bindView. Both
 * methods catch every exception and print it, so a row that fails to bind is returned with
 * whatever it already held.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.model.Product;

import java.util.List;

/**
 * 订单信息
 */
public class OrderDeviceAdapter extends BaseAdapter
{
	private final String tag=OrderDeviceAdapter.class.getSimpleName();

	/**
	 * Created in the constructor and created again in getView if it is ever null.
	 */
	private LayoutInflater inflater=null;
	private Context context;
	private List<DeviceInfo> devices;
	/**
	 * One product for the whole order; every row shows its price and name.
	 */
	private Product orderInfo;

	public OrderDeviceAdapter(Context context, List<DeviceInfo> devices,Product orderInfo)
	{
		this.context = context;
		this.devices = devices;
		this.orderInfo=orderInfo;
		inflater=LayoutInflater.from(context);
	}

	static class DeviceHolder
	{
		TextView idView;
		TextView deviceNameView;
		TextView deviceGroupView;
		TextView remainTimeView;
		TextView deviceTypeView;
		TextView packageView;

		public DeviceHolder(View view)
		{
			idView=(TextView)view.findViewById(R.id.idView);
			deviceNameView=(TextView)view.findViewById(R.id.deviceName);
			deviceGroupView=(TextView)view.findViewById(R.id.deviceGroup);
			remainTimeView=(TextView)view.findViewById(R.id.remainTime);
			deviceTypeView=(TextView)view.findViewById(R.id.deviceType);
			packageView=(TextView)view.findViewById(R.id.devicePackage);
		}
	}


	/**
	 * Fills one row from devices at position; reads devices without a null check, which getView's
	 * catch absorbs.
	 */
	private void bindView(View view,DeviceHolder holder,final int position)
	{
		try
		{
			DeviceInfo device=devices.get(position);
			if(device!=null)
			{
				String indexStr=String.format(context.getString(R.string.history_index), device.deviceId);
				holder.idView.setText(indexStr);
				holder.deviceGroupView.setText(device.groupName);

				// Remaining seconds are formatted by DeviceHistoryAdapter.showRemainTime.
				DeviceHistoryAdapter.showRemainTime(context, holder.remainTimeView, device.remainSeconds);
				holder.deviceNameView.setText(device.name);
				holder.deviceTypeView.setText(device.typeName);

				// formatPrice is called with true and the product name is appended with no
				// separator.
				String priceStr=DevicePackageAdapter.formatPrice(orderInfo.getPrice(), true)+orderInfo.name;
				holder.packageView.setText(priceStr);
			}
		}
		catch(Exception e)
		{
			// An exception stops binding partway, so fields set earlier keep the new values and
			// later ones keep the old ones.
			e.printStackTrace();
		}
	}


	@Override
	public int getCount()
	{
		if(devices==null)
		{
			return 0;
		}
		return devices.size();
	}

	@Override
	public Object getItem(int pos)
	{
		// Unlike getCount, this does not guard against a null list.
		return devices.get(pos);
	}

	@Override
	public long getItemId(int pos)
	{
		// Uses the position as the id, so ids follow list order.
		return pos;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		try
		{
			if(inflater==null)
			{
				inflater=LayoutInflater.from(context);
			}
			DeviceHolder holder=null;
			// A recycled view with no holder tag is inflated again instead of cast.
			if(convertView==null||convertView.getTag()==null)
			{
				convertView=inflater.inflate(R.layout.listview_onekeypay_orderinfo_device_item, parent, false);
				holder=new DeviceHolder(convertView);
				convertView.setTag(holder);
			}
			else
			{
				holder=(DeviceHolder)convertView.getTag();
			}

			bindView(convertView, holder, position);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return convertView;
	}


}
