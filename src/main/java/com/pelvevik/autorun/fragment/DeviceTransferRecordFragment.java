/*
 * Shows a paged list of device transfer records with pull refresh and load-more. loadPage stops at
 * the server's page count, clears stored pages on refresh and calls fetchPage. fetchPage posts a
 * signed form on a background thread, stores each non-empty page at index page-1 in pages and
 * advances currentPage. handleMessage then flattens pages into records, which the adapter
 * displays. currentPage, totalPages and pages are written on the worker thread and read on the
 * main thread.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.adapter.TransferRecordAdapter;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.UploadRecord;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorun.view.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceTransferRecordFragment extends Fragment implements
		MessageCallback {

	/**
	 * Argument key holding the device type as an int; 1 builds the adapter with false, any other
	 * value with true.
	 */
	public static final String TYPE_KEY = "type";

	private final String logTag = DeviceTransferRecordFragment.class
			.getSimpleName();
	private final static int FIRST_PAGE = 1;
	private Handler messageHandler = new MessageHandler(this);
	private View rootView;
	private Activity activity;
	private TransferRecordAdapter adapter;
	private PullToRefreshListView listView;
	private CommonLoadAnimView loadAnimView;
	/**
	 * records is the adapter's list, rebuilt from pages, which holds one list per fetched page in
	 * page order.
	 */
	private List<UploadRecord> records = new ArrayList<UploadRecord>();
	private List<List<UploadRecord>> pages = new ArrayList<List<UploadRecord>>();
	/**
	 * currentPage is the next page to request. A totalPages of 0 means the count is unknown, so
	 * loadPage never stops on it.
	 */
	private int currentPage = FIRST_PAGE;
	private int totalPages = 0;
	private int deviceType = 1;

	/**
	 * Bundle.getInt gives 0 for a missing key; a null bundle throws here and deviceType stays 1.
	 */
	private void readArguments() {
		try {
			Bundle args = getArguments();
			deviceType = args.getInt(TYPE_KEY);
			Logger.e(logTag, "deviceType = " + deviceType);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Concatenates pages in order; pages of 3 and 2 records give 5 records.
	 */
	private void refreshRecords() {
		try {
			records.clear();
			if (pages != null && pages.size() > 0) {
				Logger.e(logTag, "pageList.size=" + pages.size());
				int count = pages.size();
				for (int i = 0; i < count; i++) {
					List<UploadRecord> page = pages.get(i);
					records.addAll(page);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		try {
			listView = (PullToRefreshListView) rootView
					.findViewById(R.id.listView);
			loadAnimView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
			loadAnimView.setRetryListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Retries currentPage without clearing what is already loaded.
					showLoading();
					loadPage(currentPage, false);
				}
			});
			listView.setPullEnabled(false);
			listView.setRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					Logger.e(logTag, "下拉刷新");
					currentPage = FIRST_PAGE;
					loadPage(currentPage, true);
				}
			});
			listView.setLoadMoreEnabled(true);
			listView.setLoadMoreListener(new PullToRefreshListView.OnLoadMoreListener() {
				@Override
				public void onLoadMore() {
					loadPage(currentPage, false);
				}
			});
			// Only type 1 passes false to the adapter.
			if (1 == deviceType) {
				adapter = new TransferRecordAdapter(
						activity.getApplicationContext(), records, false);
			} else {
				adapter = new TransferRecordAdapter(
						activity.getApplicationContext(), records, true);
			}
			listView.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops past the last page: with totalPages 3, page 4 gives 3 >= 3, so only message 6 is sent,
	 * after 500 ms, marking the end.
	 */
	private void loadPage(final int page, final boolean refresh) {
		if (totalPages != 0 && page - 1 >= totalPages) {
			messageHandler.sendEmptyMessageDelayed(6, 500);
			return;
		}
		Logger.e(logTag, "获取第" + page + "页的数据");
		if (refresh) {
			Logger.e(logTag, "刷新首页");
			pages.clear();
		}
		fetchPage(page);
	}

	private void fetchPage(final int page) {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("token", ApiConfig.getCurrentTermToken());
					params.put("uid", ApiConfig.getCurrentTermId());
					params.put("_ts",
							String.valueOf(System.currentTimeMillis()));
					// The request uses currentPage, while the page argument picks the storage slot
					// and the result message.
					params.put("page", String.valueOf(currentPage));
					params.put("type", String.valueOf(deviceType));
					String sign = NetUtil.signParams(params,
							ApiConfig.ENCRYPT_KEY, "#");
					// The signature covers every param except "_sign", which is added after
					// computing it.
					params.put("_sign", sign);
					String url = ApiConfig
							.buildApiUrl(ApiConfig.PATH_GET_USER_TERM_TRANSFER_LIST);
					String data = ApiClient.postForm(url, params);
					Logger.e(logTag, "get list data=" + data);
					if (data != null) {
						JSONObject root = new JSONObject(data);
						String code = root.getString("code");
						if ("200".equals(code)) {
							JSONObject tempJsonObject = JsonUtils.getJSONObject(
									"data", root);
							int tempAllPage = JsonUtils.getInt(
									"allpage", tempJsonObject);
							// Only non-negative values replace totalPages.
							if (tempAllPage >= 0) {
								totalPages = tempAllPage;
							}

							List<UploadRecord> tempPageList = new ArrayList<UploadRecord>();
							JSONArray tempJsonArray = JsonUtils.getJSONArray("data",
									tempJsonObject);
							parseRecords(tempJsonArray, tempPageList);
							if (tempPageList.size() > 0) {
								// Inserting at page-1 needs the earlier pages already stored;
								// otherwise the exception is caught and message 1 is posted. An
								// empty page does not advance currentPage.
								pages.add(page - 1, tempPageList);
								currentPage++;
							}
							// Page 1 gets message 5, which also handles the empty state and the
							// end marker; later pages get 4.
							if (page == FIRST_PAGE) {
								messageHandler.sendEmptyMessage(5);
							} else {
								messageHandler.sendEmptyMessage(4);
							}
							return;
						} else if (UserInfo.isLoginCode(code)) {
							Message message2 = messageHandler.obtainMessage();
							message2.what = 1;
							message2.obj = getString(R.string.login_invalid);
							messageHandler.sendMessage(message2);
							UserInfo.promptLogin(activity, code);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached for other codes, null data or exceptions, with no toast text.
				messageHandler.sendEmptyMessage(1);
			}
		};
		ApiClient.runInBackground(run);
	}

	private void parseRecords(JSONArray jsonArray, List<UploadRecord> results) {
		if (jsonArray == null) {
			return;
		}
		try {
			int size = jsonArray.length();
			JSONObject item;
			UploadRecord record;
			for (int i = 0; i < size; i++) {
				item = (JSONObject) jsonArray.opt(i);
				record = UploadRecord.fromJson(logTag, item);
				if (record != null) {
					results.add(record);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showLoading() {
		if (loadAnimView != null) {
			loadAnimView.showLoading();
		}
	}

	private void hideLoading() {
		if (loadAnimView != null) {
			loadAnimView.stopLoading();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(
				R.layout.fragment_device_transfer_record_list_layout, container,
				false);
		readArguments();
		initViews();
		showLoading();
		loadPage(FIRST_PAGE, true);
		return rootView;
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			if (!NetUtil.isActivityFinished(activity)) {
				hideLoading();
				switch (msg.what) {
				case 1: {
					listView.setLoadMoreEnd(false);
					listView.finishRefresh(false);
					if (msg.obj != null) {
						String message = (String) msg.obj;
						Toast.makeText(activity.getApplicationContext(), message,
								Toast.LENGTH_SHORT).show();
					}
					// A failure while still on page 1 shows the fail view via 2; a later failure
					// only toasts via 3.
					if (currentPage == FIRST_PAGE) {
						messageHandler.sendEmptyMessage(2);
					} else {
						messageHandler.sendEmptyMessage(3);
					}
				}
					break;
				case 2: {
					hideLoading();
					if (!NetUtil.isNetworkAvailable(activity.getApplicationContext())) {
						Toast.makeText(activity.getApplicationContext(),
								R.string.no_network, Toast.LENGTH_SHORT).show();
					}
					loadAnimView.showFailView();
				}
					break;
				case 3: {
					hideLoading();
					Toast.makeText(activity.getApplicationContext(),
							R.string.load_data_fail, Toast.LENGTH_SHORT).show();
				}
					break;
				case 4: {
					listView.setLoadMoreEnd(false);
					listView.finishRefresh(false);
					refreshRecords();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
					break;
				case 5: {
					listView.setLoadMoreEnd(false);
					listView.finishRefresh(false);
					hideLoading();
					refreshRecords();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					// With records, a total of exactly one page disables load-more and marks the
					// end.
					if (records.size() <= 0) {
						loadAnimView.showDefaultEmpty();
					} else {
						if (FIRST_PAGE == totalPages) {
							listView.setLoadMoreEnabled(false);
							messageHandler.sendEmptyMessage(6);
						} else {
							listView.setLoadMoreEnabled(true);
						}
					}
					listView.setVisibility(View.VISIBLE);
					listView.finishRefresh(true);
				}
					break;
				case 6: {
					listView.setLoadMoreEnd(true);
				}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fragment当前状态处于可见的时候调用
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Starts analytics page tracking under the class's simple name; onPause ends it.
		MobclickAgent.onPageStart(logTag);
	}

	/**
	 * Fragment当前状态处于不可见的时候调用
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(logTag);
	}
}
