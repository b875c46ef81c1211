/*
 * Parses one transfer record from JSON: an account name, a time, and the "tid" array joined into
 * one comma-separated string. The checked flag is not read from JSON.
 */
package com.pelvevik.autorun.model;

import org.json.JSONArray;
import org.json.JSONObject;

import com.pelvevik.autorun.util.JsonUtils;

/**
 * 设备转移记录
 */
public class UploadRecord {
    public String account; // 转入/转出的对方账号
    public String ctime; // 转移时间
    public String tids; // 转移的设备id列表，逗号分隔
    
    public boolean checked = false;

    public static UploadRecord fromJson(String text, JSONObject jsonInfo) {
        UploadRecord ur = null;

        if (jsonInfo != null) {
            try {
                ur = new UploadRecord();
                // A missing "tid" array leaves the builder empty, so tids becomes "" and not null.
                JSONArray jatid = JsonUtils.getJSONArray("tid", jsonInfo);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; jatid != null && i < jatid.length(); i++) {
                    sb.append(jatid.getString(i)).append(",");
                }
                // Removes the trailing comma left by the loop: elements a and b build "a,b," and
                // end up as "a,b".
                ur.tids = sb.length() > 0 ? sb.deleteCharAt(sb.length() - 1).toString() : "";
                ur.ctime = JsonUtils.getString("ctime", jsonInfo);
                ur.account = JsonUtils.getString("uname", jsonInfo);
            } catch (Exception e) {
                // If any element or field read throws, the whole record is dropped and null is
                // returned.
                e.printStackTrace();
                ur = null;
            }
        }

        return ur;
    }
}
