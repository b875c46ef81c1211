/*
 * Parses one backup record from a JSON object into string fields and answers recovery-status
 * questions from its state code. Each status check compares a fixed literal against state, so a
 * record matches at most one of them.
 */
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
     * Each field is read through JsonUtils.getString; if any read throws, the half-filled record
     * is dropped and null is returned, as it is for a null object.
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
     * 是否正在恢复中
     */
    public boolean isRecovering() {
        // State codes: "0" recovering, "1" recovery failed, "2" recovered; any other value,
        // including null, matches none.
        return "0".equals(state);
    }

    /**
     * 是否恢复失败
     */
    public boolean isRecoverFailed() {
        // The literal is the receiver, so a null state returns false instead of throwing.
        return "1".equals(state);
    }

    /**
     * 是否恢复成功
     */
    public boolean isRecovered() {
        return "2".equals(state);
    }
}
