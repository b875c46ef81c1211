package com.pelvevik.autorun.network;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import app.core.bus.event.AppControlLoadedEvent;
import de.greenrobot.event.EventBus;

/**
 * 应用控制参数(客服、购买上限、下载入口等)。Values are the built-in defaults until load (at app
 * start) has read the app control and posted AppControlLoadedEvent.
 */
public class AppConfig {

    /** 一条分享/配置内容 */
    public static class ConfigEntry {
        public String title;
        public String text;
        public String url;
        public String imageUrl;
    }

    private static final AppConfig instance = new AppConfig();

    /** 客服方式: 0 none, 1 QQ temp chat, 2 service page in app, 3 service page in browser */
    public int limitCount = 0;
    public String serviceQq = "";
    public String serviceUrl = "";
    public String tempChatUrl = "";
    public String qqAppId = "";
    public String qqAppKey = "";
    public boolean showDownload = true;
    public boolean policyEnabled = true;
    public int maxBuyNum = 10;
    public long refreshIntervalMillis = 30 * 60 * 1000L;

    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * Reads the app control on a worker thread, fills the fields and posts AppControlLoadedEvent;
     * a failed request keeps the defaults.
     */
    public static void load(final Context context) {
        ApiClient.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("spid", ApiConfig.getChannelId(context));
                    params.put("plat", ApiConfig.PLATFORM_TAG);
                    params.put("ver", ApiConfig.APP_VERSION);
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));
                    JSONObject json = new JSONObject(ApiClient.getSignedRequest(
                            ApiConfig.buildApiUrl(ApiConfig.PATH_GET_APP_CONTROL), params));
                    if (!"200".equals(json.optString("code"))) {
                        return;
                    }
                    JSONObject data = json.getJSONObject("data");
                    instance.limitCount = data.optInt("limit_count", instance.limitCount);
                    instance.serviceQq = data.optString("service_qq", instance.serviceQq);
                    instance.serviceUrl = data.optString("service_url", instance.serviceUrl);
                    instance.tempChatUrl = data.optString("temp_chat_url", instance.tempChatUrl);
                    instance.qqAppId = data.optString("qq_appid", instance.qqAppId);
                    instance.qqAppKey = data.optString("qq_appkey", instance.qqAppKey);
                    instance.showDownload = data.optInt("show_download", instance.showDownload ? 1 : 0) == 1;
                    instance.policyEnabled = data.optInt("policy", instance.policyEnabled ? 1 : 0) == 1;
                    instance.maxBuyNum = data.optInt("max_buy_num", instance.maxBuyNum);
                    instance.refreshIntervalMillis = data.optLong("refresh_interval",
                            instance.refreshIntervalMillis / 1000) * 1000;
                    EventBus.getDefault().post(new AppControlLoadedEvent());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static boolean hasLimit() {
        return instance.limitCount > 0;
    }

    public static String getServiceQq() {
        return instance.serviceQq;
    }

    public static String getTempChatUrl() {
        return instance.tempChatUrl;
    }

    public static String getQqAppId() {
        return instance.qqAppId;
    }

    /** QQ群key; empty hides the QQ group row. */
    public static String getQqAppKey() {
        return instance.qqAppKey;
    }

    public static boolean canShowDownload() {
        return instance.showDownload;
    }

    public static boolean isPolicyEnabled() {
        return instance.policyEnabled;
    }

    /** 一次最多购买的设备数 */
    public static int getMaxBuyNum() {
        return instance.maxBuyNum;
    }

    /** 无操作多久后提示 (player) */
    public static long getRefreshIntervalMillis() {
        return instance.refreshIntervalMillis;
    }
}
