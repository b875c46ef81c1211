package com.zenvitra.sdk.bean;

public interface UpdateListener {
	void onGetUpdateResult(String err_code, String err_msg, String update, String ver, String des, String url, String size);
}
