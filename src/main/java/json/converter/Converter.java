package json.converter;

import java.lang.reflect.Type;

/**
 * Turns a parsed JSON value (a_2, b_2, String, Number, Boolean) into an instance of the given type.
 * parse returns null when it cannot, so JsonUtil tries the next converter.
 */
public interface Converter {
    boolean supports(Class<?> clazz);

    Object parse(Object json, Type type);
}
