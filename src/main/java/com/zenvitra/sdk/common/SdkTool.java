package com.zenvitra.sdk.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import java.security.MessageDigest;

public class SdkTool {

	/** 字符串(UTF-8)的 MD5，32 位小写十六进制 */
	public static String MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** 从应用 meta-data "SPID" 读取渠道号，读到则保存到本地 */
	public static void getLocalSPID(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get("SPID") != null) {
				ConstValue.SPID = String.valueOf(info.metaData.get("SPID")).trim();
				GetEmulatorInfos.saveSPID(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 按屏幕密度计算界面缩放比例 */
	public static void initScreenScale(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		ConstValue.xZoom = Math.max(1, Math.round(dm.density));
		ConstValue.yZoom = ConstValue.xZoom;
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
