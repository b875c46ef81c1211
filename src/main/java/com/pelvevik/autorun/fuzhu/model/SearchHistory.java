/*
 * Pairs a search keyword with a timestamp, which defaults to the current time. sort orders a list
 * newest first through HistoryTimeComparator and ignores null.
 */
package com.pelvevik.autorun.fuzhu.model;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 脚本平台  搜索历史项
 */
public class SearchHistory {
	public String keyword;
	public long time;
	
	public SearchHistory(String keyword) {
		this.keyword = keyword;
		this.time = System.currentTimeMillis();
	}
	
	public SearchHistory(String keyword, long time) {
		this.keyword = keyword;
		this.time = time;
	}
	
	//排序
	public static void sort(List<SearchHistory> list) {
		if(list != null) {
			Collections.sort(list, new HistoryTimeComparator());
		}
	}
	
	public static class HistoryTimeComparator implements Comparator<SearchHistory> {
		@Override
		public int compare(SearchHistory lhs, SearchHistory rhs) {
			// Descending order: time 2000 sorts before time 1000.
			if (lhs.time > rhs.time) {
				return -1;
			} else if (lhs.time == rhs.time) {
				return 0;
			} else {
				return 1;
			}
		}
	}
}
