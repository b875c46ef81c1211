package com.pelvevik.autorun;

import android.os.Build;

import permissions.dispatcher.PermissionUtils;

/**
 * Written by hand in place of the class PermissionsDispatcher generates for WelcomeActivity: routes
 * a granted result to readPhoneState (request code 0) or accessStorage (1). WelcomeActivity has no
 * denied callbacks, so a denial calls nothing.
 */
final class WelcomeActivityPermissionsDispatcher {
    private static final int REQUEST_READ_PHONE_STATE = 0;
    private static final String[] PERMISSION_READ_PHONE_STATE = new String[]{"android.permission.READ_PHONE_STATE"};
    private static final int REQUEST_ACCESS_STORAGE = 1;
    private static final String[] PERMISSION_ACCESS_STORAGE = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private WelcomeActivityPermissionsDispatcher() {
    }

    static void onRequestPermissionsResult(WelcomeActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_PHONE_STATE:
                if (granted(target, PERMISSION_READ_PHONE_STATE, grantResults)) {
                    target.readPhoneState();
                }
                break;
            case REQUEST_ACCESS_STORAGE:
                if (granted(target, PERMISSION_ACCESS_STORAGE, grantResults)) {
                    target.accessStorage();
                }
                break;
            default:
                break;
        }
    }

    private static boolean granted(WelcomeActivity target, String[] permissions, int[] grantResults) {
        // Below target SDK 23 the current permission state decides instead of grantResults.
        if (PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M) {
            return PermissionUtils.hasSelfPermissions(target, permissions);
        }
        return PermissionUtils.verifyPermissions(grantResults);
    }
}
