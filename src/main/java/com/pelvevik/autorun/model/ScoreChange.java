package com.pelvevik.autorun.model;

import org.json.JSONObject;

/**
 * 一条积分变动记录
 */
public class ScoreChange {
    public int value;     // 变动的积分，负数为消耗
    public String action; // 变动原因
    public String time;

    public static ScoreChange parse(String tag, JSONObject json) {
        if (json == null) {
            return null;
        }
        ScoreChange change = new ScoreChange();
        change.value = json.optInt("score");
        change.action = json.optString("des");
        change.time = json.optString("ctime");
        return change;
    }
}
