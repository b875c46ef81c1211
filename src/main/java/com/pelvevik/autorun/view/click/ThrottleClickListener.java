/*
 * Abstract click listener that forwards a click to onThrottledClick only when at least interval
 * milliseconds have passed since the last forwarded one. Clicks inside the window go to
 * onClickFiltered, which does nothing by default, with isFirstClick true for the first one in each
 * run. An interval of 0 or less turns filtering off. onClick is final, so subclasses change
 * behaviour only through these two hooks.
 */
package com.pelvevik.autorun.view.click;

import android.view.View;

public abstract class ThrottleClickListener implements View.OnClickListener {

    private int interval = 0;

    private long lastClickTime = 0;

    private final int initialValue = 0;

    private boolean first = true;

    public ThrottleClickListener() {
        this(-1);
    }


    public ThrottleClickListener(int interval) {
        setInterval(interval);
    }

    private void dispatchClick(View view){
        if (first) {
            first = false;
            onClickFiltered(view, true);
        } else {
            onClickFiltered(view, false);
        }
    }

    public abstract void onThrottledClick(View view, int interval);

    public int getInterval() {
        return interval;
    }

    public void onClickFiltered(View view, boolean isFirstClick) {

    }

    public final void setInterval(int interval) {
        this.interval = interval < 0 ? 0 : interval;
    }

    @Override
    public final void onClick(View v) {

        if (interval > 0) {
            long sinceLastClick = System.currentTimeMillis() - lastClickTime;
            // Filtered clicks leave lastClickTime alone, so the window is measured from the last
            // forwarded click; a negative difference lets the click through.
            if (sinceLastClick < interval && sinceLastClick >= 0 ) {
                dispatchClick(v);
                return;
            }
            lastClickTime = System.currentTimeMillis();
            // Resetting here makes the next filtered click report isFirstClick true.
            first = true;
        }else first = true;

        onThrottledClick(v, interval);
    }
}
