/*
 * Runs the same camera and microphone check as the other helper, but for PlayerActivity under
 * request code 0. startWithPermission grants at once or asks the system. onRequestResult must
 * receive the activity's permission result and maps it to granted, denied or never-ask-again
 * callbacks.
 */
package com.pelvevik.app;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class PlayerPermissions {
    private static final int REQUEST_CODE = 0;
    /**
     * Both permissions are checked together; the granted callback needs all of them.
     */
    private static final String[] PERMISSIONS = new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};

    private PlayerPermissions() {
    }

    static void startWithPermission(PlayerActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSIONS)) {
            target.onPermissionGranted();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSIONS, REQUEST_CODE);
        }
    }

    static void onRequestResult(PlayerActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE:
                // Below target API 23, denial is decided by checking the permissions directly
                // instead of reading the grant array.
                if ((PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSIONS))) {
                    // Permission Denied
                    target.onPermissionDenied();
                } else {
                    if (PermissionUtils.verifyPermissions(grantResults)) {
                        // Permission Granted
                        target.onPermissionGranted();
                    } else {
                        // When no rationale should be shown after a refusal, the never-ask-again
                        // callback is used instead of the plain denial.
                        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSIONS)) {
                            // Never Ask Again
                            target.onPermissionNeverAskAgain();
                        } else {
                            target.onPermissionDenied();
                        }
                    }
                }
                break;
            // Other request codes are ignored.
            default:
                break;
        }
    }
}
