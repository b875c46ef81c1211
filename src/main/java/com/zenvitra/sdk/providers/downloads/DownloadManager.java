package com.zenvitra.sdk.providers.downloads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * 下载管理接口：向 DownloadProvider 提交、查询、暂停、恢复、重下和删除下载。
 * 查询结果的列与状态值同 android.app.DownloadManager。
 */
public class DownloadManager {
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_RUNNING = 2;
	public static final int STATUS_PAUSED = 4;
	public static final int STATUS_SUCCESSFUL = 8;
	public static final int STATUS_FAILED = 16;

	private static final String[] COLUMNS = { "_id", "uri", "hint", "status", "reason",
			"bytes_so_far", "total_size" };

	private final ContentResolver mResolver;
	private final String mPackageName;

	public DownloadManager(ContentResolver resolver, String packageName) {
		mResolver = resolver;
		mPackageName = packageName;
	}

	public static class Request {
		private final Uri mUri;
		private Uri mDestinationUri;

		public Request(Uri uri) {
			String scheme = uri.getScheme();
			if (!"http".equals(scheme) && !"https".equals(scheme)) {
				throw new IllegalArgumentException("Can only download HTTP/HTTPS URIs: " + uri);
			}
			mUri = uri;
		}

		/** 目标文件，file:// 地址 */
		public Request setDestinationUri(Uri uri) {
			mDestinationUri = uri;
			return this;
		}

		/** MyDownloadService 不显示通知栏，此开关无作用 */
		public Request setShowRunningNotification(boolean show) {
			return this;
		}
	}

	public static class Query {
		private long mId = -1;

		public Query setFilterById(long id) {
			mId = id;
			return this;
		}
	}

	public long enqueue(Request request) {
		ContentValues values = new ContentValues();
		values.put(Downloads.COLUMN_URI, request.mUri.toString());
		values.put(Downloads.COLUMN_FILE_NAME_HINT, request.mDestinationUri.toString());
		values.put(Downloads._DATA, request.mDestinationUri.getPath());
		values.put(Downloads.COLUMN_STATUS, Downloads.STATUS_PENDING);
		values.put(Downloads.COLUMN_CONTROL, Downloads.CONTROL_RUN);
		values.put(Downloads.COLUMN_NOTIFICATION_PACKAGE, mPackageName);
		Uri uri = mResolver.insert(Downloads.CONTENT_URI, values);
		return uri == null ? -1 : ContentUris.parseId(uri);
	}

	/** 删除下载记录和已下载的文件，返回删除的条数 */
	public int remove(long... ids) {
		return mResolver.delete(Downloads.ALL_DOWNLOADS_CONTENT_URI, whereIn(ids), args(ids));
	}

	public Cursor query(Query query) {
		String where = query.mId < 0 ? null : Downloads._ID + "=?";
		String[] args = query.mId < 0 ? null : new String[] { String.valueOf(query.mId) };
		Cursor c = mResolver.query(Downloads.ALL_DOWNLOADS_CONTENT_URI, null, where, args, Downloads._ID);
		if (c == null) {
			return null;
		}
		MatrixCursor result = new MatrixCursor(COLUMNS);
		try {
			while (c.moveToNext()) {
				int status = c.getInt(c.getColumnIndexOrThrow(Downloads.COLUMN_STATUS));
				int pub = translateStatus(status);
				result.addRow(new Object[] { c.getLong(c.getColumnIndexOrThrow(Downloads._ID)),
						c.getString(c.getColumnIndexOrThrow(Downloads.COLUMN_URI)),
						c.getString(c.getColumnIndexOrThrow(Downloads.COLUMN_FILE_NAME_HINT)), pub,
						pub == STATUS_FAILED ? getErrorCode(status) : pub == STATUS_PAUSED ? PAUSED_UNKNOWN : 0,
						c.getLong(c.getColumnIndexOrThrow(Downloads.COLUMN_CURRENT_BYTES)),
						c.getLong(c.getColumnIndexOrThrow(Downloads.COLUMN_TOTAL_BYTES)) });
			}
		} finally {
			c.close();
		}
		return result;
	}

