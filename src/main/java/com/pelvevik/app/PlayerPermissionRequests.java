/*
 * Runs the camera and microphone permission check for PlayerPermissionActivity under request code
 * 1. startWithPermission either calls the granted callback at once or asks the system. The
 * activity must forward its permission result to onRequestResult, which maps it to granted, denied
 * or never-ask-again.
 */
package com.pelvevik.app;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class PlayerPermissionRequests {
    private static final int REQUEST_CODE = 1;
    /**
     * Both permissions are checked and requested together, and the granted path needs all of them.
     */
    private static final String[] PERMISSIONS = new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};

    private PlayerPermissionRequests() {
    }

    static void startWithPermission(PlayerPermissionActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSIONS)) {
            target.onCameraPermissionGranted();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSIONS, REQUEST_CODE);
        }
    }

    static void onRequestResult(PlayerPermissionActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE:
                // For apps targeting below API 23, the grant array is not consulted; denial is
                // decided by checking the permissions directly.
                if ((PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSIONS))) {
                    // Permission Denied
                    target.onCameraPermissionDenied();
                } else {
                    if (PermissionUtils.verifyPermissions(grantResults)) {
                        // Permission Granted
                        target.onCameraPermissionGranted();
                    } else {
                        // When not all were granted and no rationale should be shown, the denial
                        // is treated as permanent.
                        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSIONS)) {
                            // Never Ask Again
                            target.onCameraPermissionNeverAskAgain();
                        } else {
                            target.onCameraPermissionDenied();
                        }
                    }
                }
                break;
            // Results for other request codes are ignored, so the activity can forward every
            // result here.
            default:
                break;
        }
    }
}
