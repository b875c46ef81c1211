package json.converter;

/**
 * Turns a Java value into a JSON value: String, Number, Boolean, List or Map.
 */
public interface ValueConverter {
    Object toJsonValue(Object value);
}
