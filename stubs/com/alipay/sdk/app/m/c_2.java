// Stand-in for an obfuscated Alipay SDK class: the cashier statistics recorder. It collects events
// and errors in memory; b(tag) gives them as one log text (one line per record, then the tag).
package com.alipay.sdk.app.m;

import android.content.Context;
import android.util.Log;

public class c_2 {
    private final StringBuilder log = new StringBuilder();

    public c_2(Context context) {
        log.append(context.getPackageName()).append('\n');
    }

    public synchronized void d(String api, String bizType, String desc) {
        log.append("event|").append(api).append('|').append(bizType).append('|').append(desc).append('\n');
    }

    public void f(String api, String bizType, Throwable throwable) {
        g(api, bizType, throwable, "");
    }

    public synchronized void g(String api, String bizType, Throwable throwable, String desc) {
        log.append("error|").append(api).append('|').append(bizType).append('|').append(desc).append('|')
                .append(Log.getStackTraceString(throwable).replace('\n', ' ')).append('\n');
    }

    public synchronized String b(String tag) {
        return log + tag;
    }
}
