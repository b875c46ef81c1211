/*
 * Keeps one process-wide Toast, built by init around a default toast's view, and reuses it for
 * every message, setting its text and duration before each show(). init must run before show or
 * showResource, since both use the toast field directly.
 */
package com.pelvevik.autorun.view;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

public class ToastHelper {

    private static ToastHelper instance;
    private Toast toast;
    private View view;

    public static ToastHelper getInstance() {
        if (instance == null)
            instance = new ToastHelper();

        return instance;
    }

    /**
     * Same values as Toast.LENGTH_SHORT and Toast.LENGTH_LONG, so they can be passed straight to
     * setDuration.
     */
    public static final int LENGTH_SHORT = 0;
    public static final int LENGTH_LONG = 1;


    public void showResource(int msg, int length) {
        toast.setText(msg);
        toast.setDuration(length);
        toast.show();
    }


    public void show(CharSequence msg, int length) {
        toast.setText(msg);
        toast.setDuration(length);
        toast.show();
    }

    public void init(Context context) {
        view = Toast.makeText(context, "", LENGTH_SHORT).getView();
        toast = new Toast(context);
        toast.setView(view);
    }
}
