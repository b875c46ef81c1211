/*
 * Asks the server to send an SMS verification code to a phone number and reports the outcome to a
 * GetPhoneVCodeListener. The request is a GET whose query carries act, cp_appkey, phone and an MD5
 * sign over those three values plus the app key and SDK private key. One in-flight SdkHttpTask is
 * kept per instance; a new call cancels the old one, and the callbacks clear it. Success is
 * err_code "1", which also yields a key and an ltimes byte; every other outcome reports ltimes as
 * -1 and an empty key.
 */
package com.zenvitra.sdk.bean;

import com.zenvitra.sdk.common.ConstValue;
import com.zenvitra.sdk.common.SdkHttpListener;
import com.zenvitra.sdk.common.SdkHttpTask;
import com.zenvitra.sdk.common.SdkTool;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPhoneVCodeTask {
	private static final String TAG = "GetPhoneVCodeTask";
	
	private SdkHttpTask sSdkHttpTask;
	
	public static GetPhoneVCodeTask newInstance() {
		return new GetPhoneVCodeTask();
	}
	
	public void doRequest(String act, String cpAppkey, String phone, final GetPhoneVCodeListener listener) {
    	String strsign = cpAppkey + ConstValue.SDK_PRIVATE_KEY;
        // Signs "act#cp_appkey#phone#" followed by the app key and private key; act "sms", app key
        // "k" and phone "123" give "sms#k#123#k" plus the private key. No timestamp is used, and
        // empty values are not dropped.
        String sign = SdkTool.MD5(act + "#" + cpAppkey + "#" + phone + "#" + strsign);
        
        String url = ConstValue.REQUEST_SMS_VCODE_URL	+ "?"
												        + "act="		+ 	act			+ "&"
												        + "cp_appkey="	+	cpAppkey	+ "&"
												        + "phone="		+	phone		+ "&"
												        + "sign="		+	sign;
        
        if (null != sSdkHttpTask) {
        	sSdkHttpTask.cancel(true);
        }        
        sSdkHttpTask = new SdkHttpTask();
        sSdkHttpTask.doGet(new SdkHttpListener() {

        	@Override
        	public void onCancelled() {
				// Cancellation has its own code, "10188", distinct from the "10155" used for no
				// reply or unreadable JSON.
				listener.onGetSMSVCodeResult("10188", "请求被取消，请稍后重试！", "", (byte) -1);
        		
        		sSdkHttpTask = null;
        	}
        	
			@Override
			public void onResponse(String res) {
				try {
					if (null != res) {
						JSONObject jsonObject = new JSONObject(res);
						String errCode = jsonObject.getString("err_code");
			    		if (errCode.equals("1")) {
			    			String errMsg = jsonObject.getString("err_msg");//result message
			    			String key = jsonObject.getString("key");
			    			String strLtimes = jsonObject.getString("ltimes");
			    			// -1 stands for an empty ltimes; otherwise Byte.parseByte needs a
			    			// decimal integer from -128 to 127.
			    			byte ltimes = -1;
			    			if (!strLtimes.equals("")) {
			    				ltimes = Byte.parseByte(strLtimes);
			    			}
			    			
			        		listener.onGetSMSVCodeResult(errCode, errMsg, key, ltimes);
			    		} else {
			    			String errMsg = jsonObject.getString("err_msg");//result message
							listener.onGetSMSVCodeResult(errCode, errMsg, "", (byte) -1);
			    		}
					}
					else {
		        		listener.onGetSMSVCodeResult("10155", "服务器没有响应，请稍后重试！", "", (byte) -1);
		        	}
					sSdkHttpTask = null;
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed reply is reported with the same code and message as no reply.
					// The field is cleared here because the reset above was skipped.
					listener.onGetSMSVCodeResult("10155", "服务器没有响应，请稍后重试！", "", (byte) -1);
							
		    		sSdkHttpTask = null;
				}
			}
        },
        url,0);
    }
}
