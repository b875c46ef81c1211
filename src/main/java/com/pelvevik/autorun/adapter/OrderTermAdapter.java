/*
 * Shows one row per term of an OrderDetail, with the term's device id, the order-wide package name
 * and a pay state. bindState chooses the pay-state text and color from two flags. An unpaid order
 * shows state2 in the fail color whatever the term says; a paid order shows state1 in the success
 * color for a paid term, and state3 in the paying color otherwise.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.OrderDetail;

/**
 * 订单term 列表
 */
public class OrderTermAdapter extends BaseAdapter
{
	private final String tag=OrderTermAdapter.class.getSimpleName();

	private Context context;
	private OrderDetail detail;

	public OrderTermAdapter(Context context,OrderDetail detail)
	{
		this.context=context;
		this.detail=detail;
	}

	static class TermHolder
	{
		TextView deviceIdView;
		TextView orderPackageView;
		TextView payStateView;

		public TermHolder(View view)
		{
			deviceIdView=(TextView)view.findViewById(R.id.deviceId);
			orderPackageView=(TextView)view.findViewById(R.id.orderPackage);
			payStateView=(TextView)view.findViewById(R.id.payState);
		}
	}


	/**
	 * Sets both text and color in each branch, so a recycled row never keeps the previous term's
	 * state.
	 */
	private void bindState(TextView view,OrderDetail.OrderTerm term)
	{
		try
		{
			int color=0;
			// The order-level flag is checked first; a term's own paid flag matters only when the
			// order is paid.
			if(detail.isPaid())
			{
				if(term.isPaid())
				{
					view.setText(R.string.order_detail_term_state1);
					color=context.getResources().getColor(R.color.term_pay_succ);
				}
				else
				{
					view.setText(R.string.order_detail_term_state3);
					color=context.getResources().getColor(R.color.term_paying);
				}
			}
			else
			{
				view.setText(R.string.order_detail_term_state2);
				color=context.getResources().getColor(R.color.term_pay_fail);
			}
			view.setTextColor(color);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	@Override
	public int getCount()
	{
		if(detail==null)
		{
			return 0;
		}

		// A null detail or a null term list both give an empty list.
		return detail.terms!=null? detail.terms.size(): 0;
	}

	@Override
	public Object getItem(int pos)
	{
		// No item object is exposed; rows read detail.terms directly.
		return null;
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
			TermHolder holder=null;
			if(convertView==null||convertView.getTag()==null)
			{
				// The inflater is fetched from the context for each new row.
				convertView=LayoutInflater.from(context).inflate(R.layout.listview_order_detail_term_item, parent,false);
				holder=new TermHolder(convertView);
				convertView.setTag(holder);
			}
			else
			{
				holder=(TermHolder)convertView.getTag();
			}
			
			// Positions stay below getCount, so this index is within terms.
			OrderDetail.OrderTerm term=detail.terms.get(position);

			// 设备ID
			String idStr=String.format(context.getString(R.string.history_index), term.deviceId);
			holder.deviceIdView.setText(idStr);

			// 套餐信息
			holder.orderPackageView.setText(detail.packageName);

			// 支付状态
			bindState(holder.payStateView, term);
		}
		catch(Exception e)
		{
			// Any failure while binding is printed and the row is returned as it stands.
			e.printStackTrace();
		}

		return convertView;
	}


}
