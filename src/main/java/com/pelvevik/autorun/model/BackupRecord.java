package com.pelvevik.autorun.model;

import org.json.JSONObject;

import com.pelvevik.autorun.util.JsonUtils;

/**
 * 备份记录
 */
public class BackupRecord {
    public String nfsName;
    public String tid;
    public String tname;
    public String ctime;
    public String state;

    /**
     * Returns null for null input or when any field read throws.
     */
    public static BackupRecord fromJson(String text, JSONObject jsonInfo) {
        BackupRecord bi = null;

        if (jsonInfo != null) {
            try {
                bi = new BackupRecord();
                bi.nfsName = JsonUtils.getString("nfs_name", jsonInfo);
                bi.tid = JsonUtils.getString("tid", jsonInfo);
                bi.tname = JsonUtils.getString("tname", jsonInfo);
                bi.ctime = JsonUtils.getString("ctime", jsonInfo);
                bi.state = JsonUtils.getString("state", jsonInfo);
            } catch (Exception e) {
                e.printStackTrace();
                bi = null;
            }
        }

        return bi;
    }

    /**
     * 备份状态是否完成
     */
    public boolean isDone() {
        // State codes: "0" done, "1" running, "2" failed; any other value, including null, matches
        // none.
        return "0".equals(state);
    }

    /**
     * 是否正在备份中
     */
    public boolean isRunning() {
        return "1".equals(state);
    }

    /**
     * 是否备份失败
     */
    public boolean isFailed() {
        return "2".equals(state);
    }
}
