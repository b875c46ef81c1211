/*
 * Presents a checkout screen for one purchase and drives it through one of several payment
 * channels. onCreate reads the order fields from the launching intent's extras, picks a landscape
 * or portrait layout and calls findControllers, which fills in the summary and wires one click
 * handler per payment button. A click records the channel code in pay_type, shows a progress
 * dialog, and either asks the server for an order id through GetOrderIDTask or reuses trade_number
 * when the same channel was picked before. The order callback posts a message to mHandler, which
 * launches the channel: an Alipay SDK or wap order, a WeChat or QQ app request, or a QR-code popup
 * followed by server polling in startQuery. Results arrive through alipay_mHandler,
 * onActivityResult, payResult or the poll, which report a code to ZenviTraSDKCommon.handler and in
 * most paths finish the activity.
 */
package com.zenvitra.sdk.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.zenvitra.sdk.alipay.AlixPay;
import com.zenvitra.sdk.alipay.MobileSecurePayer;
import com.zenvitra.sdk.alipay.PayResult;
import com.zenvitra.sdk.bean.GetOrderIDListener;
import com.zenvitra.sdk.bean.GetOrderIDListenerEx;
import com.zenvitra.sdk.bean.GetOrderIDTask;
import com.zenvitra.sdk.bean.QueryOrderListener;
import com.zenvitra.sdk.bean.QuerySyncOrderTask;
import com.zenvitra.sdk.common.ConstValue;
import com.zenvitra.sdk.common.ResourceUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.pay.PayApi;

import com.pelvevik.autorun.util.Logger;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/***
 *
 * 支付Activity，处理支付相关调用
 *
 */

public class ZenviTraSDKPaymentActivity extends Activity{

    private final static String TAG = ZenviTraSDKPaymentActivity.class.getSimpleName();

    /**
     * Message codes handled by mHandler, which also uses the bare codes 3 and 4; SDK_PAY_FLAG
     * doubles as the code that carries a finished Alipay result into alipay_mHandler, and
     * SDK_CHECK_FLAG carries an order-id error string in msg.obj.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;
    private static final int ALL_TIPS = 11;
    private static final int TWO_DIMENSION_CODE = 10;
    private static final int NOW_PAY = 12;
    private static final int WEIXIN_APP_SDKPAY = 13;
    private static final int QQ_APP_SDKPAY = 14;
    private static final int ALIPAY_APP_SDKPAY = 15;

    /**
     * Channel code of the last clicked button, sent to the server as a string: 109 Alipay app, 100
     * Alipay wap, 101 both card buttons, 105 Alipay QR, 102 WeChat QR, 103 WeChat app, 108 QQ; it
     * stays 0 until the first click.
     */
    private int pay_type = 0;
    /**
     * Order id returned by the server for the current pay_type; an empty value makes the next
     * click request a new order, so it is cleared on a channel change, after a QR code is shown,
     * and when a result comes back.
     */
    private String trade_number = "";

    /**
     * Payload of the last order request: hex-encoded image data for the QR channels, a JSON object
     * for the WeChat and QQ app channels; it is static, so it is shared by every instance and
     * outlives this one.
     */
    public static String two_dimension_pic_data = "";
    /**
     * Order string handed to PayTask.payV2 for the Alipay app channel; it is filled by the order
     * callback and cleared when the user switches to that channel from another one.
     */
    public static String wxpdata_alipay="";
    /**
     * Public static reference to the instance most recently created, assigned in onCreate.
     */
    public static Activity act = null;

    private ImageView back;
    private TextView account;
    private TextView goods;
    private TextView money;
    private ImageView alipay;
    private ImageView unionpay_credit;	//信用卡
    private ImageView unionpay_debit;	//储蓄卡
    private ImageView ali_two_dimension_code;
    private ImageView two_dimension_code;
    private ImageView weixin_pay;
    private ImageView qq_pay;
    private IOpenApi openApi;
    private IWXAPI api;
    private String cp_oid;
    private String product_id;
    private String product_name;
    private String notify_url;
    private String cp_uid;
    private String cp_uname;
    private String cp_unick;
    private String cp_svrid;
    /**
     * Price in hundredths of a yuan, parsed from the "amount" extra; the UI and AlixPay divide it
     * by 100, so 1250 is shown as 12.5.
     */
    private int amount;
    private String ext;
    private GetOrderIDTask mGetOrderTask;
    private QuerySyncOrderTask mQueryOrderTask;
    /**
     * Progress dialog shared by all buttons; each click replaces it, and both the order callback
     * and the mHandler cases dismiss it and set it to null, so either side may find it already
     * gone.
     */
    private ProgressDialog tip = null;
    /**
     * QR-code popup built for the current QR channel; itemsOnClick and the ALL_TIPS case close it.
     */
    private SelectPicPopupWindow menuWindow;

    /**
     * Order states the query endpoint may return; startQuery maps the result string with valueOf,
     * so the text must match a constant name exactly, or valueOf throws IllegalArgumentException
     * inside the query callback.
     */
    private enum Two_Dimension_Pay_Result{
        SUCCESS,
        NOTPAY,
        CLOSED,
        REFUND,
        USERPAYING,
        PAYPROCESSING,
        PAYERROR

    };

