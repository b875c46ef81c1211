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
     * @param context the context
     */
    public ScrollStateListView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Instantiates a new scroll state list view.
     *
     * @param context the context
     * @param attrs the attribute set
     */
    public ScrollStateListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Instantiates a new scroll state list view.
     *
     * @param context the context
     * @param attrs the attribute set
     * @param defStyleAttr the default style attribute
     */
    public ScrollStateListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Instantiates a new scroll state list view.
     *
     * @param context the context
     * @param attrs the attribute set
     * @param defStyleAttr the default style attribute
     * @param defStyleRes the default style resource
     */
    public ScrollStateListView(Context context, AttributeSet attrs, int defStyleAttr,
                               int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Registers this view as its own scroll listener.
     *
     * @param context the context
     */
    private void init(Context context) {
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
        View firstChild = getChildAt(0);
        if (firstChild == null) {
            return 0;
        }
        return getFirstVisiblePosition() * firstChild.getHeight() - firstChild.getTop();
    }

    /**
     * Sets the on scroll state listener.
     *
     * @param listener the new on scroll state listener
     */
    public void setOnScrollStateListener(OnScrollStateListener listener) {
        this.listener = listener;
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
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Reported on every scroll callback, not only when the flag changes.
        if (listener != null) {
            listener.onFlingStateChanged(flinging);
        }
    }

    /* (non-Javadoc)
     * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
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
        public abstract void onFlingStateChanged(boolean flinging);

        public abstract void onScrollIdle();

        public abstract void onScrollTouch();
    }

}
