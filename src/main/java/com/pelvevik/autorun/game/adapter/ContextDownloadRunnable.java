/*
 * Worker-thread half of downloadWithHandler. It holds every argument of that call and runs the
 * blocking file-name request off the caller's thread. It then posts ContextDownloadPostRunnable to
 * the given Handler, so task creation and the callbacks run on that handler's thread. The post
 * runnable reads these fields through its outer reference.
 */
package com.pelvevik.autorun.game.adapter;

import android.content.Context;
import android.os.Handler;

import com.pelvevik.autorun.game.model.GameInfo;
import com.pelvevik.autorun.util.Logger;

final class ContextDownloadRunnable implements Runnable {
    final GameInfo gameInfo;
    final Handler handler;
    final Context context;
    final boolean showToast;
    final GameListAdapter2.DownloadCallback callback;
    final int[] location;
    final int[] size;

    ContextDownloadRunnable(GameInfo gameInfo, Handler handler, Context context, boolean showToast,
                            GameListAdapter2.DownloadCallback callback, int[] location, int[] size) {
        this.gameInfo = gameInfo;
        this.handler = handler;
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
            // fetchFileName catches its own errors and returns null, so a network failure is still
            // posted and ends in the failure branch. Only an exception from posting itself reaches
            // this catch, and then no callback is made.
            final String fileName = GameListAdapter2.fetchFileName(gameInfo.downloadUrl);
            handler.post(new ContextDownloadPostRunnable(this, fileName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
