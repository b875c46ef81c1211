/*
 * Fetches and lists games of one type in a RecyclerView, running requests on background threads
 * and applying each result on the main thread through a MessageHandler that calls handleMessage.
 * onAttach must run before onCreateView, because the request code reads hostActivity for context
 * and channel id. Paged requests go from requestPage to fetchPage, which stores each page in
 * pageList under its lock and then posts 5 for the first page or 4 for a later one. handleMessage
 * flattens pageList into gameList, the list the adapter was built on, and notifies the adapter.
 * Failures post 1, which becomes a full error view when no page has loaded yet, or a short toast
 * otherwise.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.game.TryPlayGameDetailActivity;
import com.pelvevik.autorun.game.model.GameInfo;
import com.pelvevik.autorun.adapter.GameTryPlayAdapter;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.network.GamePlatDialog;
import com.pelvevik.autorun.network.TryPlayPresenter;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the games of one type. Type "1" loads the whole list in one request. Other types post
 * 202 with no list, which shows whatever gameList holds, or the empty view, while refreshGameData
 * pages data in. All results come back as handler messages.
 */
public class TryPlayGameTypeFragment extends Fragment implements MessageCallback {

	private static final String TAG = TryPlayGameTypeFragment.class.getSimpleName();

	/**
	 * Argument key for the type id; its value is also sent as the tid query parameter in paged
	 * requests, and "1" selects the single whole-list request.
	 */
	public static final String TID_KEY = "tid";		// 游戏类型
	/**
	 * Optional argument key; when present its value is sent as the act parameter, otherwise act
	 * stays the empty string it starts as.
	 */
	public static final String STYPE_KEY = "stype";	// 数据来源类型

	/**
	 * Offset added to every page index to form both the p query parameter and the pageList slot;
	 * at 0 the index is used unchanged.
	 */
	private static final int START_PAGE = 0;

	/**游戏列表*/
	private RecyclerView recyclerView;
	/**游戏列表适配器*/
	private GameTryPlayAdapter adapter;
	
	/**
	 * Set in onAttach; the fetch threads read it for the application context and channel id, so no
	 * request may start before attachment.
	 */
	public Activity hostActivity;
	/** 当前页面视图 */
	public View rootView;
	/** 数据加载动画 ( 菊花动画及重新获取数据 ) */
	private CommonLoadAnimView loadAnimView;
	
	/**图片加载选项*/
	private DisplayImageOptions imageOptions;
	/**列表视图的高度*/
	private int viewHeight;
	
	/**更新数据*/
	private final int refreshWhat = 101;
	/**消息处理*/
	private Handler handler = new MessageHandler(this);
	/**游戏列表*/
	private List<GameInfo> gameList = new ArrayList<GameInfo>();
	/**数据按页分组显示*/
	private List<List<GameInfo>> pageList = new ArrayList<List<GameInfo>>();
	/**已加载的页数*/
	private volatile int loadedPageCount = 0;
	/**数据总页数*/
	private volatile int totalPages = 0;
	/**游戏所属的类型*/
	private String typeId = "";
	/**数据来源类型*/
	private String sourceType = "";
	/**是否正在加载*/
	private boolean loading = false;
	/**第一次进入显示页面*/
	private boolean firstResume = true;

	/**
	 * Created on the first download click that passes the try-play check, then reused for every
	 * later click.
	 */
	private TryPlayPresenter tryPlayHelper = null;

