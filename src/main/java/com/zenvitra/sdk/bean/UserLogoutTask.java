package com.zenvitra.sdk.bean;

import android.util.Log;

import com.zenvitra.sdk.common.ConstValue;
import com.zenvitra.sdk.common.SdkHttpListener;
import com.zenvitra.sdk.common.SdkHttpTask;
import com.zenvitra.sdk.common.SdkTool;

/** 账号注销(act=logout)，签名方式同 KeepAliveTask */
public class UserLogoutTask {
	private static final String TAG = "UserLogoutTask";

	private SdkHttpTask sSdkHttpTask;

	public static UserLogoutTask newInstance() {
		return new UserLogoutTask();
	}

	public void doRequest(String act, String cpAppkey, String userToken, String timeStamp) {
		String sign = SdkTool.MD5(act + "#" + cpAppkey + "#" + userToken + "#" + timeStamp
				+ ConstValue.SDK_PRIVATE_KEY);
		String url = ConstValue.APP_SERVER_URL + "?act=" + act + "&cp_appkey=" + cpAppkey
				+ "&user_token=" + userToken + "&sign=" + sign;
		if (null != sSdkHttpTask) {
			sSdkHttpTask.cancel(true);
		}
		sSdkHttpTask = new SdkHttpTask();
		sSdkHttpTask.doGet(new SdkHttpListener() {
			@Override
			public void onCancelled() {
				sSdkHttpTask = null;
			}

			@Override
			public void onResponse(String res) {
				Log.i(TAG, "logout result = " + res);
				sSdkHttpTask = null;
			}
		}, url, 0);
	}
}
