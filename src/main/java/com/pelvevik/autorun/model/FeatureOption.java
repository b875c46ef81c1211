/*
 * One feature option parsed from JSON: an id, a name and the strings of its cfg_info array. It
 * also holds the current selection, which is never read from JSON and is set and cleared by
 * callers. FeatureConfig compares that selection with its entries.
 */
package com.pelvevik.autorun.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.pelvevik.autorun.util.JsonUtils;

/**
 * 机型特征选项
 */
public class FeatureOption {

    private static final String TAG = "b";

    public String id;
    public String name;
    private String selectedValue;
    /**
     * Created with the object, so fromJson can append to it without a null check.
     */
    public List<String> cfgInfo = new ArrayList<String>();

    /**
     * 解析特征选项JSON数据
     */
    public static FeatureOption fromJson(JSONObject jsonInfo) {
        FeatureOption fo = null;
        if (jsonInfo != null) {
            try {
                fo = new FeatureOption();
                fo.id = JsonUtils.getString("id", jsonInfo);
                fo.name = JsonUtils.getString("name", jsonInfo);
                // A missing cfg_info array leaves the list empty; each element is added in its
                // string form.
                JSONArray jacfg = JsonUtils.getJSONArray("cfg_info", jsonInfo);
                if (jacfg != null) {
                    String tmp;
                    for (int i = 0; i < jacfg.length(); i++) {
                        tmp = jacfg.optString(i);
                        fo.cfgInfo.add(tmp);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                fo = null;
            }
        }
        return fo;
    }

    /**
     * 得到当前选中的可选项的值
     */
    public String getSelectedValue() {
        return this.selectedValue;
    }

    /**
     * 当前是否有选定的option选项
     */
    public boolean isSelected() {
        // An empty string counts as no selection here, while isValueSelected("") still returns
        // true for that same empty selection.
        return !TextUtils.isEmpty(selectedValue);
    }

    /**
     * 指定的值是否选择
     */
    public boolean isValueSelected(String value) {
        // The null check comes first, so a cleared selection matches no value, not even null.
        return selectedValue != null && selectedValue.equals(value);
    }

    /**
     * 把当前选择的可选项置空
     */
    public void clearSelected() {
        selectedValue = null;
    }

    /**
     * 设置已选择的可选项值
     */
    public void setSelectedValue(String selectedValue) {
        this.selectedValue = selectedValue;
    }

}
