/*
 * Lists score changes, each row showing the action, the time and a signed value. getView inflates
 * a row and fills a holder inline on first use, then reuses it from the view tag. bindView writes
 * one ScoreChange into the holder and catches every exception.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.ScoreChange;

import java.util.List;

/**
 * 积分变化
 */
public class ScoreChangeAdapter extends BaseAdapter
{
	private final static String tag=ScoreChangeAdapter.class.getSimpleName();

	private Context context;
	private List<ScoreChange> changes;

	public ScoreChangeAdapter(Context context,List<ScoreChange> changes)
	{
		this.context=context;
		this.changes=changes;
	}

	/**
	 * Has no constructor; getView fills its fields right after inflating.
	 */
	static class ScoreHolder
	{
		TextView actionView;
		TextView timeView;
		TextView valueView;
	}


	private void bindView(View view,ScoreHolder holder,int position)
	{
		try
		{
			ScoreChange change=changes.get(position);
			if(change!=null)
			{
				holder.actionView.setText(change.action);
				holder.timeView.setText(change.time);
				// Only positive values get the selected state and a "+" prefix, e.g. 5 shows "+5";
				// 0 shows "0" and -3 shows "-3", both unselected.
				if(change.value>0)
				{
					holder.valueView.setSelected(true);
					holder.valueView.setText("+"+change.value);
				}
				else
				{
					holder.valueView.setSelected(false);
					holder.valueView.setText(String.valueOf(change.value));
				}
			}
			else
			{
				// A null entry blanks the row so a recycled view does not keep old text; the
				// value's selected state is left as it was.
				holder.actionView.setText("");
				holder.timeView.setText("");
				holder.valueView.setText("");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}



	@Override
	public int getCount()
	{
		if(changes==null)
		{
			return 0;
		}
		return changes.size();
	}

	@Override
	public Object getItem(int pos)
	{
		// Does not guard against a null list, unlike getCount.
		return changes.get(pos);
	}

	@Override
	public long getItemId(int pos)
	{
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		try
		{
			ScoreHolder holder=null;
			if(convertView==null||convertView.getTag()==null)
			{
				convertView=LayoutInflater.from(context).inflate(R.layout.listview_score_change_item, parent,false);
				holder=new ScoreHolder();
				holder.actionView=(TextView)convertView.findViewById(R.id.changeAction);
				holder.timeView=(TextView)convertView.findViewById(R.id.changeTime);
				holder.valueView=(TextView)convertView.findViewById(R.id.changeValue);
				convertView.setTag(holder);
			}
			else
			{
				holder=(ScoreHolder)convertView.getTag();
			}

			// Binding runs for new and recycled rows alike.
			bindView(convertView, holder, position);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return convertView;
	}

	

}
