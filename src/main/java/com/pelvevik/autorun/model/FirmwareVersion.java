package com.pelvevik.autorun.model;

import org.json.JSONObject;

/**
 * 设备远程系统版本
 */
public class FirmwareVersion {
    public String versionCode;
    public String date;
    public String feature;    // 版本说明
    public boolean expanded;  // 列表中说明是否展开

    public static FirmwareVersion parse(String tag, JSONObject json) {
        if (json == null) {
            return null;
        }
        FirmwareVersion version = new FirmwareVersion();
        version.versionCode = json.optString("ver");
        version.date = json.optString("date");
        version.feature = json.optString("des");
        return version;
    }
}
