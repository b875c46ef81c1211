/*
 * Shows a paged list of apps for one type key, fetching each page from a signed HTTP API on a
 * background thread and rendering it through either a ranking adapter or a plain list adapter. The
 * fragment arguments supply the type key and the ranking flag; onCreateView reads them, builds the
 * views and requests page 1. Each worker thread stores its parsed page in pageList, updates the
 * page counters and posts a numbered message to a main-thread Handler. That handler rebuilds
 * dataList from all pages and updates the list, the empty view or the failure view. EventBus score
 * events and resume events refresh items already shown.
 */
package com.pelvevik.autorun.fuzhu.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.fragment.FuZhuFragment;
import com.pelvevik.autorun.fuzhu.adapter.GameListAdapter;
import com.pelvevik.autorun.fuzhu.adapter.HotRankingAdapter;
import com.pelvevik.autorun.fuzhu.model.FuZhuApp;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorun.view.LoadMoreListView;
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

public class FuZhuTypeFragment extends Fragment {
    /**
     * Bundle key for the type string that is sent to the server as the "type" query parameter.
     */
    public static final String fuzhuTypeKey = "fuzhu_type_key";

    /**
     * Bundle key for the boolean that selects HotRankingAdapter instead of GameListAdapter.
     */
    public static final String isRankingKey = "is_ranking";
    private static final int LOAD_ERROR_WHAT = 0x01;
    private final String tag = FuZhuTypeFragment.class.getSimpleName();
    private LoadMoreListView listView;
    private CommonLoadAnimView loadAnimView;
    private BaseAdapter adapter;
    private List<FuZhuApp> dataList = new ArrayList<>();
    /**
     * One list of apps per loaded page, stored at index page - 1, so page 1 is at index 0;
     * dataList is the flat concatenation of these lists.
     */
    private List<List<FuZhuApp>> pageList = new ArrayList<>();
    private Handler handler;
    private Activity activity;
    /**
     * Next page to request; it advances only when a page comes back with at least one item, so
     * retry and load-more ask again for the same page after a failure or an empty page.
     */
    private int currentPage = 1;
    /**
     * Page count reported by the server; 0 means not yet known, and loadPage then lets any page
     * through.
     */
    private int totalPage = 0;
    private String typeKey = "";
    private boolean ranking = false;
    private View rootView;

