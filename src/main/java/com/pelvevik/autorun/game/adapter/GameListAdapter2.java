/*
 * Supplies rows for a game list and starts downloads for them. getView inflates or reuses a row
 * and fills it from the GameInfo at that position. Depending on hasSjFlag, it wires the download
 * button to onRemoteDownload or onLocalDownload of the ItemActionListener. The static download
 * methods check their inputs, call onDownloadStarted and resolve the file name on a new thread.
 * The matching post runnable then returns to the handler or UI thread to call createDownloadTask
 * and finish the DownloadCallback. The items list is the caller's own reference, read on every
 * call.
 */
package com.pelvevik.autorun.game.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.download.manager.DownLoadTask;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.game.model.GameInfo;
import com.pelvevik.autorun.network.DownloadTaskManager;
import com.pelvevik.autorun.util.ImageLoaderUtil;
import com.pelvevik.autorun.util.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import app.stats.StatReporter;

public class GameListAdapter2 extends BaseAdapter {
    /**
     * Stored by setDownloadCallback. The static download methods take their callback as a
     * parameter instead.
     */
    public DownloadCallback downloadCallback;
    /**
     * Shared log tag, also used by the runnable classes in this package.
     */
    static final String TAG = GameListAdapter2.class.getSimpleName();

    private Context context;
    private List<GameInfo> items;
    private ListView listView;
    public ItemActionListener itemListener;
    private DisplayImageOptions iconOptions;
    private DisplayImageOptions cornerOptions;

