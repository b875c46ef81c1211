// Stand-in for an obfuscated Alipay security SDK class: the stored update interval and the time of
// the last update per app id (0 when none is stored; a negative interval means "use the default").
package com.alipay.apmobilesecuritysdk.e;

import android.content.Context;

public class h {
    private static final String PREFS = "apmobilesecuritysdk";

    public static long a(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("interval", -1);
    }

    public static long h(Context context, String appId) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("last_" + appId, 0);
    }
}