    /***
     * 功能描述：十六进制字符转为字节值
     * @param c
     * @return
     */
    private byte charToByte(char c) {
        // Returns the position of c among the sixteen uppercase hex digits, so '7' gives 7 and 'C'
        // gives 12; a character outside that set, including a lowercase one, gives -1, which is
        // why hexStringToBytes uppercases its input first.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Binds the views of the current layout by resource name through ResourceUtil, so it must run
     * after setContentView. Each payment button follows the same pattern: reset cached order data
     * on a channel change, show the dialog, request an order only when trade_number is empty, then
     * hand off to mHandler with a channel-specific message code.
     */
    @SuppressWarnings("unused")
    private void findControllers() {
        back = (ImageView) findViewById(ResourceUtil.getId(this, "payment_back"));
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing from the back arrow sends code 5 to the common handler, the same code
                // the hardware back key sends in onKeyDown.
                ZenviTraSDKCommon.handler.sendEmptyMessage(5);

                finish();
            }
        });
        account = (TextView)findViewById(ResourceUtil.getId(this, "payment_account"));
        account.setText(ConstValue.UNAME);

        goods = (TextView)findViewById(ResourceUtil.getId(this, "payment_goods"));
        goods.setText(product_name);

        money = (TextView)findViewById(ResourceUtil.getId(this, "payment_money"));
        // The division is done in floating point, so 1999 is shown as "19.99 元" and 1200 as "12.0
        // 元".
        money.setText(((double)amount)/100.00f+" 元");

        //设置支付宝按钮监听 - 开始
        alipay = (ImageView)findViewById(ResourceUtil.getId(this, "payment_type_alipay"));
        alipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ALIPAY_METHOD picks the Alipay flow: 0 uses the app SDK with a server-built
                // order string, 1 uses the wap order built by AlixPay; with any other value the
                // click does nothing.
                if(ConstValue.ALIPAY_METHOD == 0) {
                    //使用支付宝客户端支付
                    if (pay_type != 109) {
                        pay_type = 109;
                        trade_number = "";
                        wxpdata_alipay = "";
                    }

                    pay_type = 109;

                    // The dialog is shown before the request is sent and is dismissed either in
                    // the order callback or, on the cached path, by the mHandler case.
                    tip = new ProgressDialog(ZenviTraSDKPaymentActivity.this);
                    tip.setCanceledOnTouchOutside(false);
                    tip.setMessage("正在提交支付请求...");
                    tip.show();
                    // An empty trade_number means no order exists for this channel yet; otherwise
                    // the cached id and order string are reused and the request is skipped.
                    if(trade_number.equals("")) {
                        mGetOrderTask = GetOrderIDTask.newInstance();
                        // doRequest_alipay returns the order id together with the order string
                        // that getAliPayApp later passes to PayTask.
                        mGetOrderTask.doRequest_alipay(ZenviTraSDKPaymentActivity.this, "getoid", pay_type+"",
                                ConstValue.APP_KEY,cp_oid ,product_id ,product_name ,notify_url ,ConstValue.UID ,
                                ConstValue.TOKEN,cp_uid ,cp_uname ,cp_unick ,cp_svrid , amount+"",ext , ConstValue.SERVER_TIME,
                                new GetOrderIDListenerEx() {
                                    @Override
                                    public void onGetOrderIDResult(String err_code, String err_msg, String oid,String wxpdata) {
                                        if (null != tip) {
                                            tip.dismiss();
                                            tip = null;
                                        }
                                        // Only an err_code of "1" counts as success; any other
                                        // code sends SDK_CHECK_FLAG with err_msg, which mHandler
                                        // shows as a toast before reporting code 5 and finishing.
                                        if (err_code.equals("1")) {
                                            trade_number = oid;
                                            wxpdata_alipay = wxpdata;

                                            // The order id and string are stored before the
                                            // message is posted, because getAliPayApp reads
                                            // wxpdata_alipay when mHandler handles it.
                                            mHandler.sendEmptyMessage(ALIPAY_APP_SDKPAY);
                                        } else {
                                            Message tmp_msg = new Message();
                                            tmp_msg.what = SDK_CHECK_FLAG;
                                            tmp_msg.obj = err_msg;

                                            mHandler.sendMessage(tmp_msg);
                                        }
                                    }
                                });
                    }
                    else{

                        // A repeat click on the same channel skips the server request and launches
                        // the payment with the cached order string.
                        mHandler.sendEmptyMessage(ALIPAY_APP_SDKPAY);
                    }
                } else if(1 == ConstValue.ALIPAY_METHOD) {
                    //使用支付宝wap支付
                    if (pay_type != 100) {
                        pay_type = 100;
                        trade_number = "";
                    }

                    pay_type = 100;

                    tip = new ProgressDialog(ZenviTraSDKPaymentActivity.this);
                    tip.setCanceledOnTouchOutside(false);
                    tip.setMessage("正在提交支付请求...");
                    tip.show();
                    if(trade_number.equals("")) {
                        mGetOrderTask = GetOrderIDTask.newInstance();
                        mGetOrderTask.doRequest(ZenviTraSDKPaymentActivity.this, "getoid", pay_type+"",
                                ConstValue.APP_KEY,cp_oid ,product_id ,product_name ,notify_url ,ConstValue.UID ,
                                ConstValue.TOKEN,cp_uid ,cp_uname ,cp_unick ,cp_svrid , amount+"",ext , ConstValue.SERVER_TIME,
                                new GetOrderIDListener() {
                                    @Override
                                    public void onGetOrderIDResult(String err_code, String err_msg, String oid) {
                                        if (null != tip) {
                                            tip.dismiss();
                                            tip = null;
                                        }
                                        if (err_code.equals("1")) {
                                            trade_number = oid;

                                            // SDK_PAY_FLAG makes mHandler build the wap order
                                            // through AlixPay with the stored trade_number.
                                            mHandler.sendEmptyMessage(SDK_PAY_FLAG);
                                        } else {
                                            Message tmp_msg = new Message();
                                            tmp_msg.what = SDK_CHECK_FLAG;
                                            tmp_msg.obj = err_msg;

                                            mHandler.sendMessage(tmp_msg);
                                        }
                                    }
                                });
                    }
                    else {

                        mHandler.sendEmptyMessage(SDK_PAY_FLAG);
                    }
                }

            }
        });
        //设置支付宝按钮监听 - 结束


        //设置银联信用卡按钮监听
        unionpay_credit = (ImageView)findViewById(ResourceUtil.getId(this, "payment_type_unionpay_credit"));
        unionpay_credit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.log("(信用卡支付)unionpay_credit  pay_type = "+pay_type+" tarde_number = "+trade_number);
                // Both card buttons use code 101, so switching between credit and debit keeps the
                // cached order id and skips a new request.
                if(pay_type != 101){
                    pay_type = 101;
                    trade_number = "";
                }

                tip = new ProgressDialog(ZenviTraSDKPaymentActivity.this);
                tip.setCanceledOnTouchOutside(false);
                tip.setMessage("正在提交支付请求...");
                tip.show();
                if(trade_number.equals("")) {
                    Logger.log("信用卡支付,还未请求订单号之前  pay_type = "+pay_type+" tarde_number = "+trade_number);

                    mGetOrderTask = GetOrderIDTask.newInstance();
                    mGetOrderTask.doRequest(ZenviTraSDKPaymentActivity.this, "getoid", pay_type+"",
                            ConstValue.APP_KEY,cp_oid ,product_id ,product_name ,notify_url ,ConstValue.UID ,
                            ConstValue.TOKEN,cp_uid ,cp_uname ,cp_unick ,cp_svrid , amount+"",ext , ConstValue.SERVER_TIME,
                            new GetOrderIDListener() {
                                @Override
                                public void onGetOrderIDResult(String err_code, String err_msg, String oid) {
                                    if (null != tip) {
                                        tip.dismiss();
                                        tip = null;
                                    }
                                    if (err_code.equals("1")) {
                                        trade_number = oid;
                                        Logger.log("信用卡支付,成功请求订单号后   oid = "+ oid +"tarde_number = "+trade_number);

                                        // Code 3 makes mHandler only cancel the progress dialog;
                                        // the activity stays open.
                                        mHandler.sendEmptyMessage(3);
                                    } else {
                                        Logger.log("信用卡支付,请求订单号失败   tarde_number = "+trade_number);
                                        Message tmp_msg = new Message();
                                        // Code 4 shows a serial-number error toast, reports code 5
                                        // and finishes; the card, QR, WeChat and QQ buttons use it
                                        // instead of SDK_CHECK_FLAG.
                                        tmp_msg.what = 4;
                                        tmp_msg.obj = err_msg;

                                        mHandler.sendMessage(tmp_msg);
                                    }
                                }
                            });
                }
                else {

                    mHandler.sendEmptyMessage(3);
                }
            }


        });

        //设置银联储蓄卡按钮监听
        unionpay_debit = (ImageView)findViewById(ResourceUtil.getId(this, "payment_type_unionpay_debit"));
        unionpay_debit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(pay_type != 101){
                    pay_type = 101;
                    trade_number = "";
                }

                tip = new ProgressDialog(ZenviTraSDKPaymentActivity.this);
                tip.setCanceledOnTouchOutside(false);
                tip.setMessage("正在提交支付请求...");
                tip.show();
                if(trade_number.equals("")) {
                    mGetOrderTask = GetOrderIDTask.newInstance();
                    mGetOrderTask.doRequest(ZenviTraSDKPaymentActivity.this, "getoid", pay_type+"",
                            ConstValue.APP_KEY,cp_oid ,product_id ,product_name ,notify_url ,ConstValue.UID ,
                            ConstValue.TOKEN,cp_uid ,cp_uname ,cp_unick ,cp_svrid , amount+"",ext , ConstValue.SERVER_TIME,
                            new GetOrderIDListener() {
                                @Override
                                public void onGetOrderIDResult(String err_code, String err_msg, String oid) {
                                    if (null != tip) {
                                        tip.dismiss();
                                        tip = null;
                                    }
                                    if (err_code.equals("1")) {
                                        trade_number = oid;

                                        mHandler.sendEmptyMessage(3);
                                    } else {
                                        Message tmp_msg = new Message();
                                        tmp_msg.what = 4;
                                        tmp_msg.obj = err_msg;

                                        mHandler.sendMessage(tmp_msg);
                                    }
                                }
                            });
                }
                else {

                    mHandler.sendEmptyMessage(3);
                }
            }


        });

        //设置支付宝二维码按钮
        ali_two_dimension_code = (ImageView)findViewById(ResourceUtil.getId(this, "ali_two_dimension_code"));
        ali_two_dimension_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On a channel change the cached QR image data is also cleared, so a code
                // generated for the WeChat QR channel is never shown for this one.
                if(pay_type != 105){
                    pay_type = 105;
                    trade_number = "";
                    two_dimension_pic_data = "";
                }

                tip = new ProgressDialog(ZenviTraSDKPaymentActivity.this);
                tip.setCanceledOnTouchOutside(false);
                tip.setMessage("正在提交支付请求...");
                tip.show();
                if(trade_number.equals("")) {
                    mGetOrderTask = GetOrderIDTask.newInstance();

                    // doRequest_Ex returns the order id plus the QR image as a hex string, which
                    // is stored in two_dimension_pic_data for the TWO_DIMENSION_CODE case.
                    mGetOrderTask.doRequest_Ex(ZenviTraSDKPaymentActivity.this, "getoid", pay_type+"",
                            ConstValue.APP_KEY,cp_oid ,product_id ,product_name ,notify_url ,ConstValue.UID ,
                            ConstValue.TOKEN,cp_uid ,cp_uname ,cp_unick ,cp_svrid , amount+"",ext , ConstValue.SERVER_TIME,
                            new GetOrderIDListenerEx() {
                                @Override
                                public void onGetOrderIDResult(String err_code, String err_msg, String oid,String data) {
                                    if (null != tip) {
                                        tip.dismiss();
                                        tip = null;
                                    }
                                    if (err_code.equals("1")) {
                                        trade_number = oid;
                                        two_dimension_pic_data = data;

                                        mHandler.sendEmptyMessage(TWO_DIMENSION_CODE);
                                    } else {
                                        Message tmp_msg = new Message();
                                        tmp_msg.what = 4;
                                        tmp_msg.obj = err_msg;

                                        mHandler.sendMessage(tmp_msg);
                                    }
                                }
                            });
                }
                else {

                    // On a repeat click the case reads two_dimension_pic_data, which that case
                    // empties after each display; since it also empties trade_number, this cached
                    // path is reached only if the previous request has not completed yet.
                    mHandler.sendEmptyMessage(TWO_DIMENSION_CODE);
                }
            }


        });

        //设置微信二维码按钮
        two_dimension_code = (ImageView)findViewById(ResourceUtil.getId(this, "two_dimension_code"));
        two_dimension_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same QR flow as the Alipay QR button but with code 102, which selects the WeChat
                // caption in mHandler.
                if(pay_type != 102){
                    pay_type = 102;
                    trade_number = "";
                    two_dimension_pic_data = "";
                }

                tip = new ProgressDialog(ZenviTraSDKPaymentActivity.this);
                tip.setCanceledOnTouchOutside(false);
                tip.setMessage("正在提交支付请求...");
                tip.show();
                if(trade_number.equals("")) {
                    mGetOrderTask = GetOrderIDTask.newInstance();
                    mGetOrderTask.doRequest_Ex(ZenviTraSDKPaymentActivity.this, "getoid", pay_type+"",
                            ConstValue.APP_KEY,cp_oid ,product_id ,product_name ,notify_url ,ConstValue.UID ,
                            ConstValue.TOKEN,cp_uid ,cp_uname ,cp_unick ,cp_svrid , amount+"",ext , ConstValue.SERVER_TIME,
                            new GetOrderIDListenerEx() {
                                @Override
                                public void onGetOrderIDResult(String err_code, String err_msg, String oid,String data) {
                                    if (null != tip) {
                                        tip.dismiss();
                                        tip = null;
                                    }
                                    if (err_code.equals("1")) {
                                        trade_number = oid;
                                        two_dimension_pic_data =data;

                                        mHandler.sendEmptyMessage(TWO_DIMENSION_CODE);
                                    } else {
                                        Message tmp_msg = new Message();
                                        tmp_msg.what = 4;
                                        tmp_msg.obj = err_msg;

                                        mHandler.sendMessage(tmp_msg);
                                    }
                                }
                            });
                }else {

                    mHandler.sendEmptyMessage(TWO_DIMENSION_CODE);
                }
            }


        });

        //设置微信支付按钮
        weixin_pay = (ImageView)findViewById(ResourceUtil.getId(this, "weixin_pay"));//微信支付
        // On a device reported as "Emulator" (compared case-insensitively) the WeChat button is
        // hidden; a null DEV_TYPE skips the check. onCreate runs after this method, so an
        // IS_SHOW_WEIXINPAY value of 0 or 1 overrides this choice.
        if (ConstValue.DEV_TYPE != null) {
            if (ConstValue.DEV_TYPE.equalsIgnoreCase("Emulator")){
                weixin_pay.setVisibility(View.GONE);
            }
        }

        weixin_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(pay_type != 103){
                    pay_type = 103;
                    trade_number = "";
                }

                tip = new ProgressDialog(ZenviTraSDKPaymentActivity.this);
                tip.setCanceledOnTouchOutside(false);
                tip.setMessage("正在提交支付请求...");
                tip.show();
                if(trade_number.equals("")) {
                    mGetOrderTask = GetOrderIDTask.newInstance();
                    // doRequest_WX returns the order id plus a JSON payload that getWXapp parses;
                    // the payload shares the two_dimension_pic_data field with the QR channels.
                    mGetOrderTask.doRequest_WX(ZenviTraSDKPaymentActivity.this, "getoid", pay_type+"",
                            ConstValue.APP_KEY,cp_oid ,product_id ,product_name ,notify_url ,ConstValue.UID ,
                            ConstValue.TOKEN,cp_uid ,cp_uname ,cp_unick ,cp_svrid , amount+"",ext , ConstValue.SERVER_TIME,
                            new GetOrderIDListenerEx() {
                                @Override
                                public void onGetOrderIDResult(String err_code, String err_msg, String oid,String data) {
                                    if (null != tip) {
                                        tip.dismiss();
                                        tip = null;
                                    }
                                    if (err_code.equals("1")) {
                                        trade_number = oid;
                                        two_dimension_pic_data =data;
                                        Logger.log("two_dimension_pic_data = "+two_dimension_pic_data);
                                        mHandler.sendEmptyMessage(WEIXIN_APP_SDKPAY);
                                    } else {
                                        Message tmp_msg = new Message();
                                        tmp_msg.what = 4;
                                        tmp_msg.obj = err_msg;

                                        mHandler.sendMessage(tmp_msg);
                                    }
                                }
                            });
                }else {

                    mHandler.sendEmptyMessage(WEIXIN_APP_SDKPAY);
                }
            }


        });


        //设置QQ支付按钮
        qq_pay = (ImageView)findViewById(ResourceUtil.getId(this, "qq_pay"));//QQ 支付

        qq_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The QQ channel uses the same order request as WeChat; only the code 108 and the
                // QQ_APP_SDKPAY message differ, and getQQapp expects different JSON keys.
                if(pay_type != 108){
                    pay_type = 108;
                    trade_number = "";
                }

                tip = new ProgressDialog(ZenviTraSDKPaymentActivity.this);
                tip.setCanceledOnTouchOutside(false);
                tip.setMessage("正在提交支付请求...");
                tip.show();
                if(trade_number.equals("")) {
                    mGetOrderTask = GetOrderIDTask.newInstance();
                    mGetOrderTask.doRequest_WX(ZenviTraSDKPaymentActivity.this, "getoid", pay_type+"",
                            ConstValue.APP_KEY,cp_oid ,product_id ,product_name ,notify_url ,ConstValue.UID ,
                            ConstValue.TOKEN,cp_uid ,cp_uname ,cp_unick ,cp_svrid , amount+"",ext , ConstValue.SERVER_TIME,
                            new GetOrderIDListenerEx() {
                                @Override
                                public void onGetOrderIDResult(String err_code, String err_msg, String oid,String data) {
                                    if (null != tip) {
                                        tip.dismiss();
                                        tip = null;
                                    }
                                    if (err_code.equals("1")) {
                                        trade_number = oid;
                                        two_dimension_pic_data =data;
                                        Logger.log("two_dimension_pic_data = "+two_dimension_pic_data);
                                        mHandler.sendEmptyMessage(QQ_APP_SDKPAY);
                                    } else {
                                        Message tmp_msg = new Message();
                                        tmp_msg.what = 4;
                                        tmp_msg.obj = err_msg;

                                        mHandler.sendMessage(tmp_msg);
                                    }
                                }
                            });
                }else {

                    mHandler.sendEmptyMessage(QQ_APP_SDKPAY);
                }
            }


        });


    }

    /**
     * Runs the next step for each channel on the looper of the thread that created the activity.
     * Cases that break fall through to finish() at the end; cases that return keep the activity
     * open while an external payment flow or popup is in progress.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            // For messages sent with sendEmptyMessage, obj is null, so result is null; it is only
            // read in the two error cases, which always set obj.
            String result = (String)msg.obj;
            switch (msg.what) {
                case SDK_CHECK_FLAG: {
                    Toast.makeText(ZenviTraSDKPaymentActivity.this, "获取订单号失败: "+result, Toast.LENGTH_SHORT).show();

                    ZenviTraSDKCommon.handler.sendEmptyMessage(5);

                    break;
                }

                // 银联：已取得订单号，只关闭进度框
                case 3: {
                    if (tip != null) {
                        tip.cancel();
                        tip = null;
                    }
                    return;
                }

                case 4: {
                    Toast.makeText(ZenviTraSDKPaymentActivity.this, "获取流水号失败: "+result, Toast.LENGTH_SHORT).show();

                    ZenviTraSDKCommon.handler.sendEmptyMessage(5);

                    break;
                }

                case SDK_PAY_FLAG: {

                    if (tip != null) {
                        tip.cancel();
                        tip = null;
                    }

                    // The amount is passed as a yuan string, e.g. 1250 becomes "12.5"; pay()
                    // returns the signed order info, or null, in which case the user sees a toast,
                    // code 5 is reported and the activity finishes.
                    AlixPay alixpay = new AlixPay(ZenviTraSDKPaymentActivity.this, product_name, amount/100.00 + "", trade_number);
                    String orderInfo = alixpay.pay();
                    if(orderInfo == null)
                    {
                        Toast.makeText(ZenviTraSDKPaymentActivity.this, "订单信息异常: ", Toast.LENGTH_SHORT).show();
                        ZenviTraSDKCommon.handler.sendEmptyMessage(5);
                    }
                    else {
                        // MobileSecurePayer returns its outcome to alipay_mHandler under
                        // SDK_PAY_FLAG; returning here keeps the activity alive until then.
                        MobileSecurePayer.pay(orderInfo, alipay_mHandler, SDK_PAY_FLAG, ZenviTraSDKPaymentActivity.this);
                        return;
                    }
                    break;
                }

                case ALIPAY_APP_SDKPAY: {
                    if (tip != null) {
                        tip.cancel();
                        tip = null;
                    }
                    getAliPayApp();
                    return;
                }
                case QQ_APP_SDKPAY:
                {
                    if (tip != null) {
                        tip.cancel();
                        tip = null;
                    }
                    getQQapp();
                    return;
                }

                case TWO_DIMENSION_CODE: {
                    if (tip != null) {
                        tip.cancel();
                        tip = null;
                    }

                    // The popup is created anew for each display; its click listener only closes
                    // it.
                    menuWindow = new SelectPicPopupWindow(ZenviTraSDKPaymentActivity.this, itemsOnClick);
                    menuWindow.setAnimationStyle(ResourceUtil.getStyleId(ZenviTraSDKPaymentActivity.this, "PopupAnimation"));
                    // The caption depends on pay_type: 105 asks for an Alipay scan, 102 for a
                    // WeChat scan; any other code leaves the popup's own text.
                    if(105 == pay_type) {
                        menuWindow.setText("请打开支付宝二维码扫描支付");
                    }
                    else if(102 == pay_type) {

                        menuWindow.setText("请打开微信二维码扫描支付");
                    }

                    // 十六进制的二维码图片数据转为位图
                    byte[] bit=hexStringToBytes(two_dimension_pic_data);
                    two_dimension_pic_data = "";
                    // decodeByteArray returns null when the bytes do not form a decodable image.
                    Bitmap bmp = BitmapFactory.decodeByteArray(bit, 0, bit.length);

                    BitmapDrawable bd = new BitmapDrawable(bmp);
                    menuWindow.setImageDrawable(bd);

                    // 显示窗口（0 横屏，1 竖屏）
                    if(ConstValue.SCREEN_ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        menuWindow.showAtLocation(getLayoutInflater().inflate(ResourceUtil.getLayoutId(ZenviTraSDKPaymentActivity.this, "hysdk_payment_land_layout"), null), Gravity.CENTER, 0, 0); // 设置layout在PopupWindow中显示的位置
                    }
                    else if(ConstValue.SCREEN_ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        menuWindow.showAtLocation(getLayoutInflater().inflate(ResourceUtil.getLayoutId(ZenviTraSDKPaymentActivity.this, "hysdk_payment_port_layout"), null), Gravity.CENTER, 0, 0); // 设置layout在PopupWindow中显示的位置
                    }
                    // Polling starts with the current order id, which is captured before
                    // trade_number is cleared; clearing it makes the next click request a new
                    // order.
                    startQuery(trade_number);
                    trade_number = "";
                    return;
                }

                // Only dismisses the dialog and keeps the activity open.
                case NOW_PAY: {
                    if (tip != null) {
                        tip.cancel();
                        tip = null;
                    }
                    return;
                }
                case WEIXIN_APP_SDKPAY: {
                    if (tip != null) {
                        tip.cancel();
                        tip = null;
                    }
                    getWXapp();
                    return;
                }
                // Posted by the poll in startQuery with a product message; arg2 1000 also closes
                // the QR popup, and the break leads to finish().
                case ALL_TIPS: {
                    Toast.makeText(ZenviTraSDKPaymentActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    if(1000 == msg.arg2)
                    {
                        if(menuWindow != null) {

                            menuWindow.dismiss();
                        }
                    }
                    break;
                }
                default:
                    return;

            }

            // Reached only by cases that break: the two order-error cases, a null AlixPay order
            // and ALL_TIPS.
            finish();
        };
    };
    /**
     * Closing the popup does not stop the polling timers; startQuery keeps querying until a final
     * state or its timeout.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menuWindow.dismiss();
        }
    };

    /***
     * 发起alipay支付
     */
    @SuppressWarnings("deprecation")
    private void getAliPayApp() {
        try {
            if(!TextUtils.isEmpty(wxpdata_alipay)){
                final String orderInfo = wxpdata_alipay;   // 订单信息
                // payV2 waits for the user to finish in the Alipay flow, so it runs on a new
                // thread, and the returned map is handed back to the UI thread through
                // alipay_mHandler as SDK_PAY_FLAG.
                Runnable payRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // 构造PayTask 对象
                        PayTask alipay = new PayTask(ZenviTraSDKPaymentActivity.this);
                        // 调用支付接口，获取支付结果
                        final Map<String, String> result = alipay.payV2(orderInfo, true);
                        result.toString();
                        Message msg_id = new Message();
                        msg_id.what = SDK_PAY_FLAG;
                        msg_id.obj = result;
                        alipay_mHandler.sendMessage(msg_id);
                    }
                };
                // 在子线程中调用
                Thread payThread = new Thread(payRunnable);
                payThread.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /***
     * 发起QQ 支付
     */
    private void getQQapp() {

        try {
            if(!TextUtils.isEmpty(two_dimension_pic_data)){

                JSONObject qqPayObject = new JSONObject(two_dimension_pic_data);

                String appId = qqPayObject.getString("appId");
                //随机数
                String nonce = qqPayObject.getString("nonce");
                //时间戳
                String timeStamp = qqPayObject.getString("timeStamp");
                //token id
                String tokenId = qqPayObject.getString("tokenId");
                //公众账号
                String pubAcc = qqPayObject.getString("pubAcc");
                //公众账号提示
                String pubAccHint = qqPayObject.getString("pubAccHint");
                //商户号
                String bargainorId = qqPayObject.getString("bargainorId");
                //签名类型
                String sigType = qqPayObject.getString("sigType");
                //签名
                String sign = qqPayObject.getString("sig");

                // The app id is written to ConstValue before registerQQAPP because that method
                // reads it from there to create openApi.
                ConstValue.APP_ID_QQ = appId;
                registerQQAPP();

                Logger.log("getQQapp"+" appid "+appId+" timeStamp: "+timeStamp+" sign: "+sign);
                //判断设备是否安装手机QQ
                boolean isMobileQQ = openApi.isMobileQQInstalled();
                if(isMobileQQ) {   //QQ已安装
                    //判断手机QQ是否支持API
                    if (!openApi.isMobileQQSupportApi("pay")) {
                        Toast.makeText(this, "您安装的手机QQ不支持支付功能,请升级版本", Toast.LENGTH_SHORT).show();
                        return ;
                    }

                    // Every request uses the same serial number "1".
                    final String serialNumber = "1";
                    PayApi params = new PayApi();
                    params.appId = appId;
                    params.serialNumber = serialNumber;
                    //支付完成后跳回的scheme: "qwallet" + appId
                    params.callbackScheme = "qwallet"+appId;
                    //token id
                    params.tokenId = tokenId;
                    //公众账号
                    params.pubAcc = pubAcc;
                    //公众账号提示
                    params.pubAccHint = pubAccHint;
                    //随机数
                    params.nonce = nonce;
                    //时间戳
                    params.timeStamp = Long.valueOf(timeStamp);
                    //商户号
                    params.bargainorId = bargainorId;
                    //签名
                    params.sig = sign;
                    //签名类型
                    params.sigType = sigType;
                    // checkParams rejects the request when fields are incomplete; the user gets a
                    // toast and no request is sent.
                    if (!params.checkParams()) {
                        Toast.makeText(this, "支付参数不完整", Toast.LENGTH_SHORT).show();
                        return ;
                    }

                    // The activity stays open after handing the request to QQ.
                    openApi.execApi(params);
                } else if(!isMobileQQ){   //如果QQ未安装
                    Toast.makeText(this, "您没有安装手机QQ，请先安装!", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }catch (Exception ex){ex.printStackTrace();}


    }

    /***
     * 发起微信支付
     */
    private void getWXapp() {

        try {
            if(!TextUtils.isEmpty(two_dimension_pic_data)){

                JSONObject wxpayObject = new JSONObject(two_dimension_pic_data);

                String appId = wxpayObject.getString("appid");
                //商户号
                String partnerId = wxpayObject.getString("partnerid");
                //预支付交易会话ID
                String prepayId = wxpayObject.getString("prepayid");
                //随机串
                String nonceStr = wxpayObject.getString("noncestr");
                //时间戳
                String timeStamp = wxpayObject.getString("timestamp");
                String packageval = wxpayObject.getString("package");
                //签名
                String sign = wxpayObject.getString("sign");

                // The app id goes into ConstValue before registerWxAPP, which builds the API
                // object from it, so the order of these two steps matters.
                ConstValue.APP_ID = appId;

                registerWxAPP();

                Logger.log("getWXapp"+" appid "+appId+" partnerid: "+partnerId+" prepayid: "+prepayId+" nonceStr: " +nonceStr+" timeStamp: "+timeStamp+" packageval: "+packageval+" sign: "+sign);
                // isWXAppInstalled is asked on the freshly created api; without WeChat the user
                // gets a toast and the activity stays open.
                boolean isInstall = api.isWXAppInstalled();
                Logger.log(" isInstall: "+isInstall);
                if(isInstall) {
                    PayReq req = new PayReq();
                    req.appId = appId;

                    req.partnerId = partnerId;

                    req.prepayId = prepayId;

                    req.nonceStr = nonceStr;

                    req.timeStamp = timeStamp;

                    req.packageValue = packageval;

                    req.sign = sign;
                    // The activity stays open after the request is handed to WeChat.
                    api.sendReq(req);
                }
                else if(!isInstall){
                    Toast.makeText(this, "您没有安装微信，请先安装微信!", Toast.LENGTH_SHORT).show();
                    return ;
                }
            }
        }catch (Exception ex){ex.printStackTrace();}


    }

    /**
     * @param hexString
     * @return byte[]
     * @Description: 将16进制的字符串表示转成字节数组
     */
    private byte[] hexStringToBytes(String hexString) {
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // High nibble shifted left by 4 and OR-ed with the low one: "1F" gives 1 << 4 | 15 =
            // 31. A non-hex character yields -1, and OR-ing with -1 gives -1, so that byte becomes
            // 0xFF.
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }

        return d;
    }
    /***
     * 功能描述：注册QQ 应用ID
     */
    private void registerQQAPP()
    {
        openApi = OpenApiFactory.getInstance(this, ConstValue.APP_ID_QQ);
        Logger.log("ConstValue.APP_ID_QQ: "+ConstValue.APP_ID_QQ);
    }

    /***
     * 功能描述：注册微信 应用要先注册到微信
     */
    private void registerWxAPP()
    {
        boolean formal = true;
        api = WXAPIFactory.createWXAPI(this, ConstValue.APP_ID, formal);
        api.registerApp(ConstValue.APP_ID);
        Logger.log("ConstValue.APP_ID: "+ConstValue.APP_ID);
        Logger.log("registerWxAPP: "+api.registerApp(ConstValue.APP_ID));
    }

    /**
     * Receives finished Alipay payments under SDK_PAY_FLAG: a Map from getAliPayApp's thread when
     * ALIPAY_METHOD is 0, and the MobileSecurePayer result when it is 1. The branch is chosen by
     * ALIPAY_METHOD at the time the result arrives. Status 9000 reports code 4 and finishes, 8000
     * shows a pending toast and keeps the activity open, and any other status reports code 5 and
     * finishes.
     */
    private Handler alipay_mHandler = new Handler() {
        @Override
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    if(ConstValue.ALIPAY_METHOD == 0) {
                        // The cast assumes the Map sent by getAliPayApp; PayResult extracts the
                        // status and result text from it.
                        PayResult payResult = new PayResult((Map) msg.obj);
                        String resultInfo = payResult.getResult();
                        String resultStatus = payResult.getResultStatus();

                        System.out.println("执行返回结果"+" resultStatus: "+resultStatus+"result = "+resultInfo);
                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            ZenviTraSDKCommon.handler.sendEmptyMessage(4);

                        } else {
                            // "8000"代表支付结果还在等待确认
                            if (TextUtils.equals(resultStatus, "8000")) {
                                Toast.makeText(ZenviTraSDKPaymentActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                // 其他值判断为支付失败
                                ZenviTraSDKCommon.handler.sendEmptyMessage(5);
                            }
                        }

                        finish();
                        return;
                    }
                    else if(1 == ConstValue.ALIPAY_METHOD) {
                        // In the wap flow obj is cast to String and parsed by PayResult.
                        PayResult payResult = new PayResult((String) msg.obj);
                        String resultInfo = payResult.getResult();
                        String resultStatus = payResult.getResultStatus();

                        System.out.println("执行返回结果"+" resultStatus: "+resultStatus);
                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            ZenviTraSDKCommon.handler.sendEmptyMessage(4);

                        } else {
                            // "8000"代表支付结果还在等待确认
                            if (TextUtils.equals(resultStatus, "8000")) {
                                Toast.makeText(ZenviTraSDKPaymentActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                // 其他值判断为支付失败
                                ZenviTraSDKCommon.handler.sendEmptyMessage(5);
                            }
                        }

                        finish();
                        return;
                    }
                    // 其他支付方式：继续显示检查结果
                }
                // Shows msg.obj as a check-result toast; an SDK_PAY_FLAG message arrives here when
                // ALIPAY_METHOD is neither 0 nor 1.
                case SDK_CHECK_FLAG: {
                    Toast.makeText(ZenviTraSDKPaymentActivity.this, "检查结果为：" + msg.obj,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }
        };
    };

    /**
     * Polls the server for a QR order's state. query_timer runs a query 5 s after the start and
     * then every 2 s, and timeout_timer stops it after 3 minutes, so about 88 queries at most:
     * runs at 5, 7, … up to 179 s. Each call creates its own pair of timers, and the shared
     * mQueryOrderTask field is replaced.
     */
    private void startQuery(final String oid) {
        final Timer timeout_timer = new Timer();
        final Timer query_timer = new Timer();

        mQueryOrderTask = QuerySyncOrderTask.newInstance();
        TimerTask query_order_task = new TimerTask() {
            @Override
            public void run() {

                if (mQueryOrderTask != null) {
                    // The query runs on the timer thread, and the outcome is shown by posting
                    // ALL_TIPS to mHandler rather than touching views directly.
                    mQueryOrderTask.doRequest(ZenviTraSDKPaymentActivity.this, "query_sync_order",
                            ConstValue.APP_KEY, oid, ConstValue.TOKEN, ConstValue.SERVER_TIME, new QueryOrderListener() {
                                        @Override
                                        public void onQueryOrderResult(String err_code, String err_msg, String result, String pay_type,String product_name) {

                                                Logger.log("query result err_code = " + err_code + "   err_msg = " + err_msg + "  result = " + result+"payType = "+pay_type+"  product_name = "+product_name);
                                                // Any err_code other than "1" is only logged, and
                                                // polling continues on the next tick.
                                                if (err_code.equalsIgnoreCase("1")) {

																Two_Dimension_Pay_Result enum_result = Two_Dimension_Pay_Result.valueOf(result);
																Logger.log("enum_result = "+enum_result);
																Message tmp_msg = new Message();
																tmp_msg.what = ALL_TIPS;
																switch (enum_result){
																	case SUCCESS:
																		// A paid order reports code 4, then posts a success
																		// toast with arg2 1000 so mHandler also closes the
																		// popup and finishes; both timers are cancelled so
																		// no further queries run.
																		ZenviTraSDKCommon.handler.sendEmptyMessage(4);
																		tmp_msg.obj = product_name+"购买成功";
                                                                        tmp_msg.arg2 = 1000;
                                                                        mHandler.sendMessage(tmp_msg);
																		if (query_timer != null) {
                                                                            query_timer.cancel();
                                                                        }
																		if (timeout_timer != null) {
                                                                            timeout_timer.cancel();
                                                                        }
																		break;
																	// Non-final states are ignored; the timer queries
																	// again in 2 s until a final state or the timeout.
																	case NOTPAY:

																		break;
                                                                    case CLOSED:

                                                                        break;
                                                                    case REFUND:

                                                                        break;
                                                                    case USERPAYING:

                                                                        break;
                                                                    case PAYPROCESSING:

                                                                        break;
																	// A failed payment reports code 5 and shows a
																	// failure toast through the same ALL_TIPS path, then
																	// stops both timers.
																	case PAYERROR:
																		ZenviTraSDKCommon.handler.sendEmptyMessage(5);
																		tmp_msg.obj = product_name+"购买失败";
                                                                        tmp_msg.arg2 = 1000;
                                                                        mHandler.sendMessage(tmp_msg);
																		if (query_timer != null) {
                                                                            query_timer.cancel();
                                                                        }
                                                                        if (timeout_timer != null) {
                                                                            timeout_timer.cancel();
                                                                        }
                                                                        break;

																}
                                                } else {
                                                        Logger.log("查询订单号信息失败!");
                                                }
                                        }
                                });
                }
            }
        };

        // The timeout only stops the query timer; if no final state arrived by then, no result is
        // reported and the popup stays until the user closes it.
        TimerTask timeout_task = new TimerTask() {
                @Override
                public void run() {
                        if (query_timer != null) {
                                query_timer.cancel();
                        }
                }
        };

        // A 5000 ms first delay, then one query every 2000 ms.
        query_timer.schedule(query_order_task, 5000, 2000);
        // 3 * 60 * 1000 = 180000 ms, the total polling window.
        timeout_timer.schedule(timeout_task, 3 * 60 * 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        String unionpay_log = "UnionPay Callback: requestCode = "+requestCode;
        if (intent == null) {
            return;
        }
        if(10 == requestCode) //wap支付
        {
            String data = intent.getExtras().getString("pay_result");
            unionpay_log+="\n"+"UnionPay Callback: data = "+intent;
            int pay_code = 0;
            // Only "success", compared case-insensitively, sets pay_code to 1; "fail", "cancel"
            // and any other text keep 0 and report code 5.
            if (data.equalsIgnoreCase("success")) {
                pay_code = 1;
            } else if (data.equalsIgnoreCase("fail")) {

            } else if (data.equalsIgnoreCase("cancel")) {

            }
            // Clearing the order id makes a later attempt request a new order.
            trade_number = "";
            if(0 != pay_code) {

                ZenviTraSDKCommon.handler.sendEmptyMessage(4);
            }
            else {

                ZenviTraSDKCommon.handler.sendEmptyMessage(5);
            }
            finish();
        }

        else //银联sdk支付
        {
            trade_number = "";
            String respCode = intent.getExtras().getString("respCode");
            String err_code_des = intent.getExtras().getString("errorCode");
            String err_msg = intent.getExtras().getString("respMsg");
            // "00" is treated as success and reports code 4; any other response code reports code
            // 5, and both paths finish the activity.
            if (respCode.equals("00")){
                //支付成功
                ZenviTraSDKCommon.handler.sendEmptyMessage(4);

            }else {
                ZenviTraSDKCommon.handler.sendEmptyMessage(5);
            }
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("PaymentActivity onCreate");
        //去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //判断横竖屏
        setRequestedOrientation(ConstValue.SCREEN_ORIENTATION);

        // Published before the extras are read, so it is set even if parsing the amount later
        // throws.
        act = ZenviTraSDKPaymentActivity.this;

        Bundle bundle = this.getIntent().getExtras();
        cp_oid = bundle.getString("cp_oid");
        product_id = bundle.getString("product_id");
        product_name = bundle.getString("product_name");
        notify_url = bundle.getString("notify_url");
        cp_uid = bundle.getString("cp_uid");
        cp_uname = bundle.getString("cp_uname");
        cp_unick = bundle.getString("cp_unick");
        cp_svrid = bundle.getString("cp_svrid");
        amount = Integer.parseInt(bundle.getString("amount"));
        ext = bundle.getString("ext");

        // 0 横屏，1 竖屏
        if(ConstValue.SCREEN_ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            setContentView(ResourceUtil.getLayoutId(ZenviTraSDKPaymentActivity.this, "hysdk_payment_land_layout"));
        else
        if(ConstValue.SCREEN_ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            setContentView(ResourceUtil.getLayoutId(ZenviTraSDKPaymentActivity.this, "hysdk_payment_port_layout"));

        // The WeChat visibility setting is applied after findControllers, so a value of 0 or 1
        // overrides the emulator check made there; any other value leaves that check's result.
        findControllers();

        //是否显示微信充值
        if(0 == ConstValue.IS_SHOW_WEIXINPAY)
            weixin_pay.setVisibility(View.GONE);
        else if(1 == ConstValue.IS_SHOW_WEIXINPAY)
            weixin_pay.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ZenviTraSDKCommon.handler.sendEmptyMessage(5);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Public entry that ends the payment from outside: it clears the cached order id, reports code
     * 4 when the argument is true and 5 when it is false, then finishes the activity.
     */
    public void payResult(boolean iscancelpayment){
        trade_number = "";
        if(iscancelpayment)
            ZenviTraSDKCommon.handler.sendEmptyMessage(4);
        else
            ZenviTraSDKCommon.handler.sendEmptyMessage(5);

        finish();
    }
}
