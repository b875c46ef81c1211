package com.zenvitra.sdk.bean;

public interface GetPhoneVCodeListener {
	void onGetSMSVCodeResult(String err_code, String err_msg, String key, byte ltimes);
}
