/*
 * Serializable product record parsed from JSON with prices, state, description and a display tag.
 * isAvailable combines a local hidden flag with the state value, and isTagged decides whether the
 * tag text should show.
 */
package com.pelvevik.autorun.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

import com.pelvevik.autorun.util.JsonUtils;

public class Product implements Serializable {
    public String id;
    public String name;
    public String type;
    public String stateValue; // 商品状态值
    /**
     * Both this field and stateValue are read from the same "state" key.
     */
    public String state;
    public String utime;
    public float price;
    public float cutPrice; // 折扣价
    public String des;
    public String tag; // 标签 0-正常显示｜1-特殊显示
    public String tagText; // 标签文字内容

    public boolean checked = false;

    private boolean hidden; // 是否隐藏

    public static Product fromJson(String text, JSONObject jsonInfo) {
        Product product = null;

        if (jsonInfo != null) {
            try {
                product = new Product();
                product.id = JsonUtils.getString("id", jsonInfo);
                product.name = JsonUtils.getString("name", jsonInfo);
                product.type = JsonUtils.getString("type", jsonInfo);
                product.state = JsonUtils.getString("state", jsonInfo);
                product.utime = JsonUtils.getString("utime", jsonInfo);
                // Prices are read as double and narrowed to float.
                product.price = (float) JsonUtils.getDouble("price", jsonInfo);
                product.des = JsonUtils.getString("des", jsonInfo);
                // tag and tagText pass defaults of "0" and "" to JsonUtils.getString for when the
                // keys are absent.
                product.tag = JsonUtils.getString("tag", jsonInfo, "0");
                product.tagText = JsonUtils.getString("tag_text", jsonInfo, "");
                product.cutPrice = (float) JsonUtils.getDouble("cut_price", jsonInfo);
                product.stateValue = JsonUtils.getString("state", jsonInfo);
            } catch (Exception e) {
                e.printStackTrace();
                product = null;
            }
        }

        return product;
    }

    public Product() {

    }

    /**
     * Sets hidden on a new product, which makes isAvailable return false.
     */
    public Product(boolean hidden) {
        this();
        this.hidden = hidden;
    }

    public float getPrice() {
        return price;
    }

    public float getCutPrice() {
        return cutPrice;
    }

    /**
     * A hidden product is unavailable; otherwise only a state value of exactly "1" makes it
     * unavailable, so null, "", "0" and "2" all count as available.
     */
    public boolean isAvailable() {
        if (hidden) {
            // 隐藏的商品不可用
            return false;
        }
        boolean b = TextUtils.isEmpty(stateValue) || !"1".equals(stateValue);
        return b;
    }

    /**
     * True only when tag is "1" and there is non-empty text to show.
     */
    public boolean isTagged() {
        return "1".equals(tag) && !TextUtils.isEmpty(tagText);
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Fixed serialization id; changing it breaks reading previously serialized products.
     */
    private static final long serialVersionUID = 2166386492894308831L;
}
