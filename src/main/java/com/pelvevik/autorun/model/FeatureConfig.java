/*
 * A feature configuration parsed from JSON: id, name, enable flag, tag, and a list of feature
 * entries built from the "des" array. isEnabled is true when the object was built with
 * forceEnabled or when the flag is "1". matchesAllOptions checks a list of FeatureOption
 * selections against the entries, and every option needs an entry with the same key whose name
 * equals its selected value. fromJson does not fill options, checked or extra.
 */
package com.pelvevik.autorun.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;

/**
 * 机型特征配置
 */
public class FeatureConfig {

    private static final String TAG = "j";

    public String id;
    public String name;
    public String enableFlag;

    /** 扩展标签字段 */
    public String tag;
    public boolean checked;
    public String extra;

    public OptionGroup options;
    public List<FeatureEntry> features;

    /**
     * Set only through the one-argument constructor; it lets isEnabled return true whatever
     * enableFlag holds.
     */
    private boolean forceEnabled; // 强制启用，不受机型特征开关的限制

    /**
     * One feature item read from "key", "name" and "val"; remark and extra are not read by
     * fromJson.
     */
    public static class FeatureEntry {
        public String key;
        public String name;
        public String value; // 特征项的值
        public String remark;
        public String extra;

        /**
         * Returns true for every entry.
         */
        public boolean isSupported() {
            return true;
        }

        public FeatureEntry() {

        }

        public FeatureEntry(String key, String name) {
            this.key = key;
            this.name = name;
        }

        /**
         * Returns null for a null object or if any read throws.
         */
        public static FeatureEntry fromJson(JSONObject jo) {
            FeatureEntry fe = null;
            if (jo != null) {
                try {
                    fe = new FeatureEntry();
                    fe.key = JsonUtils.getString("key", jo);
                    fe.name = JsonUtils.getString("name", jo);
                    fe.value = JsonUtils.getString("val", jo);
                } catch (Exception e) {
                    e.printStackTrace();
                    fe = null;
                }
            }
            return fe;
        }
    }

    /**
     * A key with a list of values that is created on the first non-empty value, so values stays
     * null until then.
     */
    public static class OptionGroup {
        public String key;
        public List<String> values;

        public OptionGroup(String key) {
            this.key = key;
        }

        public void addValue(String val) {
            // Null and empty strings are skipped, so they never enter the list.
            if (TextUtils.isEmpty(val)) {
                return;
            }
            if (values == null) {
                values = new ArrayList<String>();
            }
            values.add(val);
        }
    }

    /**
     * 解析机型特征数据
     */
    public static FeatureConfig fromJson(JSONObject jo) {
        FeatureConfig fc = null;
        if (jo != null) {
            try {
                fc = new FeatureConfig();
                fc.id = JsonUtils.getString("id", jo);
                fc.name = JsonUtils.getString("name", jo);
                fc.enableFlag = JsonUtils.getString("enable", jo);
                fc.tag = JsonUtils.getString("tag", jo);
                // Without a "des" array features stays null, which matchesOption treats as no
                // match; elements that are not objects or fail to parse are skipped.
                JSONArray jades = JsonUtils.getJSONArray("des", jo);
                if (jades != null) {
                    FeatureEntry fe;
                    List<FeatureEntry> entries = new ArrayList<FeatureConfig.FeatureEntry>();
                    for (int i = 0; i < jades.length(); i++) {
                        fe = FeatureEntry.fromJson(jades.optJSONObject(i));
                        if (fe != null) {
                            entries.add(fe);
                        }
                    }
                    fc.features = entries;
                }
            } catch (Exception e) {
                e.printStackTrace();
                fc = null;
            }
        }
        return fc;
    }

    public FeatureConfig() {

    }

    /**
     * Runs the no-argument constructor first, then sets the force flag.
     */
    public FeatureConfig(boolean forceEnabled) {
        this();
        this.forceEnabled = forceEnabled;
    }

    /**
     * 判断当前选中的选项是否与该配置中的对应项一致
     */
    private boolean matchesOption(FeatureOption option) {
        // The first entry whose key equals the option id decides the result, by comparing that
        // entry's name with the selected value; with no entries or no matching key the result is
        // false, and a null selection never matches.
        String value;
        if (features != null && features.size() > 0) {
            for (int i = 0; i < features.size(); i++) {
                FeatureEntry entry = features.get(i);
                Logger.debug(TAG, String.format("feature key=%s,val=%s", entry.key, entry.name));
                if (entry.key.equals(option.id)) {
                    value = entry.name;
                    return value.equals(option.getSelectedValue());
                }
            }
        }
        return false;
    }

    /**
     * 机型特征配置是否启用
     */
    public boolean isEnabled() {
        // Any enableFlag other than exactly "1", including null, counts as disabled unless
        // forceEnabled is set.
        if (forceEnabled) {
            return true;
        } else if ("1".equals(enableFlag)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断当前选项的值，是否与该配置项的特征对应
     */
    public boolean matchesAllOptions(List<FeatureOption> options) {
        // Stops at the first option that fails; an empty list returns true. With options color=red
        // and size=L against entries color named red and size named M, it returns false at the
        // second option.
        FeatureOption option;
        for (int i = 0; i < options.size(); i++) {
            option = options.get(i);
            Logger.debug(TAG, String.format("key=%s,name=%s, selected=%s", option.id, option.name,
                            option.getSelectedValue()));
            if (!matchesOption(option)) {
                return false;
            }
        }
        return true;
    }

}
