// Stand-in for Alipay's repackaged JSON object (org.json.alipay), over android's org.json.
// Nested arrays and objects come out as a_2 / b_2, JSON null as null.
package org.json.alipay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class b_2 {
    private final JSONObject object;

    public b_2(String json) {
        try {
            object = new JSONObject(json);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    b_2(JSONObject object) {
        this.object = object;
    }

    /** Whether the key holds a non-null value. */
    public boolean b(String key) {
        return !object.isNull(key);
    }

    public Object a(String key) {
        return wrap(object.opt(key));
    }

    static Object wrap(Object value) {
        if (value instanceof JSONObject) {
            return new b_2((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return new a_2((JSONArray) value);
        }
        return value == JSONObject.NULL ? null : value;
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
