/*
 * Android fragment that shows a game list and lets the user start a remote trial, open game
 * details, or download, install and launch a game through the shared download manager. Background
 * threads fetch the list and the trial device. They never touch views: they post messages 201/202
 * for the list, and the two trial codes for a trial request. The main-thread handler built in
 * onAttach does all the UI work. onResume registers the fragment as the download-complete callback
 * and onPause clears it, so finished downloads refresh the list only while the fragment is active.
 */
package com.pelvevik.autorun.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.download.manager.DownLoadTask;
import com.download.manager.DownloadManagerPro.DownLoadCompleteUpdateUiInterface;
import com.download.manager.DownloadManagerPro.DownLoadUpdateProgressInterface;
import com.pelvevik.autorun.DeviceDetailActivity;
import com.pelvevik.autorun.LoginActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.game.GameDetailActivity;
import com.pelvevik.autorun.game.adapter.GameListAdapter2;
import com.pelvevik.autorun.game.model.GameInfo;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.network.AppConfig;
import com.pelvevik.autorun.network.GamePlatDialog;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorunmarket.HuangFileManagerActivity;
import com.umeng.analytics.MobclickAgent;

import app.stats.StatReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameFragment extends Fragment implements OnClickListener,DownLoadCompleteUpdateUiInterface{

	private static final String TAG = GameFragment.class.getSimpleName();
	private View rootView;
	private GameListAdapter2 adapter=null;
	private ListView gameListView;
	
	/**
	 * Backing list shared with the adapter; the handler refills it in place with clear/addAll, so
	 * the adapter keeps seeing the same list object.
	 */
	private List<GameInfo> gameList = new ArrayList<GameInfo>();
	
	/**
	 * Set in onAttach and used as the context for toasts, dialogs and launching other screens.
	 */
	private Activity mActivity;
	
	private TextView titleView;
	private ImageView headDownloadButton;
    
	/**
	 * Created in onAttach on the main thread, so its messages run on the main looper; both worker
	 * threads report back through it.
	 */
	private Handler handler;	
	
	/**
	 * Trial-play result codes; the list load uses the bare codes 202 (loaded) and 201 (failed)
	 * instead.
	 */
	private static final int MSG_TRY_PLAY_SUCCESS = 1001;
	private static final int MSG_TRY_PLAY_FAIL = 1002;
	
	private CommonLoadAnimView loadView;
	/**
	 * Set only when startTryPlay is asked to show a dialog; both trial outcomes dismiss it.
	 */
	private AlertDialog loadingDialog = null;

	/**
	 * Registered with the download manager in onHiddenChanged while the fragment is shown; it
	 * takes no action on progress updates.
	 */
	private DownLoadUpdateProgressInterface progressListener = new DownLoadUpdateProgressInterface() {
		@Override
		public void updateProgressView(long downid) {
		}
	};

	/**
	 * Receives adapter download events: a loading overlay with background covers the list from
	 * start to finish, and task creation is ignored.
	 */
	private GameListAdapter2.DownloadCallback adapterListener = new GameListAdapter2.DownloadCallback() {

		@Override
		public void onDownloadStarted() {
			if(loadView != null){
				loadView.showLoadingWithBackground(true);
			}
		}

		@Override
		public void onDownloadFinished() {
			if(loadView != null){
				loadView.stopLoading();
			}
		}

		@Override
		public void onDownloadTaskCreated(GameInfo gameInfo,int[] pos,int[] size) {
			
		}
		
	};
	
	@Override
	public void onAttach(Activity activity) { 
		super.onAttach(activity);
		this.mActivity = activity;
		// Building the handler here means it exists before onCreateView calls loadGameList, which
		// may post 201 right away when offline.
		initHandler();
	}
	
	private void initHeadViews(){
		try{
			
			titleView =  (TextView)rootView.findViewById(R.id.fragment_head_title);
			headDownloadButton = (ImageView) rootView.findViewById(R.id.fragment_headImgButton);
			
			loadView = (CommonLoadAnimView)rootView.findViewById(R.id.common_loadview);
			// Retry reruns the whole fetch, including the network check and loading animation.
			loadView.setRetryListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					loadGameList();
				}
			});
			
			titleView.setText(R.string.main_menu2);
			updateHeadButton();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@SuppressLint("HandlerLeak")
	private void initHandler(){
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				try{
					// Messages that arrive after the activity has finished are dropped, so no
					// dialog, toast or launch targets a dead activity.
					if(NetUtil.isActivityFinished(mActivity)){
						return;
					}
					// 202: game list loaded, 201: game list failed
					switch(msg.what){
						case MSG_TRY_PLAY_SUCCESS:
							Logger.e(TAG, "GET_TRY_PLAY_EQUIP_SUCC");
							DialogUtils.dismissDialog(loadingDialog);
							// The DeviceInfo that requestTryPlay built, already carrying its
							// camera info.
							DeviceInfo deviceInfo = (DeviceInfo) msg.obj;
							DeviceDetailActivity.launchPlayer(mActivity, deviceInfo);
							break;
						case MSG_TRY_PLAY_FAIL:
							Logger.e(TAG, "GET_TRY_PLAY_EQUIP_FAIL");
							DialogUtils.dismissDialog(loadingDialog);
							// requestTryPlay sets obj for this code, either to the server's "msg"
							// field or to its own fallback text.
							String toastMsg = msg.obj.toString();					
							Toast.makeText(mActivity, toastMsg, Toast.LENGTH_SHORT).show();
							break;
						case 202:
							List<GameInfo> gameList2 = (List<GameInfo>)msg.obj;
							// A null payload leaves the previous entries in place.
							if(gameList2 != null){
								gameList.clear();
								gameList.addAll(gameList2);
							}
							hideLoading();
							if(adapter!=null)
								adapter.notifyDataSetChanged();
							// The list is made visible even when empty; with zero items the load
							// view's empty placeholder is shown as well.
							gameListView.setVisibility(View.VISIBLE);
							if(gameList.size()<=0){
								loadView.showDefaultEmpty();
							}
							break;
						case 201:
							// A failure leaves the current list as it is and shows the fail view,
							// whose retry listener calls loadGameList.
							loadView.showFailView();
							break;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
		};
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_new_game_layout, container,false);
		
		// Views are looked up before loadGameList runs, because showLoading and the handler rely
		// on loadView and gameListView.
		initHeadViews();		
		initListView();
		loadGameList();
		return rootView;
	}
	
	private void loadGameList() {
		// When offline, a toast is shown and 201 is sent at once, so the fail view with its retry
		// appears.
		if(NetUtil.isNetworkAvailable(mActivity)){
			showLoading();
			new Thread() {
				@Override
				public void run() {
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("plat", ApiConfig.PLATFORM_TAG);
						// The current time changes the parameters, and so the signature, on every
						// request.
						params.put("t", String.valueOf(System.currentTimeMillis()));
						params.put("spid",ApiConfig.getChannelId(mActivity.getApplicationContext()));
						params.put("client", "1");
						
						// URL is the base plus the query built from params, then "&c=" and a
						// signature computed by NetUtil.signParams over the same params.
						String url = ApiConfig.GAME_LIST_URL+ NetUtil.buildQuery(params, null) + "&c=" + NetUtil.signParams(params, "SIGN_KEY_PLACEHOLDER", "#");
						Logger.e(TAG, "getGameList url="+url);
						
						String content = NetUtil.httpGet(url);
						String data = NetUtil.decodeResponse(content);
						Logger.e(TAG, "gameList data:"+data);
						
						if(!TextUtils.isEmpty(data)){
							JSONObject jo = new JSONObject(data);
							String code = jo.getString("code");
							// Only code "200" with a non-null parsed list posts 202. A bad code,
							// empty data or any exception falls through to the 201 below.
							if ("200".equals(code)){
								JSONArray dataArray = JsonUtils.getJSONArray("data", jo);
								List<GameInfo> list = GamePlatDialog.parseGameList(dataArray);
								
								if(list != null){
									Message msg = handler.obtainMessage();
									msg.what = 202;
									msg.obj = list;
									handler.sendMessage(msg);
									// Returning here stops the success path from also sending 201.
									return;
								}
							}
						}
					} catch (Exception e) {													
						e.printStackTrace();							
					}
					handler.sendEmptyMessage(201);
				}
			}.start();
		}else{
			Toast.makeText(mActivity, R.string.no_network, Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessage(201);
		}
		
	}
	
	/**
	 * Checks the network, records a "game_try" stat event, and optionally shows a wait dialog
	 * before requestTryPlay, which answers through this fragment's handler.
	 */
	private void startTryPlay(GameInfo gameInfo,boolean showDialog){
		try{
			if(!NetUtil.isNetworkAvailable(mActivity)){
				Toast.makeText(mActivity, R.string.no_network, Toast.LENGTH_SHORT).show();				
				return;
			}
			StatReporter.getInstance().enqueue("game_try", gameInfo.gameId);
			if(showDialog){
				loadingDialog = DialogUtils.showProgressDialog(this.mActivity,R.string.please_wait);
			}
			requestTryPlay(gameInfo, handler, mActivity.getApplicationContext());
		}catch(Exception e){
			e.printStackTrace();
			
		}
	}
	
	private void initListView(){
		try{
			gameListView = (ListView)rootView.findViewById(R.id.gamelistview);
			// The adapter is given the same gameList instance that the handler refills.
			adapter = new GameListAdapter2(mActivity,gameList,gameListView);
			adapter.setDownloadCallback(adapterListener);
			adapter.setItemListener(new GameListAdapter2.ItemActionListener() {
				@Override
				public void onItemSelected(GameInfo gameInfo) {
					startTryPlay(gameInfo,true);
				}
				
				@Override
				public void onLocalDownload(final View anchor,GameInfo gameInfo) {
					GamePlatDialog gamePlatDialog = new GamePlatDialog(mActivity);		
					gamePlatDialog.setPlatListener(new GamePlatDialog.OnPlatSelectedListener() {
						@Override
						public void onPlatSelected(View view,final GameInfo selectedGameInfo) {
							try{
								Logger.e(TAG, "choicePlatGame");
								
								// Download records are looked up by a package name derived from
								// gameId.
								String pack = GameInfo.addPackPrefix(selectedGameInfo.gameId);
								
								DownLoadTask task = getDownloadTaskByPack(mActivity, pack);
								selectedGameInfo.task = task;
								
								// With no usable record a new download starts, given the anchor
								// view's on-screen position and size.
								if (task == null) {
									int[] coord = new int[2];
									anchor.getLocationOnScreen(coord);
									int[] size = new int[] {anchor.getWidth(),anchor.getHeight()};
									GameListAdapter2.downloadWithHandler(mActivity.getApplicationContext(), selectedGameInfo, handler, null, false,coord, size);									
								} else {
									// With an existing record the app is launched if installed.
									// Otherwise state 8 triggers install and any other state shows
									// a "downloading" toast.
									if(NetUtil.isAppInstalled(mActivity, task.gamepack)){
										NetUtil.launchApp(mActivity, task.gamepack);
									}else{
										if (8 == task.state) {
											task.install(mActivity);
										} else {
											Toast.makeText(mActivity, "在下载中", Toast.LENGTH_SHORT).show();
										}
									}
								}
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					});
					gamePlatDialog.show(gameInfo.shortName);							
				}
				
				@Override
				public void onRemoteDownload(GameInfo gameInfo) {
					// Remote download opens the platform dialog only when
					// ApiConfig.hasActiveTerm() is true; otherwise the login screen is launched.
					if(ApiConfig.hasActiveTerm()){
						GamePlatDialog gamePlatDialog = new GamePlatDialog(mActivity);	
						gamePlatDialog.showForGame(gameInfo.shortName, true,gameInfo.sjFlag);							
					}else{
						LoginActivity.launchLoginWithOptions(mActivity, false, false, false);
					}					
				}
			});
			gameListView.setAdapter(adapter);
			
			gameListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// The row position indexes gameList directly to choose the game whose detail
					// screen opens.
					GameInfo gameInfo = gameList.get(position);
					GameDetailActivity.launch(mActivity, gameInfo);
				}
			});
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Static, so it works with any handler; the worker thread sends exactly one message. Code
	 * "200" yields a DeviceInfo, with camera info fetched by a second call on the same thread.
	 * Another code yields the server's msg. A null result, a missing code or an exception yields
	 * the fallback text.
	 */
	public static void requestTryPlay(final GameInfo gameInfo, final Handler handler,final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String tryResult = ApiClient.getTryPlayEquip(gameInfo.gameId, context);
					Logger.e(TAG, "try play equip data=" + tryResult);
					Message msg = new Message();
					if (tryResult != null) {
						JSONObject jsonObj = new JSONObject(tryResult);
						if (jsonObj.has("code")) {
							String code = jsonObj.getString("code");
							if ("200".equals(code)) {
								JSONObject dataObj = jsonObj.getJSONObject("data");
								DeviceInfo deviceInfo = new DeviceInfo();
								deviceInfo = DeviceInfo.updateFromJson(deviceInfo,dataObj);
								deviceInfo.cameraInfo = ApiClient.getCameraInfo(deviceInfo.deviceId);
								msg.what = MSG_TRY_PLAY_SUCCESS;
								msg.obj = deviceInfo;
								handler.sendMessage(msg);
							} else {
								msg.what = MSG_TRY_PLAY_FAIL;
								msg.obj = JsonUtils.getString("msg", jsonObj);
								handler.sendMessage(msg);
							}
							// Returning here keeps the fallback failure below from being sent
							// after a real result.
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				msg.what = MSG_TRY_PLAY_FAIL;
				msg.obj = "请求试玩设备失败,请重试";
				handler.sendMessage(msg);
			}
		}).start();
		
	}
	
	private void hideLoading() {
		if(loadView!=null){
			loadView.stopLoading();
		}
	}

	private void showLoading() {
		if(loadView!=null){
			loadView.showLoading();
		}
	}

	/**
	 * Shows the sum of downloading and incomplete game downloads, for example 2 + 1 shows "3".
	 * When the sum is 0 or there is no download manager, the badge is made INVISIBLE, keeping its
	 * layout space.
	 */
	public static void updateDownloadBadge(TextView view){
		if(view == null)
			return;
		
		try{
			if(ApiConfig.downloadManager != null){
				int gameNum = ApiConfig.downloadManager.getDownLoadingNum(DownLoadTask.DownLoad_Type.GAME_TYPE.getValue())+ApiConfig.downloadManager.getDownLoadNoCompleteNum(DownLoadTask.DownLoad_Type.GAME_TYPE.getValue());
				if(gameNum>0){
					view.setVisibility(View.VISIBLE);
					view.setText(String.valueOf(gameNum));
					return;
				}
			}
			view.setVisibility(View.INVISIBLE);
		}catch(Exception e){
			e.printStackTrace();
		}		
	}
	
	/**
	 * Shows the download manager button in the header only when downloads are enabled.
	 */
	private void updateHeadButton() {
		if(headDownloadButton != null){
			if (AppConfig.canShowDownload()) {
				headDownloadButton.setImageResource(R.drawable.fragment_game_top_head_download_img);
				headDownloadButton.setVisibility(View.VISIBLE);
				headDownloadButton.setOnClickListener(this);
			} else {
				headDownloadButton.setVisibility(View.INVISIBLE);
			}
		}		
	}
	
	public static DownLoadTask getDownloadTaskByPack(Context context,String pack) {
		DownLoadTask task = null;
		try {
			DownLoadTask taskEntity = ApiConfig.downloadManager.getDownLoadTaskInfoByPack(pack);
			// A record marked successful whose app is not installed and whose file no longer
			// exists is deleted, and null is returned so the caller starts a fresh download.
			if (taskEntity != null && DownLoadTask.isSuccess(taskEntity.state) && !NetUtil.isAppInstalled(context,taskEntity.gamepack) && !taskEntity.fileIsExists()) {
				// finished download that is neither installed nor on disk: drop the stale record
				ApiConfig.downloadManager.reMoveDownLoadHistory(taskEntity.downid);
			}else{
				task = taskEntity;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a missing download manager, is treated as having no record.
			return null;
		}
		return task;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.e(TAG, "GameTypeFragment onDestroy");
		try {
			gameListView = null;
			// The adapter lets go of its context before the fragment drops it; the progress
			// listener is also cancelled.
			adapter.detachContext();
			adapter = null;
			if (ApiConfig.downloadManager != null){
				ApiConfig.downloadManager.setProgressUpdateListenerCancel();
			}			
		} catch (Exception e) {
			e.printStackTrace();			
		}
	}
	
	@Override
	public void onPause() { 
		super.onPause();
		// Paired with onPageStart in onResume for page-time analytics.
		MobclickAgent.onPageEnd("GameFragment");
		Logger.e(TAG, "GameTypeFragment onPause");		
		if (ApiConfig.downloadManager != null){
			// Clearing the callback stops download completions from reaching the fragment while it
			// is paused.
			ApiConfig.downloadManager.setDownLoadCompleteCallback(null);			
		}		
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("GameFragment");
		Logger.e(TAG, "GameTypeFragment onResume");
		updateHeadButton();		
		try {
			// One forced refresh picks up downloads that finished while paused; -1 is only logged.
			downloadCompleteUpdateUI(-1);
			if (ApiConfig.downloadManager != null)
				ApiConfig.downloadManager.setDownLoadCompleteCallback(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		Logger.e(TAG, "hidden =" + hidden);
		try {
			if (ApiConfig.downloadManager != null){
				// Progress updates are subscribed only while the fragment is visible.
				if (hidden)
					ApiConfig.downloadManager.setProgressUpdateListenerCancel();
				else
					ApiConfig.downloadManager.setProgressUpdateListener(progressListener);
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void downloadCompleteUpdateUI(long downid) {
		try {			
			Logger.e(TAG, "downloadCompleteUpdateUI downid=" + downid);
			if (adapter != null) {
				Logger.e(TAG, "adapter notifyDataSetChanged");
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		try {
			// Only the header download button is handled; it opens the file manager at page 0.
			switch (v.getId()) {
			case R.id.fragment_headImgButton:
				HuangFileManagerActivity.startAtPage(mActivity, 0);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
