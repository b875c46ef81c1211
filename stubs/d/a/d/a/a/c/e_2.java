// Stand-in for an obfuscated Alipay SDK storage helper: named SharedPreferences.
package d.a.d.a.a.c;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class e_2 {
    public static String a(Context context, String name, String key, String def) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, def);
    }

    public static void b(Context context, String name, Map<String, String> values) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }
}
