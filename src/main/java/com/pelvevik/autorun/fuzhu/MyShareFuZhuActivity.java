/*
 * Shows the FuZhuApp entries from the user list endpoint page by page, and reloads them after an
 * upload. fetchPage runs a signed HTTP GET on a worker thread, parses the reply into one page
 * list, stores it in pages at index page-1 and posts a message. The main-thread Handler then
 * flattens pages into items, which the adapter displays, and sets the load view and the list's
 * load-more state. pages is the lock for the shared paging state, and loadGeneration lets
 * onUploaded drop replies from fetches started before a refresh.
 */
package com.pelvevik.autorun.fuzhu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.BaseSwipeBackActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.fuzhu.adapter.FuZhuUploadAdapter;
import com.pelvevik.autorun.fuzhu.model.FuZhuApp;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorun.view.LoadMoreListView;
import com.umeng.analytics.MobclickAgent;

import models.FlagHolder;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyShareFuZhuActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    private final String TAG = MyShareFuZhuActivity.class.getSimpleName();
    private TextView headTitle;
    private View headBack;
    private TextView headButton;
    private LoadMoreListView listView;
    private FuZhuUploadAdapter adapter;
    private CommonLoadAnimView loadView;
    private Handler handler;
    /**
     * Flattened list that the adapter holds; flattenPages clears and refills this same instance,
     * so it must never be reassigned or the adapter would keep showing the old list.
     */
    private List<FuZhuApp> items = new ArrayList<FuZhuApp>();
    /**
     * 按页保存的数据
     */
    private List<List<FuZhuApp>> pages = new ArrayList<List<FuZhuApp>>();
    /**
     * Next page to request, starting at 1; it rises only when a fetch stores a non-empty page, so
     * retry and load-more both ask again for the first page not yet stored.
     */
    private int pageIndex = 1;
    /**
     * Bumped on each upload refresh, guarded by pages; a fetch started before the bump is dropped.
     */
    private int loadGeneration = 0;
    /**
     * 总页数
     */
    private int totalPages = 0;
    private static final int FIRST_PAGE = 1;

    /**
     * Wires the header's back and upload buttons to onClick; an exception here is only printed, so
     * a missing view leaves the header partly set up.
     */
    private void initHeader() {
        try {
            headTitle = (TextView) findViewById(R.id.head_title);
            headBack = findViewById(R.id.head_back);
            headButton = (TextView) findViewById(R.id.head_button);
            headBack.setOnClickListener(this);
            headTitle.setText(R.string.share_fuzhu);
            headButton.setVisibility(View.VISIBLE);
            headButton.setTextColor(getResources().getColor(R.color.main_fuzhu_top_head_right_button_text_color));
            headButton.setText(R.string.upload);
            headButton.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        initHeader();
        try {
            listView = (LoadMoreListView) findViewById(R.id.listView);
            loadView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
            // Retry and load-more both reload pageIndex without clearing pages, so pages already
            // stored stay in place.
            loadView.setRetryListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoading();
                    loadPage(pageIndex, false);
                }
            });
            listView.setLoadMoreEnabled(true);
            listView.setLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    loadPage(pageIndex, false);
                }
            });
            // The adapter is given items itself, so notifyDataSetChanged after flattenPages is
            // enough to show new data.
            adapter = new FuZhuUploadAdapter(getApplicationContext(), items, listView);
            listView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends each parsed entry to models and skips entries FuZhuApp.parse returns as null; a null
     * array adds nothing, and an element that is not a JSONObject throws and ends the loop,
     * keeping the entries already added.
     */
    private void parseItems(JSONArray jsonList, List<FuZhuApp> models) {
        if (jsonList == null) {
            return;
        }
        try {
            for (int i = 0; i < jsonList.length(); i++) {
                JSONObject jsonApp = (JSONObject) jsonList.opt(i);
                FuZhuApp app = FuZhuApp.parse(TAG, jsonApp);
                if (app != null) {
                    models.add(app);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds items by joining pages in order under the lock, for example pages [[a,b],[c]] gives
     * items [a,b,c]; it is called only from the Handler, so items is changed only on the main
     * thread.
     */
    private void flattenPages() {
        try {
            items.clear();
            synchronized (pages) {
                if (pages.size() > 0) {
                    Logger.e(TAG, "pageList.size=" + pages.size());
                    for (int i = 0, size = pages.size(); i < size; i++) {
                        List<FuZhuApp> p = pages.get(i);
                        items.addAll(p);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadPage(final int page, boolean isRefresh) {
        // totalPages 0 means the page count is not known yet, so the fetch always runs; with
        // totalPages 3, page 4 gives (4-1)>=3 and only posts MSG_NO_MORE_DATA after 500 ms.
        if (totalPages != 0 && (page - 1) >= totalPages) {
            handler.sendEmptyMessageDelayed(MSG_NO_MORE_DATA, 500);
        } else {
            Logger.e(TAG, "获取第" + page + "页的数据");
            // A refresh empties pages before fetching, so the new page 1 is stored at index 0 of
            // an empty list.
            if (isRefresh) {
                Logger.e(TAG, "刷新首页");
                synchronized (pages) {
                    pages.clear();
                }
            }
            fetchPage(page);
        }
    }

    private void fetchPage(final int page) {
        // The generation is read under the lock before the thread starts; if onUploaded bumps it
        // while the request is running, the check under the lock below throws this reply away.
        final int generation;
        synchronized (pages) {
            generation = loadGeneration;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> p = new HashMap<String, String>();
                    p.put("plat", ApiConfig.PLATFORM_TAG);
                    p.put("_ts", String.valueOf(System.currentTimeMillis()));
                    p.put("spid", ApiConfig.getChannelId(getApplicationContext()));
                    p.put("page", String.valueOf(page));
                    p.put("token", ApiConfig.getCurrentTermToken());
                    // The query and the _sign value are both built from the same map p, so any
                    // parameter added to p is also covered by the signature.
                    String url = ApiConfig.buildApiUrl(ApiConfig.PATH_GET_USER_FUZHU_LIST) + NetUtil.buildQuery(p, null)
                            + "&_sign=" + NetUtil.signParams(p, ApiConfig.ENCRYPT_KEY, "#");
                    Logger.e(TAG, "get fuzhu upload list page=" + page);
                    String data = NetUtil.httpGet(url);
                    data = NetUtil.decodeResponse(data);
                    Logger.e(TAG, "get fuzhu upload list data:" + data);
                    // A null reply after decoding falls through to MSG_NET_ERROR, and so does any
                    // exception thrown while parsing.
                    if (data != null) {
                        JSONObject json = new JSONObject(data);
                        String code = json.getString("code");
                        if ("200".equals(code)) {
                            JSONObject dataObj = JsonUtils.getJSONObject("data", json);
                            int totalPage2 = JsonUtils.getInt("all_page", dataObj);
                            // A negative all_page keeps the previous totalPages.
                            if (totalPage2 >= 0) {
                                totalPages = totalPage2;
                            }
                            // 整理数据
                            List<FuZhuApp> currentPageList = new ArrayList<FuZhuApp>();
                            parseItems(JsonUtils.getJSONArray("data", dataObj), currentPageList);
                            synchronized (pages) {
                                // A stale reply returns without posting any message, so only the
                                // newer fetch updates the list.
                                if (generation != loadGeneration) {
                                    return;
                                }
                                // An empty page is neither stored nor counted, so the next
                                // load-more asks for the same page number again.
                                if (currentPageList.size() > 0) {
                                    pages.add(page - 1, currentPageList);
                                    pageIndex++;
                                }
                            }
                            // Page 1 posts MSG_LOAD_SUCCESS, which also handles the empty view and
                            // load-more setup; later pages post MSG_LOAD_MORE_SUCCESS, which only
                            // adds to the list.
                            if (page == FIRST_PAGE) {
                                handler.sendEmptyMessage(MSG_LOAD_SUCCESS);
                            } else {
                                handler.sendEmptyMessage(MSG_LOAD_MORE_SUCCESS);
                            }
                        } else {
                            // A code other than "200" shows the server's msg text, and the same
                            // code is passed to UserInfo.promptLogin; the return below skips the
                            // network-error message.
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_SHOW_ERROR_MSG;
                            msg.obj = JsonUtils.getString("msg", json);
                            handler.sendMessage(msg);
                            UserInfo.promptLogin(MyShareFuZhuActivity.this, code);
                        }
                        return;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                handler.sendEmptyMessage(MSG_NET_ERROR);
            }
        }).start();
    }

    /**
     * Message codes for the Handler switch; each is a distinct value, so any new code must not
     * reuse one.
     */
    private final int MSG_LOAD_SUCCESS = 0x005;
    private final int MSG_LOAD_MORE_SUCCESS = 0x0004;
    private final int MSG_NET_ERROR = 0x0002;
    private final int MSG_LOAD_DATA_FAIL = 0x0003;
    private final int MSG_SHOW_ERROR_MSG = 0x0001;
    private final int MSG_NO_MORE_DATA = 0x006;

    private void initHandler() {
        handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                try {
                    // Once NetUtil.isActivityFinished reports true for this activity, no view is touched.
                    if (NetUtil.isActivityFinished(MyShareFuZhuActivity.this)) {
                        return;
                    }
                    // The loading animation stops for every message before the switch, including
                    // ones that only toast.
                    hideLoading();
                    switch (msg.what) {
                        case MSG_NO_MORE_DATA:
                            listView.setLoadMoreEnd(true);
                            break;
                        case MSG_LOAD_SUCCESS:
                            listView.setLoadMoreEnd(false);
                            hideLoading();
                            flattenPages();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            // An empty first page shows the default empty view instead of the list
                            // contents.
                            if (items.size() <= 0) {
                                loadView.showDefaultEmpty();
                            } else {
                                // A single-page total means everything is already shown, so
                                // load-more is turned off and the list is marked at its end.
                                if (1 == totalPages) {
                                    listView.setLoadMoreEnabled(false);
                                    handler.sendEmptyMessage(MSG_NO_MORE_DATA);
                                } else {
                                    listView.setLoadMoreEnabled(true);
                                }
                            }
                            listView.setVisibility(View.VISIBLE);
                            break;

                        case MSG_NET_ERROR:
                            hideLoading();
                            // The no-network toast appears only when the device is offline, but
                            // the failure view, whose retry reloads pageIndex, is shown either
                            // way.
                            if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
                                Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                            }
                            loadView.showFailView();
                            break;

                        case MSG_LOAD_DATA_FAIL:
                            hideLoading();
                            Toast.makeText(getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT).show();
                            break;

                        case MSG_SHOW_ERROR_MSG:
                            listView.setLoadMoreEnd(false);
                            if (msg.obj != null && msg.obj instanceof String) {
                                Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                            }
                            // pageIndex still at FIRST_PAGE means no page was stored yet, so the
                            // error becomes the full failure view; otherwise only a toast is shown
                            // and the loaded pages stay.
                            if (pageIndex == FIRST_PAGE) {
                                handler.sendEmptyMessage(MSG_NET_ERROR);
                            } else {
                                handler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
                            }
                            break;

                        case MSG_LOAD_MORE_SUCCESS:
                            listView.setLoadMoreEnd(false);
                            flattenPages();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            break;

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };

        };
    }

    /**
     * A null context is ignored, so nothing is started.
     */
    public static void start(Activity context) {

        if (context != null) {
            Intent intent = new Intent(context, MyShareFuZhuActivity.class);
            context.startActivity(intent);
        }
    }

    private void showLoading() {
        if (loadView != null) {
            loadView.showLoading();
        }
    }

    private void hideLoading() {
        if (loadView != null) {
            loadView.stopLoading();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_share_fuzhu);
        // The Handler must exist before loadPage, because both the end-of-data path and the worker
        // thread post to it.
        initHandler();
        initViews();
        showLoading();
        loadPage(FIRST_PAGE, true);
        EventBus.getDefault().register(this);
    }

    /**
     * Runs on the main thread for an enabled flag: under the lock it resets pageIndex and bumps
     * loadGeneration so running fetches are dropped, then reloads page 1 with pages cleared.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onUploaded(FlagHolder flag) {
        if (flag != null && flag.enabled) {
            showLoading();
            Logger.e(TAG, "上传成功后刷新我的辅助列表");
            synchronized (pages) {
                pageIndex = FIRST_PAGE;
                loadGeneration++;
            }
            loadPage(FIRST_PAGE, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MobclickAgent.onResume here and MobclickAgent.onPause in onPause are called as a pair
        // for this activity.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.head_back:
                    finish();
                    break;
                case R.id.head_button:
                    EditFuZhuInfoActivity.launch(this, null);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only when registered, so a destroy after a failed onCreate does not ask
        // EventBus to remove an unknown subscriber.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
