/*
 * Keeps a few UI settings in PrefUtils as static getter and setter pairs, one preference key each:
 * sort mode (default 0), device mode (default 1), video quality (default -1), a first-run guide
 * flag (default true) and a try-play-shown flag kept per user. Setters write straight through, and
 * getters return the default until the matching setter has run.
 */
package com.pelvevik.autorun.network;

import android.content.Context;

import com.pelvevik.autorun.util.PrefUtils;

public class SettingsPrefs {
	public static final String VIDEO_QUALITY_KEY = "video_quality_setting_key";
	public static final int VIDEO_QUALITY_DEFAULT = -1;
	public static final String DEVICE_MODE_KEY = "device_mode_setting_key";
	public static final int DEVICE_MODE_DEFAULT = 1;
	private static final String FIRST_RUN_GUIDE_KEY = "first_run_show_guide";
	private static final String TRY_PLAY_SHOWN_KEY = "show_try_play_fragment";

	private static final String SORT_MODE_KEY = "device_sort_mode";

	public static int getSortMode(Context context) {
		return PrefUtils.getInt(context, SORT_MODE_KEY, 0);
	}

	public static int getDeviceMode(Context context) {
		return PrefUtils.getInt(context, DEVICE_MODE_KEY,
				DEVICE_MODE_DEFAULT);
	}

	public static int getVideoQuality(Context context) {
		return PrefUtils.getInt(context, VIDEO_QUALITY_KEY,
				VIDEO_QUALITY_DEFAULT);
	}

	public static boolean isTryPlayShown(Context context) {
		// The key has ApiConfig.getCurrentTermId() appended, so each user has their own
		// flag. A new user reads false until set.
		return PrefUtils.getBoolean(context, TRY_PLAY_SHOWN_KEY + ApiConfig.getCurrentTermId(), false);
	}

	public static boolean isFirstRunGuide(Context context) {
		return PrefUtils.getBoolean(context, FIRST_RUN_GUIDE_KEY, true);
	}

	public static void setSortMode(Context context, int num) {
		PrefUtils.putInt(context, SORT_MODE_KEY, num);
	}

	public static void setDeviceMode(Context context, int num) {
		PrefUtils.putInt(context, DEVICE_MODE_KEY, num);
	}

	public static void setTryPlayShown(Context context, boolean tag) {
		// Must build the key exactly as isTryPlayShown does; if the current term id changes
		// between the two calls, they touch different flags.
		PrefUtils.putBoolean(context, TRY_PLAY_SHOWN_KEY + ApiConfig.getCurrentTermId(), tag);
	}

	public static void setFirstRunGuide(Context context, boolean tag) {
		PrefUtils.putBoolean(context, FIRST_RUN_GUIDE_KEY, tag);
	}

	public static void setVideoQuality(Context context, int num) {
		PrefUtils.putInt(context, VIDEO_QUALITY_KEY, num);
	}
}
