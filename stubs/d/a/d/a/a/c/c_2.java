// Stand-in for an obfuscated Alipay SDK storage helper: whether external storage is mounted.
package d.a.d.a.a.c;

import android.os.Environment;

public class c_2 {
    public static boolean b() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
