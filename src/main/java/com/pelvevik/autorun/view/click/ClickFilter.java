/*
 * Wraps click listeners so that repeat clicks within an interval in milliseconds are dropped. Each
 * wrap or bind call stores the target listener and the interval in this filter and returns an
 * anonymous listener that compares the current time with lastClickTime. A click inside the window
 * goes to the optional ClickCallback instead of the target, with isFirst true for the first one in
 * a run. A click that gets through resets that flag and, when the interval is positive, records
 * its time. The wrapper reads the listener and interval from fields, so wrapping a second listener
 * with the same filter also redirects the earlier wrapper.
 */
package com.pelvevik.autorun.view.click;

import android.util.Log;
import android.view.View;

/**
 * 点击过滤器
 */
public class ClickFilter {

    private View.OnClickListener listener;

    private ClickCallback callback;

    private int interval = 0;

    private long lastClickTime = 0;

    private final int initialValue = 0;

    private boolean first = true;

    public ClickFilter() {
        // setInterval clamps -1 to 0, so this filter starts with no throttling.
        this( -1);
    }


    public ClickFilter(int interval) {
        setInterval(interval);
    }

    private void dispatchCallback(View view){
        if (callback == null) return;
        if (first) {
            first = false;
            callback.onFilteredClick(view, true);
        } else {
            callback.onFilteredClick(view, false);
        }
    }

    /**
     * The returned listener passes every click straight through, since its interval is 0.
     */
    public static View.OnClickListener wrap(View.OnClickListener listener) {
        return new ClickFilter().wrapWithoutInterval(listener);
    }


    public static View.OnClickListener wrapWithInterval(View.OnClickListener listener, int interval) {
        return new ClickFilter(interval).wrapListener(listener, interval);
    }

    public static View.OnClickListener wrapCallback(ClickCallback callback) {
        // bindCallback reuses the 500 ms interval, so repeats within half a second reach
        // onFilteredClick.
        return new ClickFilter(500).bindCallback(callback);
    }


    /**
     * 包裹点击监听器
     *
     * @return 返回重复点击监听器
     */
    public static View.OnClickListener wrapWithDefaultInterval(View.OnClickListener listener) {
        // The filter starts at 0, and wrapListener then sets 500.
        return new ClickFilter().wrapListener(listener, 500);
    }

    public int getInterval() {
        return interval;
    }

    /**
     * 无间隔，相当于正常点击事件
     */
    public View.OnClickListener wrapWithoutInterval(View.OnClickListener listener) {
        return wrapListener(listener, 0);
    }

    public View.OnClickListener wrapListener(View.OnClickListener listener, int interval) {

        // A null listener gives null and leaves this filter unchanged.
        if (listener == null) return null;

        this.listener = listener;
        setInterval(interval);

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickFilter.this.interval > 0) {
                    // With interval 500 and clicks at 0, 300 and 600 ms: 0 passes, 300 is
                    // filtered, and 600 passes because filtered clicks do not move lastClickTime;
                    // a negative difference, from a clock set back, also lets the click through.
                    long sinceLastClick = System.currentTimeMillis() - lastClickTime;
                    if (sinceLastClick < ClickFilter.this.interval && sinceLastClick >= 0 ) {
                        Log.e("TAG", "repeat click");
                        dispatchCallback(v);
                        return;
                    }
                    Log.e("TAG", "click");
                    lastClickTime = System.currentTimeMillis();
                }else Log.e("TAG", "click2");
                // Resetting here makes the next filtered click report isFirst true.
                first = true;
                ClickFilter.this.listener.onClick(v);
            }
        };
    }

    /**
     * The callback serves as both listener and filter target, with this filter's interval. With
     * interval 0, onFilteredClick is reached only after setInterval sets a positive value.
     */
    public View.OnClickListener bindCallback(ClickCallback callback) {
        this.callback = callback;
        return wrapListener(callback, interval);
    }


    public final ClickFilter setInterval(int interval) {
        this.interval = interval < 0 ? 0 : interval;
        return this;
    }

    public interface ClickCallback extends View.OnClickListener {
        /**
         * 时间间隔内的重复点击事件，这里是拦截到重复点击事件的回调方法
         *
         * @param isFirst 是否是第一次触发点击事件
         */
        void onFilteredClick(View view, boolean isFirst);
    }
}
