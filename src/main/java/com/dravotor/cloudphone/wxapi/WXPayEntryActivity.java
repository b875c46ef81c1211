/*
 * Acts as the WeChat payment callback screen. onCreate and onNewIntent both pass their intent to
 * the WeChat API, which calls onResp with the result. Only pay-type responses produce a handler
 * message, but every response that gets through without an exception closes both this activity and
 * ZenviTraSDKPaymentActivity.act.
 */
package com.dravotor.cloudphone.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenvitra.sdk.common.ConstValue;
import com.zenvitra.sdk.main.ZenviTraSDKCommon;
import com.zenvitra.sdk.main.ZenviTraSDKPaymentActivity;
import com.dravotor.cloudphone.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import com.pelvevik.autorun.util.Logger;

/**
 * Receives the WeChat payment result and forwards it as a message code to
 * ZenviTraSDKCommon.handler.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private static final String TAG = "WXPayEntryActivity";
	
	private IWXAPI api;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.wx_pay_result);
		
		// The third argument asks the SDK to check the WeChat app signature; handleIntent then
		// dispatches to onReq or onResp.
		api = WXAPIFactory.createWXAPI(this, ConstValue.APP_ID, true);
        api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the intent being handled.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		
	}

	@Override
	public void onResp(BaseResp resp) {
		try {
			Logger.log("onPayFinish, errCode = " + resp.errCode + " resp.errStr: " + resp.errStr);

			// Responses of other types skip the handler but still reach the finish calls below.
			if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {// COMMAND_PAY_BY_WX = 5
		        if (resp.errCode == 0) {//resp.errCode==0支付成功
		            ZenviTraSDKCommon.handler.sendEmptyMessage(4);
		        } else if (resp.errCode == -2){//用户取消
		        	ZenviTraSDKCommon.handler.sendEmptyMessage(10);
		        } else {
		        	ZenviTraSDKCommon.handler.sendEmptyMessage(5);
		        }
			}
			WXPayEntryActivity.this.finish();
			ZenviTraSDKPaymentActivity.act.finish();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

}
