package com.zenvitra.sdk.common;

/** SdkHttpTask 的结果回调，均在主线程执行；请求失败时 res 为 null */
public interface SdkHttpListener {
	void onResponse(String res);

	void onCancelled();
}
