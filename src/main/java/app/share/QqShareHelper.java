package app.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.tauth.Tencent;

/**
 * 分享网页到QQ好友或QQ空间; the result reaches the ShareListener through the activity's
 * onActivityResult and Tencent.onActivityResultData.
 */
public class QqShareHelper {
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    private final Tencent tencent;
    private final ShareListener listener;

    public QqShareHelper(Context context, ShareListener listener) {
        this.tencent = Tencent.createInstance(QQ_APP_ID, context);
        this.listener = listener;
    }

    /** toZone 1 shares to QQ空间, 0 to a QQ friend. */
    public void shareToQq(Activity activity, String title, String summary, String targetUrl, String imageUrl,
                          String appName, int toZone) {
        Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", targetUrl);
        params.putString("imageUrl", imageUrl);
        params.putString("appName", appName);
        if (toZone == 1) {
            tencent.shareToQzone(activity, params, listener);
        } else {
            tencent.shareToQQ(activity, params, listener);
        }
    }
}
