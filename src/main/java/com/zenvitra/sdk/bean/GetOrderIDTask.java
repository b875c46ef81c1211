/*
 * Asks the payment server for an order id through four public methods that build the same signed
 * POST and differ only in the listener they report to and the extra reply field they read: none
 * for doRequest, "qrcode" for doRequest_Ex, and "wxpdata" for doRequest_WX and doRequest_alipay.
 * Each method pairs fifteen parameter names with their values by index, drops empty values, joins
 * the rest with "#", appends the timestamp and SDK private key, and MD5-hashes the result into
 * "sign". All four share one in-flight SdkHttpTask field: starting any request cancels the pending
 * one, and the callbacks clear the field once they have reported. A reply counts as success only
 * when its err_code is "1".
 */
package com.zenvitra.sdk.bean;

import android.content.Context;

import com.zenvitra.sdk.common.ConstValue;
import com.zenvitra.sdk.common.SdkHttpListener;
import com.zenvitra.sdk.common.SdkHttpTask;
import com.zenvitra.sdk.common.SdkTool;

import com.pelvevik.autorun.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOrderIDTask {
    private static final String TAG = "GetOrderIDTask";

    /**
     * The request in flight for this instance, or null. All four request methods share it, so a
     * call to any of them cancels whatever another one started, and the callbacks set it back to
     * null after reporting.
     */
    private SdkHttpTask sSdkHttpTask;

    /**
     * Each instance has its own in-flight slot, so requests made through separate instances do not
     * cancel each other.
     */
    public static GetOrderIDTask newInstance() {
        return new GetOrderIDTask();
    }

    /**
     * Signs and posts an order request, then reports error code, message and order id to the
     * listener. Every string argument must be non-null because each is tested with equals, and an
     * empty string leaves that field out of both the request and the signature. The timestamp is
     * used only inside the signature and is not added to the posted parameters.
     */
    public void doRequest(final Context context,
                          String act,
                          String payType,
                          String cpAppkey,
                          String cpOid,
                          String productId,
                          String productName,
                          String notifyUrl,
                          String userId,
                          String userToken,
                          String cpUid,
                          String cpUname,
                          String cpUnick,
                          String cpSvrid,
                          String amount,
                          String ext,
                          String timeStamp,
                          final GetOrderIDListener listener) {
        // The suffix of the signed string, timestamp first and private key second; swapping them
        // changes every signature.
        String key = timeStamp + ConstValue.SDK_PRIVATE_KEY;

        // Names are in alphabetical order, and position i here must match position i in
        // parameterList, because the loop below pairs them by index and the signature follows this
        // order. A new field has to go in at the same index in both lists.
        List<String> keyList = new ArrayList<String>();
        keyList.add("act");
        keyList.add("amount");
        keyList.add("cp_appkey");
        keyList.add("cp_oid");
        keyList.add("cp_svrid");
        keyList.add("cp_uid");
        keyList.add("cp_uname");
        keyList.add("cp_unick");
        keyList.add("ext");
        keyList.add("notify_url");
        keyList.add("pay_type");
        keyList.add("product_id");
        keyList.add("product_name");
        keyList.add("user_id");
        keyList.add("user_token");

        // Values follow keyList's order, not the order of the method's arguments; for example,
        // amount is second here although it comes late in the argument list.
        List<String> parameterList = new ArrayList<String>();
        parameterList.add(act);
        parameterList.add(amount);
        parameterList.add(cpAppkey);
        parameterList.add(cpOid);
        parameterList.add(cpSvrid);
        parameterList.add(cpUid);
        parameterList.add(cpUname);
        parameterList.add(cpUnick);
        parameterList.add(ext);
        parameterList.add(notifyUrl);
        parameterList.add(payType);
        parameterList.add(productId);
        parameterList.add(productName);
        parameterList.add(userId);
        parameterList.add(userToken);

        // Empty values are left out of both the signed data and the request parameters
        Map<String, String> parameterMap = new HashMap<String, String>();
        String data = "";
        // Each kept value gets a trailing "#". With act "get", amount "6", cp_appkey "k" and
        // everything else empty, data becomes "get#6#k#" and the map holds only those three keys.
        // If every value is empty, data stays "" and only the key suffix is hashed.
        for (int index = 0; index < parameterList.size(); index++) {
            if (!parameterList.get(index).equals("")) {
                data += parameterList.get(index) + "#";
                parameterMap.put(keyList.get(index), parameterList.get(index));
            }
        }
        // The hash covers data followed by key, so the example above signs "get#6#k#" followed by
        // the timestamp and then the private key.
        String sign = SdkTool.MD5(data + key);
        // Added after the loop so the signature is not part of its own input.
        parameterMap.put("sign", sign);

        // The earlier task's onCancelled goes to the listener that started it, which then receives
        // the all-empty result.
        if (null != sSdkHttpTask) {
            sSdkHttpTask.cancel(true);
        }
        sSdkHttpTask = new SdkHttpTask();
        // Posts the map to PAYMENT_GETORDER_URL with UTF-8 encoding; one of the two callbacks
        // below runs when the task finishes or is cancelled.
        sSdkHttpTask.doPost(new SdkHttpListener() {

            @Override
            public void onCancelled() {
                // Cancellation reports only empty strings, so an empty error code tells it apart
                // from a server reply or the no-reply code.
                listener.onGetOrderIDResult("", "", "");
                sSdkHttpTask = null;
            }

            @Override
            public void onResponse(String res) {
                try {
                    // A null response means no reply arrived; it is reported as code "10155" with
                    // an empty order id.
                    if (null != res) {
                        JSONObject jsonObject = new JSONObject(res);
                        // getString throws JSONException if the reply lacks err_code, and the same
                        // holds for err_msg and oid below.
                        String errcode = jsonObject.getString("err_code");
                        // Only the exact string "1" counts as success; any other code, including
                        // "0" or "", takes the failure branch.
                        if (errcode.equals("1")) {
                            String errmsg = jsonObject.getString("err_msg");//result message
                            String oid = jsonObject.getString("oid");
                            Logger.log(" 成功,请求到的订单号   oid = " + oid);
                            // The order id reaches the listener only on this path.
                            listener.onGetOrderIDResult(errcode, errmsg, oid);
                        } else {
                            String errmsg = jsonObject.getString("err_msg");//result message
                            Logger.log(" 请求订单号失败! ");
                            // Failures pass the server's code and message through with an empty
                            // order id.
                            listener.onGetOrderIDResult(errcode, errmsg, "");
                        }
                    } else {
                        Logger.log(" 服务器没有响应，请稍后重试！");
                        listener.onGetOrderIDResult("10155", "服务器没有响应，请稍后重试！", "");
                    }
                    // Reached only after the listener has been called, so the next request does
                    // not try to cancel a task that has already finished.
                    sSdkHttpTask = null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, ConstValue.PAYMENT_GETORDER_URL, parameterMap, "UTF-8");
    }

    /**
     * Uses the same signing, parameter handling and POST as doRequest, but reports to a
     * GetOrderIDListenerEx with a fourth value: on success, the reply's "qrcode" field. The same
     * non-null rule holds for every string argument, and the timestamp again enters only the
     * signature.
     */
    public void doRequest_Ex(final Context context,
                             String act,
                             String payType,
                             String cpAppkey,
                             String cpOid,
                             String productId,
                             String productName,
                             String notifyUrl,
                             String userId,
                             String userToken,
                             String cpUid,
                             String cpUname,
                             String cpUnick,
                             String cpSvrid,
                             String amount,
                             String ext,
                             String timeStamp,
                             final GetOrderIDListenerEx listener) {
        String key = timeStamp + ConstValue.SDK_PRIVATE_KEY;

        // Must stay index-aligned with parameterList below; the signature depends on this
        // alphabetical order.
        List<String> keyList = new ArrayList<String>();
        keyList.add("act");
        keyList.add("amount");
        keyList.add("cp_appkey");
        keyList.add("cp_oid");
        keyList.add("cp_svrid");
        keyList.add("cp_uid");
        keyList.add("cp_uname");
        keyList.add("cp_unick");
        keyList.add("ext");
        keyList.add("notify_url");
        keyList.add("pay_type");
        keyList.add("product_id");
        keyList.add("product_name");
        keyList.add("user_id");
        keyList.add("user_token");

        List<String> parameterList = new ArrayList<String>();
        parameterList.add(act);
        parameterList.add(amount);
        parameterList.add(cpAppkey);
        parameterList.add(cpOid);
        parameterList.add(cpSvrid);
        parameterList.add(cpUid);
        parameterList.add(cpUname);
        parameterList.add(cpUnick);
        parameterList.add(ext);
        parameterList.add(notifyUrl);
        parameterList.add(payType);
        parameterList.add(productId);
        parameterList.add(productName);
        parameterList.add(userId);
        parameterList.add(userToken);

        // Empty values are left out of both the signed data and the request parameters
        Map<String, String> parameterMap = new HashMap<String, String>();
        String data = "";
        // Keys whose values are empty are absent from the map, not sent as blank parameters.
        for (int index = 0; index < parameterList.size(); index++) {
            if (!parameterList.get(index).equals("")) {
                data += parameterList.get(index) + "#";
                parameterMap.put(keyList.get(index), parameterList.get(index));
            }
        }
        // Same scheme as doRequest: MD5 of the "#"-joined values followed by timestamp and private
        // key.
        String sign = SdkTool.MD5(data + key);
        parameterMap.put("sign", sign);

        // Shares the field with the other three methods, so this also cancels a pending doRequest,
        // doRequest_WX or doRequest_alipay call.
        if (null != sSdkHttpTask) {
            sSdkHttpTask.cancel(true);
        }
        sSdkHttpTask = new SdkHttpTask();
        sSdkHttpTask.doPost(new SdkHttpListener() {

            @Override
            public void onCancelled() {
                // Cancellation yields four empty strings, including an empty qrcode.
                listener.onGetOrderIDResult("", "", "", "");
                sSdkHttpTask = null;
            }

            @Override
            public void onResponse(String res) {
                try {
                    if (null != res) {
                        JSONObject jsonObject = new JSONObject(res);
                        String errcode = jsonObject.getString("err_code");
                        // Success requires err_msg, oid and qrcode in the reply; if any is
                        // missing, getString throws JSONException.
                        if (errcode.equals("1")) {
                            String errmsg = jsonObject.getString("err_msg");//result message
                            String oid = jsonObject.getString("oid");

                            String qrcode = jsonObject.getString("qrcode");
                            Logger.log(" 成功,请求到的订单号   qrcode = " + qrcode);
                            listener.onGetOrderIDResult(errcode, errmsg, oid, qrcode);
                        } else {
                            String errmsg = jsonObject.getString("err_msg");//result message
                            Logger.log(" 请求订单号失败! ");
                            // On failure both the order id and the qrcode are empty.
                            listener.onGetOrderIDResult(errcode, errmsg, "", "");
                        }
                    } else {
                        Logger.log(" 服务器没有响应，请稍后重试！");
                        // Uses the same no-reply code "10155" as doRequest, with two empty values.
                        listener.onGetOrderIDResult("10155", "服务器没有响应，请稍后重试！", "", "");
                    }
                    // Cleared only after a result has been reported.
                    sSdkHttpTask = null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, ConstValue.PAYMENT_GETORDER_URL, parameterMap, "UTF-8");
    }

    /**
     * Sends the same signed request as doRequest_Ex and reports to the same listener type. On
     * success, the fourth value is the reply's "wxpdata" field instead of "qrcode".
     */
    public void doRequest_WX(final Context context,
                             String act,
                             String payType,
                             String cpAppkey,
                             String cpOid,
                             String productId,
                             String productName,
                             String notifyUrl,
                             String userId,
                             String userToken,
                             String cpUid,
                             String cpUname,
                             String cpUnick,
                             String cpSvrid,
                             String amount,
                             String ext,
                             String timeStamp,
                             final GetOrderIDListenerEx listener) {
        // Timestamp then private key, matching the other three methods.
        String key = timeStamp + ConstValue.SDK_PRIVATE_KEY;

        List<String> keyList = new ArrayList<String>();
        keyList.add("act");
        keyList.add("amount");
        keyList.add("cp_appkey");
        keyList.add("cp_oid");
        keyList.add("cp_svrid");
        keyList.add("cp_uid");
        keyList.add("cp_uname");
        keyList.add("cp_unick");
        keyList.add("ext");
        keyList.add("notify_url");
        keyList.add("pay_type");
        keyList.add("product_id");
        keyList.add("product_name");
        keyList.add("user_id");
        keyList.add("user_token");

        List<String> parameterList = new ArrayList<String>();
        parameterList.add(act);
        parameterList.add(amount);
        parameterList.add(cpAppkey);
        parameterList.add(cpOid);
        parameterList.add(cpSvrid);
        parameterList.add(cpUid);
        parameterList.add(cpUname);
        parameterList.add(cpUnick);
        parameterList.add(ext);
        parameterList.add(notifyUrl);
        parameterList.add(payType);
        parameterList.add(productId);
        parameterList.add(productName);
        parameterList.add(userId);
        parameterList.add(userToken);

        // Empty values are left out of both the signed data and the request parameters
        Map<String, String> parameterMap = new HashMap<String, String>();
        String data = "";
        // Values left out here are also missing from the signed string, so the server sees the
        // same subset in both.
        for (int index = 0; index < parameterList.size(); index++) {
            if (!parameterList.get(index).equals("")) {
                data += parameterList.get(index) + "#";
                parameterMap.put(keyList.get(index), parameterList.get(index));
            }
        }
        // The "sign" entry is added after the loop and is not itself hashed.
        String sign = SdkTool.MD5(data + key);
        parameterMap.put("sign", sign);

        // Cancels a pending request from any of the four methods, since the field is shared.
        if (null != sSdkHttpTask) {
            sSdkHttpTask.cancel(true);
        }
        sSdkHttpTask = new SdkHttpTask();
        sSdkHttpTask.doPost(new SdkHttpListener() {

            @Override
            public void onCancelled() {
                // Cancellation gives four empty strings, including an empty wxpdata.
                listener.onGetOrderIDResult("", "", "", "");
                sSdkHttpTask = null;
            }

            @Override
            public void onResponse(String res) {
                try {
                    if (null != res) {
                        JSONObject jsonObject = new JSONObject(res);
                        String errcode = jsonObject.getString("err_code");
                        // Only err_code "1" is success; err_msg, oid and wxpdata must then all be
                        // present or getString throws.
                        if (errcode.equals("1")) {
                            String errmsg = jsonObject.getString("err_msg");//result message
                            String oid = jsonObject.getString("oid");

                            String wxpdata = jsonObject.getString("wxpdata");
                            Logger.log(" 成功,请求到的订单号   wxpdata = " + wxpdata);
                            listener.onGetOrderIDResult(errcode, errmsg, oid, wxpdata);
                        } else {
                            String errmsg = jsonObject.getString("err_msg");//result message
                            Logger.log(" 请求订单号失败! ");
                            // Failure reports the server's code and message with empty oid and
                            // wxpdata.
                            listener.onGetOrderIDResult(errcode, errmsg, "", "");
                        }
                    } else {
                        Logger.log(" 服务器没有响应，请稍后重试！");
                        // No reply is reported with code "10155" and empty oid and wxpdata.
                        listener.onGetOrderIDResult("10155", "服务器没有响应，请稍后重试！", "", "");
                    }
                    // Reset only after the listener has been called.
                    sSdkHttpTask = null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, ConstValue.PAYMENT_GETORDER_URL, parameterMap, "UTF-8");
    }

    /**
     * Matches doRequest_WX in every step, including reading "wxpdata" as the fourth value. Only
     * the success log line differs: here it includes the order id as well.
     */
    public void doRequest_alipay(final Context context,
                                 String act,
                                 String payType,
                                 String cpAppkey,
                                 String cpOid,
                                 String productId,
                                 String productName,
                                 String notifyUrl,
                                 String userId,
                                 String userToken,
                                 String cpUid,
                                 String cpUname,
                                 String cpUnick,
                                 String cpSvrid,
                                 String amount,
                                 String ext,
                                 String timeStamp,
                                 final GetOrderIDListenerEx listener) {
        // Timestamp then private key, as in the other request methods.
        String key = timeStamp + ConstValue.SDK_PRIVATE_KEY;

        List<String> keyList = new ArrayList<String>();
        keyList.add("act");
        keyList.add("amount");
        keyList.add("cp_appkey");
        keyList.add("cp_oid");
        keyList.add("cp_svrid");
        keyList.add("cp_uid");
        keyList.add("cp_uname");
        keyList.add("cp_unick");
        keyList.add("ext");
        keyList.add("notify_url");
        keyList.add("pay_type");
        keyList.add("product_id");
        keyList.add("product_name");
        keyList.add("user_id");
        keyList.add("user_token");

        List<String> parameterList = new ArrayList<String>();
        parameterList.add(act);
        parameterList.add(amount);
        parameterList.add(cpAppkey);
        parameterList.add(cpOid);
        parameterList.add(cpSvrid);
        parameterList.add(cpUid);
        parameterList.add(cpUname);
        parameterList.add(cpUnick);
        parameterList.add(ext);
        parameterList.add(notifyUrl);
        parameterList.add(payType);
        parameterList.add(productId);
        parameterList.add(productName);
        parameterList.add(userId);
        parameterList.add(userToken);

        // Empty values are left out of both the signed data and the request parameters
        Map<String, String> parameterMap = new HashMap<String, String>();
        String data = "";
        // Pairs names and values by index and skips empty values, so the posted map and the signed
        // string hold the same subset.
        for (int index = 0; index < parameterList.size(); index++) {
            if (!parameterList.get(index).equals("")) {
                data += parameterList.get(index) + "#";
                parameterMap.put(keyList.get(index), parameterList.get(index));
            }
        }
        // MD5 of the joined values followed by the timestamp and private key.
        String sign = SdkTool.MD5(data + key);
        parameterMap.put("sign", sign);

        // The shared field means this also cancels a pending request started by another of the
        // four methods.
        if (null != sSdkHttpTask) {
            sSdkHttpTask.cancel(true);
        }
        sSdkHttpTask = new SdkHttpTask();
        sSdkHttpTask.doPost(new SdkHttpListener() {

            @Override
            public void onCancelled() {
                // Cancellation reports four empty strings.
                listener.onGetOrderIDResult("", "", "", "");
                sSdkHttpTask = null;
            }

            @Override
            public void onResponse(String res) {
                try {
                    if (null != res) {
                        JSONObject jsonObject = new JSONObject(res);
                        String errcode = jsonObject.getString("err_code");
                        // Success only for the exact code "1".
                        if (errcode.equals("1")) {
                            String errmsg = jsonObject.getString("err_msg");//result message
                            String oid = jsonObject.getString("oid");

                            // Read from the same "wxpdata" field as doRequest_WX; if it is
                            // missing, getString throws JSONException.
                            String wxpdata = jsonObject.getString("wxpdata");
                            Logger.log(" 成功,请求到的订单号   oid = " + oid + " wxpdata = " + wxpdata);
                            listener.onGetOrderIDResult(errcode, errmsg, oid, wxpdata);
                        } else {
                            String errmsg = jsonObject.getString("err_msg");//result message
                            Logger.log(" 请求订单号失败! ");
                            // On failure, oid and wxpdata are empty.
                            listener.onGetOrderIDResult(errcode, errmsg, "", "");
                        }
                    } else {
                        Logger.log(" 服务器没有响应，请稍后重试！");
                        // No reply yields code "10155".
                        listener.onGetOrderIDResult("10155", "服务器没有响应，请稍后重试！", "", "");
                    }
                    // Cleared after reporting, so the next call starts without cancelling.
                    sSdkHttpTask = null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, ConstValue.PAYMENT_GETORDER_URL, parameterMap, "UTF-8");
    }
}
