/*
 * Holds one hot search keyword taken from the "hot_key" field; parse returns null for a null
 * object or when reading fails.
 */
package com.pelvevik.autorun.fuzhu.model;

import com.pelvevik.autorun.util.JsonUtils;

import org.json.JSONObject;

/**
 * 脚本平台热门搜索
 */
public class HotKeyItem{
	
	public String hotKey; 	//搜索关键词

	public static HotKeyItem parse(String TAG, JSONObject jsonObject) {
		HotKeyItem item = null; 
		if(jsonObject != null) {
			try {
				item = new HotKeyItem();
				item.hotKey = JsonUtils.getString("hot_key", jsonObject); 
				
			} catch (Exception e) {
				e.printStackTrace();
				item = null;
			}
		}
		return item;
	}
	
	
}
