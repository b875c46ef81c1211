package com.download.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 下载进度刷新线程的 Handler：DownLoadTask 把自己的刷新任务(Runnable)放在 msg.obj 中发来，在此线程执行。
 */
public class DownloadUpdateHandler extends Handler {

	public DownloadUpdateHandler(Looper looper) {
		super(looper);
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.obj instanceof Runnable) {
			((Runnable) msg.obj).run();
		}
	}
}
