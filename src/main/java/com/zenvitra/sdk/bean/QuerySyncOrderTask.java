/*
 * Posts a signed order-status query and passes err_code, err_msg, trade state, pay type and
 * product name to a QueryOrderListener. Non-empty request fields go both into the form map and
 * into the signed string, so the fields posted are exactly the fields signed. The SdkHttpTask in
 * the field is replaced on each call, cancelling any earlier one from the same instance.
 */
package com.zenvitra.sdk.bean;

import android.content.Context;

import com.zenvitra.sdk.common.ConstValue;
import com.zenvitra.sdk.common.SdkHttpListener;
import com.zenvitra.sdk.common.SdkHttpTask;
import com.zenvitra.sdk.common.SdkTool;

import com.pelvevik.autorun.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QuerySyncOrderTask {

	private static final String TAG = "QuerySyncOrderTask";

	private SdkHttpTask sSdkHttpTask;

	public static QuerySyncOrderTask newInstance() {
		return new QuerySyncOrderTask();
	}

	public void doRequest(final Context context,//
			final String act, //
			final String cp_appkey, //
			final String order_id,//
			final String user_token, //
			final String time_stamp, //
			final QueryOrderListener listener) {

		String totalStr = time_stamp + ConstValue.SDK_PRIVATE_KEY;

		final String url = ConstValue.QUERY_SYNEORDER_URL;

		List<String> nameKey = new ArrayList<String>();
		nameKey.add("act");
		nameKey.add("cp_appkey");
		nameKey.add("order_id");
		nameKey.add("user_token");

		List<String> nameValue = new ArrayList<String>();
		nameValue.add(act);
		nameValue.add(cp_appkey);
		nameValue.add(order_id);
		nameValue.add(user_token);

		Map<String, String> nameMap = new HashMap<String, String>();
		String data = "";
		// Keeps the order act, cp_appkey, order_id, user_token and drops empty values from both
		// sign and body; e.g. an empty order_id gives data "act#key#token#" before the time stamp
		// and private key are appended. A null argument throws NullPointerException at the equals
		// check.
		for (int i = 0; i < nameValue.size(); i++) {
			if (!nameValue.get(i).equals("")) {
				data = data + nameValue.get(i) + "#";
				nameMap.put(nameKey.get(i), nameValue.get(i));
			}
		}

		final String sign = SdkTool.MD5(data + totalStr);
		nameMap.put("sign", sign);
		if (null != sSdkHttpTask) {
			sSdkHttpTask.cancel(true);
		}
		sSdkHttpTask = new SdkHttpTask();
		sSdkHttpTask.doPost(new SdkHttpListener() {
			@Override
			public void onCancelled() {
				listener.onQueryOrderResult("", "", "", "", "");
				sSdkHttpTask = null;
			}

			@Override
			public void onResponse(String result) {
				try {
					if (null == result) {
						Logger.log(" 服务器没有响应，请稍后重试！");
						listener.onQueryOrderResult("10155", "服务器没有响应，请稍后重试！", "", "", "");
						sSdkHttpTask = null;

					} else {
						JSONObject returnjson = new JSONObject(result);
						String err_code = returnjson.getString("err_code");
						String err_msg, trad_state, pay_type, product_name;
						if (err_code.equals("1")) {
							err_msg = returnjson.getString("err_msg");
							trad_state = returnjson.getString("trad_state");
							Logger.log(" 成功,查询结果   trad_state = " + trad_state);
							// pay_type and product_name are read only for a SUCCESS state,
							// compared ignoring case; any other state passes them on as empty
							// strings.
							if (trad_state.equalsIgnoreCase("SUCCESS")) {
								pay_type = returnjson.getString("pay_type");
								product_name = returnjson.getString("product_name");
							} else {
								pay_type = "";
								product_name = "";
							}
							listener.onQueryOrderResult(err_code, err_msg, trad_state, pay_type, product_name);
							sSdkHttpTask = null;

						} else {
							err_msg = returnjson.getString("err_msg");
							Logger.log(" 查询结果失败 原因: " + err_msg);
							listener.onQueryOrderResult(err_code, err_msg, "", "", "");
							sSdkHttpTask = null;
						}
					}
				} catch (JSONException e) {
					// A parse failure or missing key only prints the stack trace here; the
					// listener is not called and the field keeps its task.
					e.printStackTrace();
				}

			}
		}, url, nameMap, "UTF-8");
	}

}
