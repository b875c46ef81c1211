// Stand-in for an obfuscated Alipay SDK class: logs an error.
package d.a.c.l;

import android.util.Log;

public class d_2 {
    public static void d(Throwable t) {
        Log.w("alipay_sdk", t);
    }
}
