/*
 * Uploads a player's game data to the app server in a signed POST and gives the returned server
 * time to an UpdateGameInfoListener. The game fields are serialized into a JSON object string that
 * is signed together with act, cp_appkey and user_token and sent as the data field. The
 * SdkHttpTask field is replaced on each call, cancelling the previous one. On cancel, no response
 * or bad JSON, the listener gets an empty time.
 */
package com.zenvitra.sdk.bean;

import com.zenvitra.sdk.common.ConstValue;
import com.zenvitra.sdk.common.SdkHttpListener;
import com.zenvitra.sdk.common.SdkHttpTask;
import com.zenvitra.sdk.common.SdkTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateGameInfoTask {

	private static final String TAG = "UpdateGameInfoTask";

	private SdkHttpTask sSdkHttpTask;

	public static UpdateGameInfoTask newInstance() {
		return new UpdateGameInfoTask();
	}

	public void doRequest(final String act, //
			final String cp_appkey, //
			final String user_token, //
			final String aid, //
			final String g_sid, //
			final String g_uid, //
			final String g_uname, //
			final String g_unick, //
			final String g_ulvl, //
			final String g_ucoin, //
			final String g_uexp, //
			final String g_uscore, //
			final String g_glvl, //
			final String g_ext, //
			final String time_stamp, //
			final UpdateGameInfoListener listener) {
		List<String> nameKey = new ArrayList<String>();
		nameKey.add("aid");
		nameKey.add("g_sid");
		nameKey.add("g_uid");
		nameKey.add("g_uname");
		nameKey.add("g_unick");
		nameKey.add("g_ulvl");
		nameKey.add("g_ucoin");
		nameKey.add("g_uexp");
		nameKey.add("g_uscore");
		nameKey.add("g_glvl");
		nameKey.add("g_ext");

		List<String> nameValue = new ArrayList<String>();
		nameValue.add(aid);
		nameValue.add(g_sid);
		nameValue.add(g_uid);
		nameValue.add(g_uname);
		nameValue.add(g_unick);
		nameValue.add(g_ulvl);
		nameValue.add(g_ucoin);
		nameValue.add(g_uexp);
		nameValue.add(g_uscore);
		nameValue.add(g_glvl);
		nameValue.add(g_ext);

		StringBuilder sb = new StringBuilder();
		sb.append("{");

		// Builds the object in the fixed key order above, skipping empty values and escaping
		// backslashes before quotes so the backslashes added for quotes are not doubled; e.g.
		// g_uname a"b is written as "g_uname":"a\"b".
		for (int i = 0; i < nameValue.size(); i++) {
			if (!nameValue.get(i).equals("")) {
				sb.append("\"").append(nameKey.get(i)).append("\"").append(":")
						.append("\"").append(nameValue.get(i).replace("\\", "\\\\").replace("\"", "\\\"")).append("\",");

			}
		}
		// Trims the trailing comma only when some field was written; with every field empty sb
		// holds just the opening brace and res becomes {}.
		String res = sb.length() > 1 ? sb.substring(0, sb.length() - 1) : sb
				.toString();
		res = res + "}";

		// time_stamp enters only the signature act#cp_appkey#res#user_token#time_stamp plus key;
		// the posted map carries no time stamp.
		String totalstr = time_stamp + ConstValue.SDK_PRIVATE_KEY;
		String sign = SdkTool.MD5(act + "#" + cp_appkey + "#" + res + "#"
				+ user_token + "#" + totalstr);
		final Map<String, String> updateinfo = new HashMap<String, String>();
		updateinfo.put("act", act);
		updateinfo.put("user_token", user_token);
		updateinfo.put("data", res);
		updateinfo.put("sign", sign);
		updateinfo.put("cp_appkey", cp_appkey);

		if (null != sSdkHttpTask) {
			sSdkHttpTask.cancel(true);
		}
		sSdkHttpTask = new SdkHttpTask();
		sSdkHttpTask.doPost(new SdkHttpListener() {
			@Override
			public void onCancelled() {
				listener.onUpdateGameInfoResult("");
				sSdkHttpTask = null;
			}

			@Override
			public void onResponse(String result) {
				try {
					if (null != result) {
						JSONObject returnjson = new JSONObject(result);
						String time = returnjson.getString("time");
						listener.onUpdateGameInfoResult(time);
						sSdkHttpTask = null;
					} else {
						listener.onUpdateGameInfoResult("");
						sSdkHttpTask = null;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onUpdateGameInfoResult("");
					sSdkHttpTask = null;
				}

			}
		}, ConstValue.APP_SERVER_URL, updateinfo, "UTF-8");
	}
}
