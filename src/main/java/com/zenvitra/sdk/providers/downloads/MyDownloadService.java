package com.zenvitra.sdk.providers.downloads;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载服务：执行 DownloadProvider 中等待下载的记录，写入目标文件，
 * 边下载边更新进度；暂停或删除记录后停止，结束时发送 DOWNLOAD_COMPLETE 广播。
 */
public class MyDownloadService extends Service {
	private static final String TAG = "MyDownloadService";
	private static final int TIMEOUT = 20000;
	private static final long UPDATE_INTERVAL = 500;

	private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
	private final Set<Long> mActive = new HashSet<Long>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				scan();
			}
		});
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		mExecutor.shutdownNow();
		super.onDestroy();
	}

	/** 为每条未暂停的等待中/下载中记录启动一个下载 */
	private void scan() {
		Cursor c = getContentResolver().query(Downloads.ALL_DOWNLOADS_CONTENT_URI,
				new String[] { Downloads._ID }, Downloads.COLUMN_CONTROL + "=? AND " + Downloads.COLUMN_STATUS
						+ " IN (?,?)", new String[] { String.valueOf(Downloads.CONTROL_RUN),
						String.valueOf(Downloads.STATUS_PENDING), String.valueOf(Downloads.STATUS_RUNNING) },
				Downloads._ID);
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				final long id = c.getLong(0);
				synchronized (mActive) {
					if (!mActive.add(id)) {
						continue;
					}
				}
				try {
					mExecutor.execute(new Runnable() {
						@Override
						public void run() {
							try {
								download(id);
							} finally {
								synchronized (mActive) {
									mActive.remove(id);
								}
							}
							scan();
						}
					});
				} catch (Exception e) {
					synchronized (mActive) {
						mActive.remove(id);
					}
				}
			}
		} finally {
			c.close();
		}
	}

	/** 只更新未被暂停的记录；返回 false 表示记录已暂停或删除 */
	private boolean update(Uri uri, ContentValues values) {
		return getContentResolver().update(uri, values, Downloads.COLUMN_CONTROL + "=?",
				new String[] { String.valueOf(Downloads.CONTROL_RUN) }) > 0;
	}

	private void download(long id) {
		Uri uri = ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, id);
		String url, path, pkg;
		Cursor c = getContentResolver().query(uri, new String[] { Downloads.COLUMN_URI, Downloads._DATA,
				Downloads.COLUMN_NOTIFICATION_PACKAGE }, null, null, null);
		if (c == null) {
			return;
		}
		try {
			if (!c.moveToFirst()) {
				return;
			}
			url = c.getString(0);
			path = c.getString(1);
			pkg = c.getString(2);
		} finally {
			c.close();
		}

		// 已写入文件的部分(暂停前)从断点续传
		File file = new File(path);
		long current = file.isFile() ? file.length() : 0;
		ContentValues values = new ContentValues();
		values.put(Downloads.COLUMN_STATUS, Downloads.STATUS_RUNNING);
		if (!update(uri, values)) {
			return;
		}

		int status;
		HttpURLConnection conn = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (current > 0) {
				conn.setRequestProperty("Range", "bytes=" + current + "-");
			}
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				current = 0;
			} else if (code != HttpURLConnection.HTTP_PARTIAL) {
				throw new HttpStatusException(code);
			}
			long length = conn.getContentLength();
			long total = length < 0 ? -1 : current + length;
			values.clear();
			values.put(Downloads.COLUMN_TOTAL_BYTES, total);
			values.put(Downloads.COLUMN_CURRENT_BYTES, current);
			if (!update(uri, values)) {
				return;
			}
			File dir = file.getParentFile();
			if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
				throw new FileErrorException("cannot create " + dir);
			}
			try {
				out = new FileOutputStream(file, current > 0);
			} catch (IOException e) {
				throw new FileErrorException(e.toString());
			}
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[8192];
			long lastUpdate = System.currentTimeMillis();
			int n;
			while ((n = in.read(buf)) != -1) {
				try {
					out.write(buf, 0, n);
				} catch (IOException e) {
					throw new FileErrorException(e.toString());
				}
				current += n;
				if (System.currentTimeMillis() - lastUpdate >= UPDATE_INTERVAL) {
					lastUpdate = System.currentTimeMillis();
					values.clear();
					values.put(Downloads.COLUMN_CURRENT_BYTES, current);
					if (!update(uri, values)) {
						return;
					}
				}
			}
			if (total >= 0 && current != total) {
				throw new IOException("incomplete " + current + "/" + total);
			}
			values.put(Downloads.COLUMN_TOTAL_BYTES, current);
			status = Downloads.STATUS_SUCCESS;
		} catch (HttpStatusException e) {
			status = e.status;
		} catch (FileErrorException e) {
			Log.e(TAG, "download " + id + " file error: " + e.getMessage());
			status = Downloads.STATUS_FILE_ERROR;
		} catch (IOException e) {
			Log.e(TAG, "download " + id + " failed: " + e);
			status = Downloads.STATUS_HTTP_DATA_ERROR;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		values.put(Downloads.COLUMN_CURRENT_BYTES, current);
		values.put(Downloads.COLUMN_STATUS, status);
		if (update(uri, values)) {
			Intent done = new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			done.putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id);
			done.setPackage(pkg);
			sendBroadcast(done);
		}
	}

	private static class HttpStatusException extends IOException {
		final int status;

		HttpStatusException(int status) {
			super("http " + status);
			this.status = status >= 400 && status < 600 ? status : Downloads.STATUS_UNHANDLED_HTTP_CODE;
		}
	}

	private static class FileErrorException extends IOException {
		FileErrorException(String msg) {
			super(msg);
		}
	}
}
