/*
 * Holds one advert parsed from a server JSON object and turns a tap on it into navigation.
 * fromJson copies the top-level fields and reads the show flag from the nested "att" object;
 * handleAdAction then switches on stype to open a game detail page, an external browser, an in-app
 * web view, the login screen or a named activity. Web and browser targets go through
 * getResolvedUrl, which fills placeholders in the stored url just before use. openWelcomeAd picks
 * the JavaScript web view only when shouldShow reports the flag as "1".
 */
package com.pelvevik.autorun.ad;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvevik.autorun.LoginActivity;
import com.pelvevik.autorun.WebViewActivity;
import com.pelvevik.autorun.game.GameDetailActivity;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.network.UserAccountStore;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;

import org.json.JSONObject;

public class AdInfo {
    public String id;
    public String name;
    public String img;
    public int stype;
    public String url;
    public String clickEvent;
    public String playOver;
    public String playOverUrl;
    public String playOverImageUrl;
    public String des;//广告描述
    private String isShow;
    
    /**
     * Numeric values of stype; handleAdAction reacts only to 1, 3, 7, 8 and 9, so 0, 2, 4 and any
     * other value fall through the switch and do nothing.
     */
    public static class AdType{
    	public static final int TYPE_NONE = 0;
    	public static final int TYPE_GAME = 1;//跳转到游戏详情页
    	public static final int TYPE_UNKNOWN_2 = 2;
    	public static final int TYPE_BROWSER = 3;//跳转到浏览器
    	public static final int TYPE_UNKNOWN_4 = 4;
    	
    	public static final int TYPE_WEBVIEW = 7;//跳转到webview页面
    	public static final int TYPE_LOGIN = 8;//如果没有登录，就跳到登录页面
    	public static final int TYPE_ACTIVITY = 9;//跳转到某个Activity页面
    }

    /**
     * Returns null for a null json and for any exception during parsing. stype defaults to -1 when
     * absent, which matches no AdType case.
     */
    public static AdInfo fromJson(String TAG, JSONObject json) {
        AdInfo info = null;
        if (json != null) {
            try {
                info = new AdInfo();
                info.id = JsonUtils.getString("id", json);
                info.name = JsonUtils.getString("name", json);
                info.img = JsonUtils.getString("img", json);
                info.stype = JsonUtils.getInt("stype", json, -1);
                info.url = JsonUtils.getString("url", json);
                info.clickEvent = JsonUtils.getString("clickevent", json);
                info.playOver = JsonUtils.getString("playover", json);
                info.playOverUrl = JsonUtils.getString("playover_curl", json);
                info.playOverImageUrl = JsonUtils.getString("playover_iurl", json);
                info.des = JsonUtils.getString("des", json);
                // The show flag sits inside the nested "att" object, not at the top level; if this
                // lookup or any above throws, the catch discards the whole record instead of
                // returning a partly filled one.
                JSONObject att = JsonUtils.getJSONObject("att", json);
                info.isShow = JsonUtils.getString("is_show",att);
            } catch (Exception e) {
                e.printStackTrace();
                info = null;
            }
        }
        return info;
    }
    
