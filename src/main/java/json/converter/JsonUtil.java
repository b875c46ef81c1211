/*
 * Parses JSON into typed Java objects. Text that starts and ends with matching brackets or braces
 * is wrapped in a_2 or b_2. fromJson then asks each registered converter in turn. The first
 * converter that supports the raw class and returns non-null gives the result.
 */
package json.converter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import json.mapper.core.util.TypeUtil;
import org.json.alipay.a_2;
import org.json.alipay.b_2;

/**
 * 注意：<b>不支持Gson中支持的VO类定义@SerializedName注解</b>
 */
public final class JsonUtil {
	/**
	 * 将JSON格式字符串解析为Bean对象
	 *
	 * @param json
	 *            json字符串
	 * @param type
	 *            Bean类型
	 */
	public static final Object fromJsonString(String json, Type type) {
		// Null or empty text gives null without parsing.
		if (json == null || json.length() == 0) {
			return null;
		}
		json = json.trim();
		final Object jsonobj;
		if (json.startsWith("[") && json.endsWith("]")) {
			jsonobj = new a_2(json);
		} else if (json.startsWith("{") && json.endsWith("}")) {
			jsonobj = new b_2(json);
		} else {
			// Other text, such as a bare number or word, is passed on as the String itself.
			return fromJson(json, type);
		}
		return fromJson(jsonobj, type);
	}

	/**
	 * Order matters: ObjectConverter supports every class, so it must stay last as the fallback.
	 */
	static List<Converter> converters = new ArrayList<Converter>();
	static {
		converters.add(new DefaultConverter());
		converters.add(new NumberConverter());
		converters.add(new BooleanConverter());
		converters.add(new StringConverter());
		converters.add(new EnumConverter());
		converters.add(new CollectionConverter());
		converters.add(new ArrayConverter());
		converters.add(new ObjectConverter());
	}

	@SuppressWarnings("unchecked")
	public final static <T> T fromJson(Object json, Type type) {
		Class<?> rawCls = TypeUtil.getRawClass(type);
		Object parsedValue;
		for (Converter converter : converters) {
			if (converter.supports(rawCls)) {
				parsedValue = converter.parse(json, type);
				// A null result means this converter declined, so the loop tries the next one.
				if (parsedValue != null) {
					return (T) parsedValue;
				}
			}
		}

		// Null when no converter produced a value.
		return null;
	}
}
