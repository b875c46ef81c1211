/*
 * Shows a share sheet whose two tap targets send the launch intent's url, title and content to
 * WeChat as a webpage message, either to a chat or to the timeline, and also receives the WeChat
 * SDK callbacks. onCreate inflates the layout and attaches the touch listeners before the extras
 * are read, which works because the listeners read the share fields only when tapped. The IWXAPI
 * is created and registered in onCreate, and handleIntent then routes any WeChat response to
 * onResp. onResp records the outcome in ApiConfig.shareFailed, shows a toast and finishes;
 * onNewIntent repeats the routing for responses that arrive while the activity is alive.
 */
package com.pelvevik.autorun.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.Logger;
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

public class WXEntryActivity extends Activity implements
		IWXAPIEventHandler {

	private static final String TAG = WXEntryActivity.class.getSimpleName();

	/**
	 * Assigned only in onCreate, so every send method and onNewIntent rely on onCreate having run
	 * first.
	 */
	private IWXAPI wxApi;

	private LinearLayout shareTopLayout;
	private LinearLayout shareLayout;
	private LinearLayout friendLayout;
	private LinearLayout circleLayout;

	/**
	 * These stay empty strings when the intent lacks the matching extra.
	 */
	private String shareUrl = "";
	private String shareContent = "";
	private String shareTitle = "";

	/**
	 * Appends the current time in milliseconds to the type, e.g. "webpage" plus the millis; a null
	 * type yields just the millis, and two calls with the same type in the same millisecond give
	 * equal ids.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("url")) {
				shareUrl = intent.getStringExtra("url");
			}
			if (intent.hasExtra("content")) {
				shareContent = intent.getStringExtra("content");
			}
			if (intent.hasExtra("title")) {
				shareTitle = intent.getStringExtra("title");
			}
		}
	}

	private void initViews() {
		shareTopLayout = (LinearLayout) findViewById(R.id.layout_share_top);
		shareLayout = (LinearLayout) findViewById(R.id.layout_share);
		friendLayout = (LinearLayout) findViewById(R.id.weixin_friend);
		circleLayout = (LinearLayout) findViewById(R.id.weixin_quan);

		// The friend target passes scene 1, which maps to a chat session, while the circle target
		// below passes 0, the timeline. Returning true on ACTION_DOWN is what lets the later
		// ACTION_UP reach this listener.
		friendLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// The launcher icon is decoded again on every tap because sendWebpage recycles
					// the bitmap it is given.
					sendWebpage(shareUrl, WeChatShare.decodeResource(WXEntryActivity.this, R.drawable.ic_launcher), 1, shareContent, shareTitle);
				}
				return true;
			}
		});

		circleLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					sendWebpage(shareUrl, WeChatShare.decodeResource(WXEntryActivity.this, R.drawable.ic_launcher), 0, shareContent, shareTitle);
				}
				return true;
			}
		});

		// Swallows touches so they do not reach the dismissing area behind
		shareLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				event.getAction();
				return true;
			}
		});

		// Finishes as soon as a finger goes down outside the sheet; returning false leaves the
		// event unconsumed, so no further events of that gesture come here.
		shareTopLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					finish();
				}
				return false;
			}
		});
	}

	/**
	 * Sends the full bitmap as an image message with a 150x150 thumbnail compressed by
	 * WeChatShare.compressBitmap; b is recycled here, so the caller must not use it afterwards.
	 */
	private void sendImage(final Bitmap b, final int scene, final String description, final String title) {
		WXImageObject imgObj = new WXImageObject(b);
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;

		Bitmap thumb = Bitmap.createScaledBitmap(b, 150, 150, true);
		b.recycle();
		msg.thumbData = WeChatShare.compressBitmap(thumb, true, 32);
		msg.description = description;
		msg.title = title;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		// Scene 0 selects the timeline, and any other value selects a chat session.
		req.scene = (scene == 0) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		wxApi.sendReq(req);
	}

	/**
	 * The same text serves as both the message body and its description.
	 */
	private void sendText(String text, final int scene) {
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = text;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("text");
		req.message = msg;
		req.scene = (scene == 0) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		wxApi.sendReq(req);
	}

	private void sendWebpage(String uri, final Bitmap b, final int scene, final String description, final String title) {
		WXWebpageObject web = new WXWebpageObject();
		web.webpageUrl = uri;

		WXMediaMessage msg = new WXMediaMessage(web);

		// The thumbnail must be scaled before b is recycled, because createScaledBitmap reads from
		// b.
		Bitmap thumb = Bitmap.createScaledBitmap(b, 150, 150, true);
		b.recycle();

		msg.thumbData = WeChatShare.compressBitmap(thumb, true, 32);
		msg.description = description;
		msg.title = title;
		// On the timeline the description replaces the title: with title "A" and description "B",
		// the timeline post is titled "B" and a chat message keeps "A".
		if (scene == 0) {
			msg.title = description;
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = (scene == 0) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		wxApi.sendReq(req);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_share_layout);
		initViews();
		readIntentExtras();
		Logger.e(TAG, "开始进入WXEntryActivity");
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
		// Passes the launching intent to the SDK, which calls onReq or onResp when the intent
		// carries a WeChat request or response.
		wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so that later getIntent calls return it rather than the original.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	// 微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) {
	}

	// 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
	@Override
	public void onResp(BaseResp resp) {
		// Holds the string resource id shown in the toast.
		int result = 0;
		System.out.println("收到微信分享回调");
		Logger.e(TAG, "WXEntryActivity 收到微信分享回调");
		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				result = R.string.errcode_success;
				// Only success clears shareFailed; every other outcome sets it.
				ApiConfig.shareFailed = false;
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				result = R.string.errcode_cancel;
				ApiConfig.shareFailed = true;
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				result = R.string.errcode_deny;
				ApiConfig.shareFailed = true;
				break;
			default:
				result = R.string.errcode_unknown;
				ApiConfig.shareFailed = true;
				break;
		}
		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
		// The sheet closes after every response, whatever its outcome.
		finish();
	}
}
