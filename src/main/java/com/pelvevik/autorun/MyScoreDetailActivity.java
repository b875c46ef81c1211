/*
 * Loads the signed score-change list for the current user and shows it in a ListView, with a
 * CommonLoadAnimView covering the loading, empty and failure states. onCreate must create the
 * handler before calling loadScoreData, because even the offline path reports through it. The
 * worker thread fills scoreList and then posts a message; on the main thread, the handler builds
 * the adapter from that list and refreshes the header score. The retry view re-runs the load, and
 * the help view opens a web page.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.ScoreChangeAdapter;
import com.pelvevik.autorun.fragment.MyCenterFragment;
import com.pelvevik.autorun.model.ScoreChange;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the list of score changes on a background thread and hands the outcome to the main
 * thread as handler messages. The header shows the user name and the value of getCurrentTermScore.
 */
public class MyScoreDetailActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private static final String TAG = MyScoreDetailActivity.class.getSimpleName();

    /**
     * Message codes. MSG_SUCCESS with an empty list turns into MSG_EMPTY inside the handler, and
     * MSG_ERROR may carry a String in obj to toast.
     */
    private static final int MSG_SUCCESS = 1;
    private static final int MSG_EMPTY = 2;
    private static final int MSG_ERROR = 3;

    /**
     * Created in initHandler on the main thread, so its messages are handled there; it must exist
     * before loadScoreData runs.
     */
    private Handler handler;

    private View backView;
    private TextView titleText;
    private TextView headButton;

    // 用户名
    private TextView userNameView;

    // 用户积分
    private TextView scoreView;
    private TextView scoreHelpView;

    private CommonLoadAnimView loadView;


    private ListView listView;
    private ScoreChangeAdapter scoreAdapter;
    /**
     * Written by the worker thread before it sends MSG_SUCCESS and read by the handler afterwards;
     * each successful load replaces it with a new list.
     */
    private List<ScoreChange> scoreList;

    /**
     * When offline, it toasts no_network and sends MSG_ERROR with no obj, so the handler shows
     * only the fail view. The loading animation is not started in that case.
     */
    private void loadScoreData() {
        // 无网络
        if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessage(MSG_ERROR);
            return;
        }
        showLoading();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // 载入数据
                    Map<String, String> kvs = new HashMap<String, String>();
                    // _ts, uid and token are all signed through kvs. Any parameter added to the
                    // URL must be put into kvs before buildQuery and signParams run.
                    kvs.put("_ts", (System.currentTimeMillis() + ""));
                    kvs.put("uid", ApiConfig.getCurrentTermId());
                    kvs.put("token", ApiConfig.getCurrentTermToken());
                    String url = ApiConfig.buildApiUrl(ApiConfig.URL_SCORE_CHANGE) + NetUtil.buildQuery(kvs, null)
                            + "&_sign=" + NetUtil.signParams(kvs, ApiConfig.SIGN_KEY, "#");
                    // 不记录带令牌和签名的参数
                    Logger.error(TAG, "get score change url=" + ApiConfig.buildApiUrl(ApiConfig.URL_SCORE_CHANGE));
                    InputStream is = NetUtil.openUrlStream(url);
                    String data = NetUtil.streamToString(is);
                    Logger.error(TAG, "get score change data=" + data);
                    // An empty body skips the return below and falls through to the fallback
                    // MSG_ERROR.
                    if (!TextUtils.isEmpty(data)) {
                        JSONObject json = new JSONObject(data);
                        String code = json.getString("code");
                        // Only code 200 counts as success. Any other code sends MSG_ERROR with the
                        // login_invalid text and passes the code to UserInfo.promptLogin.
                        if ("200".equals(code)) {
                            // A fresh list is made even when data is missing or empty, so the
                            // handler sees size 0 and shows the empty view.
                            scoreList = new ArrayList<ScoreChange>();
                            JSONArray datas = JsonUtils.getJSONArray("data", json);
                            if (datas != null && datas.length() > 0) {
                                int length = datas.length();
                                // 解析
                                JSONObject jo;
                                ScoreChange rm;
                                // 循环处理
                                for (int index = 0; index < length; index++) {
                                    // An element that is not a JSONObject makes the cast throw,
                                    // which ends in the catch and then MSG_ERROR. Elements for
                                    // which ScoreChange.parse returns null are skipped.
                                    jo = (JSONObject) datas.opt(index);
                                    rm = ScoreChange.parse(TAG, jo);
                                    if (rm != null) {
                                        scoreList.add(rm);
                                    }
                                }
                            }
                            MyCenterFragment.queryMyScoreFromNet(TAG);
                            handler.sendEmptyMessage(MSG_SUCCESS);
                        } else {
                            Message m = handler.obtainMessage();
                            m.what = MSG_ERROR;
                            m.obj = getString(R.string.login_invalid);
                            handler.sendMessage(m);
                            // 验证登录
                            UserInfo.promptLogin(MyScoreDetailActivity.this, code);
                        }
                        // Both answered branches have already sent a message, so this return keeps
                        // the fallback MSG_ERROR below from being sent as well.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached on an empty body or on any exception, such as a network failure or bad
                // JSON; this error carries no text.
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_ERROR);
                }
            }
        }).start();
    }


    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Messages that arrive after the activity has finished are dropped before any
                    // view is touched.
                    if (NetUtil.isActivityFinished(MyScoreDetailActivity.this)) {
                        return;
                    }
                    // The animation is stopped for every message type, before the view for that
                    // outcome is shown.
                    hideLoading();
                    switch (msg.what) {
                        case MSG_SUCCESS:
                            if (scoreList == null || scoreList.size() <= 0) {
                                // Re-posted rather than handled inline. hideLoading has already
                                // run, and MSG_EMPTY then shows the empty view.
                                handler.sendEmptyMessage(MSG_EMPTY);
                                return;
                            }
                            scoreAdapter = new ScoreChangeAdapter(getApplicationContext(), scoreList);
                            listView.setAdapter(scoreAdapter);
                            // The header score is read again once the list arrives, so it shows
                            // whatever ApiConfig holds at that point.
                            refreshScoreInfo();
                            break;
                        case MSG_EMPTY:// message
                            loadView.showDefaultEmpty();
                            break;
                        case MSG_ERROR:// message
                            loadView.showFailView();
                            if (msg.obj != null) {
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

    /**
     * Binds the views, wires retry to loadScoreData and fills the header before any data arrives.
     */
    private void initViews() {
        try {
            titleText = (TextView) findViewById(R.id.head_title);
            backView = findViewById(R.id.head_back);
            headButton = (TextView) findViewById(R.id.head_button);
            // 用户名
            userNameView = (TextView) findViewById(R.id.userName);
            // 用户积分
            scoreView = (TextView) findViewById(R.id.scoreView);
            scoreHelpView = (TextView) findViewById(R.id.scoreHelp);

            listView = (ListView) findViewById(R.id.listView);

            loadView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
            loadView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 数据载入
                    loadScoreData();
                }
            });

            titleText.setText(R.string.center_score_detail);
            headButton.setVisibility(View.INVISIBLE);

            backView.setOnClickListener(this);
            scoreHelpView.setOnClickListener(this);

            // Shows the stored name and score right away; the handler calls it again after a
            // successful load.
            refreshScoreInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void start(Activity mActivity) {
        try {
            Intent intent = new Intent(mActivity, MyScoreDetailActivity.class);

            mActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 载入的动画
    private void showLoading() {
        if (loadView != null) {
            loadView.showLoading();
        }
    }

    // 载入的动画
    private void hideLoading() {
        if (loadView != null) {
            loadView.stopLoading();
        }
    }

    // 刷新积分信息
    private void refreshScoreInfo() {
        try {
            if (ApiConfig.currentTerm == null) {
                userNameView.setText("");
                scoreView.setText("0");
            } else {
                MyCenterFragment.showUserName(userNameView);
                Logger.error(TAG, "user score="+ApiConfig.getCurrentTermScore());
                scoreView.setText(String.valueOf(ApiConfig.getCurrentTermScore()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.head_back:
                    finish();
                    break;
                // Opens the help page in WebViewActivity, falling back to a built-in address when
                // URL_SCORE_INDEX is empty.
                case R.id.scoreHelp:
                    // 积分帮助说明
                    String url = ApiConfig.URL_SCORE_INDEX;
                    if (TextUtils.isEmpty(url)) {
                        url = "http://app.example/app_page/score_index.php";
                    }
                    WebViewActivity.launch(this, url, getString(R.string.score_detail_help));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score_detail);
        // The handler comes first because loadScoreData may send a message at once; the views come
        // next because the handler and showLoading use them.
        initHandler();
        initViews();
        loadScoreData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the onResume call so analytics can time the visible period of this screen.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
