package com.pelvevik.autorun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 检测左右滑动手势的容器，滑动结束时回调SwipeListener
 */
public class HorizontalSwipeLayout extends FrameLayout {

    public interface SwipeListener {
        void onSwipeLeft();

        void onSwipeRight();
    }

    private SwipeListener swipeListener;
    private boolean swipeEnabled = true;
    private final int touchSlop;
    private float downX, downY;

    public HorizontalSwipeLayout(Context context) {
        this(context, null);
    }

    public HorizontalSwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public void setSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }

    private boolean isHorizontal(MotionEvent ev, int minDistance) {
        float dx = Math.abs(ev.getX() - downX);
        return dx > minDistance && dx > 2 * Math.abs(ev.getY() - downY);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        }
        // A horizontal drag is taken from the children, so none of them is clicked.
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && isHorizontal(ev, touchSlop);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (swipeListener != null && isHorizontal(ev, touchSlop * 4)) {
                    if (ev.getX() < downX) {
                        swipeListener.onSwipeLeft();
                    } else {
                        swipeListener.onSwipeRight();
                    }
                }
                break;
        }
        return true;
    }
}
