/*
 * Holds one game's listing data read from JSON by parse, plus a download task that is not
 * serialized and a selection flag. Helpers add or strip the "pack_" prefix on package names.
 */
package com.pelvevik.autorun.game.model;

import android.text.TextUtils;

import com.download.manager.DownLoadTask;
import com.pelvevik.autorun.fuzhu.model.FuZhuApp;
import com.pelvevik.autorun.util.JsonUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public class GameInfo implements Serializable {
	/**
	 * The string values that handleFlag is compared against.
	 */
	public static final String FLAG_YES = "1";
	public static final String FLAG_NO = "0";
	public static String getPackPrefix() {
		return "pack_";
	}
	public static String addPackPrefix(String packName) {
		return getPackPrefix() + packName;
	}
	public static String stripPackPrefix(String packName) {
		if (packName != null) {
			if (packName.startsWith(getPackPrefix())) {
				// replace removes every occurrence, not only the leading one, so "pack_a_pack_b"
				// becomes "a_b". The GameInfo prefix is tested before the FuZhuApp one, and null
				// gives an empty string.
				return packName.replace(getPackPrefix(), "");
			} else if (packName.startsWith(FuZhuApp.getPackPrefix())) {
				return packName.replace(FuZhuApp.getPackPrefix(), "");
			} else {
				return packName;
			}
		} else {
			 return "";
		}
	}
	//===========================基本字段信息==========================
	/** 游戏ID */
	public String gameId;
	/** 游戏名称 */
	public String gameName;
	/** 游戏缩写 */
	public String shortName;
	/** 别名 */
	public String alias;
	/** 游戏图标url */
	public String iconUrl;
	/** 游戏下载URL */
	public String downloadUrl;
	public List<String> screenshotUrls;
	/** 游戏描述 */
	public String description;
	public String rank;
	/** 游戏文件大小 */
	public String fileSize;
	/** 下载次数 */
	public String downloadCount;
	/** 应用评分 */
	public String score;
	public String versionTag;
	public String handleFlag;
	public String extraText;
	public int tcFlag;
	public int hotFlag;
	public String sjFlag;
	public String imageUrl;
	public int sortOrder;
	public int gameType;
	public String downloadPageUrl;

	public String descUrl;//游戏描述链接
	public String localPackName;//游戏包名

	//======================辅助字段===========================
	private void resetPull() {
	}
	/**
	 * transient, so it is left out of Java serialization and is null in a deserialized copy.
	 */
	public transient DownLoadTask task;

	public boolean selected = false;

	public boolean hasSjFlag() {
		// True for any non-empty value other than "0", so "2" also counts as set.
		return !TextUtils.isEmpty(sjFlag) && !"0".equals(sjFlag);
	}

	// 有游戏ID才是有效的游戏
	public boolean isValid() {
		return !TextUtils.isEmpty(gameId);
	}

	public boolean isHandled() {
		// Only the exact string "1" counts; parse passes FLAG_NO as the default for is_handle.
		return FLAG_YES.equals(handleFlag) ? true : false;
	}

	/**
	 * 从 JSON 解析游戏信息, 失败时返回 null
	 */
	public static GameInfo parse(String tag, JSONObject o) {
		// Returns null for a null object or if any read throws. Fields not read here, such as
		// screenshotUrls, rank and sortOrder, keep their defaults.
		GameInfo gi = null;
		try {
			if (o != null) {
				gi = new GameInfo();
				gi.gameId = JsonUtils.getString("id", o);
				gi.gameName = JsonUtils.getString("name", o);
				gi.shortName = JsonUtils.getString("sname", o);

				gi.iconUrl = JsonUtils.getString("icon", o);
				gi.downloadUrl = JsonUtils.getString("down_url", o);
				gi.description = JsonUtils.getString("des", o);
				gi.fileSize = JsonUtils.getString("bsize", o);
				gi.alias = JsonUtils.getString("sname", o);

				gi.downloadCount = JsonUtils.getString("down_num", o);
				gi.score = JsonUtils.getString("g_score", o);
				gi.versionTag = JsonUtils.getString("v_tag", o);
				gi.handleFlag = JsonUtils.getString("is_handle", o, FLAG_NO);
				gi.descUrl = JsonUtils.getString("des_url", o, "");
				gi.localPackName = JsonUtils.getString("l_pack", o, ""); //游戏包名
				// hotFlag and tcFlag are read as ints with 0 as the default, while sjFlag stays a
				// string that hasSjFlag checks.
				gi.hotFlag = JsonUtils.getInt("is_h", o, 0);
				gi.tcFlag = JsonUtils.getInt("is_tc", o, 0);
				gi.sjFlag = JsonUtils.getString("is_sj", o);
			}
		} catch (Exception e) {
			e.printStackTrace();
			gi = null;
		}
		return gi;
	}
}
