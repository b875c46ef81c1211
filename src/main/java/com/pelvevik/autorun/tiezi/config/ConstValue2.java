/*
 * Process-wide mutable static state: endpoint prefixes that request builders append a signed query
 * to, the signing key, counters and cached detail values, and screen scale factors. init resets or
 * recreates the shared PlayQueue and then measures the screen. xZoom and yZoom stay 0 until
 * initScreenSize has run.
 */
package com.pelvevik.autorun.tiezi.config;

import android.content.Context;
import android.util.DisplayMetrics;

import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.tiezi.model.PlayQueue;
import com.pelvevik.autorun.tiezi.model.PostState;

public class ConstValue2{
	///////热门数据
	public static String hotUrl = "http://content.example/search/get_hot_v2.php?";
	public static String reportUrl = "http://content.example/search/report.php?";
	public static String shareInfoUrl = "http://content.example/search/get_share.php?";
	public static String watchAliveUrl = "http://activity.example/user_watch_alive.php?";
	public static String accessTokenUrl = "http://content.example/search/get_access_token_new.php?";
	public static String allTagUrl = "http://content.example/search/get_all_tag.php?";
	/**
	 * Each endpoint ends with a question mark so NetUtil.buildQuery output can be appended
	 * directly, as CommentLoader does.
	 */
	public static String commentByIdUrl = "http://content.example/search/get_pinglun_by_id.php?";
	public static String caiUrl = "http://content.example/search/cai.php?";//点踩
	public static String scanUrl = "http://content.example/search/scan.php?";
	public static String myShareUrl = "http://content.example/search/get_my_share.php?";
	public static String withMeUrl = "http://content.example/search/get_with_me.php?";
	public static String tempUrl = "";
	public static String tempUrl2 = "";
	//屏幕宽 和高基准值
	public static float designWidth = 720.0f;
	/**
	 * With designWidth this forms a portrait 720 by 1280 reference; the zoom factors are the real
	 * portrait size divided by these values.
	 */
	public static float designHeight = 1280.0f;
	public static int screenWidth;//当前屏幕宽
	public static int screenHeight;//当前屏幕高
	public static float xZoom;//根据基准值 计算出的缩放比例
	public static float yZoom;//根据基准值 计算出的缩放比例
	///搜索历史keys
	public static final String SEARCH_HISTORY_KEY = "lastsearch";
	//签名key
	public static String signKey = "YOUR_SIGN_KEY";
	public static int maxPostImages = 30;
	public static int pageIndex = 0;
	public static int searchType = 7;
	public static int previewRequestCode = 8;
	public static long lastPostTime = 0L;
	public static String detailZanNum = "0";
	public static String detailCommentNum = "0";
	public static String detailFileMid = "";
	
	public static long lastCommentTime = 0L;
	public static PostState currentUser = null;
	/**
	 * Created at class load; init resets this object rather than replacing it.
	 */
	public static PlayQueue cache = new PlayQueue();
	public static String costInfoUrl = "http://content.example/search/get_user_cost_info.php?";
	public static String loginUrl = "http://content.example/search/user_login.php?";
    public static String shareUrl = "http://content.example/search/share.php?";
	public static String citySearchUrl = "http://content.example/search/citysearch_new.php?";
	public static String refreshUrl = "http://content.example/search/refresh_new.php?";
    public static String zanUrl = "http://content.example/search/zan_v2.php?";
    public static String commentUrl = "http://content.example/search/pinglun_new.php?";
    public static String searchUrl = "http://content.example/search/search_v2.php?";
    public static String DISCLAIMER_URL = "http://content.example/duty/";//免责声明
	public static void init(Context ctx){
		// Reusing the existing queue keeps every holder of the reference on the same object; only
		// a null cache is rebuilt.
		if(cache != null){
			cache.reset();
		}else{
			cache = new PlayQueue();
		}
		initScreenSize(ctx);
	}
	//根据屏幕宽高，获取xy缩放比例
	public static void initScreenSize(Context ctx) {
		try {
			DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
			int screenWidth2 = dm.widthPixels;
			int screenHeight2 = dm.heightPixels;
			Logger.e("ConstValue","screenWidth = "+screenWidth2+" screenHeight = "+screenHeight2);
			// Swapping makes width the shorter side whatever the orientation; for example a
			// landscape 1920 by 1080 screen becomes 1080 by 1920. Equal sides swap with no effect.
			if(screenHeight2 <= screenWidth2) {
				int a = screenWidth2;
				screenWidth2 = screenHeight2;
				screenHeight2 = a;
			}
			Logger.e("ConstValue","screenWidth2 = "+screenWidth2+" screenHeight = "+screenHeight2);
			screenWidth = screenWidth2;
			screenHeight = screenHeight2;
			// For example 1080 / 720 gives xZoom 1.5 and 1920 / 1280 gives yZoom 1.5, while a 1080
			// by 2340 screen gives 1.5 and about 1.83, so the axes can scale differently.
			xZoom = screenWidth2 / designWidth;
			yZoom = screenHeight2/designHeight;
			Logger.e("ConstValue","ConstValue.xZoom = "+xZoom + " ConstValue.yZoom = "+yZoom);
		} catch (Exception e) {
			// On failure the earlier screen sizes and zoom factors stay as they were.
			e.printStackTrace();
		}
	}
}
