/*
 * Receives WeChat payment results and passes them to the ZenviTraSDK payment flow. onCreate builds
 * an IWXAPI with ConstValue.APP_ID and hands it the launch intent, and onNewIntent does the same
 * for later intents, so responses reach onResp. onResp turns the error code into an empty message
 * on ZenviTraSDKCommon.handler, then finishes both this activity and
 * ZenviTraSDKPaymentActivity.act.
 */
package com.pelvevik.autorun.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelvevik.autorun.R;
import com.zenvitra.sdk.common.ConstValue;
import com.zenvitra.sdk.main.ZenviTraSDKCommon;
import com.zenvitra.sdk.main.ZenviTraSDKPaymentActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import com.pelvevik.autorun.util.Logger;

public class WXPayEntryActivity extends Activity implements
		IWXAPIEventHandler {

	private static final String TAG = "WXPayEntryActivity";

    private IWXAPI wxApi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wx_pay_result);

        wxApi = WXAPIFactory.createWXAPI(this, ConstValue.APP_ID, true);
        wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		setIntent(intent);
        wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	// 微信支付结果回调
	@Override
	public void onResp(BaseResp resp) {
        // All steps share one try block, so an exception while posting the message skips both
        // finish calls.
        try {
            String msg = "onPayFinish, errCode = " + resp.errCode + " resp.errStr: " + resp.errStr;
            Logger.log("onPayFinish, errCode = " + resp.errCode + " resp.errStr: " + resp.errStr);
            // Only responses of type 5 post anything: errCode 0 posts message 4, -2 posts 10, and
            // any other code posts 5. Responses of other types just close both screens.
            if (resp.getType() == 5) {
                if (resp.errCode == 0) {
                    // 支付成功
                    ZenviTraSDKCommon.handler.sendEmptyMessage(4);
                } else if (resp.errCode == -2) {
                    // 用户取消
                    ZenviTraSDKCommon.handler.sendEmptyMessage(10);
                } else {
                    // 支付失败
                    ZenviTraSDKCommon.handler.sendEmptyMessage(5);
                }
            }

            finish();

            // 关闭支付界面
            ZenviTraSDKPaymentActivity.act.finish();
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so the payment screen may stay open if closing
            // it fails.
            e.printStackTrace();
        }

	}

}
