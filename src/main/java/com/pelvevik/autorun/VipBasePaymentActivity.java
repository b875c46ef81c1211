/*
 * Places a VIP order with the server on a background thread, passes the returned order to the
 * ZenviTra SDK's doPay, and sends every outcome through a Handler so the UI work runs on the main
 * thread. The SDK reports back through payResultListener, which records a statistic, posts a
 * message and calls one of the three abstract hooks. handlePaymentMessage always dismisses the
 * shared progressDialog first, then toasts, toggles the subclass loading UI, or sets
 * RESULT_SUCCESS and finishes. Call requestVipOrder only after the activity is created, because it
 * shows the dialog on this activity and the SDK pays against it.
 */
package com.pelvevik.autorun;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.pelvevik.autorun.model.Rule;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.model.Product2;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.zenvitra.sdk.main.ZenviTraSDKCommon;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import app.stats.StatReporter;
import org.json.JSONObject;

public abstract class VipBasePaymentActivity extends BaseSwipeBackActivity {
    private final String logTag = VipBasePaymentActivity.class.getSimpleName();

    /**
     * Set from the order response on the worker thread and cleared on cancel or failure; it stays
     * set after a successful payment.
     */
    private String orderId;//存储订单号
    private final int MSG_PAY_STARTED = 101;
    private final int MSG_ERROR = 102;
    /**
     * Public because it is both a message code and the result code handed to the caller when the
     * activity finishes after a successful payment.
     */
    public static final int RESULT_SUCCESS = 103;
    private final int MSG_PAY_FAILED = 104;
    private final int MSG_ORDER_ERROR_TOAST = 105;
    private final int MSG_PAY_CANCELLED = 106;
    private final int MSG_TOAST = 107;

    /**
     * Holds the activity weakly, so a message that arrives after the activity has been collected
     * is dropped instead of being dispatched.
     */
    private static class PaymentHandler extends Handler {
        private final WeakReference<VipBasePaymentActivity> activityRef;
        public PaymentHandler(VipBasePaymentActivity activity) {
            activityRef = new WeakReference<VipBasePaymentActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VipBasePaymentActivity activity = activityRef.get();
            if (activity != null) {
                activity.handlePaymentMessage(msg);
            }
        }
    }

    /**
     * Assigned by requestVipOrder and dismissed when any message is handled, so at most one
     * payment flow should be in progress at a time.
     */
    private AlertDialog progressDialog = null;
    // 通过弱引用持有Activity，避免内存泄漏
    private Handler handler = new PaymentHandler(this);

    /**
     * The cancel and failure callbacks clear the order id and report "0". Success reports "1".
     * Each then posts its message and calls the subclass hook directly rather than through the
     * handler, so the hook runs on whatever thread the SDK uses for the callback.
     */
    private ZenviTraSDKCommon.UserPayResultListener payResultListener = new ZenviTraSDKCommon.UserPayResultListener() {
        @Override
        public void onPayCancel() {
            clearOrderId();

            // 统计上报云手机购买结果, value: "0"表示购买失败
            StatReporter.getInstance().enqueue("pay_order", "0");

            if (handler != null) {
                handler.sendEmptyMessage(MSG_PAY_CANCELLED);
            }

            onPayCancelled();
        }

        @Override
        public void onPayFailed() {
            clearOrderId();

            // 统计上报云手动购买结果, value: "0"表示购买失败
            StatReporter.getInstance().enqueue("pay_order", "0");
            if (handler != null) {
                handler.sendEmptyMessage(MSG_PAY_FAILED);
            }

            onPayFailure();
        }

        @Override
        public void onPaySuccess() {
            Logger.e(logTag, "onPaySuccess 支持成功");
            // 统计上报云手动购买结果, value: "1"表示购买成功
            StatReporter.getInstance().enqueue("pay_order", "1");
            if (handler != null) {
                handler.sendEmptyMessage(RESULT_SUCCESS);
            }

            onPaySucceeded();
        }
    };

