/*
 * Worker-thread half of downloadWithView. It carries that call's arguments and runs the blocking
 * file-name lookup. It hands the result to ViewDownloadPostRunnable through View.post, which runs
 * it on the UI thread. The post runnable reads every field through its outer reference.
 */
package com.pelvevik.autorun.game.adapter;

import android.content.Context;
import android.view.View;

import com.pelvevik.autorun.game.model.GameInfo;
import com.pelvevik.autorun.util.Logger;

final class ViewDownloadRunnable implements Runnable {
    final GameInfo gameInfo;
    final View view;
    final Context context;
    final boolean showToast;
    final GameListAdapter2.DownloadCallback callback;
    final int[] location;
    final int[] size;

    ViewDownloadRunnable(GameInfo gameInfo, View downloadView, Context context, boolean showToast,
                         GameListAdapter2.DownloadCallback callback, int[] location, int[] size) {
        this.gameInfo = gameInfo;
        this.view = downloadView;
        this.context = context;
        this.showToast = showToast;
        this.callback = callback;
        this.location = location;
        this.size = size;
    }

    @Override
    public void run() {
        try {
            Logger.e(GameListAdapter2.TAG, "创建下载任务 111111");
            final String fileName = GameListAdapter2.fetchFileName(gameInfo.downloadUrl);
            // fetchFileName returns null instead of throwing, so a failed lookup still reaches the
            // post runnable, which re-enables the view.
            view.post(new ViewDownloadPostRunnable(this, fileName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
