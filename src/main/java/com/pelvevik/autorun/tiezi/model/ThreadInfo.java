/*
 * Models a thread with an id, a description and a user flag, read from a JSON object.
 */
package com.pelvevik.autorun.tiezi.model;

import java.io.Serializable;

import org.json.JSONObject;

import com.pelvevik.autorun.util.JsonUtils;

public class ThreadInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String tid;
	public String tdesc;
	public String isUserFlag;

	/**
	 * Only the exact string "1" counts; null or any other value gives false.
	 */
	public boolean isUser()
	{
		if ("1".equals(isUserFlag))
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns null for a null object, or when reading any key throws, so a partly filled instance
	 * is never returned.
	 */
	public static ThreadInfo parseFromJson(JSONObject object)
	{
		ThreadInfo threadInfo = null;
		try
		{
			if (null != object)
			{

				threadInfo = new ThreadInfo();
				threadInfo.tid = JsonUtils.getString("tid", object);
				threadInfo.tdesc = JsonUtils.getString("tdesc", object);
				threadInfo.isUserFlag = JsonUtils.getString("is_user", object);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			threadInfo = null;
		}
		return threadInfo;
	}

}
