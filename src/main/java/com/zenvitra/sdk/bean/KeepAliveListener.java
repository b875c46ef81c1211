package com.zenvitra.sdk.bean;

public interface KeepAliveListener {
	void onKeepAliveResult(String err_code, String err_msg, String time);
}
