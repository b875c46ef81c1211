package com.pelvevik.autorun;

import android.os.Build;

import permissions.dispatcher.PermissionUtils;

/**
 * Written by hand in place of the class PermissionsDispatcher generates for WelcomeGuideActivity:
 * a granted READ_PHONE_STATE result (request code 0) calls onReadPhoneStateAllowed.
 */
final class WelcomeGuidePermissionHelper {
    private static final int REQUEST_READ_PHONE_STATE = 0;
    private static final String[] PERMISSION_READ_PHONE_STATE = new String[]{"android.permission.READ_PHONE_STATE"};

    private WelcomeGuidePermissionHelper() {
    }

    static void onPermissionResult(WelcomeGuideActivity target, int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_READ_PHONE_STATE) {
            return;
        }
        // Below target SDK 23 the current permission state decides instead of grantResults.
        boolean granted = PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M
                ? PermissionUtils.hasSelfPermissions(target, PERMISSION_READ_PHONE_STATE)
                : PermissionUtils.verifyPermissions(grantResults);
        if (granted) {
            target.onReadPhoneStateAllowed();
        }
    }
}
