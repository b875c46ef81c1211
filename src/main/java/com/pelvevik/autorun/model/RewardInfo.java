package com.pelvevik.autorun.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 奖励/活动弹窗的内容
 */
public class RewardInfo {
    public String id;
    public String headImg;     // "1" 时显示头图
    public String title;
    public String content;
    public String pic;
    public String option;      // 勾选项文字
    public String responseUrl; // 点击按钮后上报的地址
    public List<RewardButton> buttons = new ArrayList<RewardButton>();

    public static class RewardButton {
        public String id;
        public String text;

        public RewardButton(String id, String text) {
            this.id = id;
            this.text = text;
        }
    }

    public boolean hasHeadImage() {
        return "1".equals(headImg);
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public boolean isPicEmpty() {
        return TextUtils.isEmpty(pic);
    }

    public boolean isOptionEmpty() {
        return TextUtils.isEmpty(option);
    }

    public int getButtonCount() {
        return buttons == null ? 0 : buttons.size();
    }
}
