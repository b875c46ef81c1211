/*
 * Runs the purchase flow shared by accelerator payment screens. A subclass calls
 * requestOrderWithIsp or requestOrderWithVid. startPayOrder then checks the network, shows a
 * progress dialog, and on a worker thread posts a signed order form and passes the returned order
 * id to ZenviTraSDKCommon.doPay. The worker thread and payResultListener report back by sending
 * message codes to PaymentHandler, which forwards them to dispatchMessage. The listener also calls
 * the subclass hooks handlePaySuccess, handlePayFailed or handlePayCancel directly. A paid result
 * or a 2012 order message ends the activity with result code RESULT_PAID.
 */
package com.pelvevik.autorun.accelerator;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelvevik.autorun.BaseSwipeBackActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.accelerator.model.AcceleratorPackage;
import com.pelvevik.autorun.accelerator.model.KeyNameItem;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.zenvitra.sdk.main.ZenviTraSDKCommon;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class AcceleratorBasePaymentActivity extends BaseSwipeBackActivity {
    private final String TAG = AcceleratorBasePaymentActivity.class.getSimpleName();
    /**
     * These codes share one switch with RESULT_PAID (103), which goes through the same handler, so
     * a new code must not reuse any of these values.
     */
    private final int MSG_SHOW_LOADING = 101;
    private final int MSG_ORDER_ERROR = 102;
    private final int MSG_PAY_FAILED = 104;
    private final int MSG_ORDER_MESSAGE = 105;
    private final int MSG_PAY_CANCELLED = 106;
    private final int MSG_PAY_ERROR = 107;
    /**
     * The worker thread clears this before each request and fills it from the order response; it
     * is cleared again when a payment fails or is cancelled.
     */
    private String orderId;
    protected static final String SELECT_PACKAGE_KEY = "select_package";
    protected static final String PAY_TYPE_KEY = "pay_type";
    private AlertDialog progressDialog = null; // loading对话框
    /**
     * Created in a field initializer, so it binds to the Looper of the thread that constructs the
     * activity, which is the main thread on Android; worker-thread messages are handled there.
     */
    private Handler handler = new PaymentHandler(this);
    public static final int RESULT_CODE_FIRST = 1;
    public static final int RESULT_CODE_SECOND = 2;
    /**
     * Used both as a handler message code and as the activity result code; AcceleratorMainActivity
     * checks for resultCode 103 when a screen it started returns.
     */
    public static final int RESULT_PAID = 103;

    /**
     * 设置加载状态
     *
     * @param loading loading状态
     */
    public abstract void setLoading(boolean loading);

    /**
     * 支付成功处理
     */
    public abstract void handlePaySuccess();

    /**
     * 支付失败处理
     */
    public abstract void handlePayFailed();

    /**
     * 支付取消处理
     */
    public abstract void handlePayCancel();

    /**
     * 按isp下单
     *
     * @param product 购买的商品
     * @param num     购买的数量
     * @param kni     选中的isp
     */
    protected void requestOrderWithIsp(AcceleratorPackage product, int num, KeyNameItem kni) {
        startPayOrder(product, num, kni, null);
    }

    /**
     * 按vid下单
     *
     * @param product 购买的商品
     * @param num     购买的数量
     * @param vid     选中的vid
     */
    protected void requestOrderWithVid(AcceleratorPackage product, int num, String vid) {
        startPayOrder(product, num, null, vid);
    }

    /**
     * 获取支付渠道id
     */
    public static String getChannelId() {
        // Returns whatever token AcceleratorUrls last stored, such as the one
        // AcceleratorMainActivity saves after a successful login.
        return AcceleratorUrls.getToken();
    }

    /**
     * 启动购买流程
     *
     * @param product 包含商品的信息
     * @param num     购买的商品数量
     * @param kni     选中的isp，可为null
     * @param vid     选中的vid，可为null
     */
    private void startPayOrder(final AcceleratorPackage product, final int num, final KeyNameItem kni, final String vid) {
        // Returns with a toast before any dialog is shown, so there is no loading state to undo.
        if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        ApiConfig.initZenviTraSdk(getApplicationContext());
        // Kept in a field so dispatchMessage can dismiss it when a result message arrives.
        progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 订单创建请求
                    Map<String, String> form = new HashMap<>();
                    form.put("token", AcceleratorUrls.getToken());
                    form.put("_ts", String.valueOf(System.currentTimeMillis()));
                    form.put("uid", ApiConfig.getCurrentTermId());
                    form.put("package", product.id);
                    form.put("vnum", String.valueOf(num));
                    // Without a selected isp the form still sends isp "0", and vid is added only
                    // when given; these two fields are the only difference between the isp and vid
                    // entry points.
                    form.put("isp", kni != null ? kni.key : "0");
                    if (vid != null) {
                        form.put("vid", vid);
                    }
                    form.put("is_from", "1");
                    orderId = null;
                    // The signature covers the fields already in the map, so every field must be
                    // added before this line; a field added afterwards would not be signed.
                    form.put("_sign", NetUtil.signParams(form, ApiConfig.ENCRYPT_KEY, "#"));
                    String result = ApiClient.postForm(AcceleratorUrls.buildApiUrl(AcceleratorUrls.orderBatchUrl), form);
                    Logger.e(TAG, "get vpn order data=" + result);
                    if (result != null) {
                        JSONObject json = new JSONObject(result);
                        String code = json.getString("code");
                        // Any code other than "200" is a failure. For "2012" the server msg is
                        // shown and the screen then finishes as if paid. Other codes show the msg
                        // and also pass the code to UserInfo.requireLogin.
                        if (!"200".equals(code)) {
                            if ("2012".equals(code)) {
                                Message lMsg = handler.obtainMessage();
                                lMsg.what = MSG_ORDER_MESSAGE;
                                lMsg.obj = JsonUtils.getString("msg", json, "");
                                handler.sendMessage(lMsg);
                                return;
                            }

                            Message lMsg = handler.obtainMessage();
                            lMsg.what = MSG_ORDER_ERROR;
                            lMsg.obj = JsonUtils.getString("msg", json, "");
                            handler.sendMessage(lMsg);
                            UserInfo.requireLogin(AcceleratorBasePaymentActivity.this, code);
                            return;
                        }
                        JSONObject object = JsonUtils.getJSONObject("data", json);
                        if (object != null) {
                            orderId = JsonUtils.getString("id", object, "");
                            String payExt = JsonUtils.getString("cash_pay", object);
                            // Only a non-empty order id starts the SDK payment; a missing data
                            // node or empty id falls through to the generic MSG_ORDER_ERROR at the
                            // end.
                            if (!TextUtils.isEmpty(orderId)) {
                                Logger.e(TAG, "pay ext=" + "lg");
                                ZenviTraSDKCommon.doSet(ApiConfig.getCurrentTermId(), "1");
                                String product_id = product.id;
                                Logger.e(TAG, "充值id: " + "product_id=" + product_id);
                                // payResultListener receives the outcome; the MSG_SHOW_LOADING
                                // sent right after switches the screen into its loading state once
                                // doPay has been called.
                                ZenviTraSDKCommon.getInstance().doPay(AcceleratorBasePaymentActivity.this, orderId, product_id, product.name,
                                        getChannelId(), ApiConfig.getCurrentTermId(), UserInfo.getSavedAccount(getApplicationContext()),
                                        ApiConfig.getCurrentTermNick(), "lg", payExt, "lg", payResultListener);
                                handler.sendEmptyMessage(MSG_SHOW_LOADING);
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached on a null response, on an exception, or on a "200" reply without a
                // usable id. This message has no obj, so dispatchMessage shows the generic
                // pay_fail text.
                handler.sendEmptyMessage(MSG_ORDER_ERROR);
            }
        }).start();
    }

    /**
     * 支付结果
     */
    private ZenviTraSDKCommon.UserPayResultListener payResultListener = new ZenviTraSDKCommon.UserPayResultListener() {

        // On success the handler message finishes the activity with RESULT_PAID, while
        // handlePaySuccess is called directly from the callback rather than through the handler.
        @Override
        public void onPaySuccess() {
            Logger.e(TAG, "onPaySuccess 支持成功");
            if (handler != null) {
                handler.sendEmptyMessage(RESULT_PAID);
            }
            handlePaySuccess();
        }

        @Override
        public void onPayFailed() {
            // Failure and cancel clear orderId first. Their message codes reach the default branch
            // of dispatchMessage, so the only effect there is dismissing the progress dialog; any
            // other UI response comes from the subclass hook.
            resetOrderId();
            if (handler != null) {
                handler.sendEmptyMessage(MSG_PAY_FAILED);
            }
            handlePayFailed();
        }

        @Override
        public void onPayCancel() {
            resetOrderId();
            if (handler != null) {
                handler.sendEmptyMessage(MSG_PAY_CANCELLED);
            }
            handlePayCancel();
        }
    };

    private void resetOrderId() {
        orderId = null;
    }

    /**
     * Static and holding only a weak reference, so a queued message does not keep a closed
     * activity alive; messages that arrive after the activity is collected are dropped.
     */
    private static class PaymentHandler extends Handler {
        private final WeakReference<AcceleratorBasePaymentActivity> activityRef;

        public PaymentHandler(AcceleratorBasePaymentActivity activity) {
            activityRef = new WeakReference<AcceleratorBasePaymentActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AcceleratorBasePaymentActivity activity = activityRef.get();
            if (activity != null) {
                activity.dispatchMessage(msg);
            }
        }
    }

    private void dispatchMessage(Message msg) {
        try {
            // Messages can arrive after the user has left; a finished activity ignores them.
            if (NetUtil.isActivityFinished(this)) {
                return;
            }
            // Every message, including unhandled codes, dismisses the progress dialog before the
            // switch.
            DialogUtils.dismissDialog(progressDialog);
            switch (msg.what) {
                case MSG_ORDER_ERROR:
                    DialogUtils.dismissDialog(progressDialog);
                    // Order errors from the server carry the msg string as obj; the generic error
                    // path sends no obj and falls back to pay_fail.
                    if (msg.obj != null && msg.obj instanceof String) {
                        Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.pay_fail, Toast.LENGTH_SHORT).show();
                    }
                    setLoading(false);
                    break;
                case MSG_SHOW_LOADING:
                    // The order is placed and doPay has been called, so the screen's own loading
                    // state replaces the blocking dialog.
                    setLoading(true);
                    DialogUtils.dismissDialog(progressDialog);
                    break;
                case MSG_PAY_ERROR:
                    DialogUtils.dismissDialog(progressDialog);
                    String obj = (String) msg.obj;
                    Toast.makeText(getApplicationContext(), obj, Toast.LENGTH_SHORT).show();
                    setLoading(false);
                    break;
                case MSG_ORDER_MESSAGE:
                    obj = (String) msg.obj;
                    Toast.makeText(getApplicationContext(), obj, Toast.LENGTH_SHORT).show();
                    // A 2012 response is shown and then handled like a completed payment: it comes
                    // back into this method as RESULT_PAID and finishes the activity.
                    handler.sendEmptyMessage(RESULT_PAID);
                    break;
                case RESULT_PAID:
                    DialogUtils.dismissDialog(progressDialog);
                    // The caller's onActivityResult sees resultCode 103 with an empty Intent.
                    setResult(RESULT_PAID, new Intent());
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
     * Only delegates to BaseSwipeBackActivity; the handler and listener already exist as field
     * initializers by this point.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
