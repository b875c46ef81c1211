/*
 * Android service that keeps an announcement worker alive and reports installs of downloaded
 * games. onCreate registers a receiver for package broadcasts and creates a Handler. Each
 * onStartCommand starts NoticeManager and a guard thread; after 40 seconds, and then every 2
 * minutes, the guard restarts NoticeManager if it is not running. When a package is added, the
 * receiver matches it against completed game downloads and queues a game_install stat. onDestroy
 * stops the guard thread, destroys the TaskManager and NoticeManager singletons and unregisters
 * the receiver.
 */
package com.pelvevik.autorun.server.task;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.download.manager.DownLoadTask;
import com.pelvevik.autorun.game.model.GameInfo;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.Logger;
import app.message.NoticeManager;
import app.stats.StatReporter;

import java.util.List;

public class TaskSevice extends Service {

	private static final String TAG = TaskSevice.class.getName();

	public static void stop(Context context) {
		Intent intent = new Intent(context, TaskSevice.class);
		context.stopService(intent);
	}

	public static void start(Context context) {
		Intent intent = new Intent(context, TaskSevice.class);
		context.startService(intent);
	}

	private LocalBinder binder = new LocalBinder();
	private ApkInstallBroadcastReceiver apkReceiver;
	private static TaskSevice instance = null;
	private Callback callback;
	/**
	 * Both fields are volatile because the service's thread writes them and the guard thread reads
	 * them; the guard loop also exits once guardThread no longer points at it, so replacing or
	 * clearing this field retires an old thread.
	 */
	private volatile Thread guardThread = null;
	private volatile boolean guardStop = true;

	private void stopGuardThread() {
		try {
			// 将轮询守护线程关闭
			guardStop = true;
			if (guardThread != null && !guardThread.isInterrupted()) {
				// Interrupting wakes the thread from its sleep, so it sees guardStop at once
				// instead of after up to 2 minutes.
				guardThread.interrupt();
			}
			guardThread = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startGuardThread() {
		try {
			Logger.e(TAG, "startGuardThread");
			// 线程已经启动了，就返回
			if (guardThread != null && (!guardStop)) {
				Logger.e(TAG, "GuardThread running already");
				return;
			}
			// 开启新线程去运行
			// Cleared before the new thread starts, so a later stop is not undone by it.
			guardStop = false;
			guardThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// An interrupt during this first wait falls through to the loop condition,
						// which then ends the thread because stopGuardThread has already set
						// guardStop.
						Thread.sleep(40 * 1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					while (!guardStop && guardThread == Thread.currentThread()) {
						try {
							Logger.e(TAG, "GuardThread running");
							if (NoticeManager.getInstance() != null) {
								if (!NoticeManager.getInstance().isTaskRunning()) {
									Logger.e(TAG, "检测到查询公告处理线程没有启动，重新启动");
									NoticeManager.getInstance().start(getApplicationContext());
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							Thread.sleep(2 * 60 * 1000);
						} catch (InterruptedException e) {
						}

					}
					// Only the current guard clears the shared fields, so an old thread that ends
					// late cannot reset the state of a newer one.
					if (guardThread == Thread.currentThread()) {
						guardThread = null;
						guardStop = true;
					}
					Logger.e(TAG, "GuardThread end");
				}
			});
			guardThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	private Handler handler = null;

	private void initHandler() {
		// Built in onCreate on the main thread, so it posts to the main looper; handleMessage does
		// nothing, so only posted Runnables have an effect, and getHandler returns null before
		// onCreate.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
			}
		};
	}

	public Handler getHandler() {
		return handler;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	private void notifyCallback() {
		// A null callback is ignored; onNotify runs on whatever thread calls notifyCallback.
		if (callback != null) {
			callback.onNotify();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients cast the result to LocalBinder and call getService to reach this instance
		// directly.
		return binder;
	}

	public class LocalBinder extends Binder {
		public TaskSevice getService() {
			return TaskSevice.this;
		}
	}

	public interface Callback {
		void onNotify();
	}

	private void registerApkReceiver() {
		try {
			apkReceiver = new ApkInstallBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
			filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
			// These package actions carry a package: URI, so the filter must declare that scheme
			// for them to match.
			filter.addDataScheme("package");
			registerReceiver(apkReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 内部类
	 */
	public class ApkInstallBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Logger.e(TAG, "收到应用变化广播: action=" + intent.getAction());
				if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
					// Example: a data string of package:com.example.game yields com.example.game.
					String packageName = intent.getDataString().replaceFirst("package:", "");
					Logger.e(TAG, "安装了:" + packageName + "包名的程序");
					installGameTask(packageName);
				}

				if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
					String packageName = intent.getDataString().replaceFirst("package:", "");
					Logger.e(TAG, "卸载了:" + packageName + "包名的程序");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void installGameTask(String packageName) {
		try {
			List<DownLoadTask> completeTaskList = null;
			completeTaskList = ApiConfig.downloadManager.getDownLoadCompleteInfo(DownLoadTask.DownLoad_Type.GAME_TYPE.getValue());
			if (completeTaskList != null && completeTaskList.size() > 0) {
				for (DownLoadTask loadTask : completeTaskList) {
					// Every completed game download whose gamepack equals the installed package
					// queues one event, so duplicate downloads queue several; the stat carries the
					// stripped pack field, not the broadcast name.
					if (packageName.equals(loadTask.gamepack)) {
						String gamePack = GameInfo.stripPackPrefix(loadTask.pack);
						// 上报数据
						StatReporter.getInstance().enqueue("game_install", gamePack);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.e(TAG, "启动 TaskSevice：onCreate");
		instance = this;
		registerApkReceiver();
		initHandler();
	}

	@Override
	public void onDestroy() {
		Logger.e(TAG, "stop TaskSevice");
		super.onDestroy();
		instance = null;

		stopGuardThread();
		// getInstance recreates the manager if an earlier destroy cleared it, so this check always
		// passes and destroy always runs.
		if (TaskManager.getInstance() != null) {
			TaskManager.getInstance().destroy();
		}
		if (NoticeManager.getInstance() != null) {
			NoticeManager.getInstance().destroy();
		}

		if (apkReceiver != null) {
			unregisterReceiver(apkReceiver);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.e(TAG, "onStartCommand");
		// 公告处理
		NoticeManager.getInstance().start(getApplicationContext());
		startGuardThread();
		return super.onStartCommand(intent, flags, startId);
	}

}