    /**
     * Exceptions are swallowed so that a message arriving while the activity is being torn down
     * cannot crash the app.
     */
    private void handlePaymentMessage(Message msg) {
        try {
            if (NetUtil.isActivityFinished(VipBasePaymentActivity.this)) {
                return;
            }

            // Runs for every message, including MSG_PAY_CANCELLED and MSG_PAY_FAILED, which then
            // fall to default and return without changing the loading state.
            DialogUtils.dismissDialog(progressDialog);

            switch (msg.what) {
                // Returns early so the setLoading(false) at the end does not undo the loading
                // state while the SDK payment screen is open.
                case MSG_PAY_STARTED :// 支付已经开始
                    setLoading(true);

                    DialogUtils.dismissDialog(progressDialog);
                    return;
                case MSG_ERROR :
                    DialogUtils.dismissDialog(progressDialog);
                    Toast toast;
                    // MSG_ERROR posted with no object, as from the worker's fallback, falls back
                    // to the pay_fail string resource.
                    if (msg.obj != null && msg.obj instanceof String) {
                        toast = Toast.makeText(getApplicationContext(), msg.obj.toString(),
                                Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(getApplicationContext(), R.string.pay_fail,
                                Toast.LENGTH_SHORT);
                    }
                    toast.show();
                    break;
                case RESULT_SUCCESS :// 支付成功
                    DialogUtils.dismissDialog(progressDialog);
                    setResult(RESULT_SUCCESS, new Intent());
                    finish();
                    return;
                // A server code of "2012" is shown to the user and then treated like a successful
                // payment: RESULT_SUCCESS is re-posted, so the activity finishes with that result.
                case MSG_ORDER_ERROR_TOAST :// 提示用户后按支付成功处理
                    String tip = (String) msg.obj;
                    Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
                    handler.sendEmptyMessage(RESULT_SUCCESS);
                    return;
                case MSG_TOAST :
                    DialogUtils.dismissDialog(progressDialog);
                    String info = (String) msg.obj;
                    Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    return;
            }

            // Reached only by MSG_ERROR and MSG_TOAST, which break instead of returning.
            setLoading(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 子类控制自有的loading UI
    public abstract void setLoading(boolean loading);

    /**
     * 充值结果回调地址
     */
    public static String getPaymentUrl() {
        return ApiConfig.URL_RECV_VIP_YUNSHOUJI;
    }

    private void clearOrderId() {
        orderId = null;
    }

    /**
     * A null rule omits gid and rid from the request. The product must be non-null, because
     * product.id and product.name are read on the worker thread.
     */
    protected void requestVipOrder(final Product2 product, final Rule rule) {
        // Returns before the dialog is shown, so an offline device gets only a toast and no
        // message is posted.
        if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        // 设置Huang.you SDK
        ApiConfig.initZenviTraSdk(getApplicationContext());

        // 显示进度等待dialog
        progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);

        // 发送订单请求
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", ApiConfig.getCurrentTermToken());
                    params.put("uid", ApiConfig.getCurrentTermId());
                    params.put("package", product.id);
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));
                    if (rule != null) {
                        params.put("gid", rule.gid);
                        params.put("rid", rule.rid);
                    }
                    // Reset before the request so that an id from an earlier order does not
                    // survive when this request fails.
                    orderId = null;
                    // Added after every other parameter because the signature covers the map as it
                    // stands at this point. Any parameter added later would not be signed.
                    params.put("_sign", NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#"));

                    String url = ApiConfig.buildApiUrl(ApiConfig.PATH_GET_ORDER_VIP);
                    String result = NetUtil.httpPost(url, params, "utf-8");
                    String data = NetUtil.decodeResponse(result);
                    Logger.e(logTag, "get vip order data=" + data);

                    // A null decoded response skips every branch and ends at the MSG_ERROR
                    // fallback below.
                    if (data != null) {
                        JSONObject body = new JSONObject(data);

                        String resultCode = body.getString("code");
                        // For example, code "200" with data {"oid":"A1",...} leads to doPay. Code
                        // "200" with a missing data object or an empty oid falls through to the
                        // generic error.
                        if ("200".equals(resultCode)) {
                            JSONObject orderData = JsonUtils.getJSONObject("data", body);
                            if (orderData != null) {
                                orderId = JsonUtils.getString("oid", orderData, "");

                                String money = JsonUtils.getString("cash_pay", orderData);
                                String gmoney = JsonUtils.getString("gmoney", orderData);
                                String gid = JsonUtils.getString("gid", orderData);
                                String rid = JsonUtils.getString("rid", orderData);

                                if (!TextUtils.isEmpty(orderId)) {
                                    // The attach payload is built from the gid, rid and amounts
                                    // the server returned, not from the request values, and is
                                    // Base64-encoded JSON.
                                    JSONObject ext = new JSONObject();
                                    ext.put("rid", rid);
                                    ext.put("gid", gid);
                                    ext.put("cash_pay", money);
                                    ext.put("gmoney", gmoney);
                                    Logger.e(logTag, "pay ext=" + ext.toString());
                                    String attach = Base64.encodeToString(ext.toString().getBytes(), Base64.DEFAULT);
                                    ZenviTraSDKCommon.doSet(ApiConfig.getCurrentTermId(), "1");

                                    // 充值id
                                    String product_id = product.id;
                                    Logger.e(logTag, "充值id: product_id=" + product_id);

                                    // money is the server's cash_pay value, so the amount charged
                                    // comes from the order response rather than from the product.
                                    ZenviTraSDKCommon.getInstance().doPay(VipBasePaymentActivity.this, orderId, product_id, product.name,
                                            getPaymentUrl(), ApiConfig.getCurrentTermId(),
                                            UserInfo.getSavedAccount(getApplicationContext()),
                                            ApiConfig.getCurrentTermNick(), "lg", money, attach,
                                            payResultListener);

                                    // Tells the main thread to switch the subclass into its
                                    // loading state while the SDK handles payment.
                                    handler.sendEmptyMessage(MSG_PAY_STARTED);
                                    return;
                                }
                            }
                        } else if ("2012".equals(resultCode)) {
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_ORDER_ERROR_TOAST;
                            msg.obj = JsonUtils.getString("msg", body, "");
                            handler.sendMessage(msg);
                            return;
                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_ERROR;
                            msg.obj = JsonUtils.getString("msg", body, "");
                            handler.sendMessage(msg);

                            // Called with every non-200, non-2012 code, after the error toast has
                            // been posted.
                            UserInfo.promptLogin(VipBasePaymentActivity.this, resultCode);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Shared fallback for a null response, a 200 without a usable order, or any
                // exception thrown while requesting or parsing.
                handler.sendEmptyMessage(MSG_ERROR);
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Called from payResultListener after the order id is cleared and MSG_PAY_FAILED is posted.
     */
    public abstract void onPayFailure();

    public abstract void onPayCancelled();

    /**
     * Called after RESULT_SUCCESS is posted, so it may run before or after the activity finishes.
     */
    public abstract void onPaySucceeded();
}
