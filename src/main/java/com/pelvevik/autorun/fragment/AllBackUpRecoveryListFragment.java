/*
 * Shows a paged list of backup records of one recover type, fetched one page at a time through
 * ApiClient.backupDevice with the "restore_mirrorList" action. Each request runs on a new worker
 * thread that parses one page, stores it at its index in pages, advances page and sends a numbered
 * code through handler. handleMessage turns those codes into list, toast and loading-view updates.
 * flattenPages rebuilds the displayed items from pages, and pages is locked because both the
 * worker thread and the listener and message code touch it. onCreateView reads the arguments,
 * wires the views, then requests the first page as a refresh.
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
import com.pelvevik.autorun.adapter.RecoverRecordAdapter;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.BackupRecord;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorun.view.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 所有的还原记录
 */
public class AllBackUpRecoveryListFragment extends Fragment implements MessageCallback {

    /**
     * Serves as the log tag, as the page name sent to MobclickAgent in onPause and onResume, and
     * as the first argument to BackupRecord.fromJson.
     */
    private final String tag = AllBackUpRecoveryListFragment.class.getSimpleName();

    /**
     * Bundle key read by readArguments; its value is sent to the server as "type".
     */
    public final static String RECOVER_TYPE = "recover_type";

    private Activity activity;

    private View rootView;

    private CommonLoadAnimView loadView;
    /**
     * 备份记录列表
     */
    private PullToRefreshListView listView;

    /**
     * The list passed to the adapter's constructor; flattenPages clears and refills this same
     * object instead of replacing it.
     */
    private List<BackupRecord> items = new ArrayList<BackupRecord>();
    /**
     * 缓存分页列表
     */
    private List<List<BackupRecord>> pages = new ArrayList<List<BackupRecord>>();

    private RecoverRecordAdapter adapter;
    /**
     * Page numbers are 1-based while pages indices are 0-based, so page N is stored at index N -
     * 1.
     */
    private final int startPage = 1;
    /**
     * Next page to request; retry and load more both ask for it. It is incremented only after a
     * non-empty page is stored, and reset to startPage on pull-down refresh.
     */
    private int page = startPage;
    /**
     * Last non-negative all_page from a successful reply; 0 means not known yet and turns off the
     * end-of-list check in requestPage.
     */
    private int totalPages = 0;

    /**
     * Built with this fragment as its MessageCallback; fetchPage reports every outcome through it
     * with the codes that handleMessage reads.
     */
    private Handler handler = new MessageHandler(this);
    /**
     * 还原记录或者库列表类型
     */
    private  int recoverType = -1;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them;
     * settings arrive through the arguments Bundle.
     */
    public AllBackUpRecoveryListFragment() {

    }

