/*
 * Keeps keyword search history in preferences through PrefUtils, using the file name from
 * historyFileName for every call. Saves turn a SearchHistory into a JSON string with toJson and
 * store it under its keyword; reads turn each stored string back into a SearchHistory with
 * parseItem. All methods are static and keep no state in memory, so each call reads or writes
 * preferences directly.
 */
package com.pelvevik.autorun.fuzhu;

import android.content.Context;
import android.text.TextUtils;

import com.pelvevik.autorun.fuzhu.model.SearchHistory;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.PrefUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索历史
 */
public class SearchHistoryStore {

    private static final String TAG = "a";

    /**
     * Writes the keyword as "content" and the time as "time", the same names parseItem reads; it
     * returns null on failure, which saveItemTo treats as nothing to save.
     */
    private static String toJson(SearchHistory item) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("content", item.keyword);
            obj.put("time", item.time);
            Logger.e(TAG, "save data=" + obj.toString());
            return obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void clearAll(Context context) {
        // Clears only the current user's history.
        PrefUtils.clear(context, historyFileName());
    }

    public static boolean removeItem(Context context, String keyword) {
        // A null context or keyword returns false; an empty keyword is still passed on to remove,
        // while removeItemIfPresent rejects it.
        if (context == null || keyword == null) {
            return false;
        }
        return PrefUtils.remove(context, historyFileName(), keyword);
    }

    /**
     * 获取所有的历史记录
     */
    public static List<SearchHistory> getAllItems(Context context) {
        Map<String, ?> map = null;
        List<SearchHistory> historyList = null;
        String temp = null;
        SearchHistory item = null;
        try {
            Logger.e(TAG, "getAllHistory");
            map = PrefUtils.getAll(context, historyFileName());
            historyList = new ArrayList<SearchHistory>();
            // Entries with an empty value are skipped, but a value that is not a String or is bad
            // JSON throws, and the whole call then returns null instead of a partial list; order
            // follows the map's iteration and is not sorted by time.
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                temp = (String) entry.getValue();
                if (!TextUtils.isEmpty(temp)) {
                    item = parseItem(new JSONObject(temp));
                    if (item != null) {
                        historyList.add(item);
                    }
                }
            }
            Logger.e(TAG, "getAllHistory list.size=" + historyList.size());
            return historyList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * History is kept per current user: each user gets their own preferences file. The
     * file has one entry per keyword, whose value is a JSON object holding content and time.
     */
    private static String historyFileName() {
        return "fuzhu_search_history_save_filename_" + ApiConfig.getCurrentTermId();
    }

    /**
     * 根据关键词获取搜索记录
     */
    public static SearchHistory getItem(Context context, String keyword) {
        String temp = null;
        try {
            if (TextUtils.isEmpty(keyword)) {
                return null;
            }
            // A missing key returns the "" default, so the method returns null; only JSONException
            // is caught here.
            temp = (String) PrefUtils.get(context, historyFileName(), keyword, "");
            if (!TextUtils.isEmpty(temp)) {
                return parseItem(new JSONObject(temp));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 如果存在则移除。
     */
    public static boolean removeItemIfPresent(Context context, String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            return false;
        }
        return PrefUtils.remove(context, historyFileName(), keyword);
    }

    private static SearchHistory parseItem(JSONObject obj) {
        try {
            // A null object returns null; content and time come from JsonUtils with the same names
            // toJson writes.
            if (obj != null) {
                String content = JsonUtils.getString("content", obj);
                long time = JsonUtils.getLong("time", obj);
                return new SearchHistory(content, time);
            }
        } catch (Exception e) {
            Logger.e(TAG, "praseToJsonString exception");
            e.printStackTrace();
        }
        return null;
    }

    public static void saveItem(Context context, SearchHistory item) {
        saveItemTo(context, item, historyFileName());
    }

    /**
     * A null context, item or fileName, or an empty keyword, saves nothing; the keyword is the
     * preference key and the JSON string is the value.
     */
    public static void saveItemTo(Context context, SearchHistory item, String fileName) {
        String value = null;
        try {
            if (context == null || item == null || fileName == null) {
                return;
            }
            if (TextUtils.isEmpty(item.keyword)) {
                return;
            }
            value = toJson(item);
            if (value == null) {
                return;
            }
            Logger.e(TAG, "save data=" + value);
            PrefUtils.put(context, fileName, item.keyword, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveAllItems(Context context, List<SearchHistory> items) {
        try {
            // The file name is computed once for the whole batch; a null list saves nothing, and
            // saveItemTo skips null items one by one.
            String filename = historyFileName();
            for (int i = 0; items != null && i < items.size(); i++) {
                saveItemTo(context, items.get(i), filename);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
