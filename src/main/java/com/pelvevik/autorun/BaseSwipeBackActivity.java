/*
 * Base class for swipe-back screens. Its onCreate calls y with false only on API 26; on other
 * versions it calls y(true) followed by w(). It then always calls x(false) and reports the app
 * start to PushAgent.
 */
package com.pelvevik.autorun;

import android.os.Build;
import android.os.Bundle;

import com.activity.swipebacklayout.lib.SwipeBackActivity;
import com.umeng.message.PushAgent;

public class BaseSwipeBackActivity extends SwipeBackActivity {

    private void applyWhiteStatusBar() {
        applyStatusBarColor(R.color.white);
    }

    private void applyStatusBarColor(int colorResId) {
        try {
            setStatusBarColor(this.getResources().getColor(R.color.white));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setStatusBarColor(int rc) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT == 26) {
            y(false);
        } else {
            y(true);
            w();
        }
        x(false);

        PushAgent.getInstance(getApplicationContext()).onAppStart();
    }

}
