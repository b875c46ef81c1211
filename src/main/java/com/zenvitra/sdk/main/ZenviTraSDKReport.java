package com.zenvitra.sdk.main;

import com.zenvitra.sdk.bean.ReportUserStatListener;
import com.zenvitra.sdk.bean.ReportUserStatTask;
import com.zenvitra.sdk.common.ConstValue;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 用户统计上报：reportEvent 记录事件(事件名 -> 最近一次发生的时间，秒)，
 * reportDataToServer 由定时器调用，把记录的事件一次上报到 UserStat，失败的事件保留到下次。
 */
public class ZenviTraSDKReport {
	private static ZenviTraSDKReport _instance = null;

	private final Map<String, String> mEvents = new LinkedHashMap<String, String>();
	private final ReportUserStatTask mReportTask = ReportUserStatTask.newInstance();

	public static synchronized ZenviTraSDKReport getInstance() {
		if (_instance == null) {
			_instance = new ZenviTraSDKReport();
		}
		return _instance;
	}

	public synchronized void reportEvent(String event) {
		mEvents.put(event, String.valueOf(System.currentTimeMillis() / 1000));
	}

	public synchronized void reportDataToServer() {
		if (mEvents.isEmpty()) {
			return;
		}
		final Map<String, String> data = new LinkedHashMap<String, String>(mEvents);
		mEvents.clear();
		mReportTask.doRequest("report", ConstValue.APP_KEY, ConstValue.UID, ConstValue.IMEI,
				ConstValue.DEV_TYPE, ConstValue.PHONE_MODEL, ConstValue.SPID, data,
				new ReportUserStatListener() {
					@Override
					public void onReportResult(String err_code, String err_msg) {
						if (!"1".equals(err_code)) {
							synchronized (ZenviTraSDKReport.this) {
								for (Map.Entry<String, String> e : data.entrySet()) {
									if (!mEvents.containsKey(e.getKey())) {
										mEvents.put(e.getKey(), e.getValue());
									}
								}
							}
						}
					}
				});
	}

	/** 上报尚未发送的事件后释放实例 */
	public void releaseInstance() {
		reportDataToServer();
		synchronized (ZenviTraSDKReport.class) {
			_instance = null;
		}
	}
}
