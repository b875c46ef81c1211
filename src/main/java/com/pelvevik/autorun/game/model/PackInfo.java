/*
 * Holds one package's listing fields, an installed flag and a download task that is not
 * serialized, with the same "pack_" prefix helpers as GameInfo.
 */
package com.pelvevik.autorun.game.model;

import com.download.manager.DownLoadTask;
import com.pelvevik.autorun.fuzhu.model.FuZhuApp;

import java.io.Serializable;

public class PackInfo implements Serializable {

	public static String getPackPrefix() {
		return "pack_";
	}
	public static String addPackPrefix(String packName) {
		return getPackPrefix() + packName;
	}
	public static String stripPackPrefix(String packName) {
		if (packName != null) {
			// Tests GameInfo's prefix, which is also "pack_", then FuZhuApp's. replace strips
			// every occurrence, and null gives an empty string.
			if (packName.startsWith(GameInfo.getPackPrefix())) {
				return packName.replace(GameInfo.getPackPrefix(), "");
			} else if (packName.startsWith(FuZhuApp.getPackPrefix())) {
				return packName.replace(FuZhuApp.getPackPrefix(), "");
			} else {
				return packName;
			}
		} else {
			return "";
		}
	}

	public String gameId;
	public String downloadUrl;
	public String packVersion;

	public String gameName;
	public String shortName;
	public String packName;
	public String category;
	public String updateTime;
	public String size;
	public String iconUrl;
	public String desc;
	public String screenshot;
	public String language;
	public String developer;
	public String publisher;
	public String version;

	public boolean installed = false;
	/**
	 * transient, so it is dropped when the object is serialized and is null after deserialization.
	 */
	public transient DownLoadTask task;
}