    public GameListAdapter2(Context context, List<GameInfo> items, ListView listView) {
        this.context = context;
        this.items = items;
        this.listView = listView;
        // Icons are cached on disk but not in memory, and decoded as RGB_565. That format uses 2
        // bytes per pixel instead of the 4 of ARGB_8888. One default drawable covers loading, an
        // empty URI and failure.
        iconOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.app_ico_default_img)
                .showImageForEmptyUri(R.drawable.app_ico_default_img)
                .showImageOnFail(R.drawable.app_ico_default_img)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Same caching as the icon options, plus a rounded-border displayer and its own
        // placeholder for the larger game image.
        cornerOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.app_image_default_corner)
                .showImageForEmptyUri(R.drawable.app_image_default_corner)
                .showImageOnFail(R.drawable.app_image_default_corner)
                .displayer(new ImageLoaderUtil.RoundedBorderDisplayer(8))
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Use this when the caller has a Handler rather than a view. onDownloadStarted runs
     * synchronously on the calling thread, then a new thread resolves the file name and the result
     * comes back through the handler. With a missing context or gameInfo it logs, toasts and
     * returns, and the callback gets no call at all.
     */
    public static void downloadWithHandler(final Context context, final GameInfo gameInfo,
                                           final Handler handler, DownloadCallback callback,
                                           final boolean showToast, final int[] location, final int[] size) {
        Logger.e(TAG, "createDownloadTask");
        if (context == null || gameInfo == null) {
            Logger.e(TAG, "createDownloadTask fail: context == null || gameItem == null");
            Toast.makeText(context, R.string.download_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        if (callback != null) {
            callback.onDownloadStarted();
        }
        new Thread(new ContextDownloadRunnable(gameInfo, handler, context, showToast, callback, location, size)).start();
    }

    /**
     * View-based twin of downloadWithHandler. The download view is disabled before the thread
     * starts and re-enabled by ViewDownloadPostRunnable, so it takes no further clicks while the
     * lookup runs. Results return through View.post on the UI thread.
     */
    public static void downloadWithView(final Context context, final GameInfo gameInfo,
                                        final View downloadView, DownloadCallback callback,
                                        final boolean showToast, final int[] location, final int[] size) {
        // 创建下载任务
        Logger.e(TAG, "createDownloadTask");
        // This check returns before the view is disabled, so on failure the view stays clickable.
        if (downloadView == null || context == null || gameInfo == null) {
            Logger.e(TAG, "createDownloadTask fail: downloadView == null || context == null || gameItem == null");
            Toast.makeText(context, R.string.download_fail, Toast.LENGTH_SHORT).show();
            return;
        }

        downloadView.setEnabled(false);
        if (callback != null) {
            callback.onDownloadStarted();
        }
        new Thread(new ViewDownloadRunnable(gameInfo, downloadView, context, showToast, callback, location, size)).start();
    }

    /**
     * Blocking network call that must run off the UI thread. It returns the last path segment of
     * the URL the connection ended at. It returns null on a non-200 response, a timeout or any
     * other exception.
     */
    static String fetchFileName(String downloadUrl) {
        URLConnection conn = null;
        try {
            URL url = new URL(downloadUrl);
            conn = url.openConnection();
            // Connecting and reading are each limited to 6000 ms, so an unreachable host fails
            // within seconds instead of holding the worker thread.
            conn.setConnectTimeout(6 * 1000);
            conn.setReadTimeout(6 * 1000);
            conn.connect();

            // For a URL that is not HTTP, this cast throws ClassCastException, which is caught
            // below and yields null.
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            // 获取链接成功
            if (httpConn.getResponseCode() == 200) {
                // getFile includes the query string, and after connect this URL can differ from
                // downloadUrl if redirects were followed. Example: for "/dl/v2/game.apk?id=7" the
                // last '/' is at index 6, so start is 7 and the name is "game.apk?id=7". A path
                // ending in '/' gives an empty name, which the post runnables treat as failure.
                String file = conn.getURL().getFile();
                Logger.e(TAG, "file string=" + file);
                int start = file.lastIndexOf('/') + 1;
                String fileName = file.substring(start);
                Logger.e(TAG, "下载前请求文件名:" + fileName);
                return fileName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Disconnect runs on success as well as on failure, after the name has been read.
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
        }
        return null;
    }

    /**
     * 创建下载任务
     */
    static void createDownloadTask(final Context context, final GameInfo gameInfo, final String fileName, final boolean showToast) {
        // Called from a post runnable on the handler or UI thread. The game_down stat is queued on
        // every call, even when gameInfo already has a task and nothing new is created.
        try {
            Logger.e(TAG, "newDownloadTask");
            // 游戏点击下载统计
            StatReporter.getInstance().enqueue("game_down", gameInfo.gameId);
            if (gameInfo.task == null) {
                // The TaskCallback stores the created or found task on gameInfo, which makes later
                // calls skip creation. Only a newly created task shows the start toast, and only
                // when showToast is set.
                DownloadTaskManager.getInstance().createTask(context, gameInfo, fileName, new DownloadTaskManager.TaskCallback() {

                    @Override
                    public void onPrepare() {
                    }

                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onTaskCreated(DownLoadTask task) {
                        gameInfo.task = task;
                        if (showToast) {
                            Toast.makeText(context, R.string.start_download, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onTaskFound(DownLoadTask task) {
                        gameInfo.task = task;
                    }
                });
            } else {
                Logger.e(TAG, "newDownloadTask fail, task != null");
            }
        } catch (Exception e) {
            // Exceptions stop here, so the calling post runnable still goes on to report
            // onDownloadTaskCreated.
            e.printStackTrace();
        }
    }

    /**
     * The listener is replaced on every bind because rows are recycled. The position is captured
     * now, but the item and itemListener are read at click time. So a later setItemListener
     * applies to rows already shown, and an index past a shrunken list is caught and printed.
     */
    private void bindLocalDownloadClick(final ViewHolder holder, final int position) {
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    GameInfo gameInfo = items.get(position);
                    ItemActionListener listener = itemListener;
                    if (listener != null) {
                        listener.onLocalDownload(holder.downloadButton, gameInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same binding as the local variant, but it calls onRemoteDownload, which receives no view.
     */
    private void bindRemoteDownloadClick(final ViewHolder holder, final int position) {
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    GameInfo gameInfo = items.get(position);
                    ItemActionListener listener = itemListener;
                    if (listener != null) {
                        listener.onRemoteDownload(gameInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A size is shown only when fileSize is a non-empty string of digits, formatted by
     * Formatter.formatFileSize. Input such as "12.5" or "" sets empty text. A digit string too
     * long for a long makes parseLong throw, and setText is then skipped.
     */
    public static void showFileSize(Context context, TextView sizeText, GameInfo gameInfo) {
        try {
            // 游戏的文件大小
            String size = TextUtils.isEmpty(gameInfo.fileSize) ? "" : (TextUtils.isDigitsOnly(gameInfo.fileSize) ? Formatter.formatFileSize(context, Long.parseLong(gameInfo.fileSize)) : "");
            sizeText.setText(size);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void detachContext() {
        this.context = null;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // With an empty list, null is returned before any row is inflated.
            if (this.items.size() == 0)
                return null;
            ViewHolder holder = null;
            // A recycled row carries its ViewHolder in the tag, so the findViewById lookups happen
            // once per inflated row.
            if (convertView != null && convertView.getTag() != null) {
                holder = (ViewHolder) convertView.getTag();
                Logger.e(TAG, "复用");
            } else {
                // Passing parent with attachToRoot false keeps the parent's layout params without
                // adding the view; the ListView adds it itself.
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_new_gamelist_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
                Logger.e(TAG, "new " + position);
            }
            if (holder != null) {
                GameInfo gameInfo = items.get(position);

                // 游戏图连
                ImageLoaderUtil.displayImage(gameInfo.iconUrl, holder.icon, iconOptions);
                // 游戏名称
                String name = gameInfo.gameName;
                holder.name.setText(name);
                // 多少人玩过
                String des = context.getString(R.string.game_download_num_des, gameInfo.downloadCount);
                holder.playNum.setText(des);
                // 级别
                int scord = 0;
                try {
                    if (!TextUtils.isEmpty(gameInfo.score))
                        scord = (int) Float.parseFloat(gameInfo.score);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                holder.rating.setProgress(scord);
                // 游戏的文件大小
                showFileSize(context, holder.size, gameInfo);
                // 游戏图片
                ImageLoaderUtil.displayImage(gameInfo.imageUrl, holder.gameImage, cornerOptions);

                // 保存到服务器或下载到本地
                if (gameInfo.hasSjFlag()) {
                    holder.downloadButton.setText(R.string.download_to_server2);
                    bindRemoteDownloadClick(holder, position);
                } else {
                    holder.downloadButton.setText(R.string.download_to_local);
                    bindLocalDownloadClick(holder, position);
                }
            }
        } catch (Exception e) {
            // A binding error is printed, and the row is still returned, possibly only partly
            // filled.
            e.printStackTrace();
        }
        return convertView;
    }

    public void setItemListener(ItemActionListener listener) {
        this.itemListener = listener;
    }

    public void setDownloadCallback(DownloadCallback callback) {
        this.downloadCallback = callback;
    }

    /**
     * Caches the row's child views, looked up once per inflated layout.
     */
    static class ViewHolder {
        // 游戏图标
        ImageView icon;
        // 游戏名称
        TextView name;
        // 多少人玩过
        TextView playNum;
        // 游戏级别
        RatingBar rating;
        // 游戏大小
        TextView size;
        // 下载按钮
        TextView downloadButton;
        // 游戏图片
        ImageView gameImage;

        public ViewHolder(View view) {
            this.icon = ((ImageView) view.findViewById(R.id.gameIcon));
            this.name = ((TextView) view.findViewById(R.id.gameName));
            this.playNum = ((TextView) view.findViewById(R.id.playNum));
            this.rating = ((RatingBar) view.findViewById(R.id.ratingBar));
            this.size = ((TextView) view.findViewById(R.id.gameSize));
            this.downloadButton = ((TextView) view.findViewById(R.id.downloadView));
            this.gameImage = ((ImageView) view.findViewById(R.id.gameImage));
        }
    }

    /**
     * 用户点击每个item 回调(游戏下载)
     *
     */
    public interface ItemActionListener {

        /**
         * 选中某个item
         *
         */
        void onItemSelected(GameInfo gameInfo);

        /**
         * 远端下载
         *
         */
        void onRemoteDownload(GameInfo gameInfo);

        /**
         * 本地下载
         *
         */
        void onLocalDownload(View view, GameInfo gameInfo);
    }

    /**
     * 开始下载任务
     *
     * 这里既可以由View直接调用，也可以由Handler调用
     */
    public interface DownloadCallback {

        /**
         * Called synchronously on the thread that invoked downloadWithHandler or downloadWithView,
         * before the worker thread starts.
         */
        void onDownloadStarted();

        /**
         * Called on the handler or UI thread once the file-name lookup ends, whether it succeeded
         * or failed.
         */
        void onDownloadFinished();

        /**
         * Called only for a non-empty file name, right after onDownloadFinished. location and size
         * are the arrays given to the download call, passed back unchanged.
         */
        void onDownloadTaskCreated(GameInfo gameInfo, int[] location, int[] size);
    }
}