    /**
     * If no arguments were set, getArguments returns null and getInt throws; the catch leaves
     * recoverType at -1. A Bundle without the key yields 0.
     */
    private void readArguments() {
        try {
            Bundle bundle = getArguments();
            recoverType = bundle.getInt(RECOVER_TYPE);
            Logger.e(tag, "recover type = " + recoverType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initViews() {
        try {
            listView = (PullToRefreshListView) rootView.findViewById(R.id.listView);
            // 加载loading动画
            loadView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
            // Retries the page that failed: after a first-page failure page is still 1, after a
            // load-more failure it is the next uncached page.
            loadView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoading();
                    requestPage(page, false);
                }
            });
            // 禁止上拉刷新
            listView.setPullEnabled(false);
            // page is reset inside the pages lock because the worker thread increments it under
            // the same lock.
            listView.setRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Logger.e(tag, "下拉刷新");
                    synchronized (pages) {
                        page = startPage;
                    }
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

            // Binds the adapter to items, so later changes appear only after flattenPages and
            // notifyDataSetChanged.
            adapter = new RecoverRecordAdapter(activity.getApplicationContext(), items);
            listView.setAdapter(adapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 解析列表数据
     */
    private void parseItems(JSONArray jsArray, List<BackupRecord> items) {
        if (jsArray == null) {
            return;
        }
        try {
            // A non-object entry makes the cast throw, which ends the loop but keeps the records
            // already added; entries for which fromJson returns null are skipped.
            for (int i = 0; i < jsArray.length(); i++) {
                JSONObject jsObj = (JSONObject) jsArray.opt(i);
                BackupRecord item = BackupRecord.fromJson(tag, jsObj);
                if (item == null) {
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
        // Concatenates the cached pages in index order, e.g. pages of 10 and 4 records give 14
        // items, page 1 first.
        try {
            items.clear();
            //页面分成多段,每段数据排列,依次填充
            synchronized (pages) {
                if (pages != null && pages.size() > 0) {
                    Logger.e(tag, "pageList.size=" + pages.size());
                    for (int i = 0, len = pages.size(); i < len; i++) {
                        List<BackupRecord> page = pages.get(i);
                        items.addAll(page);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void requestPage(int pageNumber, boolean isRefresh) {
        // Example: with totalPages = 3 and page = 4, 4 - 1 >= 3 holds, so no request is made and
        // code 6 marks the end after 500 ms.
        if (totalPages != 0 && pageNumber - 1 >= totalPages) {
            // 已全部加载
            handler.sendEmptyMessageDelayed(6, 500);
        } else {
            Logger.e(tag, "获取第" + pageNumber + "页的数据");
            if (isRefresh) {
                Logger.e(tag, "刷新首页");
                // Clearing before the fetch lets the new first page land at index 0 and drops the
                // pages of the previous list.
                synchronized (pages) {
                    pages.clear();
                }
            }
            //请求指定页的数据item存放到pageList中
            fetchPage(pageNumber);
        }
    }

    /**
     * Each call starts its own thread; any path that does not return early ends by sending code 1.
     */
    private void fetchPage(final int pageNumber) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject parm = new JSONObject();
                    parm.put("type", recoverType);
                    parm.put("page", pageNumber);
                    String parmStr = parm.toString();

                    Logger.e(tag,"parmStr="+parmStr);

                    // The body is a JSON object holding the recover type and the requested page
                    // number.
                    String data = ApiClient.backupDevice("restore_mirrorList", parmStr);

                    Logger.e(tag, "get backup recover data:" + data);
                    if (data != null) {
                        JSONObject jsData = new JSONObject(data);
                        // getString throws when "code" is missing, which reaches the catch and so
                        // code 1.
                        String code = jsData.getString("code");
                        if ("200".equals(code)) {
                            JSONObject jsMsg = JsonUtils.getJSONObject("data", jsData);
                            int allPage = JsonUtils.getInt("all_page", jsMsg);
                            // A negative all_page leaves the previous totalPages in place.
                            if (allPage >= 0) {
                                totalPages = allPage;
                            }
                            List<BackupRecord> subItems = new ArrayList<BackupRecord>();
                            JSONArray jsArray = JsonUtils.getJSONArray("data", jsMsg);
                            parseItems(jsArray, subItems);
                            // An empty page is not cached and page does not advance, so the next
                            // load more asks for the same page again. add(pageNumber - 1, ...)
                            // needs pages to hold at least pageNumber - 1 entries; otherwise it
                            // throws and the catch turns that into code 1.
                            synchronized (pages) {
                                if (subItems.size() > 0) {
                                    //page==1,加到0位置
                                    pages.add(pageNumber - 1, subItems);
                                    page++;
                                }
                            }
                            // Code 5 rebuilds the list as a fresh first page and sets the
                            // load-more state; code 4 only appends.
                            if (pageNumber == startPage) {
                                // 首页数据
                                handler.sendEmptyMessage(5);
                            } else {
                                // 追加数据
                                handler.sendEmptyMessage(4);
                            }
                            return;
                        } else if (UserInfo.isLoginCode(code)) {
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
                // exception.
                handler.sendEmptyMessage(1);
            }
        }).start();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_all_backup_recovery_list_layout, container, false);
        readArguments();
        initViews();
        showLoading();
        requestPage(startPage, true);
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

    @Override
    public void handleMessage(Message msg) {
        try {
            // When NetUtil.isActivityFinished reports true for the host activity, the message is
            // dropped before any view or toast is touched.
            if (NetUtil.isActivityFinished(activity)) {
                return;
            }
            hideLoading();
            // Codes: 1 failure, 2 first-page failure, 3 load-more failure, 4 page appended, 5
            // first page loaded, 6 nothing more to load.
            switch (msg.what) {
                case 1: {
                    // 加载失败
                    listView.setLoadMoreEnd(false);
                    listView.finishRefresh(false);
                    if (msg.obj != null) {
                        Toast.makeText(activity.getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    }
                    // Decides the kind of failure from page: it stays at startPage until a
                    // non-empty first page is stored, so the full-screen fail view is shown only
                    // then.
                    if (page == startPage) {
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
                    // With no records the empty view is shown; a single-page result turns load
                    // more off and sends code 6, any other count keeps load more on.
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
                    // The list is shown and the refresh indicator closed in all three branches.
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
}
