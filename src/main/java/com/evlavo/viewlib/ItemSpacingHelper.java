/*
 * Lays out banner items with gutters: each item gets equal side padding, the first and last items
 * get extra outer margins, and item width is the parent width less both gutters. The spacing
 * values are static dp counts shared by all instances and read by BannerHelper as its defaults.
 */
package com.evlavo.viewlib;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.pelvevik.autorun.util.DensityUtils;

public class ItemSpacingHelper {
    public static int sidePadding = 15;
    public static int itemSpacing = 15;

    private void applyMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Layout params are reassigned only when a margin differs, which avoids a relayout request
        // on every bind.
        if (params.leftMargin != left || params.topMargin != top ||
                params.rightMargin != right || params.bottomMargin != bottom) {
            params.setMargins(left, top, right, bottom);
            view.setLayoutParams(params);
        }
    }

    public void applyItemSpacing(View view, int position, int itemCount) {
        // This local holds pixels and hides the static dp value, while itemSpacing below is still
        // the static dp count.
        final int sidePadding = DensityUtils.dip2px(view.getContext(), ItemSpacingHelper.sidePadding);
        view.setPadding(sidePadding, 0, sidePadding, 0);
        int leftMargin = 0;
        if (position == 0) {
            leftMargin = DensityUtils.dip2px(view.getContext(), itemSpacing) + sidePadding;
        }

        int rightMargin = 0;
        // With a single item, position 0 is also the last, so it gets both outer margins.
        if (position == itemCount - 1) {
            rightMargin = sidePadding + DensityUtils.dip2px(view.getContext(), itemSpacing);
        }
        applyMargins(view, leftMargin, 0, rightMargin, 0);
    }

    public void resizeItemWidth(ViewGroup parent, View child) {
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
        layoutParams.width = parent.getWidth() -
                DensityUtils.dip2px(child.getContext(), (sidePadding + itemSpacing) * 2);
        child.setLayoutParams(layoutParams);
    }

    public void setSidePadding(int sidePadding) {
        ItemSpacingHelper.sidePadding = sidePadding;
    }

    public void setItemSpacing(int itemSpacing) {
        ItemSpacingHelper.itemSpacing = itemSpacing;
    }
}
