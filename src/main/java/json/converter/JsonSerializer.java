package json.converter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Java value to JSON value, using the first ValueConverter in JsonUtil.converters that supports the
 * value's class. Maps keep their keys as strings.
 */
public final class JsonSerializer {
    public static Object serialize(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), serialize(entry.getValue()));
            }
            return map;
        }
        for (Converter converter : JsonUtil.converters) {
            if (converter instanceof ValueConverter && converter.supports(value.getClass())) {
                return ((ValueConverter) converter).toJsonValue(value);
            }
        }
        return value;
    }
}
