/*
 * Handles download-completion broadcasts. It finds the matching DownLoadTask in
 * ApiConfig.downloadManager and, when that download reports success, refreshes the task and stores
 * the success status.
 */
package com.download.manager;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.Logger;

public class CompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        try {
            Logger.e("CompleteReceiver","有文件下载完成");
            // The id is -1 when the broadcast carries no id extra.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            DownLoadTask downloadTaskById = ApiConfig.downloadManager.getDownLoadList().get(id);

            // Skips tasks that have no file name and downloads whose status is anything other than
            // successful.
            if (null != downloadTaskById && null != downloadTaskById.fileName) {
                if (ApiConfig.downloadManager.getStatusById(id) == DownloadManager.STATUS_SUCCESSFUL){

                    //更新任务
                    downloadTaskById.updateData();
                    ApiConfig.downloadManager.updateDBStatus(id, DownloadManager.STATUS_SUCCESSFUL);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

	}
}
