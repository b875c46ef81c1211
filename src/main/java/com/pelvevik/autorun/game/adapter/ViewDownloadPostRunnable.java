/*
 * Finishes a view-based download on the UI thread. It re-enables the download view first and then
 * uses the file name that ViewDownloadRunnable fetched. With a usable name it creates the download
 * task and reports completion and task creation to the callback. With a null or empty name it
 * reports completion only and shows a failure toast.
 */
package com.pelvevik.autorun.game.adapter;

import android.text.TextUtils;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.util.Logger;

class ViewDownloadPostRunnable implements Runnable {
    final ViewDownloadRunnable outer;
    final String fileName;

    ViewDownloadPostRunnable(ViewDownloadRunnable outer, String fileName) {
        this.outer = outer;
        this.fileName = fileName;
    }


    @Override
    public void run() {
        Logger.e(GameListAdapter2.TAG, "创建下载任务");
        // The view is re-enabled before either branch, so the button works again whether the
        // lookup succeeded or failed.
        outer.view.setEnabled(true);
        if (!TextUtils.isEmpty(fileName)) {
            GameListAdapter2.createDownloadTask(outer.context, outer.gameInfo, fileName, outer.showToast);
            // 下载回调
            if (outer.callback != null) {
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
