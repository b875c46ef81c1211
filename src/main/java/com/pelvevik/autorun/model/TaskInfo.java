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
     * Returns null for null input or when any field read throws.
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
     * 上传任务是否完成
     */
    public boolean isDone() {
        // State codes: "0" done, "1" waiting, "2" processing, "3" failed, "4" cancelled. Any other
        // value, including null, matches none of these checks.
        return "0".equals(state);
    }

    /**
     * 是否上传失败
     */
    public boolean isFailed() {
        return "3".equals(state);
    }

    /**
     * 待上传
     */
    public boolean isWaiting() {
        return "1".equals(state);
    }

    /**
     * 上传进行中
     */
    public boolean isProcessing() {
        return "2".equals(state);
    }

    /**
     * 是否取消
     */
    public boolean isCancelled() {
        return "4".equals(state);
    }
}
