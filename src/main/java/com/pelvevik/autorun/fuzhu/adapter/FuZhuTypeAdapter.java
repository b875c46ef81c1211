/*
 * Shows apps grouped into ranked categories as one flat list, with a download button on each row
 * that starts, pauses, resumes, retries, installs or opens the app. Every flat row position is
 * turned into a group index and a child index by walking the groups and adding up their app
 * counts; getView, getItemAt and getGroupAt all use this same walk. Static helpers hold the
 * download actions and button styling so other screens can reuse them. Download progress reaches
 * the screen when updateAllViews finds the app holding a given download id and redraws only its
 * row if that row is visible.
 */
package com.pelvevik.autorun.fuzhu.adapter;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.download.manager.DownLoadTask;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.fuzhu.FuZhuDetailActivity;
import com.pelvevik.autorun.fuzhu.FuZhuTypeActivity;
import com.pelvevik.autorun.fuzhu.model.FuZhuApp;
import com.pelvevik.autorun.fuzhu.model.RankingGroup;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.network.DownloadReporter;
import com.pelvevik.autorun.util.ImageLoaderUtil;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class FuZhuTypeAdapter extends BaseAdapter{
	
	private static final String TAG = FuZhuTypeAdapter.class.getSimpleName();
	private Context context;
	private LayoutInflater inflater = null;
	/**
	 * Built once in the constructor: the default icon shows while loading, for an empty URI and on
	 * failure; images are cached on disk but not in memory, and RGB_565 halves the bitmap memory.
	 */
	private DisplayImageOptions displayOptions;
	/**
	 * The caller's list is stored by reference, so changes to it show up on the next getCount or
	 * getView.
	 */
	private List<RankingGroup> types;
	/**
	 * Total app count across all groups as of the last getCount call; updateAllViews and
	 * updateItemView loop up to this cached value.
	 */
	private int itemCount = 0;
	/**
	 * Used only to find the on-screen row to redraw when a download changes.
	 */
	private ListView listView;
	
	public FuZhuTypeAdapter(Context context,List<RankingGroup> types, ListView listView) {
		this.context = context;
		this.types = types;
		this.listView = listView;

		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showStubImage(R.drawable.app_ico_default_img)
				.showImageForEmptyUri(R.drawable.app_ico_default_img)
				.showImageOnFail(R.drawable.app_ico_default_img)
				.cacheInMemory(false).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565);
		displayOptions = builder.build();

		inflater = LayoutInflater.from(context);
	}

	public void release() {
		// Only the context is dropped; the other fields stay set.
		context = null;
	}

	/**
	 * Chooses the action from the app's task state: with no task, a new download starts without
	 * the "started" toast; failed tasks restart; running or pending ones pause; paused ones
	 * resume; finished ones open the app if its package is installed and install the APK
	 * otherwise. Any other state does nothing, and any exception is printed.
	 */
	public static void onDownloadClick(Context context, FuZhuApp app,
			View downLoadView) {
		try {
			if (context == null || app == null) {
				Logger.e(TAG, "doDownloadClick has param is null");
				return;
			}
			DownLoadTask task = app.downTask;
			if (task == null) {
				startDownload(context, app, downLoadView, false);
			} else {
				int state = task.state;
				if (state == DownloadManager.STATUS_FAILED) { // 下载失败,重新下载。
					ApiConfig.downloadManager.reStartDownload(task.downid, task);
				} else if (DownloadManager.STATUS_RUNNING == state) {// pause
					ApiConfig.downloadManager.pauseDownload(task.downid);
				} else if (DownloadManager.STATUS_PENDING == state) {// pause
					ApiConfig.downloadManager.pauseDownload(task.downid);
				} else if (DownloadManager.STATUS_PAUSED == state) { // resumeDownload
					ApiConfig.downloadManager.resumeDownload(task, task.downid);
				} else if (DownloadManager.STATUS_SUCCESSFUL == state) {
					if (NetUtil.isAppInstalled(context, task.gamepack)) {
						NetUtil.launchApp(context, task.gamepack);
					} else {
						task.install(context);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports the download first and then creates the task, named after the current time in
	 * milliseconds plus ".apk", so each request gets a new file name.
	 */
	public static void startDownload(Context context, FuZhuApp gameItem,
			View downloadView, boolean isShowHasAddDownTaskToast) {
		if (downloadView == null || context == null || gameItem == null) {
			Logger
					.e(
							TAG,
							"createDownloadTask fail: downloadView == null || context == null || gameItem == null");
			Toast.makeText(context, R.string.download_fail,
					Toast.LENGTH_SHORT).show();
			return;
		}
		DownloadReporter.reportDownload(context, gameItem);
		createDownloadTask(context, gameItem,
				System.currentTimeMillis() + ".apk",
				isShowHasAddDownTaskToast);
	}

	/**
	 * Refuses if the app already holds a task. Otherwise it looks for an existing task with the
	 * same package; if one is found, that task is attached and the user is told it already exists.
	 * If not, a new task of type FUZHU_TYPE is added, started and attached, and a toast reports
	 * success or failure.
	 */
	private static void createDownloadTask(Context context, FuZhuApp game,
			String fileName, boolean isShowHasAddDownTaskToast) {
		try {
			DownLoadTask task = game.downTask;
			if (task == null) {
				task = ApiConfig.downloadManager
						.getDownLoadTaskInfoByPack(game.getPackName());
			} else {
				Logger.e(TAG, "newDownloadTask fail, task != null");
				Toast.makeText(context, R.string.download_fail,
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (task == null) {
				task = ApiConfig.downloadManager.addDownloadTask_Task(game.name,
						game.getPackName(), game.icon, game.downUrl,
						String.valueOf(game.fsize),
						DownLoadTask.DownLoad_Type.FUZHU_TYPE, fileName);
				if (task != null) {
					task.startUpdate();
					game.downTask = task;
					if (isShowHasAddDownTaskToast) {
						Toast.makeText(context, R.string.start_download,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context, R.string.add_download_task_fail,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				game.downTask = task;
				Toast.makeText(context, R.string.already_exists_same_download_task,
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Styles the button from the task state: no task shows "download" with no progress bar;
	 * pending or running shows progress and "pause"; paused shows progress and "again"; successful
	 * hides the bar but keeps its space and shows "open" or "install" depending on whether the
	 * package is installed; failed shows "fail" with no bar.
	 */
	public static void setDownloadState(Context context,
			TextView downloadState, ProgressBar progressBar,
			DownLoadTask downLoadTask) {

		try {
			if (context == null || downloadState == null || progressBar == null) {
				Logger.e(TAG, "setDownloadState has param is null");
				return;
			}
			if (downLoadTask == null) {
				downloadState.setText(R.string.download);
				downloadState
						.setBackgroundResource(R.drawable.listview_main_fuzhu_download_button_no_task_bg);
				downloadState.setTextColor(context.getResources().getColor(
						R.color.white));
				progressBar.setVisibility(View.GONE);
			} else {
				switch (downLoadTask.state) {

				case DownloadManager.STATUS_PENDING:
				case DownloadManager.STATUS_RUNNING:
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(downLoadTask
							.getDownloadProgress());
					downloadState.setText(R.string.download_pause);
					downloadState
							.setBackgroundResource(R.drawable.listview_main_fuzhu_download_button_has_task_bg);
					downloadState.setTextColor(context.getResources().getColor(
							R.color.white));
					break;
				case DownloadManager.STATUS_PAUSED:
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(downLoadTask
							.getDownloadProgress());
					downloadState.setText(R.string.download_again);
					downloadState
							.setBackgroundResource(R.drawable.listview_main_fuzhu_download_button_has_task_bg);
					downloadState.setTextColor(context.getResources().getColor(
							R.color.white));
					break;
				case DownloadManager.STATUS_SUCCESSFUL:
					// INVISIBLE rather than GONE, so the button keeps the same place in the row.
					progressBar.setVisibility(View.INVISIBLE);
					downloadState
							.setBackgroundResource(R.drawable.listview_main_fuzhu_download_button_open_bg);
					downloadState.setTextColor(context.getResources().getColor(
							R.color.download_state_open_font_color));
					if (NetUtil
							.isAppInstalled(context, downLoadTask.gamepack)) {
						downloadState.setText(R.string.button_open);
					} else {
						downloadState.setText(R.string.button_install);
					}
					break;
				case DownloadManager.STATUS_FAILED:
					progressBar.setVisibility(View.GONE);
					downloadState.setText(R.string.fail);
					downloadState
							.setBackgroundResource(R.drawable.listview_main_fuzhu_download_button_no_task_bg);
					downloadState.setTextColor(context.getResources().getColor(
							R.color.white));
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The badge is hidden with INVISIBLE, so rows keep the same layout whether or not the app is
	 * free.
	 */
	public static void setFreeIcon(ImageView isFreeIcon, FuZhuApp game){
		if(isFreeIcon != null && game != null){
			if(game.isFree()){
				isFreeIcon.setVisibility(View.VISIBLE);
				isFreeIcon.setImageResource(R.drawable.fuzhu_is_free_icon);
			}else{
				isFreeIcon.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Only a non-empty string made of digits is parsed, as a byte count formatted with the system
	 * file-size formatter; anything else blanks the text. A digit string too long for a long
	 * throws inside the try, and the text is left as it was.
	 */
	public static void setFileSize(Context context, TextView gameFileSizeText,
			String gameFileSize) {
		try {
			if (!TextUtils.isEmpty(gameFileSize)
					&& TextUtils.isDigitsOnly(gameFileSize)) {
				long fileSize = Long.parseLong(gameFileSize);
				gameFileSizeText.setText(Formatter.formatFileSize(context,
						fileSize));
			} else {
				gameFileSizeText.setText("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps a running total of group sizes until it reaches pos + 1, then indexes back into that
	 * group. With group sizes 3 and 2, pos 4 gives a total of 3 and then 5, so the child is 2 - (5
	 * - 4) = 1 of the second group. Groups whose app list is null are skipped, and a position past
	 * the end returns null.
	 */
	public FuZhuApp getItemAt(int pos){
		FuZhuApp app = null;
		try {
			if(types == null || types.size() <= 0){
				return app;
			}
			int tempPosition = 0;
			for (int i = 0; i < types.size(); i++) {
				List<FuZhuApp> apps = types.get(i).apps;
				if(apps == null){
					continue;
				}
				tempPosition = tempPosition + apps.size();
				if(tempPosition >= pos +1){
					int position = apps.size() - (tempPosition - pos);
					app = apps.get(position);
					return app;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return app;
	}

	/**
	 * Uses the same running total as getItemAt but returns the group itself.
	 */
	private RankingGroup getGroupAt(int pos){
		RankingGroup type = null;
		try {
			if(types == null || types.size() <= 0){
				return type;
			}
			int tempPosition = 0;
			for (int i = 0; i < types.size(); i++) {
				RankingGroup tempType = types.get(i);
				List<FuZhuApp> apps = tempType.apps;
				if(apps == null){
					continue;
				}
				tempPosition = tempPosition + apps.size();
				if(tempPosition >= pos +1){
					return tempType;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return type;
	}
	
	/**
	 * Returns {group, child} using the same walk as getItemAt, or null if the list is empty or pos
	 * is past the last app. With sizes 3 and 2, pos 2 gives {0, 2}.
	 */
	private int[] locatePosition(int pos){
		int[] position = null;
		int mGroup = -1;
		int mChild = -1;
		boolean isFind = false;
		try {
			if(types == null || types.size() <= 0){
				return position;
			}
			int tempPosition = 0;
			for (int i = 0; i < types.size(); i++) {
				List<FuZhuApp> apps = types.get(i).apps;
				if(apps == null){
					continue;
				}
				tempPosition = tempPosition + apps.size();
				if(tempPosition >= pos +1){
					int child_pos = apps.size() - (tempPosition - pos);
					mGroup = i;
					mChild = child_pos;
					isFind = true;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(isFind){
			position = new int[]{mGroup, mChild};
		}
		return position;
	}
	
	/**
	 * Recounts on every call, so the count stays correct after the caller edits the groups; null
	 * app lists count as zero.
	 */
	private void updateCount(){
		if(types != null && types.size() > 0){
			int count = 0;
			for (int i = 0; i < types.size(); i++) {
				List<FuZhuApp> apps = types.get(i).apps;
				if(apps != null){
					count = count + apps.size();
				}
			}
			itemCount = count;
		}else{
			itemCount = 0;
		}
	}
	
	@Override
	public int getCount() {
		updateCount();
		return itemCount;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		try {
			if (types.size() == 0) {
				return null;
			}
			if (inflater == null) {
				inflater = LayoutInflater.from(context);
			}
			TypeItemHolder holder = null;
			if (convertView != null && convertView.getTag() != null) {
				holder = (TypeItemHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(
						R.layout.listview_main_fuzhu_item, parent, false);
				holder = new TypeItemHolder(convertView);
				convertView.setTag(holder);
			}
			
			final int[] position = locatePosition(pos);
			if(position != null){
				final RankingGroup type = types.get(position[0]);
				final FuZhuApp app = type.apps.get(position[1]);
				// Group headers show only on the first app of each group after the first one, so
				// the first group never gets a title row.
				if(position[0] != 0 && position[1] == 0){
					holder.typeLayout.setVisibility(View.VISIBLE);
					holder.typeNameView.setText(type.title);
				}else{
					holder.typeLayout.setVisibility(View.GONE);
				}
				// The divider is hidden on the row whose child index equals type.size() - 1.
				if(position[1] == type.size() -1){
					holder.lineView.setVisibility(View.GONE);
				}else{
					holder.lineView.setVisibility(View.VISIBLE);
				}
				
				ImageLoaderUtil.displayImage(app.icon, holder.gameIcon, displayOptions);
				setFreeIcon(holder.isFreeIcon, app);
				holder.gameName.setText(app.name);
				holder.score.setText(String.format(context.getString(R.string.score_with_unit), app.score));
				holder.playNum.setText(String.format(context.getString(R.string.play_num), app.downNums));
				holder.gameIntro.setText(app.des);
				setDownloadState(context, holder.downloadState, holder.progressBar, app.downTask);
				// Each listener captures this row's app or group as final, so a click acts on the
				// item bound most recently, not on the first one the row showed.
				holder.downloadLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onDownloadClick(context, app, v);
					}
				});
				holder.typeNameView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						FuZhuTypeActivity.start(context, type);
					}
				});
				holder.gameLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						FuZhuDetailActivity.startWithDetail(context, app);
					}
				});
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	static class TypeItemHolder {
		View typeLayout;
		TextView typeNameView;
		
		View gameLayout;
		ImageView gameIcon;//图标
		ImageView isFreeIcon; //是否免费图标
		TextView gameName; //游戏名
		TextView score; //得分
		TextView playNum;//人玩
		TextView gameIntro; //简介
		
		View downloadLayout;//下载按钮Layout
		ProgressBar progressBar; //进度条
		TextView downloadState;//下载状态 下载，打开，安装
		
		View lineView;

		public TypeItemHolder(View convertView) {
			typeLayout = convertView.findViewById(R.id.typeLay);
			typeNameView = (TextView) convertView.findViewById(R.id.typeNameView);
			gameLayout = convertView.findViewById(R.id.gameLay);
			gameIcon = (ImageView) convertView.findViewById(R.id.gameIco);
			isFreeIcon = (ImageView) convertView.findViewById(R.id.isFreeIcon);
			gameName = (TextView) convertView.findViewById(R.id.gameName);
			score = (TextView) convertView.findViewById(R.id.score);
			playNum = (TextView) convertView.findViewById(R.id.playNum);
			gameIntro = (TextView) convertView.findViewById(R.id.game_intro);
			downloadLayout = convertView.findViewById(R.id.downloadLay);
			progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
			downloadState = (TextView) convertView.findViewById(R.id.downloadState);
			lineView = convertView.findViewById(R.id.lineView);
		}
	}


	/**
	 * Checks every row up to the cached itemCount for apps matching the download id, keeps the
	 * app's own task if it has one and otherwise attaches the looked-up task, then restyles each
	 * matching row that is visible.
	 */
	public void updateAllViews(long downloadId) {
		try {
			DownLoadTask downLoadTask = ApiConfig.downloadManager
					.getDownLoadTaskByDownIdFromMap(downloadId);
			int length = itemCount;
			for (int i = 0; i < length; i++) {
				FuZhuApp tempGame = getItemAt(i);
				if (tempGame == null || !tempGame.matchesTask(downloadId, downLoadTask)) {
					continue;
				}
				DownLoadTask mTempTask = null;
				if (tempGame.downTask != null) {
					mTempTask = tempGame.downTask;
				} else {
					mTempTask = downLoadTask;
				}
				tempGame.downTask = mTempTask;
				if (i != -1 && mTempTask != null) {
					// The child index is the adapter position plus one, minus the first visible
					// position: item 5 with first visible position 3 reads child 3. Rows off
					// screen give null and only a log line.
					View view = listView.getChildAt(i + 1
							- listView.getFirstVisiblePosition());
					if (view == null) {
						Logger.e(TAG, "view is null");
					}else{
						TypeItemHolder viewHolder = (TypeItemHolder) view
								.getTag();
						if (viewHolder != null) {
							setDownloadState(context, viewHolder.downloadState,
									viewHolder.progressBar, mTempTask);
						}
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same lookup as updateAllViews but stops at the first matching app and redraws only that row.
	 */
	private void updateItemView(long downloadId) {
		try {
			Logger.e(TAG, "updateview downloadId = " + downloadId);
			DownLoadTask downLoadTask = ApiConfig.downloadManager
					.getDownLoadTaskByDownIdFromMap(downloadId);
			int foundPosition = -1;
			int length = itemCount;
			DownLoadTask mTempTask = null;
			for (int i = 0; i < length; i++) {
				FuZhuApp tempGame = getItemAt(i);
				if (tempGame == null || !tempGame.matchesTask(downloadId, downLoadTask)) {
					continue;
				}
				if (tempGame.downTask != null) {
					mTempTask = tempGame.downTask;
				} else {
					mTempTask = downLoadTask;
				}
				tempGame.downTask = mTempTask;
				foundPosition = i;
				break;
			}
			if (foundPosition != -1 && mTempTask != null) {
				Logger.e(TAG, "update pos=" + foundPosition);
				View view = listView.getChildAt(foundPosition + 1
						- listView.getFirstVisiblePosition());
				if (view == null) {
					Logger.e(TAG, "view is null");
				} else {
					TypeItemHolder viewHolder = (TypeItemHolder) view
							.getTag();
					if (viewHolder != null) {
						Logger.e(TAG, "updateProgressView 更新");
						setDownloadState(context, viewHolder.downloadState,
								viewHolder.progressBar, mTempTask);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
