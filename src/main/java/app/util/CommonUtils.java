package app.util;

import android.content.res.Resources;

import com.pelvevik.autorun.util.Logger;

public class CommonUtils {
    private static final String TAG = "CommonUtils";

    /** Screen density of the device (1.0 = 160 dpi). */
    public static float getDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public static void log(String msg) {
        Logger.log(TAG, msg);
    }
}
