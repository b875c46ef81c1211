/*
 * Static helpers read and write the system screen-brightness settings through Settings.System and
 * a ContentResolver: one tests the WRITE_SETTINGS permission, two read the current level and the
 * auto/manual mode, and the rest write the level or switch the mode. The writes go through
 * Settings.System.putInt, which needs the permission that the first helper checks. The readers
 * swallow lookup errors and fall back to 0 or false.
 */
package com.pelvevik.autorun.tiezi.config;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

public class BrightnessHelper {
	//判断是否拥有WriteSettings这个权限
	public static boolean hasWriteSettingsPermission(Activity context){
		// Uses checkCallingOrSelfPermission, so the answer covers this process or the caller of an
		// incoming IPC.
		return (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED);
	}
	//获取系统的亮度值
	public static int getScreenBrightness(Activity activity){
		// Stays 0 when the lookup throws, so 0 doubles as the failure value; a stored level
		// otherwise lies in the usual 0 to 255 range.
		int nowBrightnessValue = 0;
		ContentResolver resolver = activity.getContentResolver();
		try{
			nowBrightnessValue = Settings.System.getInt(
				resolver,
				Settings.System.SCREEN_BRIGHTNESS
			);
		}catch(Exception e){
			e.printStackTrace();
		}
		return nowBrightnessValue;
	}
	//判断是否开启了自动亮度调节
	public static boolean isAutoBrightness(ContentResolver aContentResolver) {
		boolean automicBrightness = false;
		try {
			// Any mode other than automatic, manual included, yields false, and a missing setting
			// also yields false through the catch.
			automicBrightness = Settings.System.getInt(aContentResolver,Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return automicBrightness;
	}
	//设置亮度
	public static void setScreenBrightness(ContentResolver resolver,int value){
		Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
		// The value is stored as given with no clamping, so callers must keep it inside the
		// brightness range.
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, value);
		// Notifying the setting's URI lets observers registered on SCREEN_BRIGHTNESS pick up the
		// new value.
		resolver.notifyChange(uri, null);
	}
	//开启亮度自动调节
	public static boolean enableAutoBrightness(Activity activity){
		ContentResolver resolver = activity.getContentResolver();
		// Returns putInt's result, true when the mode was saved.
		return Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	}
	//关闭亮度自动调节
	public static boolean disableAutoBrightness(Activity activity){
		ContentResolver resolver = activity.getContentResolver();
		return Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
			Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}
}
