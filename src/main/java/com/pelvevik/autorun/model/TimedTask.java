/*
 * Parses a timed task from JSON, reading its times as longs and its state as an int.
 * getTimeStateText turns that state into a string resource id for display, and the two boolean
 * checks test the same two state values.
 */
package com.pelvevik.autorun.model;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.util.JsonUtils;

import org.json.JSONObject;

public class TimedTask {
    public String id; // 任务ID
    public String taskName; // 任务名称
    public String deviceName; // 设备名称
    public long startTime; // 开始时间
    public long extraTime; // 额外时间
    public long actionTime; // 预设动作时间
    public String devType; // 设备类型
    public String devTypeName; // 设备类型名称
    public int timeState; // 定时任务状态
    public String type; // 任务类型

    public boolean selected = false; // 是否选中任务

    public static TimedTask fromJson(String text, JSONObject jsonInfo) {
        TimedTask task = null;

        if (jsonInfo != null) {
            try {
                task = new TimedTask();
                task.id = JsonUtils.getString("id", jsonInfo);
                task.taskName = JsonUtils.getString("t_name", jsonInfo);
                task.deviceName = JsonUtils.getString("u_name", jsonInfo);
                // The three times are read with getLong from "time", "extime" and "atime".
                task.startTime = JsonUtils.getLong("time", jsonInfo);
                task.extraTime = JsonUtils.getLong("extime", jsonInfo);
                task.actionTime = JsonUtils.getLong("atime", jsonInfo);
                task.devType = JsonUtils.getString("dev_type", jsonInfo);
                task.devTypeName = JsonUtils.getString("dev_type_name", jsonInfo);
                // Read with getInt, so it compares directly with the int constants below.
                task.timeState = JsonUtils.getInt("time_state", jsonInfo);
                task.type = JsonUtils.getString("type", jsonInfo);
            } catch (Exception e) {
                // Any exception during reading drops the task and returns null.
                e.printStackTrace();
                task = null;
            }
        }

        return task;
    }

    /**
     * 获取任务状态对应的文字资源
     * @return 文字资源id
     */
    public int getTimeStateText() {
        // State 1 maps to device_time_state2, state 2 to device_time_state3, and any other value,
        // 0 included, to device_time_state1.
        if (TimedTask.STATE1_EXPIRED == timeState) {
            return R.string.device_time_state2;
        } else if (TimedTask.STATE2_NOT_STARTED == timeState) {
            return R.string.device_time_state3;
        } else {
            return R.string.device_time_state1;
        }
    }

    /**
     * 是否定时状态2
     * @return boolean
     */
    public boolean isTimeState2() {
        return TimedTask.STATE2_NOT_STARTED == timeState;
    }

    /**
     * 是否定时状态1
     * @return boolean
     */
    public boolean isTimeState1() {
        return TimedTask.STATE1_EXPIRED == timeState;
    }

    /**
     * Static final constants declared after use are still initialized before any method runs.
     */
    private static final int STATE1_EXPIRED = 1;
    private static final int STATE2_NOT_STARTED = 2;
}