    /**
     * Uses the JavaScript variant of WebViewActivity only when shouldShow is true. A null or empty
     * resolved url does nothing, and a null ad is only logged. Launch exceptions are printed and
     * swallowed, so callers get no failure signal.
     */
    public static void openWelcomeAd(String TAG,Activity context,AdInfo welcomeAdInfo) {
    		try {
    			if (welcomeAdInfo != null) {
    				if (!TextUtils.isEmpty(welcomeAdInfo.getResolvedUrl())) {
    					if (welcomeAdInfo.shouldShow()) {
    						// getResolvedUrl runs again here, so the placeholders are substituted
    						// and the template logged a second time from the same field.
    						WebViewActivity.launchWithJs(context, welcomeAdInfo.getResolvedUrl(), welcomeAdInfo.name, true);
    					} else {
    						WebViewActivity.launch(context, welcomeAdInfo.getResolvedUrl(), welcomeAdInfo.name);
    					}
    				}
    			}else{
    				Logger.e(TAG, "welcomeAdInfo is null");
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    }
    
    /**
     * A null ad returns at once, and any exception during dispatch is printed and swallowed.
     */
    public static void handleAdAction(String TAG,Activity activity,AdInfo adInfo){
    	if(adInfo == null)return;
    	try{
    		Logger.e(TAG, "ad stype="+adInfo.stype);
    		Logger.e(TAG, "id="+adInfo.id+" , name="+adInfo.name+", stype="+adInfo.stype);
    		switch(adInfo.stype){
    			case AdType.TYPE_GAME:{
    				// Only the ad id is passed, so url plays no part for game ads.
    				GameDetailActivity.launchWithIds(activity, adInfo.id, null);
    				break;
    			}case AdType.TYPE_BROWSER:{
                    // The resolved url goes to whatever app handles ACTION_VIEW; if none does,
                    // startActivity throws ActivityNotFoundException and the outer catch absorbs
                    // it.
                    if(!TextUtils.isEmpty(adInfo.getResolvedUrl())){
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri uri = Uri.parse(adInfo.getResolvedUrl());
                        intent.setData(uri);
                        activity.startActivity(intent);
                    }
    				break;
    			}case AdType.TYPE_WEBVIEW:{
    				// Reuses the welcome-ad path, so the same is_show rule chooses between the
    				// JavaScript and the plain web view.
    				openWelcomeAd(TAG, activity, adInfo);
    				break;
    			}case AdType.TYPE_LOGIN:{
    				// Opens login only when no account has been saved; otherwise the tap has no
    				// effect.
    				if(!UserAccountStore.hasSavedAccount(activity.getApplicationContext())){
    					LoginActivity.launchLoginWithOptions(activity, false, false, false);
    				}
    				break;
    			}case AdType.TYPE_ACTIVITY:{
    				// For this type url holds an activity class name inside this app's package,
    				// not a web address, so it is used without placeholder substitution.
    				if(TextUtils.isEmpty(adInfo.url)){
    					Logger.e(TAG, "无需响应的广告");
    				}else{
		    			Logger.e(TAG, "跳转到指定页面:"+adInfo.url);
		    			Intent intent = new Intent();
		    			intent.setClassName(activity.getPackageName(), adInfo.url);
		    			// resolveActivity returns null when no declared activity matches the name,
		    			// so an unknown class is logged instead of making startActivity throw.
		    			if (intent.resolveActivity(activity.getPackageManager()) != null) {
		    				activity.startActivity(intent);
		    			}else{
		    				Logger.e(TAG, "需要跳转的页面不存在");
		    			}
    				}
    				break;
    			}
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    
    /**
     * True only for the exact string "1"; null, empty or any other value gives false.
     */
    public boolean shouldShow(){
    	boolean bRet = false;
    	if("1".equals(isShow)){
    		bRet = true;
    	}
    	return bRet;
    }

    /**
     * Works on a copy of the field, so url itself keeps its placeholders; a null url returns null.
     * String.replace swaps every occurrence. For example, "x?t={token}&p={plat}" becomes "x?t="
     * followed by the current token, then "&p=" and PLATFORM_TAG.
     */
    public String getResolvedUrl() {
        String url = this.url;
        if (url != null) {
            if (url.contains("{token}")) {
                url = url.replace("{token}", ApiConfig.getCurrentTermToken());
            }
            if (url.contains("{plat}")) {
                url = url.replace("{plat}", ApiConfig.PLATFORM_TAG);
            }
            if (url.contains("{ver}")) {
                url = url.replace("{ver}", ApiConfig.APP_VERSION);
            }
        }
        // only the template is logged, the resolved url carries the token
        Logger.e("url", String.valueOf(this.url));
        return url;
    }
}
