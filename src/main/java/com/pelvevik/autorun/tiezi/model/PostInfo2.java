/*
 * Models one post read from a JSON object, keeping counters and flags as strings and download and
 * image URLs in lists. fromJson builds the instance, and the other methods read its fields: string
 * flags become booleans, empty counters default to "0", and isNeedPay combines score, authorship
 * and payState. When a post has more than one download URL, the level methods add a level number
 * to names and titles through the static addIndexSuffix and replaceIndexSuffix helpers.
 */
package com.pelvevik.autorun.tiezi.model;

import android.content.Context;
import android.text.TextUtils;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostInfo2 implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String mid;
	public String title;
	public String fileName;
	public String fileSize;
	public String description;
	public String fileType;
	public String author;
	public String authorId;
	public String tid;
	public String modifyTime;
	public String score;
	public String flag;
	public String beFp;
	public String beQj;
	public String ud;
	public String cor;
	public String zanNum;
	public String caiNum;
	public String plNum;
	public String scanNum;
	public String vFrom;
	public String userFlag;
	public String topFlag;
	public String lockFlag;
	public String extraId;
	public String extraDesc;
	public boolean hasExtra;
	public int extraCount;
	public String remark;
	public int pageCount;
	public int limit;
	public int index;
	public int newStart;
	public Map<Integer, Integer> levelMap = new HashMap<Integer, Integer>();
	public int minLevel;
	public int maxLevel;
	public int payState;
	public List<String> attachments = new ArrayList<String>();
	/**
	 * Holds only the non-empty entries of down_urls; a size above one is what switches on the
	 * level methods that call hasMultiDownUrls.
	 */
	public List<String> downUrls = new ArrayList<String>();
	public List<String> imageUrls = new ArrayList<String>();
	public List<String> tags = new ArrayList<String>();

	/**
	 * Returns null for a null object, and also when anything throws, such as text that is not
	 * valid JSON or an array element that is not a String, so a half-filled post is never
	 * returned.
	 */
	public static PostInfo2 fromJson(String baseUrl, JSONObject object)
	{
		PostInfo2 post = null;
		try
		{
			if (null != object)
			{
				post = new PostInfo2();
				post.mid = JsonUtils.getString("mid", object);
				post.fileName = JsonUtils.getString("fname", object);
				post.title = JsonUtils.getString("title", object);
				post.modifyTime = JsonUtils.getString("mtime", object);
				post.authorId = JsonUtils.getString("authorid", object);
				post.author = JsonUtils.getString("author", object);
				post.tid = JsonUtils.getString("tid", object);
				post.fileType = JsonUtils.getString("ftype", object);
				post.fileSize = JsonUtils.getString("fsize", object);
				post.flag = JsonUtils.getString("flag", object);
				post.description = JsonUtils.getString("des", object);
				post.zanNum = JsonUtils.getString("zan_num", object);
				post.caiNum = JsonUtils.getString("cai_num", object);
				post.plNum = JsonUtils.getString("pl_num", object);
				post.scanNum = JsonUtils.getString("scan_num", object);
				post.vFrom = JsonUtils.getString("vfrom", object);
				post.userFlag = JsonUtils.getString("user_flag", object);

				// the loop counters cover the whole length of each array
				JSONArray urlJsonArr = new JSONArray(JsonUtils.getString("img_url", object));
				for (int i = 0; i < urlJsonArr.length(); i++)
				{
					post.imageUrls.add((String) urlJsonArr.opt(i));
				}

				JSONArray downJsonArr = new JSONArray(JsonUtils.getString("down_urls", object));
				for (int i = 0; i < downJsonArr.length(); i++)
				{
					// Empty entries are dropped so the size counts real URLs; ["a",""] yields one
					// entry and hasMultiDownUrls stays false.
					if (!TextUtils.isEmpty(((String) downJsonArr.opt(i))))
					{
						post.downUrls.add(((String) downJsonArr.opt(i)));
					}
				}

				String att = JsonUtils.getString("att", object);
				// att is read as an object only when it is neither empty nor "[]"; an empty array
				// would make new JSONObject throw and null out the whole post.
				if (att.compareTo("") != 0 && att.compareTo("[]") != 0)
				{
					JSONObject attObj = new JSONObject(att);
					post.beFp = JsonUtils.getString("be_fp", attObj);
					post.beQj = JsonUtils.getString("be_qj", attObj);
					post.ud = JsonUtils.getString("ud", attObj);
					post.cor = JsonUtils.getString("cor", attObj);
					post.newStart = JsonUtils.getInt("new_start", attObj);
					post.score = JsonUtils.getString("score", attObj);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			post = null;
		}
		return post;
	}
	public static final String SEP_PIPE = "|";
	public static final String SEP_COMMA = ",";
	public static final String SEP_DOT = ".";

	public static String getUserNameEmpty(Context context)
	{
		return context.getString(R.string.user_name_empty);
	}

	/**
	 * True only with two or more download URLs, a positive minLevel and level at or above it:
	 * minLevel 2 and level 3 give true, and minLevel 0 always gives false.
	 */
	public boolean isLevelUnlocked(int level)
	{
		if (hasMultiDownUrls() && minLevel > 0 && level >= minLevel)
		{
			return true;
		}
		return false;
	}

	public String getCaiNum()
	{
		if (TextUtils.isEmpty(caiNum))
		{
			return "0";
		}
		return caiNum;
	}

	/**
	 * With several URLs the suffix is always requested, so mid "m1", level 2, maxLevel 3 gives
	 * "m1.2"; a single URL or a level outside 1..maxLevel leaves mid unchanged.
	 */
	public String getDownloadNameByLevel(int level)
	{
		if (hasMultiDownUrls())
		{
			Logger.log("UserInfoFile", "getDownById cur_level: " + level);
			return addIndexSuffix(true, level, maxLevel, mid);
		}
		return mid;
	}

	public String getBeFpQj()
	{
		return beFp + "&" + beQj;
	}

	public String getTitleForLevel(String title, int level)
	{
		if (hasMultiDownUrls())
		{
			return replaceIndexSuffix(true, level, maxLevel, title);
		}
		return title;
	}

	public String getAuthorOrDefault(Context context)
	{
		if (TextUtils.isEmpty(author))
		{
			return getUserNameEmpty(context);
		}
		return author;
	}

	/**
	 * Unlike getTitleForLevel it appends after the whole title and accepts level 1: title "t",
	 * level 1, maxLevel 2 gives "t.1".
	 */
	public String getTitleWithIndex(int level)
	{
		return hasMultiDownUrls() && maxLevel > 0 && level > 0 && level <= maxLevel ? title + "." + level : title;
	}

	/**
	 * Checks neither the URL count nor maxLevel, so any level above 1 is appended: level 5 gives
	 * "m1.5" for mid "m1".
	 */
	public String getFileNameWithIndex(int level)
	{
		return (level > 1) ? (mid + "." + level) : mid;
	}

	public String getZanNum()
	{
		if (TextUtils.isEmpty(zanNum))
		{
			return "0";
		}
		return zanNum;
	}

	public boolean isUserFlag()
	{
		if ("1".equals(userFlag))
		{
			return true;
		}
		return false;
	}

	public boolean isLocked()
	{
		if ("1".equals(lockFlag))
		{
			return true;
		}
		return false;
	}

	/**
	 * Compares authorId with ApiConfig.getCurrentTermId(); both must be non-empty, so an unset
	 * current id never counts as the author.
	 */
	public boolean isSelf()
	{
		if (!TextUtils.isEmpty(authorId) && !TextUtils.isEmpty(ApiConfig.getCurrentTermId())
				&& ApiConfig.getCurrentTermId().equals(authorId))
		{
			return true;
		}
		return false;
	}

	/**
	 * isDigitsOnly also accepts strings too long for an int, such as "99999999999"; parseInt then
	 * throws, scoreVal stays 0 and the result is false.
	 */
	public boolean hasValidScore()
	{
		if (!TextUtils.isEmpty(score) && TextUtils.isDigitsOnly(score))
		{
			int scoreVal = 0;
			try
			{
				scoreVal = Integer.parseInt(score);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			if (scoreVal > 0)
			{
				return true;
			}
		}
		return false;
	}

	public boolean hasMultiDownUrls()
	{
		return downUrls != null && downUrls.size() > 1;
	}

	public boolean hasExtraId()
	{
		if (!TextUtils.isEmpty(extraId) && !extraId.equals("0"))
		{
			return true;
		}

		return false;
	}

	public boolean isTop()
	{
		if ("1".equals(topFlag))
		{
			return true;
		}
		return false;
	}

	/**
	 * Payment is needed only for a positive score on another author's post with payState 0 or
	 * below: score "5", payState 0 and a foreign author give true.
	 */
	public boolean isNeedPay()
	{
		if (hasValidScore())
		{
			if (isSelf())
			{
				return false;
			}
			return payState > 0 ? false : true;
		}
		return false;
	}

	public boolean hasLevel(int level)
	{
		return levelMap.size() > 0 && levelMap.containsKey(level);
	}

	/**
	 * Appends "." + curLevel only when withSuffix is true and 1 <= curLevel <= maxLevel; "m1",
	 * 2, 3 gives "m1.2".
	 */
	public static String addIndexSuffix(boolean withSuffix, int curLevel, int maxLevel, String fileName)
	{
		if (withSuffix && maxLevel > 0 && curLevel > 0 && curLevel <= maxLevel && !TextUtils.isEmpty(fileName))
		{
			return fileName + "." + curLevel;
		}
		return fileName;
	}

	/**
	 * Inserts the level before the last extension: "a.mp4", level 2, maxLevel 3 gives "a.2.mp4".
	 * Level 1 is left unchanged, and a name with no dot makes substring(-1) throw, which is caught
	 * so the name comes back unchanged.
	 */
	public static String replaceIndexSuffix(boolean withSuffix, int curLevel, int maxLevel, String fileName)
	{
		try
		{
			if (withSuffix && maxLevel > 0 && curLevel > 1 && curLevel <= maxLevel && !TextUtils.isEmpty(fileName))
			{
				String extension = fileName.substring(fileName.lastIndexOf("."));
				return fileName.substring(0, fileName.lastIndexOf(".")) + "." + curLevel + extension;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return fileName;
	}
}
