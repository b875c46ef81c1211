/*
 * Serializable holder for an id, name and data string read from a JSON object. fromJson leaves
 * extra and checked at their defaults, so those are set elsewhere.
 */
package com.pelvevik.autorun.model;

import java.io.Serializable;

import org.json.JSONObject;

import com.pelvevik.autorun.util.JsonUtils;

public class ExtraData implements Serializable {
    public String id;
    public String name;
    public String data;
    public String extra;
    public boolean checked = false;

    /**
     * Returns null for a null object or when any field read throws, rather than a partly filled
     * object.
     */
    public static ExtraData fromJson(String text, JSONObject jsonInfo) {
        ExtraData ed = null;
        if (jsonInfo != null) {
            try {
                ed = new ExtraData();
                ed.id = JsonUtils.getString("id", jsonInfo);
                ed.name = JsonUtils.getString("name", jsonInfo);
                ed.data = JsonUtils.getString("data", jsonInfo);
            } catch (Exception e) {
                e.printStackTrace();
                ed = null;
            }
        }
        return ed;
    }

    /**
     * Fixed serialization id; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 8936231051689205659L;
}
