package com.zenvitra.sdk.alipay;

import java.util.Map;

/** 支付宝支付结果：resultStatus 9000 成功，8000 处理中，6001 用户取消，其他为失败 */
public class PayResult {
	private String resultStatus = "";
	private String result = "";

	public PayResult(Map<String, String> rawResult) {
		if (rawResult == null) {
			return;
		}
		for (Map.Entry<String, String> e : rawResult.entrySet()) {
			set(e.getKey(), e.getValue());
		}
	}

	/** 解析 "resultStatus={..};memo={..};result={..}" */
	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		for (String part : rawResult.split(";")) {
			int eq = part.indexOf("={");
			if (eq > 0 && part.endsWith("}")) {
				set(part.substring(0, eq), part.substring(eq + 2, part.length() - 1));
			}
		}
	}

	private void set(String key, String value) {
		if (value == null) {
			return;
		}
		if ("resultStatus".equals(key)) {
			resultStatus = value;
		} else if ("result".equals(key)) {
			result = value;
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
