/*
 * Keeps a local SQLite table of download records next to an embedded download provider, and
 * mirrors live records as DownLoadTask objects in an in-memory map keyed by download id. The add
 * methods build a destination path under root plus filePath, enqueue a request with the provider's
 * DownloadManager, put the task in the map and insert a row; if the insert fails, the enqueued
 * download and the map entry are removed again. The query methods read rows with isDelete 0,
 * overlay byte counts and status from the provider, reconcile the stored state and register tasks
 * in the map. Construction points the provider at this app's authority, starts an update thread,
 * creates the directory and database and starts the download service, and exit undoes these steps.
 * The newest instance is kept in a static field that backs the static handler getters.
 */
package com.download.manager;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;

import com.pelvevik.autorun.util.FileHashUtil;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.util.PrefUtils;
import com.zenvitra.sdk.providers.downloads.DownloadManager;
import com.zenvitra.sdk.providers.downloads.DownloadProvider;
import com.zenvitra.sdk.providers.downloads.Downloads;
import com.zenvitra.sdk.providers.downloads.MyDownloadService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownloadManagerPro {

	/**
	 * Holds the Intent that startDownloadService used, so exit can stop the same service; it stays
	 * null if starting the service threw.
	 */
	private Intent downService = null;
	private static final String TAG = "DownloadManagerPro";
	/**
	 * 进度回调更新
	 * 
	 */
	public interface DownLoadUpdateProgressInterface {
		/**
		 * 更新进度界面
		 * 
		 * @param id
		 */
		public void updateProgressView(long id);

	}

	/**
	 * 下载完成之后，更新UI的接口
	 * 
	 */
	public interface DownLoadCompleteUpdateUiInterface {
		/**
		 * Called by updateStatus after every status write, whether or not the write succeeded,
		 * with the download id that was written.
		 */
		public void downloadCompleteUpdateUI(long id);
	}

	/**
	 * Built in init with the no-argument Handler constructor, so it binds to the looper of the
	 * thread that runs init; other code reaches it through the static getUiHandler.
	 */
	private MyHandler uiHandler = null;

	/** 下载UI 进度回调接口 **/
	private DownLoadUpdateProgressInterface updateProgressListener = null;
	/**
	 * Set through setDownLoadCompleteCallback; while it is null, updateStatus skips the completion
	 * notification.
	 */
	private DownLoadCompleteUpdateUiInterface uiCallBack = null;

	/** 内存中的下载任务，以下载id为键 **/
	private Map<Long, DownLoadTask> downMap = new HashMap<Long, DownLoadTask>();

	/** 数据库操作类 **/
	private MyDownDBHelper dbHelper = null;

	/**
	 * Used for package lookups, storage queries and starting and stopping the download service.
	 */
	private Context mContext;

	/** the downloadManager instance **/
	private DownloadManager downloadManager;

	/** 保存目录 **/
	private String filePath = null;

	/** 当前框架本地目录 **/
	private String localPath = "";

	/**
	 * Absolute storage root chosen by getStoragePath(); every task file path is root, a separator,
	 * filePath, another separator and then the file name.
	 */
	public String root;

	/**
	 * Because this is true, init always creates the HandlerThread and downloadUpdateHander.
	 */
	public static final boolean USE_ONE_THREAD_UPDATE_DOWNLOAD = true;
	public static final boolean isAllowDownLoadThreadOpenCheckThread = false; // 打开关闭检查线程
	public static int downloadingNum = 0;
	/** 是否限制下载个数 **/
	public static final boolean islimit_downloadNum = false;
	/** 最大下载个数 **/
	public static final int max_downloadingNum = 1;

	/** 限制下载速度 **/
	public static final boolean limitDownloadSpeed = false;
	/** 全部下载任务最大下载速度 **/
	public static final int all_task_max_download_speed = 1024000;
	public static final int min_sleep_time = 1;
	public static int download_sleep_time = 0;
	/**
	 * 20971520 equals 20 * MB_2_BYTE.
	 */
	public static final int request_head_byte = 20971520;

	private final String sd_pos = "sd_or_InternalMemory";
	/**
	 * Base query for the list and count methods; callers append " and download_type = N" when type
	 * >= 0, so this text must stay a bare where clause with nothing after it.
	 */
	private final String querysql = "select * from game_download where isDelete = 0";
	private final int db_version = 2;
	/**
	 * Every local read and write targets this table; reMove only sets isDelete to 1, while
	 * reMoveDownLoadHistory deletes the row.
	 */
	private final String gameinfo_table = "game_download";

	private ContentResolver mResolver;

	/** 保存单例 **/
	private static DownloadManagerPro instance = null;

	/**
	 * With this default false, tasks use the non-removable volume unless the user turns the
	 * preference on.
	 */
	public static final boolean DEFAULT_DOWNLOAD_PATH_USE_EXTERNAL = false;
	public static final String DOWNLOAD_PATH_USE_EXTERNAL = "setting_download_path_in_external";

	/**
	 * With this default false, isAllowDownload allows any network unless the wifi-only preference
	 * is set.
	 */
	public static final boolean DEFAULT_DOWNLOAD_IN_WIFI = false;
	public static final String DOWNLOAD_IN_WIFI = "setting_download_in_wifi";

	/**
	 * Fixed URI that stays separate from Downloads.CONTENT_URI, which initContentProvider builds
	 * from the package name at runtime.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.bradetro.huang17.mobile.downloads/my_downloads");

	public static final String COLUMN_LOCAL_FILENAME = "local_filename";

	public static final String COLUMN_LOCAL_URI = "local_uri";

	/**
	 * KB_2_BYTE and MB_2_BYTE are the unit thresholds and divisors in getAppSize.
	 */
	public static final int KB_2_BYTE = 1024;
	public static final int MB_2_BYTE = 1024 * 1024;
	/**
	 * Runs on downloadUpdateHandlerThread's looper and is exposed through
	 * getDownloadUpdateHandler; exit removes its pending messages before it quits the thread.
	 */
	private Handler downloadUpdateHander;
	private HandlerThread downloadUpdateHandlerThread;

	/**
	 * initContentProvider runs first, so the static Downloads URIs name this app's authority
	 * before the DownloadManager is built and before init starts the service. filePath stays null
	 * here, so makeDir falls back to localPath. Each construction replaces the static instance.
	 */
	public DownloadManagerPro(Context context) {
		initContentProvider(context);
		downloadManager = new DownloadManager(context.getContentResolver(),
				context.getPackageName());
		mContext = context;
		mResolver = context.getContentResolver();
		instance = this;
		init(context);
	}

	/**
	 * savePath is taken relative to root; a null, empty or whitespace-only value is replaced with
	 * localPath by makeDir.
	 */
	public DownloadManagerPro(Context context, String savePath) {
		initContentProvider(context);
		downloadManager = new DownloadManager(context.getContentResolver(),
				context.getPackageName());
		mContext = context;
		mResolver = context.getContentResolver();
		instance = this;
		filePath = savePath;
		init(context);
	}

	/**
	 * When an entry for the same id already exists, its updates are stopped before it is replaced,
	 * so the old object stops polling before the new one starts. The new task's updates start at
	 * once.
	 */
	private void addToMapList(DownLoadTask task) {
		try {
			DebugUtil.debugInfo(TAG, TAG + "/addToMapList");
			if (downMap != null && task != null) {
				if (downMap.containsKey(task.downid)) {
					DownLoadTask old_task = downMap.get(task.downid);
					if (old_task != null) {
						old_task.stopUpdate();
					}
				}
				downMap.put(task.downid, task);
				task.startUpdate();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when the file exists and PackageManager can parse it as an archive; a
	 * missing name, a missing file, a parse failure or an exception all give false, and the
	 * finally block logs each false result.
	 */
	public static boolean checkApkFileIsAll(DownLoadTask task, Context context) {
		boolean isall = false;
		try {
			if (task == null || task.fileName == null
					|| task.fileName.length() == 0) {
				return false;
			}

			File file = new File(task.fileName);
			if (!file.exists()) {
				return false;
			}
			PackageInfo info = context.getPackageManager()
					.getPackageArchiveInfo(task.fileName,
							PackageManager.GET_ACTIVITIES);
			if (info != null)
				isall = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!isall) {
				DebugUtil
						.debugInfo(TAG, "DownLoadManagerPro checkApkFileIsAll 解析apk失败");
			}
		}
		return isall;
	}

	/**
	 * Same check as the static form, but the task comes from downMap; an id that is not in the map
	 * gives false without reading the database.
	 */
	public boolean checkApkFileIsAll(long downid) {
		boolean isall = false;
		try {
			DownLoadTask task = downMap.get(downid);
			if (task == null || task.fileName == null
					|| task.fileName.length() == 0) {
				return false;
			}

			File file = new File(task.fileName);
			if (!file.exists()) {
				return false;
			}
			PackageInfo info = mContext.getPackageManager()
					.getPackageArchiveInfo(task.fileName,
							PackageManager.GET_ACTIVITIES);
			if (info != null)
				isall = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!isall) {
				DebugUtil
						.debugInfo(TAG, TAG + "/checkApkFileIsAll 解析apk失败");
			}
		}
		return isall;
	}

	/**
	 * 校验下载记录，已完成但文件不存在(apk且未安装)时删除记录
	 * 
	 * @param context
	 * @param task
	 * @return 记录被删除时返回null
	 */
	public DownLoadTask checkDownloadTaskRecord(Context context, DownLoadTask task) {
		// A record is deleted only when it finished and its file is gone, and for an apk only when
		// its package is not installed. For example, a finished video whose file was deleted is
		// removed, but a finished apk whose app is installed is kept. A null task throws in the
		// log call; the exception is caught and null is returned.
		try {
			Logger.e(TAG, "checkDownloadTaskRecord task.downid=" + task.downid);
			if (DownLoadTask.isSuccess(task.state) && !task.fileIsExists()
					&& ((task.isApkFile() && !NetUtil.isAppInstalled(context, task.gamepack))
							|| !task.isApkFile())) {
				Logger.e(TAG, "checkDownloadTaskRecord need reMoveDownLoadHistory id=" + task.downid);
				reMoveDownLoadHistory(task.downid);
				task = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return task;
	}

	/**
	 * 创建本地数据库
	 * 
	 * @param context
	 */
	private void createDataBase(Context context) {
		// The database file is downInfo.db3. If this fails, dbHelper stays null, every later
		// database method throws inside its own try, and that method returns its default value.
		try {
			Log.e("createDataBase", "createDataBase");
			dbHelper = new MyDownDBHelper(context, "downInfo.db3",
					null, db_version);
		} catch (Exception e) {
			Log.e("createDataBase", "Exception");
			e.printStackTrace();
		}
	}

	/**
	 * 过滤掉文件名命中的冒号
	 * 
	 * @param fileName
	 * @return
	 */
	private String filterFileName(String fileName) {
		// Replaces both the full-width and the ASCII colon with an underscore, so "Game: Two"
		// becomes "Game_ Two"; null or empty names come back unchanged.
		try {
			if (!TextUtils.isEmpty(fileName)) {
				fileName = fileName.replace("：", "_").replace(":", "_");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileName;
	}

	/**
	 * Takes the text from the last dot of the last path segment, dot included: ".../a.b.apk" gives
	 * ".apk". A segment with no dot, or a URI with no path, gives "". The query string is not part
	 * of the segment.
	 */
	private String getUrlExtension(Uri uri) {
		String name = uri.getLastPathSegment();
		if (name == null || name.lastIndexOf(".") < 0) {
			return "";
		}
		return name.substring(name.lastIndexOf("."));
	}

	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved first. With dir
	 * "/sdcard/x" and name "../y.apk", the target becomes "/sdcard/y.apk", which lacks the
	 * "/sdcard/x/" prefix, so the result is false. The trailing separator stops "/sdcard/xy" from
	 * matching the base "/sdcard/x". An IOException gives false.
	 */
	private boolean isInDirectory(String dir, String fileName) {
		try {
			String base = new File(dir).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			String target = new File(dir, fileName).getCanonicalPath();
			return target.startsWith(base);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Rewrites the static authority and both content URIs from the package name and then rebuilds
	 * the provider's URI matcher; the constructors call this before they create the
	 * DownloadManager.
	 */
	private void initContentProvider(Context context) {
		DebugUtil.debugInfo(TAG, TAG + "/initContentProvider");
		Downloads.AUTHORITY = context.getPackageName();
		Downloads.CONTENT_URI = Uri.parse("content://" + Downloads.AUTHORITY
				+ "/my_downloads");
		Downloads.ALL_DOWNLOADS_CONTENT_URI = Uri
				.parse("content://" + Downloads.AUTHORITY + "/all_downloads");
		DownloadProvider.initSuriMatcher();
	}

	/**
	 * Returns true for null, for "" and for strings made only of spaces, tabs, CR or LF; any other
	 * character, including other whitespace, counts as content.
	 */
	private boolean isEmpty(String str) {
		try {
			if (str == null || "".equals(str)) {
				return true;
			}
			for (int i = 0; i < str.length(); i++) {
				char c = str.charAt(i);
				if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * True only when the user preference is on and StorageUtils reports mounted storage with more
	 * than one external cache directory.
	 */
	public static boolean isUsedExternalSpace(Context context) {
		return PrefUtils.getBoolean(context,
				DownloadManagerPro.DOWNLOAD_PATH_USE_EXTERNAL,
				DownloadManagerPro.DEFAULT_DOWNLOAD_PATH_USE_EXTERNAL)
				&& StorageUtils.externalMount(context);
	}

	/**
	 * Writes one row with isDelete "0" and returns the new row id, or -1 on any exception; the
	 * database is closed after each call. The add methods treat a result <= 0 as failure and undo
	 * the enqueue.
	 */
	private long insert(DownLoadTask object) {
		SQLiteDatabase sqld = null;
		try {

			sqld = dbHelper.getReadableDatabase();
			/** 开始插入数据  **/
			ContentValues values = new ContentValues();
			values.put("downid", object.downid);
			values.put("gamename", object.gamename);
			values.put("pack", object.pack);
			values.put("realapkpack", object.gamepack);
			values.put("icourl", object.icon);
			values.put("downurl", object.downUrl);
			values.put("savefile", object.fileName);
			values.put("gamesize", object.gameSize);
			values.put("downstate", object.state);
			values.put("isDelete", "0");
			values.put("download_type", object.down_type);

			return sqld.insert(gameinfo_table, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sqld != null) {
				sqld.close();
			}
		}
		return -1;
	}

	/**
	 * Only running and pending count as downloading; paused, failed and every other status give
	 * false.
	 */
	private boolean isDownLoading(int status) {
		if (status == DownloadManager.STATUS_SUCCESSFUL) {
			return false;
		} else if (status == DownloadManager.STATUS_RUNNING
				|| status == DownloadManager.STATUS_PENDING)
			return true;
		return false;
	}

	/**
	 * Only failed and paused count as not complete; running and pending give false here.
	 */
	private boolean isNotComplete(int status) {
		if (status == DownloadManager.STATUS_SUCCESSFUL) {
			return false;
		} else if (status == DownloadManager.STATUS_FAILED
				|| status == DownloadManager.STATUS_PAUSED)
			return true;
		return false;
	}

	/**
	 * Reads one game_download row into task, then overlays progress, downedSize and gameSize from
	 * the provider. task.state keeps the stored downstate. The provider status is only returned.
	 * With no provider row bytesAndStatus is {-1, -1, 0}: progress "0%", downedSize -1, gameSize
	 * unchanged, status 0.
	 */
	private int readDataFromCursor(DownLoadTask task, Cursor c) {
		// downid, downstate and download_type are parsed as numbers, so a null or non-numeric
		// value throws NumberFormatException and ends the caller's cursor loop through its catch.
		task.downid = Long.parseLong(c.getString(c
				.getColumnIndex("downid")));
		task.pack = c
				.getString(c.getColumnIndex("pack"));

		task.gamepack = c.getString(c
				.getColumnIndex("realapkpack"));

		task.gamename = c.getString(c
				.getColumnIndex("gamename"));
		task.icon = c
				.getString(c.getColumnIndex("icourl"));
		task.downUrl = c.getString(c
				.getColumnIndex("downurl"));
		task.fileName = c
				.getString(c
						.getColumnIndex("savefile"));
		task.gameSize = c.getString(c
				.getColumnIndex("gamesize"));

		task.state = Integer.parseInt(c.getString(c
				.getColumnIndex("downstate")));

		task.down_type = Integer.parseInt(c.getString(c
				.getColumnIndex("download_type")));
		int status = 0;
		long[] bytesAndStatus = getBytesAndStatus(task.downid);
		status = (int) bytesAndStatus[2];

		Logger.e(TAG, "DownLoadManagerPro readDataFromCursor" + " downid="
				+ task.downid + ",状态" + status);

		// For example, 512 bytes of 2048 gives "25%".
		task.progress = getProgressPercent(bytesAndStatus[0], bytesAndStatus[1]);
		task.downedSize = bytesAndStatus[0];
		// The stored size string is replaced only when the provider knows the total; an unknown
		// total of -1 keeps the value from the table.
		if (bytesAndStatus[1] > 0) {
			task.gameSize = bytesAndStatus[1] + "";
		}

		return status;
	}

	/**
	 * 从数据库中删除下载数据
	 * 
	 * @param id
	 *            下载id
	 * @return
	 */
	private int removeFromDownloadDB(long id) {
		// Removes the download from the provider, not from the local table; reMove uses the
		// returned count to decide whether to commit its soft delete.
		Logger.e(TAG, "removeFromDownloadDB");
		return downloadManager.remove(id);
	}

	/**
	 * Stops the task's updates before dropping it, so the removed object stops polling; an id that
	 * is not in the map is only logged.
	 */
	private void removeFromList(long id) {
		try {

			if (downMap.containsKey(id)) {
				DownLoadTask task = downMap.get(id);
				task.stopUpdate();
				downMap.remove(id);
			} else {
				DebugUtil.debugInfo(TAG, TAG + "/removeFromList:下载队列中不存在该列");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When starting, tasks that are already updating are skipped so none is started twice; when
	 * stopping, every task is stopped. Null values are skipped.
	 */
	private void setUpdate(boolean isStartUpdate) {
		try {
			for (Map.Entry<Long, DownLoadTask> entry : downMap.entrySet()) {
				DownLoadTask task = entry.getValue();
				if (task == null) {
					continue;
				}

				if (isStartUpdate) {
					if (!task.isUpdating()) {
						task.startUpdate();
					}
				} else {
					task.stopUpdate();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a new Intent each time and keeps it in downService, so exit stops the same service
	 * component.
	 */
	private void startDownloadService() {
		try {
			downService = new Intent();
			downService.setClass(mContext, MyDownloadService.class);
			mContext.startService(downService);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For an id missing from the map, for GAME_TYPE and FUZHU_TYPE tasks and for apk files, the
	 * package name is read from the downloaded archive; in every other case, or when parsing
	 * fails, realapkpack is written as "". Returns the number of rows changed, or -1 on an
	 * exception.
	 */
	private int updateStatus(long downid, int status) {
		SQLiteDatabase sqlteDB = null;
		int changeRows = 0;
		try {
			DownLoadTask task = getDownLoadTaskByDownIdFromMap(downid);

			String realapkpack = "";
			if (task == null
					|| (task != null && task.down_type == DownLoadTask.DownLoad_Type.GAME_TYPE
							.getValue())
					|| (task != null && task.down_type == DownLoadTask.DownLoad_Type.FUZHU_TYPE
							.getValue()) || (task != null && task.isApkFile())) {
				try {
					String realpack = getApkFilePack(downid);
					if (realpack != null) {
						realapkpack = realpack;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			sqlteDB = dbHelper.getReadableDatabase();
			ContentValues values = new ContentValues();
			values.put("downstate", status);
			values.put("realapkpack", realapkpack);
			String whereClause = "downid=?";
			String[] whereArgs = { String.valueOf(downid) };
			changeRows = sqlteDB.update(gameinfo_table, values, whereClause,
					whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			// The callback runs in finally, so the UI hears about the id on both the success and
			// the exception path, before the database is closed.
			if (uiCallBack != null) {
				uiCallBack.downloadCompleteUpdateUI(downid);
			}
			if (sqlteDB != null) {
				sqlteDB.close();
			}
		}
		return changeRows;
	}

	/**
	 * 添加下载任务
	 * 
	 * @param gamename
	 * @param pack
	 * @param icon
	 * @param downUrl
	 * @param gameSize
	 * @param type
	 * @return
	 */
	public long addDownloadTask(final String gamename, final String pack,
			final String icon, final String downUrl, String gameSize,
			DownLoadTask.DownLoad_Type type) {
		// Returns the local row id from insert, not the download id. Returns -1 for a rejected
		// name, a failed enqueue or an exception. When the insert fails, the download and map
		// entry are removed and the insert result (<= 0) is returned.
		long insertRows = -1;
		try {
			final DownLoadTask task = new DownLoadTask(this.mContext);
			task.gamename = gamename;
			task.pack = pack;
			task.gamepack = "";
			task.icon = icon;
			task.downUrl = downUrl;
			task.gameSize = gameSize;
			Uri srcUri = Uri.parse(downUrl);

			DownloadManager.Request request = new DownloadManager.Request(srcUri);

			String fileName = "";
			// GAME_TYPE files are named from the package, "_", pack and the URL extension, e.g. a
			// package "com.app", pack "g1" and URL ".../x.apk" give "com.app_g1.apk"; other types
			// use the game name with its colons replaced, plus the extension.
			if (type.getValue() == DownLoadTask.DownLoad_Type.GAME_TYPE
					.getValue()) {
				fileName += mContext.getPackageName() + "_" + pack;
				fileName += getUrlExtension(srcUri);
			} else {
				fileName += filterFileName(gamename);
				fileName += getUrlExtension(srcUri);
			}
			task.down_type = type.getValue();
			// isInDirectory rejects names that resolve outside root/filePath, for example a game
			// name that contains "../".
			if (TextUtils.isEmpty(fileName)
					|| !isInDirectory(root + File.separator + filePath, fileName)) {
				return -1;
			}
			task.fileName = root + File.separator + filePath + File.separator
					+ fileName;

			Uri uri = getDestinationFromBase(root + File.separator + filePath,
					fileName);
			request.setDestinationUri(uri);

			// An existing file at the target path is deleted first, so a stale file cannot be
			// mistaken for the result of this download.
			if (task.fileIsExists()) {
				File file = new File(task.fileName);
				file.delete();
			}

			request.setShowRunningNotification(false);
			// enqueue returns the provider's download id; any id <= 0 counts as failure.
			task.downid = downloadManager.enqueue(request); // 获得下载的id
			if (task.downid <= 0) {
				if (task != null) {
					downloadManager.remove(task.downid);
				}
				return -1;
			}
			// The task goes into the map without starting its updates, unlike addToMapList; if the
			// row insert fails, it is taken back out together with the provider download.
			downMap.put(task.downid, task);
			insertRows = insert(task);
			if (insertRows <= 0) {
				if (task != null) {
					downloadManager.remove(task.downid);
					downMap.remove(task.downid);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return insertRows;
	}

	/**
	 * The caller's file name is used as given, with no colon replacement and no extension added.
	 * Returns the stored task, or null on any failure after undoing the enqueue.
	 */
	public DownLoadTask addDownloadTask_Task(final String gamename,
			final String pack, final String icon, final String downUrl,
			String gameSize, DownLoadTask.DownLoad_Type type, String filename) {
		DownLoadTask task = null;
		try {
			task = new DownLoadTask(this.mContext);
			task.gamename = gamename;
			task.pack = pack;
			task.gamepack = "";
			task.icon = icon;
			task.downUrl = downUrl;
			task.gameSize = gameSize;
			Uri srcUri = Uri.parse(downUrl);

			DownloadManager.Request request = new DownloadManager.Request(srcUri);

			String fileName = filename;
			task.down_type = type.getValue();

			if (TextUtils.isEmpty(fileName)
					|| !isInDirectory(root + File.separator + filePath, fileName)) {
				return null;
			}
			task.fileName = root + File.separator + filePath + File.separator
					+ fileName;

			Uri uri = getDestinationFromBase(root + File.separator + filePath,
					fileName);
			request.setDestinationUri(uri);
			Log.e("新建下载", "fileName=" + task.fileName);
			File file = new File(task.fileName);
			if (file.exists()) {
				file.delete();
			}

			request.setShowRunningNotification(false);
			task.downid = downloadManager.enqueue(request); // 获得下载的id
			// -1 is logged on its own, but every id <= 0 takes the null return below.
			if (task.downid == -1) {
				Log.e("addDownloadTask_Task", "downid=-1");
			}
			if (task.downid <= 0) {
				if (task != null) {
					downloadManager.remove(task.downid);
				}
				return null;
			}

			// The task is mapped but not updating; startUpdateById or setProgressUpdateListener
			// starts its polling.
			downMap.put(task.downid, task);
			long rows = insert(task); // 插入某一条记录

			if (rows > 0) {
				DebugUtil.debugInfo(TAG, TAG + "/addDownloadTask_Task:下载id="
						+ task.downid);
			} else {
				if (task != null) {
					downloadManager.remove(task.downid);
					downMap.remove(task.downid);
				}
				task = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			task = null;
		}
		return task;
	}

	/**
	 * 分享视频下载
	 * 
	 * @param gamename
	 * @param pack
	 * @param icon
	 * @param downUrl
	 * @param gameSize
	 * @param type
	 * @param videoid
	 * @return
	 */
	public DownLoadTask addShareVideoDownloadTask(final String gamename,
			final String pack, final String icon, final String downUrl,
			String gameSize, String type, String videoid) {
		DownLoadTask task = null;
		try {
			task = new DownLoadTask(this.mContext);
			task.gamename = gamename;
			task.pack = pack;
			task.gamepack = "";
			task.icon = icon;
			task.downUrl = downUrl;
			task.gameSize = gameSize;
			Uri srcUri = Uri.parse(downUrl);

			DownloadManager.Request request = new DownloadManager.Request(srcUri);
			String fileName = "";

			// The name is the filtered title, "_", the video id and ".lgvr"; e.g. "Clip:1" with id
			// "42" gives "Clip_1_42.lgvr". The task type is always VIDEO_TYPE_SHARE.
			fileName = filterFileName(gamename) + "_" + videoid + ".lgvr";

			Log.e("fileName", fileName);

			task.down_type = DownLoadTask.DownLoad_Type.VIDEO_TYPE_SHARE
					.getValue();

			if (TextUtils.isEmpty(fileName)
					|| !isInDirectory(root + File.separator + filePath, fileName)) {
				return null;
			}
			task.fileName = root + File.separator + filePath + File.separator
					+ fileName;

			Uri uri = getDestinationFromBase(root + File.separator + filePath,
					fileName);
			request.setDestinationUri(uri);
			File file = new File(task.fileName);
			if (file.exists()) {
				file.delete();
			}

			request.setShowRunningNotification(false);
			task.downid = downloadManager.enqueue(request); // 获得下载的id
			if (task.downid == -1) {
				Log.e("addDownloadTask_Task", "downid=-1");
			}
			if (task.downid <= 0) {
				if (task != null) {
					downloadManager.remove(task.downid);
				}
				return null;
			}

			downMap.put(task.downid, task);
			long rows = insert(task); // 插入某一条记录

			if (rows > 0) {
				DebugUtil.debugInfo(TAG, TAG + "/addDownloadTask_Task:下载id="
						+ task.downid);
			} else {
				if (task != null) {
					downloadManager.remove(task.downid);
					downMap.remove(task.downid);
				}
				task = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			task = null;
		}
		return task;
	}

	/**
	 * 创建文件存放目录
	 * 
	 * @return
	 */
	public void makeDir() {
		try {
			// getStoragePath runs before the File is built because the directory path depends on
			// root.
			if (isEmpty(this.filePath)) {// 如果没有设置保存路径，那么就用默认的，否则就用设置的
				this.filePath = localPath;
			}
			getStoragePath();

			mContext.getExternalFilesDir(null);
			File file;
			file = new File(root + File.separator + filePath);
			// mkdirs also creates missing parent folders, e.g. both "<package>" and
			// "<package>/download" on first use.
			if (!(file.exists() && file.isDirectory())) {
				file.mkdirs();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 视频下载
	 * 
	 * @param gamename
	 * @param pack
	 * @param icon
	 * @param downUrl
	 * @param gameSize
	 * @param videoid
	 * @return
	 */
	public DownLoadTask addVideoDownloadTask(final String gamename,
			final String pack, final String icon, final String downUrl,
			String gameSize, String videoid) {
		DownLoadTask task = null;
		try {
			task = new DownLoadTask(this.mContext);
			task.gamename = gamename;
			task.pack = pack;
			task.gamepack = "";
			task.icon = icon;
			task.downUrl = downUrl;
			task.gameSize = gameSize;
			Uri srcUri = Uri.parse(downUrl);

			DownloadManager.Request request = new DownloadManager.Request(srcUri);
			String fileName = "";

			// Same naming as the share method, e.g. "Clip:1" with id "42" gives "Clip_1_42.lgvr",
			// but the task type is VIDEO_TYPE.
			fileName = filterFileName(gamename) + "_" + videoid + ".lgvr";

			Log.e("fileName", fileName);

			task.down_type = DownLoadTask.DownLoad_Type.VIDEO_TYPE.getValue();

			if (TextUtils.isEmpty(fileName)
					|| !isInDirectory(root + File.separator + filePath, fileName)) {
				return null;
			}
			task.fileName = root + File.separator + filePath + File.separator
					+ fileName;

			Uri uri = getDestinationFromBase(root + File.separator + filePath,
					fileName);
			request.setDestinationUri(uri);
			File file = new File(task.fileName);
			if (file.exists()) {
				file.delete();
			}

			request.setShowRunningNotification(false);
			task.downid = downloadManager.enqueue(request); // 获得下载的id
			if (task.downid == -1) {
				Log.e("addDownloadTask_Task", "downid=-1");
			}
			if (task.downid <= 0) {
				if (task != null) {
					downloadManager.remove(task.downid);
				}
				return null;
			}

			downMap.put(task.downid, task);
			long rows = insert(task); // 插入某一条记录

			if (rows > 0) {
				DebugUtil.debugInfo(TAG, TAG + "/addDownloadTask_Task:下载id="
						+ task.downid);
			} else {
				if (task != null) {
					downloadManager.remove(task.downid);
					downMap.remove(task.downid);
				}
				task = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			task = null;
		}
		return task;
	}

	/**
	 * 清空内存缓存
	 */
	public void clearDownLoadList() {
		// Drops the map entries without stopping their updates; exit stops each task itself before
		// calling this.
		try {
			DebugUtil.debugInfo(TAG, TAG + "/clearDownLoadList");

			if (downMap != null) {
				downMap.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Order matters: the static instance is cleared first so the static getters return null, then
	 * the database helper is closed, each task is stopped and those whose in-memory state is
	 * running or pending are paused, then the service is stopped, the handler is drained and its
	 * thread quits. The pause decision uses task.state, not a fresh provider status.
	 */
	public void exit() {
		try {
			instance = null;
			if (dbHelper != null) {
				dbHelper.close();
			}
			Logger.e(TAG, "exit downMap.size()=" + downMap.size());
			if (downMap != null && downMap.size() > 0) {
				for (Map.Entry<Long, DownLoadTask> entry : downMap.entrySet()) {
					DownLoadTask downLoadTask = entry.getValue();
					downLoadTask.stopUpdate();// 停止更新线程
					int state = downLoadTask.state;
					if (state == DownloadManager.STATUS_RUNNING
							|| state == DownloadManager.STATUS_PENDING) {
						pauseDownload(downLoadTask.downid);

					}
				}

				clearDownLoadList();
			}
			if (downService != null) {
				Logger.e(TAG, "下载服务关闭");
				mContext.stopService(downService); // 关闭服务
			}
			if (downloadUpdateHander != null) {
				downloadUpdateHander.removeCallbacksAndMessages(null);
				downloadUpdateHander = null;
			}

			if (downloadUpdateHandlerThread != null) {
				downloadUpdateHandlerThread.quit();
				downloadUpdateHandlerThread = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Side effect: a parsed package name is also stored in task.gamepack. Returns null for an
	 * unmapped id, a missing file or an archive that cannot be parsed.
	 */
	private String getApkFilePack(long downid) {
		String packagename = null;
		try {
			DownLoadTask task = downMap.get(downid);
			if (task == null || task.fileName == null
					|| task.fileName.length() == 0) {
				return null;
			}

			File file = new File(task.fileName);
			if (!file.exists()) {
				return null;
			}

			PackageInfo info = mContext.getPackageManager()
					.getPackageArchiveInfo(task.fileName,
							PackageManager.GET_ACTIVITIES);
			if (info != null) {
				packagename = info.packageName;
				task.gamepack = packagename;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return packagename;
	}

	/**
	 * For example, 1572864 gives "1.5M", 2048 gives "2K" and 500 gives "500B"; zero or negative
	 * sizes give "0M".
	 */
	public static CharSequence getAppSize(long size) {
		String result = "";
		if (size <= 0) {
			return "0M";
		}
		if (size >= MB_2_BYTE) {
			result = new StringBuilder(16)
					.append(DOUBLE_DECIMAL_FORMAT.format((double) size
							/ MB_2_BYTE)).append("M").toString();

		} else if (size >= KB_2_BYTE) {
			result = new StringBuilder(16)
					.append(DOUBLE_DECIMAL_FORMAT.format((double) size
							/ KB_2_BYTE)).append("K").toString();
		} else {
			result = new StringBuilder().append(size).append("B").toString();
		}
		return result;
	}

	/**
	 * Builds a file URI for dir and appends the name as one path segment; a null name throws
	 * NullPointerException.
	 */
	private Uri getDestinationFromBase(String dir, String fileName) {
		if (fileName == null) {
			DebugUtil
					.debugInfo(TAG,
							"DownloadManager setDestinationFromBase: "
									+ "download filename is null");
			throw new NullPointerException("subPath cannot be null");
		}

		return Uri.withAppendedPath(Uri.fromFile(new File(dir)), fileName);
	}

	/**
	 * 通过下载id获取下载对象
	 * 
	 * @param id
	 * @return
	 */
	private DownLoadTask getDownLoadTaskPackById(long id) {
		// Checks the map first. From the database it fills only pack, gamename and down_type,
		// which is what sendError needs; if several rows match, the last one wins, and no row
		// gives null. Tasks read here are not added to the map.
		DownLoadTask task = null;
		SQLiteDatabase sqlteDB = null;
		Cursor c = null;
		try {

			task = downMap.get(id);
			if (null != task) {
				DebugUtil.debugInfo(TAG, "task in map");
				return task;
			}
			sqlteDB = dbHelper.getReadableDatabase();
			String selection = "downid=? and isDelete = 0";
			String[] selectionArgs = { id + "" };
			c = sqlteDB.query(gameinfo_table, null, selection, selectionArgs, null, null,
					null);
			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					task = new DownLoadTask(this.mContext);
					DebugUtil.debugInfo(TAG, "getDownLoadTaskPackById： id="
							+ c.getString(c
									.getColumnIndex("downid")));
					task.pack = c.getString(c
							.getColumnIndex("pack"));
					task.gamename = c.getString(c
							.getColumnIndex("gamename"));

					task.down_type = Integer.parseInt(c.getString(c
							.getColumnIndex("download_type")));
					c.moveToNext();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			task = null;
		} finally {
			if (c != null) {
				c.close();
			}
			if (sqlteDB != null) {
				sqlteDB.close();
			}
		}
		return task;
	}

	/**
	 * Returns null before any instance is built and after exit clears the instance.
	 */
	public static Handler getDownloadUpdateHandler() {
		if (instance != null) {
			return instance.downloadUpdateHander;
		}
		return null;
	}

	public static DownloadManagerPro getInstance() {
		return instance;
	}

	/**
	 * Returns -1 when the provider has no row for the id. There is no catch, so exceptions from
	 * the query reach the caller.
	 */
	private int getInt(long id, String column) {
		DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
		Cursor cursor = null;
		try {
			cursor = downloadManager.query(query);
			if (cursor != null && cursor.moveToFirst()) {

				return cursor.getInt(cursor.getColumnIndex(column));

			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return -1;
	}

	/**
	 * The percentage is truncated, not rounded: 999 of 1000 gives "99%". A current size above the
	 * total gives "100%", and any non-positive input gives "0%".
	 */
	public static String getProgressPercent(long currentSize, long totalSize) {
		int hasDownloadPoint = 0;

		if (currentSize > 0 && totalSize > 0) {

			if (currentSize > totalSize) {
				hasDownloadPoint = 100;
			} else {
				hasDownloadPoint = ((int) ((double) currentSize
						/ (double) totalSize * 100));
			}

		}
		return new StringBuilder(16).append(hasDownloadPoint)
				.append("%").toString();
	}

	/**
	 * Calls StorageManager.getVolumeList and StorageVolume's getPath and isRemovable by
	 * reflection. The first volume whose removability matches decides the result: its path if it
	 * is an existing writable directory, otherwise null, without trying later volumes. Reflection
	 * failures and no match also give null.
	 */
	public static String getStoragePath(Context mContext, boolean is_removale) {

		// 使用getSystemService(String)检索一个StorageManager用于访问系统存储功能。
		StorageManager mStorageManager = (StorageManager) mContext
				.getSystemService(Context.STORAGE_SERVICE);
		Class<?> storageVolumeClazz = null;
		try {
			storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
			Method getVolumeList = mStorageManager.getClass().getMethod(
					"getVolumeList");
			Method getPath = storageVolumeClazz.getMethod("getPath");
			Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
			Object result = getVolumeList.invoke(mStorageManager);

			final int length = Array.getLength(result);
			for (int i = 0; i < length; i++) {
				Object storageVolumeElement = Array.get(result, i);
				String path = (String) getPath.invoke(storageVolumeElement);
				boolean removable = (Boolean) isRemovable
						.invoke(storageVolumeElement);
				if (is_removale == removable) {
					File sub = new File(path);
					if (!sub.exists() || !sub.isDirectory() || !sub.canWrite()) {
						return null;
					} else {
						return path;
					}
				}
			}

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns null when the provider has no row for the id; as in getInt, exceptions from the
	 * query are not caught here.
	 */
	private String getString(long id, String column) {
		DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
		Cursor cursor = null;
		try {
			cursor = downloadManager.query(query);
			if (cursor != null && cursor.moveToFirst()) {

				return cursor.getString(cursor.getColumnIndex(column));

			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Returns null before any instance exists and after exit.
	 */
	public static Handler getUiHandler() {
		if (instance != null) {
			return instance.uiHandler;
		}
		return null;
	}

	/**
	 * True only when the primary external storage state is MEDIA_MOUNTED; a read-only mount gives
	 * false.
	 */
	public static boolean hasSdcard() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The handlers come first, and localPath is set before makeDir because makeDir falls back to
	 * it; the database is then created and the service started. Everything sits in one try, so an
	 * exception skips all later steps.
	 */
	public void init(Context context) {
		try {
			DebugUtil.debugInfo(TAG, TAG + "/init 初始化");
			uiHandler = new MyHandler();

			if (USE_ONE_THREAD_UPDATE_DOWNLOAD) {
				downloadUpdateHandlerThread = new HandlerThread(
						"DownloadUpdateHandler");
				downloadUpdateHandlerThread.start();
				downloadUpdateHander = new DownloadUpdateHandler(
						downloadUpdateHandlerThread.getLooper());
			}

			/** 获取本地文件路径 **/
			// Relative to root, like a save path given to the constructor: every task path is
			// root + "/" + filePath.
			localPath = context.getPackageName() + File.separator + "download";
			makeDir();
			createDataBase(context);
			startDownloadService();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the wifi-only preference can block a download, and then only while a connected non-wifi
	 * network is active; with no connection at all this returns true.
	 */
	public boolean isAllowDownload() {
		boolean isAllow = true;
		if (PrefUtils.getBoolean(mContext,
				DownloadManagerPro.DOWNLOAD_IN_WIFI,
				DownloadManagerPro.DEFAULT_DOWNLOAD_IN_WIFI)) { // 仅在wifi下下载
			if (isNetworkConnected(mContext)) {
				if (!isWifiConnected(mContext)) {
					isAllow = false;
				}
			} else {
				isAllow = true;
			}
		}

		return isAllow;
	}

	/**
	 * False when there is no active network.
	 */
	private boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		if (networkinfo != null) {
			return networkinfo.isConnected();
		}
		return false;
	}

	/**
	 * Checks only the type of the active network, not whether it is connected; no active network
	 * gives false.
	 */
	private boolean isWifiConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		if (networkinfo != null) {
			if (networkinfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return true;
			}

		}

		return false;
	}

	/**
	 * Pauses every mapped task one call at a time, whatever its state.
	 */
	public void pauseAllTask() {
		try {
			if (downMap != null && downMap.size() > 0) {
				Iterator<Map.Entry<Long, DownLoadTask>> iterator = downMap
						.entrySet().iterator();
				while (iterator.hasNext()) {
					DownLoadTask task = iterator.next().getValue();
					pauseDownload(task.downid);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 暂停下载
	 * 
	 * @param ids
	 * @return
	 */
	public int pauseDownload(long... ids) {
		// Forwards the ids to the provider and returns its result unchanged.
		return downloadManager.pauseDownload(ids);
	}

	/**
	 * 删除下载
	 * 
	 * @param id
	 * @return 删除成功返回1，否则返回0
	 */
	public int reMove(long id) {

		// Soft delete: isDelete becomes 1 inside a transaction, which is committed only when the
		// provider removal also reports more than zero rows; otherwise endTransaction rolls the
		// flag back. The kept row lets finished downloads still appear in
		// getCompletionTaskContainsDeleted and in the pack and icon lookups.
		SQLiteDatabase sqlteDB = null;
		int result = 0;
		try {
			sqlteDB = dbHelper.getReadableDatabase();
			sqlteDB.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("isDelete", "1");
			String whereClause = "downid=?";
			String[] whereArgs = { String.valueOf(id) };
			int changeRows = sqlteDB.update(gameinfo_table, values, whereClause,
					whereArgs);
			if (changeRows > 0) {
				if (removeFromDownloadDB(id) > 0) {
					sqlteDB.setTransactionSuccessful();
					removeFromList(id);

					DebugUtil.debugInfo(TAG, TAG + "/reMove, 删除成功id=" + id);
					result = 1;
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sqlteDB != null) {
				sqlteDB.endTransaction();
				sqlteDB.close();
			}
		}
		return result;

	}

	/**
	 * 删除下载记录
	 * 
	 * @param id
	 * @return
	 */
	public int reMoveDownLoadHistory(long id) {
		// Hard delete: the row is removed, then the provider download and the map entry are
		// removed even when no row matched. Returns the number of local rows deleted.
		Logger.e(TAG, "reMoveDownLoadHistory");
		SQLiteDatabase sqlteDB = null;
		int changeRows = 0;
		try {
			sqlteDB = dbHelper.getReadableDatabase();

			changeRows = sqlteDB.delete(gameinfo_table, "downid=?",
					new String[] { String.valueOf(id) });
			removeFromDownloadDB(id);
			removeFromList(id);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sqlteDB != null) {
				sqlteDB.close();
			}
		}
		return changeRows;

	}

	/**
	 * Restarts the download in the provider and then restarts the task's polling; a null task
	 * throws after the restart was requested, the exception is caught and the provider's result is
	 * still returned.
	 */
	public int reStartDownload(long id, DownLoadTask task) {
		int result = 0;
		try {
			result = downloadManager.restartDownload(id);
			task.startUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 恢复下载
	 * 
	 * @param ids
	 * @return
	 */
	public int resumeDownload(DownLoadTask task, long... ids) {
		// Same pattern as reStartDownload: resume in the provider, then start task polling; a null
		// task's exception is caught and the provider's result kept.
		int result = 0;
		try {
			result = downloadManager.resumeDownload(ids);
			task.startUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * errorNo is converted with DownloadManager.getErrorCode before it is reported with the task's
	 * pack; an id found neither in the map nor in the table sends nothing.
	 */
	public void sendError(int errorNo, long id) {
		try {
			DownLoadTask task = getDownLoadTaskPackById(id);
			if (task != null) {
				DownLoadTask.sendFailReason(task.pack,
						(int) DownloadManager.getErrorCode(errorNo));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setDownLoadCompleteCallback(
			DownLoadCompleteUpdateUiInterface call) {
		// Replaces any earlier callback; passing null turns the notifications off.
		uiCallBack = call;
	}

	/**
	 * 设置进度条回调
	 * 
	 * @param progressCall
	 */
	public void setProgressUpdateListener(
			DownLoadUpdateProgressInterface progressCall) {
		// Registering also starts updates for every mapped task that is not already updating, so
		// progress messages begin for existing downloads.
		System.out.println("注册下载进度回调");
		this.updateProgressListener = progressCall;
		setUpdate(true);

	}

	/**
	 * 移除下载进度回调
	 */
	public void setProgressUpdateListenerCancel() {
		// Clearing the listener stops every mapped task's updates as well.
		this.updateProgressListener = null;
		setUpdate(false);
	}

	/**
	 * 设置保存路径
	 * 
	 * @param path
	 */
	public void setSaveFilePath(String path) {
		// Affects only later add calls and makeDir; the directory is not created here.
		this.filePath = path;
	}

	/**
	 * 开始刷新
	 * 
	 * @param downid
	 */
	public void startUpdateById(long downid) {
		// Unmapped ids are ignored.
		try {
			if (downMap != null) {
				DownLoadTask task = downMap.get(downid);
				if (task != null) {
					task.startUpdate();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 停止刷新
	 * 
	 * @param downid
	 */
	public void stopUpdateById(long downid) {
		// Unmapped ids are ignored.
		try {
			if (downMap != null) {
				DownLoadTask task = downMap.get(downid);
				if (task != null) {
					task.stopUpdate();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Public wrapper; the same realapkpack refresh and callback apply.
	 */
	public int updateDBStatus(long id, int status) {
		return updateStatus(id, status);
	}

	/**
	 * 更新真实apk包名
	 * 
	 * @param id
	 * @param realPack
	 * @return
	 */
	public int updateRealPack(long id, String realPack) {
		// Writes only realapkpack; returns the number of rows changed, or -1 on an exception.
		SQLiteDatabase sqlteDB = null;
		int changeRows = -1;
		try {
			sqlteDB = dbHelper.getReadableDatabase();
			ContentValues values = new ContentValues();
			values.put("realapkpack", realPack);
			String whereClause = "downid=?";
			String[] whereArgs = { String.valueOf(id) };
			changeRows = sqlteDB.update(gameinfo_table, values, whereClause,
					whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sqlteDB != null)
				sqlteDB.close();
		}
		return changeRows;
	}

	/**
	 * Returns bytes so far and total bytes, with -1 in each place the provider does not know.
	 */
	public long[] getDownloadBytes(long id) {
		long[] bytesAndStatus = getBytesAndStatus(id);
		long[] bytes = new long[2];
		bytes[0] = bytesAndStatus[0];
		bytes[1] = bytesAndStatus[1];
		return bytes;
	}

	public String getDownloadRoot() {
		return root;
	}

	/**
	 * getErrorCode, getPausedReason and getReason all read the same "reason" column; -1 when the
	 * id has no provider row.
	 */
	public int getErrorCode(long id) {
		return getInt(id, "reason");
	}

	public int getPausedReason(long id) {
		return getInt(id, "reason");
	}

	public int getReason(long id) {
		return getInt(id, "reason");
	}

	/**
	 * Provider status, or -1 when the id has no provider row.
	 */
	public int getStatusById(long id) {
		return getInt(id, "status");
	}

	/**
	 * 用反射获取,内置SD卡、外置SD卡路径
	 * 
	 * @param is_removale
	 *            是否是可移除的
	 * @return
	 */
	public String getStoragePath(boolean is_removale) {
		// Turns the static method's null into "".
		String path = getStoragePath(mContext, is_removale);
		if (TextUtils.isEmpty(path)) {
			return "";
		}
		return path;
	}

	/**
	 * Uses the removable volume when external storage is enabled and present, and the
	 * non-removable one otherwise. An empty result or an exception falls back to
	 * Environment.getExternalStorageDirectory.
	 */
	public void getStoragePath() {

		try {

			String path;
			if (isUsedExternalSpace(this.mContext)) {
				path = getStoragePath(mContext, true);
			} else {
				path = getStoragePath(mContext, false);
			}
			if (TextUtils.isEmpty(path)) {

				root = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
			} else {
				root = path;
			}
		} catch (Exception e) {
			e.printStackTrace();
			root = Environment.getExternalStorageDirectory().getAbsolutePath();
		}

	}

	/**
	 * Reads the provider's "uri" column; null when the id has no row.
	 */
	public String getUri(long id) {
		return getString(id, "uri");
	}

	/**
	 * 获取所有下载记录的个数
	 */
	public int getAllDownLoadNum() {
		// Counts every non-deleted row, whatever its type or status; 0 on error.
		SQLiteDatabase sqlteDB = null;
		Cursor c = null;
		int downloadNum = 0;
		try {
			sqlteDB = dbHelper.getReadableDatabase();
			c = sqlteDB.rawQuery(querysql, null);
			if (c != null) {
				downloadNum = c.getCount();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (sqlteDB != null) {
				sqlteDB.close();
			}
		}
		return downloadNum;
	}

	/**
	 * 获取下载中的任务 without pending
	 * 
	 * @param type
	 *            根据任务类型取出相关任务
	 * @return 出错时返回4
	 */
	public int getDownLoadingExecptPendingNum(int type) {
		// Counts only rows whose current provider status is running, so pending downloads are left
		// out and the stored state is ignored.
		SQLiteDatabase sqlteDB = null;
		Cursor c = null;
		int num = 0;
		try {
			DebugUtil.debugInfo(TAG,
					"DownLoadManagerPro getDownLoadingExecptPendingNum 查询下载个数");
			sqlteDB = dbHelper.getReadableDatabase();
			// For type 2 the query becomes "select * from game_download where isDelete = 0 and
			// download_type = 2"; a negative type leaves the base query unchanged.
			String sql = querysql + (type < 0 ? "" : (" and download_type = "))
					+ (type < 0 ? "" : type);
			c = sqlteDB.rawQuery(sql, null);
			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					long id = Long.parseLong(c.getString(c
							.getColumnIndex("downid")));

					int status = getStatusById(id);
					DebugUtil.debugInfo(TAG,
							"DownLoadManagerPro getDownLoadingExecptPendingNum status="
									+ status);
					if (status == DownloadManager.STATUS_RUNNING) {
						num = num + 1;
					}
					c.moveToNext();

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return 4;
		} finally {
			if (c != null) {
				c.close();
			}
			if (sqlteDB != null) {
				sqlteDB.close();
			}
		}
		return num;
	}

	/**
	 * 获取所有下载的对象
	 */
	public List<DownLoadTask> getAllDownLoadInfo() {

		// Every non-deleted row is read. A task counts as successful when either the stored state
		// or the provider says so, and otherwise takes the provider status. Each task then goes
		// through addToMapList, which replaces any map entry for that id, so objects handed out
		// earlier stop updating.
		List<DownLoadTask> task_list = new ArrayList<DownLoadTask>();
		SQLiteDatabase sqlteDB = null;
		Cursor c = null;
		try {
			sqlteDB = dbHelper.getReadableDatabase();
			c = sqlteDB.rawQuery(querysql, null);
			if (c != null) {
				DebugUtil.debugInfo(TAG,
						"DownLoadManagerPro getAllDownLoadInfo" + " 查询到数目:"
								+ c.getCount());
				c.moveToFirst();
				while (!c.isAfterLast()) {// 所有列表都获取
					DownLoadTask task = new DownLoadTask(this.mContext);
					final int status = readDataFromCursor(task, c);
					DebugUtil.debugInfo(TAG, "DownLoadManagerPro getAllDownLoadInfo" + " downid=" + task.downid + ",状态" + status);
                    if (task.state == DownloadManager.STATUS_SUCCESSFUL
                            || status == DownloadManager.STATUS_SUCCESSFUL) {
                        task.state = DownloadManager.STATUS_SUCCESSFUL;
                    } else {
                        task.state = status;
                    }
                    addToMapList(task);
					task_list.add(task);
					c.moveToNext();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (sqlteDB != null) {
				sqlteDB.close();
			}
		}
		return task_list;

	}

	/**
	 * 获取所有下载的对象，已完成的任务需文件存在或已安装
	 * 
	 * @param type
	 *            任务类型 如果< 0 则全部任务
	 * @param checkRecord
	 *            文件不存在且未安装时是否校验下载记录
	 * @return
	 */
	public List<DownLoadTask> getAllDownLoadInfo(int type, boolean checkRecord) {

		// Unfinished rows copy the provider status onto an existing map object and return that
		// object, so callers keep the same instance. Finished rows are kept when their file has
		// content or their package is installed; otherwise, if checkRecord is set,
		// checkDownloadTaskRecord may delete the record and drop the row from the list.
		List<DownLoadTask> task_list = new ArrayList<DownLoadTask>();
		SQLiteDatabase sqlteDB = null;
		Cursor c = null;
		try {
			sqlteDB = dbHelper.getReadableDatabase();
			String sql = querysql + (type < 0 ? "" : (" and download_type = "))
					+ (type < 0 ? "" : type);
			c = sqlteDB.rawQuery(sql, null);
			if (c != null) {
				Logger.e(TAG,
						"DownLoadManagerPro getAllDownLoadInfo" + " 查询到数目:"
								+ c.getCount());
				c.moveToFirst();
				while (!c.isAfterLast()) {
					DownLoadTask task = new DownLoadTask(this.mContext);
					final int status = readDataFromCursor(task, c);
					if (task.state != DownloadManager.STATUS_SUCCESSFUL
							&& status != DownloadManager.STATUS_SUCCESSFUL) {
						task.state = status;
						// map里存在对象 进行数据同步
						if (downMap.containsKey(task.downid)) {
							DownLoadTask map_task = downMap.get(task.downid);
							map_task.state = task.state;
							task = map_task;
						} else {
							addToMapList(task);
						}
						task_list.add(task);
					} else {
						task.state = DownloadManager.STATUS_SUCCESSFUL;
						String fileName = task.fileName;
						File file = new File(fileName);
						// A missing file has length 0, so this branch needs either a non-empty
						// regular file or an installed package.
						if ((file.length() > 0 && file.exists() && file.isFile())
								|| NetUtil.isAppInstalled(mContext, task.gamepack)) {
							if (!downMap.containsKey(task.downid)) {
								addToMapList(task);
							} else {
								task = downMap.get(task.downid);
							}
						} else {
							Logger.e(TAG,
									"DownLoadManagerPro getAllDownLoadInfo no file or no installed");
							if (checkRecord) {
								task = checkDownloadTaskRecord(mContext, task);
							}
							if (task != null) {
								if (!downMap.containsKey(task.downid)) {
									addToMapList(task);
								} else {
									task = downMap.get(task.downid);
								}
							}
						}
						if (task != null) {
							task_list.add(task);
						}
					}
					c.moveToNext();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (sqlteDB != null) {
				sqlteDB.close();
			}
		}
		return task_list;
	}

	/**
	 * 获取未完成(失败或暂停)的下载个数
	 * 
	 * @param type
	 *            任务类型 如果< 0 则全部任务
	 */
	public int getDownLoadNoCompleteNum(int type) {

		// Counts rows whose stored state is not successful and whose provider status is failed or
		// paused; running, pending and unknown rows are not counted.
		SQLiteDatabase sqlteDB = null;
		Cursor c = null;
		int num = 0;
		try {
			sqlteDB = dbHelper.getReadableDatabase();
			String sql = querysql + (type < 0 ? "" : (" and download_type = "))
					+ (type < 0 ? "" : type);
			c = sqlteDB.rawQuery(sql, null);
			if (c != null) {
				DebugUtil.debugInfo(TAG,
						"DownLoadManagerPro getDownLoadNoCompleteNum"
								+ " 查询到数目:" + c.getCount());
				c.moveToFirst();
				while (!c.isAfterLast()) {// 所有列表都获取
					long id = Long.parseLong(c.getString(c
							.getColumnIndex("downid")));

					int state_db = Integer.parseInt(c.getString(c
							.getColumnIndex("downstate")));

					int real_state = getStatusById(id);
					DebugUtil.debugInfo(TAG, "DownLoadManagerPro getDownLoadNoCompleteNum"
							+ " downid=" + id + ",状态" + real_state);
					if (!(state_db == DownloadManager.STATUS_SUCCESSFUL)) {
						 if (isNotComplete(real_state)) {
							num = num + 1;
						} 

					}

					c.moveToNext();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (sqlteDB != null) {
				sqlteDB.close();
			}
		}
		return num;

	}

	/**
	 * 获取下载完成的任务，实际结果
	 * 
	 * @param type
	 *            任务类型 如果< 0 则全部任务
	 * @return
	 */
	public List<DownLoadTask> getDownLoadCompleteInfo(int type) {

		// Only finished rows are returned. A finished row whose file is missing or empty, and
		// whose package is not installed, has its record hard-deleted and is left out of the
		// result.
		List<DownLoadTask> task_list = new ArrayList<DownLoadTask>();

		SQLiteDatabase sqlteDB = null;
		Cursor c = null;
		try {
			sqlteDB = dbHelper.getReadableDatabase();
			String sql = querysql + (type < 0 ? "" : (" and download_type = "))
					+ (type < 0 ? "" : type);
			c = sqlteDB.rawQuery(sql, null);
			if (c != null) {
				DebugUtil.debugInfo(
						TAG,
						"DownLoadManagerPro getDownLoadCompleteInfo"
								+ " 查询到数目:" + c.getCount());
				c.moveToFirst();
				while (!c.isAfterLast()) {// 所有列表都获取
					DownLoadTask task = new DownLoadTask(this.mContext);
					final int status = readDataFromCursor(task, c);
					DebugUtil.debugInfo(TAG, "DownLoadManagerPro getDownLoadCompleteInfo" + " downid=" + task.downid + ",状态" + status);
					if (task.state == DownloadManager.STATUS_SUCCESSFUL
							|| status == DownloadManager.STATUS_SUCCESSFUL) {
						task.state = DownloadManager.STATUS_SUCCESSFUL;

						String fileName = task.fileName;
						// 判断完成文件是否存在

						boolean isexists = false;
						File file = new File(fileName);

						System.out.println("安装应用：" + fileName);

						if (file.length() > 0 && file.exists()
								&& file.isFile()) {
							addToMapList(task);
							isexists = true;
						}

						if (!isexists) {

                            if (NetUtil.isAppInstalled(mContext, task.gamepack)){
                                addToMapList(task);

                            }else {
                                System.out.println("DownLoadManagerPro getDownLoadCompleteInfo"
                                        + " no file ");
                                reMoveDownLoadHistory(task.downid);
                                // continue skips the moveToNext at the bottom of the loop, so the
                                // cursor has to advance here or the same row would be read again
                                // and again.
                                c.moveToNext();
                                continue;
                            }
						}

						task_list.add(task);
					}

					c.moveToNext();
				}

			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (sqlteDB != null) {
				sqlteDB.close();
			}
		}
		return task_list;
	}

	/**
	 * Reads the provider's "hint" column for the id; null when there is no row or the column is
	 * missing, since that exception is caught here.
	 */
	public String getDownLoadFileName(long downId) {
		String result = null;
		final DownloadManager.Query query = new DownloadManager.Query()
				.setFilterById(downId);
		Cursor cursor = null;
		try {
			cursor = downloadManager.query(query);
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getString(cursor.getColumnIndexOrThrow("hint"));
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * 获取下载中的任务
	 * 
	 * @param type
	 *            根据任务类型取出相关任务
	 * @return
	 */
	public int getDownLoadingNum(int type) {

		// Counts rows whose stored state is not successful and whose provider status is running or
		// pending.
		SQLiteDatabase sqlteDB = null;
		Cursor c = null;
		int num = 0;
		try {
			sqlteDB = dbHelper.getReadableDatabase();
			String sql = querysql + (type < 0 ? "" : (" and download_type = "))
					+ (type < 0 ? "" : type);
			c = sqlteDB.rawQuery(sql, null);
			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {// 查找正在下载的
					long id = Long.parseLong(c.getString(c
							.getColumnIndex("downid")));

					int state_db = Integer.parseInt(c.getString(c
							.getColumnIndex("downstate")));
					int status = getStatusById(id);

					if (!(state_db == DownloadManager.STATUS_SUCCESSFUL)) {
						if (isDownLoading(status)) {
							num = num + 1;
						}
					}
					c.moveToNext();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (sqlteDB != null) {
				sqlteDB.close();
			}
		}
		return num;
	}

	/**
	 * Returns the live map itself; changes the caller makes to it change this manager's state.
	 */
	public Map<Long, DownLoadTask> getDownLoadList() {
		return downMap;
	}

	/**
	 * 获取下载中的任务
	 * 
	 * @param type
	 *            根据下载类型满足，判断任务 < 0时候 不限制
	 * @return
	 */
	public List<DownLoadTask> getDownLoadingInfo(int type) {

		// Returns unfinished rows only. When the id is already mapped, the map object is returned
		// as is, without the provider status just read, unlike getAllDownLoadInfo(int, boolean),
		// which copies it across.
		List<DownLoadTask> task_list = new ArrayList<DownLoadTask>();

		SQLiteDatabase sqlteDB = null;
		Cursor c = null;
		try {
			sqlteDB = dbHelper.getReadableDatabase();

			String sql = querysql + (type < 0 ? "" : (" and download_type = "))
					+ (type < 0 ? "" : type);
			c = sqlteDB.rawQuery(sql, null);
			if (c != null) {
				DebugUtil.debugInfo(
						TAG,
						"DownLoadManagerPro getDownLoadingInfo" + " 查询到数目:"
								+ c.getCount());
				c.moveToFirst();
				while (!c.isAfterLast()) {// 查找正在下载的
					DownLoadTask task = new DownLoadTask(this.mContext);
					final int status = readDataFromCursor(task, c);
					if (!(task.state == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_SUCCESSFUL)) {

						task.state = status;
						// map里存在对象 进行数据同步
						if (downMap.containsKey(task.downid)) {
							task = downMap.get(task.downid);
						} else {
							// 不存在则加入map list中
							addToMapList(task);
						}
						task_list.add(task);
					}


					c.moveToNext();
				}

			}

			DebugUtil.debugInfo(
					TAG,
					"DownLoadManagerPro getDownLoadingInfo"
							+ " map .size=" + downMap.size());


		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (sqlteDB != null) {
				sqlteDB.close();
			}
		}
		return task_list;
	}

	/**
	 * 查询下载完成中和下载对象
	 * 
	 * @param type
	 * @return
	 */
	public List<DownLoadTask> getCompletionTaskContainsDeleted(int type) {

		// Includes soft-deleted rows whose stored downstate is successful. Tasks read here are not
		// added to the map, and their state keeps the stored value.
		List<DownLoadTask> task_list = new ArrayList<DownLoadTask>();

		SQLiteDatabase sqlteDB = null;
		Cursor c = null;
		try {
			sqlteDB = dbHelper.getReadableDatabase();

            String sql = "select * from "
                    + gameinfo_table
                    + " where (isDelete = 0 or (isDelete = 1 and downstate = ?))"
                    + (type < 0 ? "" : (" and download_type = "))
                    + (type < 0 ? "" : type);
            // The success status is bound as a query argument; the type is still appended to the
            // text as a number.
            c = sqlteDB.rawQuery(sql, new String[]{DownloadManager.STATUS_SUCCESSFUL + ""});
            if (c != null) {
                DebugUtil.debugInfo(TAG, "DownLoadManagerPro getDownLoadingInfo" + " 查询到数目:" + c.getCount());
                c.moveToFirst();
                while (!c.isAfterLast()) {// 查找下载对象
                    DownLoadTask temp = new DownLoadTask(this.mContext);
                    readDataFromCursor(temp, c);
                    task_list.add(temp);
                    c.moveToNext();

                }

            }
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (sqlteDB != null) {
				sqlteDB.close();
			}
		}
		return task_list;
	}

	/**
	 * Map lookup only; returns null for unmapped ids.
	 */
	public DownLoadTask getDownLoadTaskByDownIdFromMap(long downid) {

		if (downMap != null) {
			return downMap.get(downid);
		}

		return null;
	}

	/**
	 * 获取下载任务状态
	 * 
	 * @param id
	 *            下载任务的downloadID
	 * @return 已下载字节数、总字节数、下载的状态
	 */
	public long[] getBytesAndStatus(long id) {
		// Starts from {-1, -1, 0} so a missing provider row reads as unknown sizes and status 0.
		// There is no catch, so query exceptions reach the caller.
		long[] bytesAndStatus = new long[] { -1, -1, 0 };
		DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
		Cursor cursor = null;
		try {
			cursor = downloadManager.query(query);
			if (cursor != null && cursor.moveToFirst()) {
				bytesAndStatus[0] = cursor.getLong(cursor
						.getColumnIndexOrThrow("bytes_so_far"));
				bytesAndStatus[1] = cursor.getLong(cursor
						.getColumnIndexOrThrow("total_size"));
				bytesAndStatus[2] = cursor.getInt(cursor
						.getColumnIndex("status"));

			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return bytesAndStatus;
	}

	/**
	 * 根据icon获取下载任务
	 */
	public DownLoadTask getDownLoadTaskInfoByIconUrl(String iconurl) {
		// Tries the map first through FileHashUtil.isSame. In SQL, "and" binds tighter than "or",
		// so the filter means isDelete = 0, or isDelete = 1 with a successful downstate; the icon
		// match ignores case. Unfinished rows are synced with or added to the map, finished ones
		// go through checkDownloadTaskRecord, and when several rows match, the last one wins.
		DownLoadTask task = null;
		SQLiteDatabase sqlteDB = null;
		Cursor c = null;
		try {

			task = getDownLoadTaskInfoByIconUrlFromMap(iconurl);
			if (null != task) {
				DebugUtil.debugInfo(TAG, "getDownLoadTaskInfoByIcon" + " task in map");
				return task;
			}

			sqlteDB = dbHelper.getReadableDatabase();
			String selection = "icourl=? COLLATE NOCASE and (isDelete = 0 or isDelete = 1 and downstate=?)";
			String[] selectionArgs = { iconurl, DownloadManager.STATUS_SUCCESSFUL + "" };
			c = sqlteDB.query(gameinfo_table,
					null, selection, selectionArgs, null, null, null);

			if (c != null) {
				Logger.e(TAG, "DownLoadManagerPro getDownLoadTaskInfoByIcon" + " 查询到数目:"
						+ c.getCount());
				c.moveToFirst();
				while (!c.isAfterLast()) {
					task = new DownLoadTask(this.mContext);
					int status = readDataFromCursor(task, c);
					if (task.state != DownloadManager.STATUS_SUCCESSFUL) {
						Logger.e(TAG, "DownLoadManagerPro getDownLoadTaskInfoByIcon" + " downid=" + task.downid + ",状态" + status);
						// 更新状态值
						if (task.state != DownloadManager.STATUS_SUCCESSFUL
								&& status != DownloadManager.STATUS_SUCCESSFUL) {
							task.state = status;
						}

						// map里存在对象 进行数据同步
						if (downMap.containsKey(task.downid)) {
							DownLoadTask map_task = downMap.get(task.downid);
							map_task.state = task.state;
							task = map_task;
						} else {
							addToMapList(task);
						}

					} else {
						Logger.e(TAG, "getDownLoadTaskInfoByIcon" + " task in map iconUrl=" + iconurl);
						task = checkDownloadTaskRecord(mContext, task);
					}

					c.moveToNext();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			task = null;
		} finally {
			if (c != null) {
				c.close();
			}
			if (sqlteDB != null) {
				sqlteDB.close();
			}
		}
		return task;
	}

	/**
	 * 根据icon获取下载任务 在map中找
	 */
	public DownLoadTask getDownLoadTaskInfoByIconUrlFromMap(String icon_url) {
		// Returns the first mapped task whose icon matches; a null url returns null without a
		// search.
		DownLoadTask target_task = null;
		try {
			if (downMap != null) {
				if (null != icon_url) {
					Iterator<Long> it = downMap.keySet().iterator();
					while (it.hasNext()) {
						Long id = it.next();
						final DownLoadTask compare_task = downMap.get(id);
						if (FileHashUtil.isSame(compare_task.icon, icon_url)) {
							target_task = compare_task;
							break;
						}
					}
				}

			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return target_task;
	}

	/**
	 * 根据下载id获取下载任务
	 */
	public DownLoadTask getDownLoadTaskInfoById(long id) {
		// Checks the map first. For a row read from the table, the mapped object is used if one
		// exists; then its state is overwritten with the provider status unless either one is
		// successful.
		DownLoadTask task = null;
		SQLiteDatabase sqlteDB = null;
		Cursor c = null;
		try {
			task = downMap.get(id);
			if (null != task) {
				DebugUtil.debugInfo(TAG, "task in map");
				return task;
			}
			sqlteDB = dbHelper.getReadableDatabase();
			String selection = "downid=? and isDelete = 0";
			String[] selectionArgs = { id + "" };
			c = sqlteDB.query(gameinfo_table, null, selection, selectionArgs, null, null, null);
			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					task = new DownLoadTask(this.mContext);
					int status = readDataFromCursor(task, c);
					DebugUtil.debugInfo(
							TAG,
							"DownLoadManagerPro getDownLoadTaskInfoById" + " downid="
									+ task.downid + ",状态" + status);
					// map里存在对象 进行数据同步
					if (downMap.containsKey(task.downid)) {
						task = downMap.get(task.downid);
					} else {
						addToMapList(task);
					}
					// 更新状态值
					if (task.state != DownloadManager.STATUS_SUCCESSFUL
							&& status != DownloadManager.STATUS_SUCCESSFUL) {
						task.state = status;
					}

					c.moveToNext();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			task = null;
		} finally {
			if (c != null) {
				c.close();
			}
			if (sqlteDB != null) {
				sqlteDB.close();
			}
		}
		return task;
	}

	/**
	 * A null pack returns null at once. Unfinished rows are synced with or added to the map. A
	 * finished non-game row whose file is missing is hard-deleted and gives null; finished game
	 * rows are returned without a file check and without being mapped.
	 */
	public DownLoadTask getDownLoadTaskInfoByPack(String pack) {

		if (pack == null) {
			return null;
		}
		DownLoadTask task = null;
		SQLiteDatabase sqlteDB = null;
		Cursor c = null;
		try {
			task = getDownLoadTaskInfoByPackFromMap(pack);
			if (null != task) {
				DebugUtil.debugInfo(TAG, "task in map");
				return task;
			}
			sqlteDB = dbHelper.getReadableDatabase();
			String selection = "pack=? and (isDelete = 0 or isDelete = 1 and downstate=?)";

			String[] selectionArgs = { pack, DownloadManager.STATUS_SUCCESSFUL + "" };
			c = sqlteDB.query(gameinfo_table, null, selection, selectionArgs, null, null, null);
			if (c != null) {
				DebugUtil.debugInfo(TAG, "DownLoadManagerPro getDownLoadTaskInfo" + " 查询到数目:" + c.getCount());
				c.moveToFirst();
				while (!c.isAfterLast()) {
					task = new DownLoadTask(this.mContext);

					int status = readDataFromCursor(task, c);
					// 更新状态值
					if (task.state != DownloadManager.STATUS_SUCCESSFUL) {
						DebugUtil.debugInfo(TAG, "DownLoadManagerPro getDownLoadTaskInfo" + " downid=" + task.downid + ",状态" + status);
						// map里存在对象 进行数据同步
						if (downMap.containsKey(task.downid)) {
							task = downMap.get(task.downid);
						} else {
							addToMapList(task);
						}
						if (task.state != DownloadManager.STATUS_SUCCESSFUL
								&& status != DownloadManager.STATUS_SUCCESSFUL) {
							task.state = status;
						}
					} else {
						// 如果是游戏下载，则直接放过
					    if (task.down_type != DownLoadTask.DownLoad_Type.GAME_TYPE.getValue()
					    		&& !task.fileIsExists()) {
							reMoveDownLoadHistory(task.downid);
							task = null;
						}
					}
					c.moveToNext();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			task = null;
		} finally {
			if (c != null) {
				c.close();
			}
			if (sqlteDB != null) {
				sqlteDB.close();
			}
		}
		return task;
	}

	/**
	 * Returns the first mapped task whose pack equals the argument, or null.
	 */
	public DownLoadTask getDownLoadTaskInfoByPackFromMap(String pack) {
		DownLoadTask target_task = null;
		try {
			if (downMap != null) {
				Iterator<Long> it = downMap.keySet().iterator();
				while (it.hasNext()) {
					Long id = it.next();
					DownLoadTask compare_task = downMap.get(id);
					if (compare_task.pack.equals(pack)) {
						target_task = compare_task;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return target_task;
	}

	/**
	 * Skips the map and adds nothing to it; only non-deleted rows are read, and the last matching
	 * row wins.
	 */
	public DownLoadTask getDownLoadTaskInfoByRealPack(String realPack) {
		Logger.e(TAG, "getDownLoadTaskInfoByRealPack");
		DownLoadTask task = null;
		SQLiteDatabase sqlteDB = null;
		Cursor c = null;
		try {

			sqlteDB = dbHelper.getReadableDatabase();
			String selection = "realapkpack=? and isDelete = 0";

			String[] selectionArgs = { realPack };
			c = sqlteDB.query(gameinfo_table, null, selection, selectionArgs, null, null,
					null);
			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					task = new DownLoadTask(this.mContext);
					int status = readDataFromCursor(task, c);
					// 更新状态值
					if (task.state != DownloadManager.STATUS_SUCCESSFUL
							&& status != DownloadManager.STATUS_SUCCESSFUL) {
						task.state = status;
					}
					c.moveToNext();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			task = null;
		} finally {
			if (c != null) {
				c.close();
			}
			if (sqlteDB != null) {
				sqlteDB.close();
			}
		}
		return task;
	}

	/**
	 * Pauses every mapped task whose in-memory state is running or pending; synchronized, so two
	 * calls cannot pause the same tasks at once.
	 */
	public synchronized void wifiSwitchChange() {
		try {
			if (downMap != null && downMap.size() > 0) {
				Map<Long, DownLoadTask> needReStart_list = new HashMap<Long, DownLoadTask>();

				for (Map.Entry<Long, DownLoadTask> entry : downMap.entrySet()) {
					DownLoadTask downLoadTask = entry.getValue();
					int state = downLoadTask.state;
					if (state == DownloadManager.STATUS_RUNNING
							|| state == DownloadManager.STATUS_PENDING) {
						pauseDownload(downLoadTask.downid);
						needReStart_list.put(downLoadTask.downid, downLoadTask);

					}
				}

				needReStart_list.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static class StorageUtils {

		@SuppressLint("NewApi")
		public static boolean externalMount(Context context) {
			// On API 19 and later, external storage counts only when it is mounted and there is
			// more than one external cache directory; on older versions a mounted state is enough.
			boolean isKitkat = Build.VERSION.SDK_INT >= 19;
			if (isKitkat) {
				File[] file_list = context.getExternalCacheDirs();
				// 多于一个外部缓存目录时，认为存在外置存储
				boolean result = (file_list != null && file_list.length > 1);
				return Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)
						&& result;
			} else {
				return Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED);
			}

		}
	}

	/**
	 * 进度回调消息处理
	 * 
	 */
	public class MyHandler extends android.os.Handler {

		/**
		 * msg.obj must be a Long download id; any other type throws ClassCastException, which is
		 * caught. With no listener, the message is dropped.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				long id = (Long) msg.obj;
				if (updateProgressListener != null) {
					DebugUtil.debugInfo(TAG, "进度回调更新" + id);
					updateProgressListener.updateProgressView(id);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * "0.##" prints at most two fraction digits and drops trailing zeros, so 1.5 gives "1.5" and
	 * 2.0 gives "2".
	 */
	public static final DecimalFormat DOUBLE_DECIMAL_FORMAT = new DecimalFormat(
			"0.##");

}
