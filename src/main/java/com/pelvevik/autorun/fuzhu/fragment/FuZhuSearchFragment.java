/*
 * Shows a search suggestion screen with recent keywords in a flow layout and hot keywords in a
 * grid, and passes any tapped keyword to the host activity through OnHistoryClickListener. History
 * and hot keywords are each loaded on a background thread, which posts a message to the handler
 * made in onAttach; the handler then updates the fields and views on the main thread. onAttach
 * must run before onCreateView, because the loaders started there use activity and handler.
 * History is loaded once from onCreateView and again on every later resume.
 */
package com.pelvevik.autorun.fuzhu.fragment;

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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.fuzhu.SearchHistoryStore;
import com.pelvevik.autorun.fuzhu.adapter.HotSearchAdapter;
import com.pelvevik.autorun.fuzhu.model.HotKeyItem;
import com.pelvevik.autorun.fuzhu.model.SearchHistory;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.FlowLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  搜索提示
 */
public class FuZhuSearchFragment extends Fragment implements View.OnClickListener{
	/**
	 * Used both as the analytics page name and as the log tag.
	 */
	private final String TAG = FuZhuSearchFragment.class.getSimpleName();
	/**
	 * Message codes sent by the loader threads and dispatched in handleMessage.
	 */
	private final int MSG_LOAD_HISTORY = 1;  //刷新历史View
	private final int MSG_HOT_LOADED = 2; //热门搜索加载完成
	private final int MSG_ERROR = 3;  //加载失败
	
	private Activity activity;
	private Handler handler; 
	private View rootView;
	
	private View historyLayout; // 历史布局
	private FlowLayout historyFlow;  //历史Flow
	private View clearButton; //清除历史按钮
	
	private View hotLayout; // 热门搜索布局
	private GridView hotGrid; //热门网格
	
	private List<SearchHistory> historyList = null;  //历史记录
	/**
	 * This same list object is handed to HotSearchAdapter in initViews, so the handler refills it
	 * in place instead of replacing it; otherwise notifyDataSetChanged would not show the new
	 * data.
	 */
	private List<HotKeyItem> hotList = new ArrayList<HotKeyItem>();  //热点
	/**
	 * Filled by the hot search thread, then copied into hotList by the handler once MSG_HOT_LOADED
	 * arrives.
	 */
	private List<HotKeyItem> rankingList = null; //加载到的热门搜索
	
	private HotSearchAdapter hotAdapter = null;
	
	private boolean firstResume = true;
	private OnHistoryClickListener listener = null;
	public interface OnHistoryClickListener {
		public void onKeywordSelected(String keyword); 
	}
	
