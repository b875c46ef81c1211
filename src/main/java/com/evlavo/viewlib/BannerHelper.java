/*
 * Drives a horizontally scrolling banner: it snaps pages into alignment, scales the neighbours of
 * the current page while scrolling and reports the selected page to the BannerRecyclerView.
 * attachTo must be called first; it installs a scroll listener, a one-shot layout listener and the
 * snap helper. After the first layout the page width is measured and the view jumps to
 * initialPosition, so setInitialPosition, setSidePadding and setItemSpacing only affect that jump
 * if called before layout. onScrolled adds each dx to scrollOffset and rescales the views. When
 * scrolling stops on an aligned page, the offset is reset and the page is dispatched.
 */
package com.evlavo.viewlib;

import android.support.annotation.NonNull;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSnapHelper;
import android.view.View;
import android.view.ViewTreeObserver;

import com.pelvevik.autorun.util.DensityUtils;

public class BannerHelper {

    /**
     * The last page settled on or jumped to; also the fallback when no snap view is found.
     */
    private int currentPosition;
    private int initialPosition; //初始状态处于哪个位置
    /**
     * Sum of horizontal scroll deltas since the last reset, in pixels.
     */
    private int scrollOffset;
    private Context context;
    private int viewWidth;
    /**
     * Zero until the first layout, which makes updateItemScales return early instead of dividing
     * by zero.
     */
    private int pageWidth;
    private BannerRecyclerView bannerView;
    private int itemWidth;

    private float scaleFactor = 0.9f;
    /**
     * Copied from ItemSpacingHelper's static values when this helper is built; later changes to
     * those statics do not reach this instance.
     */
    private int sidePadding = ItemSpacingHelper.sidePadding;
    private int itemSpacing = ItemSpacingHelper.itemSpacing;
    // 首尾item处不做对齐偏移
    private static class EdgeAwareSnapHelper extends LinearSnapHelper {
        public boolean atEdge = false;

        /**
         * The last array returned by calculateDistanceToFinalSnap is kept so the scroll listener can
         * check whether the last alignment distance was zero.
         */
        public int[] distances = new int[]{0, 0};

        @Override
        public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
            // At an edge the kept array is zeroed in place; otherwise it is replaced by the array
            // the superclass returns.
            if (atEdge) {
                distances[0] = 0;
                distances[1] = 0;
            } else {
                distances = super.calculateDistanceToFinalSnap(layoutManager, targetView);
            }
            return distances;
        }
    }

    private EdgeAwareSnapHelper snapHelper = new EdgeAwareSnapHelper();

    private void observeLayoutWidth() {
        bannerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so the width is measured only once,
                        // on the first layout.
                        bannerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        viewWidth = bannerView.getWidth();
                        // With the default 15 dp padding and 15 dp spacing, the item is the view
                        // width minus 60 dp converted to pixels.
                        itemWidth = viewWidth -
                                DensityUtils.dip2px(context, (sidePadding + itemSpacing) * 2);
                        pageWidth = itemWidth; // 每页宽度即item宽度
                        scrollToPosition(initialPosition);
                    }
                });
    }


    private void updateItemScales() {
        if (pageWidth == 0) {
            return;
        }
        int currentPosition = getCurrentPosition();
        // Measures the offset from the page under the snap view. If the snap view has moved one
        // page ahead, one page width is subtracted, so scrollOffset 200 with pageWidth 300 gives
        // -100.
        int offset = scrollOffset - (currentPosition - this.currentPosition) * pageWidth;
        //百分比
        float percent = (float) Math.max(Math.abs(offset) * 1.0 / pageWidth, 0.0001);
        View leftView = null;
        if (currentPosition > 0) {
            leftView = bannerView.getLayoutManager().findViewByPosition(currentPosition - 1);
        }
        View rightView = null;
        View currentView = bannerView.getLayoutManager().findViewByPosition(currentPosition);
        if (currentPosition < bannerView.getAdapter().getItemCount() - 1) {
            rightView = bannerView.getLayoutManager().findViewByPosition(currentPosition + 1);
        }
        // With scaleFactor 0.9 and percent 0.3, the neighbours scale to 0.93 and the current page
        // to 0.97. At rest, percent is floored at 0.0001, so the current page stays just below
        // full height.
        if (leftView != null) {
            leftView.setScaleY(scaleFactor + percent * (1 - scaleFactor));
        }
        if (currentView != null) {
            currentView.setScaleY(1+ percent * (scaleFactor - 1));
        }
        if (rightView != null) {
            rightView.setScaleY(scaleFactor + percent * (1 - scaleFactor));
        }
    }

    public void setItemSpacing(int itemSpacing) {
        this.itemSpacing = itemSpacing;
    }

    public void attachTo(final BannerRecyclerView recyclerView) {
        if (recyclerView == null) {
            return;
        }
        this.bannerView = recyclerView;
        this.context = recyclerView.getContext();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE: // 停止滚动
                        // atEdge is true at position 0 or at item count minus 2.
                        // calculateDistanceToFinalSnap reads it on its next call.
                        snapHelper.atEdge = getCurrentPosition() == 0
                                || getCurrentPosition() == recyclerView.getAdapter().getItemCount() - 2;
                        // 已停在对齐位置
                        if (snapHelper.distances[0] == 0 && snapHelper.distances[1] == 0) {
                            // The offset restarts at zero because later deltas are measured from
                            // this aligned page.
                            scrollOffset = 0;
                            currentPosition = getCurrentPosition();
                            recyclerView.dispatchPageSelected(currentPosition);
                        }
                        break;
                    default:
                        snapHelper.atEdge = false;
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                scrollOffset += dx;
                updateItemScales();
            }
        });

        observeLayoutWidth();

        snapHelper.attachToRecyclerView(recyclerView);
    }

    public int getCurrentPosition() {
        // The snap helper picks the view it would align to. An empty layout gives null, and then
        // the stored position is returned.
        View snapView = snapHelper.findSnapView(bannerView.getLayoutManager());
        return snapView == null ? currentPosition : bannerView.getLayoutManager().getPosition(snapView);
    }

    public void scrollToPosition(int position) {
        if (bannerView == null) {
            return;
        }
        ((LinearLayoutManager) bannerView.getLayoutManager()).scrollToPositionWithOffset(position,
                DensityUtils.dip2px(context, sidePadding + itemSpacing));
        scrollOffset = 0;
        currentPosition =  position;
        bannerView.dispatchPageSelected(position);
        // Posted so the scales are computed after the layout pass has placed the views for the new
        // position.
        bannerView.post(new Runnable() {
            @Override
            public void run() {
                updateItemScales();
            }
        });
    }

    public void setCurrentItem(int position) {
        setCurrentItemWithAnimation(position, false);
    }

    public void setCurrentItemWithAnimation(int position, boolean smooth) {
        if (bannerView == null) {
            return;
        }
        if (smooth) {
            // Smooth scrolling dispatches no page here; the idle branch of the scroll listener
            // does that once the scroll stops aligned.
            bannerView.smoothScrollToPosition(position);
        } else {
            scrollToPosition(position);
        }
    }

    public void setInitialPosition(int position) {
        this.initialPosition = position;
    }

    public void setSidePadding(int sidePadding) {
        this.sidePadding = sidePadding;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }
}
