/*
 * Lets the user spend score points on days of service, either for their own VIP status or for one
 * device whose id is passed in at launch; the launch extras fix which mode applies. onCreate reads
 * the mode, builds the views and loads the current balance and the price per day from the server
 * on a background thread. Results come back as messages to handler, which is built around this
 * activity as its MessageCallback, and handleMessage fills the grid of day options. A tap on an
 * option, or on the custom-days input, leads to a confirmation dialog and then to a signed
 * request. A successful request closes the activity with result code 103.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.ScoreExchangeAdapter;
import com.pelvevik.autorun.fragment.MyCenterFragment;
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
import com.pelvevik.autorun.view.MyGridView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 积分兑换
 *
 */
public class ScoreExchangeActivity extends BaseSwipeBackActivity implements View.OnClickListener,
        ScoreExchangeAdapter.ExchangeListener, MessageCallback {
    private final static String TAG = ScoreExchangeActivity.class.getSimpleName();
    /**
     * Boolean extra that selects VIP mode; when absent, initData falls back to device mode.
     */
    private final static String EXTRA_EXCHANGE_VIP = "exchgange_vip";
    /**
     * String extra holding the device id; device mode cannot work without it.
     */
    private final static String EXTRA_DEVICE_ID = "device_id";
    private View headBack;
    private TextView headTitle;
    private TextView userName, scoreView;
    private View scoreHelp;
    private MyGridView gridView;

    private CommonLoadAnimView loadView;
    private ScoreExchangeAdapter exchangeAdapter;

    private String deviceId;
    /**
     * Score cost of one day, read from the last successful load; -1 when the server response lacks
     * the field. handleMessage only builds the option grid when this is above zero, and
     * confirmExchange multiplies it by the chosen days.
     */
    private int scorePerDay;

    /**
     * Message codes that background work sends to handler; handleMessage switches on them, so each
     * value must stay distinct.
     */
    private final int MSG_SCORE_LOADED = 1;
    private final int MSG_LOAD_FAILED = 2;
    private final int MSG_EXCHANGE_OK = 3;
    private final int MSG_EXCHANGE_FAILED = 4;
    /**
     * Progress dialog shown while an exchange request runs; it is dismissed on the exchange result
     * and again in onDestroy.
     */
    private AlertDialog progressDialog = null;
    private Handler handler = new MessageHandler(this);

    private boolean exchangeVip = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score_exchange);
        initData();
        initViews();
        if (exchangeVip) {
            loadVipInfo();
        } else {
            loadScore();
        }
    }

    private void initData() {
        // Reads the mode and device id from the launch intent. In device mode an empty or missing
        // id makes the activity finish, since every device request sends it as "tid".
        try {
            Intent intent = getIntent();
            exchangeVip = intent.getBooleanExtra(EXTRA_EXCHANGE_VIP, false);
            deviceId = null;
            if (intent.hasExtra(EXTRA_DEVICE_ID)) {
                deviceId = intent.getStringExtra(EXTRA_DEVICE_ID);
                Logger.e(TAG, "initData  deviceId=" + deviceId);
            }
            if (!exchangeVip && TextUtils.isEmpty(deviceId)) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initTitleBar() {
        try {
            headTitle = (TextView) findViewById(R.id.head_title);
            headBack = findViewById(R.id.head_back);
            headBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // Title text follows the mode, so the user can tell which kind of exchange the screen
            // performs.
            if (exchangeVip) {
                headTitle.setText(R.string.score_exchange_vip);
            } else {
                headTitle.setText(R.string.score_exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        try {
            initTitleBar();
            userName = (TextView) findViewById(R.id.userName);
            scoreView = (TextView) findViewById(R.id.scoreView);
            scoreHelp = findViewById(R.id.scoreHelp);
            gridView = (MyGridView) findViewById(R.id.gridview);
            loadView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
            // Retry repeats the same load that onCreate chose, so a failed load can be retried
            // without reopening the screen.
            loadView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (exchangeVip) {
                        loadVipInfo();
                    } else {
                        loadScore();
                    }
                }
            });
            scoreHelp.setOnClickListener(this);
            // Shows the cached balance at once; it is drawn again after each successful load.
            refreshScore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Asks the user to confirm before spending score. scorePerDay holds the unit price for one day from
     * the last load, so the shown cost is scorePerDay * days; for example, a price of 10 and 3 days
     * shows 30. Confirming dispatches to the VIP or the device exchange according to the mode
     * chosen at launch.
     */
    private void confirmExchange(final Activity activity, final int days) {
        DialogUtils.showConfirmDialog(activity, R.string.notice, String.format(
                getString(R.string.score_exchange_confirm),
                scorePerDay * days + "", days + ""), new DialogUtils.DialogCallback() {
            @Override
            public void onCancel(View v, AlertDialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onConfirm(View v, AlertDialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (exchangeVip) {
                    exchangeVipDays(days);
                } else {
                    exchangeDeviceDays(days);
                }
            }
        });
    }

    /**
     * Builds a dialog where the user types a custom number of days. It returns the dialog, or null
     * if building it throws.
     */
    private AlertDialog showInputDialog(final Context context) {
        AlertDialog alertDialog = null;
        try {
            final AlertDialog dialog = new AlertDialog.Builder(context)
                    .create();
            LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
                    .inflate(R.layout.dlg_input_exchange_time_layout, null);
            TextView dlgTitle = (TextView) layout.findViewById(R.id.dlg_title);
            final EditText tmeInput = (EditText) layout
                    .findViewById(R.id.tmeInput);
            TextView cancelView = (TextView) layout
                    .findViewById(R.id.dlg_cancel);
            TextView confirmView = (TextView) layout
                    .findViewById(R.id.dlg_confirm);
            dlgTitle.setText(R.string.please_input_exchange_time);
            cancelView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                }
            });
            confirmView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Validation keeps the dialog open on bad input. Empty text shows a hint,
                        // and zero or a negative number shows a correction hint. Text that
                        // Integer.parseInt rejects, such as letters or a value beyond the int
                        // range like 99999999999, throws and lands in the catch below, so nothing
                        // happens.
                        String tme = tmeInput.getText().toString().trim();
                        if (TextUtils.isEmpty(tme)) {
                            Toast.makeText(context,
                                    R.string.please_input_exchange_time,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        int day = Integer.parseInt(tme);
                        if (day <= 0) {
                            Toast.makeText(context,
                                    R.string.please_input_correct_exchange_time,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The input dialog is closed before the confirmation dialog opens, so the
                        // two never stack.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        confirmExchange(ScoreExchangeActivity.this, day);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // The custom layout is set on the window after show(), because AlertDialog installs
            // its own content when first shown and would replace a layout set earlier.
            dialog.show();
            Window window = dialog.getWindow();
            window.setGravity(Gravity.NO_GRAVITY);
            window.setContentView(layout);
            dialog.setCanceledOnTouchOutside(false);
            // allow the input field to take focus and the soft keyboard
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            // Assigned only after every step succeeded, so a failure part way returns null.
            alertDialog = dialog;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return alertDialog;
    }

    /**
     * Opens the screen in VIP mode; the caller picks the request code and receives 103 on a
     * successful exchange.
     */
    public static void startForVip(final Activity activity, final int requestCode) {
        try {
            Intent intent = new Intent(activity, ScoreExchangeActivity.class);
            intent.putExtra(EXTRA_EXCHANGE_VIP, true);
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the screen in device mode for the given id, always with request code 105.
     */
    public static void startForDevice(final Activity activity, final String deviceId) {
        try {
            Intent intent = new Intent(activity, ScoreExchangeActivity.class);
            intent.putExtra(EXTRA_DEVICE_ID, deviceId);
            intent.putExtra(EXTRA_EXCHANGE_VIP, false);
            activity.startActivityForResult(intent, 105);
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

    /**
     * Draws the user name and balance. Without a current user (ApiConfig.currentTerm is null) both
     * format strings get an empty value. Otherwise the score that the last load stored in
     * ApiConfig is shown.
     */
    private void refreshScore() {
        try {
            if (ApiConfig.currentTerm == null) {
                String text = getString(R.string.score_detail_name);
                userName.setText(String.format(text, ""));

                text = getString(R.string.score_detail_score);
                scoreView.setText(String.format(text, ""));
            } else {
                MyCenterFragment.showUserName(userName);
                Logger.e(TAG, "user score=" + ApiConfig.getCurrentTermScore());
                scoreView.setText(String.format(getString(R.string.score_detail_score),
                        String.valueOf(ApiConfig.getCurrentTermScore())));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Device mode load. With no network it posts MSG_LOAD_FAILED at once, so the retry view
     * appears instead of a spinner that would never end.
     */
    private void loadScore() {
        if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network,
                    Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessage(MSG_LOAD_FAILED);
            return;
        }
        showLoading();
        ApiClient.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on a background thread. Code "200" stores the balance (0 if missing)
                    // and the per-day price from "score_onehour" (-1 if missing). A login code
                    // posts the failure with a login-invalid text and asks the user to log in. Any
                    // other code, an empty reply or a parse error falls through to a plain
                    // MSG_LOAD_FAILED.
                    String result = ApiClient.getScoreOrInviteFor(deviceId);
                    Logger.e(TAG, "get score data=" + result);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject object = new JSONObject(result);
                        String code = object.getString("code");
                        if ("200".equals(code)) {
                            object = JsonUtils.getJSONObject("data", object);
                            ApiConfig.setCurrentTermScore(JsonUtils.getInt("score",
                                    object, 0));
                            scorePerDay = JsonUtils.getInt("score_onehour", object, -1);
                            handler.sendEmptyMessage(MSG_SCORE_LOADED);
                            return;
                        } else if (UserInfo.isLoginCode(code)) {
                            Message msg = new Message();
                            msg.what = MSG_LOAD_FAILED;
                            msg.obj = getString(R.string.login_invalid);
                            handler.sendMessage(msg);
                            UserInfo.promptLogin(ScoreExchangeActivity.this, code);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_LOAD_FAILED);
                }
            }
        });
    }

    /**
     * VIP mode load. It follows the same flow as loadScore, but it uses a signed POST and reads
     * the price from "val".
     */
    private void loadVipInfo() {
        Logger.e(TAG, "getScoreExchangeVipInfoFromNet");
        if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network,
                    Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessage(MSG_LOAD_FAILED);
            return;
        }
        showLoading();
        ApiClient.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> postMap = new HashMap<String, String>();
                    postMap.put("_ts", System.currentTimeMillis() + "");
                    postMap.put("token", ApiConfig.getCurrentTermToken());
                    // The signature covers only "_ts" and "token"; "_sign" is added afterwards, so
                    // it never signs itself.
                    String sign = NetUtil.signParams(postMap, ApiConfig.SIGN_KEY, "#");
                    postMap.put("_sign", sign);
                    String data = ApiClient.postForm(ApiConfig.buildApiUrl(ApiConfig.scoreVipInfoPath), postMap);
                    Logger.e(TAG, "request data=" + data);
                    if (!TextUtils.isEmpty(data)) {
                        JSONObject json = new JSONObject(data);
                        String code = json.getString("code");
                        if ("200".equals(code)) {
                            JSONObject obj = JsonUtils.getJSONObject("data", json);
                            ApiConfig.setCurrentTermScore(JsonUtils.getInt("score",
                                    obj, 0));
                            scorePerDay = JsonUtils.getInt("val", obj, -1);
                            handler.sendEmptyMessage(MSG_SCORE_LOADED);
                            return;
                        } else if (UserInfo.isLoginCode(code)) {
                            Message msg = new Message();
                            msg.what = MSG_LOAD_FAILED;
                            msg.obj = getString(R.string.login_invalid);
                            handler.sendMessage(msg);
                            UserInfo.promptLogin(ScoreExchangeActivity.this, code);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_LOAD_FAILED);
                }
            }
        });
    }

    /**
     * Runs for every message sent to handler. It does nothing once the activity is finishing, so
     * no views or dialogs are touched after close. The loading view is hidden for every message
     * code.
     */
    @Override
    public void handleMessage(Message msg) {
        try {
            if (NetUtil.isActivityFinished(this)) {
                return;
            }
            hideLoading();
            switch (msg.what) {
                case MSG_EXCHANGE_OK:
                    DialogUtils.dismissDialog(progressDialog);
                    Toast.makeText(getApplicationContext(), R.string.exchange_succ,
                            Toast.LENGTH_SHORT).show();
                    // Result code 103 tells the caller that score was spent, so it can refresh its
                    // own state.
                    setResult(103);
                    finish();
                    break;
                case MSG_EXCHANGE_FAILED:
                    // The server's "msg" text is shown when present; a null or empty obj, as sent
                    // after network or parse errors, falls back to the generic failure text.
                    Toast toast = null;
                    if (msg.obj == null) {
                        toast = Toast.makeText(getApplicationContext(), R.string.exchange_fail,
                                Toast.LENGTH_SHORT);
                    } else {
                        String message = (String) msg.obj;
                        if (TextUtils.isEmpty(message)) {
                            toast = Toast.makeText(getApplicationContext(), R.string.exchange_fail,
                                    Toast.LENGTH_SHORT);
                        } else {
                            toast = Toast.makeText(getApplicationContext(), message,
                                    Toast.LENGTH_SHORT);
                        }
                    }
                    toast.show();
                    DialogUtils.dismissDialog(progressDialog);
                    break;
                case MSG_LOAD_FAILED:
                    // A login failure carries a text in obj and shows it as a toast; a plain
                    // failure shows only the retry view.
                    loadView.showFailView();
                    if (msg.obj != null) {
                        Toast.makeText(getApplicationContext(), (String) msg.obj,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case MSG_SCORE_LOADED:
                    // A price of zero or below (for example -1 when the field was missing) cannot
                    // make sensible options, so the fail view is shown instead of the grid. The
                    // balance is redrawn in both cases.
                    if (scorePerDay > 0) {
                        exchangeAdapter = new ScoreExchangeAdapter(getApplicationContext(), scorePerDay);
                        exchangeAdapter.setListener(this);
                        gridView.setAdapter(exchangeAdapter);
                    } else {
                        loadView.showFailView();
                    }
                    refreshScore();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.scoreHelp) {
                MyInviteActivity.openRule(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a progress dialog that is still showing when the activity goes away.
        DialogUtils.dismissDialog(progressDialog);
        progressDialog = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired Umeng analytics calls that track this screen's visible time.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onExchangeClick(int position) {
        if (exchangeAdapter != null) {
            if (exchangeAdapter.isOtherOption(position)) {
                showInputDialog(this);
            } else {
                int days = exchangeAdapter.getDayValue(position);
                confirmExchange(this, days);
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.please_select_score_exchange, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Device exchange as a signed GET. With no network it only shows a toast; the progress dialog
     * is not opened.
     */
    private void exchangeDeviceDays(final int days) {
        if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
        ApiClient.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> postMap = new HashMap<String, String>();
                    postMap.put("token", ApiConfig.getCurrentTermToken());
                    postMap.put("id", ApiConfig.getCurrentTermId());
                    postMap.put("tid", deviceId);
                    postMap.put("days", days + "");
                    postMap.put("_ts", String.valueOf(System.currentTimeMillis()));

                    // The query string and the signature are both built from the map before
                    // "_sign" exists. The signature is then appended by hand, so the server sees
                    // the signed fields plus the signature.
                    String url = NetUtil.buildQuery(postMap, null);
                    String sign = NetUtil.signParams(postMap,
                            ApiConfig.SIGN_KEY, "#");
                    String postUrl = ApiConfig.buildApiUrl(ApiConfig.scoreExchangePath);

                    url = postUrl + url + "&_sign=" + sign;
                    Logger.e(TAG, "score exchange url=" + url);
                    String data = NetUtil.decodeResponse(NetUtil.httpGet(url));
                    Logger.e(TAG, "score exchange data=" + data);
                    if (data != null) {
                        JSONObject json = new JSONObject(data);
                        String code = JsonUtils.getString("code", json);
                        // On "200" the reply data is only logged; success needs nothing from it.
                        // Any other code posts the failure with the server's "msg" and passes the
                        // code to promptLogin. A null reply or any exception ends in an empty
                        // MSG_EXCHANGE_FAILED.
                        if ("200".equals(code)) {
                            String result = json.getString("data");
                            Logger.e(TAG, "exchange data=" + result);

                            Message msg = handler.obtainMessage();
                            msg.what = MSG_EXCHANGE_OK;
                            handler.sendMessage(msg);
                            return;
                        } else {
                            String message = json.getString("msg");
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_EXCHANGE_FAILED;
                            msg.obj = message;
                            handler.sendMessage(msg);
                            UserInfo.promptLogin(ScoreExchangeActivity.this, code);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(MSG_EXCHANGE_FAILED);
            }
        });

    }

    /**
     * VIP exchange, sent as a signed POST form. Its field is named "day", not "days", and it sends
     * no device or user id, only the token. Response handling matches exchangeDeviceDays.
     */
    private void exchangeVipDays(final int days) {
        if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
        ApiClient.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> postMap = new HashMap<String, String>();
                    postMap.put("token", ApiConfig.getCurrentTermToken());
                    postMap.put("day", days + "");
                    postMap.put("_ts", System.currentTimeMillis() + "");
                    // The signature is computed before "_sign" is put into the map, as in
                    // loadVipInfo.
                    String sign = NetUtil.signParams(postMap, ApiConfig.SIGN_KEY, "#");
                    postMap.put("_sign", sign);

                    String data = ApiClient.postForm(ApiConfig.buildApiUrl(ApiConfig.scoreExchangeVipPath), postMap);
                    Logger.e(TAG, "score exchange vip data=" + data);
                    if (data != null) {
                        JSONObject json = new JSONObject(data);
                        String code = JsonUtils.getString("code", json);
                        if ("200".equals(code)) {
                            String result = json.getString("data");
                            Logger.e(TAG, "exchange data=" + result);

                            Message msg = handler.obtainMessage();
                            msg.what = MSG_EXCHANGE_OK;
                            handler.sendMessage(msg);
                            return;
                        } else {
                            String message = json.getString("msg");
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_EXCHANGE_FAILED;
                            msg.obj = message;
                            handler.sendMessage(msg);
                            UserInfo.promptLogin(ScoreExchangeActivity.this, code);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(MSG_EXCHANGE_FAILED);
            }
        });

    }

}