	@Override
	public void onResume() {
		super.onResume();

		MobclickAgent.onPageStart(TAG);
		// The first resume comes right after onCreateView has already started a history load, so
		// it is skipped to avoid a second load.
		if(!firstResume) {
			loadHistory();
		}
		firstResume = false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);  
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity; 
		// The host activity must implement OnHistoryClickListener, or this cast throws
		// ClassCastException.
		this.listener = (OnHistoryClickListener) activity;
		// The handler is made here so that it exists before onCreateView starts the threads that
		// post to it.
		createHandler();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_fuzhu_search_layout, container, false); 
		initViews();
		loadHistory();  //加载历史记录
		loadHotSearch(); //加载网格
		return rootView;
	}

	//历史、热门搜索及错误消息处理
	private void createHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// Messages that arrive after the activity has finished are dropped, since its
					// views may already be gone.
					if (NetUtil.isActivityFinished(activity)) {
						return;
					}
					switch (msg.what) {
					case MSG_LOAD_HISTORY: //历史刷新  
						historyList = (List<SearchHistory>) msg.obj;
						refreshHistoryView();
						break;
					case MSG_HOT_LOADED: //热门
						// A null or empty ranking hides the whole hot section rather than showing
						// an empty grid.
						if(rankingList != null && rankingList.size() > 0) {
							if(hotList != null) {
								hotList.clear();
							} else {
								hotList = new ArrayList<HotKeyItem>();
							}
							
							Logger.e(TAG, "rangking list=" + rankingList.size());
							hotList.addAll(rankingList);
							
							hotLayout.setVisibility(View.VISIBLE);
							hotAdapter.notifyDataSetChanged();
						} else {
							hotLayout.setVisibility(View.GONE);
						}
						break;
					case MSG_ERROR: //异常 
						// Only a server message string is shown; the MSG_ERROR sent on an empty
						// response or an exception carries no obj, so no toast appears.
						if(msg.obj != null && msg.obj instanceof String) {
							Toast.makeText(activity.getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
						} 						
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	//初始化控件
	private void initViews() {
		try {
			
			historyLayout = rootView.findViewById(R.id.latestSearch); 
			clearButton = rootView.findViewById(R.id.clearLatestSearch);
			historyFlow = (FlowLayout) rootView.findViewById(R.id.latestSearchContainer); //历史标签存储器
			clearButton.setOnClickListener(this);
			
			hotLayout = rootView.findViewById(R.id.hotSearchLay); 
			hotGrid  = (GridView) rootView.findViewById(R.id.hotGridView); 
			
			hotAdapter = new HotSearchAdapter(activity, hotList); //热搜
			hotGrid.setAdapter(hotAdapter); 
			hotGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position indexes hotList, which is the list the adapter displays.
					HotKeyItem item = hotList.get(position);
					if(item != null && listener != null) {
						listener.onKeywordSelected(item.hotKey); 
					}
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//获取历史
	private void loadHistory() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				//获取历史记录
				List<SearchHistory> items = SearchHistoryStore.getAllItems(activity.getApplicationContext());
				// Sorts newest first, so the first entries kept below are the most recent
				// searches.
				SearchHistory.sort(items);
				List<SearchHistory> loaded = new ArrayList<SearchHistory>();
				
				if (items != null) {
					// At most 26 entries are kept and the rest are also deleted from the store;
					// for example, with 30 entries the 26 newest are kept and the 4 oldest are
					// removed by keyword.
					int maxSize = 26;
					if (items.size() > maxSize) {
						loaded.addAll(items.subList(0, maxSize));
						// SearchHistory does not override equals, so removeAll matches the kept
						// objects by reference and leaves only the surplus ones in items.
						items.removeAll(loaded);
						Context context = activity.getApplicationContext();
						for(int i = 0; i < items.size(); i++) {
							SearchHistoryStore.removeItem(context, items.get(i).keyword);
						}
					} else {
						loaded.addAll(items.subList(0, items.size()));
					}
				}
				// Posts the trimmed list to the handler, which stores it in historyList and
				// rebuilds the view on the main thread.
				handler.obtainMessage(MSG_LOAD_HISTORY, loaded).sendToTarget();
			}
		}).start();
	}
	
	@Override
	public void onClick(View v) {
		try {
			switch(v.getId()) {
			case R.id.clearLatestSearch:  //清除历史
				confirmClearHistory();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//清除历史的提示框
	private void confirmClearHistory() {
		DialogUtils.showConfirmDialog(activity, R.string.notice, R.string.dlg_msg1, new DialogUtils.DialogCallback() {
			@Override
			public void onCancel(View v, AlertDialog dialog) {
				if(dialog != null) {
					dialog.dismiss();
				}
			}
			@Override
			public void onConfirm(View v, AlertDialog dialog) {
				if(dialog != null) {
					dialog.dismiss();
				}
				// The in-memory list and the view are cleared before the persistent store, so the
				// section disappears at once.
				historyList.clear();
				refreshHistoryView();
				SearchHistoryStore.clearAll(activity.getApplicationContext());
			}
		});
	}
	
	//刷新历史记录  显示   
	private void refreshHistoryView() {
		try {
			if (historyList != null && historyList.size() > 0) {
				historyLayout.setVisibility(View.VISIBLE);
				List<String> items = new ArrayList<String>();
				for (int i = 0; i < historyList.size(); i++) {
					items.add(historyList.get(i).keyword);
				}
				historyFlow.setItemLayout(R.layout.flowlayout_item_fuzhu_search_history);
				historyFlow.setData(items, new FlowLayout.OnItemClickListener() {
					@Override
					public void onItemClick(View view, String value, int position) {
						if(listener != null) {
							// Checks the position against historyList, the list the flow items
							// were built from.
							if (position >= 0 && position < historyList.size()) {  
								SearchHistory item = historyList.get(position); 
								if(item != null) {
									listener.onKeywordSelected(item.keyword);
								}
							}
						}
					}
				});
				historyFlow.selectItem(0);
			} else {
				historyLayout.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//搜索发现网格  
	private void loadHotSearch() {
		new Thread() {
			public void run() {
				try {
					// The same map feeds both the query string and the signature, so any parameter
					// added here is also signed.
					Map<String, String> signParams = new HashMap<String, String>();
					signParams.put("plat", ApiConfig.PLATFORM_TAG);
					signParams.put("_ts", String.valueOf(System.currentTimeMillis()));
					signParams.put("spid", ApiConfig.getChannelId(activity.getApplicationContext()));
					
					String url =  ApiConfig.buildApiUrl(ApiConfig.PATH_GET_FUZHU_HOT_SEARCH);
					url += NetUtil.buildQuery(signParams, null);
					// The signature is computed from the signed parameters with
					// ApiConfig.ENCRYPT_KEY and appended after them.
					url += "&_sign=" + NetUtil.signParams(signParams, ApiConfig.ENCRYPT_KEY, "#");
					Logger.e(TAG, "get fuzhu hot search url=" + url); 
					
					String dataStr = NetUtil.decodeResponse(NetUtil.httpGet(url));
					Logger.e(TAG, "get fuzhu hot search dataStr: " + dataStr);
					if (!TextUtils.isEmpty(dataStr)) {
						JSONObject rootObj =  new JSONObject(dataStr); 
						String code = JsonUtils.getString("code", rootObj);
						// The server reports success as the string "200"; any other code sends its
						// "msg" text as an error toast.
						if ("200".equals(code)) {
							HotKeyItem item;
							
							// The list is reused, so a repeated load replaces the old entries
							// instead of adding to them.
							if(rankingList != null)  {
								rankingList.clear();
							} else {
								rankingList = new ArrayList<HotKeyItem>();
							}
							JSONArray dataArray = JsonUtils.getJSONArray("data", rootObj);
							for (int i = 0; dataArray != null && i < dataArray.length(); i++) {
								JSONObject keyWordObj = dataArray.optJSONObject(i);
								item = HotKeyItem.parse(TAG, keyWordObj);
								if (item != null)  {
									rankingList.add(item);
								}
							}
							// The return skips the generic MSG_ERROR at the end of run.
							handler.sendEmptyMessage(MSG_HOT_LOADED);
							return;
						} else {
							Message msg = handler.obtainMessage(); 
							msg.what = MSG_ERROR;
							msg.obj = JsonUtils.getString("msg", rootObj);
							handler.sendMessage(msg);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached on an empty response or any exception; it sends MSG_ERROR with no text.
				handler.sendEmptyMessage(MSG_ERROR);
			}
		}.start();
	}
	
	public FuZhuSearchFragment() {
		super();

	}
}
