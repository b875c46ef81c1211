/*
 * Converts Java arrays to and from JSON through reflection. When serializing, each element goes
 * through JsonSerializer into an ArrayList. When parsing, a new array of the class's component
 * type is built, and each item is converted with JsonUtil.fromJson.
 */
package json.converter;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.alipay.a_2;

public final class ArrayConverter implements Converter, ValueConverter {

    @Override
    public final Object toJsonValue(Object value) {
        // Object arrays and primitive arrays such as int[] are both read through reflection.
        List list = new ArrayList();
        int length = Array.getLength(value);

        for(int index = 0; index < length; ++index) {
            Object item = Array.get(value, index);
            list.add(JsonSerializer.serialize(item));
        }

        return list;
    }

    @Override
    public final boolean supports(Class<?> clazz) {
        return clazz.isArray();
    }

    @Override
    public final Object parse(Object json, Type type) {
        // Input that is not exactly an a_2 gives null, so JsonUtil moves on to the next converter.
        if (!json.getClass().equals(a_2.class)) {
            return null;
        } else {
            a_2 array = (a_2)json;
            if (type instanceof GenericArrayType) {
                throw new IllegalArgumentException("Does not support generic array!");
            } else {
                // Only a plain Class reaches this point, so getComponentType gives the element
                // class, for example String for String[].
                Class<?> componentType = ((Class)type).getComponentType();
                int size = array.a();
                // The value of array.a() sets the length, so each index from 0 up to it is filled.
                Object result = Array.newInstance(componentType, size);

                for(int i = 0; i < size; ++i) {
                    Object o = JsonUtil.fromJson(array.a(i), componentType);
                    Array.set(result, i, o);
                }

                return result;
            }
        }
    }
}
