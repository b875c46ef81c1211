/*
 * Shows the list of posts that replied to the user, loaded page by page from a signed HTTP GET.
 * Pull-to-refresh, load-more and the retry button all call requestPage, which checks the network
 * and the page bounds and then starts fetchPageFromNet on a background thread. That thread parses
 * the JSON and posts one message to the handler. The handler runs on the main thread, stores each
 * page in pageList at index currentPage, flattens the pages into replyList, which the adapter
 * reads, and switches between the list, the empty view and the fail view. The handler is built in
 * onAttach, so it exists before onCreateView sends the first request.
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
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.tiezi.adapter.ReplyMeAdapter;
import com.pelvevik.autorun.tiezi.config.ConstValue2;
import com.pelvevik.autorun.tiezi.model.PostInfo;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorun.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * 展示回复我的帖子列表
 */
public class ReplyMeFragment extends Fragment implements View.OnClickListener {
    /**
     * Used as the log tag and also passed to PostInfo.fromJson when each reply item is parsed.
     */
    private final static String TAG = ReplyMeFragment.class.getSimpleName();

    /**
     * Set in onAttach and used for network checks, toasts, the adapter and the login check when
     * the server returns a code other than 200.
     */
    private Activity activity;
    private View rootView;
    private PullToRefreshListView listView;
    /**
     * Built over the replyList instance itself, so flattenPageList must refill that same list
     * rather than assign a new one, or the adapter would keep showing stale rows.
     */
    private ReplyMeAdapter adapter;
    //回复我的列表的数据
    private List<PostInfo> replyList = new ArrayList<>();
    //回复我的对应的帖子页码管理列表，与replylist联合完成功能
    private List<List<PostInfo>> pageList = new ArrayList<List<PostInfo>>();
    /**
     * Counts the pages already stored, so it is also the index of the next page to request; after
     * pages 0 and 1 arrive it is 2, and load-more asks the server for p=2.
     */
    private int currentPage = 0;
    private CommonLoadAnimView loadView;
    /**
     * Read from "pages" in each successful response; 0 means not yet known, and every end-of-data
     * check skips itself in that case.
     */
    private int totalPages = 0;

    private ImageView goTopView;
    /**
     * Set true only in onCreateView and only read by the log line in onResume.
     */
    private boolean firstOpened = false;

    /**
     * The background thread sends MSG_LOAD_FAILED, MSG_REFRESH_FIRST_PAGE, MSG_APPEND_PAGE and
     * MSG_SHOW_EMPTY; the handler sends MSG_SHOW_NO_NETWORK, MSG_LOAD_ERROR and MSG_NO_MORE_DATA
     * to itself.
     */
    private static final int MSG_LOAD_FAILED = 110;
    private static final int MSG_SHOW_NO_NETWORK = 111;
    private static final int MSG_LOAD_ERROR = 112;
    private static final int MSG_APPEND_PAGE = 113;
    private static final int MSG_REFRESH_FIRST_PAGE = 114;
    private static final int MSG_NO_MORE_DATA = 115;
    private static final int MSG_REFRESH_DATA = 116;
    private static final int MSG_SHOW_EMPTY = 117;

    /**
     * Created with the no-argument Handler constructor in onAttach, so it is bound to the looper
     * of the thread that attaches the fragment, and every view change below runs there.
     */
    private Handler handler;

