/*
 * Lists the upload-type tasks held by the shared download manager, reloading them on a worker
 * thread and publishing them on the main thread through a handler. loadData refills the
 * uploadTasks staging list on a new thread and then posts MSG_LOADED; handleMessage copies that
 * list into tasks, which the adapter renders, and shows an empty state when it is empty. A reload
 * is started by onResume, by the fragment becoming unhidden, by page-visible and download-complete
 * callbacks, by the retry button and after a delete. Progress callbacks skip the reload and go
 * straight to the adapter by download id. onAttach must run before onCreateView, because building
 * the views, the adapter and the dialogs all use the stored activity.
 */
package com.pelvevik.autorunmarket.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.download.manager.DownLoadTask;
import com.download.manager.DownLoadTask.DownLoad_Type;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorunmarket.DownloadPageCallback;
import com.pelvevik.autorunmarket.ItemClickListener;
import com.pelvevik.autorunmarket.ItemSelectListener;
import com.pelvevik.autorunmarket.adapter.DownloadAdapter;
import com.pelvevik.autorunmarket.adapter.DownloadViews;
import com.pelvevik.autorunmarket.model.UploadFileInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 上传文件列表页面
 */
public class UploadFileListFragment extends Fragment implements DownloadPageCallback, MessageCallback {

