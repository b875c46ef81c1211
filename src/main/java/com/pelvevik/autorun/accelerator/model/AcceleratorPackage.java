/*
 * Holds one accelerator package that parse reads from a JSON object: its prices, descriptive text,
 * tag and min/max values. It also carries a selected flag that the list screens set and the
 * adapter reads to highlight rows.
 */
package com.pelvevik.autorun.accelerator.model;

import android.text.TextUtils;

import com.pelvevik.autorun.util.JsonUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 加速包
 */
public class AcceleratorPackage implements Serializable {

	private static final long serialVersionUID = 2166386492894308831L;

	public String id;

	/** 包名称 */
	public String name;

	public String isIp; // 是否ip加速

	public float price;

	/** 划线价 */
	public float cutPrice;
	/**
	 * 更新时间
	 */
	public String updateTime;

	/** 加速描述 */
	public String description;

	/** 加速包标记 0 1 */
	public String tag;

	/** tag的描述 */
	public String tagText;

	private int minValue;

	private int maxValue;

	public boolean selected = false;

	/**
	 * Returns null only when json is null. If a JsonUtils call throws, the item already created is
	 * still returned, holding the fields set before the failure.
	 */
	public static AcceleratorPackage parse(String tag, JSONObject json) {

		AcceleratorPackage item = null;

		try {

			if (json != null) {

				item = new AcceleratorPackage();
				item.id = JsonUtils.getString("id", json);
				item.name = JsonUtils.getString("name", json);
				item.isIp = JsonUtils.getString("is_ip", json);
				item.updateTime = JsonUtils.getString("utime", json);
				item.price = (float) JsonUtils.getDouble("price", json);
				item.description = JsonUtils.getString("des", json);
				// A missing tag becomes "0" and missing tagText becomes empty, so hasTag is false
				// for them.
				item.tag = JsonUtils.getString("tag", json, "0");
				item.tagText = JsonUtils.getString("tag_text", json, "");

				item.cutPrice = (float) JsonUtils.getDouble("cut_price", json);

				item.minValue = JsonUtils.getInt("min", json);
				item.maxValue = JsonUtils.getInt("max", json);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return item;
	}

	/**
	 * 是否打折
	 */
	private boolean isDiscounted() {
		return false;
	}

	/**
	 * 获取当前价格
	 */
	public float getPrice() {
		return price;
	}

	/**
	 * Clamps a negative maximum to 0 and stores the clamped value, so later reads also return 0.
	 */
	public int getMaxValue() {

		if (maxValue < 0) {
			maxValue = 0;
		}

		return maxValue;
	}

	/**
	 * Raises a minimum below 1 to 1 and stores it back. For example, a parsed 0 reads as 1.
	 */
	public int getMinValue() {
		if (minValue < 1) {
			minValue = 1;
		}

		return minValue;
	}

	/**
	 * 获取划线价
	 */
	public float getCutPrice() {
		return cutPrice;
	}

	/**
	 * A tag shows only when tag is exactly "1" and tagText is not empty. A "1" with no text keeps
	 * it hidden.
	 */
	public boolean hasTag() {
		return "1".equals(tag) && !TextUtils.isEmpty(tagText);
	}
}
