/*
 * A Runnable that a_2.b starts on its own thread with a context and the log text. Both uploads use
 * one d_2 instance and share the a_2.b storage key. Any error other than IOException drops the
 * current log without storing it.
 */
package com.alipay.sdk.app.m;

import android.content.Context;
import android.text.TextUtils;

import d.a.c.h.f.d_2;
import d.a.c.l.k;

import java.io.IOException;

final class b_2 implements Runnable {

    final Context a;
    final String b;

    b_2(Context c, String logContent) {
        a = c;
        b = logContent;
    }

    @Override
    public void run() {

        d_2 logUpload = new d_2();

        // resend the stored record
        try {
            String recordContent = k.d(a, a_2.b, null);
            if (!TextUtils.isEmpty(recordContent)) {
                // A null reply counts as a failure, so the saved record stays for the next run.
                if (logUpload.b(a, recordContent) != null) {
                    // clear if send success
                    k.e(a, a_2.b);
                }
            }
        } catch (Throwable throwable) {
        }

        // send the current log, storing it on IO failure
        try {
            if (!TextUtils.isEmpty(b)) {
                logUpload.b(a, b);
            }
        } catch (IOException ioException) {
            k.b(a, a_2.b, b);
        } catch (Throwable throwable) {
        }
    }
}
