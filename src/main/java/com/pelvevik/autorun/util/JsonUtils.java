package com.pelvevik.autorun.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Safe getters over org.json, never throwing: a null object, a missing key or a JSON null gives
 * the default ("", 0, false or null when none is passed); numbers and booleans sent as strings
 * are converted.
 */
public class JsonUtils {

    public static String getString(String key, JSONObject obj) {
        return getString(key, obj, "");
    }

    public static String getString(String key, JSONObject obj, String def) {
        Object value = obj == null ? null : obj.opt(key);
        return value == null || value == JSONObject.NULL ? def : value.toString();
    }

    public static int getInt(String key, JSONObject obj) {
        return getInt(key, obj, 0);
    }

    public static int getInt(String key, JSONObject obj, int def) {
        return obj == null ? def : obj.optInt(key, def);
    }

    public static long getLong(String key, JSONObject obj) {
        return getLong(key, obj, 0L);
    }

    public static long getLong(String key, JSONObject obj, long def) {
        return obj == null ? def : obj.optLong(key, def);
    }

    public static boolean getBoolean(String key, JSONObject obj) {
        return getBoolean(key, obj, false);
    }

    public static boolean getBoolean(String key, JSONObject obj, boolean def) {
        return obj == null ? def : obj.optBoolean(key, def);
    }

    public static double getDouble(String key, JSONObject obj) {
        return obj == null ? 0 : obj.optDouble(key, 0);
    }

    public static JSONObject getJSONObject(String key, JSONObject obj) {
        return obj == null ? null : obj.optJSONObject(key);
    }

    public static JSONArray getJSONArray(String key, JSONObject obj) {
        return obj == null ? null : obj.optJSONArray(key);
    }
}
