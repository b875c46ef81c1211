/*
 * Shows paged search results for one keyword. The search term and type come from the intent,
 * either as a JSON string or as plain extras. Each fetch runs on its own thread, which builds the
 * request URL, parses the JSON reply into PostInfo2 items and posts a PostPage to mHandler. On the
 * main thread the handler stores the page in reslutpageList, flattens all pages into
 * userfileinfoData (the list the adapter shows) and updates the load-more state. mSearchId,
 * mPageIndex and totalPageNum tie the fetch threads to the handler: every message carries the
 * search id it was started under, and mPageIndex decides which page is accepted next.
 */
package com.pelvevik.autorun.tiezi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.BaseSwipeBackActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.tiezi.adapter.VideoListAdapter;
import com.pelvevik.autorun.tiezi.config.ConstValue2;
import com.pelvevik.autorun.tiezi.model.PostInfo2;
import com.pelvevik.autorun.tiezi.model.PostPage;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorun.view.PullToRefreshListView;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search-result screen on a swipe-back base; it is its own click listener for the search button,
 * the clear button, the back bar and the no-result image.
 */
public class SearchResultActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    // 定义跳转类型
    public static final String EXTRA_INTENT_FROM = "intent_from";
    /**
     * Set from the EXTRA_INTENT_FROM flag; when true, "searchstr" is parsed as JSON and the first
     * page does not write a history entry.
     */
    private boolean isFromSDK = false;
    //搜索标题
    private TextView title;
    // 输入框控件
    private EditText edittext;
    /**
     * Runs a new search with the trimmed text of the input box, as the keyboard search action
     * does.
     */
    private ImageButton tv_search;
    //其他控件
    private ImageButton serchClearButton;
    /**
     * Shown only when the first fetch of a search gets no posts; tapping it closes the activity.
     */
    private ImageView searchResultNo;
    /**
     * Hidden until a first page arrives; pull-down is disabled and load-more asks for page
     * mPageIndex.
     */
    private PullToRefreshListView listView;
    /**
     * Shows the loading animation and the fail view; its retry button restarts the search from
     * page 0.
     */
    private CommonLoadAnimView loadView;
    /**
     * Built over userfileinfoData, so that list is emptied and refilled in place by changeToList
     * and never replaced.
     */
    private VideoListAdapter adapter;
    /**
     * Tapping the back bar finishes the activity.
     */
    private RelativeLayout sh_result_back;

    //数据相关
    private List<PostPage> reslutpageList = new ArrayList<PostPage>();
    /**
     * Every post of every stored page, in page order, rebuilt by changeToList after each accepted
     * page.
     */
    private List<PostInfo2> userfileinfoData = new ArrayList<PostInfo2>();
    /**
     * Read by the fetch thread when it builds the URL, and used as the key of the history entry.
     */
    private String keyString;// 搜索词
    /**
     * "native", "pan" and "all" each pick the t parameter of the request; "native" is sent as
     * t=vrld.
     */
    private String searchtype = "all"; // 搜索类型
    /**
     * Writes one history entry per search term under ConstValue2.SEARCH_HISTORY_KEY.
     */
    private SharedPrefsHelper spHelper;//Sp操作

    /**
     * Codes for mHandler messages; arg1 of each one holds the search id it belongs to.
     */
    private static final int MSG_FIRST_PAGE = 0x01;
    private static final int MSG_NEXT_PAGE = 0x02;
    private static final int MSG_SAVE_HISTORY = 0x03;
    private static final int MSG_NET_ERROR = 0x04;
    private static final int MSG_LAST_PAGE = 0x05;
    /**
     * Page indices start at 0 here, while the request's p parameter starts at 1.
     */
    private static final int START_PAGE_INDEX = 0;
    /**
     * Number of pages stored for the current search, which is also the index of the next page to
     * request.
     */
    private int mPageIndex = 0;
    /**
     * Page count from the last successful reply's "pages" field, set on the fetch thread; 0 means
     * not yet known, so search(page, refresh) never stops early.
     */
    private int totalPageNum = 0;
    // Counts searches; each message of a fetch carries the count it was started under, and the
    // handler drops one from an earlier search.
    private int mSearchId = 0;
    /**
     * Created in initHandler during onCreate, so the no-argument Handler binds to the main
     * thread's looper and handleMessage runs there.
     */
    private Handler mHandler;
    private static final String TAG = SearchResultActivity.class.getName();

    /**
     * The order matters: the handler must exist before search() starts a fetch, and keyString must
     * be read before initViews copies it into the title and the input box.
     */
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_search_result);
        spHelper= new SharedPrefsHelper(this);
        // Fetch threads post to mHandler, so it has to be created before the first search.
        initHandler();
        initIntentExtra();//获取搜索词
        initViews();//初始化控件及监听
        // Starts the first fetch at page 0 for the term from the intent.
        search();
    }

    /**
     * 将全部数据转换成集合
     */
    private void changeToList() {
        // Rebuilds the flat list from scratch on every call, so re-running it never duplicates
        // items; for example, stored pages of 10 and 8 posts give 18 items, in page order.
        try {
            if (userfileinfoData != null) {
                if (userfileinfoData.size() > 0) {
                    System.out.println("changeToList 清空userfileinfoData.size(): " + userfileinfoData.size());
                    userfileinfoData.clear();
                }
                int num = reslutpageList.size();
                System.out.println("changeToList reslutpageList size: " + num);
                for (int j = 0; j < num; j++) {
                    PostPage p1 = reslutpageList.get(j);
                    // A page's posts are the list parseResponse built, which is never empty for a
                    // stored page, because fetchPage only sends non-empty lists.
                    List<PostInfo2> pageList = p1.posts;
                    userfileinfoData.addAll(pageList);
                }
                System.out.println("changeToList userfileinfoData: " + userfileinfoData.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取Activity通过Intent传过来的参数
     */
    private void initIntentExtra() {
        // Two intent formats: SDK callers send "searchstr" as a JSON object whose "q" is the term
        // and "t" the type; others send plain "searchstr" and "searchtype" extras. If parsing
        // throws, whatever was set before the failure stays and the rest keeps its default, for
        // example keyString null and searchtype "all".
        try {
            Intent intent = getIntent();
            isFromSDK = intent.getBooleanExtra(EXTRA_INTENT_FROM, false);
            if (isFromSDK) {
                String contenturl = intent.getStringExtra("searchstr");
                JSONObject onejsoninfo = new JSONObject(contenturl);
                String content = onejsoninfo.getString("q");
                this.keyString = content;
                String ftype = onejsoninfo.getString("t");
                searchtype = ftype;
                // "vrld" is mapped to "native", which fetchPage turns back into t=vrld in the URL.
                if ("vrld".equals(searchtype)) {
                    searchtype = "native";
                }
            } else {
                // Either extra may be missing; start() always sets both.
                if (intent.hasExtra("searchstr")) {
                    String content = intent.getStringExtra("searchstr");
                    this.keyString = content;
                }
                if (intent.hasExtra("searchtype")) {
                    String ftype = intent.getStringExtra("searchtype");
                    searchtype = ftype;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 搜索
     */
    private void search() {
        // The loading animation stays on until the handler gets a first page or an empty first
        // result.
        showLoading();

        // A new search always starts again from page 0 with no page count and clears the stored
        // pages.
        mPageIndex = 0;
        totalPageNum = 0;
        // Raising the id makes the handler ignore every message from fetches still running for an
        // earlier term.
        mSearchId++;
        // refresh=true clears the stored pages, but the shown list keeps the old items until the
        // first new page arrives and changeToList runs.
        search(0, true);
    }

    /**
     * 搜索
     */
    private void search(int page, boolean refresh) {
        // Stops once the index reaches a known page count. For example, with totalPageNum 3 a
        // request for page 3 posts MSG_LAST_PAGE instead of fetching. With a count of 0 it always
        // fetches.
        try {
            if (totalPageNum != 0 && page >= totalPageNum) {
                // Posted after 1500 ms and tagged with the current id, so a new search started
                // within the delay makes the handler drop it.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LAST_PAGE, mSearchId, 0), 1500);
            } else {
                System.out.println("搜索结果获取第" + mPageIndex + "页的数据 curpage: " + page + " isRefresh: " + refresh);
                // Load-more passes false so the pages already stored are kept.
                if (refresh) {
                    reslutpageList.clear();
                }
                fetchPage(page);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the handler that applies fetch results on the main thread, where mPageIndex, the
     * lists and the views are changed.
     */
    private void initHandler() {
        try {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        // Drops results, errors and last-page notices from any search other than
                        // the current one.
                        if (msg.arg1 != mSearchId) {
                            return;
                        }
                        switch (msg.what) {
                            // First page: stores it, hides the loading animation, saves history
                            // for non-SDK searches, shows the list and refreshes the adapter.
                            case MSG_FIRST_PAGE: {
                                System.out.println("网络获取第一页数据刷新");
                                PostPage pageinfo = (PostPage) msg.obj;
                                // A page asked for twice is stored once, at its index. mPageIndex
                                // counts loaded pages and is also the index of the next page.
                                if (pageinfo.count != mPageIndex) {
                                    break;
                                }
                                // reslutpageList always holds exactly mPageIndex pages, so
                                // inserting at count appends. For example, if two load-mores both
                                // fetch page 2, the first is stored and mPageIndex becomes 3, and
                                // the second (count 2) is dropped.
                                reslutpageList.add(pageinfo.count, pageinfo);
                                mPageIndex++;
                                hideLoading();
                                // 保存历史记录
                                if (!isFromSDK) {
                                    // Entry text is "<millis>$term$type", for example
                                    // "<millis>$cats$all", stored under the term itself as key.
                                    String userstr = System.currentTimeMillis() + "$" + keyString + "$" + searchtype;
                                    spHelper.putString(keyString, userstr, ConstValue2.SEARCH_HISTORY_KEY);
                                }

                                listView.setVisibility(View.VISIBLE);
                                searchResultNo.setVisibility(View.GONE);

                                // The adapter reads the same list object, so notifyDataSetChanged
                                // is enough to redraw it.
                                changeToList();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }

                                // Marks the end once the loaded pages equal the reported count;
                                // for example, with pages=3 the third page sets mPageIndex to 3
                                // and turns load-more off.
                                if (mPageIndex - START_PAGE_INDEX == totalPageNum) {
                                    listView.setLoadMoreEnd(true);
                                } else {
                                    listView.setLoadMoreEnd(false);
                                }
                                break;
                            }
                            // Later page: the same storing and counting as the first page, without
                            // history, the loading animation or visibility changes.
                            case MSG_NEXT_PAGE: {
                                System.out.println("网络获取非第一页数据刷新");
                                PostPage pageinfo = (PostPage) msg.obj;
                                if (pageinfo.count != mPageIndex) {
                                    break;
                                }
                                reslutpageList.add(pageinfo.count, pageinfo);
                                mPageIndex++;
                                changeToList();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();

                                if (mPageIndex - START_PAGE_INDEX == totalPageNum) {
                                    listView.setLoadMoreEnd(true);
                                } else {
                                    listView.setLoadMoreEnd(false);
                                }
                                break;
                            }
                            case MSG_NET_ERROR: {
                                // Load-more stays enabled so the user can pull again to retry the
                                // page that failed.
                                listView.setLoadMoreEnd(false);

                                // Only when nothing is loaded yet does it show the fail view,
                                // whose retry restarts the search; pages already shown stay
                                // visible after a later error.
                                if (mPageIndex == START_PAGE_INDEX) {
                                    showEmptyView();
                                    searchResultNo.setVisibility(View.GONE);
                                }
                                // The toast appears only when the device has no network; other
                                // failures show just the fail view or nothing.
                                if (!NetUtil.isNetworkAvailable(getApplicationContext()))
                                    Toast.makeText(getApplicationContext(), "网络未开启", Toast.LENGTH_SHORT).show();
                                break;
                            }
                            // Sent when a fetch gets no posts while totalPageNum is 0. It saves
                            // history without checking isFromSDK, hides the loading animation and
                            // shows the no-result image instead of the list.
                            case MSG_SAVE_HISTORY: {
                                // 保存历史记录
                                String userstr = System.currentTimeMillis() + "$" + keyString + "$" + searchtype;
                                spHelper.putString(keyString, userstr, ConstValue2.SEARCH_HISTORY_KEY);

                                hideLoading();

                                searchResultNo.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.GONE);
                                break;
                            }
                            case MSG_LAST_PAGE: {
                                // Turns load-more off and tells the user there are no more pages.
                                listView.setLoadMoreEnd(true);
                                Toast.makeText(getApplicationContext(), "已经是最后一页了！", Toast.LENGTH_SHORT).show();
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

    /**
     * Looks up the views, wires their listeners and fills the input box with keyString; an
     * exception stops the remaining setup, which the catch swallows.
     */
    private void initViews() {

        try {
            title = (TextView) findViewById(R.id.sh_result_title);
            title.setText(keyString);
            edittext = (EditText) findViewById(R.id.serch_result_Text);
            tv_search = (ImageButton) findViewById(R.id.serch_result_Button);
            tv_search.setOnClickListener(this);
            serchClearButton = (ImageButton) findViewById(R.id.serch_result_cancel);
            serchClearButton.setOnClickListener(this);

            listView = (PullToRefreshListView) findViewById(R.id.videolistview);
            // Adapter and activity share userfileinfoData, so changeToList must keep changing that
            // same list.
            adapter = new VideoListAdapter(this, userfileinfoData);
            listView.setAdapter(adapter);
            // Stays hidden until MSG_FIRST_PAGE shows it.
            listView.setVisibility(View.GONE);

            // 禁用下拉刷新
            listView.setPullEnabled(false);
            // 上拉加载回调
            listView.setLoadMoreListener(new PullToRefreshListView.OnLoadMoreListener() {

                @Override
                public void onLoadMore() {
                    System.out.println("上拉加载数据搜索下一页");
                    // Requests page mPageIndex, the first one not yet stored; refresh=false keeps
                    // the stored pages.
                    search(mPageIndex, false);
                }
            });
            

            sh_result_back = (RelativeLayout) findViewById(R.id.sh_result_back);
            sh_result_back.setOnClickListener(this);
            searchResultNo = (ImageView) findViewById(R.id.search_result_no);
            searchResultNo.setOnClickListener(this);

            loadView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
            // Retry hides the fail view and starts over from page 0 under a new search id.
            loadView.setRetryListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    loadView.hideFailView();
                    search();
                }
            });

            // 事件监听
            edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The keyboard search action hides the keyboard and runs a new search with the
                    // trimmed text; empty text only shows a toast. Returning true consumes the
                    // action, while other actions return false and go on to default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        InputMethodManager mInputMethodManager = (InputMethodManager) edittext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (mInputMethodManager.isActive())
                            mInputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        String txt = edittext.getText().toString().trim();
                        if (txt.compareTo("") != 0) {
                            keyString = txt;
                            search();
                        } else
                            Toast.makeText(getApplicationContext(), R.string.postmsg_tips8, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    return false;
                }
            });

            // Shows the clear button only while the box holds text.
            edittext.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable arg0) {
                    System.out.println("afterTextChanged: " + arg0);
                    String content = arg0.toString();
                    System.out.println("afterTextChanged: " + content);
                    if (content == null || content.compareTo("") == 0) {
                        serchClearButton.setVisibility(View.GONE);
                    } else {
                        try {
                            serchClearButton.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                        }

                    }
                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                    System.out.println("beforeTextChanged: " + arg0);
                }

                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                    edittext.setCursorVisible(true);
                    System.out.println("content: " + arg0.toString());
                }
            });

            // Set after the watcher is added, so the clear button's visibility matches the initial
            // term; the selection puts the cursor after the last character. If keyString is null,
            // length() throws into the catch.
            edittext.setText(keyString);
            edittext.setSelection(keyString.length());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called from the fetch thread; the message is handled on the handler's thread and carries the
     * fetch's own id so stale errors are dropped.
     */
    private void notifyNetError(int searchId) {
        mHandler.obtainMessage(MSG_NET_ERROR, searchId, 0).sendToTarget();
    }

    private void showEmptyView() {
        // Hides the list and shows the fail view, whose retry starts a new search.
        if (loadView != null) {
            // 列表为空
            listView.setVisibility(View.GONE);
            loadView.showFailView();
        }
    }

    /**
     * Returns null for null input or any exception, an empty list when "code" is not "200" or
     * "count" is not above 0, and otherwise one PostInfo2 per element of "docs". Only a "200"
     * reply updates totalPageNum.
     */
    private List<PostInfo2> parseResponse(String json) {
        if (json != null) {
            try {
                List<PostInfo2> postList = new ArrayList<PostInfo2>();
                JSONObject postObj = new JSONObject(json);

                System.out.println("搜索结果收到的数据" + postObj.toString());
                String errnum = JsonUtils.getString("code", postObj);

                // The code is compared as text, so a reply code must read exactly "200".
                if ("200".equals(errnum)) {
                    int totalResultNum = JsonUtils.getInt("count", postObj);
                    // The local shadows the field; the next line copies it into the field the
                    // handler and search(page, refresh) read.
                    int totalPageNum = JsonUtils.getInt("pages", postObj);
                    this.totalPageNum = totalPageNum;
                    System.out.println("getResultByDataFromNet count:" + totalResultNum + " totalPageNum: " + totalPageNum);
                    if (totalResultNum > 0) {

                        String arrayString = JsonUtils.getString("docs", postObj);
                        JSONArray itemsarray = new JSONArray(arrayString);
                        for (int i = 0; i < itemsarray.length(); i++) {
                            JSONObject object = (JSONObject) itemsarray.opt(i);
                            PostInfo2 info = new PostInfo2();
                            info.mid = JsonUtils.getString("mid", object);
                            info.fileName = JsonUtils.getString("fname", object);
                            info.title = JsonUtils.getString("title", object);
                            info.modifyTime = JsonUtils.getString("mtime", object);
                            info.authorId = JsonUtils.getString("authorid", object);
                            info.author = JsonUtils.getString("author", object);
                            info.tid = JsonUtils.getString("tid", object);
                            info.fileType = JsonUtils.getString("ftype", object);
                            info.fileSize = JsonUtils.getString("fsize", object);
                            info.flag = JsonUtils.getString("flag", object);
                            info.description = JsonUtils.getString("des", object);
                            // img_url and down_urls hold the text of a JSON array; if that text
                            // does not parse, the whole page is lost and the method returns null.
                            JSONArray img_url = new JSONArray(JsonUtils.getString("img_url", object));
                            for (byte j = 0; j < img_url.length(); j++) {
                                info.imageUrls.add((String) img_url.opt(j));
                                Logger.error(TAG, "img_url.opt(j) : " + (String) img_url.opt(j));
                            }
                            JSONArray downurl = new JSONArray(JsonUtils.getString("down_urls", object));
                            for (byte j = 0; j < downurl.length(); j++) {
                                // Empty download URLs are skipped, while image URLs are all kept.
                                if (!TextUtils.isEmpty((String) downurl.opt(j))) {
                                    info.downUrls.add((String) downurl.opt(j));
                                    Logger.debug(TAG, "downurl.opt(j) : " + (String) downurl.opt(j));
                                }
                            }
                            String attinfo = JsonUtils.getString("att", object);
                            // att is parsed as an object only when it is non-empty and is neither
                            // "[]" nor "null".
                            if (!TextUtils.isEmpty(attinfo) && attinfo.compareTo("[]") != 0 && attinfo.compareTo("null") != 0) {
                                JSONObject attobj = new JSONObject(attinfo);
                                info.beFp = JsonUtils.getString("be_fp", attobj);
                                info.beQj = JsonUtils.getString("be_qj", attobj);
                                info.ud = JsonUtils.getString("ud", attobj);
                                info.cor = JsonUtils.getString("cor", attobj);
                                info.newStart = JsonUtils.getInt("new_start", attobj);
                                info.score = JsonUtils.getString("score", attobj);
                                Logger.debug(TAG, "be_fp : " + info.beFp + " be_qj: " + info.beQj + " filebean.new_start: " + info.newStart + " filebean.post_score: " + info.score);
                            }

                            info.vFrom = JsonUtils.getString("vfrom", object);
                            String tag = JsonUtils.getString("tag", object);
                            if (!TextUtils.isEmpty(tag)) {
                                // A tag without a comma is added as a single tag; otherwise the
                                // text is split on commas and empty parts are skipped.
                                if (!tag.contains(",")) {
                                    if (!TextUtils.isEmpty(tag)) {
                                        info.tags.add(tag);
                                    }
                                } else if (tag.contains(",")) {
                                    String[] tags = tag.split("\\,");
                                    for (byte j = 0; j < tags.length; j++) {
                                        if (!TextUtils.isEmpty(tags[j])) {
                                            info.tags.add(tags[j]);
                                            Logger.debug(TAG, "tag.opt(j) : " + tags[j]);
                                        }
                                    }
                                    //手机网络标签放在首位
                                    byte mobleTag = 0;
                                    // Moves the "网络" tag to the front. For example, "a,网络,b" gives
                                    // mobleTag 1; remove(byte) widens to remove(int index), and
                                    // the result is ["网络","a","b"]. If it is already first,
                                    // mobleTag stays 0 and nothing moves.
                                    for (byte k = 0; k < info.tags.size(); k++) {
                                        if (info.tags.get(k).equals("网络")) {
                                            mobleTag = k;
                                            break;
                                        }
                                    }
                                    if (mobleTag != 0) {
                                        info.tags.remove(mobleTag);
                                        info.tags.add(0, "网络");
                                        for (byte z = 0; z < info.tags.size(); z++) {
                                            Logger.debug(TAG, "网络标签提前后tag.opt(z) : " + info.tags.get(z));
                                        }
                                    }
                                }
                            }

                            postList.add(info);
                        }
                    }
                }

                return postList;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else
            return null;
    }

    /**
     * Starts the screen in the plain-extras format read by initIntentExtra; EXTRA_INTENT_FROM is
     * not set, so isFromSDK is false.
     */
    public static void start(Activity activity, String searchstr, String ftype) {
        Intent intent = new Intent(activity, SearchResultActivity.class);
        intent.putExtra("searchstr", searchstr);
        intent.putExtra("searchtype", ftype);
        activity.startActivity(intent);
    }

    /* 从网络搜索获取内容 */
    public void fetchPage(final int page) {
        // Captured on the calling thread, so the results stay tagged with the search that asked
        // for them even if a new search starts before they arrive.
        final int searchId = mSearchId;
        try {
            // Each call starts its own thread; nothing limits how many fetches run at once.
            new Thread() {
                public void run() {
                    try {

                        String strurl = "";
                        // The server counts pages from 1, so index 0 is sent as p=1.
                        int curpage = page + 1;
                        String keyword = URLEncoder.encode(keyString, "UTF-8");
                        // The type picks the t value, with "native" sent as "vrld".
                        if (searchtype.compareTo("native") == 0) // 本地文件搜索
                        {
                            strurl = ConstValue2.searchUrl + "q=" + keyword + "&m=&f=_all&s=&o=&json=yes&p=" + curpage + "&t=vrld";
                        } else if (searchtype.compareTo("pan") == 0)
                        {
                            strurl = ConstValue2.searchUrl + "q=" + keyword + "&m=&f=_all&s=&o=&json=yes&p=" + curpage + "&t=pan";
                        } else if (searchtype.compareTo("all") == 0)
                        {
                            strurl = ConstValue2.searchUrl + "q=" + keyword + "&m=&f=_all&s=&o=&json=yes&p=" + curpage + "&t=all";
                        }
                        // Every request carries the platform tag and the channel id.
                        strurl = strurl + "&plat=" + ApiConfig.PLATFORM_TAG + "&spid=" + ApiConfig.getChannelId(getApplicationContext());

                        System.out.println("strurl:" + strurl);
                        // 获取网页数据
                        InputStream inputstr = null;
                        String data = null;

                        inputstr = NetUtil.openUrlStream(strurl);
                        data = NetUtil.streamToString(inputstr);

                        System.out.println("搜索结果返回数据:" + data);
                        // A null body counts as a network error.
                        if (data != null) {

                            List<PostInfo2> list = parseResponse(data);
                            // A non-empty list goes to the handler as a PostPage. A null or empty
                            // list sends MSG_SAVE_HISTORY only while totalPageNum is still 0, so
                            // an empty later page sends no message.
                            if (list != null && list.size() > 0) {
                                System.out.println("网络获取数据每一页 list.size()： " + list.size() + " page: " + mPageIndex + " curpage: " + page);
                                // The handler stores the page and counts it on the main thread.
                                PostPage pageinfo = new PostPage(page, list);

                                // Page 0 goes as MSG_FIRST_PAGE, which also ends the loading state
                                // and shows the list.
                                if (page == START_PAGE_INDEX) {
                                    mHandler.obtainMessage(MSG_FIRST_PAGE, searchId, 0, pageinfo).sendToTarget();
                                } else {
                                    mHandler.obtainMessage(MSG_NEXT_PAGE, searchId, 0, pageinfo).sendToTarget();
                                }
                                System.out.println("网络获取数据 page： " + mPageIndex + " curpage: " + page);
                            } else if (totalPageNum == START_PAGE_INDEX) {
                                // 空数据
                                mHandler.obtainMessage(MSG_SAVE_HISTORY, searchId, 0).sendToTarget();
                            }
                        } else {
                            notifyNetError(searchId);
                        }
                    } catch (Exception e) {
                        // Any failure in this thread, including URL encoding, opening the stream
                        // or sending, is reported as a network error for this search id.
                        notifyNetError(searchId);
                        e.printStackTrace();
                    }
                }
            }.start();
        } catch (Exception e) {

        }
    }

    /**
     * 显示加载动画
     */
    public void showLoading() {
        // Does nothing while loadView is unset.
        if (loadView != null)
            loadView.showLoading();
    }

    /**
     * 隐藏加载动画
     */
    public void hideLoading() {
        if (loadView != null)
            loadView.stopLoading();
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                // Same rule as the keyboard search action: non-empty trimmed text starts a new
                // search, empty text shows a toast.
                case R.id.serch_result_Button:
                    String txt = edittext.getText().toString().trim();
                    System.out.println("txt: " + txt);
                    if (txt.compareTo("") != 0) {
                        System.out.println("输入内容txt：　" + txt);
                        keyString = txt;
                        search();
                    } else
                        Toast.makeText(getApplicationContext(), R.string.postmsg_tips8, Toast.LENGTH_SHORT).show();
                    break;
                case R.id.serch_result_cancel:
                    // Clearing the text makes the watcher hide the clear button.
                    edittext.setText("");
                    break;
                case R.id.sh_result_back:
                    finish();
                    break;
                // Tapping the no-result image closes the screen, as the back bar does.
                case R.id.search_result_no:
                    finish();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes the activity, and the key event is still passed on to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

}
