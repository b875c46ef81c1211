/*
 * Backs a ListView of download tasks, one row per DownloadItem, showing icon, name, progress,
 * speed and an action button whose label follows the task state. getView reuses rows through a
 * ViewHolder kept in the view tag, then bindDownloadState paints the row from task.state and
 * bindButtonClick sends clicks to the shared ApiConfig.downloadManager. updateViewByDownId lets
 * progress callbacks repaint just the matching on-screen row instead of rebinding the whole list.
 * The delete icon reports its row position to the listener set through setItemClickListener.
 */
package com.pelvevik.autorun.game.adapter;

import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.download.manager.DownLoadTask;
import com.download.manager.DownloadManagerPro;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.game.model.DownloadItem;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.ImageLoaderUtil;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorunmarket.ItemClickListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class DownloadListAdapter extends BaseAdapter {

	private final static String TAG = DownloadListAdapter.class.getSimpleName();
	private List<DownloadItem> items;
	private Context context;
	private LayoutInflater inflater = null;
	private DisplayImageOptions displayOptions;
	private ListView listView;
	private ItemClickListener marketListener = null;

	public DownloadListAdapter(List<DownloadItem> items, Context context, ListView listView) {
		this.items = items;
		this.context = context;
		this.listView = listView;
		inflater = LayoutInflater.from(context);

		// One default icon serves as placeholder, empty-URI image and failure image; icons are
		// cached on disk but not in memory, and decoded as RGB_565.
		displayOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.app_ico_default_img)
				.showImageForEmptyUri(R.drawable.app_ico_default_img)
				.showImageOnFail(R.drawable.app_ico_default_img).cacheInMemory(false).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public void setItemClickListener(ItemClickListener marketListener) {
		this.marketListener = marketListener;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids shift whenever the list contents change.
		return position;
	}

	static class ViewHolder {

		ImageView icon;
		TextView name;
		ProgressBar progressBar;
		TextView statusText;
		TextView speedText;
		TextView actionButton;
		private View deleteView;

		public ViewHolder(View view) {
			icon = (ImageView) view.findViewById(R.id.gameicon);
			name = (TextView) view.findViewById(R.id.gamename);
			progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
			statusText = (TextView) view.findViewById(R.id.download_text);
			speedText = (TextView) view.findViewById(R.id.net_speed);
			actionButton = (TextView) view.findViewById(R.id.download);
			deleteView = (ImageView) view.findViewById(R.id.deleteView);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		try {
			if (null == inflater) {
				inflater = LayoutInflater.from(context);
			}
			ViewHolder holder;
			// A recycled view is reused only if it carries a holder; a view without a tag is
			// replaced by a freshly inflated row.
			if (convertView != null && convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.listview_game_download_item, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}

			DownloadItem item = items.get(position);
			final DownLoadTask task = item.task;

			ImageLoaderUtil.displayImage(task.icon, holder.icon, displayOptions);
			holder.name.setText(task.gamename);

			bindDownloadState(holder, item);

			bindButtonClick(holder, task);

			// The listener is set again on every bind so the captured position matches the data
			// now shown; a recycled row would otherwise report the position it had before.
			holder.deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (marketListener != null) {
						marketListener.onItemClick(v, position);
					}
				}
			});

		} catch (Exception e) {
			// Any exception during binding is only printed, and the view is returned in whatever
			// state it reached.
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * The adapter keeps the caller's list reference, and notifyDataSetChanged rebinds every
	 * visible row from it.
	 */
	public void setItems(List<DownloadItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	/**
	 * 根据downid更新item
	 */
	public void updateViewByDownId(long downid) {
		try {
			Logger.e(TAG, "adapter updateview: downid=" + downid);
			// -1 means no task with this downid is in the list, and nothing is repainted.
			int pos = -1;
			DownloadItem updateItem = null;
			DownLoadTask updateTask = null;
			// 查找要更新的下载任务在当前adapter中的位置
			for (int i = 0; i < items.size(); i++) {
				DownloadItem item = items.get(i);
				DownLoadTask task = item.task;
				if (task.downid == downid) {
					updateItem = item;
					updateTask = task;
					pos = i;
					break;
				}
			}
			Logger.e(TAG, "pos=" + pos);
			// 设置目标view显示
			if (pos != -1 && updateTask != null) {
				// 得到第一个可显示控件的位置，
				int visiblePosition = listView.getFirstVisiblePosition();
				// 只有当要更新的view在可见的位置时才更新，不可见时，跳过不更新
				View view = listView.getChildAt(pos - visiblePosition);
				// The child index is the list position minus the first visible position, e.g. pos
				// 7 with first visible 5 gives child 2; rows scrolled off screen give an index
				// outside the children, getChildAt returns null and the update is skipped, so they
				// pick up the state on their next getView.
				if (view != null) {
					// The holder comes from the tag set in getView.
					ViewHolder holder = (ViewHolder) view.getTag();
					if (holder != null) {
						Logger.e(TAG, "进度回调: 设置下载状态");
						bindDownloadState(holder, updateItem);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置下载状态，下载大小等信息
	 */
	private void bindDownloadState(ViewHolder holder, DownloadItem item) {
		try {
			DownLoadTask task = item.task;
			if (null == task) {
				Logger.e(TAG, "setDownLoadState task is null");
				return;
			}

			// Only the five DownloadManager status values are handled; any other state leaves the
			// row's views as they were.
			switch (task.state) {
				case DownloadManager.STATUS_PENDING:// 待下载
					holder.actionButton.setBackgroundResource(R.drawable.listview_main_fuzhu_download_button_no_task_bg);
					holder.actionButton.setText(R.string.download_pending);
					holder.actionButton.setTextColor(context.getResources().getColor(R.color.white));
					holder.progressBar.setVisibility(View.INVISIBLE);
					holder.speedText.setVisibility(View.GONE);
					holder.statusText.setText(R.string.download_pending2);
					break;
				case DownloadManager.STATUS_RUNNING:// 正在下载
					holder.actionButton.setBackgroundResource(R.drawable.listview_main_fuzhu_download_button_no_task_bg);
					holder.actionButton.setTextColor(context.getResources().getColor(R.color.white));
					holder.actionButton.setText(R.string.download_pause);
					holder.progressBar.setProgress(task.getDownloadProgress());
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.statusText.setText(DownloadManagerPro.getAppSize(task.downedSize) + "/" + DownloadManagerPro.getAppSize(DownLoadTask.getGameSize(task.gameSize)));
					// Speed is the byte difference since the previous repaint of this item, e.g.
					// downedSize 3,000,000 after a stored 2,500,000 gives 500,000 passed to
					// countDownloadSpeed; a zero or negative difference leaves the old speed text.
					int tempbufSize = (int) (task.downedSize - item.downloadedSize);
					if (tempbufSize > 0) {
						String speed = DownLoadTask.countDownloadSpeed(tempbufSize);
						holder.speedText.setText(speed);
					}
					holder.speedText.setVisibility(View.VISIBLE);
					// Stores the baseline for the next difference; both getView and
					// updateViewByDownId call this method, so every repaint moves the baseline.
					item.downloadedSize = task.downedSize;
					break;
				case DownloadManager.STATUS_FAILED:// 下载失败
					holder.actionButton.setBackgroundResource(R.drawable.listview_main_fuzhu_download_button_no_task_bg);
					holder.actionButton.setTextColor(context.getResources().getColor(R.color.white));
					holder.actionButton.setText(R.string.fail);
					holder.progressBar.setVisibility(View.INVISIBLE);
					holder.speedText.setVisibility(View.GONE);
					String reason = getFailReason(context, task.downid);
					if (TextUtils.isEmpty(reason)) {
						holder.statusText.setText(R.string.download_fail);
					} else {
						holder.statusText.setText(reason);
					}
					break;
				case DownloadManager.STATUS_PAUSED: // 下载暂停状态
					holder.actionButton.setBackgroundResource(R.drawable.listview_main_fuzhu_download_button_no_task_bg);
					holder.actionButton.setText(R.string.download_again);
					holder.actionButton.setTextColor(context.getResources().getColor(R.color.white));
					holder.progressBar.setProgress(task.getDownloadProgress());
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.speedText.setVisibility(View.GONE);
					holder.statusText.setText(R.string.already_pause);
					// A paused task has its bufSize reset to 0.
					task.bufSize = 0;
					break;
				case DownloadManager.STATUS_SUCCESSFUL:// 下载成功
					holder.actionButton.setBackgroundResource(R.drawable.listview_main_fuzhu_download_button_open_bg);
					holder.actionButton.setTextColor(context.getResources().getColor(R.color.download_state_open_font_color));
					// Only game and FUZHU tasks set an install or open label; for other types the
					// button keeps its previous text, so the click handler below finds neither
					// label and does nothing.
					if (task.down_type == DownLoadTask.DownLoad_Type.GAME_TYPE.getValue() || task.down_type == DownLoadTask.DownLoad_Type.FUZHU_TYPE.getValue()) {
						if (NetUtil.isAppInstalled(context, task.gamepack)) {
							holder.actionButton.setText(R.string.button_open);
							holder.statusText.setText(R.string.download_installed);
						} else {
							holder.actionButton.setText(R.string.button_install);
							holder.statusText.setText(DownloadManagerPro.getAppSize(task.downedSize)
									+ "/" + DownloadManagerPro.getAppSize(DownLoadTask.getGameSize(task.gameSize)));
						}
					}
					holder.progressBar.setVisibility(View.INVISIBLE);
					holder.speedText.setVisibility(View.GONE);
					break;
				default:
					break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void bindButtonClick(final ViewHolder holder, final DownLoadTask task) {
		holder.actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The label is read at click time because the successful branch chooses
					// install or open by comparing this text with the string resources.
					String buttonText = holder.actionButton.getText().toString();
					// The state is read from the task when clicked, not when bound, so a click
					// acts on the latest state held by the task object.
					if (task.state == DownloadManager.STATUS_FAILED) {
						ApiConfig.downloadManager.reStartDownload(task.downid, task);
					} else if (task.state == DownloadManager.STATUS_RUNNING || task.state == DownloadManager.STATUS_PENDING) {
						// Pending tasks are paused the same way as running ones.
						ApiConfig.downloadManager.pauseDownload(task.downid);
					} else if (task.state == DownloadManager.STATUS_PAUSED) {
						ApiConfig.downloadManager.resumeDownload(task, task.downid);
					} else if (task.state == DownloadManager.STATUS_SUCCESSFUL) {
						Resources res = context.getResources();
						if (buttonText.equals(res.getString(R.string.button_install))) {
							task.install(context);
						} else if (buttonText.equals(res.getString(R.string.button_open))) {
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
	 * 获得下载失败的原因
	 */
	public static String getFailReason(Context context, long downid) {
		try {
			// The reason code comes from the shared download manager for this downid.
			int reason = ApiConfig.downloadManager.getReason(downid);
			Logger.e(TAG, "download fail reason=" + reason);
			// A message is produced only when isRecoverableError accepts the code; for any other
			// code the method returns null and bindDownloadState shows the generic download_fail
			// text.
			if (DownloadListAdapter.isRecoverableError(reason)) {
				Resources res = context.getResources();
				switch (reason) {

					case DownloadManager.ERROR_FILE_ERROR://文件错误
						return res.getString(R.string.download_fail_error_file_error);

					case DownloadManager.ERROR_INSUFFICIENT_SPACE://存储空间不足
						return res.getString(R.string.download_fail_error_space);

					case DownloadManager.ERROR_DEVICE_NOT_FOUND://外部存储设备没有找到
						return res.getString(R.string.download_fail_error_device_not_found);

					case DownloadManager.ERROR_FILE_ALREADY_EXISTS://存储文件已经存在，很少见
						return res.getString(R.string.download_fail_error_file_already_exists);

					case DownloadManager.ERROR_UNKNOWN://未知错误
					default:
						return res.getString(R.string.download_fail_unknown);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns true for exactly three codes: insufficient space, device not found and file already
	 * exists.
	 */
	private static boolean isRecoverableError(int error) {
		switch (error) {
			case DownloadManager.ERROR_INSUFFICIENT_SPACE:
			case DownloadManager.ERROR_DEVICE_NOT_FOUND:
			case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
				return true;
			default:
				return false;
		}
	}
}
