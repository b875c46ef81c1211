/*
 * Shows a paged list of TimedTask entries of one device type, read from a signed GET request to
 * the user term list path, with a pay action on each row that opens PaymentActivity. Each request
 * runs on a new worker thread that downloads and parses one page, then posts a Runnable to handler
 * that updates totalPages, pages and page and sends a numbered code. The same handler, created in
 * onAttach, reads those codes and updates the list, the toasts and the loading view. flattenPages
 * rebuilds the displayed items from pages in index order. onCreateView reads the arguments, wires
 * the views and requests the first page as a refresh; a matching activity result reloads it the
 * same way.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelvevik.autorun.PaymentActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.adapter.DeviceHistoryAdapter;
import com.pelvevik.autorun.model.TimedTask;
import com.pelvevik.autorun.model.UserInfo;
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

/**
 * 所有设备
 */
public class AllDeviceListFragment extends Fragment {

    private final String tag = AllDeviceListFragment.class.getSimpleName();
    public final static String DEVICE_TYPE = "device_type";
    /**
     * Page numbers start at 1 while pages indices start at 0, so page N is stored at index N - 1.
     */
    private static final int FIRST_PAGE = 1;

    private Activity activity;

    private View rootView;

    private CommonLoadAnimView loadView;
    /**
     * 列表
     */
    private PullToRefreshListView listView;

    private List<TimedTask> items = new ArrayList<TimedTask>();

    private DeviceHistoryAdapter adapter;
    /**
     * Next page to request, used by retry and load more; it advances only when a non-empty page is
     * stored and goes back to FIRST_PAGE on refresh or on the matching activity result.
     */
    private int page = FIRST_PAGE;
    /**
     * Last non-negative "allpage" value from a successful reply; 0 means unknown and disables the
     * end-of-list check in requestPage.
     */
    private int totalPages = 0;
    /**
     * 监听数据加载
     */
    private Handler handler;
    /**
     * 设备类型
     */
    private int deviceType =1;
    /**
     * 列表
     */
    private List<List<TimedTask>> pages = new ArrayList<List<TimedTask>>();

    /**
     * A public no-argument constructor lets the framework re-create the fragment; the device type
     * comes from the arguments Bundle.
     */
    public AllDeviceListFragment() {

    }

