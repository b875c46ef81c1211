package com.pelvevik.autorun.network;

import android.content.Context;

/**
 * 记录每台设备已查看过的远程固件版本
 */
public class FirmwareVersionRecord {
    private static final String PREF_NAME = "firmware_version_record";

    public static void saveReadVersion(Context context, String deviceId, String version) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(deviceId, version).apply();
    }

    /** The version last seen for the device, or null. */
    public static String getReadVersion(Context context, String deviceId) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(deviceId, null);
    }
}
