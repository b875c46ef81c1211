/*
 * Reports user and device statistics with a signed GET and hands err_code and err_msg to a
 * ReportUserStatListener. The caller's map is turned into a JSON-like string that is both signed
 * and sent as the data parameter, with every query value URL-encoded through enc. Unlike the other
 * tasks here, the signature ends with cp_appkey plus the private key rather than a time stamp. A
 * new call cancels the SdkHttpTask still held in the field.
 */
package com.zenvitra.sdk.bean;

import com.zenvitra.sdk.common.ConstValue;
import com.zenvitra.sdk.common.SdkHttpListener;
import com.zenvitra.sdk.common.SdkHttpTask;
import com.zenvitra.sdk.common.SdkTool;

import com.pelvevik.autorun.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: ReportUserStatTask
 * @Description: 上报用户状态信息
 * 
 */
public class ReportUserStatTask {

	private static final String TAG = "ReportUserStatTask";

	private SdkHttpTask sSdkHttpTask;

	public static ReportUserStatTask newInstance() {
		return new ReportUserStatTask();
	}

	/**
	 * URL-encodes as UTF-8; String.valueOf turns null into the text "null", and the catch returns
	 * the raw text unencoded.
	 */
	private static String enc(String s) {
		try {
			return URLEncoder.encode(String.valueOf(s), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(s);
		}
	}

	public void doRequest(final String act, final String cp_appkey,
			final String userId, final String devId, final String devType,
			final String os, final String spid, Map<String, String> map,
			final ReportUserStatListener listener) {

		String totalStr = cp_appkey + ConstValue.SDK_PRIVATE_KEY;

		final StringBuilder sb = new StringBuilder();
		sb.append("{");

		// Entries follow the map's own iteration order, and since the same res string is both
		// signed and sent, that order only has to hold within one call; each entry ends with a
		// comma that the next line trims before closing the brace, e.g. {a=1} gives {"a":"1"}.
		for (String key : map.keySet()) {
			String value = map.get(key);
			sb.append("\"").append(key).append("\"").append(":").append("\"")
					.append(value).append("\",");
		}
		String res = sb.substring(0, sb.length() - 1) + "}";

		// The signed string inserts spid and then userId before totalStr only when each is
		// non-empty; e.g. empty spid and userId "u" sign
		// act#cp_appkey#res#devId#devType#os#u#cp_appkey followed by the key. A null spid or
		// userId throws at equals.
		String report_md5 = "";
		if (spid.equals("")) {
			if (userId.equals("")) {
				report_md5 = SdkTool.MD5(act + "#" + cp_appkey + "#" + res
						+ "#" + devId + "#" + devType + "#" + os + "#"
						+ totalStr);
			} else {
				report_md5 = SdkTool.MD5(act + "#" + cp_appkey + "#" + res
						+ "#" + devId + "#" + devType + "#" + os + "#" + userId
						+ "#" + totalStr);
			}

		} else {
			if (userId.equals("")) {
				report_md5 = SdkTool.MD5(act + "#" + cp_appkey + "#" + res
						+ "#" + devId + "#" + devType + "#" + os + "#" + spid
						+ "#" + totalStr);
			} else {
				report_md5 = SdkTool.MD5(act + "#" + cp_appkey + "#" + res
						+ "#" + devId + "#" + devType + "#" + os + "#" + spid
						+ "#" + userId + "#" + totalStr);
			}

		}
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("http://stat.example/UserStat.php").append("?");
		sBuilder.append("act=").append(enc(act)).append("&");
		sBuilder.append("cp_appkey=").append(enc(cp_appkey)).append("&");
		sBuilder.append("data=").append(enc(res)).append("&");
		sBuilder.append("dev_id=").append(enc(devId)).append("&");
		sBuilder.append("dev_type=").append(enc(devType)).append("&");
		sBuilder.append("os=").append(enc(os)).append("&");
		// spid and user_id are always sent, even when empty and left out of the signature.
		sBuilder.append("spid=").append(enc(spid)).append("&");
		sBuilder.append("user_id=").append(enc(userId)).append("&");
		sBuilder.append("sign=").append(report_md5);

		final String url = sBuilder.toString();
		if (null != sSdkHttpTask) {
			sSdkHttpTask.cancel(true);
		}
		sSdkHttpTask = new SdkHttpTask();
		sSdkHttpTask.doGet(new SdkHttpListener() {
			@Override
			public void onCancelled() {
				listener.onReportResult("", "");
				sSdkHttpTask = null;
			}

			@Override
			public void onResponse(String result) {
				Logger.log("onResponse = " + result);
				try {
					if (null == result) {
						listener.onReportResult("10155",
								"服务器没有响应，请稍后重试！");
						sSdkHttpTask = null;

					} else {
						JSONObject returnjson = new JSONObject(result);
						String err_code = returnjson.getString("err_code");
						String err_msg;
						// Both branches pass err_code and err_msg through unchanged; a missing
						// err_msg throws into the catch and yields 10155.
						if (err_code.equals("1")) {
							err_msg = returnjson.getString("err_msg");
							listener.onReportResult(err_code, err_msg);
							sSdkHttpTask = null;

						} else {
							err_msg = returnjson.getString("err_msg");
							listener.onReportResult(err_code, err_msg);
							sSdkHttpTask = null;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onReportResult("10155",
							"服务器没有响应，请稍后重试！");
					sSdkHttpTask = null;
				}

			}
		}, url, 0);
	}
}
