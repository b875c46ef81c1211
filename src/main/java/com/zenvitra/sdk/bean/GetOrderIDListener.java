package com.zenvitra.sdk.bean;

public interface GetOrderIDListener {
	void onGetOrderIDResult(String err_code, String err_msg, String oid);
}
