/*
 * Maps one app entry from a JSON object onto public fields, reading the "dev_type" key into
 * devType. fromJson does not set selected, so it stays false.
 */
package com.pelvevik.autorun.model;

import com.pelvevik.autorun.util.JsonUtils;

import org.json.JSONObject;

public class AppInfo {

    public String id;
    public String name;
    public String type;
    public String devType;
    public String intro;
    public boolean selected;

    /**
     * Converts a JSON object into an {@link AppInfo} instance.
     */
    public static AppInfo fromJson(JSONObject o) {
        // Stays null on null input or on any exception during the key reads, so callers get either
        // an AppInfo with every key read or null.
        AppInfo m = null;
        if (o != null) {
            try {
                AppInfo parsed = new AppInfo();
                parsed.id = JsonUtils.getString("id", o);
                parsed.name = JsonUtils.getString("name", o);
                parsed.intro = JsonUtils.getString("intro", o);
                parsed.type = JsonUtils.getString("type", o);
                parsed.devType = JsonUtils.getString("dev_type", o);
                m = parsed;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return m;
    }

    /**
     * Returns true for every instance; no field is consulted.
     */
    public boolean isAvailable() {
        return true;
    }
}
