package com.zenvitra.sdk.alipay;

import android.app.Activity;
import android.text.TextUtils;

import com.zenvitra.sdk.common.ConstValue;

/** 支付宝(wap/旧接口)订单信息：商品名、金额(元)、SDK 订单号，异步通知发到 ALI_FEEDBACK_URL */
public class AlixPay {
	private final Activity mActivity;
	private final String mSubject;
	private final String mTotalFee;
	private final String mTradeNo;

	public AlixPay(Activity activity, String subject, String totalFee, String tradeNo) {
		mActivity = activity;
		mSubject = subject;
		mTotalFee = totalFee;
		mTradeNo = tradeNo;
	}

	/** 订单信息字符串，信息不全时返回 null */
	public String pay() {
		if (mActivity == null || TextUtils.isEmpty(mTradeNo) || TextUtils.isEmpty(mSubject)
				|| TextUtils.isEmpty(mTotalFee)) {
			return null;
		}
		return "out_trade_no=\"" + mTradeNo + "\""
				+ "&subject=\"" + mSubject + "\""
				+ "&body=\"" + mSubject + "\""
				+ "&total_fee=\"" + mTotalFee + "\""
				+ "&notify_url=\"" + ConstValue.ALI_FEEDBACK_URL + "\""
				+ "&service=\"mobile.securitypay.pay\""
				+ "&payment_type=\"1\""
				+ "&_input_charset=\"utf-8\"";
	}
}
