/*
 * Parses a product offer from JSON: price, the struck-through cutPrice, a tag flag with its text,
 * and a gval value gated by an is_gval flag. Callers use hasDeduct to decide whether the tag text
 * applies, and getGvalIfEnabled to read gval, which it withholds unless the flag is on.
 */
package com.pelvevik.autorun.model;

import android.text.TextUtils;

import org.json.JSONObject;

import com.pelvevik.autorun.util.JsonUtils;

public class Product2 {
    public String id;
    public String name;
    public float price;
    public float cutPrice; // 被划去的价格
    public String des;
    public String tag;
    public String tagText; // 标签文本
    private String isGval;
    private String gval;
    public boolean selected = false;

    public float getPrice() {
        return price;
    }

    public boolean hasDeduct() {
        // True only when tag is exactly "1" and tagText is non-empty; fromJson passes "0" and ""
        // as the defaults for these keys.
        return "1".equals(tag) && !TextUtils.isEmpty(tagText);
    }

    public float getCutPrice() {
        return cutPrice;
    }

    // 是否可以使用GVal
    public String getGvalIfEnabled() {
        // Both conditions must hold. For example, is_gval "1" with gval "5" returns "5", while
        // is_gval "0" returns "" whatever gval is.
        if (!TextUtils.isEmpty(gval) && "1".equals(isGval)) {
            return gval;
        }
        return "";
    }

    public static Product2 fromJson(String tag, JSONObject json) {
        Product2 product = null;
        if (json != null) {
            try {
                Product2 parsed = new Product2();
                parsed.id = JsonUtils.getString("id", json);
                parsed.name = JsonUtils.getString("name", json);
                // Prices are read as doubles and narrowed to float.
                parsed.price = (float) JsonUtils.getDouble("price", json);
                parsed.des = JsonUtils.getString("des", json);
                parsed.tag = JsonUtils.getString("tag", json, "0");
                parsed.tagText = JsonUtils.getString("tag_text", json, "");
                parsed.cutPrice = (float) JsonUtils.getDouble("cut_price", json);
                parsed.isGval = JsonUtils.getString("is_gval", json);
                parsed.gval = JsonUtils.getString("gval", json);
                product = parsed;
           } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return product;
    }
}
