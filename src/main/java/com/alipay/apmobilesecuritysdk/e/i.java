/*
 * Keeps one process-wide set of five identity strings and a per-app token cache in static fields
 * guarded by the class lock. Values come in from a b_2 or c_2 object or from one-field setters.
 * They go out through getters or as a new c_2 from g(), and h() wipes them all. a(Context, String)
 * checks whether an app's saved time still falls inside a refresh window.
 */
package com.alipay.apmobilesecuritysdk.e;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class i {

	private static String a = "";
    private static String b = "";
    private static String c = "";
    private static String d_6 = "";
    private static String e = "";
    private static Map<String, String> f = new HashMap<>();
	
    /**
     * Copies only three fields, so d_6 and e keep their earlier values; a null argument changes
     * nothing.
     */
    public synchronized static void a(b_2 baseInfo) {
        if (baseInfo != null) {
            a = baseInfo.a();
            b = baseInfo.b();
            c = baseInfo.c();
        }
    }
    
    /**
     * The key is the fixed prefix plus the app id, so each app id holds one token and a new call
     * replaces the old one.
     */
    public synchronized static void a(String appId, String token) {
        String key = "apdidTokenCache" + appId;
        if (f.containsKey(key)) {
            f.remove(key);
        }
        f.put(key, token);
    }
    
    public synchronized static void a(c_2 fullInfo) {
        if (fullInfo != null) {
            a = fullInfo.a();
            b = fullInfo.b();
            d_6 = fullInfo.d();
            e = fullInfo.e();
            c = fullInfo.c();
        }
    }
    
    /**
     * The window comes from h.a, or is 86400000 ms (one day) when h.a throws or returns a negative
     * value. Math.abs means a saved time 1000 ms in the future also counts as inside the window.
     * Any error while reading the saved time gives false.
     */
    public synchronized static boolean a(Context context, String appId) {
        long defaultInterval = 86400000;
        long interval = defaultInterval;
        try {
            interval = h.a(context);
            if (interval < 0) {
                interval = defaultInterval;
            }
        } catch (Throwable e) {
        }
        try {
            long lastTime = h.h(context, appId);
            long diff = Math.abs(System.currentTimeMillis() - lastTime);
            if (diff < interval) {
                return true;
            }
        } catch (Throwable e) {
            com.alipay.apmobilesecuritysdk.c.a_2.a(e);
        }
        return false;
    }
    
    /**
     * Returns the cached token only when b_2.g accepts it; otherwise, or when nothing is cached,
     * it returns the empty string.
     */
    public synchronized static String a(String appId) {
        String key = "apdidTokenCache" + appId;
        if (f.containsKey(key)) {
            String token = f.get(key);
            if (d.a.d.a.a.a.b_2.g(token)) {
                return token;
            }
        }
        return "";
    }
    
    public synchronized static void a() {
    }

    public synchronized static String b() {
        return a;
    }

    /**
     * Setter and getter names differ per field: c writes b and d writes c, read back by c() and
     * f(); e and f write d_6 and e, read back by d() and e().
     */
    public static void b(String apdid) {
        i.a = apdid;
    }

    public synchronized static String c() {
        return b;
    }

    public static void c(String utdid) {
        i.b = utdid;
    }

    public synchronized static String d() {
        return d_6;
    }

    public static void d(String apdidToken) {
        i.c = apdidToken;
    }

    public synchronized static String e() {
        return e;
    }

    public static void e(String tokenKey) {
        i.d_6 = tokenKey;
    }

    public synchronized static String f() {
        return c;
    }

    public static void f(String clientKey) {
        i.e = clientKey;
    }

    public synchronized static c_2 g() {
        return new c_2(a, b, c, d_6, e);
    }
	
	public synchronized static void h() {
        f.clear();
        a = "";
        b = "";
        d_6 = "";
        e = "";
        c = "";
    }
}
