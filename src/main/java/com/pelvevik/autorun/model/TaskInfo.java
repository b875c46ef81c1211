/*
 * Parses one task record from a JSON object into string fields and answers status questions from
 * its state code. Each status check compares state with a different literal, so at most one of
 * them returns true.
 */
package com.pelvevik.autorun.model;

import org.json.JSONObject;

import com.pelvevik.autorun.util.JsonUtils;

/**
 * 任务数据
 */
public class TaskInfo {
    public String taskId; // 任务id
    public String nfsName;
    public String serverId; // 服务器id
    public String tid;
    public String tname;
    public String ctime;
    public String msize;
    public String state; // 状态
    public String des;

    /**
     * Every field is read as a string, including msize and state; if any read throws the task is
     * dropped and null is returned.
     */
    public static TaskInfo fromJson(String text, JSONObject jsonInfo) {
        TaskInfo task = null;
        if (jsonInfo != null) {
            try {
                task = new TaskInfo();
                task.taskId = JsonUtils.getString("task_id", jsonInfo);
                task.nfsName = JsonUtils.getString("nfs_name", jsonInfo);
                task.serverId = JsonUtils.getString("server_id", jsonInfo);
                task.tid = JsonUtils.getString("tid", jsonInfo);
                task.tname = JsonUtils.getString("tname", jsonInfo);
                task.ctime = JsonUtils.getString("ctime", jsonInfo);
                task.msize = JsonUtils.getString("msize", jsonInfo);
                task.state = JsonUtils.getString("state", jsonInfo);
                task.des = JsonUtils.getString("des", jsonInfo);
            } catch (Exception e) {
                e.printStackTrace();
                task = null;
            }
        }
        return task;
    }

    /**
     * 备份是否正在创建中
     */
    public boolean isCreating() {
        // State codes: "0" creating, "1" create failed, "2" created, "3" disabled, "4" syncing.
        // Any other value, including null, matches none of these checks.
        return "0".equals(state);
    }

    /**
     * 备份是否不可用
     */
    public boolean isDisabled() {
        // The literal is the receiver, so a null state gives false rather than an exception.
        return "3".equals(state);
    }

    /**
     * 是否创建失败
     */
    public boolean isCreateFailed() {
        return "1".equals(state);
    }

    /**
     * 已创建完成，可以使用
     */
    public boolean isCreated() {
        return "2".equals(state);
    }

    /**
     * 是否同步中
     */
    public boolean isSyncing() {
        return "4".equals(state);
    }
}
