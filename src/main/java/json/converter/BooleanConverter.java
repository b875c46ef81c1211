package json.converter;

import java.lang.reflect.Type;

/**
 * Booleans, and the strings "true"/"false".
 */
public final class BooleanConverter implements Converter, ValueConverter {
    @Override
    public final Object toJsonValue(Object value) {
        return value;
    }

    @Override
    public final boolean supports(Class<?> clazz) {
        return clazz == boolean.class || clazz == Boolean.class;
    }

    @Override
    public final Object parse(Object json, Type type) {
        if (json instanceof Boolean) {
            return json;
        }
        if (json instanceof String) {
            String s = ((String) json).trim();
            if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
                return Boolean.valueOf(s);
            }
        }
        return null;
    }
}
