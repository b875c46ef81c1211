/*
 * Fills a grid of hot search keywords from HotKeyItem entries, each cell showing a rank badge and
 * the keyword. getView recycles cells through a HotSearchViewHolder tag, builds the holder in
 * place on inflation, then sets the badge by position and the keyword text. Unlike the ranking
 * adapters, getItem and getItemId return the real item and its position.
 */
package com.pelvevik.autorun.fuzhu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.fuzhu.model.HotKeyItem;

import java.util.List;

public class HotSearchAdapter extends BaseAdapter {

	private static final String TAG = HotSearchAdapter.class.getName();
	private Context context;
	private List<HotKeyItem> items;
	private LayoutInflater inflater = null;  
	public HotSearchAdapter(Context context,List<HotKeyItem> items){
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * The view is not null-checked here; getView catches any exception. Positions 0 to 2 get medal
	 * drawables, and the rest get a transparent background and a 1-based number, so position 5
	 * shows "6".
	 */
	private void setRankingBadge(TextView rankingView,int position){
		int resId = 0;
		switch (position) {
		case 0:
			resId = R.drawable.fuzhu_hot_search_ranking_top1;
			rankingView.setBackgroundResource(resId);
			rankingView.setText("");
			break;
		case 1:
			resId = R.drawable.fuzhu_hot_search_ranking_top2;
			rankingView.setBackgroundResource(resId);
			rankingView.setText("");
			break;
		case 2:
			resId = R.drawable.fuzhu_hot_search_ranking_top3;
			rankingView.setBackgroundResource(resId);
			rankingView.setText("");
			break;

		default:
			resId = R.color.transparent_color;
			rankingView.setBackgroundResource(resId);
			rankingView.setText(String.valueOf(position+1));
			break;
		}
	}
	 
	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// A null list returns null, but a position outside the list throws from List.get.
		if(items != null){
			return items.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			// There is no empty-list guard; getCount returning 0 keeps the grid from calling
			// getView.
			if(null == inflater){
				inflater = LayoutInflater.from(context);
			}
			HotSearchViewHolder holder = null;
			// A cell without a holder tag is treated as new, so a fresh cell is inflated and
			// tagged.
			if (convertView == null || null==convertView.getTag()) {
				holder = new HotSearchViewHolder();
				convertView = inflater.inflate(R.layout.gridview_fuzhu_hot_search_ranking_item,parent, false);
				holder.indexView = (TextView) convertView.findViewById(R.id.indexView);
				holder.nameView = (TextView) convertView.findViewById(R.id.nameView);
				holder.changeView = (ImageView) convertView.findViewById(R.id.changeView);
				convertView.setTag(holder);
			} else {
				holder = (HotSearchViewHolder) convertView.getTag();
			}
			final HotKeyItem item = items.get(position);
			// Badge and text are reset on each bind so a recycled cell never keeps an earlier rank
			// or keyword.
			setRankingBadge(holder.indexView,position);
			holder.nameView.setText(item.hotKey);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}
	 
	static class HotSearchViewHolder {

		//排名
		TextView indexView;
		//名称
		TextView nameView;
		//上升或下降的图标
		ImageView changeView;

	}
}
