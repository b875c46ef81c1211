/*
 * Backs a ListView of games. Each row shows the game's icon and name, plus either its play count,
 * size and summary, or a progress block once a download task exists. A download starts in
 * startDownload, which disables the button and spawns a FileNameFetcher thread; FileNameCallback
 * then calls createDownloadTask, which stores the task in GameInfo.task. The download manager
 * reports changes through updateProgressView, which finds the item by download id and redraws only
 * that visible row via updateViewState. Each GameInfo's task field is the state shared by getView,
 * the click handler and the progress updates.
 */
package com.pelvevik.autorun.game.adapter;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.download.manager.DownLoadTask;
import com.download.manager.DownloadManagerPro;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.game.model.GameInfo;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.network.DeviceInstallManager;
import com.pelvevik.autorun.network.DownloadTaskManager;
import com.pelvevik.autorun.util.ImageLoaderUtil;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class GameListAdapter extends BaseAdapter implements DownloadManagerPro.DownLoadUpdateProgressInterface {

    /**
     * Set to null by clearContext, but getView, the click handlers and setFileSize all read it, so
     * clear it only once the list is no longer shown.
     */
    private Context                     context;
    /**
     * Held by reference. Positions from getView and the indexes in updateProgressView read it
     * directly.
     */
    private List<GameInfo>              gameList;
    /**
     * Used only by updateProgressView to turn an item index into an on-screen child view.
     */
    private ListView                    listView;
    private DisplayImageOptions         imageOptions;

    /**
     * Package-visible so FileNameFetcher and FileNameCallback log under the same tag.
     */
    static final String logTag = GameListAdapter.class.getSimpleName();

    public GameListAdapter(Context cxt, List<GameInfo> gameList, ListView listView) {
        this.context = cxt;
        this.gameList = gameList;
        this.listView = listView;
        // Icons use one default drawable while loading, for empty URIs and on failure. They are
        // cached on disk but not in memory, and decoded as RGB_565 (two bytes per pixel).
        imageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.app_ico_default_img)
                .showImageForEmptyUri(R.drawable.app_ico_default_img).showImageOnFail(R.drawable.app_ico_default_img)
                .cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

    }

    /**
     * Holds a row's child views, found once at inflation and stored as the row's tag. Recycled
     * rows and updateProgressView read it back instead of searching the view tree again.
     */
    static class GameItemHolder {
        ImageView ico;
        TextView name;
        LinearLayout gameInfoLayout;
        TextView playNum;
        TextView size;
        TextView intro;
        LinearLayout progressLayout;
        ProgressBar progressBar;
        TextView progressText;
        TextView downloadButton;
        TextView sDownloadButton;
    }

    /**
     * Rejects null inputs, then disables the button so it takes no taps until FileNameCallback
     * re-enables it. The file-name lookup runs on a new thread because Android forbids network I/O
     * on the main thread.
     */
    public static void startDownload(final Context cxt, final GameInfo gameItem, final View downloadView,
            final DownloadListener listener, final boolean showToast) {

        if (downloadView == null || cxt == null || gameItem == null) {
            Logger.e(logTag, "createDownloadTask fail: downloadView == null || context == null || gameItem == null");
            Toast.makeText(cxt, R.string.download_fail, Toast.LENGTH_SHORT).show();
            return;
        }

        downloadView.setEnabled(false);
        new Thread(new FileNameFetcher(gameItem, downloadView, cxt, showToast, listener)).start();
    }

    /**
     * FileNameCallback calls this with a non-empty file name. A task is created only when the item
     * has none. The callback stores the task in gameItem.task both when an existing task is found
     * and when a new one is made. The start toast appears only for a newly created task, and only
     * when showToast is set.
     */
    static void createDownloadTask(final Context cxt, final GameInfo gameItem, String fileName, final boolean showToast) {
        try {
            if (gameItem.task == null) {
                DownloadTaskManager.getInstance().createTask(cxt, gameItem, fileName, new DownloadTaskManager.TaskCallback() {

                    @Override
                    public void onPrepare() {
                    }

                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onTaskFound(DownLoadTask task) {
                        gameItem.task = task;
                    }

                    @Override
                    public void onTaskCreated(DownLoadTask task) {
                        gameItem.task = task;
                        if (showToast) {
                            Toast.makeText(cxt, R.string.start_download, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            } else {
                // An attached task means a download already exists for this item, so nothing new
                // is requested.
                Logger.e(logTag, "newDownloadTask fail, task != null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches a tap by the button's current text, which updateViewState sets from the task
     * state. Any change to those labels must be made in both places. The default label starts a
     * download with no toast; every other label acts on gameItem.task through
     * ApiConfig.downloadManager.
     */
    private void bindClickListener(final GameItemHolder holder, final int position) {
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // position is captured when the listener is bound, and getView binds a fresh
                    // listener each time it binds a row.
                    GameInfo gameItem = gameList.get(position);
                    String downloadText = holder.downloadButton.getText().toString();
                    if (downloadText.equals(context.getString(R.string.download_to_native))) {
                        startDownload(context, gameItem, holder.downloadButton, listener, false);

                    } else {
                        DownLoadTask task = gameItem.task;
                        // Both failure labels restart the same task under its existing download
                        // id.
                        if (downloadText.equals("下载失败") || downloadText.equals("未知错误")) {
                            ApiConfig.downloadManager.reStartDownload(task.downid, task);
                        } else if (downloadText.equals("暂停")) {
                            ApiConfig.downloadManager.pauseDownload(task.downid);
                        } else if (downloadText.equals("等待中")) {
                            // "等待中" is the label set for STATUS_PENDING; it pauses the download
                            // just as the running label does.
                            ApiConfig.downloadManager.pauseDownload(task.downid);
                        } else if (downloadText.equals("继续")) {
                            ApiConfig.downloadManager.resumeDownload(task,task.downid);
                        } else if (downloadText.equals("安装")) {
                            task.install(context);
                            // Runs after the installer is launched. When checkApkFileIsAll returns
                            // false, the task is removed from the download manager and cleared
                            // from the item. notifyDataSetInvalidated then rebinds the rows, so
                            // this row goes back to the download label.
                            boolean isApkFileRemove = !DownloadManagerPro.checkApkFileIsAll(task, context);
                            if (isApkFileRemove) {
                                ApiConfig.downloadManager.reMove(task.downid);
                                gameItem.task = null;
                                notifyDataSetInvalidated();
                            }
                        } else if (downloadText.equals("打开")) {
                            // Starts the installed app by the package name stored on the task.
                            NetUtil.launchApp(context, task.gamepack);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A null task shows the info block with the download label. Any other task shows the progress
     * block, with text and button label chosen by its DownloadManager status. A status missing
     * from the switch leaves the text and label as they were.
     */
    private void updateViewState(final GameItemHolder holder, DownLoadTask task) {
        try {
            if (task == null) {
                holder.downloadButton.setText(R.string.download_to_native);
                holder.gameInfoLayout.setVisibility(View.VISIBLE);
                holder.progressLayout.setVisibility(View.GONE);
            } else {
                holder.gameInfoLayout.setVisibility(View.GONE);
                holder.progressLayout.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
                switch (task.state) {
                case DownloadManager.STATUS_RUNNING:
                    holder.progressText.setText(task.progress);
                    // The bar's max is the size from getGameSize and its progress is downedSize,
                    // both cast to int. For example, a max of 1000 with downedSize 250 fills a
                    // quarter of the bar.
                    holder.progressBar.setMax((int) DownLoadTask.getGameSize(task.gameSize));
                    holder.progressBar.setProgress((int) task.downedSize);
                    holder.downloadButton.setText("暂停");
                    break;
                // Pending updates only the text and label, leaving the bar's max and progress as
                // they were.
                case DownloadManager.STATUS_PENDING:
                    holder.progressText.setText(task.progress);
                    holder.downloadButton.setText("等待中");
                    break;
                case DownloadManager.STATUS_PAUSED:
                    holder.progressText.setText(task.progress);
                    holder.progressBar.setMax((int) DownLoadTask.getGameSize(task.gameSize));
                    holder.progressBar.setProgress((int) task.downedSize);
                    holder.downloadButton.setText("继续");
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    // If the package is already installed, the row shows the open label and hides
                    // the progress block with INVISIBLE, which keeps its space. It then returns
                    // early and skips the install setup below.
                    if (NetUtil.isAppInstalled(context, task.gamepack)) {
                        System.out.println(task.gamename + "已安装:" + task.gamepack);
                        holder.downloadButton.setText("打开");
                        holder.intro.setVisibility(View.VISIBLE);
                        holder.progressBar.setProgress(0);
                        holder.progressLayout.setVisibility(View.INVISIBLE);
                        return;
                    }
                    // Otherwise the bar is shown full, with progress equal to max, and the label
                    // offers installation.
                    int downSize = (int) DownLoadTask.getGameSize(task.gameSize);
                    holder.progressBar.setMax(downSize);
                    holder.progressBar.setProgress(downSize);
                    holder.progressText.setText(task.progress);
                    holder.downloadButton.setText("安装");
                    break;
                case DownloadManager.STATUS_FAILED:
                    holder.progressBar.setVisibility(View.GONE);
                    // Cleared before the reason lookup, so an old percentage does not stay if
                    // getReason throws.
                    holder.progressText.setText("");
                    holder.downloadButton.setText("下载失败");
                    setFailReason(holder.progressText, task.downid);
                    break;

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the failure reason code from the download manager and maps four DownloadManager error
     * constants to fixed messages. Any other code keeps the default text.
     */
    private void setFailReason(TextView progressText, long downId) {
        try {
            int reason = ApiConfig.downloadManager.getReason(downId);
            String ReasonText = "未识别错误";
            switch (reason) {

            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                ReasonText = "存储设备不可用";
                break;

            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                ReasonText = "存在同名文件";
                break;

            case DownloadManager.ERROR_FILE_ERROR:
                ReasonText = "文件错误";
                break;

            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                ReasonText = "存储空间不够";
                break;
            }
            progressText.setText(ReasonText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GameToolListAdapter uses this too. fileSize is shown only when it is non-empty and all
     * digits: "1048576" becomes a localized size with units, while "12.5" or "-1" clears the text.
     * A digit string too long for a long makes parseLong throw, which is caught and leaves the
     * text unchanged.
     */
    public static void setFileSize(Context cxt, TextView sizeText, GameInfo gameItem) {
        try {
            if (!TextUtils.isEmpty(gameItem.fileSize) && TextUtils.isDigitsOnly(gameItem.fileSize)) {
                String sizeFormat = Formatter.formatFileSize(cxt, Long.parseLong(gameItem.fileSize));
                sizeText.setText(sizeFormat);
            } else {
                sizeText.setText("");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After this the adapter holds no Context, so call it only once the list is no longer shown.
     */
    public void clearContext() {
        context = null;
    }

    @Override
    public int getCount() {
        // A null list counts as an empty one.
        return (gameList == null ? 0 : gameList.size());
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            if (gameList.size() == 0) {
                return null;
            }

            GameItemHolder holder = null;
            // A recycled view without a tag is inflated again, so every row bound below carries a
            // GameItemHolder.
            if (convertView == null || convertView.getTag() == null) {
                convertView = (LinearLayout) LinearLayout.inflate(context, R.layout.gamelist_gameitem, null);
                holder = new GameItemHolder();
                holder.ico = (ImageView) convertView.findViewById(R.id.gameIco);
                holder.name = (TextView) convertView.findViewById(R.id.gameName);
                holder.gameInfoLayout = (LinearLayout) convertView.findViewById(R.id.gameInfoLay);
                holder.playNum = (TextView) convertView.findViewById(R.id.playNum);
                holder.size = (TextView) convertView.findViewById(R.id.size);
                holder.intro = (TextView) convertView.findViewById(R.id.game_intro);
                holder.progressLayout = (LinearLayout) convertView.findViewById(R.id.show_progress);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                holder.progressText = (TextView) convertView.findViewById(R.id.progress);
                holder.downloadButton = (TextView) convertView.findViewById(R.id.download);
                holder.sDownloadButton = (TextView) convertView.findViewById(R.id.sDownload);
                convertView.setTag(holder);
            } else {
                holder = (GameItemHolder) convertView.getTag();
            }

            if (holder == null) {
                return convertView;
            }

            final GameInfo gameItem = gameList.get(position);
            String gameName = gameItem.gameName;
            holder.name.setText(gameName);
            ImageLoaderUtil.displayImage(gameItem.iconUrl, holder.ico, imageOptions);

            // The info text is filled only for items with no task. updateViewState below sets the
            // same visibilities again, along with the button label.
            if (gameItem.task == null) {
                holder.playNum.setText(gameItem.downloadCount + "人在玩");
                setFileSize(context, holder.size, gameItem);
                holder.intro.setText(gameItem.alias);
                holder.gameInfoLayout.setVisibility(View.VISIBLE);
                holder.progressLayout.setVisibility(View.GONE);

            } else {
                holder.gameInfoLayout.setVisibility(View.GONE);
                holder.progressLayout.setVisibility(View.VISIBLE);
            }

            // update views by the task state
            updateViewState(holder, gameItem.task);

            // Rebound on every call so a recycled row acts on its current position and item.
            bindClickListener(holder, position);

            // Passes this row's captured gameItem to DeviceInstallManager with no callback.
            holder.sDownloadButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DeviceInstallManager.getInstance().startInstall(context, gameItem, null);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Called by FileNameCallback after createDownloadTask runs for a resolved file name. It is not
     * told whether a task was actually created.
     */
    public static interface DownloadListener {
        public void onPrepared();
    }

    /**
     * Passed to startDownload on taps. It may be null, which FileNameCallback checks before
     * calling it.
     */
    public DownloadListener listener;

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void updateProgressView(long downId) {
        try {
            Logger.e(logTag, "gamelist adapter updateview");
            int index = -1;
            DownLoadTask task = null;
            for (int i = 0; i < gameList.size(); i++) {
                GameInfo item = gameList.get(i);
                DownLoadTask tmpTask = item.task;
                if (tmpTask != null && tmpTask.downid == downId) {
                    index = i;
                    task = tmpTask;
                    break;
                }
            }
            // The found index is raised by one, then the first visible ListView position is
            // subtracted to get a child index. For example, item 4 with first visible position 2
            // gives child 3. Rows off screen return a null child and are refreshed by getView when
            // they scroll back in.
            index++;
            int firstListItemPosition = listView.getFirstVisiblePosition();
            int indexInListView = index - firstListItemPosition;
            View view = listView.getChildAt(indexInListView);
            if (view != null) {
                GameItemHolder holder = (GameItemHolder) view.getTag();
                if (holder != null) {
                    updateViewState(holder, task);
                }

            } else {
                Logger.e(logTag, "view is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
