/*
 * Hosts the paid accelerator screen. onCreate sets up the header and a load view, then login runs
 * AcceleratorApi.login in the background with the saved account and password. A "200" reply with a
 * non-empty token stores the token through AcceleratorUrls.setToken and sends MSG_SHOW_MAIN, which
 * places a MainBuyFragment in contentLay. Any other outcome sends MSG_LOAD_FAILED, and the load
 * view's retry button runs login again. When an activity started with request code 1001 returns
 * 103, onActivityResult shows a success dialog.
 */
package com.pelvevik.autorun.accelerator;

import android.support.annotation.Nullable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelvevik.autorun.BaseSwipeBackActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.accelerator.fragment.MainBuyFragment;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * 付费加速主界面
 */
public class AcceleratorMainActivity extends BaseSwipeBackActivity implements MessageCallback {
    private static final String TAG = AcceleratorMainActivity.class.getSimpleName();
    private View backView;
    private TextView titleView;
    private TextView rightButton;
    private FragmentManager fragmentManager;
    private MainBuyFragment buyFragment;
    private CommonLoadAnimView loadView;
    private static final int MSG_SHOW_MAIN = 1;
    private static final int MSG_LOAD_FAILED = 2;
    /**
     * handleMessage below implements MessageCallback, the interface MessageHandler is given here;
     * the background login sends its outcome through this handler.
     */
    private Handler messageHandler = new MessageHandler(this);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            // 103 equals AcceleratorBasePaymentActivity.RESULT_PAID; any other result code,
            // including a cancelled one, shows nothing.
            if (resultCode == 103) {
                // 购买成功
                AlertDialog dialog = DialogUtils.showTipDialog(this, getString(R.string.buy_succ_go_use_tips), new DialogUtils.DialogClickListener() {
                    @Override
                    public void onClick(View view, AlertDialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        finish();
                    }
                });
                if (dialog != null) {
                    dialog.setCanceledOnTouchOutside(false);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accelerator_main);
        // 初始化界面
        initViews();
        // 登录
        login();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MobclickAgent onResume and onPause calls are paired across the activity lifecycle.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initHeader() {
        try {
            backView = findViewById(R.id.head_back);
            titleView = findViewById(R.id.head_title);
            rightButton = findViewById(R.id.head_button);
            titleView.setText(R.string.blue_speed);
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            // INVISIBLE hides the right button but keeps its space in the header layout.
            rightButton.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化Views，包括请求失败时显示的刷新界面
     */
    private void initViews() {
        try {
            initHeader();
            loadView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
            // Retry reruns the whole login, which turns the loading animation back on.
            loadView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    login();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 登录
     */
    private void login() {
        // Loading is shown before the request starts; handleMessage hides it for either outcome.
        showLoadingView();
        ApiClient.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = AcceleratorApi.login(UserInfo.getSavedAccount(getApplicationContext()), UserInfo.getSavedPassword(getApplicationContext()),
                            "", "", getApplicationContext());
                    Logger.e(TAG, "login data=" + result);
                    if (result != null) {
                        JSONObject json = new JSONObject(result);
                        String code = json.getString("code");
                        // Success needs both a "200" code and a non-empty token. Every other path,
                        // including a null response, a JSON error or an empty token, falls through
                        // to MSG_LOAD_FAILED.
                        if ("200".equals(code)) {
                            JSONObject dataNode = JsonUtils.getJSONObject("data", json);
                            String token = JsonUtils.getString("token", dataNode, "");
                            if (!TextUtils.isEmpty(token)) {
                                // AcceleratorBasePaymentActivity later sends this token with
                                // orders and as the channel id, so it must be stored before the
                                // buy fragment appears.
                                AcceleratorUrls.setToken(token);
                                messageHandler.sendEmptyMessage(MSG_SHOW_MAIN);
                                return;
                            } else {
                                Logger.e(TAG, "token is null, login fail");
                            }
                        } else if (code.equals("2011")) {

                        }
                    }
                } catch (Exception e) {
                    // Only the exception path clears the current term; a non-200 reply leaves it
                    // in place.
                    ApiConfig.currentTerm = null;
                    e.printStackTrace();
                }
                messageHandler.sendEmptyMessage(MSG_LOAD_FAILED);
            }
        });
    }

    /**
     * Does nothing for a null activity; a failing startActivity is caught and its stack trace
     * printed.
     */
    public static void start(Activity activity) {
        if (activity != null) {
            try {
                Intent intent = new Intent(activity, AcceleratorMainActivity.class);
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 展示Loading加载状态
     */
    private void showLoadingView() {
        if (loadView != null) {
            loadView.showLoading();
        }
    }

    /**
     * 取消Loading
     */
    private void hideLoadingView() {
        if (loadView != null) {
            loadView.stopLoading();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Results from a login that ends after the screen has closed are dropped.
            if (NetUtil.isActivityFinished(this)) {
                return;
            }
            // The loading animation stops for every message before the switch.
            hideLoadingView();
            switch (msg.what) {
                case MSG_SHOW_MAIN:
                    fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                    buyFragment = new MainBuyFragment();
                    transaction.replace(R.id.contentLay, buyFragment);
                    // commitAllowingStateLoss lets the fragment be placed even after state has
                    // been saved; a repeated MSG_SHOW_MAIN replaces the previous fragment instead
                    // of adding another.
                    transaction.commitAllowingStateLoss();
                    break;
                case MSG_LOAD_FAILED:
                    // Shows the fail view, whose retry listener set in initViews calls login
                    // again.
                    loadView.showFailView();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
