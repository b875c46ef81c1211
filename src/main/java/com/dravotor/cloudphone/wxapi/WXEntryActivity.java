/*
 * Shows a WeChat share panel, sends a webpage message to a single chat or to the timeline, then
 * reports what WeChat returns. onCreate inflates the layout, wires the touch listeners in initView
 * and copies url, content and title from the launching intent. It then creates and registers the
 * WeChat API and hands it the intent. A tap on the friend or timeline row calls sendWebpage, which
 * builds a thumbnail, maps the int scene code to a WeChat scene and calls wxApi.sendReq. WeChat
 * later reaches onResp through handleIntent; a touch on the top area closes the screen instead.
 */
package com.dravotor.cloudphone.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.Logger;
import com.dravotor.cloudphone.R;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.share.WeChatShare;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = WXEntryActivity.class.getSimpleName();

    private String url = "";
    private String content = "";
    private String title = "";

    /**
     * Copies an extra only when its key is present, so a missing key keeps the empty default; a
     * key that is present but holds no string value yields null.
     */
    private void initIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("url")) {
                url = intent.getStringExtra("url");
            }
            if (intent.hasExtra("content")) {
                content = intent.getStringExtra("content");
            }
            if (intent.hasExtra("title")) {
                title = intent.getStringExtra("title");
            }
        }
    }


    private LinearLayout topLayout;

    private LinearLayout shareLayout;

    private LinearLayout friendLayout;

    private LinearLayout timelineLayout;

    /**
     * The listeners read url, content, title and wxApi only when touched, which is after onCreate
     * has set them, so running this before initIntent and before wxApi exists still works.
     */
    private void initView() {
        topLayout = (LinearLayout) findViewById(R.id.layout_share_top);
        shareLayout = (LinearLayout) findViewById(R.id.layout_share);
        friendLayout = (LinearLayout) findViewById(R.id.weixin_friend);
        timelineLayout = (LinearLayout) findViewById(R.id.weixin_quan);
        friendLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Scene 1 reaches the default branch and targets a single chat. A launcher
                    // bitmap is decoded on each tap because sendWebpage recycles the one it gets.
                    sendWebpage(url, WeChatShare.decodeResource(WXEntryActivity.this, R.drawable.ic_launcher),
                            1, content, title);
                }

                // Returning true for every action, ACTION_DOWN included, is what lets this
                // listener receive the later ACTION_UP of the same gesture.
                return true;
            }
        });
        timelineLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Scene 0 targets the timeline and also makes sendWebpage show content as the
                    // title.
                    sendWebpage(url, WeChatShare.decodeResource(WXEntryActivity.this, R.drawable.ic_launcher),
                            0, content, title);
                }
                return true;
            }
        });
        shareLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                event.getAction();
                // Every touch on the share panel is consumed without any action.
                return true;
            }
        });
        topLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    finish();
                }
                // Closing happens on ACTION_DOWN, and returning false leaves the event to the
                // view's own touch handling.
                return false;
            }
        });
    }

    /**
     * Appends the current time in milliseconds to the type, so "img" with 12345 gives "img12345";
     * a null type gives the millisecond count alone.
     */
    private String getTransactionId(String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

    /**
     * Sends a bitmap as an image message. The 150 by 150 thumbnail is scaled from it before the
     * source is recycled, so callers must not use img afterwards. Scene 0 targets the timeline and
     * any other value a single chat.
     */
    private void sendImage(Bitmap img, int scene, String content, String title) {
        WXImageObject imgObj = new WXImageObject(img);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        Bitmap thumbBmp = Bitmap.createScaledBitmap(img, 150, 150, true);
        img.recycle();
        msg.thumbData = WeChatShare.compressBitmap(thumbBmp, true, 32); // 设置缩略图

        msg.description = content;
        msg.title = title;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = getTransactionId("img");
        req.message = msg;
        switch (scene) {
            case 0:
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
            default:
                req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        wxApi.sendReq(req);
    }

    /**
     * Sends plain text and reuses the same text as the message description; scene 0 goes to the
     * timeline and every other value to a single chat.
     */
    private void sendText(String content, int scene) {
        WXTextObject textObj = new WXTextObject();
        textObj.text = content;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = content;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = getTransactionId("text");
        req.message = msg;
        switch (scene) {
            case 0:
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;

            default:
                req.scene = SendMessageToWX.Req.WXSceneSession;

                break;
        }
        wxApi.sendReq(req);
    }

    /**
     * Builds a webpage message with a thumbnail taken from img and sends it with a "webpage" tag;
     * img is recycled, so each call needs its own bitmap.
     */
    private void sendWebpage(String url, Bitmap img, int scene, String content, String title) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);

        Bitmap thumb = Bitmap.createScaledBitmap(img, 150, 150, true);
        img.recycle();
        msg.thumbData = WeChatShare.compressBitmap(thumb, true, 32); // 设置缩略图

        msg.description = content;
        msg.title = title;
        if (scene == 0) {
            msg.title = content; // 朋友圈时标题显示content
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = getTransactionId("webpage");
        req.message = msg;
        switch (scene) {
            case 0:
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                break;

            default:
                req.scene = SendMessageToWX.Req.WXSceneSession;
                break;
        }
        wxApi.sendReq(req);
    }

    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature must be requested before setContentView, which is why these two
        // calls come in this order.
        setContentView(R.layout.activity_share_layout);
        initView();
        initIntent();
        Logger.e(TAG, "开始进入WXEntryActivity");
        // The API is created and registered with the same app id. handleIntent then routes any
        // WeChat data in the launching intent to onReq or onResp.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent. url, content and title are
        // not reread here, so they keep the values from the first intent.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }


    /**
     * Requests coming from WeChat are ignored; only responses are handled.
     */
    @Override
    public void onReq(BaseReq req) {

    }

    /**
     * Only ERR_OK sets ApiConfig.shareFailed to false; cancel, denial and any other code set it to
     * true. Every response shows a toast and closes the activity.
     */
    @Override
    public void onResp(BaseResp resp) {
        System.out.println("收到微信分享回调");
        Logger.e(TAG, "WXEntryActivity 收到微信分享回调");
        int stringId = 0;
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                stringId = R.string.errcode_success;
                ApiConfig.shareFailed = false;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                stringId = R.string.errcode_cancel;
                ApiConfig.shareFailed = true;
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                stringId = R.string.errcode_deny;
                ApiConfig.shareFailed = true;
                break;
            default:
                stringId = R.string.errcode_unknown;
                ApiConfig.shareFailed = true;
                break;
        }
        Toast.makeText(WXEntryActivity.this, stringId, Toast.LENGTH_LONG).show();
        finish();
    }
}
