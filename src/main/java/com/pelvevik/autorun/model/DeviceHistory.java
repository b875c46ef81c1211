package com.pelvevik.autorun.model;

import org.json.JSONObject;

/**
 * 历史设备(已到期的设备)
 */
public class DeviceHistory {
    public String deviceId;   // 设备ID
    public String createDate; // 开始日期
    public String endDate;    // 到期日期

    public static DeviceHistory fromJson(String tag, JSONObject json) {
        if (json == null) {
            return null;
        }
        DeviceHistory history = new DeviceHistory();
        history.deviceId = json.optString("id");
        history.createDate = json.optString("ctime");
        history.endDate = json.optString("etime");
        return history;
    }
}
