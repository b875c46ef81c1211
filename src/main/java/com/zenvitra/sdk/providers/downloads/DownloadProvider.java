package com.zenvitra.sdk.providers.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 下载记录的 ContentProvider(SQLite)。新增或改为等待下载的记录会启动 MyDownloadService；
 * 删除记录时同时删除其文件。
 */
public class DownloadProvider extends ContentProvider {
	private static final String DB_NAME = "downloads.db";
	private static final int DB_VERSION = 1;
	private static final String DB_TABLE = "downloads";

	private static final int MY_DOWNLOADS = 1;
	private static final int MY_DOWNLOADS_ID = 2;
	private static final int ALL_DOWNLOADS = 3;
	private static final int ALL_DOWNLOADS_ID = 4;

	private static UriMatcher sURIMatcher;

	static {
		initSuriMatcher();
	}

	private SQLiteOpenHelper mOpenHelper;

	/** 按 Downloads.AUTHORITY 重建 URI 匹配表 */
	public static void initSuriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(Downloads.AUTHORITY, "my_downloads", MY_DOWNLOADS);
		matcher.addURI(Downloads.AUTHORITY, "my_downloads/#", MY_DOWNLOADS_ID);
		matcher.addURI(Downloads.AUTHORITY, "all_downloads", ALL_DOWNLOADS);
		matcher.addURI(Downloads.AUTHORITY, "all_downloads/#", ALL_DOWNLOADS_ID);
		sURIMatcher = matcher;
	}

	private static final class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + DB_TABLE + "(" + Downloads._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ Downloads.COLUMN_URI + " TEXT," + Downloads.COLUMN_FILE_NAME_HINT + " TEXT,"
					+ Downloads._DATA + " TEXT," + Downloads.COLUMN_NOTIFICATION_PACKAGE + " TEXT,"
					+ Downloads.COLUMN_STATUS + " INTEGER," + Downloads.COLUMN_CONTROL + " INTEGER,"
					+ Downloads.COLUMN_TOTAL_BYTES + " INTEGER DEFAULT -1,"
					+ Downloads.COLUMN_CURRENT_BYTES + " INTEGER DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (sURIMatcher.match(uri)) {
		case MY_DOWNLOADS:
		case ALL_DOWNLOADS:
			return "vnd.android.cursor.dir/download";
		case MY_DOWNLOADS_ID:
		case ALL_DOWNLOADS_ID:
			return "vnd.android.cursor.item/download";
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	/** 在 selection 上加上 URI 中的记录 id(作为参数) */
	private static String where(Uri uri, String selection, List<String> args) {
		int match = sURIMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		String idWhere = null;
		if (match == MY_DOWNLOADS_ID || match == ALL_DOWNLOADS_ID) {
			idWhere = Downloads._ID + "=?";
			args.add(0, String.valueOf(ContentUris.parseId(uri)));
		}
		if (selection == null || selection.length() == 0) {
			return idWhere;
		}
		return idWhere == null ? selection : idWhere + " AND (" + selection + ")";
	}

	private static List<String> list(String[] args) {
		return args == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(args));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
		List<String> args = list(selectionArgs);
		String where = where(uri, selection, args);
		Cursor c = mOpenHelper.getReadableDatabase().query(DB_TABLE, projection, where,
				args.toArray(new String[0]), null, null, sort);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = sURIMatcher.match(uri);
		if (match != MY_DOWNLOADS && match != ALL_DOWNLOADS) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		long id = mOpenHelper.getWritableDatabase().insert(DB_TABLE, null, values);
		if (id < 0) {
			return null;
		}
		startService(values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		List<String> args = list(selectionArgs);
		String where = where(uri, selection, args);
		int count = mOpenHelper.getWritableDatabase().update(DB_TABLE, values, where, args.toArray(new String[0]));
		if (count > 0) {
			startService(values);
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		List<String> args = list(selectionArgs);
		String where = where(uri, selection, args);
		String[] whereArgs = args.toArray(new String[0]);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		Cursor c = db.query(DB_TABLE, new String[] { Downloads._DATA }, where, whereArgs, null, null, null);
		try {
			while (c.moveToNext()) {
				if (c.getString(0) != null) {
					new File(c.getString(0)).delete();
				}
			}
		} finally {
			c.close();
		}
		int count = db.delete(DB_TABLE, where, whereArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	/** 记录变为等待下载时启动下载服务 */
	private void startService(ContentValues values) {
		Integer status = values.getAsInteger(Downloads.COLUMN_STATUS);
		if (status != null && status == Downloads.STATUS_PENDING) {
			getContext().startService(new Intent(getContext(), MyDownloadService.class));
		}
	}
}
