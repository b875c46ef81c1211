package json.converter;

import java.lang.reflect.Type;

/**
 * Any JSON value to String; arrays and objects give their JSON text.
 */
public final class StringConverter implements Converter, ValueConverter {
    @Override
    public final Object toJsonValue(Object value) {
        return value;
    }

    @Override
    public final boolean supports(Class<?> clazz) {
        return clazz == String.class;
    }

    @Override
    public final Object parse(Object json, Type type) {
        return json == null ? null : json.toString();
    }
}
