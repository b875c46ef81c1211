/*
 * Shows a home screen of FuZhu apps: a banner carousel, a top-three podium with two switchable
 * tabs (hot ranking and new recommendations), and a sectioned list below them. loadFuZhuData
 * fetches a signed JSON index on a background thread and fills bannerList, hotRanking, newRecom
 * and moreSections. It then posts msgLoadOk or msgLoadFail to the handler created in onAttach, and
 * on the main thread refreshData rebuilds the pager, the podium and listSections. Download
 * progress comes in through the shared ApiConfig.downloadManager listener, which is registered on
 * resume or show and cancelled on pause or hide. Rating updates arrive via EventBus between
 * onCreateView and onDestroyView.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.download.manager.DownLoadTask;
import com.download.manager.DownloadManagerPro;
import com.pelvevik.autorun.LoginActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.WebViewActivity;
import com.pelvevik.autorun.fuzhu.FuZhuDetailActivity;
import com.pelvevik.autorun.fuzhu.FuZhuSearchActivity;
import com.pelvevik.autorun.fuzhu.HotAndNewFuZhuActivity;
import com.pelvevik.autorun.fuzhu.MyShareFuZhuActivity;
import com.pelvevik.autorun.fuzhu.adapter.FuZhuTypeAdapter;
import com.pelvevik.autorun.fuzhu.model.FuZhuApp;
import com.pelvevik.autorun.fuzhu.model.LinkItem;
import com.pelvevik.autorun.fuzhu.model.RankingGroup;
import com.pelvevik.autorun.game.GameDetailActivity;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.tiezi.config.LoginApi;
import com.pelvevik.autorun.util.DensityUtils;
import com.pelvevik.autorun.util.ImageLoaderUtil;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorun.view.ScrollStateListView;
import com.pelvevik.autorun.view.SelfScrollViewPager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import models.KeyValuePair;

import org.json.JSONArray;
import org.json.JSONObject;

public class FuZhuFragment extends Fragment 
implements View.OnClickListener, DownloadManagerPro.DownLoadUpdateProgressInterface{
	
	/**
	 * Serves as the log tag and the analytics page name, and is passed to the parse methods of
	 * LinkItem and FuZhuApp.
	 */
	private final String tag = FuZhuFragment.class.getSimpleName();
	
	private Activity activity;
	private View rootView;
	private View searchButton;
    private TextView titleView;
    private TextView headButton;
    private ScrollStateListView listView;
    private View headLine;
    private CommonLoadAnimView loadView;
    
    private DisplayImageOptions bannerOptions;
    
    /**
     * Message codes sent from the loading thread to the main-thread handler; only these two values
     * are handled.
     */
    private final int msgLoadOk = 1001;
    private final int msgLoadFail = 1002;
    
    private Handler handler;
    
    
    private View headerView;
    private View viewPagerContainer;
    private SelfScrollViewPager viewPager;
    private LinearLayout dotContainer;
    /**
     * One indicator per real banner, rebuilt by buildDots; padded pager pages map back onto these
     * by position % count.
     */
    private ImageView[] dots;
    
    private View menuLayout, menu1, menu2;
    private TextView menu1Text, menu2Text;
    private View menu1Line, menu2Line;
    private View topLookMore;
    
    private View containerLay;
    private View rankingBackground;
    private ImageView rankingTopType;
    private LinearLayout hotContainer;
    private LinearLayout newContainer;

    
    /**
     * These six arrays have topCount entries each and are indexed by podium slot, not by rank.
     * fillTopRanking fills them, and refreshTopProgress reads them through mapRankIndex.
     */
    private View[] hotItemViews;
    private View[] newItemViews;
    
    private ProgressBar[] hotProgressBars;
    private ProgressBar[] newProgressBars;
    
    private TextView[] hotStateViews;
    private TextView[] newStateViews;
    
    
    private FuZhuTypeAdapter listAdapter = null;

    
    /**
     * Written on the loading thread and read on the main thread once msgLoadOk arrives.
     */
    private List<LinkItem> bannerList = new ArrayList<LinkItem>();
    
    /**
     * Guards startBannerAutoScroll so auto scroll is switched on only once until
     * stopBannerAutoScroll clears the flag.
     */
    private boolean bannerScrolling = false;
    
    private RankingGroup hotRanking; // 热门排行组
    private RankingGroup newRecom; // 新品推荐组
    /**
     * moreSections holds the extra groups parsed from the server. listSections is what the adapter
     * shows: the selected ranking without its first topCount apps, followed by moreSections.
     */
    private List<RankingGroup> moreSections = new ArrayList<RankingGroup>();
    /**
     * This list object is handed to the adapter in initListView, so handleListData clears and
     * refills it in place; a new list here would not be seen by the adapter.
     */
    private List<RankingGroup> listSections = new ArrayList<RankingGroup>();
   
    
    private AlertDialog dialog  = null;
    /**
     * Size of the podium; both rankings need at least this many apps before the podium and tabs
     * are shown.
     */
    private final int topCount = 3;
    /**
     * Chooses which ranking leads listSections; resetLoadFlags sets it back to true for every new
     * view.
     */
    private boolean hotSelected = false; // 热度排名
    
    /**
     * The first onResume after view creation skips refreshing, because onCreateView has already
     * started a full load.
     */
    private boolean firstResume = true;
    
	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		// The handler is created here so it exists before loadFuZhuData in onCreateView sends
		// messages to it.
		createHandler();
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_fuzhu_layout, container, false);
        // Resetting per view creation makes a recreated view start on the hot tab and skip the
        // duplicate refresh on its first resume.
        resetLoadFlags(); // 重置
        // The isRegistered check avoids a second registration when the view is recreated;
        // onDestroyView unregisters.
        if(!EventBus.getDefault().isRegistered(this)){// 注册自己的评分事件
        	EventBus.getDefault().register(this);
        }
        initViews();
        // Must follow initViews, since the handler touches listView and loadView when the result
        // arrives.
        loadFuZhuData(); // 加载副组数据
        return rootView;
    }

    private void placeholderHook() {}

    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	if(EventBus.getDefault().isRegistered(this)){
    		EventBus.getDefault().unregister(this); // 不再需要注册
    	}
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.e(tag, "onDestroy");
		try {
			listView = null;
			// The adapter is released and dropped together with the list it was attached to.
			listAdapter.release();
			listAdapter = null;
			// Detaches this fragment from the shared download manager so it receives no more
			// progress or completion callbacks.
			if (ApiConfig.downloadManager != null) {
                ApiConfig.downloadManager.setProgressUpdateListenerCancel();
                ApiConfig.downloadManager.setDownLoadCompleteCallback(null);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		Logger.e(tag, "hidden =" + hidden);
		try {
			if (ApiConfig.downloadManager != null) {
				// When hidden, the fragment stops listening to download progress; when shown
				// again, it re-registers. Banner scrolling follows the same state.
				if (hidden) {
					ApiConfig.downloadManager.setProgressUpdateListenerCancel(); // 取消
				} else {
					ApiConfig.downloadManager.setProgressUpdateListener(this);
				}
			}
			if (hidden) {
				stopBannerAutoScroll();
			} else {
				startBannerAutoScroll();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    	super.setUserVisibleHint(isVisibleToUser);
    	// startBannerAutoScroll does nothing until the pager exists and banners are loaded, so an
    	// early visibility hint is harmless.
    	if(isVisibleToUser){
    		startBannerAutoScroll();
    	}else{
    		stopBannerAutoScroll();
    	}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	MobclickAgent.onPageStart(tag);
    	Logger.e(tag, "onResume");
    	try {
			// Each app's download task is recomputed before the listener is registered, because
			// downloads or installs may have changed while the fragment was paused.
			refreshDownloadStates();
			if (ApiConfig.downloadManager != null) {
                ApiConfig.downloadManager.setProgressUpdateListener(this);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
    	try{
    		// Later resumes restart the carousel and call refreshData(false), which only
    		// re-notifies the list; the pager and podium are not rebuilt.
    		if(!firstResume){
    			startBannerAutoScroll();
    			refreshData(false);
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	// Cleared after both try blocks, so even a failed first resume counts as the first.
    	firstResume = false;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Pairs with onPageStart in onResume so the analytics library can time the page.
    	MobclickAgent.onPageEnd(tag); // 统计时长
    	Logger.e(tag, "onPause");
    	// Progress callbacks are stopped while paused and resumed in onResume.
    	if (ApiConfig.downloadManager != null) {
            ApiConfig.downloadManager.setProgressUpdateListenerCancel(); // 取消
        }
    	stopBannerAutoScroll();
    }

    @Override
    public void onClick(View v) {
    	try{
        switch (v.getId()) {
            case R.id.goSearch:
            	FuZhuSearchActivity.start(activity);
                break;
            case R.id.fragment_head_button:
            	openMyShare(); // 分享用户的行为
                break;
        }
    	 }catch(Exception e){
    		 e.printStackTrace();
    	 }
    }
 
    // 未登录时先跳转登录，否则进入我的分享
    private void openMyShare(){
    	// Without an active term the login screen opens and the share screen is not started.
    	if(!ApiConfig.hasActiveTerm()){
    		LoginActivity.launchLoginWithOptions(activity, false, false, false);
    		return;
    	}
    	MyShareFuZhuActivity.start(activity);
    }
    
    private void initViews() {
    	try{
        searchButton = rootView.findViewById(R.id.goSearch);
        titleView = (TextView) rootView.findViewById(R.id.fragment_head_title);
        headButton = (TextView) rootView.findViewById(R.id.fragment_head_button);
        listView = (ScrollStateListView) rootView.findViewById(R.id.listVsiew);
        headLine = rootView.findViewById(R.id.fragment_head_line);
        loadView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
        // Retry reruns the whole load, including the network check and the loading animation.
        loadView.setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	loadFuZhuData();
            }
        });
        searchButton.setOnClickListener(this);
        titleView.setText(R.string.main_menu1);
        headButton.setText(R.string.share_fuzhu);
        headButton.setOnClickListener(this);
       
    	initListView();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    
    private void initHeaderView(){
    	try{
    	LayoutInflater inflater = LayoutInflater.from(activity);
    	// Inflated with listView as parent only for layout params; addHeaderView at the end
    	// attaches it. initListView calls this before setAdapter, since older ListView versions
    	// reject headers added after an adapter is set.
    	headerView = inflater.inflate(R.layout.main_fuzhu_listview_head_layout, listView, false);
    	viewPagerContainer = headerView.findViewById(R.id.viewPagerLay);
    	viewPager = (SelfScrollViewPager)headerView.findViewById(R.id.selfScrollView);
    	dotContainer = (LinearLayout)headerView.findViewById(R.id.viewPager_dot);
    	viewPager.setPageMargin(DensityUtils.dip2px(activity, 4));
    	
    	// Touches on the container are forwarded to the pager, so swipes in the margin around the
    	// pages still move it.
    	viewPagerContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(viewPager != null){
					return viewPager.dispatchTouchEvent(event);
				}
				return false;
			}
		});
    	
    	menuLayout = headerView.findViewById(R.id.menuLay);
    	menu1 = headerView.findViewById(R.id.menu1);
    	menu1Text = (TextView)headerView.findViewById(R.id.menu1Text);
    	menu1Line = headerView.findViewById(R.id.menu1Line);
    	
    	menu2 = headerView.findViewById(R.id.menu2);
    	menu2Text = (TextView)headerView.findViewById(R.id.menu2Text);
    	menu2Line = headerView.findViewById(R.id.menu2Line);

    	topLookMore = headerView.findViewById(R.id.top_look_more);
    	
    	containerLay = headerView.findViewById(R.id.containerLay);
    	rankingBackground = headerView.findViewById(R.id.rankingBackground);
    	rankingTopType = (ImageView)headerView.findViewById(R.id.rangkingTopType);
    	hotContainer = (LinearLayout)headerView.findViewById(R.id.hotContainer);
    	newContainer = (LinearLayout)headerView.findViewById(R.id.newContainer);
    	
    	listView.addHeaderView(headerView);
    	 }catch(Exception e){
    		 e.printStackTrace();
    	 }
    }
    
    private void initListView(){
    	try{
    	initHeaderView();
    	// The adapter receives the listSections reference and reads whatever handleListData puts
    	// into it.
    	listAdapter = new FuZhuTypeAdapter(activity, listSections, listView);
    	listView.setAdapter(listAdapter);
    	listView.setOnScrollStateListener(new ScrollStateListView.OnScrollStateListener() {
			@Override
			public void onScrollTouch() {
				
			}
			@Override
			public void onScrollIdle() {
	
			}

			@Override
			public void onFlingStateChanged(boolean isFling) {
				// The header divider appears once the banner has scrolled away: either the header
				// row is off screen, or the scroll distance exceeds the banner's measured height.
				// For example, a 300px banner with a 310px scroll shows the line.
				if (listView.getFirstVisiblePosition() > 0 || listView.getScrollDistance() > viewPagerContainer.getMeasuredHeight()) {
                    headLine.setVisibility(View.VISIBLE);
                } else {
                    headLine.setVisibility(View.INVISIBLE);
                }
			}
				
		});
    	   }catch(Exception e){
    		   e.printStackTrace();
    	   }
    }
    
    /**
     * With withRanking true, listSections is rebuilt from the selected ranking and moreSections;
     * with false, only the adapter is notified. For example, hot ranking with 10 apps gives a lead
     * group holding apps 3..9, that is 7 apps, because the first three are shown on the podium.
     */
    private void handleListData(boolean withRanking) {
            if (withRanking) {
                if(listSections != null){
                	listSections.clear();
                }else{
                	listSections = new ArrayList<RankingGroup>();
                }
                 
                RankingGroup topTenGroup = null;
                if(hotSelected){
                	topTenGroup = RankingGroup.copyEmpty(hotRanking); // copy
                   // With fewer than topCount apps, the copy keeps only what copyEmpty gives it,
                   // because the podium is hidden in that case.
                   if(hotRanking.size() >= topCount){
                	 topTenGroup.apps = hotRanking.subListFrom(topCount);
                   }
                }else{
                	topTenGroup = RankingGroup.copyEmpty(newRecom); // copy
                	if(newRecom.size() >= topCount){
                		topTenGroup.apps = newRecom.subListFrom(topCount);
                	}
                }
                
               
                if(topTenGroup != null){
                	listSections.add(topTenGroup);
                }

                // The extra sections always follow the ranking group.
                if(moreSections != null){
                	listSections.addAll(moreSections);
                }
            }
            if(listAdapter != null)
            	listAdapter.notifyDataSetChanged();
    }
    
    /**
     * 隐藏加载进度条
     */
    private void hideLoading(){
    	if(null != loadView){
    		loadView.stopLoading(); // 隐藏加载进度条
    	}
    }
    
    /**
     * 显示加载进度框
     */
    private void showLoading(){
    	if(null != loadView){
    		loadView.showLoading();
    	}
    }
    
    /**
     * 开始自动轮播
     */
    private void startBannerAutoScroll(){
    	// The flag keeps auto scroll from being started twice.
    	if(!bannerScrolling && null != viewPager && View.VISIBLE == viewPager.getVisibility() 
    			&& bannerList != null && bannerList.size() > 0){ // 只有当轮播视图可见且有数据时才开启轮播效果
    		bannerScrolling = true;
    		viewPager.setAutoScroll(true);
    	}
    }
    
    /**
     * 停止轮播
     */
    private void stopBannerAutoScroll(){
    	if(null != viewPager){ // 停止轮播
    		// Clearing the flag lets the next startBannerAutoScroll turn scrolling on again.
    		bannerScrolling = false;
	    	viewPager.setAutoScroll(false);
    	}
    }
    
    private void createHandler(){
    	handler = new Handler(){
    		@Override
    		public void handleMessage(android.os.Message msg) {
    			try{
    				// Messages that arrive after the activity has finished are dropped, because
    				// the load thread can outlive the screen.
    				if(NetUtil.isActivityFinished(activity)){
    					return ; // 返回
    				}
    				switch(msg.what){
    				case msgLoadOk:
    					hideLoading(); // 隐藏加载进度条
    					// A successful load rebuilds the pager, the podium and the list before the
    					// list is shown.
    					refreshData(true);
    					listView.setVisibility(View.VISIBLE);
    					break;
    				case msgLoadFail:
    					loadView.showFailView(); // 显示加载失败
    					listView.setVisibility(View.INVISIBLE);
    					// A failure from the server carries its msg text, which is shown as a
    					// toast; other failures send no object.
    					if(msg.obj != null && msg.obj instanceof String){ // 错误提示
    						Toast.makeText(activity, (String)msg.obj, Toast.LENGTH_SHORT).show();
    					}
    					break;
    				}
    			}catch(Exception e){
    				e.printStackTrace();
    			}
    		}
    	};
    }
    
    private void resetLoadFlags(){
    	hotSelected = true; // 默认选中热门排行
    	firstResume = true;
    }
    
    /**
     * 构建分页点
     * @param dotCount
     */
    private void buildDots(final int dotCount){ // 分页点
    	// A count of zero or less leaves the existing dots untouched.
    	if(null == dotContainer || dotCount <= 0 ){
    		return; // 不填充
    	}
    	dotContainer.removeAllViews(); // 移除所有view
    	final int dotSize = DensityUtils.dip2px(activity, 5);
    	dots = new ImageView[dotCount]; 
    	for(int i = 0 ; i < dotCount; i++){
		ImageView v = new ImageView(activity);
		LinearLayout.LayoutParams q = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		q.width = dotSize;
		q.height = dotSize;
		// Margins are raw pixels, while the dot size itself is converted from 5dp.
		q.setMargins(5, 0, 5, 0);
		v.setLayoutParams(q);
		v.setScaleType(ImageView.ScaleType.FIT_XY);
		v.setImageResource(R.drawable.dot_bg);
		dotContainer.addView(v);
		dots[i] = v;
    	}
    	// 添加滑动事件监听
    	viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				int index = position % dotCount;
				for (int i = 0; i < dotCount; i++) {
					if (i == index) {
						dots[i].setSelected(true);
					} else {
						dots[i].setSelected(false);
					}
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if(viewPagerContainer != null){
					// Redraws the container so the page margins shown outside the pager follow the
					// scroll.
					viewPagerContainer.invalidate();
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
    }
    
    /**
     * 加载数据
     */
    private void loadFuZhuData(){
    	// Without a network a toast is shown and a failure is posted at once, and no thread is
    	// started.
    	if(NetUtil.isNetworkAvailable(activity)){
    		showLoading(); // 显示加载进度条
    		new Thread(){
    			@Override
    			public void run() {
    				try{
    			// 加载服务器数据
    			if(!ApiConfig.isCurrentTermReady()){
        			syncUserInfo(); // 恢复用户数据
        		}
    			final Context context = activity.getApplicationContext();
    			String urlPath = null;
    			Map<String, String> maps = new HashMap<String, String>();
    			// Query parameters are platform, current timestamp and channel id.
    			maps.put("plat", ApiConfig.PLATFORM_TAG); // 平台
    			maps.put("_ts", String.valueOf(System.currentTimeMillis()));
    			maps.put("spid", ApiConfig.getChannelId(activity.getApplicationContext())); // 获取渠道id
    			// The same map is signed with the shared key and a "#" separator, and the result
    			// is appended as _sign.
    			urlPath = ApiConfig.buildApiUrl(ApiConfig.PATH_GET_FUZHU_INDEX) + NetUtil.buildQuery(maps, null) 
    					+ "&_sign=" + NetUtil.signParams(maps, ApiConfig.ENCRYPT_KEY, "#");
    			Logger.e(tag, "get fuzhu url=" + urlPath);
    			String data = NetUtil.streamToString(NetUtil.openUrlStream(urlPath));
    			Logger.e(tag, "get fuzhu data:" + data);
    			// An empty body skips parsing and falls through to the failure message at the end
    			// of run.
    			if (!TextUtils.isEmpty(data)) {
    				JSONObject jsonObject = new JSONObject(data);
    				// Success requires code to be the string "200"; otherwise the server's msg is
    				// posted with msgLoadFail and the thread returns.
    				if(!"200".equals(JsonUtils.getString("code", jsonObject))){ // 获取失败
    					Message message = handler.obtainMessage();
    					message.what = msgLoadFail;
    					message.obj = JsonUtils.getString("msg", jsonObject);
    					handler.sendMessage(message);
    					return;
    				}
    					JSONObject dataObj  = JsonUtils.getJSONObject("data", jsonObject);
    					// Cleared in place because the main thread reads this same list.
    					if(bannerList != null){
    						bannerList.clear(); // 清空轮播数据
    					}else{
    						bannerList = new ArrayList<LinkItem>();
    					}
    					// 加载banner数据
    					JSONArray array = JsonUtils.getJSONArray("silder", dataObj);
    					LinkItem item = null;
    					for(int pos = 0 ; array != null && pos < array.length(); pos++){
    						item = LinkItem.parse(tag, array.optJSONObject(pos));
    						if(item != null) bannerList.add(item);
    					}
    					JSONObject keyObj = JsonUtils.getJSONObject("key_name", dataObj);
    					// Both rankings are parsed only when key_name names both. Otherwise
    					// hotRanking and newRecom keep their earlier values, which are null on a
    					// first load.
    					if(keyObj != null && keyObj.has("hot_ranking")
    							&& keyObj.has("new_recom")){
    						FuZhuApp app = null;
    						// 热门排行
    						String hotName = JsonUtils.getString("hot_ranking", keyObj);
    						hotRanking = new RankingGroup("hot_ranking", hotName);
    						JSONArray appArray = JsonUtils.getJSONArray("hot_ranking", dataObj);
    						List<FuZhuApp> list = new ArrayList<FuZhuApp>();
    						for(int pos = 0 ; appArray != null && pos < appArray.length(); pos++){
    							app = FuZhuApp.parse(tag, appArray.optJSONObject(pos));
    							if(app != null) {
    								// Each app gets its current download task so the row can show
    								// progress or an install state.
    								app.downTask = getValidDownloadTask(context, app.getPackName());
    								list.add(app);
    							}
    						}
    						hotRanking.apps = list;
    						// 新品推荐
    						String newName = JsonUtils.getString("new_recom", keyObj);
    						newRecom = new RankingGroup("new_recom", newName);
    						appArray = JsonUtils.getJSONArray("new_recom", dataObj);
    						list = new ArrayList<FuZhuApp>();
    						for(int pos = 0 ; appArray != null && pos < appArray.length(); pos++) {
    							app = FuZhuApp.parse(tag, appArray.optJSONObject(pos));
    							if(app != null) {
    								app.downTask = getValidDownloadTask(context, app.getPackName());
    								list.add(app);
    							}
    						}
    						newRecom.apps = list;
    					}
    					
    					// Cleared in place, like bannerList, before the "more" group is parsed.
    					if(moreSections != null){
    						moreSections.clear();
    					}else{
    						moreSections = new ArrayList<RankingGroup>();
    					}
			            // more数据
			            String name = JsonUtils.getString("more", keyObj);
                        RankingGroup group = new RankingGroup("more", name);
                        JSONArray appArray = JsonUtils.getJSONArray("more", dataObj);
                        FuZhuApp app = null;
                        List<FuZhuApp> list = new ArrayList<FuZhuApp>();
                        for(int pos = 0 ; appArray != null && pos < appArray.length(); pos++){
                            app = FuZhuApp.parse(tag, appArray.optJSONObject(pos));
                                if(app != null) {
                                    app.downTask = getValidDownloadTask(context, app.getPackName());
                                    list.add(app);
                                }
                            }
                            group.apps = list;
                            // An empty "more" group is not added, so the list then holds only the
                            // ranking group.
                            if(!group.isEmpty()){ // 是否有效的排行分组
                            	moreSections.add(group);
                        }
				          // The load counts as successful only if there are banners or extra
				          // sections. A response with rankings but no slider and no "more" apps
				          // falls through to failure.
				          if(bannerList.size() > 0 || moreSections.size() > 0){
				          handler.sendEmptyMessage(msgLoadOk); // 通知加载成功
							return;
					   }
				}
    			 }catch(Exception e){
    				 e.printStackTrace();
    			 }
    			// Reached after an exception, an empty body, or content with neither banners nor
    			// sections.
    			handler.sendEmptyMessage(msgLoadFail); // 通知加载失败
    			}
    		}.start(); // 开始加载
    	}else{
    		Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
    		handler.sendEmptyMessage(msgLoadFail); // 无网络
    	}
    }
    
    /**
     * 同步用户数据
     */
    private void syncUserInfo(){
    	try{
    		LoginApi api = new LoginApi();
    		api.login(ApiConfig.getCurrentTermToken(), null);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * 刷新全部数据
     * @param enableTop
     */
    private synchronized void refreshData(boolean enableTop){
         try{
        	 if(enableTop){
            // 更新ViewPager里面的图
            updateViewPager();
            // 置顶游戏
            updateTopGame(); 
        	 }
            // 更新ListView
            handleListData(enableTop);
        }catch(Exception e){
        	e.printStackTrace();
        }
    }
    
    /**
     * Returns the download manager's task for the package, unless that task has finished, the app
     * is not installed and the file is gone. In that case the history record is removed and null
     * is returned, so the row acts as not downloaded. Any exception, including a missing manager,
     * also gives null.
     */
    public static DownLoadTask getValidDownloadTask(Context context, String downloadPackage){
    	try{
    		DownLoadTask downLoadTask = ApiConfig.downloadManager.getDownLoadTaskInfoByPack(downloadPackage);
    		if (downLoadTask != null && DownLoadTask.isSuccess(downLoadTask.state) // 已经下载成功
    				&& !NetUtil.isAppInstalled(context, downLoadTask.gamepack)
    				&& !downLoadTask.fileIsExists()) { // 文件已经被删除的情况	
    			ApiConfig.downloadManager.reMoveDownLoadHistory(downLoadTask.downid); // 移除记录
    			return null; // 置空
    		}
    		return downLoadTask;
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return null;
    }
    
    /**
     * 更新所有的下载状态
     */
    private void refreshDownloadStates(){
    	try{
    		final Context context = activity.getApplicationContext();
    		// The podium rankings and every non-empty extra section are refreshed; listSections
    		// shares the same app objects.
    		if(hotRanking != null && !hotRanking.isEmpty() ){
    			updateDownloadTasks(context, hotRanking.apps);
    		}
    		if(newRecom != null && !newRecom.isEmpty() ){
    			updateDownloadTasks(context, newRecom.apps);
    		}
    		if(null != moreSections){
        		RankingGroup group = null;
        		for (int i = 0; i < moreSections.size(); i++){
        			 group = moreSections.get(i);
        			 if(group == null || group.isEmpty()) continue;
        			 updateDownloadTasks(context, group.apps);
        		}
        	}
    	}catch(Exception e){
    		e.printStackTrace();
    	}

    }
    
    /**
     * 更新列表中每个应用的下载任务
     * @param apps
     */
    public static void updateDownloadTasks(Context context, List<FuZhuApp> apps){
    	if(apps != null){
    		try{
        	for(int j = 0 ; j < apps.size(); j++){
        		FuZhuApp app = apps.get(j);
        		app.downTask = getValidDownloadTask(context, app.getPackName());
        	}
    		}catch(Exception e){
    			e.printStackTrace();
    		}
        }
    }
    
    /**
     * 切换排行
     * @param pos 0为热门排行，其他为新品推荐
     */
    private void switchRankTab(int pos){ 
    	final DisplayImageOptions options = new DisplayImageOptions.Builder()
         .cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    	switch(pos){
    	case 0: // 热门排行
    		menu1Text.setSelected(true);
    		menu1Line.setVisibility(View.VISIBLE);
    		menu2Text.setSelected(false);
    		menu2Line.setVisibility(View.INVISIBLE);
    		hotSelected = true;
    		newContainer.setVisibility(View.GONE);
    		hotContainer.setVisibility(View.VISIBLE); // 显示容器
    		// 热门排行背景底部
    		rankingBackground.setBackgroundResource(R.drawable.main_fuzhu_top_ranking_hot_bg);
    		// The header image is loaded through the image loader's drawable scheme, cached on
    		// disk only.
    		ImageLoaderUtil.displayImage("drawable://2131165860", rankingTopType, options);
    		break;
    	default: // 新品推荐
    		menu1Text.setSelected(false);
    		menu1Line.setVisibility(View.INVISIBLE);
    		menu2Text.setSelected(true);
    		menu2Line.setVisibility(View.VISIBLE);
    		hotSelected = false;
    		hotContainer.setVisibility(View.GONE);
    		newContainer.setVisibility(View.VISIBLE);
    		rankingBackground.setBackgroundResource(R.drawable.main_fuzhu_top_ranking_new_recom_bg);
    		ImageLoaderUtil.displayImage("drawable://2131165861", rankingTopType, options);
    		break;
    	}
    }

    /**
     * 更新置顶游戏
     */
    private void updateTopGame(){
    	try{
    	Logger.e(tag, "updateTopGame");
    	// 并且只有当大于三个才显示
    	if(hotRanking != null && hotRanking.size() >= topCount && newRecom != null && newRecom.size() >= topCount){
    	final DisplayImageOptions options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.app_ico_default_img)
        .showImageForEmptyUri(R.drawable.app_ico_default_img)
        .showImageOnFail(R.drawable.app_ico_default_img)
        .cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    	
    	final Display d = activity.getWindowManager().getDefaultDisplay();
		final DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		d.getMetrics(mDisplayMetrics);
		// Scale relative to a 720px-wide screen: 1080px gives 1.5 and 480px gives about 0.667.
		final float scaleWidth = ((float) mDisplayMetrics.widthPixels) / 720f;
    	
		menuLayout.setVisibility(View.VISIBLE); // 显示
    	menu1Text.setText(hotRanking.title);
    	// Each tab switches the podium and then rebuilds listSections so the list leads with the
    	// matching ranking.
    	menu1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchRankTab(0); // 热门排行
				handleListData(true);// 重新处理更新
			}
		});
    	menu2Text.setText(newRecom.title);
    	menu2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchRankTab(1); // 新品推荐
				handleListData(true);// 重新处理更新
			}
		});
    	// 更多排行
    	topLookMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// 跳转到更多排行
					HotAndNewFuZhuActivity.start(activity, hotRanking, newRecom, hotSelected);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
    	// 更新
    	Logger.e(tag, "updateTopFuzhu");
		// Both containers are hidden first; fillTopRanking shows each one it fills, and
		// switchRankTab(0) then hides the new container again.
		hotContainer.setVisibility(View.GONE);
		// The slot arrays are recreated on each update so they hold only the views just inflated.
		hotItemViews = new View[topCount];
		hotProgressBars = new ProgressBar[topCount];
		hotStateViews = new TextView[topCount];
		fillTopRanking(hotContainer, hotRanking.apps, options, scaleWidth, true); // 热门排行填充
		
		newContainer.setVisibility(View.GONE);
		newItemViews = new View[topCount];
		newProgressBars = new ProgressBar[topCount];
		newStateViews = new TextView[topCount];
		fillTopRanking(newContainer, newRecom.apps, options, scaleWidth, false); // 新品推荐填充
		containerLay.setVisibility(View.VISIBLE); // 容器显示
		switchRankTab(0); // 默认选中热门排行
    	} else{
    	    menuLayout.setVisibility(View.GONE);
            containerLay.setVisibility(View.GONE);
    	}
    	 }catch(Exception e){
    		 e.printStackTrace();
    	 }
    }
    
    /**
     * 映射对应的名次
     * @param position
     * @param rankImageView
     * @return 列表中对应的下标
     */
    private int mapRankIndex(int position, final ImageView rankImageView){
    	switch (position) {
        case 0:{
        	if(null != rankImageView){
            rankImageView.setImageResource(R.drawable.main_fuzhu_top_ranking2); // 第二名
        	}
            return 1;
        }
        case 1:{
        	if(null != rankImageView){
             rankImageView.setImageResource(R.drawable.main_fuzhu_top_ranking1); // 冠军
        	}
            return 0;
        }
        case 2:{
        	if(null != rankImageView){
           rankImageView.setImageResource(R.drawable.main_fuzhu_top_ranking3); // 第三名
        	}
            return 2;
        }
    	}
    	return position;
    }
    
    /**
     * 置顶排行
     * @param rootLayout
     * @param topList
     * @param options
     * @param scaleWidth
     */
    private void fillTopRanking(LinearLayout rootLayout, final List<FuZhuApp> topList, 
    		DisplayImageOptions options, float scaleWidth, boolean isHot){
    	try{
    		Logger.e(tag, "updateTopRankingLay");
    	if(topList != null && topList.size() > 0){
    		rootLayout.setVisibility(View.VISIBLE); // 显示出来
    		rootLayout.removeAllViews(); // 清空视图
    		
    		final Context applicationContext = activity.getApplicationContext();
    		LayoutInflater inflater = LayoutInflater.from(applicationContext);
     		Logger.e(tag, "updateTopGameLay size=" + topList.size());
     		FuZhuApp curApp = null;
    		// At most topCount items are built, fewer if the list is shorter.
    		for(int pos = 0 ; pos < topCount && pos < topList.size(); pos++){ // 更新置顶副组
    			View view = inflater.inflate(R.layout.main_fuzhu_top_ranking_item, rootLayout, false);
     			ImageView rankingView = (ImageView)view.findViewById(R.id.rankingView);
    			ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
    			final ImageView isFreeIcon = (ImageView)view.findViewById(R.id.isFreeIcon);
    			TextView titleText = (TextView)view.findViewById(R.id.textView);
    			final View downloadLay = view.findViewById(R.id.download_lay);
    			final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.download_progress);
    			final TextView stateTextView = (TextView)view.findViewById(R.id.downloadState);
    			
    			ViewGroup.LayoutParams pl = imageView.getLayoutParams();
    			int width = (int)getResources().getDimension(R.dimen.main_fuzhu_icon_width);
    			Logger.e(tag, "width=" + width);
    			// Icons are only shrunk, on screens narrower than 720px: a 100px icon at scale
    			// 0.667 becomes 66px.
    			if(width > 0 && scaleWidth < 1.0f){ // 适配尺寸不同
    				pl.width = (int)(width * scaleWidth);
    				pl.height = (int)(width * scaleWidth);
    				imageView.setLayoutParams(pl);
    			}
    			// Views are stored by slot, matching how refreshTopProgress looks them up.
    			if(isHot){
        			hotItemViews[pos] = view; // 保存热门排行视图
        			hotProgressBars[pos] = progressBar; // 保存进度条
        			hotStateViews[pos] = stateTextView; // 保存下载状态
    			}else{
    			    newItemViews[pos] = view; // 保存新品推荐视图
                    newProgressBars[pos] = progressBar; // 保存进度条
                    newStateViews[pos] = stateTextView; // 保存下载状态
    			}
    			
    			LinearLayout.LayoutParams ql = (LinearLayout.LayoutParams)downloadLay.getLayoutParams();
    			// The middle slot's download button gets a 23dp top margin and the side slots
    			// 11dp.
    			ql.topMargin = (1 == pos ? DensityUtils.dip2px(applicationContext,23) : DensityUtils.dip2px(applicationContext, 11));
    			downloadLay.setLayoutParams(ql);
    			
    			// The app is picked by rank, not slot, so slot 0 shows the second-placed app.
    			curApp = topList.get(mapRankIndex(pos, rankingView));
    			ImageLoader.getInstance().displayImage(curApp.icon, imageView, options); // 设置图片路径
    			FuZhuTypeAdapter.setFreeIcon(isFreeIcon, curApp);
    			titleText.setText(curApp.name); // 设置app显示的名称
    			// A final copy lets the click listeners keep this item's app after curApp moves
    			// on.
    			final FuZhuApp app = curApp;
    			imageView.setOnClickListener(new View.OnClickListener() { // 添加点击事件
					@Override
					public void onClick(View v) {
						try{
							FuZhuDetailActivity.startWithDetail(activity, app);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				});
    			downloadLay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FuZhuTypeAdapter.onDownloadClick(applicationContext, app, downloadLay);
					}
				});
    			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
    			params.weight = 1.0f;
    			// Side items get a 12dp top margin so the middle winner stands higher.
    			if(1 != pos){ // 只处理第二个居中的
    				params.topMargin = DensityUtils.dip2px(applicationContext, 12);
    			}
     			rootLayout.addView(view);
     			
    		}
       } else{
    	   rootLayout.setVisibility(View.GONE); // 隐藏起来
       }
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    @Override
    public void updateProgressView(long downId) { // 更新进度
    	try{
      if(listAdapter != null){
    	  listAdapter.updateAllViews(downId);
      }
      refreshTopProgress();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    // 刷新置顶排行的下载状态
    private void refreshTopProgress(){
         // Walks ranks j and finds each app's slot with mapRankIndex: rank 0 maps to slot 1 and
         // rank 1 to slot 0. The progress therefore lands on the view that actually shows that
         // app.
         int index = 0;
    	  try{
    		     if(hotRanking != null && hotRanking.size() >= topCount){
    			 for (int j = 0; j < topCount && j < hotRanking.apps.size(); j++) {
    				FuZhuApp topApp = hotRanking.apps.get(j);
    		        if(topApp != null){
    		        	index = mapRankIndex(j, null); // 映射当前的名次
    		        	FuZhuTypeAdapter.setDownloadState(activity.getApplicationContext(), hotStateViews[index], 
    		        			 hotProgressBars[index], topApp.downTask);
    		        }
    			  }
    	        }
    			if(newRecom != null && newRecom.size() >= topCount){
    				for (int j = 0; j < topCount && j < newRecom.apps.size(); j++) {
    					FuZhuApp topApp = newRecom.apps.get(j);
    			        if(topApp != null){
    			        	index = mapRankIndex(j, null);
    			        	FuZhuTypeAdapter.setDownloadState(activity.getApplicationContext(), newStateViews[index], 
     				        	 newProgressBars[index], topApp.downTask);
    			        }
    				  }	
    			}
        }catch(Exception e){
        	e.printStackTrace();
        }
    }
    
    /**
     * 更新ViewPager
     * 
     */
    private void updateViewPager() {
        try {
        	Logger.e(tag, "updateViewPager");
            if (bannerList != null && bannerList.size() > 0) {
            final int count = bannerList.size();
            viewPagerContainer.setVisibility(View.VISIBLE);
            // 由于轮播要实现无限手动加载，数量不足时重复添加
            LayoutInflater inflater = LayoutInflater.from(activity);
            buildDots(count); // 创建分页点
            List<LinkItem> viewPagerData = new ArrayList<LinkItem>();
            // Short lists are repeated so the pager has enough pages to cycle: 2 banners give 4
            // pages, 1 gives 3, and 3 or more give one page each.
            if(2 == count){ // 两个时再多添加一遍
            	viewPagerData.addAll(bannerList);
            }else  if(1 == count){ // 一个时再多添加两遍
            	viewPagerData.addAll(bannerList);
            	viewPagerData.addAll(bannerList);
            }
            viewPagerData.addAll(bannerList);
            bannerOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.app_image_default_corner)
                    .showImageForEmptyUri(R.drawable.app_image_default_corner)
                    .showImageOnFail(R.drawable.app_image_default_corner)
                    .displayer(new RoundedBitmapDisplayer(DensityUtils.dip2px(activity.getApplicationContext(), 6)))
                    .cacheInMemory(false).cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();

            List<View> viewList = new ArrayList<View>();
            View view = null;
            for (int i = 0; i < viewPagerData.size(); i++) {
                // Each page opens its own item on click: a FuZhu detail, an external browser link,
                // an embedded web page or a game detail, chosen by the LinkItem checks in that
                // order.
                view = inflater.inflate(R.layout.viewpager_main_fuzhu_top_item, viewPager, false);
                ImageView imageView = (ImageView)view.findViewById(R.id.viewpager_item_image);
                ImageLoaderUtil.displayImage(viewPagerData.get(i).imgUrl, imageView, bannerOptions);
                final LinkItem item = viewPagerData.get(i);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	try{
                    		if(LinkItem.isFDetail(item)){ // 副组详情
                    			FuZhuDetailActivity.startWithGameId(activity, item.linkUrl);
                    		}else if(LinkItem.isExtLink(item)){ // 外部网络链接
                    			Intent intent = new Intent();
                    			intent.setAction(Intent.ACTION_VIEW);
                    			Uri uri = Uri.parse(item.linkUrl);
                    			intent.setData(uri);
                    			startActivity(intent);
                    		}else if(LinkItem.isInnerLink(item)){ // 内嵌式网页
                    			WebViewActivity.launch(activity, item.linkUrl, item.name);
                    		}else if(LinkItem.isGDetail(item)){ // 游戏详情
                    			GameDetailActivity.launchWithIds(activity,
                        				item.linkUrl, null);
                    		}
                    	}catch(Exception e){
                    		e.printStackTrace();
                    	}
                    }
                });
                viewList.add(view);
            }
            // The real banner count is passed along with the padded pages.
            viewPager.setViews(viewList, bannerList.size()); // 添加view
            // Safe to index because buildDots made count dots, and count is greater than zero
            // here.
            dots[0].setSelected(true); // 默认第一个被选中
            // 默认加载第一个
            viewPager.setCurrentItem(0);
            // Stopping first clears bannerScrolling, so the start below is not blocked by an
            // earlier run.
            stopBannerAutoScroll(); // 清空之前的轮播状态
            startBannerAutoScroll(); // 开启轮播
        } else{
            // No banners: the pager gets no pages and its container is hidden.
            viewPager.setViews(null, 0); // 没有任何数据
            viewPagerContainer.setVisibility(View.GONE);
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 评分事件的处理
     * @param event
     */
    @Subscribe(threadMode= ThreadMode.MainThread)
    public void onRatingEvent(final KeyValuePair event){
    		if(event != null && listSections != null){
        		boolean dataChanged = false;
        		for(int i = 0 ; i < listSections.size(); i++){
        			RankingGroup group = listSections.get(i);
        			if(group != null && group.updateScores(event.key, event.value)){
        				Logger.e(tag, "评分更新成功");
        				dataChanged = true;
        			}
        		}
        		if(dataChanged && listAdapter != null){
        			listAdapter.notifyDataSetChanged();
        		}
        	}
    }
    
    
}
