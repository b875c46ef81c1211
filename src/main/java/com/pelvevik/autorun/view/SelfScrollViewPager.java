package com.pelvevik.autorun.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动轮播的ViewPager：每5秒翻到下一页，手指按住时暂停
 */
public class SelfScrollViewPager extends ViewPager {

    private final int autoScrollInterval = 5000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<View> views = new ArrayList<View>();
    //不重复的页数
    private int pageCount = 0;
    private boolean autoScroll = false;

    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && pageCount > 1) {
                int next = getCurrentItem() + 1;
                setCurrentItem(next < adapter.getCount() ? next : 0, true);
            }
            handler.postDelayed(this, autoScrollInterval);
        }
    };

    public SelfScrollViewPager(Context context) {
        super(context);
    }

    public SelfScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * count is the number of distinct pages; views may repeat them. With 3 or more views the
     * pager pages endlessly (position % size); a view can sit at one position only, so fewer
     * views page from the last back to the first.
     */
    public void setViews(List<View> list, int count) {
        views.clear();
        if (list != null) {
            views.addAll(list);
        }
        pageCount = count;
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return views.size() >= 3 ? Integer.MAX_VALUE : views.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = views.get(position % views.size());
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Kept attached: the same view may already stand at another position.
            }
        });
    }

    public void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
        handler.removeCallbacks(scrollTask);
        if (autoScroll) {
            handler.postDelayed(scrollTask, autoScrollInterval);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            handler.removeCallbacks(scrollTask);
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && autoScroll) {
            handler.removeCallbacks(scrollTask);
            handler.postDelayed(scrollTask, autoScrollInterval);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setAutoScroll(autoScroll);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(scrollTask);
        super.onDetachedFromWindow();
    }
}
