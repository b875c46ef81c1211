/*
 * Binds a list of VoteType entries to grid rows and reuses each inflated row through a RankHolder
 * kept in the view's tag. getView takes the holder from the recycled row or inflates a new one,
 * looks up the item at that position, then sets the rank badge, the keyword and the trend arrow.
 * The badge depends only on the row position, and the arrow depends only on the item's change
 * value. If anything throws while binding, the error is printed and the view is returned as it
 * stands.
 */
package com.pelvevik.autorun.tiezi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.tiezi.model.VoteType;

import java.util.List;

/**
 * Hot-search ranking grid. The rank badge comes from the row position and the trend arrow comes
 * from each item's change.
 */
public class HotSearchAdapter extends BaseAdapter {
    private static final String TAG = HotSearchAdapter.class.getName();

    private Context context;
    /**
     * Held exactly as passed to the constructor. Null is allowed: getCount reports 0 and getItem
     * returns null.
     */
    private List<VoteType> items;

    public HotSearchAdapter(Context context, List<VoteType> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Caches the three child views, looked up once per inflated row, so that rebinding a recycled
     * row needs no findViewById calls.
     */
    static class RankHolder {
        ImageView indexView;
        TextView nameView;
        ImageView changeView;
    }

    /**
     * Only positions 0 to 9 have badges. From 10 on, resId stays -1 and the ImageView is
     * cleared, so a recycled row shows no badge.
     */
    private void setRankingIcon(final ImageView iv, int index) {
        // -1 means "no badge". The switch has no default branch, so negative indexes also keep -1
        // and clear the view.
        int resId = -1;
        switch (index) {
            case 0:
                resId = R.drawable.hot_search_ranking_top1;
                break;
            case 1:
                resId = R.drawable.hot_search_ranking_top2;
                break;
            case 2:
                resId = R.drawable.hot_search_ranking_top3;
                break;
            case 3:
                resId = R.drawable.hot_search_ranking_top4;
                break;
            case 4:
                resId = R.drawable.hot_search_ranking_top5;
                break;
            case 5:
                resId = R.drawable.hot_search_ranking_top6;
                break;
            case 6:
                resId = R.drawable.hot_search_ranking_top7;
                break;
            case 7:
                resId = R.drawable.hot_search_ranking_top8;
                break;
            case 8:
                resId = R.drawable.hot_search_ranking_top9;
                break;
            case 9:
                resId = R.drawable.hot_search_ranking_top10;
                break;
        }

        if (resId != -1) {
            iv.setImageResource(resId);
        } else {
            iv.setImageDrawable(null);
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int arg0) {
        if (items != null) {
            return items.get(arg0);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int arg0) {
        // The row position is used as the id, so an id follows the slot in the grid and not the
        // item in it.
        return arg0;
    }

    @Override
    public View getView(final int position, View convertView,
                        final ViewGroup parent) {
        try {
            RankHolder holder;
            // A recycled view with no tag is not reused; a fresh row is inflated in its place.
            if (convertView != null && convertView.getTag() != null) {
                holder = (RankHolder) convertView.getTag();
            } else {
                holder = new RankHolder();
                // The parent is passed with attachToRoot false, so the row gets the parent's
                // layout params but the grid itself adds it.
                convertView = LayoutInflater.from(context).inflate(R.layout.gridview_hot_search_ranking_item, parent, false);
                holder.indexView = (ImageView)convertView.findViewById(R.id.indexView);
                holder.nameView = (TextView)convertView.findViewById(R.id.nameView);
                holder.changeView = (ImageView)convertView.findViewById(R.id.changeView);
                convertView.setTag(holder);
            }
            // The position indexes the list directly, so the list's order decides the ranking.
            final VoteType info = items.get(position);

            // Example: the item at position 2 gets the top3 badge, and the item at position 12
            // gets none.
            setRankingIcon(holder.indexView, position);

            holder.nameView.setText(info.keyword);

            // Only "up", "down" and "no" set an arrow. Any other change clears the recycled row's
            // previous arrow.
            if (VoteType.UP.equals(info.change)) {
                holder.changeView.setImageResource(R.drawable.hot_search_ranking_up);
            }
            else if (VoteType.DOWN.equals(info.change)) {
                holder.changeView.setImageResource(R.drawable.hot_search_ranking_down);
            }
            else if (VoteType.NONE.equals(info.change)) {
                holder.changeView.setImageResource(R.drawable.hot_search_ranking_no);
            }
            else {
                holder.changeView.setImageDrawable(null);
            }
        } catch (Exception e) {
            // If binding fails, whatever convertView holds at that point is returned, possibly
            // partly bound.
            e.printStackTrace();
        }
        return convertView;
    }


}
