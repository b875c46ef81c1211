/*
 * Converts Collections to and from JSON. When serializing, any Iterable is walked and each element
 * goes through JsonSerializer into an ArrayList. When parsing, an a_2 input becomes a concrete
 * collection chosen from the requested type. Each item is converted with JsonUtil.fromJson, using
 * the first type argument.
 */
package json.converter;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;

import json.mapper.core.util.TypeUtil;
import org.json.alipay.a_2;

public final class CollectionConverter implements Converter, ValueConverter {
	@Override
	public final Object toJsonValue(final Object obj) {
		Iterator<?> iterator = ((Iterable<?>) obj).iterator();

		List<Object> list;
		// The loop body is empty because the update clause does the appending.
		for (list = new ArrayList<Object>(); iterator.hasNext(); list.add(JsonSerializer.serialize(iterator.next())))
			;

		return list;
	}

	@Override
	public final boolean supports(final Class<?> clazz) {
		return Collection.class.isAssignableFrom(clazz);
	}

	@Override
	public final Object parse(Object json, Type type) {
		if (!json.getClass().equals(a_2.class)) {
			return null;
		} else {
			// The collection is created before the type check below, so a raw type builds one and
			// then throws.
			Class<?> clazz = TypeUtil.getRawClass(type);
			a_2 array = (a_2) json;
			Collection<Object> collection = createCollection(clazz, type);
			Type itemType = null;

			// Only a parameterized type such as List<Integer> gives an item type; a raw List is
			// rejected.
			if (type instanceof ParameterizedType) {
				itemType = ((ParameterizedType) type).getActualTypeArguments()[0];
			} else {
				throw new IllegalArgumentException("Does not support the implement for generics.");
			}

			for (int i = 0; i < array.a(); ++i) {
				Object o = JsonUtil.fromJson(array.a(i), itemType);
				collection.add(o);
			}

			return collection;
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Collection<Object> createCollection(final Class<?> rawCls, final Type type) {
		Collection<Object> collection;
		// Tested on its own because AbstractCollection could also hold a HashSet, which would
		// otherwise be picked first.
		if (rawCls == AbstractCollection.class) {
			collection = new ArrayList<Object>();
		} else if (rawCls.isAssignableFrom(HashSet.class)) {
			collection = new HashSet<Object>();
		} else if (rawCls.isAssignableFrom(LinkedHashSet.class)) {
			collection = new LinkedHashSet<Object>();
		} else if (rawCls.isAssignableFrom(TreeSet.class)) {
			collection = new TreeSet<Object>();
		} else if (rawCls.isAssignableFrom(ArrayList.class)) {
			collection = new ArrayList<Object>();
		} else if (rawCls.isAssignableFrom(EnumSet.class)) {
			Class itemType;
			if (type instanceof ParameterizedType) {
				// The type argument must be a plain Class; EnumSet.noneOf needs an enum class.
				itemType = (Class) ((ParameterizedType) type).getActualTypeArguments()[0];
			} else {
				itemType = Object.class;
			}
			collection = (Collection) EnumSet.noneOf(itemType);
		} else {
			// Other classes, such as LinkedList, need a public no-argument constructor.
			try {
				collection = (Collection<Object>) rawCls.newInstance();
			} catch (Exception e) {
				throw new IllegalArgumentException("create instane error, class " + rawCls.getName());
			}
		}
		return collection;
	}
}
