package com.pelvevik.media.player.vr;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.WindowManager;

public class LGVRUtil {
    /**
     * Full display size in pixels (width, height), system bars included.
     */
    public static Pair<Integer, Integer> getResolution(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
        return new Pair<Integer, Integer>(dm.widthPixels, dm.heightPixels);
    }
}
