/*
 * Routes MainActivity's storage and phone-state runtime permission requests and turns each result
 * into a callback on it. requestStoragePermission and requestPhoneStatePermission call the allowed
 * callback at once when every permission in their group is already held. Otherwise they ask the
 * system with request code 2 or 3. The activity must then pass the result to
 * onRequestPermissionsResult, which picks the callback by that code.
 */
package com.pelvevik.autorun;

import android.os.Build;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissions {

    /**
     * The two request codes must differ, because the code is the only link between a request and
     * its result; any other code reaching onRequestPermissionsResult is ignored.
     */
    private static final int REQUEST_CODE_STORAGE = 2;
    private static final String[] STORAGE_PERMISSIONS = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final int REQUEST_CODE_PHONE_STATE = 3;
    private static final String[] PHONE_STATE_PERMISSIONS = new String[]{"android.permission.READ_PHONE_STATE"};

    private MainActivityPermissions() {
    }

    static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_STORAGE:
                // When the app targets an API level below 23, the grant array is not used: the
                // permissions actually held decide, and any missing one counts as denied.
                if ((PermissionUtils.getTargetSdkVersion(target)) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, STORAGE_PERMISSIONS)) {
                    target.onStorageDenied();
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onStorageAllowed();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, STORAGE_PERMISSIONS)) {
                    target.onStorageNeverAskAgain();
                } else {
                    target.onStorageDenied();
                }
                break;
            case REQUEST_CODE_PHONE_STATE:
                if ((PermissionUtils.getTargetSdkVersion(target)) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PHONE_STATE_PERMISSIONS)) {
                    target.onPhoneStateDenied();
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onPhoneStateAllowed();
                } else {
                    target.onPhoneStateDenied();
                }
                break;
            default:
                break;
        }
    }

    static void requestPhoneStatePermission(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PHONE_STATE_PERMISSIONS)) {
            target.onPhoneStateAllowed();
        } else {
            ActivityCompat.requestPermissions(target, PHONE_STATE_PERMISSIONS, REQUEST_CODE_PHONE_STATE);
        }
    }

    static void requestStoragePermission(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, STORAGE_PERMISSIONS)) {
            target.onStorageAllowed();
        } else {
            ActivityCompat.requestPermissions(target, STORAGE_PERMISSIONS, REQUEST_CODE_STORAGE);
        }
    }
}
