package com.zenvitra.sdk.bean;

public interface UserActionListener {
	void onGetUserActionResult(String err_code, String err_msg, String token, String uid, String unick, String time, String alivetime);
}
