package com.zenvitra.sdk.bean;

public interface ReportUserStatListener {
	void onReportResult(String err_code, String err_msg);
}
