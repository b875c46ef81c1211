package app.share;

import android.content.Context;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * QQ分享结果: toasts the outcome and tells the screen when a share went through.
 */
public class ShareListener implements IUiListener {

    public interface ShareCallback {
        void onShared();
    }

    private final Context context;
    private final ShareCallback callback;

    public ShareListener(Context context, ShareCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onComplete(Object response) {
        Toast.makeText(context, R.string.errcode_success, Toast.LENGTH_SHORT).show();
        if (callback != null) {
            callback.onShared();
        }
    }

    @Override
    public void onError(UiError error) {
        Toast.makeText(context, R.string.errcode_unknown, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel() {
        Toast.makeText(context, R.string.errcode_cancel, Toast.LENGTH_SHORT).show();
    }
}
