/*
 * Shows a list of views in a Gallery that pages itself forward on a timer and caps how fast a
 * fling travels. Each constructor posts a runnable that reposts itself every autoScrollInterval
 * ms. While autoScroll is true, that runnable calls scrollToNext, which slides the first child
 * left and selects the next page, wrapping currentPage to 0 at pageCount. setViews or
 * setViewsWithAutoScroll installs a ViewListAdapter over a copy of the given list; with autoScroll
 * on, the adapter repeats the views endlessly.
 */
package com.pelvevik.autorun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import java.util.ArrayList;
import java.util.List;

/**
 * A Gallery that advances one page every 5 s. currentPage wraps at pageCount, which setViews sets.
 */
@SuppressWarnings("deprecation")
public class SelfScrollGallery extends Gallery {

    //总共图片数量
    private int pageCount = 5;
    //当前页面
    private int currentPage = 0;

    private Context context;

    //后台滚动任务
    private Runnable autoScrollRunnable;

    //自动滚动间隔时间
    private final int autoScrollInterval = 5000;



    /**
     * Set in the instance initializer below, which runs after the Gallery constructor and before
     * flingThreshold's initializer, so flingThreshold sees the real density.
     */
    float density;

    {
        density = this.getResources().getDisplayMetrics().density;
    }

    //是否自动滑动
    private boolean autoScroll = true;

    /**
     * Advances currentPage and wraps it; with pageCount 3, pages go 0, 1, 2, 0. Exceptions from
     * the animation or selection are printed and swallowed, so the timer keeps reposting.
     */
    public void scrollToNext() {
        try {
            currentPage++;
            if (currentPage >= pageCount)
                currentPage = 0;

            startChildAnimation(0);
            setSelection(currentPage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Slides a view left by one full parent width over 500 ms, from an x offset of 0 to -1 times
     * the parent's width.
     */
    private Animation createSlideAnimation() {
        AnimationSet animationSet = new AnimationSet(true);

        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        translateAnimation.setDuration(500);
        animationSet.addAnimation(translateAnimation);

        return animationSet;
    }

    private void startChildAnimation(int index) {
        View view = getChildAt(index);
        if (view != null) {
            view.startAnimation(createSlideAnimation());
        }
    }


    /**
     * The runnable reposts itself after every run whether or not autoScroll is true, so clearing
     * autoScroll pauses paging without stopping the timer.
     */
    private void startAutoScroll(Context mContext) {
        context = mContext;
        autoScrollRunnable = new Runnable() {
            public void run() {
                if (SelfScrollGallery.this.autoScroll)
                    SelfScrollGallery.this.scrollToNext();
                SelfScrollGallery.this.postDelayed(this, autoScrollInterval);
            }
        };
        postDelayed(autoScrollRunnable, autoScrollInterval);
    }


    public SelfScrollGallery(Context context) {
        super(context);
        this.setStaticTransformationsEnabled(true);
        startAutoScroll(context);
    }

    public SelfScrollGallery(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.setStaticTransformationsEnabled(true);
        startAutoScroll(context);
    }

    public SelfScrollGallery(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.setStaticTransformationsEnabled(true);
        startAutoScroll(context);
    }


    public int getAutoScrollInterval() {
        return autoScrollInterval;
    }

    public boolean isAutoScroll() {
        return autoScroll;
    }


    public void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
    }

    public void setViews(List<View> views, int pageCount) {
        setViewsWithAutoScroll(views, pageCount, true);
    }

    /**
     * pageCount is stored even when views is null, but autoScroll, currentPage and the adapter
     * change only for a non-null list. The same autoScroll flag also makes the adapter infinite.
     * pageCount is not checked against the list size.
     */
    public void setViewsWithAutoScroll(List<View> views, int pageCount, boolean autoScroll) {
        try {
            this.pageCount = pageCount;
            List<View> temps = new ArrayList<View>();
            if (views != null) {
                temps.addAll(views);
                this.autoScroll = autoScroll;
                this.currentPage = 0;
                setAdapter(new ViewListAdapter(temps, autoScroll));
                setSelection(currentPage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 20 dp in pixels, rounded; at density 2.0 this is (int)(0.5 + 40) = 40.
     */
    int flingThreshold = (int) (0.5 + 20.0F * this.density);
    int flingVelocity = 600;


    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // A fling faster than flingThreshold in either direction gets a fixed velocity of 600 with
        // the same sign, so all such swipes travel alike; slower flings keep their own velocity.
        if (velocityX > flingThreshold) {
            return super
                    .onFling(e1, e2, flingVelocity, velocityY);
        }
        if (velocityX < -flingThreshold) {
            return super
                    .onFling(e1, e2, -flingVelocity, velocityY);
        }

        return super.onFling(e1, e2, velocityX, velocityY);
    }

    private float downX;
    private float downY;

    private int touchSlop;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        int action = ev.getAction();
        float x = ev.getX();
        float y = ev.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (downX - x);
                int dy = (int) (downY - y);
                // Claims the gesture once the finger has moved further horizontally than touchSlop
                // and more horizontally than vertically; with touchSlop 16, dx 30 and dy 10
                // intercept, while dx 30 and dy 40 do not.
                if (Math.abs(dx) > touchSlop && Math.abs(dy) < Math.abs(dx)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return false;
    }

    /**
     * Returns the caller's View instances directly and ignores convertView, so positions that map
     * to the same index share one view.
     */
    public static class ViewListAdapter extends BaseAdapter {

        private boolean infinite = false;

        private List<View> views;

        public ViewListAdapter(List<View> views, boolean infinite) {
            this.views = views;
            this.infinite = infinite;
        }

        @Override
        public int getCount() {
            // In infinite mode the count is Integer.MAX_VALUE and positions wrap with modulo, so
            // position 7 over 3 views shows view 1; an empty or null list gives 0.
            if (views != null && views.size() > 0) {
                if (infinite) {
                    return Integer.MAX_VALUE;
                } else {
                    return views.size();
                }
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return views.get(position % views.size());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return views.get(position % views.size());
        }
    }
}
