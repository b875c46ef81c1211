/*
 * Builds a Banner from a JSON object by copying five string keys into public fields; the image
 * value comes from the "bimg" key and is exposed through getBannerImage.
 */
package com.pelvevik.autorun.model;

import org.json.JSONObject;

import com.pelvevik.autorun.util.JsonUtils;

public class Banner {

    public String id;
    public String name;
    public String skey;
    public String des;
    public String bannerImg;

    public String getBannerImage() {
        return bannerImg;
    }

    public static Banner fromJson(JSONObject json) {
        // Null input, or an exception during any key read, yields null rather than a partly filled
        // Banner.
        Banner m = null;
        if (json != null) {
            try {
                Banner parsed = new Banner();
                parsed.id = JsonUtils.getString("id", json);
                parsed.name = JsonUtils.getString("name", json);
                parsed.skey = JsonUtils.getString("skey", json);
                parsed.des = JsonUtils.getString("des", json);
                parsed.bannerImg = JsonUtils.getString("bimg", json);
                m = parsed;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return m;
    }
}
