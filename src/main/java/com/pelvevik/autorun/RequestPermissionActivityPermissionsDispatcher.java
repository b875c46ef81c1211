package com.pelvevik.autorun;

import android.os.Build;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

/**
 * Written by hand in place of the class PermissionsDispatcher generates for RequestPermissionActivity:
 * requests READ_PHONE_STATE and routes the result to its annotated methods.
 */
final class RequestPermissionActivityPermissionsDispatcher {
    private static final int REQUEST_READ_PHONE_STATE = 0;
    private static final String[] PERMISSION_READ_PHONE_STATE = new String[]{"android.permission.READ_PHONE_STATE"};

    private RequestPermissionActivityPermissionsDispatcher() {
    }

    static void onReadPhoneStateAllowedWithCheck(RequestPermissionActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_READ_PHONE_STATE)) {
            target.onReadPhoneStateAllowed();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_READ_PHONE_STATE, REQUEST_READ_PHONE_STATE);
        }
    }

    static void onRequestPermissionsResult(RequestPermissionActivity target, int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_READ_PHONE_STATE) {
            return;
        }
        // Below target SDK 23 the current permission state decides instead of grantResults.
        if (PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_READ_PHONE_STATE)) {
            target.onReadPhoneStateDenied();
        } else if (PermissionUtils.verifyPermissions(grantResults)) {
            target.onReadPhoneStateAllowed();
        } else {
            target.onReadPhoneStateDenied();
        }
    }
}
