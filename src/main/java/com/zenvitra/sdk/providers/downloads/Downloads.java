package com.zenvitra.sdk.providers.downloads;

import android.net.Uri;

/**
 * 下载表的地址、列名和内部状态值(沿用 HTTP 状态码的取值)。
 * AUTHORITY 与两个 URI 由 DownloadManagerPro 在使用前设为应用包名。
 */
public final class Downloads {
	public static String AUTHORITY = "downloads";
	public static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/my_downloads");
	public static Uri ALL_DOWNLOADS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/all_downloads");

	public static final String _ID = "_id";
	public static final String COLUMN_URI = "uri";
	/** 目标文件的 file:// 地址 */
	public static final String COLUMN_FILE_NAME_HINT = "hint";
	/** 目标文件路径 */
	public static final String _DATA = "_data";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_CONTROL = "control";
	public static final String COLUMN_TOTAL_BYTES = "total_bytes";
	public static final String COLUMN_CURRENT_BYTES = "current_bytes";
	/** 下载结束时接收 DOWNLOAD_COMPLETE 广播的应用 */
	public static final String COLUMN_NOTIFICATION_PACKAGE = "notificationpackage";

	public static final int CONTROL_RUN = 0;
	public static final int CONTROL_PAUSED = 1;

	public static final int STATUS_PENDING = 190;
	public static final int STATUS_RUNNING = 192;
	public static final int STATUS_PAUSED_BY_APP = 193;
	public static final int STATUS_SUCCESS = 200;
	public static final int STATUS_FILE_ERROR = 492;
	/** 非 2xx/4xx/5xx 的应答码 */
	public static final int STATUS_UNHANDLED_HTTP_CODE = 494;
	public static final int STATUS_HTTP_DATA_ERROR = 495;
}
