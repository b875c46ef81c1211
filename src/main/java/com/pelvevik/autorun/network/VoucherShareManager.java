/*
 * Asks the server to give or receive share-reward vouchers and reacts to the reply with dialogs.
 * giveVoucher and receiveVoucher record scope and action, then call requestVouchers. That method
 * sends a signed GET on a new thread, fills the shared vouchers list from the "ret" array and
 * posts a message code. The handler shows a claim dialog after a give, and confirming it issues a
 * receive request with the same scope. After a successful receive it shows a success dialog that
 * leads to the wallet and reports true to the listener, and a failed receive reports false. Static
 * helpers keep a per-term timestamp in preferences that limits sharing to once per day.
 */
package com.pelvevik.autorun.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.pelvevik.autorun.MyWalletActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.Rule;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.util.PrefUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 分享有礼功能: 分享后赠送并领取代金券
 */
public class VoucherShareManager {
    private static final String TAG = "p";

    private VoucherResultListener listener;
    private Activity activity;
    /**
     * Written by the worker thread and read by both dialogs for the voucher count. init makes it
     * non-null, and later requests clear and refill it.
     */
    private List<Rule> vouchers = null;
    /**
     * scope and action hold the last request, so the claim dialog can repeat it with the same
     * scope as a receive.
     */
    private String scope;// type区分
    private String action;// act
    private String regAction = "reg";
    private Handler handler;

    private final String SCOPE_SHARE = "share";
    private final String ACT_LOGIN = "login";
    private final String ACT_GIVE = "give";
    private final String ACT_RECV = "recv";

    /**
     * Codes from the worker to handler. Only the non-200 failure paths put the server's msg in
     * obj, and the handler never reads obj.
     */
    private static final int MSG_SHOW_CLAIM = 1;
    private static final int MSG_SHOW_EMPTY = 2;
    private static final int MSG_SHOW_GET = 3;
    private static final int MSG_RECV_FAIL = 4;
    private static final int MSG_GIVE_FAIL = 5;
    private static final String LAST_SHARE_TIME_KEY = "last_share_voucher_time";

    public interface VoucherResultListener {
        /**
         * @param isOK true if there are new vouchers, false otherwise
         */
        void onResult(boolean isOK);
    }

    public VoucherShareManager(Activity activity) {
        //默认 null:不处理结果
        init(activity, null);
    }

    public VoucherShareManager(Activity activity, VoucherResultListener listener) {
        init(activity, listener);
    }

    /**
     * The key is per term: for a term id of 42 it becomes "last_share_voucher_time_42". With no
     * active term it is null, so canShareToday returns true and saveLastShareTime stores nothing.
     */
    private static String lastShareTimeKey() {
        if (ApiConfig.hasActiveTerm()) {
            return LAST_SHARE_TIME_KEY + "_" + ApiConfig.getCurrentTermId();
        } else {
            return null;
        }
    }

