/*
 * Feeds a ListView with accelerator packages. getView inflates a row or reuses one, keeps the
 * row's child views in a ViewHolder stored as the view's tag, and bindItem fills them from the
 * package at that position. The adapter holds the caller's list by reference, so the owner edits
 * that list in place and calls notifyDataSetChanged to redraw. bindItem and formatPrice are
 * static, so they can be called without an adapter instance.
 */
package com.pelvevik.autorun.accelerator.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.accelerator.model.AcceleratorPackage;

import java.text.DecimalFormat;
import java.util.List;

public class PackageListAdapter extends BaseAdapter {

	private final String logTag = PackageListAdapter.class.getSimpleName();

	private LayoutInflater inflater = null;

	private Context context;
	private List<AcceleratorPackage> packages;

	/**
	 * Holds the row's child views, looked up once when the row is inflated, so rebinding a
	 * recycled row needs no findViewById.
	 */
	public static class ViewHolder {
		TextView nameView;
		TextView descView;
		TextView oldPriceView;
		TextView curPriceView;
		TextView tagView;
		View itemLayout;

		public ViewHolder(View view) {
			itemLayout = view.findViewById(R.id.itemLay);
			nameView = (TextView) view.findViewById(R.id.nameView);
			descView = (TextView) view.findViewById(R.id.desView);
			oldPriceView = (TextView) view.findViewById(R.id.oldPriceView);
			curPriceView = (TextView) view.findViewById(R.id.curPriceView);
			tagView = (TextView) view.findViewById(R.id.tagView);
		}
	}

	public PackageListAdapter(Context context, List<AcceleratorPackage> packages) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.packages = packages;
	}

	/**
	 * Does nothing for a null item. An exception is only printed, and it stops binding partway, so
	 * later views in the row keep what they showed before.
	 */
	public static void bindItem(ViewHolder viewHolder, AcceleratorPackage item) {

		if (item != null) {
			try {

				viewHolder.nameView.setText(item.name);

				viewHolder.descView.setText(item.description);

				// The tag view becomes INVISIBLE, which keeps its space in the row, while the
				// old-price view below becomes GONE and gives its space up.
				if (item.hasTag()) {
					viewHolder.tagView.setVisibility(View.VISIBLE);
					viewHolder.tagView.setText(item.tagText);
				} else {
					viewHolder.tagView.setVisibility(View.INVISIBLE);
				}

				viewHolder.curPriceView.setText(formatPrice(item.getPrice(), false));

				float cutPrice = item.getCutPrice();
				// The struck-through old price shows only for a positive cut price. A value of 0
				// or below hides the view.
				if (cutPrice > 0) {
					viewHolder.oldPriceView.setVisibility(View.VISIBLE);
					viewHolder.oldPriceView.setText(String.format("￥%s", formatPrice(item.getCutPrice(), false)));
					// The strike-through flag is OR-ed into the paint's current flags, so its
					// other flags stay. The else branch hides the view rather than clearing the
					// flag.
					viewHolder.oldPriceView.getPaint().setFlags(viewHolder.oldPriceView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); // 中划线
				} else {
					viewHolder.oldPriceView.setVisibility(View.GONE);
				}
				// The highlight comes from the item's own selected flag, which the fragment's
				// click handlers set, so it follows the data when rows are recycled.
				if (item.selected) {
					viewHolder.itemLayout.setSelected(true);
				} else {
					viewHolder.itemLayout.setSelected(false);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private String secondsToDays(String seconds) {
		long times = 0;
		try {
			times = Long.parseLong(seconds);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return String.valueOf(times / 3600 / 24);

	}

	/**
	 * 格式化价格，保留两位小数并去掉末尾的0
	 */
	public static String formatPrice(float price, boolean hasUnit) {
		// Always formats to two decimals first, then trims: 12.5 gives "12.50" and then "12.5", 12
		// gives "12.00" and then "12", and 12.34 stays as it is. The trimming uses the format's own
		// decimal separator.
		DecimalFormat decimalFormat = null;
		String fromatResult = "";
		// If formatting throws, the error is only printed and the result stays empty, or is just
		// the unit when hasUnit is true.
		try {

			decimalFormat = new DecimalFormat("#####0.00");
			fromatResult = decimalFormat.format(price);
			char sep = decimalFormat.getDecimalFormatSymbols().getDecimalSeparator();
			if (fromatResult.endsWith("0")) {
				if (fromatResult.endsWith(sep + "00")) {
					fromatResult = fromatResult.substring(0, fromatResult.length() - 3);
				} else {
					int len = fromatResult.length();
					fromatResult = fromatResult.substring(0, len - 1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (hasUnit) {
			fromatResult = fromatResult + "元";
		}

		return fromatResult;

	}

	/**
	 * Looks up the package by position. A bad position or a missing list is printed and leaves the
	 * row unbound.
	 */
	public void bindView(View view, ViewHolder viewHolder, int position) {
		try {
			AcceleratorPackage item = packages.get(position);
			bindItem(viewHolder, item);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		// A null list reports zero rows, so the ListView asks for no positions.
		return packages == null ? 0 : packages.size();
	}

	@Override
	public Object getItem(int position) {
		return packages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id names a row slot, not a particular package.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			ViewHolder viewHolder = null;
			// A view is reused only when it carries a ViewHolder tag. A null view or one with no
			// tag is inflated fresh, so the cast below never gets a missing holder.
			if (convertView == null || (convertView != null && convertView.getTag() == null)) {

				// The constructor sets the inflater. This re-creates it from the stored context if
				// it is null.
				if (inflater == null)
					inflater = LayoutInflater.from(context);

				convertView = inflater.inflate(R.layout.list_item_accelerator_static_package_item, parent, false);
				viewHolder = new ViewHolder(convertView);

				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			bindView(convertView, viewHolder, position);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

}
