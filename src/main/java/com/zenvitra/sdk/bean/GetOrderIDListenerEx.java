package com.zenvitra.sdk.bean;

/** data: 二维码(十六进制图片)或客户端支付参数 */
public interface GetOrderIDListenerEx {
	void onGetOrderIDResult(String err_code, String err_msg, String oid, String data);
}