	private final String TAG =   UploadFileListFragment.class.getSimpleName();
	private final int MSG_NOTIFY = 1;
	private final int MSG_LOADED = 2;
	private CommonLoadAnimView loadView;
	private DownloadAdapter adapter;
	/**
	 * The adapter shares this list, so its contents change only in handleMessage, followed by
	 * notifyDataSetChanged.
	 */
	private List<UploadFileInfo> tasks = new ArrayList<UploadFileInfo>();
	private ListView listView;
	public Activity activity;
	/**
	 * Filled by the worker thread in loadData and copied into tasks when MSG_LOADED is handled.
	 */
	private List<UploadFileInfo> uploadTasks = new ArrayList<UploadFileInfo>();
	public View rootView;
	/**
	 * Set when a load starts and cleared only on MSG_LOADED, so any loadData call in between is
	 * dropped rather than queued.
	 */
	private boolean loading = false;
    /**
     * Built with this fragment as the callback, so posted messages arrive in handleMessage.
     */
    private Handler handler = new MessageHandler(this);
	/**
	 * Any failure, such as a package that is not installed, is caught and printed, and null is
	 * returned.
	 */
	public static Drawable getInstalledIcon(PackageManager pm, String packname){
		Drawable icon = null;
		try {
			PackageInfo packageInfo = pm.getPackageInfo(packname,0);
			ApplicationInfo app = packageInfo.applicationInfo;
			icon = app.loadIcon(pm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return icon;
	}
	
	public static Drawable getArchiveIcon(PackageManager pm, String apkfile){
		Drawable icon = null;
		try {
			PackageInfo packageInfo = pm.getPackageArchiveInfo(apkfile, PackageManager.GET_ACTIVITIES);
			final ApplicationInfo app = packageInfo.applicationInfo;
			// Pointing publicSourceDir at the archive lets loadIcon read the icon from the APK
			// file itself; a file that cannot be parsed makes packageInfo null, the exception is
			// caught, and null is returned.
			app.publicSourceDir = apkfile;
			icon =  app.loadIcon(pm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return icon;
	}
	
	private void loadUploadTasks(DownLoad_Type type){
		try {
			// Each task is wrapped and appended without clearing first, so the caller must clear
			// uploadTasks beforehand.
			List<DownLoadTask> localtasks = ApiConfig.downloadManager.getAllDownLoadInfo(type.getValue(), false);
			if(localtasks!=null&&localtasks.size()>0){
				activity.getPackageManager();
				for(int i=0;i<localtasks.size();i++){
					DownLoadTask task = localtasks.get(i);
					UploadFileInfo taskinfo = new UploadFileInfo(task);
					Logger.e(TAG,"downid="+task.downid+" , state="+task.state+" , filePath="+task.fileName+" ,downurl="+task.downUrl);
					uploadTasks.add(taskinfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initViews(){
		try {
			loadView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
			loadView.setRetryListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					loadData(true);
				}
			});
			listView = (ListView)rootView.findViewById(R.id.listView);
			//显示操作按钮
			adapter = new DownloadAdapter(activity,tasks,listView,true);
			// Tapping a row hands that row's download task to DownloadViews.handleClick; rows with
			// no task do nothing.
			adapter.setItemClickListener(new ItemSelectListener() {

				@Override
				public void onItemSelected(View itemview,final int position) {
					try {
						// position indexes tasks, the same list the adapter draws from.
						final DownLoadTask task = tasks.get(position).task;
						if(task!=null){
							DownloadViews.handleClick(activity, task);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			adapter.setDeleteClickListener(new ItemClickListener() {
				
				@Override
				public void onItemClick(View view,int position) {
					try {
						final UploadFileInfo info = tasks.get(position);
						if(info!=null){
							DialogUtils.showConfirmDialog(activity, "删除上传文件["+info.gameName+"]?", new DialogUtils.DialogCallback() {
								
								@Override
								public void onCancel(View view,AlertDialog alert) {
									if(alert!=null){
										alert.dismiss();
									}
								}
								
								@Override
								public void onConfirm(View view,AlertDialog alert) {
									if(alert!=null){
										alert.dismiss();
									}
									try {
										Logger.e(TAG, "delete upload file:"+info.gameName);
										// Removal runs in order: pause the transfer, stop its
										// updates, drop its history record, then delete the file
										// on disk.
										if(info.task!=null){
											ApiConfig.downloadManager.pauseDownload(info.task.downid);
											info.task.stopUpdate();
											ApiConfig.downloadManager.reMoveDownLoadHistory(info.task.downid);
											DownLoadTask.deleteFile(info.task.fileName);
										}
										// Reloading makes the removed entry disappear; if a load
										// is already running this request is dropped.
										loadData(true);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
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
	
	/**
	 * needLoading only decides whether the spinner is shown; the data is reloaded either way
	 * unless a load is already running.
	 */
	private void loadData(boolean needLoading){
		if(loading){
			Logger.e(TAG, "another loading");
			return;
		}
		if(needLoading){
		 showLoading();
		}
		loading = true;
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Clearing first keeps repeated loads from duplicating entries.
					if(uploadTasks!=null){
						uploadTasks.clear();
					}else{
						uploadTasks = new ArrayList<UploadFileInfo>();
					}
					loadUploadTasks(DownLoad_Type.UPLOAD_TYPE);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent even when loading throws, so the loading flag is reset and the spinner
				// hidden.
				handler.sendEmptyMessage(MSG_LOADED);
			}
		}).start();
	}
	
	private void showLoading(){
		if(loadView!=null){
			loadView.showLoading();
		}
	}
	
	private void hideLoading(){
		if(loadView!=null){
			loadView.stopLoading();
		}
	}

	@Override
	public void onPageVisible(boolean visible) {
		Logger.e(TAG, "updateAllDownloadState isFromMain="+visible);
		reloadList();
	}

	@Override
	public void onDownloadComplete(long downid) {//更新状态
		Logger.e(TAG, "有文件下载完成, downid="+downid+"");
		reloadList();
	}

	@Override
	public void onDownloadProgress(long downid){
		updateProgressView(downid);
	}
	
	@Override
	public void handleMessage(Message msg) {
		try {
			// Once the activity has finished, messages are ignored so that no view is touched.
			if(NetUtil.isActivityFinished(activity)){
				return;
			}
			// The spinner is hidden for every message type, not only after a load.
			hideLoading();
			switch (msg.what) {
			case MSG_NOTIFY:
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
				break;
			case MSG_LOADED:
				loading = false;
				try {
					if(tasks!=null){
						tasks.clear();
						tasks.addAll(uploadTasks);
					}
					if(adapter!=null){
						adapter.notifyDataSetChanged();
					}
					// With zero upload tasks, tasks ends up empty and the load view switches to
					// its empty-data state.
					if(tasks.size()<=0){
						loadView.showDataEmpty();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				break;
			default:
				break;
			} ; 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for initViews, the adapter, the dialogs and loadUploadTasks, which all need it
		// after attach.
		this.activity = activity;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_desk_upload_file_layout, container, false);
		initViews();
		return rootView;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(adapter!=null){
			// The adapter is detached when the fragment is destroyed.
			adapter.detach();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		Logger.e(TAG, "onHiddenChanged hidden="+hidden);
		if(!hidden){
			reloadList();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume reloads the list with the spinner shown.
		loadData(true);
	}
	public void reloadList(){
		Logger.e(TAG, "need refresh upload list");
		loadData(true);
	}
	
	/**
	 * Progress is passed to the adapter by download id without reloading the list, so the loading
	 * flag does not block it.
	 */
	public void updateProgressView(long downid){
		Logger.e(TAG, "UploadFileListFragment updatePRogess downid="+downid);
		try {
			if(adapter!=null){
				adapter.updateProgress(downid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
