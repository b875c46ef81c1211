/*
 * Shows a paged list of community posts filtered by a server-supplied label, with a label bar in
 * the list header. onAttach builds the Handler first, and onCreateView then sets up the views and
 * calls loadLabels. Network work runs on plain threads, which report back through that Handler. A
 * label load leads the Handler to select the first label and call loadPage, and fetchTieZiPage
 * later posts a PostPage that storePage files into pageList and flattenPages copies into
 * adapterData for NearbyAdapter. The paging state (pageIndex, totalPages, currentLabel) is shared
 * by the loaders and the Handler, and onResume uses it to push back counts and re-request after
 * sending a post.
 */
package com.pelvevik.autorun.tiezi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.LoginActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.tiezi.adapter.NearbyAdapter;
import com.pelvevik.autorun.tiezi.config.ConstValue2;
import com.pelvevik.autorun.tiezi.model.ItemInfo;
import com.pelvevik.autorun.tiezi.model.PostInfo2;
import com.pelvevik.autorun.tiezi.model.PostPage;
import com.pelvevik.autorun.tiezi.model.ThreadInfo;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorun.view.FlowLayout;
import com.pelvevik.autorun.view.LoadMoreListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener only for the go-top button; onClick acts on the goTop id alone.
 */
public class SheQuFragment extends Fragment  implements View.OnClickListener {
    private static final String TAG = SheQuFragment.class.getSimpleName();

    /**
     * Stored pages in request order; a page's number equals its index, which storePage relies on
     * when inserting.
     */
    private List<PostPage> pageList = new ArrayList<PostPage>();
    /**
     * The same list instance is handed to NearbyAdapter, so flattenPages refills it in place and
     * never assigns a new list.
     */
    private List<PostInfo2> adapterData = new ArrayList<PostInfo2>();

    ///默认一开始的页码是0
    private int pageIndex = 0;
    /**
     * Written by parseTieZiList on the worker thread from each reply's "pages" value.
     */
    private int totalPages = 0;

    private NearbyAdapter adapter;

    /**
     * Handler codes for paging results; MSG_LOAD_FAILED is re-dispatched as MSG_FIRST_PAGE_FAILED
     * or MSG_LOAD_FAILED_PAGE depending on pageIndex.
     */
    private static final int MSG_LOAD_FAILED = 110;
    private static final int MSG_FIRST_PAGE_FAILED = 111;
    private static final int MSG_LOAD_FAILED_PAGE = 112;
    private static final int MSG_LOAD_MORE_PAGE = 113;
    private static final int MSG_REFRESH_DONE = 114;
    private static final int MSG_NO_MORE_PAGES = 115;
    private static final int MSG_UPDATE_ADAPTER = 116;
    private static final int MSG_SHOW_EMPTY = 117;


    /**
     * adInfo and adShowPos are filled only while parsing page 0. adShowPos stays -1 when the reply
     * has no adver_pos. Both are passed to adapter.setAd after a refresh or an empty first page.
     */
    private ItemInfo adInfo = null;
    private int adShowPos = -1;
    ///可适配数据的ListView
    private LoadMoreListView listView;

    /**
     * Created in onAttach with the no-argument constructor, so it runs on the main thread's looper
     * and worker threads can post UI work through it.
     */
    private Handler handler;

    private Activity activity;
    /**
     * Label results use their own 201/202 codes, handled by the same Handler.
     */
    private final int MSG_LABELS_FAILED = 201;
    private final int MSG_LABELS_LOADED = 202;
    /**
     * Set in onCreateView and cleared at the end of onResume, so the count sync and pending
     * refresh skip the first resume after the view is built.
     */
    private boolean isFirstOpen = false;
    private View rootView;

    private TextView titleView;
    private ImageView sendButton;
    private ImageView myPostsButton;

    private View headerView;
    private View bannerView;
    private FlowLayout labelLayout;

    private CommonLoadAnimView loadAnimView;
    private ImageView goTopButton;

    private boolean isHidden = true;
    /**
     * Replaced as a whole on MSG_LABELS_LOADED; its order matches the FlowLayout item positions
     * used in the click listener.
     */
    private List<ThreadInfo> labels = new ArrayList<ThreadInfo>();

