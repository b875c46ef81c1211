package json.converter;

import java.lang.reflect.Type;

/**
 * Untyped (Object) targets keep the parsed JSON value as it is.
 */
public final class DefaultConverter implements Converter, ValueConverter {
    @Override
    public final Object toJsonValue(Object value) {
        return value;
    }

    @Override
    public final boolean supports(Class<?> clazz) {
        return clazz == Object.class;
    }

    @Override
    public final Object parse(Object json, Type type) {
        return json;
    }
}
