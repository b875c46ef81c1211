/*
 * Shows a screen that asks for READ_PHONE_STATE, and from there always goes on to the main screen.
 * Skip, or a denial, stores "state_deny" as true before leaving. The settings button starts the
 * request through the generated RequestPermissionActivityPermissionsDispatcher, and
 * onRequestPermissionsResult passes the answer back so one of the two annotated callbacks runs.
 */
package com.pelvevik.autorun;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.PrefUtils;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

/**
 * PermissionsDispatcher generates RequestPermissionActivityPermissionsDispatcher from this
 * annotation and the method annotations below.
 */
@RuntimePermissions
public class RequestPermissionActivity extends Activity {
    private View skipButton, settingsButton;

    private final String TAG = RequestPermissionActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_permission);

        try {
            skipButton = findViewById(R.id.button1);
            settingsButton = findViewById(R.id.button2);

            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PrefUtils.putBoolean(getApplicationContext(), "state_deny", true);
                    goToMain();
                }
            });

            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the permission is already granted this calls onReadPhoneStateAllowed at
                    // once; otherwise it shows the system request.
                    RequestPermissionActivityPermissionsDispatcher.onReadPhoneStateAllowedWithCheck(RequestPermissionActivity.this);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back press is ignored on this screen
    }

    private void goToMain() {
        MainActivity.launchWithFlags(RequestPermissionActivity.this, false);
        // finish removes this screen once main has been started, so it is not left in the back
        // stack.
        finish();
    }

    public static void start(Activity context) {
        Intent intent = new Intent(context, RequestPermissionActivity.class);
        context.startActivity(intent);
    }


    /**
     * These methods must not be private, because the generated dispatcher calls them.
     */
    @NeedsPermission("android.permission.READ_PHONE_STATE")
    void onReadPhoneStateAllowed() {
        // 允许读取手机状态权限
        Logger.e(TAG, "allow read phone state");
        goToMain();
    }

    @OnPermissionDenied("android.permission.READ_PHONE_STATE")
    void onReadPhoneStateDenied() {
        // 拒绝读取手机状态权限
        Logger.e(TAG, "not allow read phone state");
        PrefUtils.putBoolean(getApplicationContext(), "state_deny", true);
        goToMain();
    }

    // NOTE: delegate the permission handling to generated method
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without this forwarding, neither the allowed nor the denied callback runs after the
        // system dialog closes.
        RequestPermissionActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

}