    /**
     * Label whose tid is sent with post requests; replies for any other tid are dropped, and
     * NearbyAdapter reads it through AdProvider.
     */
    private ThreadInfo currentLabel = null;

    /**
     * Set just before SendTieZiActivity is launched, so the next onResume forces a reload of the
     * current label.
     */
    private boolean needRefreshOnResume = false;

    /**
     * The Handler must exist before onCreateView, because loadLabels can send to it at once when
     * there is no network.
     */
    @Override
    public void onAttach(Activity activi) {
        super.onAttach(activi);
        this.activity = activi;
        initHandler();
    }


    /**
     * Header views come first because label messages toggle sendButton and myPostsButton.
     * initListView must set loadAnimView before loadLabels calls showLoading.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_shequ_layout, container, false);
        isFirstOpen = true;
        initHeaderViews();
        initListView();
        loadLabels();
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        isHidden = hidden;
    }

    public void onResume() {
        try {
            Logger.e(TAG,"radarPersonFragment onResume isOpenFirst=" + isFirstOpen);
            super.onResume();
            if (!isFirstOpen) {
                ///如果不是第一次打开，判断是不是帖子点赞发生变化了
                Logger.e(TAG, "OnResume ConstValue.detailFileMid: " + ConstValue2.detailFileMid + " ConstValue.zanNum: " + ConstValue2.detailZanNum + " ConstValue.commentNum: " + ConstValue2.detailCommentNum);
                try {
                    // The entries in adapterData are the same objects held in the pages' post
                    // lists (addAll copies references), so editing the match also edits pageList.
                    // The MSG_UPDATE_ADAPTER re-flatten therefore keeps the new counts. Only the
                    // first post whose mid matches is updated.
                    if (!TextUtils.isEmpty(ConstValue2.detailFileMid) && adapterData != null && adapterData.size() > 0) {
                        for (int i = 0; i < adapterData.size(); i++) {
                            PostInfo2 tiezi = adapterData.get(i);
                            if (tiezi != null && ConstValue2.detailFileMid.equals(tiezi.mid)) {
                                tiezi.zanNum = ConstValue2.detailZanNum;
                                tiezi.plNum = ConstValue2.detailCommentNum;
                                handler.sendEmptyMessage(MSG_UPDATE_ADAPTER);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // forceRequest is needed because the label itself has not changed, and without it
                // startLabelFilter would skip the request.
                if (needRefreshOnResume && currentLabel != null) {
                    startLabelFilter(currentLabel,true);
                }
                // Cleared even when no refresh ran, such as when currentLabel is null.
                needRefreshOnResume = false;
            }
            isFirstOpen = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPause() {
        super.onPause();
    }

    public void onStop() {
        Logger.e(TAG,"onStop");
        super.onStop();
    }
    /**
     * 将PostPage集合中的数据转为一级的List集合
     */
    private void flattenPages() {
        try {
            if (adapterData != null) {
                if (adapterData.size() > 0) {
                    Logger.e(TAG, "changeToList 清空nearbyAdapterData.size(): " + adapterData.size());
                    adapterData.clear();
                }
                int pageListSize = pageList.size();
                Logger.e(TAG, "changeToList nearbypageList size: " + pageListSize);
                for (int i = 0; i < pageListSize; i++) {
                    List<PostInfo2> pages = pageList.get(i).posts;
                    adapterData.addAll(pages);
                }
                Logger.e(TAG, "changeToList nearbyAdapterData.size: " + adapterData.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a signed GET: token and a millisecond timestamp go into the query, and _sign is
     * computed over the same map with ConstValue2.signKey and "#". Because _ts changes each call,
     * every request carries a different signature.
     */
    private void loadLabels() {
        Logger.e(TAG, "get label");
        if (!NetUtil.isNetworkAvailable(activity)) {
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            // No network goes straight to the label failure message (MSG_LABELS_FAILED), which
            // shows the fail view and hides the header buttons.
            handler.sendEmptyMessage(MSG_LABELS_FAILED);
            return;
        }
        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.e(TAG, "tiezi loginSucc=" + true);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", ApiConfig.getCurrentTermToken());
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));
                    String strurl = ConstValue2.allTagUrl + NetUtil.buildQuery(params, null) + "&_sign=" + NetUtil.signParams(params, ConstValue2.signKey, "#");
                    // 请求地址带有token，日志中只输出接口地址
                    Logger.e(TAG, "get label url=" + ConstValue2.allTagUrl);
                    String dataStr = NetUtil.decodeResponse(NetUtil.httpGet(strurl));
                    Logger.e(TAG, "get label data=" + dataStr);
                    // A null body falls through to the MSG_LABELS_FAILED after the try block.
                    if (dataStr != null) {
                        JSONObject jsonObject = new JSONObject(dataStr);
                        String code = JsonUtils.getString("code", jsonObject);

                        // The code is compared as text, so a reply whose code is missing or
                        // numeric-looking but different counts as failure.
                        if ("200".equals(code)) {
                            JSONArray jarray = JsonUtils.getJSONArray("ret", jsonObject);
                            List<ThreadInfo> newLabels = new ArrayList<ThreadInfo>();
                            if (jarray != null) {
                                for (int i = 0; i < jarray.length(); i++) {
                                    // Items that parse to null are skipped. An empty result is
                                    // still sent as MSG_LABELS_LOADED, and the Handler then shows
                                    // the default empty view.
                                    ThreadInfo item = ThreadInfo.parseFromJson(jarray.optJSONObject(i));
                                    if (item != null) {
                                        newLabels.add(item);
                                    }
                                }
                            }
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_LABELS_LOADED;
                            msg.obj = newLabels;
                            handler.sendMessage(msg);
                            return;
                        } else {
                            // A missing "msg" throws here and ends in the plain
                            // MSG_LABELS_FAILED below, skipping the loginIfNeeded call.
                            String msgg = jsonObject.getString("msg");
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_LABELS_FAILED;
                            msg.obj = msgg;
                            handler.sendMessage(msg);
                            // Called after the failure message is queued, passing the server code
                            // on.
                            UserInfo.loginIfNeeded(activity, code, true);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e(TAG, "get label exception");
                }
                // Reached on a null body or any exception thrown above.
                handler.sendEmptyMessage(MSG_LABELS_FAILED);
            }
        }).start();
    }

