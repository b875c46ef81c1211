/*
 * Maps plain objects by their fields, walking each class up to Object. Serializing puts each
 * non-static field with a non-null value into a TreeMap keyed by field name, so keys come out
 * sorted. Parsing creates the class through its no-argument constructor. It then sets each
 * declared field, subclass first, whose name b_2.b accepts. Each value is converted through
 * JsonUtil.fromJson with the field's generic type.
 */
package json.converter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

import lombok.Lombok;
import org.json.alipay.b_2;

public final class ObjectConverter implements Converter, ValueConverter {
	@Override
	public final Object toJsonValue(final Object obj) {
		try {
			final Map<String, Object> map = new TreeMap<String, Object>();
			Class<?> clazz = obj.getClass();
			while (true) {
				Field[] fields = clazz.getDeclaredFields();
				// this is the end
				if (clazz.equals(Object.class)) {
					break;
				}

				if (fields != null && fields.length > 0) {
					for (Field field : fields) {
						Object v = null;
						// this$0 is the hidden reference from an inner class to its outer
						// instance; it is left out.
						if (field != null && !"this$0".equals(field.getName()) && !Modifier.isStatic(field.getModifiers())) {

							final boolean before = field.isAccessible(); // 获取访问权限
							field.setAccessible(true); // 设置可访问私有变量

							Object fieldVal = field.get(obj);

							if (fieldVal != null) {
								field.setAccessible(before); // 恢复访问权限
								v = JsonSerializer.serialize(fieldVal);
							}
						}
						if (v != null) {
							// A superclass field with the same name is visited later and replaces
							// the subclass's entry.
							map.put(field.getName(), v);
						}
					}
				}
				clazz = clazz.getSuperclass();
			}

			return map;
		} catch (Throwable t) {
			// Reflection exceptions are rethrown unchanged, without being declared.
			throw Lombok.sneakyThrow(t);
		}
	}

	@Override
	public final boolean supports(Class<?> clazz) {
		// Always true, so this converter acts as JsonUtil's catch-all.
		return true;
	}


	@Override
	public final Object parse(Object obj, Type type) {
		Class<?> clazz;
		try {
			if (!obj.getClass().equals(b_2.class)) {
				return null;
			} else {
				b_2 object = (b_2) obj;
				// A parameterized type is not a Class, so this cast throws and is rethrown below.
				clazz = (Class<?>) type;

				final Object parseObj;
				parseObj = clazz.newInstance();

				while (true) {
					Field[] fields = clazz.getDeclaredFields();
					// 搜索到了最上层就结束
					if (clazz.equals(Object.class)) {
						break;
					}

					if (fields != null && fields.length > 0) {
						for (Field field : fields) {
							String fieldName = field.getName();
							Type fieldType = field.getGenericType();

							if (object.b(fieldName)) {
								field.setAccessible(true);//启用赋值
								// Nested values recurse through JsonUtil.fromJson, so a field of
								// type List<X> goes to CollectionConverter.
								field.set(parseObj, JsonUtil.fromJson(object.a(fieldName), fieldType));
							}
						}
					}
					clazz = clazz.getSuperclass();
				}
				return parseObj;
			}

		} catch (Throwable t) {
			throw Lombok.sneakyThrow(t);
		}
	}


}
