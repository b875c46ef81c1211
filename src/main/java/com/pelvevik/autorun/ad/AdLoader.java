/*
 * Fetches adverts for a placement code from the server and parses them into AdInfo objects.
 * requestAdJson builds the form parameters, signs them with ENCRYPT_KEY, adds the signature as
 * _sign and posts them. loadAdList sends nums 5 and keeps every entry that parses, while
 * loadRandomAd sends nums 1 and picks a random entry from whatever array comes back. Both return
 * null on an empty response, a non-200 code or any exception, so callers must handle null.
 */
package com.pelvevik.autorun.ad;

import android.content.Context;
import android.text.TextUtils;

import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdLoader {
   

    private static final String TAG = "a";

    
    /**
     * Returns the raw body from ApiClient.postForm synchronously; code is sent as ptype and num as
     * nums.
     */
    private static String requestAdJson(String code, boolean withUser, Context context, int num) {
        HashMap<String, String> hashMap = new HashMap();
        hashMap.put("plat", ApiConfig.PLATFORM_TAG);
        hashMap.put("_ts", String.valueOf(System.currentTimeMillis()));
        hashMap.put("spid", ApiConfig.getChannelId(context));
        hashMap.put("nums", String.valueOf(num));
        hashMap.put("ptype", code);
        // token and uid are added before signing, so they are covered by the sign only when
        // withUser is set.
        if (withUser) {
        	hashMap.put("token", ApiConfig.getCurrentTermToken());
        	hashMap.put("uid", ApiConfig.getCurrentTermId());
        }
        String url = ApiConfig.buildApiUrl(ApiConfig.PATH_GET_ADVERT_INFO);
        
        // _sign is put only after signing, so the signature is never computed over itself.
        String sign =  NetUtil.signParams(hashMap, ApiConfig.ENCRYPT_KEY, "#");
		hashMap.put("_sign", sign);
        
        String result = ApiClient.postForm(url, hashMap);
        Logger.e(TAG, "load ad data=" + result);
        return result;
    }
    
    
    public static List<AdInfo> loadAdList(String code,boolean withUser,Context context){
    	List<AdInfo> adList = null;
    	try{
    		String result = requestAdJson(code,withUser, context, 5);
    		if(!TextUtils.isEmpty(result)){
    			JSONObject object = new JSONObject(result);
    			// JSONObject.getString throws when "code" is missing, and the catch turns that
    			// into a null result.
    			String code2 = object.getString("code");
    			if("200".equals(code2)){
    				JSONArray data = JsonUtils.getJSONArray("data", object);
    				// The list is created only for a 200 reply, so a successful reply with no data
    				// yields an empty list while any failure yields null.
    				adList = new ArrayList<AdInfo>();
    				for(int i=0;data != null && i<data.length();i++){
    					// optJSONObject gives null for a non-object entry; fromJson then returns
    					// null and the entry is skipped.
    					JSONObject subObj = data.optJSONObject(i);
    					AdInfo adInfo = AdInfo.fromJson(TAG, subObj);
    					if(adInfo != null){
    						adList.add(adInfo);
    					}
    				}
    			}
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return adList;
    }
    
    
  
    public static AdInfo loadRandomAd(String code,boolean withUser, Context context) {
        AdInfo info = null;
        try {
            String result = requestAdJson(code,withUser, context, 1);
            if (!TextUtils.isEmpty(result)) {
                JSONObject object = new JSONObject(result);
                String code2 = object.getString("code");
                if ("200".equals(code2)) {
                    JSONArray array = JsonUtils.getJSONArray("data", object);
                    if (array != null && array.length() > 0) {
                        // The index spans the whole array whatever nums asked for; for example, a
                        // three-entry reply picks index 0, 1 or 2 with equal chance.
                        int inx = new Random().nextInt(array.length());
                        // The cast throws ClassCastException for a non-object entry, which the
                        // catch turns into a null result.
                        JSONObject adJson = (JSONObject) array.opt(inx);
                        if (adJson != null) {
                            info = AdInfo.fromJson(TAG, adJson);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

   
}
