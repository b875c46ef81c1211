/*
 * Asks the update server whether a newer version exists and passes the result to an
 * UpdateListener. All nine request fields are posted unchanged, including an empty spid, while the
 * MD5 signature joins them in alphabetical order of their parameter names with the SDK private key
 * last. The response decides between a no-update result and one carrying version, description,
 * download address and size. Each call cancels the SdkHttpTask still held in the field, and every
 * callback path clears it.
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

public class UpdateTask {

	private static final String TAG = "UpdateTask";

	private SdkHttpTask sSdkHttpTask;

	public static UpdateTask newInstance() {
		return new UpdateTask();
	}

	public void doRequest(final Context context,//
			final String act, //
			final String cp_appkey,//
			final String os, //
			final String sdkver, //
			final String appver, //
			final String dev_id, //
			final String dev_type, //
			final String spid, //
			final String time, //
			final UpdateListener listener) {

		String totalstr = "";

		String sign;

		List<String> nameKey = new ArrayList<String>();
		nameKey.add("act");
		nameKey.add("cp_appkey");
		nameKey.add("os");
		nameKey.add("sdkver");
		nameKey.add("appver");
		nameKey.add("dev_id");
		nameKey.add("dev_type");
		nameKey.add("spid");
		nameKey.add("time");

		List<String> nameValue = new ArrayList<String>();
		nameValue.add(act);
		nameValue.add(cp_appkey);
		nameValue.add(os);
		nameValue.add(sdkver);
		nameValue.add(appver);
		nameValue.add(dev_id);
		nameValue.add(dev_type);
		nameValue.add(spid);
		nameValue.add(time);

		Map<String, String> nameMap = new HashMap<String, String>();
		for (int i = 0; i < nameValue.size(); i++) {
			nameMap.put(nameKey.get(i), nameValue.get(i));
		}
		// spid is left out of the signed string when empty; e.g.
		// act#appver#cp_appkey#dev_id#dev_type#os#sdkver#time#key versus the same with spid before
		// time. A null spid throws NullPointerException here.
		if (spid.equalsIgnoreCase("")) {
			totalstr = act + "#" + appver + "#" + cp_appkey + "#" + dev_id
					+ "#" + dev_type + "#" + os + "#" + sdkver + "#" + time
					+ "#" + ConstValue.SDK_PRIVATE_KEY;
			sign = SdkTool.MD5(totalstr);
			Logger.log("update spid is null sign = " + sign);
		} else {
			totalstr = act + "#" + appver + "#" + cp_appkey + "#" + dev_id
					+ "#" + dev_type + "#" + os + "#" + sdkver + "#" + spid
					+ "#" + time + "#" + ConstValue.SDK_PRIVATE_KEY;
			sign = SdkTool.MD5(totalstr);
			Logger.log("update spid is not null sign = " + sign);
		}

		// sign is added after the loop, so it is posted alongside the fields but is never part of
		// its own input.
		nameMap.put("sign", sign);
		final String url = ConstValue.UPDATE_URL;
		if (null != sSdkHttpTask) {
			sSdkHttpTask.cancel(true);
		}
		sSdkHttpTask = new SdkHttpTask();
		sSdkHttpTask.doPost(new SdkHttpListener() {
			@Override
			public void onCancelled() {
				listener.onGetUpdateResult("", "", "", "", "", "", "");
				sSdkHttpTask = null;
			}

			@Override
			public void onResponse(String result) {
				try {
					if (null == result) {
						Logger.log(" 服务器没有响应，请稍后重试！");
						listener.onGetUpdateResult("10155", "服务器没有响应，请稍后重试！", "", "", "",
								"", "");
						sSdkHttpTask = null;

					} else {
						JSONObject returnjson = new JSONObject(result);
						String err_code = returnjson.getString("err_code");
						// This url is the download address from the response and shadows the
						// request url captured above.
						String update, err_msg, ver, des, url, size;
						if (err_code.equals("1")) {
							err_msg = returnjson.getString("err_msg");
							JSONObject data = returnjson.getJSONObject("data");
							update = data.getString("update");
							Logger.log("成功获取到更新信息   update = " + update);
							// An update value of "0" stops reading further fields; any other value
							// requires ver, des, url and size, and a missing one throws into the
							// catch.
							if (update.equalsIgnoreCase("0")) {
								listener.onGetUpdateResult(err_code, err_msg, update, "", "", "", "");
							} else {
								ver = data.getString("ver");
								des = data.getString("des");
								url = data.getString("url");
								size = data.getString("size");
								listener.onGetUpdateResult(err_code, err_msg, update, ver, des, url, size);
							}
							sSdkHttpTask = null;

						} else {
							err_msg = returnjson.getString("err_msg");
							Logger.log(" 检测更新失败! ");
							listener.onGetUpdateResult(err_code, err_msg, "", "", "", "", "");
							sSdkHttpTask = null;

						}
					}
				} catch (JSONException e) {
					// Unlike the null-response path, a parse failure reports all seven values
					// empty, the same as a cancellation.
					e.printStackTrace();
					listener.onGetUpdateResult("", "", "", "", "", "", "");
					sSdkHttpTask = null;
				}

			}
		}, url, nameMap, "UTF-8");

	}
}
