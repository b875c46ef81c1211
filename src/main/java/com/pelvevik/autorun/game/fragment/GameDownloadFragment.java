/*
 * Shows the download tasks held by the shared download manager as one list, using either the
 * FUZHU_TYPE or the GAME_TYPE download type, chosen by a fragment argument. Each load calls
 * getAllDownLoadInfo on a new thread, wraps the tasks as DownloadItem objects and posts them to
 * the handler. handleMessage then refills gameItems, which the adapter was built on, and switches
 * between the list and an empty image. The loading flag keeps a second load from starting while
 * one is still running. Clicking a row removes that task and its file, then starts a reload.
 */
package com.pelvevik.autorun.game.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.download.manager.DownLoadTask;
import com.download.manager.DownloadManagerPro;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.game.adapter.DownloadListAdapter;
import com.pelvevik.autorun.game.model.DownloadItem;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorunmarket.DownloadPageCallback;
import com.pelvevik.autorunmarket.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class GameDownloadFragment extends Fragment implements DownloadPageCallback, MessageCallback {
	private static final String TAG = GameDownloadFragment.class.getSimpleName();
	//=======================================================================
	public static final String FUZHU_KEY = "is_fuzhu";
	/**
	 * Message codes: MSG_LOAD carries a freshly loaded list in obj, and MSG_REFRESH only redraws
	 * rows for the current list.
	 */
	private static final int MSG_LOAD = 2;
	private static final int MSG_REFRESH = 3;
	//====================ui===========================================
	private Activity activity;
	private View rootView;
	private CommonLoadAnimView loadView;
	private ListView listView;
	private DownloadListAdapter adapter = null;
	//=========================数据=====================================
	private List<DownloadItem> gameItems = new ArrayList<DownloadItem>();
	private Handler handler = new MessageHandler(this);
	//=======================状态=======================================
	private boolean viewCreated = false;
	private boolean isFuzhu = false;
	/**
	 * True from the start of loadDownloads until its MSG_LOAD is handled; calls made in between
	 * return at once.
	 */
	private boolean loading = false;
	//========================override=================================
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_game_download_layout,
				container, false);
		viewCreated = true;
		// readArguments must run before loadDownloads so the load thread sees isFuzhu. findViews
		// must run before initAdapter, which hands listView to the adapter and sets the
		// ApiConfig.downloadManager that the load thread reads.
		readArguments();
		findViews();
		initAdapter();
		loadDownloads();
		return rootView;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Runs again after the load started in onCreateView; if that load has not yet delivered
		// MSG_LOAD, the loading flag makes this call return early.
		loadDownloads();
	}
	//========================方法==========================================
	private void readArguments() {
		try {
			// With no arguments getArguments() is null, so the call throws and isFuzhu stays
			// false.
			isFuzhu = getArguments().getBoolean(FUZHU_KEY);
			Logger.e(TAG, "fuzhu isFuzhu = " + isFuzhu);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 为空的话,	显示空的图片
	 */
	private void updateEmptyState() {
		try {
			// A non-empty list hides the load view. An empty one sets the list INVISIBLE, which
			// keeps its space, and shows the empty image.
			if (gameItems != null && gameItems.size() > 0) {
				loadView.hideAll();
				listView.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.INVISIBLE);
				loadView.showEmptyImage(R.drawable.load_download_nothing_img);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private List<DownLoadTask> filterInstalled(List<DownLoadTask> items) {
		List<DownLoadTask> result = null;
		try {
			if (items != null) {
				result = new ArrayList<DownLoadTask>();
				int size = items.size();
				Logger.e(TAG, "query size=" + size);
				for (int i = 0; i < size; i++) {
					DownLoadTask entry = items.get(i);
					if (entry != null && DownLoadTask.isSuccess(entry.state) && !NetUtil.isAppInstalled(activity, entry.gamepack)) {
						result.add(entry);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	private void loadDownloads() {
		if (loading) {
			Logger.e(TAG, "another loading");
			return;
		}
		loading = true;
		showLoading();

		new Thread(new Runnable() {
			@Override
			public void run() {
				List<DownloadItem> items = new ArrayList<DownloadItem>();
				try {
					int downloadMode = DownLoadTask.DownLoad_Type.ALL_TYPE.getValue();
					if (isFuzhu) {
						downloadMode = DownLoadTask.DownLoad_Type.FUZHU_TYPE.getValue();
					} else {
						downloadMode = DownLoadTask.DownLoad_Type.GAME_TYPE.getValue();
					}
					List<DownLoadTask> downLoadList = ApiConfig.downloadManager.getAllDownLoadInfo(
							downloadMode, true);
					// wrapTasks returns null for a null list, and addAll then throws. That failure
					// and any other are caught, and an empty list is still posted.
					List<DownloadItem> gis = DownloadItem.wrapTasks(downLoadList);
					items.addAll(gis);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The message is posted even after a failure, so handleMessage can clear the
				// loading flag.
				Message msg = handler.obtainMessage();
				msg.what = MSG_LOAD;
				msg.obj = items;
				handler.sendMessage(msg);
			}
		}).start();
	}
	private void initAdapter() {
		try {
			// Reuses the existing manager instance when there is one. A new one is built, on the
			// application context and the external download directory, only when getInstance
			// returns null.
			ApiConfig.downloadManager = DownloadManagerPro.getInstance();
			if (ApiConfig.downloadManager == null) {
				ApiConfig.downloadManager =
						new DownloadManagerPro(activity.getApplicationContext(), ApiConfig.externalDownloadDir);
			}
			// The adapter is given gameItems itself, and handleMessage refills that same list in
			// place.
			adapter = new DownloadListAdapter(gameItems, activity, listView);
			// 点击条目时删除对应的下载任务及文件
			adapter.setItemClickListener(new ItemClickListener() {
				@Override
				public void onItemClick(View view, int position) {
					try {
						// position indexes gameItems; an out-of-range index throws and is caught
						// by the outer catch, so nothing is deleted.
						DownloadItem item = gameItems.get(position);
						if (item != null) {
							try {
								DownLoadTask dt = item.task;
								if (dt != null) {
									Logger.e(TAG, "delete file:" + dt.gamename);

									// 暂停
									ApiConfig.downloadManager.pauseDownload(dt.downid);
									dt.stopUpdate();
									// 移除下载记录并删除文件
									ApiConfig.downloadManager.reMoveDownLoadHistory(dt.downid);
									DownLoadTask.deleteFile(dt.fileName);
								}
								// The reload runs even when the item has no task, and rebuilds the
								// list from the manager without the removed record.
								loadDownloads();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			listView.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void findViews() {
		try {
			loadView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
			listView = (ListView) rootView.findViewById(R.id.listview);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateProgressView(long downId) {
		if (adapter != null) {
			// Updates only the row for downId instead of rebuilding the whole list.
			adapter.updateViewByDownId(downId);
		}
	}

	//=========================implements=========================================

	@Override
	public void onPageVisible(boolean visible) {
		loadDownloads();
	}
	@Override
	public void onDownloadComplete(long downid) {
		Logger.e(TAG, "有文件下载完成, downid=" + downid);
		if (handler != null) {
			// A finished download changes a row's state but not the list, so MSG_REFRESH only
			// redraws rows instead of reloading.
			handler.sendEmptyMessage(MSG_REFRESH);
		}
	}
	@Override
	public void onDownloadProgress(long downid) {
		updateProgressView(downid);
	}
	//========================================================
	@Override
	public void handleMessage(Message msg) {
		try {
			// Once the activity is finished the message is dropped, MSG_LOAD included, so no views
			// are touched.
			if (NetUtil.isActivityFinished(activity)) {
				return;
			}
			switch (msg.what) {
				case MSG_LOAD:
					loading = false;
					hideLoading();
					List<DownloadItem> items = (List<DownloadItem>) msg.obj;
					// The list is cleared and refilled rather than replaced, which keeps the
					// instance the adapter holds; a null obj leaves it empty.
					gameItems.clear();
					if (items != null) {
						gameItems.addAll(items);
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					break;
				case MSG_REFRESH:
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					break;
				default:
					// Unknown codes return here, before updateEmptyState.
					return;
			}
			updateEmptyState();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	//===========================================================


	public void showLoading() {
		// loadView is null until findViews runs, or if its lookup failed, so both loading helpers
		// check it first.
		if (loadView != null) {
			loadView.showLoading();
		}
	}
	public void hideLoading() {
		if (loadView != null) {
			loadView.stopLoading();
		}
	}


}
