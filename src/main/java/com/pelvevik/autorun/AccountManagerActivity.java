/*
 * Shows the account management screen with two actions and listens on the default EventBus while
 * it exists. The first action posts a CancelAccountRequestEvent and closes the screen. The second
 * opens CancelAccountActivity only when ApiConfig.hasActiveTerm() is true. A CancelAccountEvent
 * delivered on the main thread also closes the screen. Registration in onCreate is paired with
 * unregistration in onDestroy, each guarded by isRegistered.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.Logger;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;
import models.CancelAccountEvent;
import models.CancelAccountRequestEvent;

/**
 * 账户管理页.
 * <p/>
 */
public class AccountManagerActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    private final String TAG = AccountManagerActivity.class.getSimpleName();
    /**
     * 页头View.
     */
    private TextView titleView, rightButton;
    private View backView,function1View,function2View;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_manager);
        // Checked first so this instance is never registered a second time.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initViews();
    }

    /**
     * 初始化控件.
     */
    private void initViews() {
        try {
            titleView = (TextView) findViewById(R.id.head_title);
            backView = findViewById(R.id.head_back);
            rightButton = (TextView) findViewById(R.id.head_button);
            function1View = findViewById(R.id.function1);
            function2View = findViewById(R.id.function2);
            // The header title is fixed to the cancel-account text; the right button is looked up
            // but given no listener.
            titleView.setText(R.string.cancel_account);
            backView.setOnClickListener(this);
            function1View.setOnClickListener(this);
            function2View.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动.
     */
    public static void start(Activity context) {
        try {
            Intent intent = new Intent(context, AccountManagerActivity.class);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivered on the main thread so finish() runs there; only a non-null event closes the
     * screen.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onCancelAccountSucc(CancelAccountEvent event) {
        try {
            Logger.e(TAG, "cancelAccountSucc");
            if(event==null)
            {
                return;
            }
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.head_back:
                    finish();
                    break;
                case R.id.function1:
                    // The request is posted and the screen finishes right away, without waiting
                    // for a CancelAccountEvent.
                    EventBus.getDefault().post(new CancelAccountRequestEvent());
                    finish();
                    break;
                case R.id.function2:
                    // Without an active term, the tap does nothing.
                    if (ApiConfig.hasActiveTerm()) {
                        CancelAccountActivity.start(this);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.e(TAG, "onDestroy");
        // Unregistering here stops events from reaching this activity after it is destroyed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

}
