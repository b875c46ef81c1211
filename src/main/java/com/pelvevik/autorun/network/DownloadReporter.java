/*
 * Reports one download of a FuZhuApp to the data-stat endpoint on a background thread, so the
 * caller never blocks and never gets a result. It first checks connectivity. It then builds the
 * common parameters plus a JSON data field holding the game id and turns them into a query string.
 * It signs that same map, appends the signature as c, sends a GET and logs the decoded reply. Any
 * exception is printed and swallowed.
 */
package com.pelvevik.autorun.network;

import android.content.Context;

import com.pelvevik.autorun.fuzhu.model.FuZhuApp;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 上报游戏下载次数
 */
public class DownloadReporter {
    private static final String TAG = DownloadReporter.class.getSimpleName();

    /**
     * 在子线程中执行上报数据接口逻辑
     */
    public static void reportDownload(final Context context, final FuZhuApp game) {
        new Thread() {
            @Override
            public void run() {
                if (!NetUtil.isNetworkAvailable(context)) {
                    Logger.debug(TAG, "没有网络连接，reportGameDownload取消");
                    // When offline the report is dropped, not queued or retried.
                    return;
                }
                try {
                    //公参
                    Map<String, String> paramsMap = new HashMap<>();
                    paramsMap.put("act", "fuzhu_down_data");
                    paramsMap.put("plat", ApiConfig.PLATFORM_TAG);
                    // The timestamp is in milliseconds, taken when the thread runs rather than
                    // when reportDownload is called.
                    paramsMap.put("t", String.valueOf(System.currentTimeMillis())); //毫秒
                    paramsMap.put("spid", ApiConfig.getChannelId(context));

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("fid", game.id);
                    paramsMap.put("data", jsonObject.toString());
                    String url = ApiConfig.URL_DATA_STAT;
                    url += NetUtil.buildQuery(paramsMap, null);
                    // The signature is computed from the same map that produced the query, and c
                    // is appended afterwards, so c is not part of its own input.
                    String sign = NetUtil.signParams(paramsMap, "YOUR_SIGN_KEY", "#");
                    url = url + "&c=" + sign;
                    Logger.debug(TAG, "download event report url:" + url);
                    String result = NetUtil.decodeResponse(NetUtil.httpGet(url));
                    Logger.debug(TAG, "download event report result=" + result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
