/*
 * Runs on the download button's UI thread after a file-name lookup and re-enables the button. It
 * then either hands the name to GameListAdapter.createDownloadTask and notifies the fetcher's
 * listener, or logs and shows a failure toast when the name is null or empty.
 */
package com.pelvevik.autorun.game.adapter;

import android.text.TextUtils;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.util.Logger;

class FileNameCallback implements Runnable {
    final FileNameFetcher fetcher;
    final String          fileName;

    FileNameCallback(FileNameFetcher fetcher, String fileName) {
        this.fetcher = fetcher;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        // Undoes the setEnabled(false) from startDownload, on both the success branch and the
        // failure branch.
        fetcher.downloadView.setEnabled(true);
        if (!TextUtils.isEmpty(fileName)) {
            GameListAdapter.createDownloadTask(fetcher.context, fetcher.gameItem, fileName, fetcher.showToast);
            if (fetcher.listener != null) {
                fetcher.listener.onPrepared();
            }
        } else {

            Logger.e(GameListAdapter.logTag, "请求文件名失败");
            Toast.makeText(fetcher.context, R.string.download_fail, Toast.LENGTH_SHORT).show();
        }

    }

}
