package com.pelvevik.autorun.model;

import org.json.JSONArray;
import org.json.JSONObject;

import com.pelvevik.autorun.util.JsonUtils;

/**
 * 文件上传记录
 */
public class UploadRecord {
    public String uploaderName; // 上传者用户名
    public String ctime; // 上传时间戳
    public String tids; // 上传文件id列表，逗号分隔
    
    public boolean checked = false;

    /**
     * Returns null for null input or when any step throws.
     */
    public static UploadRecord fromJson(String text, JSONObject jsonInfo) {
        UploadRecord ur = null;

        if (jsonInfo != null) {
            try {
                ur = new UploadRecord();
                JSONArray jatid = JsonUtils.getJSONArray("tid", jsonInfo);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; jatid != null && i < jatid.length(); i++) {
                    sb.append(jatid.getString(i)).append(",");
                }
                // Every id is appended with a trailing comma and the last one is removed: ids a
                // and b give "a,b".
                ur.tids = sb.length() > 0 ? sb.deleteCharAt(sb.length() - 1).toString() : "";
                ur.ctime = JsonUtils.getString("ctime", jsonInfo);
                ur.uploaderName = JsonUtils.getString("uname", jsonInfo);
            } catch (Exception e) {
                e.printStackTrace();
                ur = null;
            }
        }

        return ur;
    }
}
