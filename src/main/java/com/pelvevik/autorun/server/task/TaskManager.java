/*
 * Polls a server for the outcome of locally saved tasks and reports each result to the user. start
 * stores the Context and Handler and launches one background thread. Each pass reads the pending
 * tasks from TaskStore and fetches each task's record by its key. When the server reports a final
 * state for a matching command, the thread marks the task done, saves it back and posts a toast
 * through the Handler. The running and pollingIdle flags are shared between the caller's thread
 * and the polling thread: start sets running, the thread clears pollingIdle, and destroy resets
 * both so the loop ends at its next check.
 */
package com.pelvevik.autorun.server.task;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.server.task.TaskStore.TaskInfo;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;

import java.util.List;

import org.json.JSONObject;

public class TaskManager {

	private static final String TAG = "com.pelvevik.autorun.server.task.a";
	/**
	 * Wait in milliseconds between passes when no pending task was found; a pass that found tasks
	 * waits 5 seconds instead.
	 */
	public static final int LOOP_INTERVAL = 30 * 1000;

	/**
	 * Created eagerly by the static block; destroy sets it to null, and the next getInstance
	 * builds a fresh manager through the double-checked lock.
	 */
	private static volatile TaskManager instance;
	static {
		instance = new TaskManager();
	}

	private Context context;
	private boolean running;
	private Thread pollingThread = null;
	/**
	 * True until the polling thread enters its loop; together with running it decides whether the
	 * loop continues and whether isRunning reports true.
	 */
	private boolean pollingIdle = true;

	private Handler handler;

	private TaskManager() {
		reset();
	}

	public static TaskManager getInstance() {
		TaskManager manager = instance;
		if (manager == null) {
			synchronized (TaskManager.class) {
				manager = instance;
				if (manager == null)
					instance = manager = new TaskManager();
			}
		}
		return manager;
	}

	private void reset() {
		running = false;
		pollingThread = null;
		pollingIdle = true;
	}

	/**
	 * Toasts must run on the handler's thread because this is called from the polling thread;
	 * without a handler nothing is shown. Only "install" tasks produce a toast.
	 */
	private void showResultToast(final TaskInfo taskInfo, final boolean succ, final String message) {
		Logger.e(TAG, "showToast, taskInfo.taskType=" + taskInfo.taskType + ",succ=" + succ);
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					Logger.e(TAG, "showToast Runnable()");
					if ("install".equals(taskInfo.taskType)) {
						Logger.e(TAG, "showToast install type");
						if (succ) {
							Toast.makeText(context, taskInfo.gameName + "已开始安装", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, taskInfo.gameName + "安装失败,"+message, Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		} else {
			Logger.e(TAG, "showToast mHandler == null");
		}
	}

	private void startPollingThread() {
		// A second start while the thread is looping only replaces context and handler, which the
		// live thread reads on its next pass.
		if (pollingThread != null && !pollingIdle) {
			Logger.e(TAG, "GetTaskThread running already");
			return;
		}

		Logger.e(TAG, "startGetTaskThread");
		pollingThread = new Thread(new Runnable() {
			public void run() {
				int delay;
				pollingIdle = false;
				// Example: three pending tasks give roughly three 1-second pauses plus the
				// requests, then a 5-second wait; an empty list gives a 30-second wait.
				while (running && (!pollingIdle)) {
					delay = LOOP_INTERVAL;
					try {
						Logger.e(TAG, "AskTaskManager running");
						List<TaskInfo> tempTaskList = TaskStore.getNoShowTasks(context);
						if (tempTaskList != null && tempTaskList.size() > 0) {
							Logger.e(TAG, "还没有轮询处理的任务:size=" + tempTaskList.size());
							for (int i = 0; i < tempTaskList.size(); i++) {
								delay = 5 * 1000;
								final TaskInfo taskInfo = tempTaskList.get(i);
								Logger.e(TAG, "开始轮询处理的任务:i=" + i + " ,gameName" + taskInfo.gameName);
								String url_task = ApiConfig.URL_TASK_INFO_PREFIX + taskInfo.key;
								Logger.e(TAG, "get task url=" + url_task);
								String data = NetUtil.decodeResponse(NetUtil.httpGet(url_task));
								Logger.e(TAG, "task data=" + data);
								// A null body, a code other than "200" or a state other than 2 or
								// 3 leaves the task pending, so it is asked for again on the next
								// pass.
								if (data != null) {
									JSONObject obj = new JSONObject(data);
									String code = obj.getString("code");
									// 表示服务端能正常返回数据
									if ("200".equals(code)) {
										JSONObject dataObj = JsonUtils.getJSONObject("data", obj);
										String taskId = JsonUtils.getString("task_id", dataObj);
										String task_cmd = JsonUtils.getString("task_cmd", dataObj);
										int state = JsonUtils.getInt("state", dataObj);
										Logger.e(TAG, "get Task succ：taskId=" + taskId + " ,task_cmd=" + task_cmd + " ,state=" + state);
										// The server record must name the same command as the
										// stored task type; otherwise the result is ignored and
										// the task stays pending.
										if (taskInfo.taskType.equals(task_cmd)) {
											if (2 == state) {
												// 处理失败，提示失败原因
												JsonUtils.getInt("fcode", dataObj);
												String fMsg = JsonUtils.getString("fmsg", dataObj);
												// Setting taskShow to SHOW_DONE before saving is
												// what drops the task from getNoShowTasks, so a
												// saved result is not fetched again.
												taskInfo.taskState = 0;
												taskInfo.taskShow = TaskStore.SHOW_DONE;
												showResultToast(taskInfo, false, fMsg);
												TaskStore.saveTask(context, taskInfo);
											} else if (3 == state) {
												// 处理成功
												taskInfo.taskState = 1;
												taskInfo.taskShow = TaskStore.SHOW_DONE;
												showResultToast(taskInfo, true, "");
												TaskStore.saveTask(context, taskInfo);
											}
										} else {
											Logger.e(TAG, "get Task succ，but task_cmd not same");
										}
									}
								}
								// 如果还在运行，延1秒再处理下一个，
								if (running && (!pollingIdle)) {
									Thread.sleep(1000);
								} else {
									// 不在运行就跳出
									break;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Logger.e(TAG, "get Task Thread end");
			}
		});
		pollingThread.start();
	}

	/**
	 * Does not interrupt the thread: it leaves its loop only after its current sleep, which can be
	 * up to 30 seconds later.
	 */
	public void destroy() {
		try {
			running = false;
			pollingThread = null;
			pollingIdle = true;

			instance = null;
			Logger.e(TAG, "AskTaskManager destroy");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stays false briefly after start, until the new thread has cleared pollingIdle.
	 */
	public boolean isRunning() {
		return running && !pollingIdle;
	}

	public void start(Context context, Handler handler) {
		this.context = context;
		running = true;
		this.handler = handler;
		startPollingThread();
	}

	static class TaskPair {
		String key;
		String value;
	}
}
