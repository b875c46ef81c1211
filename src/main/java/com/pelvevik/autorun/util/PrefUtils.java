package com.pelvevik.autorun.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * SharedPreferences helpers. The forms without a file name use the app's one settings file;
 * get/put/contains/remove/getAll/clear take the file name first, then the key.
 */
public class PrefUtils {
    private static final String FILE_NAME = "app_settings";

    private static SharedPreferences prefs(Context context, String fileName) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context, FILE_NAME).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context, FILE_NAME).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int def) {
        return prefs(context, FILE_NAME).getInt(key, def);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context, FILE_NAME).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long def) {
        return prefs(context, FILE_NAME).getLong(key, def);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context, FILE_NAME).edit().putLong(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        prefs(context, FILE_NAME).edit().putString(key, value).apply();
    }

    public static String get(Context context, String fileName, String key, String def) {
        return prefs(context, fileName).getString(key, def);
    }

    /**
     * Stores at once (commit) and tells whether it was written.
     */
    public static boolean put(Context context, String fileName, String key, String value) {
        return prefs(context, fileName).edit().putString(key, value).commit();
    }

    public static boolean contains(Context context, String fileName, String key) {
        return prefs(context, fileName).contains(key);
    }

    /**
     * Removes the key; false when it was not there or could not be written.
     */
    public static boolean remove(Context context, String fileName, String key) {
        SharedPreferences sp = prefs(context, fileName);
        return sp.contains(key) && sp.edit().remove(key).commit();
    }

    public static Map<String, ?> getAll(Context context, String fileName) {
        return prefs(context, fileName).getAll();
    }

    public static void clear(Context context, String fileName) {
        prefs(context, fileName).edit().clear().commit();
    }
}
