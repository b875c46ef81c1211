// Stand-in for Alipay's repackaged JSON array (org.json.alipay), over android's org.json.
// Nested arrays and objects come out as a_2 / b_2, JSON null as null.
package org.json.alipay;

import org.json.JSONArray;
import org.json.JSONException;

public class a_2 {
    private final JSONArray array;

    public a_2(String json) {
        try {
            array = new JSONArray(json);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    a_2(JSONArray array) {
        this.array = array;
    }

    public int a() {
        return array.length();
    }

    public Object a(int index) {
        return b_2.wrap(array.opt(index));
    }

    @Override
    public String toString() {
        return array.toString();
    }
}
