/*
 * Wraps each download task with a selection flag and a copy of its downloaded size. Static helpers
 * wrap a task list and filter or count the selected entries.
 */
package com.pelvevik.autorun.game.model;

import com.download.manager.DownLoadTask;

import java.util.ArrayList;
import java.util.List;

public class DownloadItem {

	//========================基本信息==================================
	public DownLoadTask task;
	//=========================辅助信息=================================
	public boolean selected = false;
	/**
	 * Taken from task.downedSize once, at construction, and not refreshed later; it is 0 when the
	 * task is null.
	 */
	public long downloadedSize = 0;

	//=========================构造函数===================================
	public DownloadItem(DownLoadTask dt) {
		task = dt;
		selected = false;
		downloadedSize = task != null ? task.downedSize : 0;
	}

	public DownloadItem(DownLoadTask dt, boolean selected) {
		task = dt;
		this.selected = selected;
		downloadedSize = task != null ? task.downedSize : 0;
	}

	//======================static utils==================================

	public static List<DownloadItem> filterSelected(List<DownloadItem> items) {
		// Null input gives null. A null element throws on item.selected, and because result is set
		// only after the loop, null is returned then too.
		List<DownloadItem> result = null;
		try {
			if (items != null) {
				List<DownloadItem> selectedItems = new ArrayList<DownloadItem>();
				for (DownloadItem item : items) {
					if (item.selected) {
						selectedItems.add(item);
					}
				}
				result = selectedItems;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static int countSelected(List<DownloadItem> items) {
		// A null list or a null element yields 0, because count is set only after the whole loop
		// succeeds.
		int count = 0;
		try {
			if (items != null) {
				int selectedCount = 0;
				for (DownloadItem item : items) {
					if (item.selected) {
						selectedCount++;
					}
				}
				count = selectedCount;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	public static List<DownloadItem> wrapTasks(List<DownLoadTask> tasks) {
		List<DownloadItem> result = null;
		try {
			if (tasks != null) {
				List<DownloadItem> wrapped = new ArrayList<DownloadItem>();
				for (DownLoadTask entry : tasks) {
					// Null tasks are wrapped too, giving items with a null task and a size of 0.
					wrapped.add(new DownloadItem(entry));
				}
				result = wrapped;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
