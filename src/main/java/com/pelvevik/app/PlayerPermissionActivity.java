package com.pelvevik.app;

import android.app.Activity;

/**
 * Base of a player screen that asks for camera and microphone through PlayerPermissionRequests
 * and hears the outcome in the three callbacks.
 */
public abstract class PlayerPermissionActivity extends Activity {
    abstract void onCameraPermissionGranted();

    abstract void onCameraPermissionDenied();

    abstract void onCameraPermissionNeverAskAgain();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PlayerPermissionRequests.onRequestResult(this, requestCode, grantResults);
    }
}
