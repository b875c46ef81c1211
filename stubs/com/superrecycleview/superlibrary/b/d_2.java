// Stand-in for the SuperRecyclerView library's SuperBaseAdapter (obfuscated names). Rows: position 0
// is the (empty) pull-to-refresh slot, then the header view if one is set, then one row per item,
// inflated from the layout T(position, item) names and bound by N(holder, item, position).
// In a GridLayoutManager the leading slots span the whole width.
package com.superrecycleview.superlibrary.b;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class d_2<T> extends RecyclerView.Adapter<c_2> {
    private static final int TYPE_REFRESH = -1;
    private static final int TYPE_HEADER = -2;
    private final Context context;
    private List<T> data = new ArrayList<>();
    private View headerView;

    public d_2(Context context) {
        this.context = context;
    }

    /** Sets the items. */
    public void d0(List<T> items) {
        data = items != null ? items : new ArrayList<T>();
        notifyDataSetChanged();
    }

    public void setHeaderView(View view) {
        headerView = view;
        notifyDataSetChanged();
    }

    private int leadingCount() {
        return headerView != null ? 2 : 1;
    }

    @Override
    public int getItemCount() {
        return leadingCount() + data.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_REFRESH;
        }
        if (position < leadingCount()) {
            return TYPE_HEADER;
        }
        int index = position - leadingCount();
        return T(index, data.get(index));
    }

    @Override
    public c_2 onCreateViewHolder(ViewGroup parent, int viewType) {
        return u(parent, viewType);
    }

    /** Creates the holder for a row type; for items, viewType is the layout id. */
    public c_2 u(ViewGroup parent, int viewType) {
        if (viewType == TYPE_REFRESH) {
            View slot = new View(context);
            slot.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            return new c_2(slot);
        }
        if (viewType == TYPE_HEADER) {
            if (headerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) headerView.getParent()).removeView(headerView);
            }
            return new c_2(headerView);
        }
        return new c_2(LayoutInflater.from(context).inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(c_2 holder, int position) {
        if (position >= leadingCount()) {
            int index = position - leadingCount();
            N(holder, data.get(index), index);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return position < leadingCount() ? manager.getSpanCount() : 1;
                }
            });
        }
    }

    /** Binds one item to its row. */
    protected abstract void N(c_2 holder, T item, int position);

    /** The layout id of the item's row. */
    protected abstract int T(int position, T item);
}
