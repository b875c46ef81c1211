package com.pelvevik.autorun.model;

import org.json.JSONObject;

/**
 * 已开通的 VIP 服务，比特权项多一个到期时间
 */
public class ServiceItem extends PrivilegeItem {
    public long expireTime; // 到期时间(秒)

    public static ServiceItem fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        ServiceItem item = new ServiceItem();
        item.fill(json);
        item.expireTime = json.optLong("extime");
        return item;
    }
}
