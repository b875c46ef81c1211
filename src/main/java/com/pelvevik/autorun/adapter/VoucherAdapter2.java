/*
 * Fills a ListView with voucher rows from a list of Rule objects and reuses row views through
 * VoucherViewHolder tags. The static bindVoucher and createDateFormat need no adapter instance:
 * bindVoucher sets the amount, condition, name and expiry line, and uses smaller text for a rule
 * that has a range.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.Rule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 我的代金券适配器
 */
public class VoucherAdapter2 extends BaseAdapter {
    private static final String TAG = VoucherAdapter2.class.getSimpleName();
    private Context context;
    private List<Rule> vouchers;
    private SimpleDateFormat dateFormat = createDateFormat();
    private LayoutInflater inflater = null;

    public VoucherAdapter2(Context context, List<Rule> vouchers) {
        this.context = context;
        this.vouchers = vouchers;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Pattern is year-month-day then 24-hour hours:minutes, with the default locale and time zone.
     */
    public static SimpleDateFormat createDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm");
    }

    private void bindView(View itemView, VoucherViewHolder holder, int position) {
        try {
            final Rule voucherInfo = vouchers.get(position);
            bindVoucher(holder, voucherInfo, dateFormat);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null rule changes nothing, so a recycled row keeps its previous texts.
     */
    public static void bindVoucher(VoucherViewHolder holder, Rule voucherInfo, SimpleDateFormat dateFormat) {
        if(voucherInfo == null) {
            return ;
        }
        try {
            // 金额
            holder.money.setText(voucherInfo.content);
            // Both sizes are in sp; a range voucher uses 12/14 instead of 16/22, which leaves room
            // for longer content text.
            if(!voucherInfo.hasRange()) {
                // 一般代金券
                holder.priceUnit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                holder.money.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
            } else {
                // 范围代金券
                holder.priceUnit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                holder.money.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            }
            // 使用条件
            holder.description.setText(voucherInfo.condition);
            // 优惠券名字
            holder.name.setText(voucherInfo.name);
            // 过期时间
            String endTimeStr = String.format("有效期至%1$s", dateFormat.format(new Date(voucherInfo.endTime * 1000L)));
            // The expiry text built just above treats endTime as seconds since the epoch;
            // multiplying by 1000L makes the product a long even when endTime is an int.
            holder.endTime.setText(endTimeStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class VoucherViewHolder {
        View root;
        TextView priceUnit;
        TextView money;
        TextView description;
        TextView name;
        TextView endTime;
        TextView useButton;
        public VoucherViewHolder(View itemView){
            // root holds the row view itself.
            root = itemView;
            priceUnit = (TextView)itemView.findViewById(R.id.voucher_item_priceunite);
            money = (TextView)itemView.findViewById(R.id.voucherMoney);
            description = (TextView)itemView.findViewById(R.id.voucher_pricedes);
            name = (TextView)itemView.findViewById(R.id.voucher_item_name);
            endTime = (TextView)itemView.findViewById(R.id.voucher_endtime);
            useButton = (TextView)itemView.findViewById(R.id.voucher_bt_use);
        }
    }

    @Override
    public int getCount() {
        return vouchers == null? 0 : vouchers.size();
    }

    @Override
    public Object getItem(int position) {
        return vouchers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        try {
            // Creates the inflater again if it is null, before the first inflate.
            if(inflater == null) {
                inflater = LayoutInflater.from(context);
            }
            VoucherViewHolder holder = null;
            // A convertView with no tag is replaced by a freshly inflated row; otherwise its tag
            // is used as a VoucherViewHolder.
            if(convertView == null || convertView.getTag() == null) {
                itemView = inflater.inflate(R.layout.listview_my_voucher_item, parent, false);
                holder = new VoucherViewHolder(itemView);
                itemView.setTag(holder);
            } else {
                itemView = convertView;
                holder = (VoucherViewHolder)itemView.getTag();
            }
            bindView(itemView, holder, position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemView;
    }
}
