/*
 * Loads the user's posts page by page from a signed HTTP endpoint and shows them in a
 * pull-to-refresh list with a shared loading, empty and retry view. Every request goes through
 * requestPage, which either posts a message at once or calls fetchPage; fetchPage does the network
 * work on a new thread and reports back only through handler messages. On the main thread the
 * handler stores each page in pageList at its page index, advances currentPage, rebuilds
 * adapterData from all pages and notifies the adapter. Failures all pass through MSG_LOAD_FAILED,
 * which picks the first-page or load-more failure path. The handler is built in onAttach, which
 * the fragment lifecycle runs before onCreateView sends the first request.
 */
package com.pelvevik.autorun.tiezi.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.tiezi.adapter.NearbyPostAdapter;
import com.pelvevik.autorun.tiezi.model.PostInfo2;
import com.pelvevik.autorun.tiezi.model.PostPage;
import com.pelvevik.autorun.tiezi.config.ConstValue2;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorun.view.PullToRefreshListView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyTieZiFragment extends Fragment implements View.OnClickListener{
	
	/**
	 * Argument key read into useDataType; a bundle that lacks the key yields true.
	 */
	public static final String DATA_TYPE = "data_type";
	
	private static final String TAG = MyTieZiFragment.class.getSimpleName();
	
	/**
	 * Message codes sent to the handler built in initHandler; the background thread and
	 * requestPage talk to the views only through these.
	 */
	private static final int MSG_LOAD_FAILED = 110;
	private static final int MSG_FIRST_PAGE_FAILED = 111;
	private static final int MSG_MORE_PAGE_FAILED = 112;
	private static final int MSG_APPEND_PAGE = 113;
	private static final int MSG_FIRST_PAGE_LOADED = 114;
	private static final int MSG_NO_MORE = 115;
	private static final int MSG_REFRESH_ADAPTER = 116;
	private static final int MSG_SHOW_EMPTY_LIST = 117;
	
	private View rootView;
	private Activity activity;
	
	private PullToRefreshListView listView;
	private NearbyPostAdapter adapter;
	private CommonLoadAnimView loadView;
	
	/**
	 * The list index equals the page number, because pages are only ever inserted at currentPage
	 * and the list is cleared together with resetting currentPage to 0.
	 */
	private List<PostPage> pageList = new ArrayList<PostPage>();//分页数据
	/**
	 * The adapter holds this same list instance, so syncAdapterData must refill it in place;
	 * assigning a new list here would leave the adapter showing the old one.
	 */
	private List<PostInfo2> adapterData = new ArrayList<PostInfo2>();//放入到adapter 中的数据
	
	/**
	 * Counts loaded pages and doubles as the index of the next page to request, e.g. after pages 0
	 * and 1 it is 2.
	 */
	private int currentPage = 0;//当前页
	/**
	 * Taken from "pages" in each parsed response; while it is 0, both end-of-list checks are
	 * skipped.
	 */
	private int totalPages = 0;//总页数
	
	/**
	 * Set in onCreateView and only read by the log line in onResume.
	 */
	private boolean openedFirst = false;
	private ImageView goTopView;
	
	private Handler handler;
	
	private boolean useDataType = false;//传入的数据类型参数
	
	/**
	 * Also sets totalPages as a side effect. Returns null for a null response or on an exception.
	 * Returns an empty list when the code is not "200" or "tdocs" is missing. Entries that
	 * PostInfo2.fromJson rejects are skipped.
	 */
	private List<PostInfo2> parseTieZiList(JSONObject responseObj, boolean addFirstPage) {
		try {
			if(responseObj != null) {
				List<PostInfo2> resultList = new ArrayList<PostInfo2>();
				
				String code = JsonUtils.getString("code", responseObj);
				if("200".equals(code)) {
					
					JSONObject resultObj = JsonUtils.getJSONObject("ret", responseObj);
					int count = JsonUtils.getInt("count", resultObj);
					totalPages = JsonUtils.getInt("pages", resultObj);
					Logger.log(TAG, "getTieZiListFromNet count:" + count + " totalPageNum: " + totalPages);
					
					JSONArray colArray = JsonUtils.getJSONArray("tdocs", resultObj);
					
					PostInfo2 col = null;
					// The null check in the loop condition turns a missing "tdocs" array into an
					// empty result instead of an exception.
					for(int i=0; colArray!=null && i<colArray.length(); i++) {
						JSONObject obj = (JSONObject)colArray.opt(i);
						col = PostInfo2.fromJson(TAG, obj);
						if(col != null) {
							resultList.add(col);
						}
						
					}
				}
				return resultList;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Rebuilds the adapter's list from every stored page in page order; pages of 10 and 7 posts
	 * give 17 entries. Clearing first keeps repeated calls from duplicating posts, and an
	 * exception part way leaves only the pages copied so far.
	 */
	private void syncAdapterData() {
		try {
			if(adapterData != null) {
				if(adapterData.size() > 0) {
					Logger.log(TAG, "changeToList 清空nearbyAdapterData.size(): " + adapterData.size());
					adapterData.clear();
				}
				
				int pageNum = pageList.size();
				List<PostInfo2> rlist = null;
				Logger.log(TAG, "changeToList nearbypageList size: " + pageNum);
				for(int i=0;i<pageNum;i++) {
					PostPage nearbyPage = pageList.get(i);
					rlist = nearbyPage.posts;
					
					adapterData.addAll(rlist);
				}
				Logger.log(TAG, "changeToList nearbyAdapterData.size: "+adapterData.size());
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Entry point for both refresh and load-more. With no network it goes straight to
	 * MSG_LOAD_FAILED, which shows the retry layout if nothing is loaded yet, or a toast
	 * otherwise.
	 */
	private void requestPage(final int curpage, final boolean isRefresh) {
		try {
			if(!NetUtil.isNetworkAvailable(activity.getApplicationContext())) {
				handler.sendEmptyMessage(MSG_LOAD_FAILED);
				return;
			}
			
			// Worked case: totalPages 3 and currentPage 3 means a load-more would ask for page 3,
			// past the last index 2, so the list is told there is no more after 1.5 s; a refresh
			// never takes this path.
			if(!isRefresh && totalPages != 0 && curpage >= totalPages) {
				//列表已经到底，直接向上推送页面
				handler.sendEmptyMessageDelayed(MSG_NO_MORE, 1500);
				return;
			}
			
			int curpage2 = curpage;
			
			Logger.log(TAG, "获取第" + currentPage + "页的数据 curpage: " + curpage + " isRefresh: " + isRefresh);
			
			// A refresh ignores curpage and starts at page 0; the old posts stay in adapterData
			// until the next syncAdapterData copies the now empty pageList.
			if(isRefresh) {
				//是下拉刷新，则从第一页开始获取，同时需要清除之前的分页数据
				currentPage = 0;
				pageList.clear();
				curpage2 = currentPage;
			}
			
			fetchPage(curpage2);
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on a background thread and touches the views only through handler messages. Every path
	 * that does not return early ends with MSG_LOAD_FAILED: no response, a code other than "200",
	 * an empty later page, or an exception.
	 */
	private void fetchPage(final int curpage) {
		
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> paramMap = new HashMap<String, String>();
					String token = ApiConfig.getCurrentTermToken();
					
					paramMap.put("token", token);
					paramMap.put("_ts", String.valueOf(System.currentTimeMillis()));
					paramMap.put("p", String.valueOf(curpage));
					
					String params = NetUtil.buildQuery(paramMap, null);
					// signParams receives the same map that built the query string, so parameters
					// must be put into paramMap before this line to reach both.
					String query = params + "&_sign=" + NetUtil.signParams(paramMap, ConstValue2.signKey, "#");
					
					String url = ConstValue2.myShareUrl + query;
					Logger.log(TAG, "get my share url=" + ConstValue2.myShareUrl);
					
					
					String responseStr = null;
					InputStream respStream = NetUtil.openUrlStream(url);
					responseStr = NetUtil.streamToString(respStream);
					
					Logger.log(TAG, "get my share data=" + responseStr);
					
					if(responseStr != null) {
						
						JSONObject responseObj = new JSONObject(responseStr);
						String code = JsonUtils.getString("code", responseObj);
						
						// Any other code is handed to UserInfo.loginIfNeeded and the request then
						// still ends in MSG_LOAD_FAILED.
						if("200".equals(code)) {
							
							// parseTieZiList returns null only on an exception here, since the
							// code was already checked; null and an empty list are treated alike
							// below.
							List<PostInfo2> list = parseTieZiList(responseObj, curpage==0);
							if(list != null && list.size() > 0) {
								
								Logger.log(TAG, "网络获取数据每一页 list.size()： " + list.size() + " page: " + currentPage + " curpage: " + curpage + " nearbypageList: " + pageList.size());
								// The handler stores the page and counts it on the main thread.
								PostPage dpp = new PostPage(curpage, list);
								
								// Page 0 is only requested by a refresh, so it takes the
								// first-page message, which also hides the loading view.
								if(curpage == 0) {
									//是第一页数据，则通知展示数据即可
									//更新界面
									handler.obtainMessage(MSG_FIRST_PAGE_LOADED, dpp).sendToTarget();
								} else {
									//更新界面
									handler.obtainMessage(MSG_APPEND_PAGE, dpp).sendToTarget();
								}
								
								Logger.log(TAG, "网络获取数据 page： " + currentPage + " curpage: " + curpage);
								
								return;
							} else {
								// An empty first page shows the empty state instead of the retry
								// layout. An empty later page falls through to MSG_LOAD_FAILED.
								if(curpage == 0) {//第一页数据，空处理
									handler.sendEmptyMessage(MSG_SHOW_EMPTY_LIST);//显示空列表
									return;
								}
							}
						} else {
							//验证
							UserInfo.loginIfNeeded(activity, code, true);
						}
					}
					
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				//更新界面
				handler.sendEmptyMessage(MSG_LOAD_FAILED);
			}
			
		}.start();
	}
	
	private void readDataType() {
		try {
			// When the fragment has no arguments, getArguments() is null, the exception is caught
			// and useDataType keeps its false default; a bundle without the key gives true.
			useDataType = getArguments().getBoolean(DATA_TYPE,true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initArguments() {
		try {
			readDataType();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void initHandler() {
		try {
			// A Handler built without a Looper binds to the current thread's looper; onAttach runs
			// on the main thread, so messages are handled there and view calls are allowed.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						switch(msg.what) {
						case MSG_APPEND_PAGE: {
							Logger.log(TAG, "网络获取非第一页数据刷新");
							PostPage dpp = (PostPage)msg.obj;
							if(dpp.count != currentPage) {
								break;
							}
							// add at index currentPage appends only while pageList.size() equals
							// currentPage; any other size throws, and the exception is caught and
							// printed below.
							pageList.add(currentPage, dpp);
							currentPage = currentPage + 1;
							listView.setLoadMoreEnd(false);//停止loadmore 加载
							listView.finishRefresh(false);
							
							syncAdapterData();
							
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}

							// With totalPages 3, storing page 2 makes currentPage 3, so the end of
							// list is signalled at once instead of waiting for the next load-more
							// attempt.
							if(totalPages != 0 && currentPage >= totalPages) {//已经是最后一页，不再向上拉动
								//没有分页数据加载了
								handler.sendEmptyMessage(MSG_NO_MORE);
							}
							break;
						}
						
						case MSG_FIRST_PAGE_LOADED: {//第一页数据获取并且填充
							Logger.log(TAG, "网络获取第一页数据刷新");
							// A page that is not the next one (one asked for twice, or a load-more
							// answered after a refresh cleared the pages) is dropped. The list
							// index is the page number; currentPage counts loaded pages, and that
							// count is also the number of the next page to request.
							PostPage dpp = (PostPage)msg.obj;
							if(dpp.count != currentPage) {
								break;
							}
							pageList.add(currentPage, dpp);//必须以curpage为key加入到分页数据中
							currentPage = currentPage + 1;
							// Showing the list again undoes the GONE set by a first-page failure.
							loadView.hideAll();
							listView.setLoadMoreEnd(false);//停止loadmore 加载
							listView.finishRefresh(false);
							listView.setVisibility(View.VISIBLE);
							
							syncAdapterData();
							
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
							
							//停止刷新动画
							listView.finishRefresh(true);
							
							if(totalPages != 0 && currentPage >= totalPages) {//已经是最后一页，不再向上拉动
								//没有分页数据加载了
								handler.sendEmptyMessage(MSG_NO_MORE);
							}
							break;
						}
						
						case MSG_FIRST_PAGE_FAILED: {
							//原始获取网络数据失败，空处理，布局为重试
							//但是对于上拉加载分页不要处理
							showFailView();
							
							listView.setLoadMoreEnd(false);//停止loadmore 加载
							listView.finishRefresh(false);
							listView.setVisibility(View.GONE);
							
							// The toast is shown only when the network is still down as this
							// message is handled, so a server error shows the retry layout without
							// it.
							if(!NetUtil.isNetworkAvailable(activity.getApplicationContext())) {
								Toast.makeText(activity.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
							}
							break;
						}
						// currentPage 0 means no page is stored, including right after a refresh
						// reset, so the retry layout replaces the list; otherwise the loaded posts
						// stay and only the load-more spinner stops.
						case MSG_LOAD_FAILED: {//停止刷新处理
							stopLoadAnim();
							listView.setLoadMoreEnd(false);//停止loadmore 加载
							listView.finishRefresh(false);
							
							if(currentPage == 0) {//第一页数据请求完成
								handler.sendEmptyMessage(MSG_FIRST_PAGE_FAILED);
							} else {
								//因为是加载更多；所以停止刷新转圈的处理和空处理等
								handler.sendEmptyMessage(MSG_MORE_PAGE_FAILED);
							}
							break;
						}
						case MSG_MORE_PAGE_FAILED: {//上拉加载更多失败处理
							listView.setLoadMoreEnd(false);//停止loadmore 加载
							listView.finishRefresh(false);
							
							if(!NetUtil.isNetworkAvailable(activity.getApplicationContext())) {
								Toast.makeText(activity.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
							}
							break;
						}
						case MSG_NO_MORE: {
							//相当于没有更多的分页数据了
							listView.setLoadMoreEnd(false);//停止loadmore 加载
							listView.finishRefresh(false);
							
							listView.setLoadMoreEnd(true);
							break;
						}
						case MSG_REFRESH_ADAPTER: {//只是刷新适配器
							syncAdapterData();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
							break;
						}
						// Reached after a refresh cleared pageList, so syncAdapterData empties
						// adapterData and the list shows no stale posts behind the empty view.
						case MSG_SHOW_EMPTY_LIST: {
							loadView.showDefaultEmpty();
							listView.setLoadMoreEnd(false);//停止loadmore 加载
							listView.finishRefresh(false);
							
							listView.setVisibility(View.VISIBLE);
							
							syncAdapterData();
							
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
							
							//停止刷新动画
							listView.finishRefresh(true);
							break;
						}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			};
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initViews() {
		try {
			loadView = (CommonLoadAnimView)rootView.findViewById(R.id.common_loadview);
			// Retry passes isRefresh true, so it always restarts at page 0 whatever currentPage
			// holds.
			loadView.setRetryListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Logger.log(TAG, "附近分享加载失败重新加载");
					
					loadView.hideAll();
					startLoadAnim();
					
					requestPage(currentPage, true);
				}
			});
			
			listView = (PullToRefreshListView)rootView.findViewById(R.id.listView);
			// Hands adapterData itself to the adapter; syncAdapterData later fills this shared
			// list.
			adapter = new NearbyPostAdapter(activity, adapterData, null);
			listView.setAdapter(adapter);
			listView.setFocusable(false);
			
			goTopView = (ImageView)rootView.findViewById(R.id.goTop);
			goTopView.setOnClickListener(this);
			
			// Pull-down and load-more share requestPage; only the isRefresh flag decides whether
			// paging restarts.
			listView.setRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				
				@Override
				public void onRefresh() {
					Logger.log(TAG, "下拉刷新");
					requestPage(currentPage, true);
				}
			});
			
			listView.setLoadMoreListener(new PullToRefreshListView.OnLoadMoreListener() {
				
				@Override
				public void onLoadMore() {
					//上拉加载更多 
					Logger.log(TAG, "上拉加载数据");
					
					requestPage(currentPage, false);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showFailView() {
		if(loadView != null) {
			listView.setVisibility(View.GONE);
			loadView.showFailView();
		}
	}
	
	public void startLoadAnim() {
		if(loadView != null) {
			loadView.showLoading();
		}
	}
	
	public void stopLoadAnim() {
		if(loadView != null) {
			loadView.stopLoading();
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity kept here supplies the context for network checks, toasts, the adapter and
		// the login check on the background thread.
		this.activity = activity;
		
		initHandler();
	}
	
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.goTop: {
				if(listView != null) {
					// Jumps the list back to its first row without reloading any data.
					listView.setSelection(0);
				}
				break;
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.fragment_my_tiezi_layout, container, false);
		
		openedFirst = true;
		
		initArguments();
		
		initViews();
		
		//开始加载数据
		startLoadAnim();
		
		// Because isRefresh is true, currentPage is ignored and page 0 is requested, so every new
		// view reloads from the first page.
		requestPage(currentPage, true);
		
		return rootView;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		try {
			
			// Only logs; loading is started in onCreateView, not here.
			Logger.log(TAG, "MyTieZiFragment onResume isOpenFirst=" + openedFirst);
			
			super.onResume();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		Logger.log(TAG, "onStop");
		super.onStop();
	}

}
