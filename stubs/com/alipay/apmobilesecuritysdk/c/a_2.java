// Stand-in for an obfuscated Alipay security SDK class: logs an error.
package com.alipay.apmobilesecuritysdk.c;

import android.util.Log;

public class a_2 {
    public static void a(Throwable t) {
        Log.w("apmobilesecuritysdk", t);
    }
}
