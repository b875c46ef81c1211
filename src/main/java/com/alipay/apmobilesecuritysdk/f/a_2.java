/*
 * Stores and loads string values by a name and a key. Each value is passed through c_2.b with
 * c_2.a() on write and through c_2.f with the same argument on read. The Context overloads go
 * through e_2; the others parse the content returned by b_2.a(name) as a JSON object. Every method
 * catches all Throwables, so readers return null on blank arguments, missing values or any
 * failure, and writers stop without reporting anything.
 */
package com.alipay.apmobilesecuritysdk.f;

import android.content.Context;
import android.os.Environment;

import d.a.d.a.a.c.e_2;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class a_2 {
	public static String a(Context context,
			String name, String key) {
		String value = null;
		try {
			if (context == null || d.a.d.a.a.a.b_2.d(name)
					|| d.a.d.a.a.a.b_2.d(key)) {
				return null;
			}
			String tempValue = e_2.a(context,
					name, key, "");
			if (d.a.d.a.a.a.b_2.d(tempValue)) {
				return null;
			}
			value = d.a.d.a.a.a.a.c_2.f(d.a.d.a.a.a.a.c_2.a(),
					tempValue);
		} catch (Throwable e) {
		}
		return value;
	}

	public synchronized static String a(String name, String key) {
		String value = null;
		try {
			if (d.a.d.a.a.a.b_2.d(name)
					|| d.a.d.a.a.a.b_2.d(key)) {
				return null;
			}
			String fileContent = d.a.d.a.a.c.b_2.a(name);
			if (d.a.d.a.a.a.b_2.d(fileContent)) {
				return null;
			}

			JSONObject jsonObject = new JSONObject(fileContent);
			// getString throws when the key is absent, and the catch turns that into a null
			// result.
			String tempValue = jsonObject.getString(key);
			if (d.a.d.a.a.a.b_2.d(tempValue)) {
				return null;
			}
			value = d.a.d.a.a.a.a.c_2.f(d.a.d.a.a.a.a.c_2.a(),
					tempValue);
		} catch (Throwable e) {
		}
		return value;
	}

	public static void a(Context context,
			String name, String key, String value) {
		try {
			if (d.a.d.a.a.a.b_2.d(name)
					|| d.a.d.a.a.a.b_2.d(key) || context == null) {
				return;
			}
			String tempValue = d.a.d.a.a.a.a.c_2.b(
					d.a.d.a.a.a.a.c_2.a(), value);
			Map<String, String> _storages = new HashMap<String, String>();
			_storages.put(key, tempValue);
			e_2.b(context, name, _storages);
		} catch (Throwable e) {
		}
	}

	public static synchronized void a(String name, String key,
			String value) {

		try {
			if (d.a.d.a.a.a.b_2.d(name)
					|| d.a.d.a.a.a.b_2.d(key)) {
				return;
			}
			String fileContent = d.a.d.a.a.c.b_2.a(name);

			JSONObject jsonObject = null;
			// Empty or unparseable content starts a fresh JSON object, so the new key is always
			// set, while the other existing keys survive only when the content parses.
			if (d.a.d.a.a.a.b_2.g(fileContent)) {
				try {
					jsonObject = new JSONObject(fileContent);
				} catch (Exception e) {
					jsonObject = new JSONObject();
				}
			} else {
				jsonObject = new JSONObject();
			}
			jsonObject.put(key, d.a.d.a.a.a.a.c_2.b(
					d.a.d.a.a.a.a.c_2.a(), value));
			String toWriteValue = jsonObject.toString();

			try {
				System.clearProperty(name);
			} catch (Throwable e) {
			}

			// When c_2.b() holds, a file named after name under .SystemConfig on external storage
			// is deleted if it exists as a regular file.
			if (d.a.d.a.a.c.c_2.b()) {
				String FILE_FOLDER = ".SystemConfig" + File.separator + name;
				try {
					if (d.a.d.a.a.c.c_2.b()) {
						File file = new File(Environment.getExternalStorageDirectory(), FILE_FOLDER);
						if (file.exists() && file.isFile()) {
							file.delete();
						}
					}
				} catch (Exception e) {
				}
			}

		} catch (Throwable e) {
		}

	}
}
