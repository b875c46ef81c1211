// Stand-in for the repackaged SwipeBackLayout library's SwipeBackActivity: a support
// FragmentActivity. The edge-swipe-to-close gesture is not provided; its only user,
// BaseSwipeBackActivity, always turns it off with x(false), so its switches do nothing here.
package com.activity.swipebacklayout.lib;

import android.support.v4.app.FragmentActivity;

public class SwipeBackActivity extends FragmentActivity {
    /** Makes the window translucent for swiping. */
    public void w() {
    }

    /** Swipe-back on or off. */
    public void x(boolean enable) {
    }

    /** Whether the window may be made translucent. */
    public void y(boolean translucent) {
    }
}
