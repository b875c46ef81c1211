/*
 * Persists TaskInfo records as JSON strings in one preferences file, keyed by task key, and reads
 * them back. saveTask serialises a task with toJson and stores it under taskInfo.key.
 * getNoShowTasks and getAllTasks read every entry, parse it with parseTaskInfo and attach the
 * entry's key; the first keeps only records whose taskShow is SHOW_PENDING. TaskManager polls from
 * this pending list and writes results back through saveTask.
 */
package com.pelvevik.autorun.server.task;

import android.content.Context;
import android.text.TextUtils;

import com.pelvevik.autorun.game.model.GameInfo;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.PrefUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

public class TaskStore {

	private static final String TAG = "com.pelvevik.autorun.server.task.b";

	private static final String TASK_FILE = "save_task_file";

	/**
	 * Values of taskShow: SHOW_PENDING records are returned by getNoShowTasks and SHOW_DONE ones
	 * are not.
	 */
	public static final int SHOW_PENDING = 0;

	public static final int SHOW_DONE = 1;

	private static final String KEY_TASK_TYPE = "task_type";
	private static final String KEY_GAME_ID = "game_id";
	private static final String KEY_GAME_NAME = "game_name";
	private static final String KEY_GAME_IMAGE = "game_image";
	private static final String KEY_DOWNLOAD_URL = "download_url";
	private static final String KEY_TASK_STATE = "task_state";
	private static final String KEY_TASK_SHOW = "task_show";

	public static void clearAll(Context context) {
		PrefUtils.clear(context, TASK_FILE);
	}

	public static boolean containsTask(Context context, String taskId) {
		return PrefUtils.contains(context, TASK_FILE, taskId);
	}

	public static List<TaskInfo> getNoShowTasks(Context context) {
		try {
			Logger.e(TAG, "getAllNoShowTaskInfo");
			Map<String, ?> allTaskJsonStrings = PrefUtils.getAll(context, TASK_FILE);
			List<TaskInfo> list = new ArrayList<TaskInfo>();
			TaskInfo taskInfo;
			String content;
			// Each value is cast to String; a non-string value or malformed JSON throws, and the
			// catch then makes the whole call return null rather than a partial list.
			for (Entry<String, ?> entry : allTaskJsonStrings.entrySet()) {
				content = (String) entry.getValue();
				// Empty values are skipped, and so are entries that parseTaskInfo rejects with
				// null.
				if (!TextUtils.isEmpty(content)) {
					taskInfo = parseTaskInfo(new JSONObject(content), entry.getKey());
					if (taskInfo != null && taskInfo.taskShow == SHOW_PENDING) {
						list.add(taskInfo);
					}
				}
			}
			Logger.e(TAG, "getAllNoShowTaskInfo list.size=" + list.size());
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Callers must handle null, which means a read failed, apart from an empty list, which
		// means no pending tasks.
		return null;
	}

	public static List<TaskInfo> getAllTasks(Context context) {
		try {
			Logger.e(TAG, "getAllTaskInfo");
			Map<String, ?> allTaskJsonStrings = PrefUtils.getAll(context, TASK_FILE);
			List<TaskInfo> list = new ArrayList<TaskInfo>();
			TaskInfo taskInfo;
			String content;
			for (Entry<String, ?> entry : allTaskJsonStrings.entrySet()) {
				content = (String) entry.getValue();
				if (!TextUtils.isEmpty(content)) {
					taskInfo = parseTaskInfo(new JSONObject(content), entry.getKey());
					if (taskInfo != null) {
						list.add(taskInfo);
					}
				}
			}
			Logger.e(TAG, "getAllTaskInfo list.size=" + list.size());
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean removeTask(Context context, String taskId) {
		return PrefUtils.remove(context, TASK_FILE, taskId);
	}

	public static boolean saveTask(Context context, TaskInfo taskInfo) {
		Logger.e(TAG, "saveTaskInfo");
		if (taskInfo != null) {
			Logger.e(TAG, "saveTaskInfo 1111");
			String content = toJson(taskInfo);
			if (!TextUtils.isEmpty(content)) {
				// The key is the entry name, so the caller must set key before saving, since both
				// constructors leave it null; saving a task read from getNoShowTasks writes to the
				// entry it came from.
				return PrefUtils.put(context, TASK_FILE, taskInfo.key, content);
			}
			Logger.e(TAG, "saveTaskInfo: content is null");
			return false;
		}
		Logger.e(TAG, "saveTaskInfo is null");
		return false;
	}

	public static class TaskInfo {
		public String key;
		public String gameId;
		public String gameName;
		public String gameImage;
		public String downloadUrl;
		public String taskType;
		// 任务结果,0=未成功,1=成功
		public int taskState;
		// 任务是否提醒,0=没提醒,1=已提醒
		public int taskShow;

		public TaskInfo() {
			;
		}

		/**
		 * With a null gameInfo every field stays null and both ints stay 0.
		 */
		public TaskInfo(GameInfo gameInfo, String task_type) {
			if (gameInfo == null)
				return;
			gameId = gameInfo.gameId;
			gameName = gameInfo.gameName;
			downloadUrl = gameInfo.downloadUrl;
			gameImage = gameInfo.iconUrl;
			taskType = task_type;
			// taskState reuses SHOW_PENDING only for its value 0, which means not yet successful,
			// so a new task starts pending on both fields.
			taskState = TaskStore.SHOW_PENDING;
			taskShow = TaskStore.SHOW_PENDING;
		}
	}

	/**
	 * Returns null for a null object, or when any of the seven keys is missing or has the wrong
	 * type, since each getString or getInt throws into the catch.
	 */
	public static TaskInfo parseTaskInfo(JSONObject jsonObj, String key) {
		TaskInfo taskInfo;
		if (jsonObj != null) {
			try {
				taskInfo = new TaskInfo();
				taskInfo.gameId = jsonObj.getString(KEY_GAME_ID);
				taskInfo.gameName = jsonObj.getString(KEY_GAME_NAME);
				taskInfo.gameImage = jsonObj.getString(KEY_GAME_IMAGE);
				taskInfo.downloadUrl = jsonObj.getString(KEY_DOWNLOAD_URL);
				taskInfo.taskType = jsonObj.getString(KEY_TASK_TYPE);
				taskInfo.taskState = jsonObj.getInt(KEY_TASK_STATE);
				taskInfo.taskShow = jsonObj.getInt(KEY_TASK_SHOW);
				taskInfo.key = key;
				return taskInfo;
			} catch (Exception e) {
				Logger.e(TAG, "praseToJsonString exception");
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * org.json drops a key whose value is null, so a string field left null is not written and the
	 * stored record later fails parseTaskInfo.
	 */
	private static String toJson(TaskInfo taskInfo) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(KEY_GAME_ID, taskInfo.gameId);
			jsonObject.put(KEY_GAME_NAME, taskInfo.gameName);
			jsonObject.put(KEY_GAME_IMAGE, taskInfo.gameImage);
			jsonObject.put(KEY_DOWNLOAD_URL, taskInfo.downloadUrl);
			jsonObject.put(KEY_TASK_TYPE, taskInfo.taskType);
			jsonObject.put(KEY_TASK_STATE, taskInfo.taskState);
			jsonObject.put(KEY_TASK_SHOW, taskInfo.taskShow);
			return jsonObject.toString();
		} catch (Exception e) {
			Logger.e(TAG, "praseToJsonString exception");
			e.printStackTrace();
		}
		// A null result makes saveTask return false without writing anything.
		return null;
	}

}
