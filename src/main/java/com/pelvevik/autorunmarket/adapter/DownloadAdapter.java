/*
 * Binds a list of UploadFileInfo records to ListView rows, each showing a name, a size, an
 * optional upload time and a download button whose look comes from the record's DownLoadTask
 * through DownloadViews.updateItem. getView inflates one of two row layouts, chosen by
 * uploadRecordMode, and stores a RecordHolder on the row under that layout's id as the tag key.
 * updateProgress reads the holder back with the same key to refresh one visible row without
 * rebuilding the list. Taps on the download area and the delete icon go, with the row position, to
 * the listeners given through setItemClickListener and setDeleteClickListener.
 */
package com.pelvevik.autorunmarket.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.download.manager.DownLoadTask;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorunmarket.ItemClickListener;
import com.pelvevik.autorunmarket.ItemSelectListener;
import com.pelvevik.autorunmarket.model.UploadFileInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class DownloadAdapter extends BaseAdapter {
    private final String tag = DownloadAdapter.class.getSimpleName();

    /**
     * Row holder for both layouts; extending DownloadHolder lets DownloadViews fill the state
     * button, progress bar and description. timeView stays null unless getView sets it for the
     * upload-record layout.
     */
    static class RecordHolder extends DownloadViews.DownloadHolder {
        ImageView icon, deleteView;
        TextView nameView, sizeView;
        TextView timeView;
        View lineView;

        public RecordHolder(View convertView) {
            super(convertView);
            this.icon = (ImageView) convertView.findViewById(R.id.gameIco);
            nameView = (TextView) convertView.findViewById(R.id.gameName);
            sizeView = (TextView) convertView.findViewById(R.id.sizeView);
            deleteView = (ImageView) convertView.findViewById(R.id.deleteView);
            lineView = convertView.findViewById(R.id.lineView);
        }

    }

    /**
     * Application context, used for inflating and for string and size lookups; activity is kept
     * separately because showMessage passes it to DialogUtils for a dialog.
     */
    private Context context;
    private Activity activity;
    private ListView listView;

    /**
     * Stored as given, not copied, so getView and updateProgress index the caller's list by
     * adapter position.
     */
    private List<UploadFileInfo> items;
    private boolean showDeleteButton = false;
    private LayoutInflater inflater = null;
    private AlertDialog dialog = null;
    private ItemSelectListener itemClickListener = null;
    private ItemClickListener deleteClickListener = null;
    private DisplayImageOptions imageOptions;
    /**
     * Picks both the row layout and the tag key the holder is stored under; getView and
     * updateProgress must use the same key.
     */
    private boolean uploadRecordMode = false;

    /**
     * Drops the activity reference; showMessage is the only later reader of it.
     */
    public void detach() {
        activity = null;
    }

    public DownloadAdapter(Activity activity, List<UploadFileInfo> items, ListView listView, boolean showDeleteButton) {
        this(activity, items, listView, showDeleteButton, false);
    }

    public DownloadAdapter(Activity activity, List<UploadFileInfo> items, ListView listView, boolean showDeleteButton, boolean uploadRecordMode) {
        this.activity = activity;
        // activity must be non-null here, since the application context is taken from it.
        this.context = activity.getApplicationContext();
        this.items = items;
        this.listView = listView;
        this.showDeleteButton = showDeleteButton;
        this.uploadRecordMode = uploadRecordMode;
        this.inflater = LayoutInflater.from(context);
        imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.app_image_default_corner)
                .showImageOnFail(R.drawable.app_image_default_corner)
                .cacheInMemory(false).cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * A non-null defValueDrawable is shown as is; otherwise the default icon resource is set. Any
     * exception is printed and swallowed.
     */
    public static void setIcon(ImageView icon, DownLoadTask task, Drawable defValueDrawable) {
        try {
            if (defValueDrawable != null) {
                icon.setImageDrawable(defValueDrawable);
            } else {
                if (task != null && !task.isApkFile()) {
                    DownLoadTask.isSuccess(task.state);
                }
                icon.setImageResource(R.drawable.app_ico_default_img);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adapter positions map one to one onto list indexes.
     */
    public int itemIndex(int position) {
        return position;
    }

    public int itemCount() {
        // A null list counts as empty, so getCount returns 0.
        return items == null ? 0 : items.size();
    }

    public void setDeleteClickListener(ItemClickListener listener) {
        deleteClickListener = listener;
    }

    public void setItemClickListener(ItemSelectListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private void showMessage(Context context, String title, String message) {
        dialog = DialogUtils.showTipDialog(activity, message, null);
    }

    /**
     * Swallows exceptions from DownloadViews.updateItem, so one bad task cannot break getView or
     * updateProgress.
     */
    private void bindDownloadState(RecordHolder holder, DownLoadTask task) {
        try {
            DownloadViews.updateItem(context, holder, task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return itemCount();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            if (inflater == null) {
                inflater = LayoutInflater.from(context);
            }
            final RecordHolder holder;
            int viewId;
            // The tag key is the layout id, so a recycled view inflated from the other layout has
            // no holder under this key and is re-inflated rather than cast to the wrong shape.
            if (uploadRecordMode) {
                viewId = R.layout.listview_desk_upload_record_item;
                if (convertView == null
                        || convertView.getTag(R.layout.listview_desk_upload_record_item) == null) {
                    convertView = inflater.inflate(
                            R.layout.listview_desk_upload_record_item, parent,
                            false);
                    holder = new RecordHolder(convertView);

                    // Only the upload-record layout gets a time view; in the game layout it stays
                    // null, and the check below skips it.
                    holder.timeView = (TextView) convertView.findViewById(R.id.timeView);
                    convertView.setTag(viewId, holder);
                } else {
                    holder = (RecordHolder) convertView.getTag(R.layout.listview_desk_upload_record_item);
                }
            } else {
                viewId = R.layout.listview_desk_game_download_item;
                if (convertView == null
                        || convertView.getTag(R.layout.listview_desk_game_download_item) == null) {
                    convertView = inflater.inflate(
                            R.layout.listview_desk_game_download_item, parent,
                            false);
                    holder = new RecordHolder(convertView);
                    convertView.setTag(viewId, holder);
                } else {
                    holder = (RecordHolder) convertView.getTag(R.layout.listview_desk_game_download_item);
                }
            }

            // An exception from here on is caught at the end, and the row is returned only partly
            // bound.
            final UploadFileInfo item = items.get(position);
            final DownLoadTask task = item.task;

            holder.nameView.setText(item.gameName);

            // "-1" marks an unknown size. Other values go to showFileSizeText, which parses them
            // as a byte count; a non-numeric string throws and is caught below.
            if ("-1".equals(item.gameSize)) {
                holder.sizeView.setText(R.string.unknown);
            } else {
                DownloadViews.showFileSizeText(context, item.gameSize, holder.sizeView);
            }

            final TextView timeView = holder.timeView;
            if (timeView != null) {
                // Setting empty text clears a time left over from a recycled row.
                timeView.setText(item.uploadTime != null ? context.getString(R.string.upload_time, item.uploadTime) : "");
            }

            bindDownloadState(holder, task);

            // Listeners are set again on every bind, because a recycled view still holds the
            // listener for its previous position.
            holder.downloadLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemSelected(v, position);
                    }
                }
            });
            if (showDeleteButton) {
                holder.deleteView.setVisibility(View.VISIBLE);
                holder.deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (deleteClickListener != null) {
                            deleteClickListener.onItemClick(v, position);
                        }
                    }
                });
            } else {
                // INVISIBLE keeps the icon's space, so row layout matches rows that show it.
                holder.deleteView.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Finds the first item whose task has this downid and turns its list index into a child index
     * by subtracting the first visible position. For example, a match at index 12 with first
     * visible position 10 gives child 2.
     */
    public void updateProgress(long downid) {
        try {
            Logger.e(tag, "adapter updateview: downid=" + downid);
            int updateIndex = -1;
            DownLoadTask task = null;
            for (int i = 0; i < items.size(); i++) {
                task = items.get(i).task;
                if (task != null && task.downid == downid) {
                    updateIndex = i;
                    break;
                }
            }
            // With no match, or with the row off screen, the index falls outside the children
            // range and getChildAt returns null, so nothing is updated.
            View view = listView.getChildAt(updateIndex - listView.getFirstVisiblePosition());
            if (view != null) {
                // the holder is stored under the layout id in getView
                Object obj = view.getTag(uploadRecordMode
                        ? R.layout.listview_desk_upload_record_item
                        : R.layout.listview_desk_game_download_item);
                // Null when the view was never bound under the current mode's key.
                if (obj != null) {
                    Logger.e(tag, "UploadFileAdapter 进度回调: 设置下载状态");
                    RecordHolder holder = (RecordHolder) obj;
                    bindDownloadState(holder, task);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
