/*
 * Sends a signed keep-alive GET to the app server and reports err_code, err_msg and the server
 * time to a KeepAliveListener. doRequest builds an MD5 signature over the request fields plus a
 * time stamp and the SDK private key, then hands the URL to an SdkHttpTask kept in a field.
 * Starting a new request cancels the one still held, and every callback path clears the field.
 */
package com.zenvitra.sdk.bean;

import com.zenvitra.sdk.common.ConstValue;
import com.zenvitra.sdk.common.SdkHttpListener;
import com.zenvitra.sdk.common.SdkHttpTask;
import com.zenvitra.sdk.common.SdkTool;

import org.json.JSONException;
import org.json.JSONObject;

public class KeepAliveTask {

	private static final String TAG = "KeepAliveTask";

	private SdkHttpTask sSdkHttpTask;

	public static KeepAliveTask newInstance() {
		return new KeepAliveTask();
	}

	/**
	 * Signs the string act#cp_appkey#user_token#time_stamp with the private key appended directly
	 * after the time stamp; time_stamp goes into the signature only, not into the query string.
	 */
	public void doRequest(final String act, final String cp_appkey,
			final String user_token, final String time_stamp,
			final KeepAliveListener listener) {
		String totalStr = time_stamp + ConstValue.SDK_PRIVATE_KEY;

		String data = act + "#" + cp_appkey + "#" + user_token + "#" + totalStr;
		final String sign = SdkTool.MD5(data);

		StringBuilder sb = new StringBuilder();
		sb.append(ConstValue.APP_SERVER_URL).append("?").append("act=")
				.append(act).append("&").append("cp_appkey=").append(cp_appkey)
				.append("&").append("user_token=").append(user_token)
				.append("&").append("sign=").append(sign);
		final String url = sb.toString();
		if (null != sSdkHttpTask) {
			sSdkHttpTask.cancel(true);
		}
		sSdkHttpTask = new SdkHttpTask();
		sSdkHttpTask.doGet(new SdkHttpListener() {
			@Override
			public void onCancelled() {
				listener.onKeepAliveResult("", "", "");
				sSdkHttpTask = null;
			}

			@Override
			public void onResponse(String result) {
				try {
					if (null == result) {
						listener.onKeepAliveResult("10155",
								"服务器没有响应，请稍后重试！", "");
						sSdkHttpTask = null;
					} else {
						JSONObject returnjson = new JSONObject(result);
						// getString throws JSONException when err_code is missing, which lands in
						// the catch below and yields code 10155 with the no-response message.
						String err_code = returnjson.getString("err_code");
						if (err_code.equals("1")) {
							String err_msg = returnjson.getString("err_msg");
							String time = returnjson.getString("time");

							listener.onKeepAliveResult(err_code, err_msg, time);
							sSdkHttpTask = null;
						} else {
							String err_msg = returnjson.getString("err_msg");
							listener.onKeepAliveResult(err_code, err_msg, "");
							sSdkHttpTask = null;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onKeepAliveResult("10155",
							"服务器没有响应，请稍后重试！", "");
					sSdkHttpTask = null;
				}

			}
		}, url, 0);
	}
}
