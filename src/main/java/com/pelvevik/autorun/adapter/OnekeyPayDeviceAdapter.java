/*
 * Feeds an expandable list of device groups: each group row shows the group name, its checked and
 * total device counts and a select toggle, and each child row shows one device's checked mark,
 * name, id, remaining time and type. Group lookups go through getGroupAt, which adds a zero offset
 * to the position, and child lookups go through getChildAt and safeGet, which bound the child
 * index. The framework's getGroup and getChild are not used and return null. Tapping a group's
 * select view only reports the position to GroupSelectListener; nothing here changes a checked
 * flag, so a change shows only after the models change and the list redraws.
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

/**
 * 一键付费 => 设备列表adapter
 */
public class OnekeyPayDeviceAdapter extends BaseExpandableListAdapter
{
	private final String tag=OnekeyPayDeviceAdapter.class.getSimpleName();

	/**
	 * Zero, so a list position is the same as the index into groups; getGroupCount adds the same
	 * 0.
	 */
	private final int offset=0;
	private Context context;
	private LayoutInflater inflater;
	private List<DeviceGroup> groups;
	/**
	 * May be null, in which case taps on a group's select view do nothing.
	 */
	private GroupSelectListener listener=null;

	public OnekeyPayDeviceAdapter(Context context,List<DeviceGroup> groups,GroupSelectListener listener)
	{
		this.context=context;
		this.groups=groups;
		this.listener=listener;
		this.inflater=LayoutInflater.from(context);
	}

	/**
	 * Caches the group row's sub-views and is stored as the row view's tag, so recycled rows skip
	 * findViewById.
	 */
	static class GroupHolder
	{
		View selectView;
		TextView groupNameView;
		TextView groupNumView;
		View indicatorView;

		public GroupHolder(View view)
		{
			selectView=view.findViewById(R.id.selectView);
			groupNameView=(TextView)view.findViewById(R.id.groupName);
			groupNumView=(TextView)view.findViewById(R.id.groupNum);
			indicatorView=view.findViewById(R.id.indicator);
		}
	}


	static class ChildHolder
	{
		ImageView selectView;
		TextView nameView;
		TextView idView;
		TextView timeView;
		TextView typeView;

		public ChildHolder(View view)
		{
			selectView=(ImageView)view.findViewById(R.id.selectView);
			nameView=(TextView)view.findViewById(R.id.deviceName);
			idView=(TextView)view.findViewById(R.id.deviceId);
			timeView=(TextView)view.findViewById(R.id.deviceTime);
			typeView=(TextView)view.findViewById(R.id.deviceTypeDes);
		}
	}



	/**
	 * Returns null for a null list or a position at or past the end, e.g. pos 3 on a 3-device
	 * list.
	 */
	private DeviceInfo safeGet(List<DeviceInfo> list,int pos)
	{
		if(list!=null&&pos<list.size())
		{
			return list.get(pos);
		}
		return null;
	}



	/**
	 * 获得group
	 * @param groupPosition
	 * @return
	 */
	public DeviceGroup getGroupAt(int groupPosition)
	{
		if(groups!=null)
		{
			int pos=groupPosition+offset;
			// A negative position yields null instead of reaching groups.get.
			if(pos<0)
			{
				return null;
			}
			return groups.get(pos);
		}
		return null;
	}


	/**
	 * 获得child
	 * @param groupPosition
	 * @param childPosition
	 * @return
	 */
	public DeviceInfo getChildAt(int groupPosition,int childPosition)
	{
		// A missing group and an out-of-range child index both come back as null.
		DeviceGroup group=getGroupAt(groupPosition);
		if(group!=null)
		{
			return safeGet(group.devices, childPosition);
		}
		return null;
	}


