// Stand-in for an obfuscated Alipay security SDK class: makes the report RPC client.
package d.a.d.a.a.e;

import android.content.Context;

public class e_2 {
    public static a_2 a(Context context, String bizCode) {
        return new a_2();
    }
}
