package com.zenvitra.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/** 本地保存的渠道号、账号信息与设备信息 */
public class GetEmulatorInfos {
	private static final String PREFS = "zenvitra_sdk_infos";
	private static boolean sLoginState = false;

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** 读取本地渠道号与登录状态 */
	public static void getLocalInfos(Context context) {
		SharedPreferences sp = prefs(context);
		if (ConstValue.SPID.trim().length() == 0) {
			ConstValue.SPID = sp.getString("spid", "");
		}
		sLoginState = sp.getBoolean("login", false);
	}

	public static boolean getLocalLoginState() {
		return sLoginState;
	}

	/**
	 * 读取本地保存的账号密码到 ConstValue
	 * @return 0 没有保存的账号，1 手机号账号，2 邮箱账号
	 */
	public static byte getLocalUserInfos(Context context) {
		SharedPreferences sp = prefs(context);
		String uname = sp.getString("uname", "");
		String pwd = sp.getString("pwd", "");
		if (uname.length() == 0 || pwd.length() == 0) {
			return 0;
		}
		ConstValue.UNAME = uname;
		ConstValue.PWD = pwd;
		return (byte) (PhoneNumUtil.matchNumbers(uname) ? 1 : 2);
	}

	/** 登录/注册成功后保存账号和 MD5 密码 */
	public static void saveUserInfos(Activity activity) {
		prefs(activity).edit().putString("uname", ConstValue.UNAME).putString("pwd", ConstValue.PWD)
				.putBoolean("login", true).apply();
		sLoginState = true;
	}

	public static void clearLocalUserInfos(Context context) {
		prefs(context).edit().remove("uname").remove("pwd").putBoolean("login", false).apply();
		sLoginState = false;
	}

	public static void saveSPID(Context context) {
		prefs(context).edit().putString("spid", ConstValue.SPID).apply();
	}

	/** 设备号(ANDROID_ID，取不到时用本地保存的随机号)与设备类型 */
	public static void setDeviceNumber(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(id)) {
			SharedPreferences sp = prefs(context);
			id = sp.getString("dev_id", "");
			if (id.length() == 0) {
				id = UUID.randomUUID().toString().replace("-", "");
				sp.edit().putString("dev_id", id).apply();
			}
		}
		ConstValue.IMEI = id;
		ConstValue.PHONE_MODEL = Build.MODEL;
		boolean emulator = Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.contains("goldfish")
				|| Build.HARDWARE.contains("ranchu") || Build.MODEL.contains("Emulator");
		ConstValue.DEV_TYPE = emulator ? "Emulator" : "Phone";
	}
}
