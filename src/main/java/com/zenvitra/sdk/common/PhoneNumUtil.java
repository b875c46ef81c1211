package com.zenvitra.sdk.common;

public class PhoneNumUtil {

	/** 是否为大陆手机号：1 开头，第二位 3-9，共 11 位 */
	public static boolean matchNumbers(String number) {
		return number != null && number.matches("^1[3-9]\\d{9}$");
	}
}
