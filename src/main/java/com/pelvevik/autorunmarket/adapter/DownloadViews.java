/*
 * Static helpers that turn a DownLoadTask's state into row UI and turn taps into download-manager
 * calls. handleClick acts by state: a failed task restarts, a running or pending one pauses, a
 * paused one resumes, and a finished one launches or installs the app or shows the file name.
 * updateItem is the entry adapters use: updateState sets the button label, background, text color
 * and progress bar, then updateVisibility shows the download layout and either writes a failure
 * reason or clears the description. DownloadHolder gathers the four views these helpers need, and
 * subclasses add row-specific views.
 */
package com.pelvevik.autorunmarket.adapter;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.download.manager.DownLoadTask;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;

public class DownloadViews {
    private static final String TAG = "a";

    /**
     * With a null activity or task it logs and returns. Any state not listed below is ignored, and
     * exceptions from the manager calls are printed and swallowed.
     */
    public static void handleClick(Activity activity, DownLoadTask task) {
        try {
            if (activity == null || task == null) {
                Logger.e(TAG, "doDownloadClick has param is null");
                return;
            }
            int taskState = task.state;
            // 16: failed, 2 / 1: waiting or running, 4: paused, 8: finished
            if (taskState == DownloadManager.STATUS_FAILED) {
                ApiConfig.downloadManager.reStartDownload(task.downid, task);
            } else if (DownloadManager.STATUS_RUNNING == taskState) {
                ApiConfig.downloadManager.pauseDownload(task.downid);
            } else if (DownloadManager.STATUS_PENDING == taskState) {
                ApiConfig.downloadManager.pauseDownload(task.downid);
            } else if (DownloadManager.STATUS_PAUSED == taskState) {
                ApiConfig.downloadManager.resumeDownload(task, task.downid);
            } else if (DownloadManager.STATUS_SUCCESSFUL == taskState) {
                // A finished APK launches its package when it is installed and otherwise starts
                // installation; any other finished file only shows its fileName in a tip dialog.
                if (task.isApkFile()) {

                    boolean installed = NetUtil.isAppInstalled(activity, task.gamepack);
                    if (installed) {
                        NetUtil.launchApp(activity, task.gamepack);
                    } else {
                        task.install(activity);
                    }

                } else {
                    DialogUtils.showTipDialog(activity, "文件路径",
                            task.fileName, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reason is looked up by downid from ApiConfig.downloadManager. Four error codes get their
     * own text and every other code gets the unknown-failure text; a null task leaves the view
     * unchanged.
     */
    public static void showFailReason(DownLoadTask downLoadTask, TextView descView) {
        if (downLoadTask != null) {
            try {
                int failReason = ApiConfig.downloadManager.getReason(downLoadTask.downid);
                switch (failReason) {
                    case DownloadManager.ERROR_FILE_ERROR:
                        setTextRes(descView, R.string.download_fail_error_file_error);
                        break;
                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                        setTextRes(descView, R.string.download_fail_error_space);
                        break;
                    case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                        setTextRes(descView, R.string.download_fail_error_device_not_found);
                        break;
                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                        setTextRes(descView, R.string.download_fail_error_file_already_exists);
                        break;
                    default:
                        setTextRes(descView, R.string.download_fail_unknown);
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private static void setTextRes(TextView textview, int redId) {
        // -1 is treated as no resource; a null view is skipped.
        if (textview != null && redId != -1) {
            textview.setText(redId);
        }
    }

    private static void setTextSafe(TextView textview, String text) {
        // A null view or null text leaves the previous text in place.
        if (textview != null && text != null) {
            textview.setText(text);
        }
    }

    /**
     * Null views are logged and skipped. A null task means no download exists yet, so the button
     * reads "download" and the progress bar is removed. A state outside the five handled keeps
     * whatever a recycled row last showed.
     */
    public static void updateState(Context context, TextView stateBtn,
                                             ProgressBar progressBar, DownLoadTask task) {
        try {
            if (context == null || stateBtn == null || progressBar == null) {
                Logger.e(TAG, "setDownloadState has param is null");
                return;
            }
            if (task == null) {
                stateBtn.setText(R.string.download);
                stateBtn.setBackgroundResource(R.drawable.listview_desk_download_button_no_task_bg);
                stateBtn.setTextColor(context.getResources().getColor(R.color.white));
                progressBar.setVisibility(View.GONE);
                return;
            }

            int taskState = task.state;
            if (taskState == DownloadManager.STATUS_FAILED) {
                progressBar.setVisibility(View.GONE);
                stateBtn.setText(R.string.fail);
                stateBtn.setBackgroundResource(R.drawable.listview_desk_download_button_no_task_bg);
                stateBtn.setTextColor(context.getResources().getColor(R.color.white));
            } else if (taskState == DownloadManager.STATUS_PAUSED) {
                progressBar.setVisibility(View.VISIBLE);
                // Paused and active tasks both show progress; the label differs so the same button
                // resumes or pauses, matching handleClick.
                progressBar.setProgress(task.getDownloadProgress());
                stateBtn.setText(R.string.download_again);
                stateBtn.setBackgroundResource(R.drawable.listview_desk_download_button_has_task_bg);
                stateBtn.setTextColor(context.getResources().getColor(R.color.white));
            } else if (taskState == DownloadManager.STATUS_PENDING || taskState == DownloadManager.STATUS_RUNNING) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(task.getDownloadProgress());
                stateBtn.setText(R.string.download_pause);
                stateBtn.setBackgroundResource(R.drawable.listview_desk_download_button_has_task_bg);
                stateBtn.setTextColor(context.getResources().getColor(R.color.white));
            } else if (taskState == DownloadManager.STATUS_SUCCESSFUL) {
                // INVISIBLE rather than GONE keeps the bar's space in a finished row; the label
                // then depends on file type and, for an APK, on whether its package is installed.
                progressBar.setVisibility(View.INVISIBLE);
                stateBtn.setBackgroundResource(R.drawable.listview_desk_download_button_open_bg);
                stateBtn.setTextColor(context.getResources().getColor(R.color.download_state_open_font_color));
                if (task.isApkFile()) {
                    boolean installed = NetUtil.isAppInstalled(context, task.gamepack);
                    if (installed) {
                        stateBtn.setText(R.string.button_open);
                    } else {
                        stateBtn.setText(R.string.button_install);
                    }
                } else {
                    stateBtn.setText(R.string.button_look);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the button and progress first, then the description. A null holder throws here, which
     * DownloadAdapter.bindDownloadState catches.
     */
    public static void updateItem(Context context, DownloadHolder itemHolder, DownLoadTask task) {
        updateState(context, itemHolder.stateView, itemHolder.progressBar, task);
        updateVisibility(context, itemHolder.downloadLayout, itemHolder.stateDescView, task);
    }

    public static void showFileSize(Context context, long totalSize, TextView textView) {
        if (textView != null) {

            // formatFileSize renders the byte count as a localized size string with a unit.
            String defTextSize = Formatter.formatFileSize(context, totalSize);
            textView.setText(defTextSize);
        }
    }

    /**
     * An empty or null string blanks the view. Otherwise the string must parse as a long, and a
     * NumberFormatException is not caught here but passes to the caller.
     */
    public static void showFileSizeText(Context context, String gameSize, TextView textView) {
        if (!TextUtils.isEmpty(gameSize)) {
            long gameSizeLong = Long.parseLong(gameSize);
            showFileSize(context, gameSizeLong, textView);
        } else {
            textView.setText("");
        }
    }

    /**
     * Every branch leaves the layout visible. A failed task writes its reason and returns early,
     * so the clearing at the end cannot wipe it; every other case clears the description left from
     * a recycled row.
     */
    private static void updateVisibility(Context context, View lay, TextView descTextView,
                                               DownLoadTask task) {
        try {
            if (task == null) {
                lay.setVisibility(View.VISIBLE);

            } else {
                int state = task.state;

                if (state == DownloadManager.STATUS_SUCCESSFUL) {

                    if (task.isApkFile()) {
                        lay.setVisibility(View.VISIBLE);
                    } else {
                        lay.setVisibility(View.VISIBLE);

                    }
                } else if (state == DownloadManager.STATUS_FAILED) {

                    lay.setVisibility(View.VISIBLE);
                    showFailReason(task, descTextView);
                    return;
                } else {
                    lay.setVisibility(View.VISIBLE);
                }
            }

            descTextView.setText("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the views by id from the row. The no-argument constructor leaves all four null,
     * which updateState then logs and skips.
     */
    public static class DownloadHolder {
        TextView stateDescView;
        public TextView stateView;
        public ProgressBar progressBar;
        public View downloadLayout;

        public DownloadHolder(View itemView) {
            this.downloadLayout = itemView.findViewById(R.id.downloadLay);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            stateView = (TextView) itemView.findViewById(R.id.downloadState);
            stateDescView = (TextView) itemView.findViewById(R.id.stateDesView);
        }

        public DownloadHolder() {
        }
    }

    /**
     * Same lookups as RecordHolder, without the delete and time views.
     */
    static class GameHolder extends DownloadHolder {
        ImageView icon;
        TextView nameView, sizeView;
        View lineView;

        public GameHolder(View convertView) {
            super(convertView);
            this.icon = (ImageView) convertView.findViewById(R.id.gameIco);
            nameView = (TextView) convertView.findViewById(R.id.gameName);
            sizeView = (TextView) convertView.findViewById(R.id.sizeView);
            lineView = convertView.findViewById(R.id.lineView);
        }
    }
}
