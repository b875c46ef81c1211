package com.pelvevik.autorun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 列表滚动事件监听
 */
public class ScrollStateListView extends ListView implements AbsListView.OnScrollListener {

    private final String TAG = ScrollStateListView.class.getSimpleName();

    /**
     * The listener.
     */
    private OnScrollStateListener listener = null;



    /**
     * The flinging.
     */
    private boolean flinging = false;

    /**
     * Instantiates a new scroll state list view.
     *
     * @param paramContext the param context
     */
    public ScrollStateListView(Context paramContext) {
        super(paramContext);
        init(paramContext);
    }

    /**
     * Instantiates a new scroll state list view.
     *
     * @param paramContext the param context
     * @param paramAttributeSet the param attribute set
     */
    public ScrollStateListView(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        init(paramContext);
    }

    /**
     * Instantiates a new scroll state list view.
     *
     * @param paramContext the param context
     * @param paramAttributeSet the param attribute set
     * @param paramInt the param int
     */
    public ScrollStateListView(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
        init(paramContext);
    }

    /**
     * Instantiates a new scroll state list view.
     *
     * @param paramContext the param context
     * @param paramAttributeSet the param attribute set
     * @param defStyleAttr the default style attribute
     * @param defStyleRes the default style resource
     */
    public ScrollStateListView(Context paramContext, AttributeSet paramAttributeSet, int defStyleAttr,
                               int defStyleRes) {
        super(paramContext, paramAttributeSet, defStyleAttr, defStyleRes);
        init(paramContext);
    }

    /**
     * Registers this view as its own scroll listener.
     *
     * @param paramContext the param context
     */
    private void init(Context paramContext) {
        // The view is its own OnScrollListener. Calling setOnScrollListener from outside replaces
        // it and stops every OnScrollStateListener callback.
        setOnScrollListener(this);
    }

    /**
     * Gets the scroll distance.
     *
     * @return the scroll distance
     */
    public int getScrollDistance() {
        // Estimates the pixel offset by assuming every row is as tall as the first visible one.
        // For example, position 3, row height 100 and top -40 give 340. Returns 0 with no
        // children.
        View localAdapterView = getChildAt(0);
        if (localAdapterView == null) {
            return 0;
        }
        return getFirstVisiblePosition() * localAdapterView.getHeight() - localAdapterView.getTop();
    }

    /**
     * Sets the on scroll state listener.
     *
     * @param paramOnScrollStateListener the new on scroll state listener
     */
    public void setOnScrollStateListener(OnScrollStateListener paramOnScrollStateListener) {
        listener = paramOnScrollStateListener;
    }

    /* (non-Javadoc)
     * @see android.view.ViewGroup#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /* (non-Javadoc)
     * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
     */
    @Override
    public void onScroll(AbsListView paramAbsListView, int paramInt1, int paramInt2, int paramInt3) {
        // Reported on every scroll callback, not only when the flag changes.
        if (listener != null) {
            listener.onFlingStateChanged(flinging);
        }
    }

    /* (non-Javadoc)
     * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
     */
    @Override
    public void onScrollStateChanged(AbsListView paramAbsListView, int paramInt) {
        switch (paramInt) {
            case SCROLL_STATE_IDLE:
                flinging = false;
                if (listener != null) {
                    listener.onScrollIdle();
                }
                break;

            case SCROLL_STATE_TOUCH_SCROLL:
                // flinging is cleared when a new touch scroll starts or the list goes idle.
                flinging = false;
                if (listener != null) {
                    listener.onScrollTouch();
                }
                break;

            case SCROLL_STATE_FLING:
                flinging = true;
                break;

            default:
        }
    }

    public static abstract interface OnScrollStateListener {
        public abstract void onFlingStateChanged(boolean paramBoolean);

        public abstract void onScrollIdle();

        public abstract void onScrollTouch();
    }

}
