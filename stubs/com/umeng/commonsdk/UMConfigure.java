// Stand-in for the Umeng common SDK (com.umeng.umsdk:common): keeps the configuration locally, no network.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    private static boolean logEnabled;
    public static String appKey;
    public static String channel;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void preInit(Context context, String key, String channelId) {
        appKey = key;
        channel = channelId;
    }

    public static void init(Context context, String key, String channelId, int deviceType, String pushSecret) {
        preInit(context, key, channelId);
        if (logEnabled) {
            Log.d("UMConfigure", "init " + key + " channel=" + channelId + " type=" + deviceType);
        }
    }
}
