/*
 * Holds the user profile parsed from the server's JSON, plus helpers around it. fromJson fills the
 * basic fields and hands the nested vip_info object to parseVipInfo. That method writes VIP
 * status, expiry and icon onto the user and returns display data as a VipInfo. Saved credentials
 * live in the PREF_NAME preference store and are also passed to UserAccountStore on save.
 * isLoginCode checks server error codes and flags ApiConfig.currentTerm, and the login helpers
 * open LoginActivity when such a code appears.
 */
package com.pelvevik.autorun.model;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.pelvevik.autorun.LoginActivity;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.network.UserAccountStore;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.PrefUtils;

import org.json.JSONObject;

public class UserInfo {

    public String id;
    public String nick;
    public String token;
    public String pushMsg;
    public String account;
    public String role;
    public int score; // 积分
    public String icon;
    public int vipDays; // 会员剩余天数
    public String vipExpireTime;
    public boolean fromServer = false; // 是否从服务器上获取的
    public String curVip;
    public boolean loggedIn = false;
    /**
     * Set only by parseVipInfo from is_vip; read through isVip and isVipUser.
     */
    private boolean vip;

    // 需要登录标志
    public boolean needLoginFlag = false;

    public final static String PREF_NAME = "lastest_userinfo";
    public final static String KEY_ACCOUNT = "user_account";
    /**
     * This key holds whatever saveCredentials receives as its token argument.
     */
    public final static String KEY_PWD = "user_pwd";

    public static String currentUser;

    public static class VipInfo {
        public int dGval;
        public int totalGval;
        public int usedGval;
        public String upVip;
        public String limg;
        public String uimg;
        public String uimgTo;

        public int getRemainGval() {
            return totalGval - usedGval;
        }

        public int getUsedPercent() {
            if (totalGval > 0) {
                // Integer percentage truncated toward zero: 30 used of 120 gives 3000 / 120 = 25.
                // A zero or negative total returns 0.
                return usedGval * 100 / totalGval;
            }
            return 0;
        }
    }

