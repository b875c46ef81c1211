/*
 * Finishes a handler-based download on the handler's thread. It takes the file name that
 * ContextDownloadRunnable looked up. With a usable name it creates the download task and reports
 * completion and task creation to the callback. With a null or empty name it reports completion
 * only and shows a failure toast.
 */
package com.pelvevik.autorun.game.adapter;

import android.text.TextUtils;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.util.Logger;

class ContextDownloadPostRunnable implements Runnable {
    final ContextDownloadRunnable outer;
    final String fileName;

    ContextDownloadPostRunnable(ContextDownloadRunnable outer, String fileName) {
        this.outer = outer;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        Logger.e(GameListAdapter2.TAG, "创建下载任务");
        if (!TextUtils.isEmpty(fileName)) {
            GameListAdapter2.createDownloadTask(outer.context, outer.gameInfo, fileName, outer.showToast);
            // 下载回调
            if (outer.callback != null) {
                // Completion is reported before task creation, right after createDownloadTask
                // returns. It does not wait for that method's TaskCallback to fire.
                outer.callback.onDownloadFinished();
                outer.callback.onDownloadTaskCreated(outer.gameInfo, outer.location, outer.size);
            }
        } else {
            Logger.e(GameListAdapter2.TAG, "请求文件名失败");
            if (outer.callback != null)// 下载回调
                outer.callback.onDownloadFinished();
            Toast.makeText(outer.context, R.string.download_fail, Toast.LENGTH_SHORT).show();
        }
    }
}
