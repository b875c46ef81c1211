/*
 * Adds equal spacing around the items of a GridLayoutManager or StaggeredGridLayoutManager list,
 * leaving a configurable number of header positions at the start and footer positions at the end
 * untouched. On each call getItemOffsets reads the span count, orientation and the item's column
 * from the layout manager and stores the span count and orientation in fields. It then splits
 * spacing across columns so every inner gap comes to the same width. With includeEdge the outer
 * sides also get spacing; without it, only inner gaps do. A staggered grid gives no row index, so
 * the first full-span item among the first spanCount content positions is remembered in
 * firstSpanPosition and used to decide which items are in the first row.
 */
package com.pelvevik.autorun.view;

import android.support.annotation.NonNull;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

/**
 * 网格间距装饰，支持 GridLayoutManager 和 StaggeredGridLayoutManager。
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    /**
     * spanCount and orientation are overwritten from the layout manager on each call to getItemOffsets. With
     * any other manager they keep their last values, and a spanCount still at 0 makes the
     * divisions below throw ArithmeticException.
     */
    private int spanCount;
    /**
     * Gap in pixels between columns and between rows.
     */
    private int spacing;
    private boolean includeEdge;

    private int headerCount;

    /**
     * Defaults to 1, so the last adapter position gets no offset unless a setter changes this.
     */
    private int footerCount = 1;

    /**
     * Header-relative position of the first full-span staggered item seen within the first
     * spanCount positions; it is -1 until one is seen, and once set it is never changed back.
     */
    private int firstSpanPosition = -1;

    private int orientation = StaggeredGridLayoutManager.VERTICAL;

    /**
     * @param spacing 以像素为单位
     */
    public GridSpacingDecoration(int spacing) {
        this(spacing, true);
    }

    /**
     * @param spacing     以像素为单位
     * @param includeEdge 是否在内容边缘绘制分隔线。
     */
    public GridSpacingDecoration(int spacing, boolean includeEdge) {
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                  @NonNull RecyclerView.State state) {

        // With state.getItemCount() at 10, headerCount 0 and footerCount 1, itemCount is 9 and positions 0 to
        // 8 get offsets. All other positions return with outRect untouched.
        int itemCount = state.getItemCount() - 1;
        int position = parent.getChildAdapterPosition(view);

        if (!(headerCount <= position && position <= itemCount - footerCount)) {
            return;
        }


        int column = 0;
        // -1 means no row index is known; only the GridLayoutManager branch sets it, so staggered
        // grids use the firstSpanPosition checks instead.
        int rowNum = -1;
        boolean isFullSpan = false;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager manager = (GridLayoutManager) layoutManager;

            GridLayoutManager.SpanSizeLookup spanSizeLookup = manager.getSpanSizeLookup();
            int spanCount = manager.getSpanCount();
            int gridSize = spanSizeLookup.getSpanSize(position);
            orientation = manager.getOrientation();
            // Columns are counted in units of this item's gridSize. In a 4-span grid an item with
            // gridSize 2 sees 2 columns, and a value of 2 from spanSizeLookup.getSpanIndex becomes column 1.
            this.spanCount = spanCount / gridSize;

            //列号
            column = spanSizeLookup.getSpanIndex(position, spanCount) / gridSize;
            // headerCount is subtracted from the row index, so with two headers that each fill
            // their own row, the first content row becomes 0.
            rowNum = spanSizeLookup.getSpanGroupIndex(position, spanCount);
            rowNum -= headerCount;
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) layoutManager;
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();

            orientation = manager.getOrientation();

            //计算列号
            column = layoutParams.getSpanIndex();
            isFullSpan = layoutParams.isFullSpan();
            this.spanCount = manager.getSpanCount();
        }

        // With spacing 12 and 3 columns, columns 0, 1 and 2 get left 12, 8, 4 and right 4, 8, 12,
        // so each inner gap is 4+8 = 12 and both outer edges are 12.
        if (includeEdge) {

            // Full-span staggered items have left and right set to 0 in either orientation.
            if (isFullSpan) {

                outRect.left = 0;
                outRect.right = 0;

            } else if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;
            } else {
                outRect.top = spacing - column * spacing / spanCount;
                outRect.bottom = (column + 1) * spacing / spanCount;
            }

            // In grids, only the first content row gets the leading spacing (top when vertical,
            // left otherwise); later rows are separated by the previous row's trailing spacing.
            if (rowNum > -1) {

                if (rowNum < 1) {
                    if (orientation != StaggeredGridLayoutManager.VERTICAL) {
                        outRect.left = spacing;
                    } else {
                        outRect.top = spacing;
                    }
                }
            } else {

                // With 3 spans and a full-span item at content position 1, position 0 gets the
                // leading spacing and positions 1 and 2 do not, but only for items measured after
                // the position has been recorded.
                if (firstSpanPosition == -1 && position - headerCount < spanCount) { //只保存一次
                    if (isFullSpan) { //占满一行，再次计算
                        this.firstSpanPosition = position - headerCount;
                    }
                }

                if ((firstSpanPosition == -1 || position - headerCount < firstSpanPosition) && position - headerCount < spanCount) {
                    if (orientation != StaggeredGridLayoutManager.VERTICAL) {
                        outRect.left = spacing;
                    } else {
                        outRect.top = spacing;
                    }
                }
            }

            // Trailing spacing goes on every item, on the bottom when vertical and on the right
            // otherwise.
            if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                outRect.bottom = spacing;
            } else {
                outRect.right = spacing;
            }

        }else {
            if (isFullSpan) {

                outRect.left = 0;
                outRect.right = 0;

            } else if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                // With spacing 12 and 3 columns, columns 0, 1 and 2 get left 0, 4, 8 and right 8,
                // 4, 0, so the inner gaps are 12 and the outer sides are 0.
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
            } else {
                outRect.top = column * spacing / spanCount;
                outRect.bottom = spacing - (column + 1) * spacing / spanCount;
            }

            if (rowNum > -1) {

                if (rowNum < 1) {
                    return;
                }

                if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                    outRect.top = spacing;
                    return;
                }
            } else {

                if (firstSpanPosition == -1 && position - headerCount < spanCount) { //只保存一次
                    if (isFullSpan) { //占满一行，再次计算
                        this.firstSpanPosition = position - headerCount;
                    }
                }

                // Items past the first spanCount positions, and any non-first item once a
                // full-span item is this one or has been recorded, get top spacing when vertical;
                // the remaining first-row items return with no leading spacing.
                if (position - headerCount >= spanCount || isFullSpan && position - headerCount != 0 || firstSpanPosition != -1 && position - headerCount != 0) {
                    if (orientation == StaggeredGridLayoutManager.VERTICAL) {
                        outRect.top = spacing;
                        return;
                    }
                } else {
                    return;
                }
            }
            // Only reached when the orientation is not vertical, for items after the first column
            // of rows, which get leading left spacing.
            outRect.left = spacing;
        }
    }

    public GridSpacingDecoration setFooterCount(int footerCount) {
        this.footerCount = footerCount;
        return this;
    }

    public GridSpacingDecoration setHeaderFooterCount(int headerCount, int footerCount) {
        this.headerCount = headerCount;
        this.footerCount = footerCount;
        return this;
    }

    public GridSpacingDecoration setHeaderCount(int headerCount) {
        this.headerCount = headerCount;
        return this;
    }

}
