package com.download.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DownloadManagerPro 的本地下载记录表 game_download，downid 为下载服务中的记录 id。
 */
public class MyDownDBHelper extends SQLiteOpenHelper {

	public MyDownDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * Callers close the database after each use, from several threads at once: each one holds its
	 * own reference, so one caller's close never shuts the database under another.
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = super.getWritableDatabase();
		db.acquireReference();
		return db;
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = super.getReadableDatabase();
		db.acquireReference();
		return db;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS game_download ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, downid INTEGER, gamename TEXT, pack TEXT,"
				+ " realapkpack TEXT, icourl TEXT, downurl TEXT, savefile TEXT, gamesize TEXT,"
				+ " downstate INTEGER, isDelete INTEGER DEFAULT 0, download_type INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS game_download");
		onCreate(db);
	}
}
