/*
 * Fetches an image verification code from REQUEST_VCODE_URL with an unsigned GET and hands the
 * listener a drawable plus the key returned with it. The reply's "src" field is hex text, which is
 * turned into bytes and decoded as a bitmap. Cancellation, a null reply and malformed JSON all
 * report a null drawable and an empty key. One request is kept in flight per instance, and a new
 * call cancels the old one.
 */
package com.zenvitra.sdk.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.zenvitra.sdk.common.ConstValue;
import com.zenvitra.sdk.common.SdkHttpListener;
import com.zenvitra.sdk.common.SdkHttpTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVCodeTask {
	private static final String TAG = "GetVCodeTask";
	
	private SdkHttpTask sSdkHttpTask;
	
	public static GetVCodeTask newInstance() {
		return new GetVCodeTask();
	}
	
	public void doRequest(final GetVCodeListener listener) {
        String url = ConstValue.REQUEST_VCODE_URL;
        
        if (null != sSdkHttpTask) {
        	sSdkHttpTask.cancel(true);
        }        
        sSdkHttpTask = new SdkHttpTask();
        sSdkHttpTask.doGet(new SdkHttpListener() {

        	@Override
        	public void onCancelled() {
        		// Cancelled requests yield a null drawable and an empty key, the same as a failed
        		// one.
        		listener.onGetVCodeResult(null, "");
        		
        		sSdkHttpTask = null;
        	}
        	
			@Override
			public void onResponse(String res) {
				try {
					if (null != res) {
						JSONObject jsonObject = new JSONObject(res);
		    			String strSrc = jsonObject.getString("src");
		    			String key = jsonObject.getString("key");
		    			
	        			// The captcha image arrives as a hex-encoded string
	        			byte[] bytesSrc = hexStringToBytes(strSrc);
	        			// BitmapFactory.decodeByteArray returns null when the bytes are not a
	        			// decodable image, so the drawable may wrap no bitmap.
	        			Bitmap bitmapVCode = BitmapFactory.decodeByteArray(bytesSrc, 0, bytesSrc.length);
	        			BitmapDrawable bd = new BitmapDrawable(bitmapVCode);
	        			listener.onGetVCodeResult(bd, key);
					}
					else {
		        		listener.onGetVCodeResult(null, "");
		        	}
					sSdkHttpTask = null;
				} catch (JSONException e) {
					e.printStackTrace();
							
		    		listener.onGetVCodeResult(null, "");
		    		sSdkHttpTask = null;
				}
			}
        },
        url,0);
    }
    
    /**
     * Returns the position of c among the upper-case hex digits, 0 to 15; any other character
     * gives -1.
     */
    private byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Reads two characters per byte, high nibble first: "1f" is upper-cased to "1F" and becomes 1
     * << 4 | 15 = 31. Because length is rounded down, an odd-length string loses its last
     * character; five characters give two bytes.
     */
    private byte[] hexStringToBytes(String hexString) {
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        int j = 0;
        for (int i = 0; i < length; i++) {
            j = i * 2;
            // j and j + 1 are the high and low hex digits of byte i.
            d[i] = (byte) (charToByte(hexChars[j + 1]) | (charToByte(hexChars[j]) << 4));
        }
        return d;
    }    
}
