/*
 * Finds the file name behind a game's download URL off the UI thread and hands it back through
 * FileNameCallback. It opens an HTTP connection with 6-second connect and read timeouts. On a 200
 * response it takes the last path segment of the connection's final URL. Any exception or other
 * status leaves the name null, and the result is then posted to the download button's message
 * queue.
 */
package com.pelvevik.autorun.game.adapter;

import android.content.Context;
import android.view.View;

import com.pelvevik.autorun.game.model.GameInfo;
import com.pelvevik.autorun.util.Logger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

final class FileNameFetcher implements Runnable {
    final GameInfo                          gameItem;
    final View                              downloadView;
    final Context                           context;
    final boolean                           showToast;
    final GameListAdapter.DownloadListener  listener;

    FileNameFetcher(GameInfo gameItem, View downloadView, Context context, boolean showToast,
            GameListAdapter.DownloadListener listener) {
        this.gameItem = gameItem;
        this.downloadView = downloadView;
        this.context = context;
        this.showToast = showToast;
        this.listener = listener;
    }

    @Override
    public void run() {
        String fileName = null;
        URLConnection conn = null;
        try {
            URL url = new URL(gameItem.downloadUrl);
            conn = url.openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.connect();
            int code = ((HttpURLConnection) conn).getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // getURL() is read after connect, so it reflects any redirect the connection
                // followed. getFile() keeps the query string, so "/files/game.apk?x=1" yields
                // "game.apk?x=1".
                String urlString = conn.getURL().getFile();
                int index = urlString.lastIndexOf('/');
                fileName = urlString.substring(index + 1);
                Logger.e(GameListAdapter.logTag, "下载前请求文件名:" + fileName);

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
        }
        // Posting instead of calling directly makes FileNameCallback run on the thread that owns
        // downloadView, where views may be touched and toasts shown.
        downloadView.post(new FileNameCallback(this, fileName));
    }
}
