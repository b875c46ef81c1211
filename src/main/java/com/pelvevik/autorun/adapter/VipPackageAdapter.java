/*
 * Lists VIP packages with name, description, current price, an optional struck-through original
 * price and an optional tag, and highlights the selected one. getView reuses rows through a tagged
 * view holder, and bindView fills them from the caller's list. Both prices go through
 * DevicePackageAdapter.formatPrice. Selection is read from each product's selected field; the
 * adapter never changes it.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.Product2;

import java.util.List;

public class VipPackageAdapter extends BaseAdapter {

    private final String TAG = DevicePackageAdapter.class.getSimpleName();
    private LayoutInflater inflater = null;

    private Context context;
    //记录列表
    private List<Product2> packages;

    public VipPackageAdapter(Context context, List<Product2> packages) {
        super();
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.packages = packages;
    }


    @Override
    public int getCount() {
        if (packages == null)
            return 0;
        else
            return packages.size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount, this does not check for a null list.
        return packages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            VipPackageViewHolder viewHolder;
            if (convertView != null && convertView.getTag() != null) {
                viewHolder = (VipPackageViewHolder) convertView.getTag();
            } else {
                if (inflater == null)
                    inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.listview_vip_package_item,
                        parent, false);
                viewHolder = new VipPackageViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            // Exceptions are printed and swallowed, so a failed bind returns the row partly
            // filled.
            bindView(convertView, viewHolder, position);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    static class VipPackageViewHolder {
        View itemView; // item布局
        TextView nameView;  //套餐名称
        TextView descView;    //说明
        TextView oldPriceView; //原始价格
        TextView curPriceView; //当前优惠价格
        TextView tagView;


        VipPackageViewHolder(View convertView) {
            itemView = convertView.findViewById(R.id.itemLay);
            nameView = (TextView) convertView.findViewById(R.id.nameView);
            descView = (TextView) convertView.findViewById(R.id.desView);
            oldPriceView = (TextView) convertView.findViewById(R.id.oldPriceView);
            curPriceView = (TextView) convertView.findViewById(R.id.curPriceView);
            tagView = (TextView) convertView.findViewById(R.id.tagView);
        }
    }

    private void bindView(View convertView, VipPackageViewHolder viewHolder,
                          int position) {
        try {
            Product2 p = packages.get(position);
            if (p == null)
                return;

            viewHolder.nameView.setText(p.name);

            final String des = context.getString(R.string.vip_package_gval_des,
                    p.getGvalIfEnabled());
            viewHolder.descView.setText(des);
            // The tag uses INVISIBLE, keeping its space so rows line up, while the old price below
            // uses GONE and gives up its space.
            if (p.hasDeduct()) {
                viewHolder.tagView.setVisibility(View.VISIBLE);
                viewHolder.tagView.setText(p.tagText);
            } else {
                viewHolder.tagView.setVisibility(View.INVISIBLE);
            }
            String price = DevicePackageAdapter.formatPrice(
                    p.getPrice(), false);
            viewHolder.curPriceView.setText(price);
            // The old price appears only when getCutPrice is above zero, and a ￥ prefix is added
            // to it here; the current price is shown exactly as formatPrice returns it.
            if (p.getCutPrice() > 0) {
                viewHolder.oldPriceView.setVisibility(View.VISIBLE);
                price = String.format("￥%s", DevicePackageAdapter.formatPrice(
                        p.getCutPrice(), false));
                viewHolder.oldPriceView.setText(price);
                // setFlags adds strike-through to the paint's existing flags, and
                // nothing here clears it afterward.
                viewHolder.oldPriceView.getPaint().setFlags(viewHolder.oldPriceView.getPaint().getFlags()
                        | Paint.STRIKE_THRU_TEXT_FLAG);// 中间线
            } else {
                viewHolder.oldPriceView.setVisibility(View.GONE);
            }

            // Set in both branches so a recycled row does not keep the highlight of the product it
            // showed before.
            if (p.selected) {
                viewHolder.itemView.setSelected(true);
            } else {
                viewHolder.itemView.setSelected(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private String secondsToDays(String seconds) {
        long timeStamp = 0;
        try {
            timeStamp = Long.parseLong(seconds);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long s = timeStamp / 3600 / 24;
        return String.valueOf(s);
    }

}
