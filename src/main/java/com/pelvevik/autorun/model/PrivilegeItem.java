package com.pelvevik.autorun.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * VIP 特权项；desc 中的 "{val}" 由调用方替换为 value
 */
public class PrivilegeItem {
    public String name;
    public String iconUrl;
    public String desc;
    public String value;

    public static PrivilegeItem fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        PrivilegeItem item = new PrivilegeItem();
        item.fill(json);
        return item;
    }

    protected void fill(JSONObject json) {
        name = json.optString("name");
        iconUrl = json.optString("icon");
        desc = json.optString("des");
        value = json.optString("val");
    }

    public boolean isDescEmpty() {
        return TextUtils.isEmpty(desc);
    }
}
