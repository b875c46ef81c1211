/*
 * Keeps a video play history as JSON strings in the "video_play_history" preference file through
 * PrefUtils, one entry per preference key. saveHistory turns a PostDisplay into JSON with
 * toJsonString and stores it under a key chosen from the item. getHistory and getAllHistory read
 * entries back through parseHistory into PostItem objects and record each key as historyKey, so
 * removeHistory can delete the entry later. The JSON field names are shared by writer and reader,
 * so both sides must change together.
 */
package com.pelvevik.autorun.tiezi;

import android.content.Context;
import android.text.TextUtils;

import com.pelvevik.autorun.tiezi.model.PostDisplay;
import com.pelvevik.autorun.tiezi.model.PostItem;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.PrefUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoHistoryStore {

    /**
     * Tag passed to Logger for every message from this class.
     */
    private static final String logTag = "com.pelvevik.autorun.tiezi.c";

    /**
     * Preference file holding every history entry; each value is one JSON string.
     */
    private static final String HISTORY_PREF_NAME = "video_play_history";

    private final static String  KEY_ID = "id";

    private final static String KEY_HISTORY = "history";
    private final static String KEY_ID_PREFIX = "id_";

    /**
     * Field names written by toJsonString and read by parseHistory; renaming one side stops stored
     * entries from parsing.
     */
    private final static String KEY_HISTORY_TITLE = "history_title";
    private final static String KEY_VIDEO_ID = "video_id";
    private final static String KEY_H_IMAGE_URL = "h_image_url";
    private final static String KEY_V_IMAGE_URL = "v_image_url";
    private final static String KEY_DOWNLOAD_URL = "download_url";
    private final static String KEY_BYTE_SIZE = "byte_size";

    private final static String KEY_ONLINE = "online";
    private final static String KEY_PLAY_TIME = "play_time";

    private final static String KEY_BE_FP = "be_fp";
    private final static String KEY_BE_QJ = "be_qj";

    private final static String KEY_MODE = "mode";
    private final static String KEY_TOTAL_LEVEL = "total_level";
    private final static String KEY_CUR_LEVEL = "cur_level";
    private final static String KEY_IS_TV_PLAY = "is_tv_play";
    private final static String KEY_ADD_TIME = "add_time";
    private final static String KEY_PT = "pt";

    /**
     * Removes every history entry at once.
     */
    public static void clearAllHistory(Context c) {
        PrefUtils.clear(c, HISTORY_PREF_NAME);
    }

    /**
     * The id is checked as a raw preference key, the same key saveHistory wrote.
     */
    public static boolean hasHistory(Context c, String id) {
        return PrefUtils.contains(c, HISTORY_PREF_NAME, id);
    }


    /**
     * 获取历史播放列表
     */
    public static List<PostItem> getAllHistory(Context c) {
        try {
            Logger.log(logTag, "getAllHistory");

            // Each value is cast to String; a non-string value or malformed JSON throws, and the
            // catch below makes the whole call return null instead of a partial list.
            Map<String, ?> map = PrefUtils.getAll(c, HISTORY_PREF_NAME);
            List<PostItem> list = new ArrayList();
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                String content = (String) entry.getValue();
                if (!TextUtils.isEmpty(content)) {
                    PostItem item = parseHistory(new JSONObject(content), entry.getKey());
                    // Entries missing a required field come back null from parseHistory and are
                    // skipped, not fatal.
                    if(item != null) {
                        list.add(item);
                    }
                }
            }

            Logger.log(logTag, "getAllHistory list.size=" + list.size());
            return list;

        } catch (Exception e) {
            e.printStackTrace();
            // Callers get null on failure but an empty list when the file has no entries.
            return null;
        }
    }

    /**
     * 根据id或者url 获取历史播放记录
     *
     * @param value id 或 下载URL
     */
    public static PostItem getHistory(Context c, String value) {
        try {
            if (TextUtils.isEmpty(value)) {
                return null;
            }

            // The empty-string default makes a missing key fall through to the final null.
            String content = (String) PrefUtils.get(c, HISTORY_PREF_NAME, value, "");
            if (!TextUtils.isEmpty(content)) {
                // The lookup value is kept as historyKey, so the returned item can be passed
                // straight to removeHistory.
                return parseHistory(new JSONObject(content), value);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    public static boolean removeHistory(Context c, String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        // Returns whatever PrefUtils.remove reports.
        return PrefUtils.remove(c, HISTORY_PREF_NAME, value);
    }


    /**
     * The strict getters throw if any of online, title, id, image URLs, download URL, size,
     * play_time, mode, be_fp or be_qj is missing, and the method then returns null; the last five
     * fields use defaults (0, "0", 0L), so they may be absent.
     */
    public static PostItem parseHistory(JSONObject jsonObject, String historyKey) {
        if (jsonObject == null) {
            return null;
        }

        try {
            PostItem item = new PostItem();

            item.online = jsonObject.getBoolean(KEY_ONLINE); // false 代表本地，true 代表在线
            item.fileName = jsonObject.getString(KEY_HISTORY_TITLE);
            item.videoId = jsonObject.getString(KEY_VIDEO_ID);
            item.hImg = jsonObject.getString(KEY_H_IMAGE_URL);
            item.vImg = jsonObject.getString(KEY_V_IMAGE_URL);
            item.downloadUrl = jsonObject.getString(KEY_DOWNLOAD_URL);
            item.fileSize = jsonObject.getString(KEY_BYTE_SIZE);

            item.playTime = jsonObject.getInt(KEY_PLAY_TIME);
            item.playMode = jsonObject.getInt(KEY_MODE);

            item.beFp = jsonObject.getString(KEY_BE_FP);
            item.beQj = jsonObject.getString(KEY_BE_QJ);

            item.totalLevel = JsonUtils.getInt(KEY_TOTAL_LEVEL, jsonObject, 0);
            item.curLevel = JsonUtils.getInt(KEY_CUR_LEVEL, jsonObject, 0);
            item.flag = JsonUtils.getString(KEY_IS_TV_PLAY, jsonObject, "0");
            item.timestamp = JsonUtils.getLong(KEY_ADD_TIME, jsonObject, 0L);
            item.sortOrder = JsonUtils.getInt(KEY_PT, jsonObject, 0);
            // New items always start unselected, whatever was shown before.
            item.selected = false; //显示在主列表,选中效果
            item.historyKey = historyKey;
            return item;

        } catch (Exception e) {
            Logger.log(logTag, "praseToJsonString exception");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps PostDisplay getters to fixed JSON keys, e.g. getLabel to h_image_url and getTitle to
     * v_image_url; playTime and playMode come from the caller, and add_time is the clock at save.
     */
    private static String toJsonString(final PostDisplay videoItem, final int playTime, final int playMode) {
        if (videoItem == null) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put(KEY_HISTORY_TITLE, videoItem.getFileNameByIndex(false));
            jsonObject.put(KEY_VIDEO_ID, videoItem.getTextWithSuffix(false));

            jsonObject.put(KEY_H_IMAGE_URL, videoItem.getLabel());
            jsonObject.put(KEY_V_IMAGE_URL, videoItem.getTitle());
            jsonObject.put(KEY_DOWNLOAD_URL, videoItem.getDisplayText(false));
            jsonObject.put(KEY_BYTE_SIZE, videoItem.getDesc());
            // isPaid() is stored as online, is read back into item.online, and also decides the
            // storage key in saveHistory.
            jsonObject.put(KEY_ONLINE, videoItem.isPaid());

            jsonObject.put(KEY_PLAY_TIME, playTime);
            jsonObject.put(KEY_MODE, playMode);

            jsonObject.put(KEY_BE_FP, videoItem.getTid());
            jsonObject.put(KEY_BE_QJ, videoItem.getAuthor());

            jsonObject.put(KEY_TOTAL_LEVEL, videoItem.getMaxCount());
            jsonObject.put(KEY_CUR_LEVEL, videoItem.getMaxIndex());
            jsonObject.put(KEY_IS_TV_PLAY, videoItem.getRawType());
            // Stamped on every save, so re-saving an item under the same key replaces the entry
            // with a new time.
            jsonObject.put(KEY_ADD_TIME, System.currentTimeMillis());

            jsonObject.put(KEY_PT, videoItem.getLevel());
            return jsonObject.toString();

        } catch (Exception e) {
            Logger.log(logTag, "praseToJsonString exception");
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Returns true only when the JSON was built and put was called; a null item, a null JSON
     * string or an exception gives false.
     */
    public static boolean saveHistory(Context ctx, final PostDisplay item, final int playTime, int playMode) {
        try {
            Logger.log(logTag, "saveVideoHistory");
            if (item != null) {
                Logger.log(logTag, "saveVideoHistory 1111");
                String content = toJsonString(item, playTime, playMode);
                if (TextUtils.isEmpty(content)) {
                    Logger.log(logTag, "saveVideoHistory: content is null");
                    return false;
                }

                // Paid items are keyed by getTextWithSuffix(true), others by
                // getDisplayText(false), the same value stored as download_url; put overwrites any
                // entry already under that key.
                PrefUtils.put(ctx, HISTORY_PREF_NAME,
                        item.isPaid() ? item.getTextWithSuffix(true) : item.getDisplayText(false), content);
                return true;
            } else {

                Logger.log(logTag, "saveVideoHistory is null");
            }

        } catch (Exception e) {
            Logger.log(logTag, "saveVideoHistory exception");
            e.printStackTrace();
        }

        return false;

    }


}
