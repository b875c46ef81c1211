/*
 * Shows the search results for a keyword passed in the intent and lets the user search again from
 * the same screen. onCreate creates the handler, reads the keyword, registers with EventBus,
 * builds the list, fills the field and starts a search. startSearch checks the text and calls
 * requestSearch. requestSearch builds a signed GET request on a new thread, parses the JSON, and
 * posts MSG_SUCCESS with a fresh list or MSG_FAILURE to the handler. On the main thread, the
 * handler copies the results into displayList and refreshes the adapter, or shows the fail view.
 * EventBus score events and download-progress callbacks, active between onResume and onPause,
 * update the same list and adapter.
 */
package com.pelvevik.autorun.fuzhu;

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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.download.manager.DownloadManagerPro;
import com.pelvevik.autorun.BaseSwipeBackActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.fragment.FuZhuFragment;
import com.pelvevik.autorun.fuzhu.adapter.GameListAdapter;
import com.pelvevik.autorun.fuzhu.model.FuZhuApp;
import com.pelvevik.autorun.fuzhu.model.SearchHistory;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import models.KeyValuePair;

import org.json.JSONArray;
import org.json.JSONObject;

public class FuZhuSearchResultActivity extends BaseSwipeBackActivity implements View.OnClickListener, DownloadManagerPro.DownLoadUpdateProgressInterface {
    private final String TAG = FuZhuSearchResultActivity.class.getSimpleName();
    private View backView;
    private TextView buttonView;
    private TextView titleView;
    private EditText searchEdit;
    private View clearView;

    private ListView listView;
    private Handler handler;
    /**
     * MSG_SUCCESS carries the parsed List<FuZhuApp> in obj. MSG_FAILURE carries either the
     * server's msg String or nothing.
     */
    private final int MSG_SUCCESS = 1001;
    private final int MSG_FAILURE = 1002;
    private CommonLoadAnimView loadView;
    /**
     * displayList backs the adapter and is changed on the main thread. Each search thread fills its
     * own list, which is sent with MSG_SUCCESS and copied into displayList when that is handled.
     */
    private List<FuZhuApp> displayList = new ArrayList<FuZhuApp>();
    private GameListAdapter resultAdapter;
    /**
     * Stays null when the launching intent has no search_key extra. setKeyword then leaves the
     * field unchanged.
     */
    private String keyword = null;
    private static final String EXTRA_SEARCH_KEY = "search_key";