    /**
     * 加载列表下一页数据curpage表示页数
     * @param curpage
     * @param isRefresh
     */
    private void loadPage(int curpage, boolean isRefresh,String tag) {
        // curpage is ignored when isRefresh is true: pageIndex is reset, stored pages are dropped
        // and page 0 is fetched. adapterData keeps the old posts until a reply is flattened.
        try {
            if (!NetUtil.isNetworkAvailable(activity.getApplicationContext())) {
                ///如果网络不可用直接发送MSG_LOAD_FAILED消息
                handler.sendEmptyMessage(MSG_LOAD_FAILED);
                return;
            }

            //这里判断是否全部加载完了数据服务端返回给最后一页数据
            if (totalPages != 0 && curpage >= totalPages) {
                // totalPages stays 0 until a reply reports it, so this end check only applies
                // after the first page. Past the last page no request is made, and MSG_NO_MORE_PAGES
                // follows after 1500 ms.
                handler.sendEmptyMessageDelayed(MSG_NO_MORE_PAGES, 1500);
                return;
            }
            Logger.e("radar", "获取第" + pageIndex + "页的数据 curpage: " + curpage + " isRefresh: " + isRefresh);
            if (isRefresh) {
                ///如果是刷新
                pageIndex = 0;
                ///清空所有数据
                pageList.clear();
                curpage = pageIndex;
            }
            ///请求数据
            fetchTieZiPage(curpage, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }




    /**
     * Pages are counted from 0 here but sent from 1, so page 0 goes out as p=1. The tag is wrapped
     * in a JSON array, so tag t becomes ["t"] in the query.
     */
    private void fetchTieZiPage(final int page,final String tag) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Decides whether the result is a refresh or an appended page, and whether ads
                    // are read.
                    boolean isfirst = page == 0;
                    JSONArray jarray = new JSONArray();
                    jarray.put(tag);
                    String strurl = ConstValue2.citySearchUrl + "p=" + (page+1) + "&plat=" + ApiConfig.PLATFORM_TAG + "&spid=" + ApiConfig.getChannelId(activity.getApplicationContext()) + "&tag=" + jarray.toString();
                    Logger.e(TAG, "getTieZiListFromNet strurl:" + strurl);
                    String dataStr = NetUtil.decodeResponse(NetUtil.httpGet(strurl));
                    Logger.e(TAG, "getTieZiListFromNet dataStr： " + dataStr);

                    // currentLabel is read after the reply arrives. If the user switched labels
                    // meanwhile, the reply is dropped without any message, leaving the loading
                    // state to the newer request.
                    if (currentLabel != null && !currentLabel.tid.equals(tag)) {
                        ///不正确数据不处理
                        Logger.e(TAG, "当前数据与页面筛选条件不对，不处理");
                        return;
                    } else {
                        if (dataStr != null) {
                            JSONObject jsonObject = new JSONObject(dataStr);
                            String code = JsonUtils.getString("code", jsonObject);

                            if ("200".equals(code)) {
                                List<PostInfo2> list = parseTieZiList(jsonObject, isfirst);
                                // An empty or null list on a later page falls through to
                                // MSG_LOAD_FAILED. Only page 0 gets the empty view.
                                if (list != null && list.size() > 0) {
                                    ///开始封装数据为PostPage模型（pageIndex-->curpage 然后加入列表中）
                                    Logger.e(TAG, "网络获取数据每一页 list.size()： " + list.size() + " page: " + pageIndex + " curpage: " + page + " nearbypageList: " + pageList.size());
                                    PostPage pageData = new PostPage(page, list);
                                    // The handler inserts at index page on the UI thread, so pages
                                    // must arrive in order.
                                    // pageIndex only grows after a successful insert, which keeps
                                    // page equal to pageList.size(). With pages 0 and 1 stored,
                                    // size is 2, and page 2 (sent as p=3) lands at index 2. A
                                    // larger index throws and ends in MSG_LOAD_FAILED.
                                    ///向Handler发送获取数据成功的消息
                                    if (isfirst) {
                                        handler.sendMessage(handler.obtainMessage(MSG_REFRESH_DONE, page, 0, pageData));
                                    } else {
                                        handler.sendMessage(handler.obtainMessage(MSG_LOAD_MORE_PAGE, page, 0, pageData));
                                    }
                                    // The handler advances pageIndex only after the page is stored,
                                    // so it names the next page to request.
                                    Logger.e(TAG, "网络获取数据 page： " + pageIndex + " curpage: " + page);
                                    return;
                                } else if (isfirst){
                                    ///当前页是第一页并且读取到的数据为空
                                    handler.sendEmptyMessage(MSG_SHOW_EMPTY);
                                    return;
                                }
                            } else {
                                // Non-200 codes go to loginIfNeeded and then fall through to
                                // MSG_LOAD_FAILED.
                                UserInfo.loginIfNeeded(activity, code, true);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached on a null body, a non-200 code, an empty later page or any exception.
                handler.sendEmptyMessage(MSG_LOAD_FAILED);
            }
        }.start();
    }

    /**
     * Every view change in this fragment happens in this Handler on the main thread.
     */
    private void initHandler() {
        try {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msgg) {
                    try {
                        switch (msgg.what) {
                            ///标签获取失败
                            case MSG_LABELS_FAILED:
                                // Label failure also hides the go-top, send and my-posts buttons.
                                // MSG_LABELS_LOADED shows them again.
                                showEmptyState();
                                goTopButton.setVisibility(View.INVISIBLE);
                                sendButton.setVisibility(View.INVISIBLE);
                                myPostsButton.setVisibility(View.INVISIBLE);
                                break;
                            ///从第一页重新开始 curpage=0
                            case MSG_REFRESH_DONE:
                                Logger.e(TAG, "网络获取第一页数据刷新");
                                // On failure storePage has already queued MSG_LOAD_FAILED, so the
                                // view is left untouched.
                                if (!storePage(msgg)) {
                                    break;
                                }
                                ///隐藏失败视图
                                loadAnimView.hideFailView();
                                // Resets the footer state so that further load-more calls are
                                // accepted.
                                listView.setLoadMoreEnd(false);
                                listView.setVisibility(View.VISIBLE);
                                ///将pageList中的数据转为adapterData
                                flattenPages();
                                adapter.setAd(adInfo, adShowPos);
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                if (listView != null) {
                                    // The content was replaced from page 0, so the list returns to
                                    // its top.
                                    listView.setSelection(0);
                                }
                                break;
                            ///继续加载下一页 curpage!=0
                            case MSG_LOAD_MORE_PAGE:
                                Logger.e(TAG, "网络获取非第一页数据刷新");
                                // Same failure path as above: the queued MSG_LOAD_FAILED decides
                                // what is shown.
                                if (!storePage(msgg)) {
                                    break;
                                }
                                listView.setLoadMoreEnd(false);
                                ///将pageList中的数据转为adapterData
                                flattenPages();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                break;
                            ///网络获取数据失败
                            case MSG_FIRST_PAGE_FAILED:
                                // A failed first page hides the list entirely and shows the retry
                                // view.
                                showEmptyState();
                                listView.setLoadMoreEnd(false);
                                listView.setVisibility(View.GONE);
                                if (!NetUtil.isNetworkAvailable(activity.getApplicationContext())) {
                                    Toast.makeText(activity.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case MSG_LOAD_FAILED_PAGE:
                                // A failed later page keeps the posts already shown and only
                                // resets the footer.
                                listView.setLoadMoreEnd(false);
                                if (!NetUtil.isNetworkAvailable(activity.getApplicationContext())) {
                                    Toast.makeText(activity.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case MSG_LOAD_FAILED:
                                // pageIndex 0 means nothing is stored for the current request
                                // chain, because a refresh resets it. Example: page 0 stored
                                // (pageIndex 1) and then page 1 fails, which goes to
                                // MSG_LOAD_FAILED_PAGE, so the list stays.
                                hideLoading();
                                listView.setLoadMoreEnd(false);
                                if (pageIndex == 0) {
                                    handler.sendEmptyMessage(MSG_FIRST_PAGE_FAILED);
                                } else {
                                    handler.sendEmptyMessage(MSG_LOAD_FAILED_PAGE);
                                }
                                break;
                            case MSG_NO_MORE_PAGES:
                                ///到最后一页
                                listView.setLoadMoreEnd(false);
                                listView.setLoadMoreEnd(true);
                                break;
                            case MSG_UPDATE_ADAPTER:
                                // Re-flattens so that count changes made in onResume reach the
                                // adapter.
                                flattenPages();
                                if(adapter != null){
                                    adapter.notifyDataSetChanged();
                                }
                                break;
                            ///标签获取成功
                            case MSG_LABELS_LOADED:
                                // The cast is unchecked; loadLabels always sends a List of
                                // ThreadInfo here.
                                labels = (List<ThreadInfo>) msgg.obj;
                                hideLoading();
                                if (labels != null && labels.size() > 0) {
                                    goTopButton.setVisibility(View.VISIBLE);

                                    sendButton.setVisibility(View.VISIBLE);
                                    myPostsButton.setVisibility(View.VISIBLE);


                                    // Descriptions are built in the same order as labels, so the
                                    // pos from FlowLayout indexes labels directly.
                                    List desList = new ArrayList<String>();
                                    for (int i = 0; i < labels.size(); i++) {
                                        ThreadInfo item = labels.get(i);
                                        desList.add(item.tdesc);
                                    }
                                    bannerView.setVisibility(View.VISIBLE);
                                    labelLayout.setItemLayout(R.layout.flowlayout_item_tiezi_label);
                                    labelLayout.setData(desList, new FlowLayout.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(View view, String item, int pos) {
                                            // Positions outside labels are ignored.
                                            if (pos >= 0 && pos < labels.size()) {
                                                ThreadInfo threadInfo = labels.get(pos);
                                                startLabelFilter(threadInfo,false);
                                            }
                                        }
                                    });
                                    labelLayout.setVisibility(View.VISIBLE);
                                    // The first label is selected and requested directly rather
                                    // than through startLabelFilter, so there is no identity
                                    // check. loadPage still checks the network itself.
                                    labelLayout.selectItem(0);
                                    ThreadInfo threadInfo = labels.get(0);
                                    currentLabel = threadInfo;
                                    showLoading();
                                    // pageIndex is passed, but the refresh flag makes loadPage
                                    // fetch page 0 anyway.
                                    loadPage(pageIndex, true,threadInfo.tid);
                                } else {
                                    loadAnimView.showDefaultEmpty();
                                }
                                break;
                            case MSG_SHOW_EMPTY:
                                // Reached when page 0 is empty. The refresh already cleared
                                // pageList, so flattenPages empties adapterData and the list shows
                                // only its header.
                                loadAnimView.showDefaultEmpty();
                                listView.setLoadMoreEnd(false);
                                listView.setVisibility(View.VISIBLE);
                                ///将pageList中的数据转为adapterData
                                flattenPages();
                                adapter.setAd(adInfo, adShowPos);
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                break;
                            default:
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
     * 初始化列表
     */
    private void initListView() {
        try {
            // The header is inflated without a parent and added before setAdapter, which older
            // ListView versions require for header views.
            headerView = LayoutInflater.from(activity).inflate(R.layout.listview_shequ_top_head,null);
            bannerView = headerView.findViewById(R.id.topBanner);
            bannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadarSearchActivity.start(activity);
                }
            });
            labelLayout = (FlowLayout)headerView.findViewById(R.id.topFlowLayout);
            labelLayout.setMultiSelect(true);

            loadAnimView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
            // Retry reloads the current label when labels exist and reloads labels otherwise.
            // currentLabel is set whenever labels is non-empty via MSG_LABELS_LOADED.
            loadAnimView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadAnimView.hideFailView();
                    if (labels != null && labels.size() > 0) {
                        showLoading();
                        loadPage(pageIndex, true,currentLabel.tid);
                        Logger.e(TAG, "附近分享加载失败重新加载");
                    } else {
                        loadLabels();
                    }
                }
            });

            ///初始化ListView，可加载更多的列表视图
            listView = (LoadMoreListView) rootView.findViewById(R.id.nearby_list);
            listView.addHeaderView(headerView);
            // The provider returns the field at call time, so the adapter always sees the label
            // currently selected.
            adapter = new NearbyAdapter(activity, adapterData, new NearbyAdapter.AdProvider() {
                @Override
                public ThreadInfo getCurrentLabel() {
                    return currentLabel;
                }
            });
            listView.setAdapter(adapter);
            goTopButton = (ImageView) rootView.findViewById(R.id.goTop);
            goTopButton.setOnClickListener(this);
            // pageIndex names the next page not yet stored, so each load-more asks for one page
            // past the last stored one.
            listView.setLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    Logger.e(TAG, "上拉加载数据");
                    loadPage(pageIndex, false,currentLabel.tid);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Inserts at arg1, the page number, and then advances pageIndex. It returns false so the
     * caller skips the UI update. The queued MSG_LOAD_FAILED sees pageIndex unchanged, which
     * decides between the full fail view and the footer reset.
     */
    private boolean storePage(Message msgg) {
        try {
            pageList.add(msgg.arg1, (PostPage) msgg.obj);
            pageIndex++;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(MSG_LOAD_FAILED);
            return false;
        }
    }

    /**
     * Despite the name it shows the fail view with its retry listener and hides the list. Nothing
     * happens before loadAnimView is set.
     */
    private void showEmptyState() {
        if(loadAnimView != null){
            listView.setVisibility(View.GONE);
            loadAnimView.showFailView();
        }
    }

    /**
     * Runs on the worker thread and writes totalPages, adShowPos and adInfo as side effects. It
     * returns an empty list when the code is not 200 or count is 0, and null on null input or a
     * parse error.
     */
    private List<PostInfo2> parseTieZiList(JSONObject jsonstr,boolean isfirst) {
        if (jsonstr != null) {
            try {
                List<PostInfo2> datas = new ArrayList<PostInfo2>();
                String code = JsonUtils.getString("code", jsonstr);
                if ("200".equals(code)) {
                    int count = JsonUtils.getInt("count", jsonstr);
                    totalPages = JsonUtils.getInt("pages", jsonstr);

                    Logger.e(TAG, "getTieZiListFromNet count:" + count + " totalPageNum: " + totalPages);
                    if (count > 0) {
                        // "docs" is read as a string and parsed again as a JSON array.
                        JSONArray jarray = new JSONArray(JsonUtils.getString("docs", jsonstr));
                        for (int i = 0; i < jarray.length(); i++) {
                            JSONObject data = (JSONObject) jarray.opt(i);
                            PostInfo2 item = PostInfo2.fromJson(TAG, data);
                            if (item != null) {
                                datas.add(item);
                            }
                        }
                        ///第一页时读取广告位置并随机选取一条广告
                        if (isfirst) {
                            // Ad parsing has its own try block, so a bad ad entry never discards
                            // the posts already parsed.
                            try {
                                adShowPos = JsonUtils.getInt("adver_pos", jsonstr, -1);
                                Logger.e(TAG, "praseStringToList adShowPos=" + adShowPos);
                                JSONArray adlist = JsonUtils.getJSONArray("adver", jsonstr);
                                if (adlist != null && adlist.length() > 0) {
                                    // One ad is drawn uniformly: with three entries, nextInt(3)
                                    // picks index 0, 1 or 2.
                                    adInfo = ItemInfo.fromJson((JSONObject) adlist.opt(new Random().nextInt(adlist.length())));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                return datas;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public void showLoading() {
        if(loadAnimView != null){
            loadAnimView.showLoading();
        }
    }

    public void startLabelFilter(ThreadInfo threadInfo,boolean forceRequest) {
        Logger.e(TAG, "startTieZiFilter refresh=" + forceRequest);
        // Labels are compared by identity, so a different ThreadInfo object with the same tid
        // still counts as a change.
        if (threadInfo != null && (threadInfo != currentLabel || forceRequest)) {
            if (NetUtil.isNetworkAvailable(activity)) {
                pageIndex = 0;
                currentLabel = threadInfo;
                showLoading();
                loadPage(pageIndex, true,threadInfo.tid);
            } else {
                // With no network a forced request, as from onResume, stays silent; only user taps
                // show the toast.
                if (!forceRequest) {
                    Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Logger.e(TAG, "过滤条件没有修改，不重新请求数据");
        }
    }
    public void hideLoading() {
        if(loadAnimView != null){
            loadAnimView.stopLoading();
        }
    }

    private void initHeaderViews() {
        try {
            titleView = (TextView) rootView.findViewById(R.id.fragment_head_title);
            sendButton = (ImageView) rootView.findViewById(R.id.fragment_headImgButton1);
            myPostsButton = (ImageView) rootView.findViewById(R.id.fragment_headImgButton2);
            titleView.setText(R.string.main_menu4);
            sendButton.setImageResource(R.drawable.main_shequ_go_send);
            myPostsButton.setImageResource(R.drawable.main_shequ_go_my_tiezi);
            // Both header buttons send the user to login until ApiConfig reports the current term
            // ready.
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!ApiConfig.isCurrentTermReady()) {
                        LoginActivity.launchLoginWithOptions(activity, false, false, true);
                        return;
                    }
                    // Sending needs the label list, which is passed to the send screen. The flag
                    // is set before the launch so the list reloads on return.
                    if (labels != null && labels.size() > 0) {
                        needRefreshOnResume = true;
                        SendTieZiActivity.launch(activity, labels);
                    }
                }
            });
            myPostsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!ApiConfig.isCurrentTermReady()) {
                        LoginActivity.launchLoginWithOptions(activity, false, false, true);
                        return;
                    }
                    MyTieZiActivity.start(activity);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        try {
            if (view.getId() == R.id.goTop && listView != null) {
                listView.setSelection(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
