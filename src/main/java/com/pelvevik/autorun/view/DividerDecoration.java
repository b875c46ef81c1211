/*
 * Gives grid RecyclerView items spacing insets and can paint solid-color strips between them.
 * Builder collects the horizontal strip size (dividerSize), the vertical strip width
 * (dividerWidth), the color and the edge flag, and converts float or dimension-resource inputs to
 * whole pixels. build() passes these to the private constructor, which wraps the color in a single
 * ColorDrawable. getItemOffsets skips headerCount leading and footerCount trailing adapter
 * positions and splits dividerWidth across columns by column index. getSpanCount and
 * isLastRowOrColumn read the layout manager to find the column count and whether a child sits in
 * the final row or column; the drawing helpers use them to decide which children get a strip.
 */
package com.pelvevik.autorun.view;

import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.TypedValue;
import android.view.View;

import com.pelvevik.autorun.util.Logger;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final String tag = DividerDecoration.class.getSimpleName();
    /**
     * A single drawable is shared by every strip, and each draw resets its bounds first, so one
     * child's bounds never carry over to the next.
     */
    private Drawable divider;
    /**
     * Thickness in pixels of the horizontal strips; getItemOffsets also splits it as half above
     * and half below each item.
     */
    private int dividerSize;
    /**
     * Thickness in pixels of the vertical strips; outer columns get all of it on their outer side
     * and half of it on the inner side.
     */
    private int dividerWidth;
    /**
     * When true, drawVerticalDividers also paints below children that isLastRowOrColumn puts in
     * the final row.
     */
    private boolean drawEdges;

    /**
     * Leading adapter positions that get no offset; the field has package access, so classes in
     * the same package can change it before layout.
     */
    int headerCount = 2;
    int footerCount = 0;

    /**
     * Only Builder.build() calls this constructor, since it is private.
     */
    private DividerDecoration(int dividerSize, int dividerWidth, int color, boolean drawEdges) {
        this.dividerSize = dividerSize;
        this.drawEdges = drawEdges;
        this.dividerWidth = dividerWidth;
        divider = new ColorDrawable(color);
    }


    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    }

    /**
     * Paints a horizontal strip of height dividerSize under each attached child, as wide as the
     * child plus its left and right margins and starting just below its bottom margin.
     */
    private void drawVerticalDividers(Canvas canvas, RecyclerView parent) {
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            // 最后一行不需要画，除非绘制边缘。
            int spanCount = getSpanCount(parent);
            // i is the index among attached children and childCount counts attached children, so
            // "last row" means the last row currently laid out, not the last row of the adapter
            // data.
            boolean isLastRow = isLastRowOrColumn(parent, i, spanCount, childCount);
            if (!isLastRow || drawEdges) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int left = child.getLeft() - params.leftMargin;
                final int right = child.getRight() + params.rightMargin;
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + dividerSize;
                //left 左 top 上 right 右 bottom 下
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }
    }

    /**
     * Paints a vertical strip of width dividerWidth to the right of each child, extended
     * dividerSize below the child so it meets the strip underneath.
     */
    private void drawHorizontalDividers(Canvas canvas, RecyclerView parent) {
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            int position = parent.getChildViewHolder(child).getLayoutPosition();
            // 最后一列不需要画。
            if ((position + 1) % getSpanCount(parent) == 0) {
                continue;
            }
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getTop() - params.topMargin;
            final int bottom = child.getBottom() + params.bottomMargin + dividerSize;
            final int left = child.getRight() + params.rightMargin;
            final int right = left + dividerWidth;

            // For the last attached child right - dividerWidth equals left, so its bounds have
            // zero width.
            if (i == childCount - 1) {
                divider.setBounds(left, top, right - dividerWidth, bottom);
            } else {
                divider.setBounds(left, top, right, bottom);
            }
            divider.draw(canvas);
        }
    }

    /**
     * With childCount 10 and spanCount 3 the remainder is 1, so only pos 9 counts as last row;
     * with 9 children and 3 spans, pos 6 to 8 count.
     */
    private boolean isInLastRow(int pos, int spanCount, int childCount) {
        int remainder = childCount % spanCount;
        if (remainder == 0) {
            if (pos >= childCount - spanCount) return true;
        } else {
            if (pos >= childCount - remainder) {
                //如果是最后一行，返回true
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 for any other layout manager, and also when none is set, because instanceof is
     * false for null.
     */
    private int getSpanCount(RecyclerView parent) {
        // 列数
        int spanCount = -1;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        }
        return spanCount;
    }

    /**
     * Grids and vertical staggered grids use isInLastRow; for a staggered grid in the other
     * orientation, spans are rows, so pos 5 with 3 spans, where (5+1)%3 == 0, counts as last; any
     * other manager gives false.
     */
    private boolean isLastRowOrColumn(RecyclerView parent, int pos, int spanCount, int childCount) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            if (isInLastRow(pos, spanCount, childCount)) {//如果是最后一行，则不需要绘制底部
                return true;
            }
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                if (isInLastRow(pos, spanCount, childCount)) //如果是最后一行，则不需要绘制底部
                {
                    return true;
                }
            } else {
                if ((pos + 1) % spanCount == 0)// 如果是最后一行，则不需要绘制底部
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * outRect is only set for positions inside the header and footer range, so headers and footers
     * get no inset from this decoration.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State
            state) {

        // With state.getItemCount() at 12, headerCount 2 and footerCount 0, itemCount is 11 and positions 2
        // to 11 get offsets. Columns are counted after removing the headers, so position 2 is
        // column 0.
        int itemCount = state.getItemCount() - 1;
        // A view being removed can report -1 here; that is below headerCount, so such a view gets
        // no offset.
        int position = parent.getChildAdapterPosition(view);
        Logger.e(tag, "pos=" + position);


        int spanCount = getSpanCount(parent);


        /*
        丢弃底部或者头部的
         */
        if (headerCount <= position && position <= itemCount - footerCount) {
            position = position - headerCount;
            Logger.e(tag, "realpos=" + position);
            // With spanCount -1 every position lands in column 0.
            int column = position % spanCount;
            if (column == 0) {// 第一列
                // With dividerWidth 10 and 3 spans, column 0 gets left 10 and right 5, column 1
                // gets 5 and 5, and column 2 gets 5 and 10, so neighbouring halves add up to one
                // full width; with a single span this first branch wins, giving left 10 and right
                // 5.
                outRect.set(dividerWidth, dividerSize / 2, dividerWidth / 2, dividerSize / 2);
            } else if (column == spanCount - 1) { // 最后一列
                outRect.set(dividerWidth / 2, dividerSize / 2, dividerWidth, dividerSize / 2);
            } else {//中间的列
                outRect.set(dividerWidth / 2, dividerSize / 2, dividerWidth / 2, dividerSize / 2);
            }
        }

        spanCount = getSpanCount(parent);
        int childCount = parent.getAdapter().getItemCount();

        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
        // item position
        int pos = layoutParams.getViewLayoutPosition();
        // A view without a valid layout position reports -1, and returning here keeps it out of
        // the column arithmetic.
        if (pos < 0) {
            return;
        }

        int column = pos % spanCount; // item column

        int left = column * dividerWidth / spanCount;
        int right = (column + 1) * dividerWidth / spanCount;
        if (isLastRowOrColumn(parent, pos, spanCount, childCount)) {
            boolean edges = drawEdges;
        }
        Logger.e(tag, "item=" + pos);
    }

    /**
     * Defaults are white, zero size and width, and edges drawn; each setter returns this for
     * chaining, and each build() call creates a new decoration from the current values.
     */
    public static class Builder {
        private Context context;
        private Resources resources;
        private int dividerSize;
        private int color;
        private boolean drawEdges;
        private int dividerWidth;

        /**
         * The Context is kept for color lookups and its Resources for dimension conversion.
         */
        public Builder(Context context) {
            this.context = context;
            this.resources = context.getResources();
            drawEdges = true;
            dividerSize = 0;
            dividerWidth = 0;
            color = Color.WHITE;
        }

        public DividerDecoration build() {
            return new DividerDecoration(dividerSize, dividerWidth, color, drawEdges);
        }

        /**
         * 设置分隔线的颜色值
         */
        public Builder setColor(@ColorInt int color) {
            this.color = color;
            return this;
        }

        /**
         * 设置分割线的色值资源
         *
         * @param color 将要设置的资源
         * @return 当前对象
         */
        public Builder setColorRes(@ColorRes int color) {
            // ContextCompat resolves the resource to an ARGB int, which is then stored through
            // setColor.
            setColor(ContextCompat.getColor(this.context, color));
            return this;
        }

        /**
         * 设置分隔线的尺寸。
         *
         * @param dividerSize 尺寸
         * @return 当前对象
         */
        public Builder setDividerSize(float dividerSize) {
            // COMPLEX_UNIT_PX returns the value unchanged, so the only effect is truncation toward
            // zero: 2.7f becomes 2.
            this.dividerSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, dividerSize, resources.getDisplayMetrics());
            return this;
        }

        /**
         * 设置分隔线的尺寸。
         *
         * @param dividerSize 尺寸
         * @return 当前对象
         */
        public Builder setDividerSizeRes(@DimenRes int dividerSize) {
            // getDimensionPixelSize rounds to whole pixels and keeps any nonzero size at least 1
            // pixel.
            this.dividerSize = resources.getDimensionPixelSize(dividerSize);
            return this;
        }

        /**
         * 是否在内容边缘绘制分隔线。
         */
        public Builder setDrawEdges(boolean drawEdges) {
            this.drawEdges = drawEdges;
            return this;
        }

        /**
         * 分隔线宽度
         */
        public Builder setDividerWidth(float dividerWidth) {
            // As with the size, PX leaves the value as is and the cast truncates it.
            this.dividerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, dividerWidth, resources.getDisplayMetrics());
            return this;
        }

        /**
         * 分隔线宽度
         */
        public Builder setDividerWidthRes(@DimenRes int dividerWidth) {
            this.dividerWidth = resources.getDimensionPixelSize(dividerWidth);
            return this;
        }
    }
}
