/*
 * Fills a grid of score-exchange choices: five fixed day counts followed by one "other" cell, so
 * getCount is 6. Each fixed cell shows its days and the cost in score, days times scoreRate; the
 * other cell shows " ? " in place of a number. A tap on a cell's exchange view reports only the
 * position to ExchangeListener, and getDayValue and isOtherOption turn that position back into a
 * day count or the other choice.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevik.autorun.R;

/**
 * 积分兑换
 */
public class ScoreExchangeAdapter extends BaseAdapter
{
	private final static String tag=ScoreExchangeAdapter.class.getSimpleName();

	private Context context;
	private ExchangeListener listener=null;
	private int dayOptions[];
	/**
	 * Score per day, multiplied by the day count to give each cell's cost.
	 */
	private int scoreRate;

	public ScoreExchangeAdapter(Context context,int scoreRate)
	{
		this.context=context;
		this.scoreRate=scoreRate;
		// Fixed options; index 5, one past the end, is the other choice.
		this.dayOptions=new int[]{1,2,10,15,30};
	}

	static class ExchangeHolder
	{
		TextView dayView;
		TextView scoreView;
		View exchangeView;

		public ExchangeHolder(View view)
		{
			dayView=(TextView)view.findViewById(R.id.dayView);
			scoreView=(TextView)view.findViewById(R.id.scoreView);
			exchangeView=view.findViewById(R.id.exchange);
		}
	}


	private void bindView(View view,ExchangeHolder holder,int position)
	{
		try
		{
			if(position>=0&&position< dayOptions.length)
			{
				// The text color and score visibility are set only in this branch; the other
				// branch leaves them as they are.
				holder.dayView.setTextColor(context.getResources().getColor(R.color.score_day_color));

				holder.scoreView.setVisibility(View.VISIBLE);

				int dayValue=dayOptions[position];
				holder.dayView.setText(dayValue+"天");
				
				// Example: position 2 is 10 days, so with scoreRate 20 the cost passed to the
				// format is 200.
				String scoreStr=String.format(context.getString(R.string.score_exchange_value), dayValue*scoreRate);
				holder.scoreView.setText(scoreStr);
			}
			else if(position>=0&& dayOptions.length ==position)
			{
				// 其他
				holder.dayView.setText(R.string.score_exchange_value_else);
				// " ? " is passed where fixed cells pass a number.
				String scoreStr=String.format(context.getString(R.string.score_exchange_value), " ? ");
				holder.scoreView.setText(scoreStr);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}



	/**
	 * 获得选定的天数
	 * @param index
	 * @return
	 */
	public int getDayValue(int index)
	{
		// Any index outside the five options, including the other index 5, returns 0.
		if(index>=0&&index<dayOptions.length)
		{
			return dayOptions[index];
		}
		return 0;
	}

	/**
	 * 是否为其他选项
	 * @param index
	 * @return
	 */
	public boolean isOtherOption(int index)
	{
		// True only for index 5, the cell after the last fixed option.
		return index==dayOptions.length;
	}


	public void setListener(ExchangeListener listener)
	{
		this.listener=listener;
	}


	@Override
	public int getCount()
	{
		if(dayOptions==null||dayOptions.length<=0)
		{
			return 0;
		}
		// One extra cell for the other choice, giving 6.
		return dayOptions.length+1;
	}

	@Override
	public Object getItem(int pos)
	{
		return null;
	}

	@Override
	public long getItemId(int pos)
	{
		return pos;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		try
		{
			ExchangeHolder holder=null;
			if(convertView==null||convertView.getTag()==null)
			{
				convertView=LayoutInflater.from(context).inflate(R.layout.gridview_score_exchange_item, parent,false);
				holder=new ExchangeHolder(convertView);
				convertView.setTag(holder);
			}
			else
			{
				holder=(ExchangeHolder)convertView.getTag();
			}

			bindView(convertView, holder, position);
			// Every cell is marked selected, so no single choice is highlighted.
			convertView.setSelected(true);

			// Set again on each bind so a recycled cell reports its current position.
			holder.exchangeView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(listener!=null)
					{
						listener.onExchangeClick(position);
					}
				}
			});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return convertView;
	}

	


	/**
	 * Receives the tapped cell's position, to be read back through getDayValue or isOtherOption.
	 */
	public interface ExchangeListener
	{
		/*
		 * 兑换点击
		 */
		void onExchangeClick(int pos);
	}




}
