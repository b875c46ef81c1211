// Stand-in for an obfuscated Alipay SDK class: string values kept in the SDK's SharedPreferences.
package d.a.c.l;

import android.content.Context;
import android.content.SharedPreferences;

public class k {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("alipay_sdk_prefs", Context.MODE_PRIVATE);
    }

    public static String d(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static void e(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    public static void b(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
