/*
 * Shows a list of vouchers (Rule objects) with amount, condition, name and expiry. bindView
 * shrinks the currency and amount text when hasRange is true and formats endTime, held in seconds,
 * as a date and time. It also enables or disables the row root and all five text views to match
 * the rule's enabled flag. getView creates or reuses the row, keeping its views in a holder stored
 * as the view tag.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.Rule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class VoucherAdapter extends BaseAdapter {
	private static final String TAG = VoucherAdapter.class.getSimpleName();
	
	static class VoucherViewHolder{
    	View rootView;
    	TextView priceUnit;//货币
    	TextView money;
    	ImageView selectIcon;
    	TextView priceDesc;
    	TextView itemName;
    	TextView endTime;
    }
    private Context context;
    private List<Rule> voucherList;//优惠券
    
    /**
     * SimpleDateFormat is not thread-safe; this one instance is shared by every bind of this
     * adapter and uses the default locale and time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    
	public VoucherAdapter(Context context, List<Rule> itemList) {
		this.context = context;
		this.voucherList = itemList;
	}
   
	 private void bindView(View contentView,VoucherViewHolder holder,int inx){
		 try{
			 Rule voucherInfo = voucherList.get(inx);
			 if(voucherInfo != null){
				 holder.money.setText(voucherInfo.content);
				 // The unit and amount use 16 sp and 22 sp when hasRange is false, and 12 sp and
				 // 14 sp when it is true. Setting sizes in both branches keeps a recycled row from
				 // carrying the other size.
				 if (!voucherInfo.hasRange()) {
					 holder.priceUnit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					 holder.money.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
				 } else {
					 holder.priceUnit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					 holder.money.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				 }
				 holder.priceDesc.setText(voucherInfo.condition);
				 holder.itemName.setText(voucherInfo.name);
				 // endTime is in seconds and is multiplied by 1000L to give the milliseconds Date
				 // expects; the long literal makes the product long, so an int endTime cannot
				 // overflow. For example, 1700000000 becomes 1700000000000 ms, and the formatted
				 // text fills the single %1$s slot.
				 String timeStr = String.format("有效期至%1$s", dateFormat.format(new Date(
	         				voucherInfo.endTime * 1000L)));
	         	 holder.endTime.setText(timeStr);
				 
				 // Each view is set in both branches so that a row recycled from an enabled
				 // voucher does not stay enabled for a disabled one, or the reverse.
				 if(voucherInfo.enabled){
					 holder.rootView.setEnabled(true);
					 holder.priceUnit.setEnabled(true);
					 holder.money.setEnabled(true);
					 holder.priceDesc.setEnabled(true);
					 holder.itemName.setEnabled(true);
					 holder.endTime.setEnabled(true);
				 }else{
					 holder.rootView.setEnabled(false);
					 holder.priceUnit.setEnabled(false);
					 holder.money.setEnabled(false);
					 holder.priceDesc.setEnabled(false);
					 holder.itemName.setEnabled(false);
					 holder.endTime.setEnabled(false);
				 }
			 }
		 }catch(Exception e){
			 e.printStackTrace();
		 }
	 }
	  
	@Override
	public int getCount() {
		if(voucherList == null)return 0;
		return voucherList.size();
	}

	@Override
	public Object getItem(int inx) {
		return voucherList.get(inx);
	}

	@Override
	public long getItemId(int inx) {
		return inx;
	}

	@Override
	public View getView(int inx, View convertView, ViewGroup root) {
		try{
			VoucherViewHolder holder;
        	if (convertView == null || convertView.getTag() == null) {
        		convertView = LayoutInflater.from(context).inflate(R.layout.listview_my_voucher_item_select, root,false); 
        		holder = new VoucherViewHolder();
        		// The row root is kept in the holder so bindView can toggle its enabled state
        		// along with the text views.
        		holder.rootView = convertView;
        		holder.priceUnit = (TextView) convertView.findViewById(R.id.voucher_item_priceunite);
        		holder.money = (TextView) convertView.findViewById(R.id.voucherMoney);
        		holder.priceDesc = (TextView) convertView.findViewById(R.id.voucher_pricedes);
        		holder.itemName = (TextView) convertView.findViewById(R.id.voucher_item_name);
        		holder.endTime = (TextView) convertView.findViewById(R.id.voucher_endtime);
        		holder.selectIcon = (ImageView) convertView.findViewById(R.id.voucherSelect);
        		convertView.setTag(holder);
        	}else{
        		holder = (VoucherViewHolder) convertView.getTag();
        	}
        	
        	bindView(convertView,holder, inx);
		}catch(Exception e){
			e.printStackTrace();
		}
		return convertView;
	}

}
