/*
 * Performs a login request for a token and reports the outcome through an optional LoginListener
 * and the boolean return, also setting loggedIn on ApiConfig.currentTerm when the server answers
 * with a code. The listener gets onStart first, then onSuccess or onFailure(code) for a parsed
 * answer, and onFailure(null) when the body is null or something throws.
 */
package com.pelvevik.autorun.tiezi.config;

import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginApi {
	private final String TAG = LoginApi.class.getSimpleName();
	public boolean login(String token,LoginListener listener){
		Logger.e(TAG,"login");
		if(listener != null){
			listener.onStart();
		}
		try{
	        Map<String,String> params = new HashMap<String,String>();
			params.put("token",token);
			params.put("_ts",String.valueOf(System.currentTimeMillis()));
			String url = ConstValue2.loginUrl + NetUtil.buildQuery(params,null) + "&_sign=" + NetUtil.signParams(params, ConstValue2.signKey, "#");
			Logger.e(TAG,"login url=" + url);
			String dataStr = NetUtil.decodeResponse(NetUtil.httpGet(url));
			Logger.e(TAG,"get login data=" + dataStr);
			if(dataStr == null){
			}else{
				JSONObject jsonObj = new JSONObject(dataStr);
				// getString throws when code is missing, which falls through to onFailure(null).
				String code = jsonObj.getString("code");
				if("200".equals(code)){
					Logger.e(TAG,"login succ");
					if(listener != null){
						listener.onSuccess();
					}
					// loggedIn is changed only when a current term exists.
					UserInfo term = ApiConfig.currentTerm;
					if(term != null){
						term.loggedIn = true;
					}
					return true;
				}else{
					if(listener != null){
						listener.onFailure(code);
					}
					UserInfo term = ApiConfig.currentTerm;
					if(term != null){
						term.loggedIn = false;
					}
					return false;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Reached on a null body or any exception; loggedIn is not changed on this path.
		if(listener != null){
			listener.onFailure(null);
		}
		return false;
	}
	public interface LoginListener{
		public void onStart();
		public void onSuccess();
		public void onFailure(String code);
	}
}
