package com.pelvevik.autorun.network;

/**
 * 应用控制参数(客服、购买上限、下载入口等)。Values are the built-in defaults until something loads
 * the app control and posts AppControlLoadedEvent.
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
    public String tempChatQq = "";
    public String qqAppId = "";
    public String qqAppKey = "";
    public boolean showDownload = true;
    public boolean policyEnabled = true;
    public int maxBuyNum = 10;
    public long refreshIntervalMillis = 30 * 60 * 1000L;

    public static AppConfig getInstance() {
        return instance;
    }

    public static boolean hasLimit() {
        return instance.limitCount > 0;
    }

    public static String getServiceQq() {
        return instance.serviceQq;
    }

    public static String getTempChatQq() {
        return instance.tempChatQq;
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
    public static int getRetryCount() {
        return instance.maxBuyNum;
    }

    /** 无操作多久后提示 (player) */
    public static long getRefreshIntervalMillis() {
        return instance.refreshIntervalMillis;
    }
}
