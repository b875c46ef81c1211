// Stand-in for an obfuscated Alipay SDK storage helper: the text stored under a name, from the
// system property of that name or else the file .SystemConfig/<name> on external storage (the two
// places f.a_2 clears); null when neither holds it.
package d.a.d.a.a.c;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

public class b_2 {
    public static String a(String name) {
        String value = System.getProperty(name);
        if (value != null && value.length() > 0) {
            return value;
        }
        try {
            File file = new File(Environment.getExternalStorageDirectory(), ".SystemConfig" + File.separator + name);
            return c_2.b() && file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
        } catch (Exception e) {
            return null;
        }
    }
}
