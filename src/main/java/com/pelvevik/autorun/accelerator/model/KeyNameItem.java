/*
 * Pairs a key with a display name read from JSON by parse. parse returns null for null json, and
 * otherwise an item filled from the "key" and "name" entries, even if reading them throws partway.
 */
package com.pelvevik.autorun.accelerator.model;

import com.pelvevik.autorun.util.JsonUtils;

import org.json.JSONObject;

public class KeyNameItem {

	public String key;
	public String name;

	public final static String ZERO_VALUE = "0";

	public KeyNameItem() {
		super();
	}

	public static KeyNameItem parse(String tag, JSONObject json) {

		KeyNameItem item = null;
		try {

			if (json != null) {

				item = new KeyNameItem();

				item.key = JsonUtils.getString("key", json);
				item.name = JsonUtils.getString("name", json);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return item;
	}
}
