package com.zenvitra.sdk.bean;

import android.graphics.drawable.BitmapDrawable;

public interface GetVCodeListener {
	void onGetVCodeResult(BitmapDrawable drawable, String key);
}
