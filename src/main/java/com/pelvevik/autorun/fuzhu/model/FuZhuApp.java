/*
 * Models one script entry from the server, built from JSON by parse or parseFull, plus local state
 * such as the checked flag and an attached download task. The package name, "fuzhu_" plus the id,
 * ties an entry to a download task in matchesTask and resolveTask. The class is Serializable, but
 * downTask is transient and is not written out.
 */
package com.pelvevik.autorun.fuzhu.model;

import com.download.manager.DownLoadTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.pelvevik.autorun.util.JsonUtils;

/**
 * 辅助列表App类
 */
public class FuZhuApp implements Serializable{
	private static final long serialVersionUID = -6339883519076302630L;
	public String id;	//脚本ID
	public String name; //脚本名
	public String icon; //脚本Icon
	public String imgH; //展示图
	public String downUrl; //下载URL  
	public String des;	// 描述
	public String fdes; //推荐描述
	public String score; 	//脚本评分
	public String downNums; //下载人数
	public long fsize; 	 //脚本大小  
	public String ver; 	 //脚本版本  
	public long ctime; 	 //创建时间  
	public String authorId; 	// 作者ID  
	public String authorName; //作者名 
	
	/**
	 * 0 means free, and parseFull passes 0 as the fallback for is_free, so an entry without that
	 * field counts as free.
	 */
	public int isFree; 		  //是否免费  0免费 
	public int isPublic;	//是否公共库脚本
	
	public List<ForumEntry> forums; 	//所属脚本库id
	public boolean checked; //是否选中
	
	public boolean isScore; //是否已评分
	
	public transient DownLoadTask downTask;
	
	public FuZhuApp() {
		checked = false;
	}
	
	public FuZhuApp(String name) {
		this.name = name;
		this.checked = false;
	}
	
	public static String getPackPrefix() {
		return "fuzhu_"; //脚本包名前缀
	}
	
	//非备份脚本  
	public String getPackName() {
		// For example, id "123" gives "fuzhu_123".
		return getPackPrefix() + id; //脚本包名加上前缀
	}
	
	//是否免费脚本
	public boolean isFree() {
		return isFree == 0;
	}
	
	public static String getPackName(FuZhuApp app) {
		if(app != null) {
			return app.getPackName();
		} else {
			return null;
		}
	}
	
	public static FuZhuApp parse(String TAG, JSONObject jsonObject) {
		return parseFull(TAG, jsonObject, false);
	}
	
	//forumFull为true时解析完整的脚本库信息，否则只解析脚本库id
	public static FuZhuApp parseFull(String TAG, JSONObject jsonObject, boolean forumFull) {
		// Returns null when jsonObject is null or when any read throws; otherwise it returns a
		// filled entry.
		FuZhuApp item = null; 
		if(jsonObject != null) {
			try {
				item = new FuZhuApp(); 
				item.id = JsonUtils.getString("id", jsonObject); 
				item.name = JsonUtils.getString("name", jsonObject); 
				item.icon = JsonUtils.getString("icon", jsonObject);
				item.imgH = JsonUtils.getString("img_h", jsonObject); 
				item.downUrl = JsonUtils.getString("down_url", jsonObject); 
				item.des = JsonUtils.getString("des", jsonObject); 
				item.fdes = JsonUtils.getString("fdes", jsonObject); 
				item.fsize = JsonUtils.getLong("fsize", jsonObject);//fsize 
				item.ctime = JsonUtils.getLong("ctime", jsonObject);
				item.authorId = JsonUtils.getString("authorid", jsonObject);
				item.isPublic = JsonUtils.getInt("is_public", jsonObject);
				item.score = JsonUtils.getString("score", jsonObject); 
				item.downNums = JsonUtils.getString("down_nums", jsonObject); 
				item.ver = JsonUtils.getString("ver", jsonObject); 
				item.authorName = JsonUtils.getString("author_name", jsonObject); 
				item.isFree = JsonUtils.getInt("is_free", jsonObject, 0);
				// With forumFull, "forum" holds objects whose mid and title become ForumEntry
				// values, and entries without a mid are skipped; otherwise "forum_id" holds plain
				// ids, stored with null titles. When the array is missing or empty, forums stays
				// null and getForumCount returns 0.
				if(forumFull) {
					JSONArray forumArray = JsonUtils.getJSONArray("forum", jsonObject);
					if(forumArray != null && forumArray.length() > 0) {
						item.forums = new ArrayList<FuZhuApp.ForumEntry>();
						for(int i = 0; i < forumArray.length(); i++) {
							JSONObject entryObj = forumArray.optJSONObject(i);
							String mid = JsonUtils.getString("mid", entryObj);
							String title = JsonUtils.getString("title", entryObj);
							if(mid != null) {
								item.forums.add(new ForumEntry(mid, title));
							}
						}
					}
				} else {
					JSONArray forumArray = JsonUtils.getJSONArray("forum_id", jsonObject);
					if(forumArray != null && forumArray.length() > 0) {
						item.forums = new ArrayList<FuZhuApp.ForumEntry>();
						for(int i = 0; i < forumArray.length(); i++) {
							item.forums.add(new ForumEntry(forumArray.optString(i), null));
						}
					}
				}
				item.isScore = JsonUtils.getBoolean("is_score", jsonObject, false);
			} catch (Exception e) {
				e.printStackTrace();
				item = null;
			}
		}
		return item;
	}
	
	//获取下载任务
	public DownLoadTask resolveTask(long downId, DownLoadTask inputTask) {
		// When the task matches, this entry's own downTask wins over the one passed in.
		if(matchesTask(downId, inputTask)) {
			if(downTask != null) {
				return downTask;
			} else {
				return inputTask;
			}
		} else {
			return null;
		}
	}
	
	/*是否属于这个任务 */
	public boolean matchesTask(long downId, DownLoadTask inputTask) {
		// Matches when the attached task has the same download id, or when the given task's
		// package equals this entry's package name.
		return (downTask != null && downTask.downid == downId) 
				|| (inputTask != null && inputTask.pack.equals(getPackName()));
	}
	
	/*更新评分，有变化时返回true */
	public boolean updateScore(String appId, String newScore) {
		// Returns true only when the id matches and the score actually changes; for example, old
		// "4.5" and new "4.5" returns false and leaves score as it is.
		if(id.equals(appId)) {
			if(!score.equals(newScore)) {
				score = newScore;
			} else {
				return false;
			} 
			return true;
		}
		return false;
	}
	
	/*所属脚本库数量 */
	public int getForumCount() {
		if(forums == null) {
			return 0;
		} else {
			return forums.size();
		}
	}
	
	/**
	 * A script library reference; forumTitle is null when parsed from the plain "forum_id" list.
	 */
	public static class ForumEntry implements Serializable {
		public String forumId;
		public String forumTitle;
		
		public ForumEntry(String forumId, String forumTitle) {
			this.forumId = forumId;
			this.forumTitle = forumTitle;
		}
	}
}
