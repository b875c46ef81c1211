// Stand-in for an obfuscated Alipay security SDK class: the full device ids, in the order i.g() passes them.
package com.alipay.apmobilesecuritysdk.e;

public class c_2 {
    private final String a;
    private final String b;
    private final String c;
    private final String d;
    private final String e;

    public c_2(String a, String b, String c, String d, String e) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
    }

    public String a() {
        return a;
    }

    public String b() {
        return b;
    }

    public String c() {
        return c;
    }

    public String d() {
        return d;
    }

    public String e() {
        return e;
    }
}
