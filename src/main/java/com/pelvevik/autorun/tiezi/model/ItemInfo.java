/*
 * Parses one item entry from JSON into public string fields and reads two display flags from a
 * nested att JSON string. isShow and isFull treat a flag as set only when it is exactly "1", so an
 * item without an att object reads as neither shown nor full.
 */
package com.pelvevik.autorun.tiezi.model;

import android.text.TextUtils;

import org.json.JSONObject;

import com.pelvevik.autorun.util.JsonUtils;

public class ItemInfo {

    private static final String PLAY_OVER_TYPE = "playover";
    private static final String PLAY_OVER_IURL = "playover_iurl";
    private static final String PLAY_OVER_CURL = "playover_curl";
    private static final String TYPE_FIELD = "type";
    private static final String NAME_FIELD = "name";
    private static final String SHOW_FLAG = "is_show";
    private static final String ATT_FIELD = "att";
    private static final String URL_FIELD = "url";
    private static final String CLICK_EVENT = "clickevent";
    private static final String ITEM_TYPE = "stype";
    private static final String FULL_FLAG = "is_full";
    private static final String ID_FIELD = "id";
    private static final String IMG_FIELD = "img";
    public String id;
    public String name;
    public String img;
    public String url;
    public String type;
    /**
     * fromJson passes -1 as the default for stype, so -1 marks a missing type code.
     */
    public int itemType;
    public String clickEvent;
    public String showFlag;
    public String fullFlag;
    public String playOver;
    public String playOverIurl;
    public String playOverCurl;

    public static boolean isShow(ItemInfo item) {
        if (item != null && "1".equals(item.showFlag)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isFull(ItemInfo item) {
        if (item != null && "1".equals(item.fullFlag)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null for null input or when any step throws, including an att string that is not a
     * valid JSON object.
     */
    public static ItemInfo fromJson(JSONObject json) {
        if (json != null) {
            try {
                ItemInfo item = new ItemInfo();
                item.id = JsonUtils.getString(ID_FIELD, json);
                item.name = JsonUtils.getString(NAME_FIELD, json);
                item.img = JsonUtils.getString(IMG_FIELD, json);
                item.itemType = JsonUtils.getInt(ITEM_TYPE, json, -1);
                item.type = JsonUtils.getString(TYPE_FIELD, json);
                item.url = JsonUtils.getString(URL_FIELD, json);
                item.clickEvent = JsonUtils.getString(CLICK_EVENT, json);
                item.playOver = JsonUtils.getString(PLAY_OVER_TYPE, json);
                item.playOverCurl = JsonUtils.getString(PLAY_OVER_CURL, json);
                item.playOverIurl = JsonUtils.getString(PLAY_OVER_IURL, json);

                // att arrives as JSON text; an empty value or the literal "[]" is skipped, which
                // leaves showFlag and fullFlag null.
                String jsonString = JsonUtils.getString(ATT_FIELD, json);
                if (!TextUtils.isEmpty(jsonString) && jsonString.compareTo("[]") != 0) {
                    JSONObject textObject = new JSONObject(jsonString);
                    // Inside att, a missing is_show or is_full falls back to "0".
                    item.showFlag = JsonUtils.getString(SHOW_FLAG, textObject, "0");
                    item.fullFlag = JsonUtils.getString(FULL_FLAG, textObject, "0");
                }
                return item;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Holds constants: stype codes 0 to 4 and the type strings for detail and heji items.
     */
    public class ItemType {
        public static final int TYPE_ZERO = 0;
        public static final int TYPE_ONE = 1;
        public static final int TYPE_TWO = 2;
        public static final int TYPE_THREE = 3;
        public static final int TYPE_FOUR = 4;

        public static final String DETAIL_TYPE = "detail";
        public static final String HEJI_TYPE = "heji";
    }

}
