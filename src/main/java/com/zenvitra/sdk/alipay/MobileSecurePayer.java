package com.zenvitra.sdk.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/** 在子线程调用支付宝 PayTask，结果以 "resultStatus={..};memo={..};result={..}" 字符串发回 handler */
public class MobileSecurePayer {

	public static void pay(final String orderInfo, final Handler handler, final int what,
			final Activity activity) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
				Message msg = handler.obtainMessage(what);
				msg.obj = "resultStatus={" + result.get("resultStatus") + "};memo={"
						+ result.get("memo") + "};result={" + result.get("result") + "}";
				handler.sendMessage(msg);
			}
		}).start();
	}
}