	/** 暂停下载中或等待中的任务 */
	public int pauseDownload(long... ids) {
		ContentValues values = new ContentValues();
		values.put(Downloads.COLUMN_CONTROL, Downloads.CONTROL_PAUSED);
		values.put(Downloads.COLUMN_STATUS, Downloads.STATUS_PAUSED_BY_APP);
		return mResolver.update(Downloads.ALL_DOWNLOADS_CONTENT_URI, values, whereIn(ids) + " AND "
				+ Downloads.COLUMN_STATUS + " IN (" + Downloads.STATUS_PENDING + ","
				+ Downloads.STATUS_RUNNING + ")", args(ids));
	}

	/** 恢复暂停的任务，从已下载的位置继续 */
	public int resumeDownload(long... ids) {
		ContentValues values = new ContentValues();
		values.put(Downloads.COLUMN_CONTROL, Downloads.CONTROL_RUN);
		values.put(Downloads.COLUMN_STATUS, Downloads.STATUS_PENDING);
		return mResolver.update(Downloads.ALL_DOWNLOADS_CONTENT_URI, values, whereIn(ids) + " AND "
				+ Downloads.COLUMN_STATUS + "=" + Downloads.STATUS_PAUSED_BY_APP, args(ids));
	}

	/** 重新下载：删除已下载的文件，从头开始 */
	public int restartDownload(long id) {
		Cursor c = mResolver.query(ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, id),
				new String[] { Downloads._DATA }, null, null, null);
		if (c != null) {
			if (c.moveToFirst() && c.getString(0) != null) {
				new java.io.File(c.getString(0)).delete();
			}
			c.close();
		}
		ContentValues values = new ContentValues();
		values.put(Downloads.COLUMN_CONTROL, Downloads.CONTROL_RUN);
		values.put(Downloads.COLUMN_STATUS, Downloads.STATUS_PENDING);
		values.put(Downloads.COLUMN_CURRENT_BYTES, 0);
		values.put(Downloads.COLUMN_TOTAL_BYTES, -1);
		return mResolver.update(ContentUris.withAppendedId(Downloads.ALL_DOWNLOADS_CONTENT_URI, id),
				values, null, null);
	}

	/** 内部失败状态转为 android.app.DownloadManager 的 ERROR_* 值(HTTP 错误码原样返回) */
	public static int getErrorCode(int status) {
		if ((400 <= status && status < 488) || (500 <= status && status < 600)) {
			return status;
		}
		switch (status) {
		case Downloads.STATUS_FILE_ERROR:
			return ERROR_FILE_ERROR;
		case Downloads.STATUS_UNHANDLED_HTTP_CODE:
			return ERROR_UNHANDLED_HTTP_CODE;
		case Downloads.STATUS_HTTP_DATA_ERROR:
			return ERROR_HTTP_DATA_ERROR;
		default:
			return ERROR_UNKNOWN;
		}
	}

	private static final int ERROR_UNKNOWN = 1000;
	private static final int ERROR_FILE_ERROR = 1001;
	private static final int ERROR_UNHANDLED_HTTP_CODE = 1002;
	private static final int ERROR_HTTP_DATA_ERROR = 1004;
	private static final int PAUSED_UNKNOWN = 4;

	private static int translateStatus(int status) {
		switch (status) {
		case Downloads.STATUS_PENDING:
			return STATUS_PENDING;
		case Downloads.STATUS_RUNNING:
			return STATUS_RUNNING;
		case Downloads.STATUS_PAUSED_BY_APP:
			return STATUS_PAUSED;
		case Downloads.STATUS_SUCCESS:
			return STATUS_SUCCESSFUL;
		default:
			return STATUS_FAILED;
		}
	}

	private static String whereIn(long[] ids) {
		StringBuilder sb = new StringBuilder(Downloads._ID).append(" IN (");
		for (int i = 0; i < ids.length; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.append(')').toString();
	}

	private static String[] args(long[] ids) {
		String[] args = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			args[i] = String.valueOf(ids[i]);
		}
		return args;
	}
}
