/*
 * Holds one ad link parsed from JSON, where the link type is read from the "stype" field. The
 * static is* helpers compare that type with the LinkType constants. They read item.type directly,
 * so the item itself must not be null, and a null type makes every helper return false.
 */
package com.pelvevik.autorun.fuzhu.model;

import org.json.JSONObject;

import com.pelvevik.autorun.util.JsonUtils;

/**
 * 脚本平台广告链接
 */
public class LinkItem {
	
	public String id;
	public String name;		//广告名
	public String imgUrl;	//广告图片
	public String linkUrl;  //对应的链接  
	public String type;			//链接类型
	
	/**
	 * Only holds the type strings that the is* helpers compare against.
	 */
	public class LinkType {
		public static final String TYPE_F_DETAIL = "f_detail"; 
		public static final String TYPE_G_DETAIL = "g_detail"; 
		public static final String TYPE_EXT_LINK = "ext_link";  
		public static final String TYPE_INNER_LINK = "inner_link";	
	}
	
	
	public static LinkItem parse(String TAG, JSONObject jsonObject) {
		LinkItem item = null; 
		if(jsonObject != null) {
			try {
				item = new LinkItem(); 
				item.id = JsonUtils.getString("id", jsonObject); 
				item.name = JsonUtils.getString("name", jsonObject);
				item.imgUrl = JsonUtils.getString("img_url", jsonObject);
				item.linkUrl = JsonUtils.getString("link_url", jsonObject);
				// The JSON key is "stype", not "type".
				item.type	= JsonUtils.getString("stype", jsonObject);
				
			} catch (Exception e) {
				e.printStackTrace();
				item = null;
			}
		}
		return item;
	}

	public static boolean isGDetail(LinkItem item) {
		return (LinkType.TYPE_G_DETAIL.equals(item.type));
	}

	public static boolean isFDetail(LinkItem item) {
		return (LinkType.TYPE_F_DETAIL.equals(item.type));
	}

	public static boolean isExtLink(LinkItem item) {
		return (LinkType.TYPE_EXT_LINK.equals(item.type));
	}
	
	public static boolean isInnerLink(LinkItem item) {
		return LinkType.TYPE_INNER_LINK.equals(item.type);
	}
}