    // Messages: 1 load error, 2 first page failed, 3 later page failed,
    // 4 more data loaded, 5 first page loaded, 6 no more pages
    private void createHandler() {
        // Created in onAttach, which runs on the main thread, so the no-argument Handler binds to
        // the main looper and every case below may touch views even though requestPage posts from
        // a worker thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Messages that arrive after the activity has finished are dropped, so no view
                    // or toast is touched.
                    if (NetUtil.isActivityFinished(activity)) {
                        return;
                    }

                    hideLoading();
                    switch (msg.what) {
                        case LOAD_ERROR_WHAT:
                            listView.setLoadMoreEnd(false);
                            if (msg.obj != null && msg.obj instanceof String) {
                                Toast.makeText(activity.getApplicationContext(), (String) msg.obj,
                                        Toast.LENGTH_SHORT).show();
                            }
                            // currentPage is still 1 when no page has loaded yet, so the failure
                            // shows the full-screen fail view with its retry button; once some
                            // page is shown, a later failure only toasts and keeps the list.
                            if (currentPage == 1) {
                                handler.sendEmptyMessage(2);
                            } else {
                                handler.sendEmptyMessage(3);
                            }
                            break;
                        case 2:
                            hideLoading();
                            if (!NetUtil.isNetworkAvailable(activity.getApplicationContext())) {
                                Toast.makeText(activity.getApplicationContext(), R.string.no_network,
                                        Toast.LENGTH_SHORT).show();
                            }
                            loadAnimView.showFailView();
                            break;
                        case 3:
                            hideLoading();
                            Toast.makeText(activity.getApplicationContext(), R.string.load_data_fail,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case 4:
                            listView.setLoadMoreEnd(false);
                            refreshDataList();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        case 5:
                            listView.setLoadMoreEnd(false);
                            hideLoading();
                            refreshDataList();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                            // An empty first page shows the empty view. When the server reports a
                            // single page, load-more is turned off and message 6 marks the list
                            // end; otherwise load-more stays on for page 2.
                            if (dataList.size() <= 0) {
                                loadAnimView.showDefaultEmpty();
                            } else {
                                if (1 == totalPage) {
                                    listView.setLoadMoreEnabled(false);
                                    handler.sendEmptyMessage(6);
                                } else {
                                    listView.setLoadMoreEnabled(true);
                                }
                            }

                            listView.setVisibility(View.VISIBLE);
                            break;
                        case 6:
                            listView.setLoadMoreEnd(true);
                            break;

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

    }

    private void initView() {
        try {
            listView = (LoadMoreListView) rootView.findViewById(R.id.listView);

            loadAnimView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
            // Retry requests currentPage without resetting it, which after a failed first load is
            // still 1.
            loadAnimView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoading();
                    loadPage(currentPage, false);
                }
            });

            listView.setLoadMoreEnabled(true);
            listView.setLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    loadPage(currentPage, false);
                }
            });

            // The adapter choice is fixed here from the ranking argument, so readArguments must
            // run before initView.
            adapter = ranking ?
                    new HotRankingAdapter(activity.getApplicationContext(), dataList, listView) :
                    new GameListAdapter(activity.getApplicationContext(), dataList, listView);

            listView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entries for which FuZhuApp.parse returns null are skipped; an exception part way through
     * stops the loop but keeps the apps already added to list.
     */
    private void parseItems(JSONArray array, List<FuZhuApp> list) {
        if (array == null) {
            return;
        }

        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = (JSONObject) array.opt(i);
                FuZhuApp app = FuZhuApp.parse(tag, obj);
                if (app != null) {
                    // Attaches any existing download task for the package so the adapter can show
                    // progress for apps that are already being downloaded.
                    app.downTask = FuZhuFragment.getValidDownloadTask(
                            activity.getApplicationContext(), app.getPackName());
                    list.add(app);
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

    /**
     * Re-reads the download tasks for every shown app and redraws; called from onResume so that
     * progress which changed while paused is shown.
     */
    private void updateDownloadState() {
        try {
            if (dataList != null) {
                FuZhuFragment.updateDownloadTasks(activity.getApplicationContext(), dataList);
            }
            if (adapter != null && listView != null) {
                Logger.e(tag, "updateAllDownloadState notifyDataSetChanged");
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds dataList in page order from pageList, clearing and refilling the same list object
     * that was passed to the adapter instead of replacing it.
     */
    private void refreshDataList() {
        try {
            dataList.clear();
            if (pageList != null && pageList.size() > 0) {
                Logger.e(tag, "pageList.size=" + pageList.size());

                int pageSize = pageList.size();
                for (int i = 0; i < pageSize; i++) {
                    List<FuZhuApp> list = pageList.get(i);
                    dataList.addAll(list);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadPage(int page, boolean refresh) {
        // A page is requested while the total is unknown or page <= totalPage. For example, with
        // totalPage 3, page 3 passes (2 < 3) but page 4 fails (3 < 3 is false), so message 6 is
        // posted after 500 ms to show the end of the list.
        if (totalPage == 0 || (page - 1 < totalPage)) {
            Logger.e(tag, "获取第" + page + "页的数据");
            // A refresh discards all stored pages and resets both counters before the request, so
            // the new first page lands at index 0 of an empty pageList.
            if (refresh) {
                Logger.e(tag, "刷新首页");
                pageList.clear();
                currentPage = 1;
                totalPage = 0;
            }
            requestPage(page);
        } else {
            handler.sendEmptyMessageDelayed(6, 500);
        }
    }

    private void requestPage(final int page) {
        // The request runs off the main thread, and its results reach the UI only through handler
        // messages.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> args = new HashMap<>();
                    args.put("plat", ApiConfig.PLATFORM_TAG);
                    args.put("_ts", String.valueOf(System.currentTimeMillis()));
                    args.put("spid", ApiConfig.getChannelId(activity.getApplicationContext()));
                    args.put("page", String.valueOf(page));
                    args.put("type", typeKey);
                    // The _sign value is computed from the same argument map that builds the query
                    // string, so any new parameter must go into args before both calls.
                    String url = ApiConfig.buildApiUrl(ApiConfig.PATH_GET_FUZHU_TYPE) + NetUtil.buildQuery(args, null) +
                            "&_sign=" + NetUtil.signParams(args, ApiConfig.ENCRYPT_KEY, "#");
                    Logger.e(tag, "get fuzhu type url=" + url);

                    String result = NetUtil.decodeResponse(NetUtil.httpGet(url));
                    Logger.e(tag, "get fuzhu type data:" + result);

                    if (result != null) {
                        JSONObject json = new JSONObject(result);
                        String code = json.getString("code");
                        if ("200".equals(code)) {
                            JSONObject data = JsonUtils.getJSONObject("data", json);
                            int allPages = JsonUtils.getInt("all_page", data);
                            // Negative all_page values leave the previous totalPage in place.
                            if (allPages >= 0) {
                                totalPage = allPages;
                            }

                            List<FuZhuApp> pageItems = new ArrayList<>();
                            parseItems(JsonUtils.getJSONArray("data", data), pageItems);
                            if (pageItems.size() > 0) {
                                // List.add at index page - 1 throws IndexOutOfBoundsException when
                                // that index is past the end, for example page 3 while only page 1
                                // is stored; the exception is caught below and the generic error
                                // message is sent.
                                pageList.add(page - 1, pageItems);
                                currentPage += 1;
                            }

                            // Page 1 goes to message 5, which also decides the empty view and
                            // load-more state; later pages go to message 4, which only rebuilds
                            // and redraws.
                            if (page == 1) {
                                handler.sendEmptyMessage(5);
                            } else {
                                handler.sendEmptyMessage(4);
                            }
                        } else {
                            // A non-200 code shows the server's msg text as a toast, then the code
                            // is handed to UserInfo.promptLogin.
                            Message msg = handler.obtainMessage();
                            msg.what = LOAD_ERROR_WHAT;
                            msg.obj = JsonUtils.getString("msg", json);
                            handler.sendMessage(msg);

                            UserInfo.promptLogin(activity, code);
                        }

                        // Returning here skips the generic error below, which is sent only when
                        // the decoded response is null or an exception was thrown.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(LOAD_ERROR_WHAT);
            }
        }).start();
    }

    private void readArguments() {
        try {
            Bundle args = getArguments();

            // With no arguments bundle, getArguments returns null, the exception is caught, and
            // typeKey stays "" and ranking stays false.
            typeKey = args.getString(fuzhuTypeKey);
            Logger.e(tag, "fuzhu typeKey = " + typeKey);

            ranking = args.getBoolean(isRankingKey);
            Logger.e(tag, "fuzhu isRanking = " + ranking);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws the download progress of one item by id in whichever of the two adapters initView
     * created; any other adapter type is ignored.
     */
    public void refreshItem(long id) {
        try {
            if (adapter != null) {
                if (adapter instanceof HotRankingAdapter) {
                    ((HotRankingAdapter) adapter).refreshProgress(id);
                } else if (adapter instanceof GameListAdapter) {
                    ((GameListAdapter) adapter).refreshProgress(id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * EventBus delivers this on the main thread. Every app whose updateScore accepts the key and
     * value is changed, and the list is redrawn once if any of them was.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onScoreUpdated(KeyValuePair kv) {
        if (kv != null && dataList != null) {
            boolean isUpdated = false;
            for (int i = 0; i < dataList.size(); i++) {
                FuZhuApp game = dataList.get(i);
                if (game != null && game.updateScore(kv.key, kv.value)) {
                    Logger.e(tag, "评分更新成功");
                    isUpdated = true;
                }
            }

            if (isUpdated && adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

        // The handler must exist before onCreateView starts a request, since both the worker
        // thread and loadPage post to it.
        createHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_hot_fuzhu_layout, container, false);

        readArguments();

        // Registration here is matched by unregistering in onDestroyView, and the isRegistered
        // checks avoid registering twice when the view is recreated.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        initView();
        showLoading();
        // Loads page 1 as a refresh, so a recreated view starts from an empty pageList and an
        // unknown page count.
        loadPage(1, true);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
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
        updateDownloadState();
    }

}
