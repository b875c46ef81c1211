/*
 * Parses rules from JSON, keeping numeric thresholds as strings that are converted to floats only
 * when compared. sortByRange orders a list by its cmin/cmax range, and findMatching picks a rule
 * by comparing a value against each rule's cval. Rules built through fromJson are always enabled;
 * parse lets the caller choose.
 */
package com.pelvevik.autorun.model;

import java.io.Serializable;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

import com.pelvevik.autorun.util.JsonUtils;

public class Rule implements Serializable {

    private static final long serialVersionUID = 4579385539880653281L;

    public Rule(boolean enabled) {
        this.enabled = enabled;
    }

    public String rid;
    public String gid;
    public String name;
    public String content;
    public String minValue;
    public String maxValue;
    public String condition;
    public String compareValue;
    public long endTime;

    public boolean enabled;

    public static Rule fromJson(String tag, JSONObject o) {
        return parse(tag, o, true);
    }

    public static Rule parse(String tag, JSONObject o, boolean enabled) {
        // Null input or any exception during the key reads returns null.
        Rule m = null;
        if (o != null) {
            try {
                Rule parsed = new Rule(enabled);
                parsed.rid = JsonUtils.getString("rid", o);
                parsed.gid = JsonUtils.getString("gid", o);
                parsed.name = JsonUtils.getString("name", o);
                parsed.endTime = JsonUtils.getLong("etime", o);
                parsed.content = JsonUtils.getString("content", o);
                parsed.minValue = JsonUtils.getString("cmin", o);
                parsed.maxValue = JsonUtils.getString("cmax", o);
                parsed.condition = JsonUtils.getString("con", o);
                parsed.compareValue = JsonUtils.getString("cval", o);
                m = parsed;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return m;
    }

    public static void sortByRange(List<Rule> ruleList) {
        if (ruleList != null) {
            // Sorts the caller's list in place, ascending by minValue and then maxValue; a null
            // list is ignored.
            Collections.sort(ruleList, new RangeComparator());
        }
    }

    public boolean hasRange() {
        // Compares the raw strings, so min and max count as a range whenever their text differs.
        return !minValue.equals(maxValue);
    }

    /**
     * 返回列表中最后一条 compareValue 不大于给定值的规则，没有则返回 null。
     */
    public static Rule findMatching(List<Rule> rules, float value) {
        // Scans the whole list and keeps overwriting target, so the last qualifying rule in list
        // order wins, not the one with the largest cval. For example, cval "10", "20", "15" with
        // value 16 returns the "15" rule. A non-numeric or null cval throws out of this method.
        Rule target = null;
        if (rules != null && rules.size() > 0) {
            for (int i = 0; i < rules.size(); i++) {
                Rule r = rules.get(i);
                float min = Float.parseFloat(r.compareValue);
                if (value >= min) {
                    target = r;
                }
            }
        }
        return target;
    }

    // 可以根据 cmin, cmax 值来比较规则
    static class RangeComparator implements Comparator<Rule> {
        private Collator collator = Collator.getInstance();

        @Override
        public int compare(Rule o1, Rule o2) {
            // Parses both bounds on every comparison. For example, ranges (1,5), (1,3), (0,9) sort
            // as (0,9), (1,3), (1,5). Non-numeric values throw from inside the sort.
            float min1 = Float.parseFloat(o1.minValue);
            float min2 = Float.parseFloat(o2.minValue);
            if (min1 > min2) {
                return 1;
            } else if (min1 < min2) {
                return -1;
            } else {
                float max1 = Float.parseFloat(o1.maxValue);
                float max2 = Float.parseFloat(o2.maxValue);
                if (max1 > max2) {
                    return 1;
                } else if (max1 < max2) {
                    return -1;
                } else {
                    return 0;
                }
            }
        }
    }
}
