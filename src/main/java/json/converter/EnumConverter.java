package json.converter;

import java.lang.reflect.Type;

import json.mapper.core.util.TypeUtil;

/**
 * Enums are written as their name and read back by name.
 */
public final class EnumConverter implements Converter, ValueConverter {
    @Override
    public final Object toJsonValue(Object value) {
        return ((Enum<?>) value).name();
    }

    @Override
    public final boolean supports(Class<?> clazz) {
        return Enum.class.isAssignableFrom(clazz);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public final Object parse(Object json, Type type) {
        if (!(json instanceof String)) {
            return null;
        }
        try {
            return Enum.valueOf((Class) TypeUtil.getRawClass(type), (String) json);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