    /**
     * With no arguments, getArguments returns null and getInt throws; the catch leaves deviceType
     * at 1. A Bundle lacking the key yields 0.
     */
    private void readArguments() {
        try {
            Bundle bundle = getArguments();
            deviceType = bundle.getInt(DEVICE_TYPE);
            Logger.e(tag, "deviceType = " + deviceType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called from onAttach on the main thread, so the no-argument Handler binds to that thread's
     * looper and every message and posted Runnable runs there.
     */
    private void createHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // When NetUtil.isActivityFinished reports true for the host activity, the
                    // message is ignored before any view or toast is used.
                    if (NetUtil.isActivityFinished(activity)) {
                        return;
                    }
                    hideLoading();
                    // Codes: 1 failure, 2 first-page failure, 3 load-more failure, 4 page
                    // appended, 5 first page loaded, 6 nothing more to load.
                    switch (msg.what) {
                        case 1: {
                            // 加载失败
                            listView.setLoadMoreEnd(false);
                            listView.finishRefresh(false);
                            if (msg.obj != null) {
                                Toast.makeText(activity.getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                            }
                            // page is still FIRST_PAGE until a non-empty first page is stored, so
                            // a failure before that shows the full-screen fail view, a later one
                            // only a toast.
                            if (page == FIRST_PAGE) {
                                handler.sendEmptyMessage(2);
                            } else {
                                handler.sendEmptyMessage(3);
                            }
                        }
                        break;
                        case 2: {
                            // 首页加载失败
                            hideLoading();
                            if (!NetUtil.isNetworkAvailable(activity.getApplicationContext())) {
                                Toast.makeText(activity.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                            }
                            loadView.showFailView();
                        }
                        break;
                        case 3: {
                            // 加载更多失败
                            hideLoading();
                            Toast.makeText(activity.getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT).show();
                        }
                        break;
                        case 4: {
                            // 追加数据
                            listView.setLoadMoreEnd(false);
                            listView.finishRefresh(false);
                            flattenPages();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                        case 5: {
                            // 首页数据
                            listView.setLoadMoreEnd(false);
                            listView.finishRefresh(false);
                            hideLoading();
                            flattenPages();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            // No records show the empty view; exactly one page turns load more off
                            // and sends code 6; otherwise load more stays on.
                            if (items.size() <= 0) {
                                // 默认的空数据提醒
                                loadView.showDefaultEmpty();
                            } else if (1 == totalPages) {
                                // 设置不再加载
                                listView.setLoadMoreEnabled(false);
                                handler.sendEmptyMessage(6);
                            } else {
                                // 设置可以加载更多
                                listView.setLoadMoreEnabled(true);
                            }
                            listView.setVisibility(View.VISIBLE);
                            listView.finishRefresh(true);
                        }
                        break;
                        case 6:
                            // 已全部加载
                            listView.setLoadMoreEnd(true);
                            break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    private void initViews() {
        try {
            listView = (PullToRefreshListView) rootView.findViewById(R.id.listView);
            // 加载loading动画
            loadView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
            // Retries the page held in page, which after a failure is still the page that failed.
            loadView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoading();
                    requestPage(page, false);
                }
            });
            // 禁止上拉刷新
            listView.setPullEnabled(false);
            listView.setRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Logger.e(tag, "下拉刷新");
                    // Runs on the main thread, as do the posted updates that increment page, so no
                    // lock is used around this reset.
                    page = FIRST_PAGE;
                    requestPage(page, true);
                }
            });
            listView.setLoadMoreEnabled(true);
            listView.setLoadMoreListener(new PullToRefreshListView.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    requestPage(page, false);
                }
            });

            // The adapter shares items; rows change only after flattenPages and
            // notifyDataSetChanged.
            adapter = new DeviceHistoryAdapter(activity.getApplicationContext(), items);
            adapter.setOnPayClickListener(new DeviceHistoryAdapter.OnPayClickListener() {
                @Override
                public void onPayClick(TimedTask timedTask) {
                    // Passes the tapped task's id, type and devType to PaymentActivity.
                    PaymentActivity.start(activity,timedTask.id,timedTask.type,timedTask.devType);
                }
            });
            listView.setAdapter(adapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 解析列表数据
     */
    private void parseItems(JSONArray jsArray, List<TimedTask> items) {
        if (jsArray == null) {
            return;
        }
        try {
            // A non-object entry makes the cast throw, ending the loop but keeping what was added;
            // entries that TimedTask.fromJson returns null for are skipped.
            for (int i = 0; i < jsArray.length(); i++) {
                JSONObject jsObj = (JSONObject) jsArray.opt(i);
                TimedTask item = TimedTask.fromJson(tag, jsObj);
                if(item==null){
                    continue;
                }
                items.add(item);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 显示加载动画
     */
    private void showLoading() {
        if (loadView != null) {
            loadView.showLoading();
        }
    }

    /**
     * 停止加载动画
     */
    private void hideLoading() {
        if (loadView != null) {
            loadView.stopLoading();
        }
    }

    /**
     * 排列列表进行数据填充
     */
    private void flattenPages() {
        // Concatenates the cached pages in index order, e.g. pages of 20 and 7 tasks give 27
        // items.
        try {
            items.clear();
            //页面分成多段,每段数据排列,依次填充
            if (pages != null && pages.size() > 0) {
                Logger.e(tag, "pageList.size=" + pages.size());
                for (int i = 0, len = pages.size(); i < len; i++) {
                    List<TimedTask> page = pages.get(i);
                    items.addAll(page);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void requestPage(int pageNumber, boolean isRefresh) {
        // Example: with totalPages = 2 and page = 3, 3 - 1 >= 2 holds, so no request is sent and
        // code 6 follows after 500 ms.
        if (totalPages != 0 && pageNumber - 1 >= totalPages) {
            // 已全部加载
            handler.sendEmptyMessageDelayed(6, 500);
        } else {
            Logger.e(tag, "获取第" + pageNumber + "页的数据");
            if (isRefresh) {
                Logger.e(tag, "刷新首页");
                // Clearing first lets the reloaded first page land at index 0 and drops every page
                // of the previous list.
                pages.clear();
            }
            //请求指定页的数据item存放到pageList中
            fetchPage(pageNumber);
        }
    }

    /**
     * Only the network call and parsing run on the new thread; the shared fields are changed in
     * the Runnable posted to handler.
     */
    private void fetchPage(final int pageNumber) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The same map feeds both the query string and the signature, so a parameter
                    // added here is also signed.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", ApiConfig.getCurrentTermToken());
                    params.put("uid", ApiConfig.getCurrentTermId());
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));
                    params.put("page", String.valueOf(pageNumber));
                    params.put("stype", String.valueOf(deviceType));
                    // The signature from NetUtil.signParams over these parameters, ENCRYPT_KEY and
                    // "#" is appended as "_sign" after the query.
                    String url = ApiConfig.buildApiUrl(ApiConfig.PATH_GET_USER_TERM_LIST) + NetUtil.buildQuery(params, null)
                            + "&_sign=" + NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
                    Logger.e(tag, "get devicelist url=" + url);
                    // The raw reply from httpGet is passed through NetUtil.decodeResponse before
                    // being read as JSON.
                    String data = NetUtil.decodeResponse(NetUtil.httpGet(url));

                    Logger.e(tag, "get devicelist data=" + data);
                    if (data != null) {
                        JSONObject jsData = new JSONObject(data);
                        String code = jsData.getString("code");
                        if ("200".equals(code)) {
                            JSONObject jsMsg = JsonUtils.getJSONObject("data", jsData);
                            // Read as "allpage", and captured as final so the posted Runnable can
                            // use it.
                            final int allPage = JsonUtils.getInt("allpage", jsMsg);
                            final List<TimedTask> subItems = new ArrayList<TimedTask>();
                            JSONArray jsArray = JsonUtils.getJSONArray("data", jsMsg);
                            parseItems(jsArray, subItems);
                            // An empty page is not cached and page does not advance, so the next
                            // load more repeats it. add(pageNumber - 1, ...) needs at least
                            // pageNumber - 1 cached pages; otherwise it throws and the catch turns
                            // that into code 1.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // A negative value keeps the earlier totalPages.
                                        if (allPage >= 0) {
                                            totalPages = allPage;
                                        }
                                        if (subItems.size() > 0) {
                                            //page==1,加到0位置
                                            pages.add(pageNumber - 1, subItems);
                                            page++;
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        // An exception while storing the page becomes code 1, and
                                        // the return skips the success codes.
                                        handler.sendEmptyMessage(1);
                                        return;
                                    }
                                    // Code 5 rebuilds the first page and sets the load-more state;
                                    // code 4 only appends and refreshes the rows.
                                    if (pageNumber == FIRST_PAGE) {
                                        // 首页数据
                                        handler.sendEmptyMessage(5);
                                    } else {
                                        // 追加数据
                                        handler.sendEmptyMessage(4);
                                    }
                                }
                            });
                            // Returning here keeps the trailing code 1 from being sent; success is
                            // reported only by the posted Runnable.
                            return;
                        } else if (UserInfo.isLoginCode(code)) {
                            // Sends code 1 with the login-invalid text so the failure handling and
                            // toast run, then lets UserInfo prompt for login.
                            Message msg = handler.obtainMessage();
                            msg.what = 1;
                            msg.obj = getString(R.string.login_invalid);
                            handler.sendMessage(msg);
                            UserInfo.promptLogin(activity, code);
                            return;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Reached on a null reply, a code that is neither 200 nor a login code, or any
                // exception on the worker thread.
                handler.sendEmptyMessage(1);
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 支付界面返回
        if (requestCode == 105 && resultCode == 103) {
            Logger.e(tag, "onActivityResult: 支付界面回来 "+deviceType);
            // Resetting page before the refresh request makes a later load more continue from page
            // 2 of the reloaded list.
            page = FIRST_PAGE;
            showLoading();
            requestPage(page, true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // Creating the handler here, before onCreateView, ensures it exists when the first
        // requestPage sends to it or the worker thread posts to it.
        createHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_all_device_list_layout, container, false);
        readArguments();
        initViews();
        showLoading();
        // Requests the first page as a refresh, which clears pages before the worker thread
        // starts.
        requestPage(FIRST_PAGE, true);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(tag);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(tag);
    }
}
