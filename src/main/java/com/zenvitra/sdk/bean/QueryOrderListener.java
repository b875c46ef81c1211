package com.zenvitra.sdk.bean;

public interface QueryOrderListener {
	void onQueryOrderResult(String err_code, String err_msg, String trad_state, String pay_type, String product_name);
}
