// Stand-in for an obfuscated Alipay SDK class: uploads a statistics log to Alipay. There is no
// Alipay server here, so every upload fails with an IOException (the caller keeps the log).
package d.a.c.h.f;

import android.content.Context;

import java.io.IOException;

public class d_2 {
    public Object b(Context context, String log) throws IOException {
        throw new IOException("no Alipay log server");
    }
}
