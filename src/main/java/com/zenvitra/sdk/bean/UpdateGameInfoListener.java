package com.zenvitra.sdk.bean;

public interface UpdateGameInfoListener {
	void onUpdateGameInfoResult(String time);
}
