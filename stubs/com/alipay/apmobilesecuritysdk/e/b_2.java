// Stand-in for an obfuscated Alipay security SDK class: the base device ids (apdid, utdid, apdid token).
package com.alipay.apmobilesecuritysdk.e;

public class b_2 {
    private final String a;
    private final String b;
    private final String c;

    public b_2(String apdid, String utdid, String apdidToken) {
        a = apdid;
        b = utdid;
        c = apdidToken;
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
}
