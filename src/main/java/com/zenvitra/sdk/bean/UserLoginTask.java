package com.zenvitra.sdk.bean;

import android.util.Log;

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

/**
 * 账号登录(act=login)，注册(act=registry)见 UserRegisterTask，请求格式相同。
 * 参数按名称字母序取值，每个值后加 "#"，最后加 cp_appkey + 私钥做 MD5 签名；空值不参与签名也不上传。
 */
public class UserLoginTask {
	private static final String TAG = "UserLoginTask";

	private SdkHttpTask sSdkHttpTask;

	public static UserLoginTask newInstance() {
		return new UserLoginTask();
	}

	public void doRequest(String act, String uname, String spid, String pwd, String vcode,
			String vkey, String cpAppkey, String devId, final UserActionListener listener) {
		String key = cpAppkey + ConstValue.SDK_PRIVATE_KEY;

		List<String> keyList = new ArrayList<String>();
		keyList.add("act");
		keyList.add("cp_appkey");
		keyList.add("dev_id");
		keyList.add("pwd");
		keyList.add("spid");
		keyList.add("uname");
		keyList.add("vcode");
		keyList.add("vkey");

		List<String> parameterList = new ArrayList<String>();
		parameterList.add(act);
		parameterList.add(cpAppkey);
		parameterList.add(devId);
		parameterList.add(pwd);
		parameterList.add(spid);
		parameterList.add(uname);
		parameterList.add(vcode);
		parameterList.add(vkey);

		Map<String, String> parameterMap = new HashMap<String, String>();
		String data = "";
		for (int index = 0; index < parameterList.size(); index++) {
			String value = parameterList.get(index);
			if (value != null && !value.equals("")) {
				data += value + "#";
				parameterMap.put(keyList.get(index), value);
			}
		}
		parameterMap.put("sign", SdkTool.MD5(data + key));

		if (null != sSdkHttpTask) {
			sSdkHttpTask.cancel(true);
		}
		sSdkHttpTask = new SdkHttpTask();
		sSdkHttpTask.doPost(new SdkHttpListener() {

			@Override
			public void onCancelled() {
				listener.onGetUserActionResult("10188", "请求被取消，请稍后重试！", "", "", "", "", "");
				sSdkHttpTask = null;
			}

			@Override
			public void onResponse(String res) {
				sSdkHttpTask = null;
				if (null == res) {
					listener.onGetUserActionResult("10155", "服务器没有响应，请稍后重试！", "", "", "", "", "");
					return;
				}
				try {
					JSONObject json = new JSONObject(res);
					String errcode = json.getString("err_code");
					String errmsg = json.optString("err_msg");
					if (errcode.equals("1")) {
						listener.onGetUserActionResult(errcode, errmsg, json.optString("token"),
								json.optString("uid"), json.optString("unick"),
								json.optString("time"), json.optString("alivetime"));
					} else {
						Log.e(TAG, "user action failed: " + errmsg);
						listener.onGetUserActionResult(errcode, errmsg, "", "", "", "", "");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onGetUserActionResult("10155", "服务器没有响应，请稍后重试！", "", "", "", "", "");
				}
			}
		}, ConstValue.APP_SERVER_URL, parameterMap, "UTF-8");
	}
}
