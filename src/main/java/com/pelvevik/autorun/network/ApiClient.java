/*
 * Builds the app's signed HTTP requests to the backend and returns each decoded response body as a
 * string. Most endpoint methods follow one pattern. They fill a HashMap with the session token
 * from ApiConfig, a millisecond timestamp and the call's own fields, then append that map as a
 * query to the endpoint URL. They sign the same map with NetUtil.signParams using a "#" separator,
 * append the result as "_sign" and make a blocking GET. The helpers getRequest, getSignedRequest,
 * post and postSigned run the same flow for maps built by the caller, while runInBackground and
 * runOn move these blocking calls off the calling thread.
 */
package com.pelvevik.autorun.network;

import android.content.Context;
import android.util.Base64;

import com.pelvevik.autorun.accelerator.BaseApplication;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.tiezi.config.ConstValue2;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;

import device.hardware.info.HardwareInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {
	private static final String TAG = ApiClient.class.getSimpleName();

	/**
	 * Only an alias of post: the map is handed to NetUtil.httpPost unchanged and unsigned, so
	 * callers such as getCameraInfo put "_sign" into it themselves first.
	 */
	public static String postForm(String baseUrl, Map<String, String> params) {
		return post(baseUrl, params);
	}

	/**
	 * Uses the shared executor from BaseApplication and leaves the fallback choice to runOn.
	 */
	public static void runInBackground(Runnable r) {
		runOn(BaseApplication.getTaskExecutor(), r);

	}

	public static void runOn(ExecutorService executor,Runnable r) {
		// A null or shut-down pool cannot take the task, so a new thread is started instead. In
		// the pool case the Future from submit is discarded, so an exception thrown by r is held
		// in it rather than reaching an uncaught-exception handler.
		if (executor == null||executor.isShutdown()) {
			Logger.e(TAG,"run in new thread");
			Thread t1 = new Thread(r);
			t1.start();
		}else {
			Logger.e(TAG,"run in threadpool");
			executor.submit(r);
		}
	}

	/**
	 * 取消订单
	 */
	public static String cancelOrder(String orderid) {
		// The signature is computed from the same map that buildQuery just used. "_sign" is
		// appended to the URL string rather than put into the map, so the signed set is exactly
		// token, _ts and id.
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", ApiConfig.getCurrentTermToken());
		params.put("_ts", String.valueOf(System.currentTimeMillis()));
		params.put("id", orderid);
		String urlPath = ApiConfig.buildApiUrl(ApiConfig.PATH_CANCEL_USER_ORDER);
		urlPath += NetUtil.buildQuery(params, null);
		String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
		urlPath += "&_sign=" + sign;
		Logger.e(TAG, "cancel order url=" + urlPath);
		return NetUtil.decodeResponse(NetUtil.httpGet(urlPath));
	}

	/**
	 * 检查订单是否可以支付
	 */
	public static String checkCanPay(String orderid) {
		// Same flow as cancelOrder, but the order id goes under the key "oid" instead of "id".
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", ApiConfig.getCurrentTermToken());
		params.put("_ts", String.valueOf(System.currentTimeMillis()));
		params.put("oid", orderid);
		String urlPath = ApiConfig.buildApiUrl(ApiConfig.PATH_CHECK_CAN_PAY);
		urlPath += NetUtil.buildQuery(params, null);
		String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
		urlPath += "&_sign=" + sign;
		Logger.e(TAG, "check can pay url=" + urlPath);
		return NetUtil.decodeResponse(NetUtil.httpGet(urlPath));
	}

	/**
	 * Returns null, not "[]", for a null or empty list; otherwise items keep list order, so a list
	 * of a and b becomes ["a","b"].
	 */
	public static String toJsonArray(List<String> array) {
		String jsonStr = null;
		JSONArray jsRoot = null;
		if (array != null && array.size() > 0) {
			jsRoot = new JSONArray();
			for (String item : array) {
				jsRoot.put(item);
			}
		}
		if (jsRoot != null) {
			jsonStr = jsRoot.toString();
		}
		return jsonStr;
	}

	/**
	 * 获取摄像头信息
	 */
	public static DeviceInfo.CameraInfo getCameraInfo(String deviceId) {
		// Makes up to three attempts (i = 3, 2, 1) with no pause between them. An attempt fails on
		// a null response, a code other than "200", a parse exception or data that
		// CameraInfo.isInvalid rejects, and null is returned after all three fail.
		for (int i = 3; i > 0; i--) {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", ApiConfig.getCurrentTermToken());
				params.put("id", deviceId);
				// The map is rebuilt inside the loop, so each attempt gets a fresh _ts and
				// signature.
				params.put("_ts", String.valueOf(System.currentTimeMillis()));
				params.put("uid", ApiConfig.getCurrentTermId());
				String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY,"#");
				// "_sign" goes into the map after signing because postForm passes the map itself
				// to NetUtil.httpPost instead of building a query string.
				params.put("_sign", sign);
				String str = ApiClient.postForm(
						ApiConfig.buildApiUrl(ApiConfig.PATH_GET_EQUIP_CHANNEL_INFO), params);
				Logger.e(TAG,"get camera data="+str);
				if (str != null) {
					JSONObject data = new JSONObject(str);
					String code = JsonUtils.getString("code", data);
					if ("200".equals(code)) {
						DeviceInfo.CameraInfo cameraInfo = DeviceInfo.CameraInfo.parse(data.getJSONObject("data"));
						if (!DeviceInfo.CameraInfo.isInvalid(cameraInfo)) {
							return cameraInfo;
						}
					}
				}
			} catch(Exception e) {
				// Any exception, including a JSONException from a body that is not JSON, is
				// logged, and the loop moves on to the next attempt.
				Logger.e(TAG, "getCameraInfo exception");
				e.printStackTrace();
				Logger.logException(TAG, e);
			}
		}
		return null;
	}

	/**
	 * 获取设备的详细信息
	 */
	public static String getDeviceDetail(String deviceId, String is_auth) {
		// is_auth is sent exactly as given; the caller decides its value.
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", ApiConfig.getCurrentTermToken());
		params.put("id", deviceId);
		params.put("_ts", String.valueOf(System.currentTimeMillis()));
		params.put("uid", ApiConfig.getCurrentTermId());
		params.put("is_auth", is_auth);
		String urlPath = ApiConfig.buildApiUrl(ApiConfig.PATH_GET_EQUIP_INFO);
		urlPath += NetUtil.buildQuery(params, null);
		String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
		urlPath += "&_sign=" + sign;
		Logger.e(TAG, "device detail url=" + urlPath);
		return NetUtil.decodeResponse(NetUtil.httpGet(urlPath));
	}

	/**
	 * 获取设备队列信息
	 */
	public static String getDeviceQueue(String deviceId, String is_auth) {
		// Has the same parameters and signing as getDeviceDetail; only the endpoint path differs.
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", ApiConfig.getCurrentTermToken());
		params.put("id", deviceId);
		params.put("_ts", String.valueOf(System.currentTimeMillis()));
		params.put("uid", ApiConfig.getCurrentTermId());
		params.put("is_auth", is_auth);
		String urlPath = ApiConfig.buildApiUrl(ApiConfig.PATH_GET_EQUIP_CONNECT_INFO);
		urlPath += NetUtil.buildQuery(params, null);
		String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
		urlPath += "&_sign=" + sign;
		Logger.e(TAG, "device queue url=" + urlPath);
		return NetUtil.decodeResponse(NetUtil.httpGet(urlPath));
	}

	/**
	 * 获取游戏的详细信息
	 */
	public static String getGameInfo(String gameId, Context context) {
		// Unlike the other GET calls, this one targets the fixed ApiConfig.URL_VR_MINFO rather
		// than buildApiUrl. It sends its timestamp as "t", adds the platform tag and channel id,
		// and signs with its own key instead of ApiConfig.ENCRYPT_KEY.
		Map<String, String> params = new HashMap<String, String>();
		params.put("act", "game");
		params.put("plat", ApiConfig.PLATFORM_TAG);
		params.put("t", String.valueOf(System.currentTimeMillis()));
		params.put("spid", ApiConfig.getChannelId(context));
		params.put("id", gameId);
		String urlPath = ApiConfig.URL_VR_MINFO;
		urlPath += NetUtil.buildQuery(params, null);
		String sign = NetUtil.signParams(params, "MARKET_SIGN_KEY_PLACEHOLDER", "#");
		// For this endpoint the signature travels under "c" rather than "_sign".
		urlPath += "&c=" + sign;
		Logger.e(TAG, "get gameInfo url=" + urlPath);
		return NetUtil.decodeResponse(NetUtil.httpGet(urlPath));
	}

	/**
	 * 获取设备列表
	 */
	public static String getMyDeviceList() {
		// Only token, uid and _ts are sent, all read from ApiConfig at call time, so the result
		// follows whichever session is active then.
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", ApiConfig.getCurrentTermToken());
		params.put("uid", ApiConfig.getCurrentTermId());
		params.put("_ts", String.valueOf(System.currentTimeMillis()));
		String urlPath = ApiConfig.buildApiUrl(ApiConfig.PATH_GET_AVAILABLE_EQUIP_LIST);
		urlPath += NetUtil.buildQuery(params, null);
		String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
		urlPath += "&_sign=" + sign;
		Logger.e(TAG, "get my devicelist url=" + urlPath);
		return NetUtil.decodeResponse(NetUtil.httpGet(urlPath));
	}

	/**
	 * 获取代金券
	 */
	public static String getVoucher() {
		// Needs nothing from the caller: only _ts and the session token are signed and sent.
		Map<String, String> params = new HashMap<String, String>();
		params.put("_ts", String.valueOf(System.currentTimeMillis()));
		params.put("token", ApiConfig.getCurrentTermToken());
		String urlPath = ApiConfig.buildApiUrl(ApiConfig.PATH_GET_MY_GOODS);
		urlPath += NetUtil.buildQuery(params, null);
		String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
		urlPath += "&_sign=" + sign;
		Logger.e(TAG, "get voucher url=" + urlPath);
		return NetUtil.decodeResponse(NetUtil.httpGet(urlPath));
	}

	/**
	 * 获取当前手机的验证码
	 */
	public static String getVerifyCode(String phone) {
		// Carries no session token, only the fixed act "reg", the phone number and _ts.
		Map<String, String> params = new HashMap<String, String>();
		params.put("act", "reg");
		params.put("phone", phone);
		params.put("_ts", String.valueOf(System.currentTimeMillis()));
		String urlPath = ApiConfig.buildApiUrl(ApiConfig.PATH_GET_PHONE_VCODE);
		urlPath += NetUtil.buildQuery(params, null);
		String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
		urlPath += "&_sign=" + sign;
		Logger.e(TAG, "get code url=" + urlPath);
		return NetUtil.decodeResponse(NetUtil.httpGet(urlPath));
	}

	/**
	 * 获取访问令牌
	 */
	public static String getAccessToken(String mid, String act, Context context) {

		// Uses the URL and signing key from ConstValue2 instead of ApiConfig, and adds the device
		// id from HardwareInfo.imei alongside the channel id and platform tag.
		String time = "" + System.currentTimeMillis();
		Map<String, String> params = new HashMap<String, String>();
		params.put("mid", mid);
		params.put("spid", ApiConfig.getChannelId(context));
		params.put("plat", ApiConfig.PLATFORM_TAG);
		params.put("_ts", time);
		params.put("devid", HardwareInfo.imei);
		params.put("token", ApiConfig.getCurrentTermToken());
		params.put("act", act);

		String urlPath = ConstValue2.accessTokenUrl;
		urlPath += NetUtil.buildQuery(params, null);
		String sign = NetUtil.signParams(params, ConstValue2.signKey, "#");
		urlPath += "&_sign=" + sign;
		Logger.e(TAG, "getAccess_Token url: " + urlPath);
		return NetUtil.decodeResponse(NetUtil.httpGet(urlPath));
	}

	/**
	 * 获取一台体验设备的信息
	 */
	public static String getTryPlayEquip(String gameId, Context context) {
		// The game id goes under "id" and the channel id from the given context goes under "spid".
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", ApiConfig.getCurrentTermToken());
		params.put("id", gameId);
		params.put("_ts", String.valueOf(System.currentTimeMillis()));
		params.put("uid", ApiConfig.getCurrentTermId());
		params.put("spid", ApiConfig.getChannelId(context));
		String urlPath = ApiConfig.buildApiUrl(ApiConfig.PATH_REQUEST_TRYPLAYEQUIPMENT);
		urlPath += NetUtil.buildQuery(params, null);
		String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
		urlPath += "&_sign=" + sign;
		Logger.e(TAG, "get try play equip url=" + urlPath);
		return NetUtil.decodeResponse(NetUtil.httpGet(urlPath));
	}

	/**
	 * 获取支付套餐
	 */
	public static String getVipPackage(String payType) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", ApiConfig.getCurrentTermToken());
		params.put("ptype", payType);
		params.put("_ts", String.valueOf(System.currentTimeMillis()));
		String urlPath = ApiConfig.buildApiUrl(ApiConfig.PATH_GET_VIP_PACKAGE);
		urlPath += NetUtil.buildQuery(params, null);
		String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
		urlPath += "&_sign=" + sign;
		Logger.e(TAG, "get vip package url=" + urlPath);
		return NetUtil.decodeResponse(NetUtil.httpGet(urlPath));
	}

	/**
	 * 登录获取用户信息
	 */
	public static String login(String username, String password, String vkey,
			String vcode, Context context) {
		// This call posts instead of using GET: "_sign" is put into the map after signing, and the
		// whole map, credentials included, is passed to NetUtil.httpPost.
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", username);
		params.put("pwd", password);
		params.put("_ts", String.valueOf(System.currentTimeMillis()));
		params.put("vkey", vkey);
		params.put("vcode", vcode);
		params.put("spid", ApiConfig.getChannelId(context));
		params.put("ver", ApiConfig.APP_VERSION);

		String baseUrl = ApiConfig.buildApiUrl(ApiConfig.PATH_TLOGIN);
		String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
		params.put("_sign", sign);
		// the password travels in the request body, so only the base url is logged
		Logger.e(TAG, "login url=" + baseUrl);
		return NetUtil.decodeResponse(NetUtil.httpPost(baseUrl, params));
	}

	/**
	 * 管理设备上的软件
	 */
	public static String manageSoftware(String term_id, String ex_data,
			String task_key) {
		// ex_data is put in as given, with no encoding here, unlike backupDevice, which
		// URL-encodes its data first.
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", ApiConfig.getCurrentTermToken());
		params.put("task_key", task_key);
		params.put("term_id", term_id);
		params.put("ex_data", ex_data);
		params.put("_ts", String.valueOf(System.currentTimeMillis()));
		String urlPath = ApiConfig.buildApiUrl(ApiConfig.PATH_MANAGE_SOFTWARE);
		urlPath += NetUtil.buildQuery(params, null);
		String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
		urlPath += "&_sign=" + sign;
		Logger.e(TAG, "manage software url=" + urlPath);
		return NetUtil.decodeResponse(NetUtil.httpGet(urlPath));
	}

	/**
	 * 获取积分以及邀请码
	 */
	public static String getScoreOrInvite() {

		// Delegates with tid set to an empty string, which is still added to the map, signed and
		// sent.
		return getScoreOrInviteFor("");
	}

	/**
	 * 获取积分以及邀请码
	 */
	public static String getScoreOrInviteFor(String tid) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("_ts", "" + System.currentTimeMillis());
		// The session term id goes under "id" and the caller's value under "tid".
		params.put("id", ApiConfig.getCurrentTermId());
		params.put("token", ApiConfig.getCurrentTermToken());
		params.put("tid", tid);
		String urlPath = ApiConfig.buildApiUrl(ApiConfig.PATH_QUERY_USER_INFO);
		urlPath += NetUtil.buildQuery(params, null);
		String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
		urlPath += "&_sign=" + sign;
		Logger.e(TAG, "get score or invite url=" + urlPath);
		return NetUtil.decodeResponse(NetUtil.httpGet(urlPath));
	}

	/**
	 * 设备控制
	 */
	public static String controlDevice(String task_key, String term_id,
			String is_auth) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", ApiConfig.getCurrentTermToken());
		params.put("task_key", task_key);
		params.put("term_id", term_id);
		params.put("_ts", String.valueOf(System.currentTimeMillis()));
		// is_auth is added only for the "reboot_term" task and only when it is non-null. task_key
		// must not be null, because equals is called on it.
		if (task_key.equals("reboot_term") && is_auth!=null) {
			params.put("is_auth", is_auth);
		}
		String urlPath = ApiConfig.buildApiUrl(ApiConfig.PATH_CHANGE_TERM_STATE);
		urlPath += NetUtil.buildQuery(params, null);
		String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
		urlPath += "&_sign=" + sign;
		Logger.e(TAG, "control url=" + urlPath);
		return NetUtil.decodeResponse(NetUtil.httpGet(urlPath));
	}

	/**
	 * 批量操作设备
	 */
	public static String sendTermListAction(String task_key, String term_list,
			String is_auth) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", ApiConfig.getCurrentTermToken());
		params.put("task_key", task_key);
		params.put("term_list", term_list);
		params.put("_ts", String.valueOf(System.currentTimeMillis()));
		if (is_auth != null) {
			params.put("is_auth", is_auth);
		}
		// Signs first and then puts "_sign" into the map, so getRequest appends it to the query
		// with the other fields while keeping it out of the signature's input.
		String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
		params.put("_sign", sign);
		String urlPath = ApiConfig
				.buildApiUrl(ApiConfig.PATH_CHANGE_TERM_STATE_BATCH);
		return getRequest(urlPath, params);
	}

	public static String getRequest(String urlPath, Map<String, String> params) {
		// Appends whatever the map holds and does not sign, so any "_sign" must already be in the
		// map.
		urlPath += NetUtil.buildQuery(params, null);
		Logger.e(TAG, "request get url=" + urlPath);
		return NetUtil.decodeResponse(NetUtil.httpGet(urlPath));
	}

	/**
	 * 签名后再发送请求
	 */
	public static String getSignedRequest(String urlPath,
			Map<String, String> params) {
		// The caller's map is changed in place by adding "_sign".
		String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
		params.put("_sign", sign);
		return getRequest(urlPath, params);
	}

	public static String post(String urlPath, Map<String, String> params) {
		// Logs only the URL, not the parameters, and then sends the map unchanged.
		Logger.e(TAG, "request post url=" + urlPath);
		return NetUtil.decodeResponse(NetUtil.httpPost(urlPath, params));
	}

	public static String postSigned(String urlPath, Map<String, String> params) {
		// The signature is computed before "_sign" is added, and the caller's map is modified in
		// place.
		String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
		Logger.e(TAG, "request post url=" + urlPath);
		params.put("_sign", sign);
		return post(urlPath, params);
	}

	/**
	 * 上报属性，数据以Base64编码后发送
	 */
	public static String uploadAttribute(String act, String json) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", ApiConfig.getCurrentTermToken());
		params.put("_ts", String.valueOf(System.currentTimeMillis()));
		params.put("act", act);
		Logger.e(TAG, "json =" + json);
		// The JSON is turned into bytes with the default charset. Base64.DEFAULT wraps long output
		// onto several lines and ends with a newline; trim removes only that trailing newline, so
		// any inner line breaks stay in the body.
		String base64Data = Base64.encodeToString(json.getBytes(), Base64.DEFAULT).trim();
		Logger.e(TAG, "base64 data=" + base64Data);
		String urlPath = ApiConfig.buildApiUrl(ApiConfig.PATH_USER_TERMINFO);
		urlPath += NetUtil.buildQuery(params, null);
		// Only token, _ts and act are signed and sent in the URL; the Base64 body is posted
		// outside the signature.
		String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY,"#");
		urlPath += "&_sign=" + sign;
		Logger.e(TAG, "request attribute url=" + urlPath);
		return NetUtil.decodeResponse(NetUtil.httpPost(urlPath, base64Data));
	}

	/**
	 * "ver" is added, and so signed, only when version is non-null; termid is sent under "tid".
	 */
	public static String getDeviceFirmware(String act, String termid,
			String version) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", ApiConfig.getCurrentTermToken());
		params.put("act", act);
		params.put("tid", termid);
		params.put("_ts", String.valueOf(System.currentTimeMillis()));
		if (version != null) {
			params.put("ver", version);
		}
		String urlPath = ApiConfig
				.buildApiUrl(ApiConfig.PATH_TERM_FIREWARE_VER_OPER);
		urlPath += NetUtil.buildQuery(params, null);
		String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
		urlPath += "&_sign=" + sign;
		Logger.e(TAG, "device fireware url=" + urlPath);
		return NetUtil.decodeResponse(NetUtil.httpGet(urlPath));
	}

	public static String backupDevice(String act, String data)
			throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", ApiConfig.getCurrentTermToken());
		params.put("act", act);
		// data is URL-encoded as UTF-8 before it is put into the map, so the signature covers the
		// encoded form. The declared UnsupportedEncodingException comes from this call and is left
		// to the caller.
		params.put("data", URLEncoder.encode(data, "utf-8"));
		params.put("_ts", String.valueOf(System.currentTimeMillis()));

		String urlPath = ApiConfig.buildApiUrl(ApiConfig.PATH_TERM_MIRROR_OPER);
		urlPath += NetUtil.buildQuery(params, null);
		String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
		urlPath += "&_sign=" + sign;
		Logger.e(TAG, "device backup url=" + urlPath);
		return NetUtil.decodeResponse(NetUtil.httpGet(urlPath));
	}

}