	/**
	 * 解析游戏列表
	 */
	public static List<GameInfo> parseGameList(Context context, JSONObject data) {

		// Reads the recom array from data and drops entries for which parseGame returns null.
		// Returns null when data is null or on any exception, such as a missing recom key, so
		// callers must treat null like an empty list.
		if (data != null) {
			try{
				List<GameInfo> result = new ArrayList<GameInfo>();

				JSONArray arr = data.getJSONArray("recom");
				Logger.e(TAG, "praseStringToList:" + arr.toString());

				for (int i = 0, l = arr.length(); i < l; i++) {
					JSONObject obj = (JSONObject) arr.opt(i);
					GameInfo newGame = GamePlatDialog.parseGame(obj);
					if(newGame!=null){
						result.add(newGame);
					}
				}
				return result;
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 显示加载动画
	 */
	private void showLoading() {
		if (loadAnimView != null) {
			loadAnimView.showLoadingWithBackground(true);
		}
	}

	/**
	 * 停止加载动画
	 */
	private void hideLoading() {
		if (loadAnimView != null) {
			loadAnimView.stopLoading();
		}
	}
	
	/**
	 * 合并各页数据到列表
	 */
	private void flattenPageList(){
		try {
			// Rebuilds gameList from scratch in page order under the pageList lock, so a fetch
			// thread cannot add a page partway through; because the adapter reads gameList, it
			// must be notified afterwards on the main thread.
			synchronized (pageList) {
				gameList.clear();
				if(pageList != null && pageList.size() > 0){
					Logger.e(TAG, "pageList.size="+pageList.size());
					int size = pageList.size();
					for (int i = 0; i < size; i++) {
						List<GameInfo> subList = pageList.get(i);
						gameList.addAll(subList);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取服务端推荐数据
	 */
	private void requestPage(final int pageIndex, final boolean clearList){
		int t = 0;
		// The bounds check runs only once totalPages is known. With totalPages 3, index 3 gives t
		// = 3, which is not below 3, so nothing is fetched and message 6 is posted after half a
		// second.
		if(totalPages != 0){
			t = START_PAGE + pageIndex;
			if(t >= totalPages){
				handler.sendEmptyMessageDelayed(6, 500L);
				return;
			}
		}
		Logger.e(TAG, "获取第"+pageIndex+"页的数据");
		// Only pageList is cleared here; gameList keeps showing the old items until the reply is
		// flattened in case 5.
		if(clearList){
			Logger.e(TAG, "刷新首页");
			synchronized (pageList) {
				pageList.clear();
			}
		}
		fetchPage(pageIndex);
	}
	
	private void fetchPage(final int pageIndex){
		ApiClient.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					// The query holds platform, source type, timestamp, channel id, type id and
					// page number, and c is signed over this same map, so any value added after
					// signParams would not be covered by c.
					Map<String, String> paramMap = new HashMap<String, String>();
					paramMap.put("plat", ApiConfig.PLATFORM_TAG);
					paramMap.put("act", sourceType);
					paramMap.put("t", String.valueOf(System.currentTimeMillis()));
					paramMap.put("spid", ApiConfig.getChannelId(hostActivity));
					paramMap.put(TID_KEY, typeId);

					int t = START_PAGE+pageIndex;
					paramMap.put("p", String.valueOf(t));

					String paramUrl = NetUtil.buildQuery(paramMap, null);
					String checkParamStr = NetUtil.signParams(paramMap, "YOUR_SIGN_KEY", "#");
					String url = ApiConfig.URL_VR_GLIST + paramUrl + "&c=" + checkParamStr;
					
					Logger.e(TAG, "get data url=" + url);
					String responseStr = NetUtil.decodeResponse(NetUtil.httpGet(url));
					Logger.e(TAG, "get data=" + responseStr);
					if (responseStr != null) {
						JSONObject result = new JSONObject(responseStr);
						String code = result.getString("code");
						if ("200".equals(code)) {
							JSONObject data = JsonUtils.getJSONObject("data", result);
							int page = JsonUtils.getInt("page", data);
							List<GameInfo> lstInfos = parseGameList(hostActivity.getApplicationContext(), data);
							synchronized (pageList) {
								// Only a page value of zero or more replaces totalPages; anything
								// below zero keeps the previous total.
								if(page >= 0){
									totalPages = page;
								}
								if (lstInfos != null && lstInfos.size() > 0) {
									// Each page goes into the slot for its own index, so page 0
									// goes to slot 0 and page 1 to slot 1. An empty or null list
									// adds nothing and does not count toward loadedPageCount.
									pageList.add(START_PAGE+pageIndex, lstInfos);
									loadedPageCount++;
								}
							}
							// This is posted even for an empty first page, so the first page
							// always reaches the empty-view check in case 5.
							if(pageIndex == START_PAGE){
								handler.sendEmptyMessage(5);
							}else{
								handler.sendEmptyMessage(4);
							}
							return;
						} else {
							// A non-200 code passes the server's msg text to case 1, which shows
							// it as a toast.
							Message msg = handler.obtainMessage();
							msg.what = 1;
							msg.obj = JsonUtils.getString("msg", result);
							handler.sendMessage(msg);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached on a null response or any exception, including a missing code field; it
				// posts 1 with no text, so only the error-view or toast fallback runs.
				handler.sendEmptyMessage(1);
			}
		});
	}
	
	private void loadGameList() {
		// With no network the method toasts and posts 201 at once, showing the fail view without
		// starting a thread.
		if (NetUtil.isNetworkAvailable(hostActivity)) {
			showLoading();
			new Thread(){
				@Override
				public void run() {
					try {
						// Unlike fetchPage, this request sends client=1 and no type, source or
						// page, and expects data to be a plain array of games.
						Map<String, String> paramMap = new HashMap<String, String>();
						paramMap.put("plat", ApiConfig.PLATFORM_TAG);
						paramMap.put("t", String.valueOf(System.currentTimeMillis()));
						Context appContext = hostActivity.getApplicationContext();
						paramMap.put("spid", ApiConfig.getChannelId(appContext));
						paramMap.put("client", "1");
						String paramUrl = NetUtil.buildQuery(paramMap, null);
						String checkParamStr = NetUtil.signParams(paramMap, "YOUR_SIGN_KEY", "#");
						String url = ApiConfig.URL_VR_GLIST + paramUrl + "&c=" + checkParamStr;

						Logger.e(TAG, "getGameList url=" + url);

						String responseStr = NetUtil.decodeResponse(NetUtil.httpGet(url));
						Logger.e(TAG, "gameList data:" + responseStr);

						if (!TextUtils.isEmpty(responseStr)) {
							JSONObject jsonObject = new JSONObject(responseStr);
							String code = jsonObject.getString("code");
							if ("200".equals(code)) {
								List<GameInfo> lstInfos = GamePlatDialog.parseGameList(JsonUtils.getJSONArray("data", jsonObject));
								// A null parsed list falls through to 201. An empty list still
								// posts 202, which then shows the empty view.
								if(lstInfos != null){
									Message msg = handler.obtainMessage();
									msg.what = 202;
									msg.obj = lstInfos;
									handler.sendMessage(msg);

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
		} else {
			Toast.makeText(hostActivity, R.string.no_network, Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessage(201);
		}
	}

	/**
	 * Applies the same rule as the download click: try play is requested on first use or when
	 * ApiConfig reports an active term, and a tip dialog is shown otherwise. Any exception,
	 * including one from tryPlayHelper, is printed and swallowed.
	 */
	private static void startTryPlay(Activity context, TryPlayPresenter tryPlayHelper, GameInfo game){
		try {
			boolean firstTryPlay = TryPlayPresenter.isFirstTryPlay(context.getApplicationContext());
			if (firstTryPlay || ApiConfig.hasActiveTerm()) {
				tryPlayHelper.requestTryPlay(game);
			}else{
				Logger.e(TAG, "非第一次玩且没有登录");
				DialogUtils.showTipDialog(context, context.getString(R.string.tryplay_more_times), null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取传递进来的参数
	 */
	private void readArguments(){
		try {
			Bundle args = getArguments();
			// A missing tid key sets typeId to null, which fails the "1" test in onCreateView and
			// leads to the paged path.
			typeId = args.getString(TID_KEY);
			Logger.e(TAG, "tid=" + typeId);
			if (args.containsKey(STYPE_KEY)) {
				sourceType = args.getString(STYPE_KEY);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initListView() {
		try {
			recyclerView = (RecyclerView) rootView.findViewById(R.id.listView);
			// Applies a height that setViewHeight stored before the list view existed.
			if (viewHeight > 0) {
				Logger.e(TAG, "initListView viewHeight");
				recyclerView.getLayoutParams().height = viewHeight;
			}
			//创建默认的线性LayoutManager
			recyclerView.setLayoutManager(new LinearLayoutManager(hostActivity.getApplicationContext()));
			adapter = new GameTryPlayAdapter(hostActivity.getApplicationContext(), gameList);
			adapter.setItemClickListener(new GameTryPlayAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(View view, int position) {
					try {
						// position indexes gameList directly, which matches the rows because the
						// adapter shares this same list.
						GameInfo game = gameList.get(position);
						//打开游戏详情
						TryPlayGameDetailActivity.open(hostActivity, game);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			adapter.setDownloadListener(new GameTryPlayAdapter.OnDownloadClickListener() {
				@Override
				public void onDownloadClick(View view, int pos) {
					try {
						GameInfo game = gameList.get(pos);

						boolean firstTryPlay = TryPlayPresenter.isFirstTryPlay(hostActivity.getApplicationContext());
						if (firstTryPlay || ApiConfig.hasActiveTerm()) {
							if (tryPlayHelper == null) {
								tryPlayHelper = new TryPlayPresenter(hostActivity);
							}
							tryPlayHelper.requestTryPlay(game);
						}else{
							Logger.e(TAG, "非第一次玩且没有登录");
							DialogUtils.showTipDialog(
									hostActivity, getString(R.string.tryplay_more_times),
									null);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			recyclerView.setNestedScrollingEnabled(true);
			recyclerView.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化图片加载选项
	 */
	private void initImageOptions() {
		imageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.app_image_default_corner) //设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.app_image_default_corner) //设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.app_image_default_corner) //设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(false) //设置下载的图片是否缓存在内存中
				.cacheOnDisk(true) //设置下载的图片是否缓存在SD卡中
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build(); //构建完成
	}

	private void initViews() {
		try {
			loadAnimView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
			loadAnimView.setRetryListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Retry asks for the page at loadedPageCount without clearing anything. With
					// two pages loaded it fetches index 2 and keeps the pages already shown.
					showLoading();
					requestPage(loadedPageCount, false);
				}
			});
			initListView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean isAtBottom() {
		// Both scroll checks need recyclerView, so they can only be called after onCreateView has
		// run.
		return !recyclerView.canScrollVertically(1);
	}

	public boolean isAtTop() {
		return !recyclerView.canScrollVertically(-1);
	}

	/**
	 * 刷新数据
	 */
	public void refreshGameData() {
		Logger.e(TAG, "refreshGameDataByServer");
		try {
			showLoading();
			// Starts over at index 0 and clears pageList; the reply posts 5, which flattens the
			// new pages into the list.
			requestPage(0, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setViewHeight(int height) {
		this.viewHeight = height;
		// Can be called before or after the views exist; if called before, initListView applies
		// the stored height.
		if(recyclerView != null){
			recyclerView.getLayoutParams().height = height;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.hostActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_tryplay_game_type_layout, container, false);
		readArguments();
		initViews();
		showLoading();
		if("1".equals(typeId)){
			loadGameList();
		}else{
			handler.sendEmptyMessage(202);
			refreshGameData();
		}
		return rootView;
	}
	
	@Override
	public void handleMessage(Message msg) {
		try {
			// Messages that arrive after the host activity has finished are dropped before any
			// view is touched.
			if(NetUtil.isActivityFinished(hostActivity)){
				return;
			}
			// Every message, including 6 and 201, first stops the loading animation.
			hideLoading();
			switch (msg.what) {
			case refreshWhat:	//刷新列表
				if(adapter != null){ adapter.notifyDataSetChanged(); }
				break;
			case 1: // 读取错误提示
				if (msg.obj != null && msg.obj instanceof String) {
					Toast.makeText(hostActivity.getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT).show();
				}
				// With no page loaded, error 1 becomes 2, which shows the fail view and hides the
				// list; otherwise it becomes 3, a toast that leaves the loaded pages visible.
				if (loadedPageCount == 0) {
					handler.sendEmptyMessage(2);
				} else {
					handler.sendEmptyMessage(3);
				}
				break;
			case 2: // 显示错误图标
				hideLoading();
				/*网络不可用时弹出提示Toast*/
				if(!NetUtil.isNetworkAvailable(hostActivity.getApplicationContext())){
					Toast.makeText(hostActivity.getApplicationContext(),R.string.no_network, Toast.LENGTH_SHORT).show();
				}
				loadAnimView.showFailView();
				recyclerView.setVisibility(View.INVISIBLE);
				break;
			case 3:
				hideLoading();
				Toast.makeText(hostActivity.getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT).show();
				break;
			case 4:	// 非首页数据加载完成
				flattenPageList();
				if(adapter != null){ adapter.notifyDataSetChanged(); }
				break;
			case 5:	// 推荐列表为首页结果
				recyclerView.setVisibility(View.VISIBLE);
				hideLoading();
				flattenPageList();
				if(adapter != null){ adapter.notifyDataSetChanged(); }

				if(gameList.size() <= 0){
					loadAnimView.showDefaultEmpty();
				} else if (1 == totalPages) {
					handler.sendEmptyMessage(6);
				}
				recyclerView.setVisibility(View.VISIBLE);
				break;
			case 6:
				break;
			case 201: // 游戏列表加载失败
				loadAnimView.showFailView();
				break;
			case 202:
				// This local gameList hides the field of the same name. A null obj, as posted from
				// onCreateView, keeps the field's current items and just shows them, or shows the
				// empty view if there are none.
				List<GameInfo> gameList = (List<GameInfo>) msg.obj;
				if(gameList != null){
					this.gameList.clear();
					this.gameList.addAll(gameList);
				}
				hideLoading();
				if(adapter != null){ adapter.notifyDataSetChanged(); }
				recyclerView.setVisibility(View.VISIBLE);

				if(this.gameList.size() <= 0){
					loadAnimView.showDefaultEmpty();
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		firstResume = false;
	}
}
