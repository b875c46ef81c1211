package app.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * 微信分享. The result comes back to wxapi.WXEntryActivity, which sets ApiConfig.shareFailed.
 */
public class WeChatShare {
    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    private final IWXAPI api;

    public WeChatShare(Context context) {
        api = WXAPIFactory.createWXAPI(context, WX_APP_ID, true);
        api.registerApp(WX_APP_ID);
    }

    public static Bitmap decodeResource(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /** JPEG bytes of at most maxKb KB (quality lowered step by step); recycles the bitmap if asked. */
    public static byte[] compressBitmap(Bitmap bitmap, boolean recycle, int maxKb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > maxKb * 1024 && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        if (recycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    /**
     * scene 0 shares to the timeline (朋友圈, with the description as title), any other value to a
     * chat. The thumbnail is scaled to 150x150; recycle frees the given bitmap afterwards.
     */
    public void shareWebpageWithRecycle(String url, Bitmap bitmap, int scene, String description, String title,
                                        boolean recycle) {
        WXWebpageObject web = new WXWebpageObject();
        web.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(web);
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
        if (recycle && thumb != bitmap) {
            bitmap.recycle();
        }
        msg.thumbData = compressBitmap(thumb, recycle || thumb != bitmap, 32);
        msg.description = description;
        msg.title = scene == 0 ? description : title;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene == 0 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }
}