    /**
     * Rebuilds replyList by clearing it and appending each page in index order, so pages of 10 and
     * 4 posts give 14 rows; it must be followed by notifyDataSetChanged because the adapter shares
     * this list.
     */
    private void flattenPageList() {
        try {
            if (pageList != null) {
                Logger.e(TAG, "changeToList 清空pageList.size(): " + pageList.size());
                if (replyList.size() > 0) {
                    replyList.clear();
                }

                int pageSize = pageList.size();
                for (int curpage = 0; curpage < pageSize; curpage++) {
                    List<PostInfo> pageLi = pageList.get(curpage);
                    replyList.addAll(pageLi);
                }
                Logger.e(TAG, "changeToList replyList.size: " + replyList.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * 页面重置
     */
    private void initViewState() {

    }

    /***
     * 分页请求数据。
     * @param curpage 请求页码
     * @param isRefresh 是否刷新
     */
    private void requestPage(int curpage, boolean isRefresh) {
        // Exceptions, including a null activity before onAttach, are caught here, and then no
        // message is posted and the footer state is left unchanged.
        try {
            // With no network, this skips the request and posts MSG_LOAD_FAILED, which shows the
            // full-page fail view on page 0 and only a footer reset on later pages.
            if (!NetUtil.isNetworkAvailable(activity.getApplicationContext())) {
                handler.sendEmptyMessage(MSG_LOAD_FAILED);
                return;
            }
            // With totalPages 3 the valid pages are 0 to 2, so a load-more for page 3 sends no
            // request and posts MSG_NO_MORE_DATA after 1500 ms.
            if (totalPages != 0 && curpage >= totalPages) {
                //没有更多数据了
                handler.sendEmptyMessageDelayed(MSG_NO_MORE_DATA, 1500);
                return;
            }
            Logger.e(TAG, "获取第" + currentPage + "页的数据 curpage: " + curpage + " isRefresh: " + isRefresh);
            // On refresh the passed page is ignored and page 0 is fetched; pageList is cleared
            // now, but replyList keeps its old rows until a handler message flattens the pages
            // again.
            int page = curpage;
            if (isRefresh) {
                //刷新时从第一页重新请求
                page = currentPage = 0;
                pageList.clear();
            }
            //网络请求耗时，另起线程。
            fetchPageFromNet(page);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * 获取额外的page页的数据。注意异步
     * @param curPage 页数
     */
    private void fetchPageFromNet(int curPage) {
        // Runs off the main thread but writes totalPages, which the handler reads on the main
        // thread; the handler stores the page and counts it. Every path ends by posting exactly one
        // message to the handler.
        new Thread() {
            @Override
            public void run() {
                try {
                    Map<String, String> param = new HashMap<String, String>();
                    // The same map feeds both the query string and the signature, so every
                    // parameter sent is also signed; _sign is appended after the built query,
                    // outside the map.
                    param.put("token", ApiConfig.getCurrentTermToken());
                    param.put("_ts", String.valueOf(System.currentTimeMillis()));
                    param.put("p", String.valueOf(curPage));
                    String ru = ConstValue2.withMeUrl + NetUtil.buildQuery(param, null);
                    ru = ru + "&_sign=" + NetUtil.signParams(param, ConstValue2.signKey, "#");
                    Logger.e(TAG, "get reply me url=" + ConstValue2.withMeUrl);
                    // A null decoded body skips all parsing and falls through to MSG_LOAD_FAILED
                    // below.
                    String s = NetUtil.decodeResponse(NetUtil.httpGet(ru));
                    Logger.e(TAG, "get reply me data=" + s);
                    if (s != null) {
                        JSONObject der = new JSONObject(s);
                        String code = JsonUtils.getString("code", der);
                        // Any other code goes to UserInfo.loginIfNeeded and then also ends in
                        // MSG_LOAD_FAILED.
                        if ("200".equals(code)) {
                            //获取数据成功
                            List<PostInfo> list = parseReplyList(der, curPage == 0 ? true : false);
                            if (list != null && list.size() > 0) {
                                //刷新一次ui
                                Logger.e(TAG, "网络获取数据每一页 list.size()： " + list.size() + " page: " + currentPage + " curpage: " + curPage + " pageList: " + pageList.size());
                                // arg1 carries the requested page number so that the handler can
                                // compare it with currentPage before storing the page.
                                if (curPage == 0) {
                                    //第一页数据，刷新
                                    handler.obtainMessage(MSG_REFRESH_FIRST_PAGE, curPage, 0, list).sendToTarget();
                                } else {
                                    //非第一页数据，刷新页脚
                                    handler.obtainMessage(MSG_APPEND_PAGE, curPage, 0, list).sendToTarget();
                                }
                                Logger.e(TAG, "网络获取数据 page： " + currentPage + " curpage: " + curPage);
                                return;
                            } else {
                                // An empty result for a later page is not treated as "no more
                                // data". It falls through to MSG_LOAD_FAILED, which shows the
                                // footer error because currentPage is above 0.
                                if (curPage == 0) {
                                    //数据为null，表示没有数据，显示没有数据默认页面
                                    handler.sendEmptyMessage(MSG_SHOW_EMPTY);
                                    return;
                                }
                            }
                        } else {
                            // Runs on this background thread with the activity and the server
                            // code.
                            UserInfo.loginIfNeeded(activity, code, true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //加载数据失败
                handler.sendEmptyMessage(MSG_LOAD_FAILED);
            }
        }.start();
    }

    /**
     * Any exception while building the handler is only printed, which leaves handler null for
     * every later request.
     */
    private void initHandler() {
        try {
            handler = new Handler() {
                // Each case catches its own exceptions through the surrounding try, so one failed
                // view update does not stop later messages.
                @Override
                public void handleMessage(Message msg) {
                    try {
                        switch (msg.what) {
                            case MSG_REFRESH_FIRST_PAGE:
                                //网络获取数据刷新
                                Logger.e(TAG, "网络获取第一页数据刷新");
                                // A page that is not the next one (asked for twice, or a load-more
                                // answered after a refresh cleared the pages) is dropped. The page
                                // lands at index currentPage, which equals the number of pages
                                // stored; then the current page goes up by one.
                                if (msg.arg1 != currentPage) {
                                    break;
                                }
                                // Inserting at currentPage is an append, because currentPage
                                // always equals pageList.size() when this check passes.
                                pageList.add(currentPage++, (List<PostInfo>) msg.obj);
                                // Clears a fail view left by an earlier failed first-page load
                                // before the list is shown again.
                                loadView.hideFailView();
                                listView.setLoadMoreEnd(false);
                                listView.finishRefresh(false);
                                listView.setVisibility(View.VISIBLE);
                                flattenPageList();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                listView.finishRefresh(true);
                                // With totalPages 1, the first page raises currentPage to 1, and 1
                                // >= 1 marks the list as ended right away.
                                if (totalPages != 0 && currentPage >= totalPages) {
                                    handler.sendEmptyMessage(MSG_NO_MORE_DATA);
                                }
                                break;
                            // Resets the footer flag first and then sets it, so the footer ends in
                            // the no-more-data state whatever it showed before.
                            case MSG_NO_MORE_DATA:
                                //显示没有更多数据
                                listView.setLoadMoreEnd(false);
                                listView.finishRefresh(false);
                                listView.setLoadMoreEnd(true);
                                break;
                            case MSG_APPEND_PAGE:
                                //网络获取数据刷新
                                Logger.e(TAG, "网络获取非第一页数据刷新");
                                if (msg.arg1 != currentPage) {
                                    break;
                                }
                                // Same guard and append as the first-page case, but the list
                                // visibility and the fail view are left as they were.
                                pageList.add(currentPage++, (List<PostInfo>) msg.obj);
                                listView.setLoadMoreEnd(false);
                                listView.finishRefresh(false);
                                flattenPageList();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                if (totalPages != 0 && currentPage >= totalPages) {
                                    handler.sendEmptyMessage(MSG_NO_MORE_DATA);
                                }
                                break;

                            //加载完成
                            case MSG_LOAD_FAILED:
                                // The choice uses currentPage, not the page that failed; during a
                                // refresh currentPage is already 0, so a failed refresh shows the
                                // full-page fail view even if rows were on screen.
                                stopLoading();
                                listView.setLoadMoreEnd(false);
                                listView.finishRefresh(false);
                                if (currentPage == 0) {
                                    //如果是第一页请求
                                    handler.sendEmptyMessage(MSG_SHOW_NO_NETWORK);
                                } else {
                                    //不是第一页请求，则在页脚出现错误信息
                                    handler.sendEmptyMessage(MSG_LOAD_ERROR);
                                }
                                break;
                            // Also reached for server errors and parse failures, so the toast is
                            // shown only when the network is really down, while the fail view with
                            // its retry button is shown in every case.
                            case MSG_SHOW_NO_NETWORK:
                                //第一页，出现没有网络
                                showNoNetworkView();
                                listView.setLoadMoreEnd(false);
                                listView.finishRefresh(false);
                                listView.setVisibility(View.GONE);
                                if (!NetUtil.isNetworkAvailable(activity.getApplicationContext())) {
                                    Toast.makeText(activity.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                                }
                                break;
                            // Leaves the rows already loaded visible and only resets the footer,
                            // so the next load-more retries the same page.
                            case MSG_LOAD_ERROR:
                                listView.setLoadMoreEnd(false);
                                listView.finishRefresh(false);
                                if (!NetUtil.isNetworkAvailable(activity.getApplicationContext())) {
                                    Toast.makeText(activity.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case MSG_REFRESH_DATA:
                                //网络获取数据刷新
                                flattenPageList();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                break;
                            // After a refresh pageList is empty, so flattening here also removes
                            // the previously shown rows from the list.
                            case MSG_SHOW_EMPTY:
                                //数据为null，表示没有数据，显示没有数据默认页面
                                //显示加载默认页面,第一页初次请求。
                                loadView.showDefaultEmpty();
                                listView.setLoadMoreEnd(false);
                                listView.finishRefresh(false);
                                listView.setVisibility(View.VISIBLE);
                                flattenPageList();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                listView.finishRefresh(true);
                                break;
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

    /**
     * Must run before startLoading and requestPage in onCreateView, because both use loadView and
     * listView.
     */
    private void initViews() {
        try {
            loadView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
            // Retry always asks for page 0 as a refresh, whatever currentPage holds.
            loadView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.e(TAG, "附近分享加载失败重新加载");
                    loadView.hideFailView();
                    startLoading();
                    //请求第一页数据
                    requestPage(currentPage, true);
                }
            });
            listView = (PullToRefreshListView) rootView.findViewById(R.id.listView);
            adapter = new ReplyMeAdapter(activity, replyList);
            listView.setAdapter(adapter);
            // Keeps the list from taking focus.
            listView.setFocusable(false);

            //回到顶部按钮初始化
            goTopView = (ImageView) rootView.findViewById(R.id.goTop);
            goTopView.setOnClickListener(this);
            //设置下拉刷新监听
            listView.setRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Logger.e(TAG, "下拉刷新");
                    //请求第一页数据
                    requestPage(currentPage, true);
                }
            });
            //设置加载更多监听
            listView.setLoadMoreListener(new PullToRefreshListView.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    Logger.e(TAG, "上拉加载数据");
                    //请求下一页数据
                    requestPage(currentPage, false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Hides the list so that only the fail view, with its retry button, is visible.
     */
    private void showNoNetworkView() {
        if (loadView != null) {
            listView.setVisibility(View.GONE);
            loadView.showFailView();
        }
    }

    /**
     * Returns null for a null body or on any parse exception, and an empty list when the code is
     * not 200 or "data" is missing; the caller treats null and empty alike. As a side effect it
     * updates totalPages.
     */
    private List<PostInfo> parseReplyList(JSONObject body, boolean isNotify) {
        if (body != null) {
            try {
                List<PostInfo> list = new ArrayList<PostInfo>();
                String code = JsonUtils.getString("code", body);
                if ("200".equals(code)) {
                    JSONObject ret = JsonUtils.getJSONObject("ret", body);
                    int count = JsonUtils.getInt("count", ret);
                    totalPages = JsonUtils.getInt("pages", ret);
                    Logger.e(TAG, "getReplyMeListFromNet count:" + count + " totalPageNum: " + totalPages);
                    JSONArray array = JsonUtils.getJSONArray("data", ret);
                    // A missing "data" array gives an empty page because of the null check inside
                    // the loop condition.
                    for (int i = 0; array != null && i < array.length(); i++) {
                        // An element that is not a JSONObject makes this cast throw, and the whole
                        // page is then returned as null instead of skipping that element.
                        JSONObject object = (JSONObject) array.opt(i);
                        PostInfo info = PostInfo.fromJson(TAG, object);
                        // Items that PostInfo.fromJson cannot build are dropped, so a page can
                        // hold fewer posts than the server sent.
                        if (info != null) {
                            list.add(info);
                        }
                    }
                }
                return list;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /***
     * 开始加载数据,显示加载动画
     */
    public void startLoading() {
        // Has no effect until initViews has assigned loadView.
        if (loadView != null) {
            loadView.showLoading();
        }
    }

    /**
     * Called by the handler on every load failure, so the animation ends before the fail view or
     * the footer error is shown.
     */
    public void stopLoading() {
        if (loadView != null) {
            loadView.stopLoading();
        }
    }

    /**
     * Stores the activity and builds the handler before onCreateView runs, so the first request
     * already has a handler to post to.
     */
    @Override
    public void onAttach(Activity activity) {//可以获得所在的activity
        super.onAttach(activity);
        this.activity = activity;
        initHandler();
    }

    /**
     * Only the go-to-top button is handled; setSelection(0) jumps the list to its first row.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.goTop:
                    //回到列表顶部
                    if (listView != null) {
                        listView.setSelection(0);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each time the view is created it shows the loading animation and requests page 0 as a
     * refresh, so pageList and currentPage are rebuilt from the server.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_my_tiezi_layout, container, false);
        firstOpened = true;
        initViewState();
        initViews();
        startLoading();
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

    /**
     * Only logs the firstOpened flag; resuming does not reload any data.
     */
    @Override
    public void onResume() {
        try {
            Logger.e(TAG, "ReplyMeFragment onResume isOpenFirst=" + firstOpened);
            super.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        Logger.e(TAG, "onStop");
        super.onStop();
    }
}