    private void requestVouchers(String type, String act) {
        new Thread() {
            public void run() {
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", ApiConfig.getCurrentTermToken());
                    params.put("act", act);
                    params.put("scope", type);
                    params.put("spid", ApiConfig.getChannelId(activity.getApplicationContext()));
                    params.put("plat", ApiConfig.PLATFORM_TAG);
                    final String ts = String.valueOf(System.currentTimeMillis());
                    params.put("_ts", ts);
                    // _ts is put in the map before it is passed to signParams together with
                    // SIGN_KEY and "#". That same map also supplies the query string.
                    String url = ApiConfig.buildApiUrl(ApiConfig.URL_USER_GOODS) + NetUtil.buildQuery(params, null)
                            + "&_sign=" + NetUtil.signParams(params, ApiConfig.SIGN_KEY, "#");

                    Logger.e(TAG, "getUserGoodsurl:" + url);
                    String dataStr = NetUtil
                            .decodeResponse(NetUtil.httpGet(url));
                    Logger.e(TAG, "getUserGood返回dataStr: " + dataStr);

                    if (dataStr != null) {
                        JSONObject json = new JSONObject(dataStr);
                        String code = JsonUtils.getString("code", json);
                        if ("200".equals(code)) {
                            // A 200 reply whose ret is missing or empty skips this block and ends
                            // in the generic failure at the bottom.
                            if (!TextUtils.isEmpty(JsonUtils.getString("ret", json))) {
                                JSONArray array = JsonUtils.getJSONArray("ret", json);
                                if (vouchers != null) {
                                    vouchers.clear();
                                } else {
                                    vouchers = new ArrayList<Rule>();
                                }
                                for (int i = 0; array != null && i < array.length(); i++) {
                                    JSONObject jsonObject = (JSONObject) array
                                            .opt(i);
                                    Rule rule = Rule.fromJson(TAG,
                                            jsonObject);
                                    vouchers.add(rule);
                                }

                                // 提示dialog..
                                if (act.equals(ACT_RECV)) {
                                    if (vouchers.size() > 0) {
                                        handler.sendEmptyMessage(MSG_SHOW_GET);
                                    } else {
                                        handler.sendEmptyMessage(MSG_SHOW_EMPTY);
                                    }
                                } else {
                                    if (vouchers.size() > 0) {
                                        handler.sendEmptyMessage(MSG_SHOW_CLAIM);
                                    } else {
                                        handler.sendEmptyMessage(MSG_SHOW_EMPTY);
                                    }
                                }
                                return;
                            }
                        } else {
                            // A non-200 code picks the failure message by act and attaches the
                            // server's msg text.
                            Message msg;
                            if (act.equals(ACT_RECV)) {
                                msg = handler
                                        .obtainMessage();
                                msg.what = MSG_RECV_FAIL;
                                msg.obj = JsonUtils.getString("msg", json);
                                handler.sendMessage(msg);
                            } else {
                                msg = handler
                                        .obtainMessage();
                                msg.what = MSG_GIVE_FAIL;
                                msg.obj = JsonUtils.getString("msg", json);
                                handler.sendMessage(msg);
                            }
                            return;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Reached on a null body, on a 200 reply without ret, or on any exception, and
                // sends a failure with no obj.
                if (act.equals(ACT_RECV)) {
                    handler.sendEmptyMessage(MSG_RECV_FAIL);
                } else {
                    handler.sendEmptyMessage(MSG_GIVE_FAIL);
                }
            }
        }.start();
    }

    private void init(Activity activity, VoucherResultListener listener) {
        this.activity = activity;
        this.listener = listener;
        vouchers = new ArrayList<>();
        initHandler();
    }

    private void initHandler() {
        // This Handler is bound to the constructing thread's looper. It drops every message once
        // the activity is finished, so no dialog or listener call happens after that.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (NetUtil.isActivityFinished(activity)) {
                        return;
                    }
                    switch (msg.what) {
                        case MSG_SHOW_CLAIM:
                            showClaimDialog();
                            break;
                        case MSG_SHOW_GET:
                            showGetSuccessDialog();
                            if (listener != null) {
                                listener.onResult(true);
                            }
                            break;
                        // Empty results and give failures are ignored here, so the listener hears
                        // only about receive outcomes.
                        case MSG_SHOW_EMPTY:
                            break;
                        case MSG_RECV_FAIL:
                            if (listener != null) {
                                listener.onResult(false);
                            }
                            break;
                        case MSG_GIVE_FAIL:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }


    // 分享规则一天一次
    public static boolean canShareToday(Context context) {
        String key = lastShareTimeKey();
        if (key == null) {
            return true;
        }
        long lastUpdateTime = PrefUtils.getLong(
                context, key, -1L);

        int dayDiff = -1;
        try {
            Logger.e(TAG, "lastUpdateTime="
                    + lastUpdateTime);
            SimpleDateFormat formatDay = new SimpleDateFormat("D");
            Date today = new Date(System.currentTimeMillis());
            Date lastDay = new Date(lastUpdateTime);
            dayDiff = Integer.parseInt(formatDay.format(today))
                    - Integer.parseInt(formatDay.format(lastDay));

            Logger.e(TAG,
                    "today=" + formatDay.format(today) + " ,last day="
                            + formatDay.format(lastDay));
        } catch (Exception e) {
            dayDiff = -1;
            e.printStackTrace();
        }
        Logger.e(TAG, "day=" + dayDiff);
        if (lastUpdateTime > 0 && dayDiff == 0)
            return false;
        else
            return true;
    }

    /**
     * Stores the current time under the per-term key. It does nothing without a term or a context,
     * and any exception is only printed.
     */
    private static void saveLastShareTime(Context context) {
        Logger.e(TAG, "saveLastShareGetVoucherTime");
        try {
            String key = lastShareTimeKey();
            if (key != null && context != null) {
                PrefUtils.putLong(context,
                        key, System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The count is inserted as a string, for example "3". On confirm while offline, the dialog
     * stays open with a toast. Otherwise it is dismissed and a receive request is sent with the
     * stored scope.
     */
    private void showClaimDialog() {
        String prompt = String.format(
                activity.getString(R.string.has_voucher_can_get), vouchers.size()
                        + "");
        final AlertDialog dlg = DialogUtils.showConfirmDialog(activity,
                activity.getString(R.string.notice1), prompt,
                R.string.share_reward_ok_button, R.string.dlg_cancel,
                new DialogUtils.DialogCallback() {

                    @Override
                    public void onConfirm(View view, AlertDialog dialog) {
                        if (!NetUtil.isNetworkAvailable(activity)) {
                            Toast.makeText(activity,
                                    R.string.no_network, Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }
                        // 一键领取
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        action = ACT_RECV;
                        requestVouchers(scope, action);
                    }

                    @Override
                    public void onCancel(View view, AlertDialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });

        // The dialog is made non-cancelable, so only its two buttons close it.
        if (dlg != null) {
            dlg.setCancelable(false);
            dlg.setCanceledOnTouchOutside(false);
        }
    }

    private void showGetSuccessDialog() {
        String prompt = String.format(
                activity.getString(R.string.get_voucher_succ), vouchers.size()
                        + "");
        final AlertDialog dlg = DialogUtils.showConfirmDialog(activity,
                activity.getString(R.string.notice1), prompt,
                R.string.go_to_see, R.string.dlg_cancel,
                new DialogUtils.DialogCallback() {

                    @Override
                    public void onConfirm(View view, AlertDialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        MyWalletActivity.launch(activity);
                    }

                    @Override
                    public void onCancel(View view, AlertDialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });

        if (dlg != null) {
            dlg.setCancelable(false);
            dlg.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * When offline it returns without any toast or listener call, and no request is sent.
     */
    public void receiveVoucher() {
        if (!NetUtil.isNetworkAvailable(activity)) {
            return;
        }
        scope = SCOPE_SHARE;
        action = ACT_RECV;
        requestVouchers(SCOPE_SHARE, ACT_RECV);
    }

    /**
     * Sends a give request with the share scope. A non-empty reply then leads to the claim dialog.
     */
    public void giveVoucher() {
        if (!NetUtil.isNetworkAvailable(activity)) {
            return;
        }
        scope = SCOPE_SHARE;
        action = ACT_GIVE;
        requestVouchers(SCOPE_SHARE, ACT_GIVE);
    }
}
