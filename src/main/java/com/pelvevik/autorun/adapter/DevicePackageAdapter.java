/*
 * Lists purchasable products, one row per Product, reusing rows through a PackageViewHolder kept
 * as the view's tag. For each row, bindView sets name, description and price, shows or hides an
 * old price, marks selection from the product's checked flag, and toggles a tag label and a
 * sold-out image from the product's state. Prices go through formatPrice, which drops trailing
 * zeros after two decimals. Errors while creating or binding a row are caught and printed, so such
 * a row may be left partly bound.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.Product;

import java.text.DecimalFormat;
import java.util.List;

public class DevicePackageAdapter extends BaseAdapter {
    private static final String TAG = DevicePackageAdapter.class.getSimpleName();
    private Context context;
    private LayoutInflater inflater = null;
    private List<Product> packages;

    public DevicePackageAdapter(Context context, List<Product> packages) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.packages = packages;
    }

    private String toDays(String time) {
        long seconds = 0;

        try {
            seconds = Long.parseLong(time);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return String.valueOf(seconds / 3600 / 24);
    }

    /**
     * Formats to two decimals, then trims zeros: 12.50 becomes "12.5", 12.00 becomes "12", and
     * 12.34 stays "12.34". The pattern keeps one integer digit, so 0.5 gives "0.5". needUnit
     * appends 元. If formatting fails, the result is empty, plus the unit when needUnit is set.
     */
    public static String formatPrice(float price, boolean needUnit) {
        String priceStr = "";
        try {
            DecimalFormat decimalFormat = new DecimalFormat("#####0.00");
            priceStr = decimalFormat.format(price);
            if (priceStr.endsWith("0")) {
                // Takes the separator from this format's own symbols, so the check matches the
                // text just produced in any default locale.
                if (priceStr.endsWith(decimalFormat.getDecimalFormatSymbols().getDecimalSeparator() + "00")) {
                    priceStr = priceStr.substring(0, priceStr.length() - 3);
                } else {
                    priceStr = priceStr.substring(0, priceStr.length() - 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return needUnit ? (priceStr + "元") : priceStr;
    }

    private void bindView(View view, PackageViewHolder holder, int position) {
        try {
            // An out-of-range position throws here, and the catch below leaves the row as it was.
            Product aPackage = packages.get(position);
            if (null != aPackage) {
                holder.nameView.setText(aPackage.name);
                holder.descView.setText(TextUtils.isEmpty(aPackage.des) ? "" : aPackage.des);

                // When isAvailable() returns true, the sold-out image is shown and the texts are
                // disabled so their disabled state styling applies. Otherwise the image is made
                // INVISIBLE, which keeps its space in the layout.
                if (aPackage.isAvailable()) {
                    holder.sellOutView.setVisibility(View.VISIBLE);
                    holder.sellOutView
                            .setImageResource(R.drawable.listview_device_package_item_sell_out_bg);

                    holder.nameView.setEnabled(false);
                    holder.curPriceView.setEnabled(false);
                    holder.curPriceUnitView.setEnabled(false);
                    holder.descView.setEnabled(false);
                } else {
                    holder.sellOutView.setVisibility(View.INVISIBLE);
                    holder.nameView.setEnabled(true);
                    holder.curPriceView.setEnabled(true);
                    holder.curPriceUnitView.setEnabled(true);
                    holder.descView.setEnabled(true);
                }

                // The checked flag drives the item layout's selected state; both branches set it,
                // so a recycled row never keeps another product's selection.
                if (aPackage.checked) {
                    holder.itemLayout.setSelected(true);
                } else {
                    holder.itemLayout.setSelected(false);
                }

                if (aPackage.isTagged()) {
                    holder.tagView.setVisibility(View.VISIBLE);
                    holder.tagView.setText(aPackage.tagText);
                } else {
                    holder.tagView.setVisibility(View.INVISIBLE);
                }

                holder.curPriceView.setText(formatPrice(aPackage.getPrice(), false));

                // The old price shows only when getCutPrice() is positive. The strike-through flag
                // is OR-ed into the paint so its other flags are kept.
                if (aPackage.getCutPrice() > 0) {
                    holder.oldPriceView.setVisibility(View.VISIBLE);
                    holder.oldPriceView.setText(context.getString(R.string.old_price)
                            + formatPrice(aPackage.getCutPrice(), true));
                    holder.oldPriceView.getPaint().setFlags(holder.oldPriceView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    // GONE collapses the old-price slot, unlike the INVISIBLE views above.
                    holder.oldPriceView.setVisibility(View.GONE);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return packages == null ? 0 : packages.size();
    }

    @Override
    public Object getItem(int position) {
        // Has no bounds or null check, unlike getCount.
        return packages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup arg2) {
        try {
            PackageViewHolder holder = null;

            if (view == null || view.getTag() == null) {
                // Re-creates the inflater if it is null; the constructor normally sets it.
                if (inflater == null) {
                    this.inflater = LayoutInflater.from(context);
                }

                view = inflater.inflate(R.layout.listview_device_package_item, arg2, false);
                holder = new PackageViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (PackageViewHolder) view.getTag();
            }

            bindView(view, holder, position);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Child views of one package row, found once at inflation; curPriceUnitView is only enabled or
     * disabled here and never given text.
     */
    static class PackageViewHolder {
        View itemLayout;

        TextView tagView;

        TextView nameView;
        TextView descView;
        ImageView sellOutView;

        TextView curPriceUnitView;// 货币单位
        TextView curPriceView;// 当前价格

        /**
         * 原价
         */
        TextView oldPriceView;

        PackageViewHolder(View view) {
            itemLayout = view.findViewById(R.id.itemLay);

            nameView = (TextView) view.findViewById(R.id.nameView);
            descView = (TextView) view.findViewById(R.id.desView);
            sellOutView = (ImageView) view.findViewById(R.id.sellOutView);

            tagView = (TextView) view.findViewById(R.id.tagView);

            curPriceView = (TextView) view.findViewById(R.id.curPriceView);
            curPriceUnitView = (TextView) view.findViewById(R.id.curPriceUnitView);

            oldPriceView = (TextView) view.findViewById(R.id.oldPriceView);
        }
    }
}
