package json.converter;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;

import json.mapper.core.util.TypeUtil;

/**
 * Numbers and numeric strings to the wanted number type, primitive or boxed.
 */
public final class NumberConverter implements Converter, ValueConverter {
    @Override
    public final Object toJsonValue(Object value) {
        return value;
    }

    @Override
    public final boolean supports(Class<?> clazz) {
        return Number.class.isAssignableFrom(clazz) || (clazz.isPrimitive() && clazz != boolean.class && clazz != char.class && clazz != void.class);
    }

    @Override
    public final Object parse(Object json, Type type) {
        BigDecimal n;
        if (json instanceof Number) {
            n = new BigDecimal(json.toString());
        } else if (json instanceof String && ((String) json).trim().length() > 0) {
            n = new BigDecimal(((String) json).trim());
        } else {
            return null;
        }
        Class<?> clazz = TypeUtil.getRawClass(type);
        if (clazz == int.class || clazz == Integer.class) {
            return n.intValue();
        } else if (clazz == long.class || clazz == Long.class) {
            return n.longValue();
        } else if (clazz == double.class || clazz == Double.class) {
            return n.doubleValue();
        } else if (clazz == float.class || clazz == Float.class) {
            return n.floatValue();
        } else if (clazz == short.class || clazz == Short.class) {
            return n.shortValue();
        } else if (clazz == byte.class || clazz == Byte.class) {
            return n.byteValue();
        } else if (clazz == BigInteger.class) {
            return n.toBigInteger();
        } else if (clazz.isInstance(json)) {
            return json;
        }
        return clazz.isInstance(n) ? n : null;
    }
}