    /**
     * 解析付费相关的信息
     */
    public static VipInfo parseVipInfo(String tag, UserInfo userInfo, JSONObject jvp) {
        VipInfo vipInfo = null;
        try {
            // A null user logs and returns null before anything is read. A null jvp also logs and
            // returns null.
            if (userInfo == null) {
                Logger.e(tag, "userInfo is null");
                return null;
            }
            if (jvp != null) {
                boolean vip = JsonUtils.getBoolean("is_vip", jvp, false);
                String vipExTime = JsonUtils.getString("vip_extime", jvp, "");
                int vipExDay = JsonUtils.getInt("ex_day", jvp);
                // These three user fields are written before the rest is parsed. If a later step
                // throws, the user keeps the new VIP status while the method returns null.
                userInfo.vip = vip;
                userInfo.vipExpireTime = vipExTime;
                userInfo.vipDays = vipExDay;
                // parse vip ui data
                VipInfo parsed = new VipInfo();
                String img = JsonUtils.getString("img", jvp);
                // img is itself a JSON string and is parsed only when it looks like an object.
                // Otherwise the user's icon and curVip keep their old values, and limg, uimg and
                // uimgTo stay null.
                if (!TextUtils.isEmpty(img) && img.startsWith("{") && img.endsWith("}")) {
                    JSONObject jimg = new JSONObject(img);
                    String icon = JsonUtils.getString("icon", jimg);
                    String curVip = JsonUtils.getString("cur_vip", jimg);
                    String limg = JsonUtils.getString("limg", jimg);
                    String uimg = JsonUtils.getString("uimg", jimg);
                    String uimgTo = JsonUtils.getString("uimg_to", jimg);

                    userInfo.icon = icon;
                    userInfo.curVip = curVip;

                    parsed.limg = limg;
                    parsed.uimg = uimg;
                    parsed.uimgTo = uimgTo;
                }
                JSONObject gvalJson = JsonUtils.getJSONObject("gval", jvp);
                int dgval = JsonUtils.getInt("d_gval", gvalJson);
                int upgval = JsonUtils.getInt("up_gval", gvalJson);
                int gval = JsonUtils.getInt("gval", gvalJson);
                String upvip = JsonUtils.getString("up_vip", gvalJson);

                parsed.dGval = dgval;
                // totalGval comes from up_gval and usedGval from gval; getRemainGval subtracts
                // them and getUsedPercent divides them.
                parsed.totalGval = upgval;
                parsed.usedGval = gval;
                parsed.upVip = upvip;
                vipInfo = parsed;

            } else {
                Logger.e(tag, "vipJson is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vipInfo;
    }

    public static String getSavedAccount(Context context) {
        return PrefUtils.get(context, PREF_NAME, KEY_ACCOUNT, "");
    }

    public static String getSavedPassword(Context context) {
        return PrefUtils.get(context, PREF_NAME, KEY_PWD, "");
    }

    public static void clearPassword(Context context) {
        PrefUtils.put(context, PREF_NAME, KEY_PWD, "");
    }

    public boolean isVipUser() {
        // True if the server flagged VIP or any VIP days remain.
        return isVip() || hasVipDays();
    }

    public static boolean promptLogin(Activity activity, String errCode) {
        return loginIfNeeded(activity, errCode, false);
    }

    public static boolean requireLogin(Activity activity, String errCode) {
        return loginIfNeeded(activity, errCode, true);
    }

    /**
     * promptLogin passes requestFocus false and requireLogin passes true. Either returns true only
     * when a login code was seen and LoginActivity was launched.
     */
    public static boolean loginIfNeeded(Activity activity, String errCode, boolean requestFocus) {
        if (isLoginCode(errCode)) {
            LoginActivity.launchLoginWithOptions(activity, false, false, requestFocus);
            return true;
        }
        return false;
    }

    public static boolean hasSavedCredentials(Context context) {
        String account = getSavedAccount(context);
        String password = getSavedPassword(context);
        // Requires non-empty values, unlike hasSavedAccount: after clearPassword stores "", this
        // returns false.
        return !TextUtils.isEmpty(account) && !TextUtils.isEmpty(password);
    }

    public static boolean hasSavedAccount(Context context) {
        // Checks only that both keys exist, so an account whose password was cleared to "" still
        // counts.
        return PrefUtils.contains(context, PREF_NAME, KEY_ACCOUNT)
                && PrefUtils.contains(context, PREF_NAME, KEY_PWD);
    }

    public static boolean isLoginCode(String errCode) {
        // For either of the two listed codes, this also marks ApiConfig.currentTerm, when set, as
        // needing login. A null or any other code returns false with no side effect.
        if ("3030".equals(errCode) || "3033".equals(errCode)) {
            // 服务器要求登录
            UserInfo userInfo = ApiConfig.currentTerm;
            if (userInfo != null)
                userInfo.needLoginFlag = true;
            return true;
        }
        return false;
    }

    public static boolean hasIdAndToken(UserInfo userInfo) {
        return userInfo != null && !TextUtils.isEmpty(userInfo.id)
                && !TextUtils.isEmpty(userInfo.token);
    }

    public static boolean hasPushMsg(UserInfo userInfo) {
        // True only when pushMsg is exactly "1".
        return userInfo != null && !TextUtils.isEmpty(userInfo.pushMsg) && "1".equals(userInfo.pushMsg);
    }

    /**
     * 从json对象解析数据, 其中包括帐号是否开通VIP会员
     */
    public static UserInfo fromJson(JSONObject json) {
        UserInfo um = null;
        if (json != null) {
            try {
                UserInfo parsed = new UserInfo();
                parsed.id = JsonUtils.getString("id", json, "");
                parsed.nick = JsonUtils.getString("nick", json, "");
                parsed.token = JsonUtils.getString("token", json, "");
                parsed.pushMsg = JsonUtils.getString("pushmsg", json, "");
                parsed.score = JsonUtils.getInt("score", json, 0);
                parsed.fromServer = true;
                String tag = "login Vip";
                JSONObject jvp = JsonUtils.getJSONObject("vip_info", json);
                // The returned VipInfo is not kept; the call is made for the VIP fields it writes
                // onto parsed. Its own failures are caught inside it, so the user is still
                // returned.
                parseVipInfo(tag, parsed, jvp);
                um = parsed;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return um;
    }

    public static void clearLastUser(Context context) {
        PrefUtils.clear(context, PREF_NAME);
    }

    /** 保存帐号和密码 */
    public static void saveCredentials(Context context, String account, String token) {
        try {
            PrefUtils.put(context, PREF_NAME, KEY_ACCOUNT, account);
            PrefUtils.put(context, PREF_NAME, KEY_PWD, token);
            // A throw from any of these writes skips the ones after it and is only printed.
            UserAccountStore.saveAccount(context, account, token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isVip() {
        return vip;
    }

    /**
     * 是否有剩余VIP天数
     */
    public boolean hasVipDays() {
        return vipDays > 0;
    }
}
