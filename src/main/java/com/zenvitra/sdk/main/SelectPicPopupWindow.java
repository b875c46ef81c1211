package com.zenvitra.sdk.main;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/** 扫码支付弹窗：二维码图片、提示文字和关闭按钮(点击交给调用方的监听) */
public class SelectPicPopupWindow extends PopupWindow {
	private final ImageView mImageView;
	private final TextView mTextView;

	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (16 * density);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);
		root.setPadding(pad, pad, pad, pad);
		root.setBackgroundColor(Color.WHITE);

		mImageView = new ImageView(context);
		int size = (int) (220 * density);
		root.addView(mImageView, new LinearLayout.LayoutParams(size, size));

		mTextView = new TextView(context);
		mTextView.setTextColor(Color.BLACK);
		mTextView.setPadding(0, pad / 2, 0, pad / 2);
		root.addView(mTextView);

		TextView close = new TextView(context);
		close.setText("关闭");
		close.setTextColor(Color.BLUE);
		close.setPadding(pad, pad / 2, pad, 0);
		close.setOnClickListener(itemsOnClick);
		root.addView(close);

		setContentView(root);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void setText(String text) {
		mTextView.setText(text);
	}

	public void setImageDrawable(BitmapDrawable drawable) {
		mImageView.setImageDrawable(drawable);
	}
}
