package com.pelvevik.autorun.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.pelvevik.autorun.R;

/**
 * Plain framework dialogs. Title, message and button texts may be a string resource id or text.
 * Buttons do not close the dialog by themselves: the listener decides (a null listener just
 * closes it).
 */
public class DialogUtils {

    public interface DialogCallback {
        void onConfirm(View view, AlertDialog dialog);

        void onCancel(View view, AlertDialog dialog);
    }

    public interface DialogClickListener {
        void onClick(View view, AlertDialog dialog);
    }

    public interface InputDialogListener {
        void onConfirm(View view, AlertDialog dialog, String text);

        void onCancel(View view, AlertDialog dialog);
    }

    public static void dismissDialog(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (RuntimeException e) {
            Logger.e("DialogUtils", "dismiss failed: " + e);
        }
    }

    public static AlertDialog showProgressDialog(Context context) {
        return showProgress(context, null);
    }

    public static AlertDialog showProgressDialog(Context context, int msgRes) {
        return showProgress(context, context.getString(msgRes));
    }

    private static AlertDialog showProgress(Context context, CharSequence msg) {
        AlertDialog dialog = new AlertDialog.Builder(context).setMessage(msg)
                .setView(new ProgressBar(context)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    public static AlertDialog showConfirmDialog(Context context, Object msg, DialogCallback callback) {
        return showConfirmDialog(context, null, msg, callback);
    }

    public static AlertDialog showConfirmDialog(Context context, Object title, Object msg, DialogCallback callback) {
        return showConfirmDialog(context, title, msg, R.string.dlg_confirm, R.string.dlg_cancel, callback);
    }

    /**
     * Two buttons: okText calls onConfirm, cancelText calls onCancel.
     */
    public static AlertDialog showConfirmDialog(Context context, Object title, Object msg, Object okText,
                                                Object cancelText, final DialogCallback callback) {
        final AlertDialog dialog = show(context, title, msg, null, okText, cancelText);
        onClick(dialog, DialogInterface.BUTTON_POSITIVE, v -> {
            if (callback == null) dialog.dismiss(); else callback.onConfirm(v, dialog);
        });
        onClick(dialog, DialogInterface.BUTTON_NEGATIVE, v -> {
            if (callback == null) dialog.dismiss(); else callback.onCancel(v, dialog);
        });
        return dialog;
    }

    public static AlertDialog showTipDialog(Context context, Object msg, DialogClickListener listener) {
        return showTipDialog(context, null, msg, listener);
    }

    /**
     * One button (dlg_confirm) that calls the listener.
     */
    public static AlertDialog showTipDialog(Context context, Object title, Object msg, final DialogClickListener listener) {
        final AlertDialog dialog = show(context, title, msg, null, R.string.dlg_confirm, null);
        onClick(dialog, DialogInterface.BUTTON_POSITIVE, v -> {
            if (listener == null) dialog.dismiss(); else listener.onClick(v, dialog);
        });
        return dialog;
    }

    /**
     * A one-line text field filled with text; confirm hands over what is typed.
     */
    public static AlertDialog showInputDialog(Context context, Object title, String text, final InputDialogListener listener) {
        final EditText editText = new EditText(context);
        editText.setSingleLine();
        if (text != null) {
            editText.setText(text);
            editText.setSelection(text.length());
        }
        final AlertDialog dialog = show(context, title, null, editText, R.string.dlg_confirm, R.string.dlg_cancel);
        onClick(dialog, DialogInterface.BUTTON_POSITIVE, v -> {
            if (listener == null) dialog.dismiss(); else listener.onConfirm(v, dialog, editText.getText().toString());
        });
        onClick(dialog, DialogInterface.BUTTON_NEGATIVE, v -> {
            if (listener == null) dialog.dismiss(); else listener.onCancel(v, dialog);
        });
        return dialog;
    }

    private static AlertDialog show(Context context, Object title, Object msg, View view, Object okText, Object cancelText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(text(context, title))
                .setMessage(text(context, msg)).setView(view).setPositiveButton(text(context, okText), null);
        if (cancelText != null) {
            builder.setNegativeButton(text(context, cancelText), null);
        }
        return builder.show();
    }

    private static void onClick(AlertDialog dialog, int which, View.OnClickListener listener) {
        dialog.getButton(which).setOnClickListener(listener);
    }

    private static CharSequence text(Context context, Object value) {
        return value instanceof Integer ? context.getString((Integer) value) : (CharSequence) value;
    }
}