    /**
     * Each call starts its own thread and nothing cancels an earlier one, so when searches
     * overlap, the last one to post its message decides what is shown. Without a network, a toast
     * is shown and MSG_FAILURE is posted at once, so the fail view replaces the loading state.
     */
    private void requestSearch(final String keyword) {
        if (NetUtil.isNetworkAvailable(getApplicationContext())) {
            showLoading();
            new Thread() {
                @Override
                public void run() {
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("plat", ApiConfig.PLATFORM_TAG);
                        params.put("_ts", String.valueOf(System.currentTimeMillis()));
                        params.put("spid", ApiConfig.getChannelId(getApplicationContext()));
                        // The map holds the URL-encoded name while the query string is built, so
                        // the URL carries the encoded form. For example, "a b" goes out as "a+b".
                        params.put("name", URLEncoder.encode(keyword, "utf-8"));
                        String url = ApiConfig.buildApiUrl(ApiConfig.PATH_GET_FUZHU_LIST_BY_NAME) + NetUtil.buildQuery(params, null);
                        // The raw keyword is put back before signing, so _sign is computed over
                        // the unencoded name together with the other three params.
                        params.put("name", keyword);
                        String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
                        url += "&_sign=" + sign;
                        Logger.e(TAG, "search fuzhu url=" + url);
                        // An empty decoded body skips the parse and falls through to the
                        // MSG_FAILURE at the end of run.
                        String responseData = NetUtil.httpGet(url);
                        String data = NetUtil.decodeResponse(responseData);
                        Logger.e(TAG, "search fuzhu data:" + data);
                        if (!TextUtils.isEmpty(data)) {
                            JSONObject jsonObject = new JSONObject(data);
                            String code = JsonUtils.getString("code", jsonObject);
                            // Success is matched as the string "200". Any other code sends the
                            // server's msg text, which the handler shows as a toast.
                            if ("200".equals(code)) {
                                JSONArray jsonArray = JsonUtils.getJSONArray("data", jsonObject);

                                // A fresh list is filled here on the worker thread for this search.
                                // The visible list keeps its old items until the handler copies
                                // the new ones.
                                final List<FuZhuApp> resultList = new ArrayList<FuZhuApp>();
                                JSONObject item = null;
                                // A missing data array gives zero iterations. The empty list still
                                // goes out as MSG_SUCCESS, and the handler then shows the
                                // nothing-found image.
                                for (int n = 0; jsonArray != null && n < jsonArray.length(); n++) {
                                    item = jsonArray.optJSONObject(n);

                                    FuZhuApp fuZhuApp = FuZhuApp.parse(TAG, item);
                                    if (fuZhuApp != null) {
                                        // Attaches any download task already known for this
                                        // package, so the adapter can show the item's download
                                        // state straight away.
                                        fuZhuApp.downTask = FuZhuFragment.getValidDownloadTask(getApplicationContext(), fuZhuApp.getPackName());
                                        resultList.add(fuZhuApp);
                                    }
                                }
                                // A keyword is saved to search history only when it found at least
                                // one app. resultList is never null here, so the size check
                                // decides.
                                if (resultList != null && resultList.size() > 0) {
                                    SearchHistoryStore.saveItem(getApplicationContext(), new SearchHistory(keyword));
                                }
                                handler.obtainMessage(MSG_SUCCESS, resultList).sendToTarget();
                                // Returning here prevents the extra MSG_FAILURE at the end of run
                                // from overriding the success message.
                                return;
                            } else {
                                Message msg = handler.obtainMessage();
                                msg.what = MSG_FAILURE;
                                msg.obj = JsonUtils.getString("msg", jsonObject);
                                handler.sendMessage(msg);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached after any exception, such as bad JSON or a network error, or after
                    // an empty response body.
                    handler.sendEmptyMessage(MSG_FAILURE);
                }
            }.start();
        } else {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessage(MSG_FAILURE);
        }
    }

    /**
     * Follows the same hint fallback and search_tips rule as FuZhuSearchActivity.doSearch, but
     * searches in place instead of opening a new screen.
     */
    private void startSearch() {
        try {
            String searchTxt = searchEdit.getText().toString().trim();

            if (TextUtils.isEmpty(searchTxt)) {
                searchTxt = searchEdit.getHint().toString().trim();
            }
            if (!TextUtils.isEmpty(searchTxt) && !searchTxt.equals(getString(R.string.search_tips))) {
                Logger.e(TAG, "输入内容txt：　" + searchTxt);
                showLoading();
                requestSearch(searchTxt);
            } else {
                Toast.makeText(getApplicationContext(), R.string.search_input_is_empty, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initHandler() {
        // The no-argument Handler binds to the looper of the thread that creates it. Because
        // onCreate runs on the main thread, handleMessage also runs there. It must exist before
        // requestSearch posts to it, which is why onCreate calls initHandler first.
        handler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                try {
                    // A result that arrives after the activity has finished is dropped, so
                    // finished views are not touched.
                    if (NetUtil.isActivityFinished(FuZhuSearchResultActivity.this)) {
                        return;
                    }
                    hideLoading();
                    switch (msg.what) {
                        case MSG_SUCCESS:
                            if (displayList != null) {
                                // The list is cleared and refilled rather than replaced, because
                                // the adapter holds this same instance. A new list object would
                                // not reach the adapter.
                                displayList.clear();
                                if (msg.obj instanceof List) {
                                    displayList.addAll((List<FuZhuApp>) msg.obj);
                                }
                            }
                            resultAdapter.notifyDataSetChanged();

                            if (displayList.size() <= 0) {
                                loadView.showEmptyImage(R.drawable.load_search_nothing_img);
                            }
                            break;
                        case MSG_FAILURE:
                            loadView.showFailView();
                            // Only the server-message branch sets a String obj. Network and parse
                            // failures show the fail view without a toast.
                            if (msg.obj != null && msg.obj instanceof String) {
                                Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private void readKeyword() {
        try {
            Intent intent = getIntent();
            keyword = intent.getStringExtra(EXTRA_SEARCH_KEY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        try {
            backView = findViewById(R.id.head_back);
            titleView = (TextView) findViewById(R.id.head_title);
            buttonView = (TextView) findViewById(R.id.head_button);
            searchEdit = (EditText) findViewById(R.id.editText);
            clearView = findViewById(R.id.clearView);
            backView.setOnClickListener(this);
            clearView.setOnClickListener(this);
            buttonView.setVisibility(View.VISIBLE);
            buttonView.setOnClickListener(this);
            searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        InputMethodManager imm = (InputMethodManager) searchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        }
                        startSearch();
                        return true;
                    }
                    return false;
                }
            });

            searchEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable txt) {
                    try {
                        if (TextUtils.isEmpty(txt.toString())) {
                            clearView.setVisibility(View.GONE);
                        } else {
                            clearView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                    Logger.e(TAG, "beforeTextChanged: " + s);
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    Logger.e(TAG, "content: " + s.toString());
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * initViews runs first, so searchEdit is bound by the time the retry listener can call
     * startSearch.
     */
    private void initList() {
        initViews();
        try {
            listView = (ListView) findViewById(R.id.listView);
            loadView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
            loadView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry searches with whatever is in the field now, which may differ from the
                    // keyword the screen was opened with.
                    showLoading();
                    startSearch();
                }
            });
            // The adapter gets displayList by reference, so the later clear and addAll calls show
            // up after notifyDataSetChanged.
            resultAdapter = new GameListAdapter(getApplicationContext(), displayList, listView);

            listView.setAdapter(resultAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setKeyword(String searchTxt) {
        if (searchEdit != null && !TextUtils.isEmpty(searchTxt)) {
            searchEdit.setText(searchTxt);
            searchEdit.setSelection(searchTxt.length());
        }
    }

    public static void start(Activity activity, String keyword) {
        if (activity != null) {
            Intent intent = new Intent(activity, FuZhuSearchResultActivity.class);
            intent.putExtra(EXTRA_SEARCH_KEY, keyword);
            activity.startActivity(intent);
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

    /**
     * Called from onResume to refresh each item's download task, since downloads may have changed
     * while this screen was paused.
     */
    private void refreshDownloadStates() {
        try {
            if (displayList != null) {
                FuZhuFragment.updateDownloadTasks(getApplicationContext(), displayList);
            }
            if (resultAdapter != null && listView != null) {
                Logger.e(TAG, "updateAllDownloadState notifyDataSetChanged");
                resultAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * EventBus delivers the event on the main thread, so displayList and the adapter can be
     * changed here directly. updateScore reports whether an item changed. A single notify after
     * the loop covers any number of matches and is skipped when none matched.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onScoreUpdate(KeyValuePair keyValuePair) {
        if (keyValuePair != null && displayList != null) {
            boolean isRefresh = false;
            FuZhuApp app;
            for (int index = 0; index < displayList.size(); index++) {
                app = displayList.get(index);
                if (app != null && app.updateScore(keyValuePair.key, keyValuePair.value)) {
                    Logger.e(TAG, "评分更新成功");
                    isRefresh = true;
                }
            }
            if (isRefresh && resultAdapter != null) {
                resultAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.head_back:
                    finish();
                    break;
                case R.id.clearView:
                    if (searchEdit != null) {
                        searchEdit.setText("");
                    }
                    break;
                case R.id.head_button:
                    startSearch();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fuzhu_search_result);
        initHandler();
        readKeyword();
        // The isRegistered check stops a second register call for the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // initList must come before setKeyword, which needs searchEdit, and before startSearch,
        // which needs loadView for its loading state.
        initList();
        setKeyword(keyword);
        startSearch();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the register call in onCreate, so EventBus stops
        // delivering score events to this activity once it is destroyed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        if (ApiConfig.downloadManager != null) {
            // The shared download manager reports progress to a single listener. It is cleared on
            // pause and set again in onResume, so progress reaches only the resumed screen.
            ApiConfig.downloadManager.setProgressUpdateListenerCancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        refreshDownloadStates();
        if (ApiConfig.downloadManager != null) {
            ApiConfig.downloadManager.setProgressUpdateListener(this);
        }
    }

    @Override
    public void updateProgressView(long downloadId) {
        if (resultAdapter != null) {
            resultAdapter.refreshProgress(downloadId);
        }
    }
}
