/*
 * Shows the history list for the current term token and id, fetched from the server on a worker
 * thread and drawn on the main thread. onCreate builds the Handler and views, then fetchPage
 * requests page 1. The worker parses the response into a page list, stores it in pageList and
 * posts a message code to the Handler. The Handler flattens pageList into deviceList, the same
 * list instance the adapter was built on, and then redraws the list or shows a failure, empty or
 * toast state. A login-expired response posts an error message with text and hands off to
 * UserInfo.promptLogin.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.model.DeviceHistory;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 我的历史设备 列表
 */
public class MyHistoryDeviceActivity extends BaseSwipeBackActivity implements
         View.OnClickListener {
    private static final String TAG = MyHistoryDeviceActivity.class.getSimpleName();

    // 消息类型
    private static final int NET_ERROR = 1;
    /**
     * The worker never sends FIRST_ERROR or MORE_ERROR itself; the NET_ERROR case posts one of
     * them depending on pageNum.
     */
    private static final int FIRST_ERROR = 2;
    private static final int MORE_ERROR = 3;
    private static final int LOAD_MORE = 4;
    private static final int LOAD_SUCCESS = 5;
    /**
     * Posted by loadPageOf when the requested page lies past pageCount; handleMessage hides the
     * loading view for it and matches no case.
     */
    private static final int NET_END = 6;

    private android.app.AlertDialog dialog = null;

    private com.pelvevik.autorun.view.CommonLoadAnimView loadView;
    private View backView;
    private TextView titleView, rightButton;

    private ListView listView;
    private com.pelvevik.autorun.adapter.HistoryAdapter adapter;
    /**
     * Backing list of the adapter; it is only cleared and refilled in place, never reassigned, so
     * the adapter keeps seeing the current rows.
     */
    private List<com.pelvevik.autorun.model.DeviceHistory> deviceList = new ArrayList<com.pelvevik.autorun.model.DeviceHistory>();
    /**
     * One list per fetched page, stored at index page - FIRST_PAGE; flattenPages concatenates them
     * in index order.
     */
    private List<List<com.pelvevik.autorun.model.DeviceHistory>> pageList = new ArrayList<List<com.pelvevik.autorun.model.DeviceHistory>>();
    private static final int FIRST_PAGE = 1;
    /**
     * pageNum is read by the NET_ERROR case to choose first-page or more-page failure handling.
     * pageCount 0 means no page limit is known, which loadPageOf treats as allowing any page.
     */
    private int pageNum = FIRST_PAGE;
    private int pageCount = 0;


    /**
     * Created in initHandler during onCreate on the main thread, so messages posted from the
     * worker thread are handled on the main thread.
     */
    private Handler handler;



    /**
     * Rebuilds deviceList as the concatenation of all pages; for example, pages [[a, b], [c]] give
     * [a, b, c]. When pageList is empty nothing is cleared, so deviceList keeps its earlier rows.
     */
    private void flattenPages() {
        try {
            if (pageList != null && pageList.size() > 0) {
                this.deviceList.clear();
                Logger.error(TAG, "pageList.size=" + pageList.size());
                for (int i = 0, len = pageList.size(); i < len; i++) {
                    // This local deviceList shadows the field; this.deviceList is the adapter's
                    // list.
                    List<com.pelvevik.autorun.model.DeviceHistory> deviceList = pageList.get(i);
                    this.deviceList.addAll(deviceList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_history_device);

        // The Handler must exist before the first fetch posts to it, and the views must exist
        // before showLoading and the Handler's cases use them.
        initHandler();
        initViews();

        showLoading();
        fetchPage(FIRST_PAGE);
    }

    /**
     * Fetches a page only while it is within the known page count. With pageCount 3, pages 1 to 3
     * pass because page - 1 is 0 to 2, while page 4 gives 3, which is not below 3, so it only
     * posts NET_END after 500 ms. With loading set, pageList is emptied first so this page
     * replaces all earlier ones.
     */
    private void loadPageOf(int page, boolean loading) {
        if (pageCount == 0 || (page - FIRST_PAGE) < pageCount) {
            Logger.error(TAG, "获取第" + page + "页的数据");
            if (loading) {
                Logger.error(TAG, "刷新首页");
                pageList.clear();
                this.fetchPage(page);
            } else {
                this.fetchPage(page);
            }
        } else {
            handler.sendEmptyMessageDelayed(NET_END, 500);
        }
    }

    /**
     * Runs the request off the main thread and reports only through handler messages. It posts
     * LOAD_SUCCESS for page 1 and LOAD_MORE for later pages. A login code gives NET_ERROR with a
     * message, and any other code, a null result or an exception gives NET_ERROR without one.
     */
    private void fetchPage(final int page) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                //http请求
                try {
                    // Every fetch empties pageList first, so after this request it holds at most
                    // the one page parsed here.
                    if (pageList != null) {
                        pageList.clear();
                    }
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", com.pelvevik.autorun.network.ApiConfig.getCurrentTermToken());
                    params.put("uid", com.pelvevik.autorun.network.ApiConfig.getCurrentTermId());
                    // The millisecond timestamp goes into params, so it is part of both the query
                    // and the signature input below.
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));
                    String url = com.pelvevik.autorun.network.ApiConfig.buildApiUrl(com.pelvevik.autorun.network.ApiConfig.PATH_USER_TERM_HISTORY);
                    // The query and _sign are both derived from the same params map; _sign itself
                    // is appended last, outside the map.
                    url += NetUtil.buildQuery(params, null) + "&_sign=" + NetUtil.signParams(params, com.pelvevik.autorun.network.ApiConfig.ENCRYPT_KEY, "#");
                    Logger.error(TAG, "url=" + url);

                    String responseBytes = NetUtil.httpGet(url);
                    String result = NetUtil.decodeResponse(responseBytes);
                    Logger.error(TAG, "get historyDevice data=" + result);

                    if (result != null) {
                        JSONObject jsonObj = new JSONObject(result);
                        String code = jsonObj.getString("code");
                        if ("200".equals(code)) {
                            org.json.JSONArray array = com.pelvevik.autorun.util.JsonUtils.getJSONArray("data", jsonObj);
                            List<com.pelvevik.autorun.model.DeviceHistory> deviceList = new ArrayList<com.pelvevik.autorun.model.DeviceHistory>();
                            parseDevices(array, deviceList);
                            // An empty page is not stored, so pageList stays empty and
                            // flattenPages leaves deviceList as it was.
                            if (deviceList.size() > 0) {
                                pageList.add(page - FIRST_PAGE, deviceList);
                            }
                            if (page == FIRST_PAGE) {
                                handler.sendEmptyMessage(LOAD_SUCCESS);
                            } else {
                                handler.sendEmptyMessage(LOAD_MORE);
                            }
                            // Returning here skips the trailing NET_ERROR that every other path
                            // reaches.
                            return;
                        } else if (UserInfo.isLoginCode(code)) {
                            // 重新登录
                            Message msg = new Message();
                            msg.what = NET_ERROR;
                            msg.obj = getString(R.string.login_invalid);
                            handler.sendMessage(msg);

                            // promptLogin is called from this worker thread after the error
                            // message has been queued.
                            UserInfo.promptLogin(MyHistoryDeviceActivity.this, code);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                handler.sendEmptyMessage(NET_ERROR);
            }
        }).start();
    }

    private void initHandler() {
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                try {
                    // Messages that arrive after the screen has finished are dropped, so no view
                    // is touched on a finished activity.
                    if (NetUtil.isActivityFinished(MyHistoryDeviceActivity.this)) {
                        return;
                    }
                    hideLoading();
                    switch (msg.what) {
                        case NET_ERROR:
                            if (msg.obj != null) {
                                Toast.makeText(getApplicationContext(), (String) msg.obj,
                                        Toast.LENGTH_SHORT
                                ).show();
                            }

                            // This picks FIRST_ERROR while pageNum equals FIRST_PAGE, which is its
                            // value from construction in this class.
                            if (pageNum == FIRST_PAGE) {
                                handler.sendEmptyMessage(FIRST_ERROR);
                            } else {
                                handler.sendEmptyMessage(MORE_ERROR);
                            }
                            break;
                        case FIRST_ERROR:
                            hideLoading();
                            // The no-network toast is extra information; the fail view is shown
                            // whatever the cause, and its retry listener fetches page 1 again.
                            if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
                                Toast.makeText(getApplicationContext(), R.string.no_network,
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                            loadView.showFailView();
                            break;
                        case MORE_ERROR:
                            hideLoading();
                            Toast.makeText(getApplicationContext(), R.string.load_data_fail,
                                    Toast.LENGTH_SHORT
                            ).show();
                            break;
                        case LOAD_MORE:
                            // Unlike LOAD_SUCCESS, this leaves the loading view and list
                            // visibility alone and never shows the empty view.
                            flattenPages();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        case LOAD_SUCCESS:
                            hideLoading();
                            flattenPages();
                            // The empty view appears only when no rows have been loaded at all,
                            // since an empty response leaves earlier rows in place.
                            if (deviceList != null && deviceList.size() <= 0) {
                                loadView.showDefaultEmpty();
                            }
                            listView.setVisibility(View.VISIBLE);
                            if (adapter == null) {
                                return;
                            }
                            adapter.notifyDataSetChanged();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Looks up the header, list and load views and binds the adapter to deviceList. A lookup
     * failure is printed and leaves the later fields null; showLoading and hideLoading tolerate a
     * null loadView.
     */
    private void initViews() {
        try {
            backView = findViewById(R.id.head_back);
            titleView = (TextView) findViewById(R.id.head_title);
            rightButton = (TextView) findViewById(R.id.head_button);
            listView = (ListView) findViewById(R.id.listview);
            loadView = (com.pelvevik.autorun.view.CommonLoadAnimView) findViewById(R.id.common_loadview);
            // Retry repeats the onCreate sequence: show the loading view, then fetch page 1.
            loadView.setRetryListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showLoading();
                    fetchPage(FIRST_PAGE);
                }
            });

            //创建对象
            adapter = new com.pelvevik.autorun.adapter.HistoryAdapter(
                    getApplicationContext(), deviceList);

            //绑定适配器
            listView.setAdapter(adapter);

            titleView.setText(R.string.center_history_device);
            // INVISIBLE hides the header button but keeps its space in the layout.
            rightButton.setVisibility(View.INVISIBLE);
            //返回
            backView.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills infoList with the entries that DeviceHistory.fromJson accepts. A null array leaves the list
     * unchanged, and null parse results are skipped. An element that is not a JSON object throws
     * and ends the loop, but the entries already added are kept.
     */
    private void parseDevices(org.json.JSONArray array, List<com.pelvevik.autorun.model.DeviceHistory> infoList) {
        if (array == null) {
            return;
        }
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = (JSONObject) array.opt(i);
                DeviceHistory info = DeviceHistory.fromJson(TAG, jsonObject);
                if (info != null) {
                    infoList.add(info);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Launches this screen from any activity; exceptions from startActivity are printed, not
     * thrown.
     */
    public static void start(Activity activity) {
        try {
            Intent intent = new Intent(activity, MyHistoryDeviceActivity.class);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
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
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.head_back:
                    finish();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Umeng analytics page tracking, paired with MobclickAgent.onResume below.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

}