	/**
	 * 获得设备
	 * @param group
	 * @param dPos
	 * @return
	 */
	public DeviceInfo getChildInGroup(DeviceGroup group,int dPos )
	{
		// Same bounded lookup as getChildAt, for a group object the caller already holds.
		if(group!=null)
		{
			return safeGet(group.devices, dPos);
		}
		return null;
	}


	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		// Framework callers get no item object; rows are bound through getChildAt instead.
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return 0;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent)
	{
		// Logs at error level on every child bind.
		Logger.e(tag, "getChildView groupPosition="+groupPosition);
		ChildHolder holder=null;
		// A recycled view without a holder tag is treated like a new row and inflated again.
		if(convertView==null||convertView.getTag()==null)
		{
			convertView=inflater.inflate(R.layout.listview_onekeypay_device_child_item,parent,false);
			holder=new ChildHolder(convertView);
			convertView.setTag(holder);
		}
		else
		{
			holder=(ChildHolder)convertView.getTag();
		}


		DeviceInfo info=getChildAt(groupPosition, childPosition);
		// When no device is found, the row keeps whatever the recycled view last showed.
		if(info!=null)
		{
			holder.selectView.setSelected(info.checked);

			holder.nameView.setText(info.name);
			holder.idView.setText(info.deviceId);
			// Remaining-time text comes from DeviceListAdapter.showRemainTime, which reads the
			// whole DeviceInfo.
			DeviceListAdapter.showRemainTime(context, holder.timeView, info);
			// The device_type resource label is concatenated directly with typeName.
			holder.typeView.setText(context.getString(R.string.device_type)+info.typeName);
		}
		return convertView;
	}




	@Override
	public int getChildrenCount(int groupPosition)
	{
		// Negative positions give zero children without touching the group list.
		if (groupPosition<0)
		{
			return 0;
		}
		DeviceGroup group = getGroupAt(groupPosition);
		return group != null ? group.getDeviceCount() : 0;
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return null;
	}

	@Override
	public int getGroupCount()
	{
		// The group count equals the list size, matching the zero offset used in getGroupAt.
		return groups!=null? 0+groups.size(): 0;
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return 0;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent)
	{
		GroupHolder holder=null;
		if(convertView==null||convertView.getTag()==null)
		{
			convertView=inflater.inflate(R.layout.listview_onekeypay_device_group_item,parent,false);
			holder=new GroupHolder(convertView);
			convertView.setTag(holder);
		}
		else
		{
			holder=(GroupHolder)(convertView.getTag());
		}

		DeviceGroup group=getGroupAt(groupPosition);
		holder.groupNameView.setText(group.groupName);
		if(isExpanded)
		{
			holder.indicatorView.setSelected(true);
		}
		else
		{
			holder.indicatorView.setSelected(false);
		}
		// group_select_num receives the checked count first and the total second, e.g. 2 of 5
		// checked passes (2, 5).
		holder.groupNumView.setText(String.format(context.getString(R.string.group_select_num),
				group.getCheckedCount(),group.getDeviceCount()));

		// The select indicator follows the group's allChecked flag; it is not recomputed from the
		// counts here.
		if(group.allChecked)
		{
			holder.selectView.setSelected(true);
		}
		else
		{
			holder.selectView.setSelected(false);
		}
		// The listener is set again on every bind, so a recycled row reports the groupPosition it
		// is showing now.
		holder.selectView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(listener!=null)
				{
					listener.onGroupSelect(groupPosition);
				}
			}
		});

		return convertView;
	}


	@Override
	public boolean hasStableIds()
	{
		// False fits getGroupId and getChildId, which return 0 for every row.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		// Children are selectable so the list can deliver child clicks.
		return true;
	}


	@Override
	public void onGroupCollapsed(int groupPosition)
	{
		super.onGroupCollapsed(groupPosition);
		Logger.e(tag, "onGroupCollapsed groupPosition="+groupPosition);
	}


	@Override
	public void onGroupExpanded(int groupPosition)
	{
		super.onGroupExpanded(groupPosition);
		Logger.e(tag, "onGroupExpanded groupPosition="+groupPosition);
	}



	/**
	 * Receives the position of the group whose select view was tapped.
	 */
	public interface GroupSelectListener
	{
		/**
		 * 组勾选状态变化
		 * @param groupPosition
		 */
		void onGroupSelect(int groupPosition);
	}

}
