/*
 * Keeps one shared statistics recorder, which a(context) creates and h releases, and forwards
 * events to it. Each forwarder returns quietly when no recorder exists. Finished logs are uploaded
 * on a new thread running b_2, which uses the b key to keep a log that failed to send.
 */
package com.alipay.sdk.app.m;

import android.content.Context;

import d.a.c.l.d_2;

public class a_2 {
    public static final String b = "alipay_cashier_statistic_record";
    private static c_2 a;

    public static void a(Context context) {
        if (a == null) {
            a = new c_2(context);
        }
    }

    public static void d(String api, String bizType, String desc) {
        // Reads the static into a local once, so a concurrent h() that nulls it cannot slip
        // between the null check and the call.
        c_2 recorder = a;
        if (recorder == null) {
            return;
        }

        recorder.d(api, bizType, desc);
    }

    public static void g(String api, Throwable throwable) {
        c_2 recorder = a;
        if (recorder == null) {
            return;
        }

        if (throwable == null || throwable.getClass() == null) {
            return;
        }

        recorder.f(api, throwable.getClass().getSimpleName(), throwable);
    }

    public static void e(String api, String bizType, Throwable throwable) {
        c_2 recorder = a;
        if (recorder == null) {
            return;
        }

        recorder.f(api, bizType, throwable);
    }

    public static void f(String api, String bizType, Throwable throwable, String desc) {
        c_2 recorder = a;
        if (recorder == null) {
            return;
        }

        recorder.g(api, bizType, throwable, desc);
    }

    /**
     * Records one event on a throwaway recorder and sends it right away, leaving the shared
     * recorder untouched.
     */
    public static void c(Context context, String api, String bizType, String desc) {
        if (context == null) {
            return;
        }

        try {
            c_2 r = new c_2(context);
            r.d(api, bizType, desc);
            b(context, r.b(""));
        } catch (Throwable throwable) {
            d_2.d(throwable);
        }
    }

    /**
     * Sends the shared recorder's output for api, then drops the recorder so the next a(context)
     * builds a new one.
     */
    public static synchronized void h(Context context, String api) {
        if (a == null) {
            return;
        }

        b(context, a.b(api));
        a = null;
    }

    public static void b(Context context, String log) {
        new Thread(new b_2(context, log)).start();
    }
}
