/*
 * Groups a list of apps under an id and title, with HOT_RANKING, NEW_RECOM and MORE as known id
 * values. size and isEmpty treat a null apps list as empty. subList returns null on bad bounds
 * instead of throwing, and updateScores passes a score change on to every app in the group.
 */
package com.pelvevik.autorun.fuzhu.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.pelvevik.autorun.util.JsonUtils;

/**
 * 各种排行帖子分组
 */
public class RankingGroup {
	public static final String HOT_RANKING = "hot_ranking"; //热门排行
	public static final String NEW_RECOM = "new_recom"; //新品推荐
	public static final String MORE = "more";	 	//更多
	
	public String id;
	public String title;
	
	public List<FuZhuApp> apps;
	
	public RankingGroup() {
	}
	
	public RankingGroup(String id, String title) {
		this.id = id;
		this.title = title;
	}
	
	/**
	 * Copies only id and title, giving the copy a new empty apps list.
	 */
	public static RankingGroup copyEmpty(RankingGroup ranking) {
		RankingGroup temp =  new RankingGroup(ranking.id, ranking.title);
		temp.apps = new ArrayList<FuZhuApp>();
		return temp;
	}
	
	private static RankingGroup parse(String TAG, JSONObject jsonObject) {
		RankingGroup item = null; 
		if(jsonObject != null) {
			try {
				item = new RankingGroup(); 
				item.id = JsonUtils.getString("id", jsonObject); 
				item.title = JsonUtils.getString("title", jsonObject);
				new ArrayList<FuZhuApp>();
			} catch (Exception e) {
				e.printStackTrace();
				item = null;
			}
		}
		return item;
	}
	
	
	/*是否为空 */
	public boolean isEmpty() {
		return size() <= 0;
	}
	
	/*应用数量 */
	public int size() {
		return apps != null ? apps.size() : 0;
	}
	
	public List<FuZhuApp> subListFrom(int start) {
		return subList(start, size());
	}
	
	/*下标越界时返回null */
	public List<FuZhuApp> subList(int start, int end) {
		// For example, with 10 apps subList(8, 10) returns the last two as a view backed by apps,
		// while subListFrom(10) returns null because start is not below size.
		if(apps == null || start < 0 || start > end || start >= size() || end > size())  {
			return null;
		} else {
			return apps.subList(start, end);
		}
	}
	
	
	/**
	 * Does not stop at the first match; it visits every app and returns true if any score changed.
	 */
	public boolean updateScores(String appId, String newScore) {
		int size = size();
		boolean updated = false;
		FuZhuApp temp;
		for(int i = 0; i < size; i++) {
			temp = apps.get(i);
			if (temp != null)  {
				if(temp.updateScore(appId, newScore)) {
					updated = true;
				}
			}
		}
		return updated;
	}
}
