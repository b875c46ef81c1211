package com.pelvevik.autorun.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvevik.autorun.model.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录过的帐号列表, newest first, kept as one JSON array in preferences. Each entry becomes a
 * UserInfo whose account is what AccountAdapter shows and whose token is the saved password.
 */
public class UserAccountStore {
    private static final String PREF_NAME = "user_accounts";
    private static final String KEY_ACCOUNTS = "accounts";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static JSONArray load(Context context) {
        try {
            return new JSONArray(prefs(context).getString(KEY_ACCOUNTS, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public static synchronized void saveAccount(Context context, String account, String pwd) {
        try {
            JSONArray old = load(context);
            JSONArray list = new JSONArray();
            list.put(new JSONObject().put("account", account).put("pwd", pwd));
            for (int i = 0; i < old.length(); i++) {
                JSONObject o = old.optJSONObject(i);
                if (o != null && !account.equals(o.optString("account"))) {
                    list.put(o);
                }
            }
            prefs(context).edit().putString(KEY_ACCOUNTS, list.toString()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void removeAccount(Context context, String account) {
        JSONArray old = load(context);
        JSONArray list = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject o = old.optJSONObject(i);
            if (o != null && !account.equals(o.optString("account"))) {
                list.put(o);
            }
        }
        prefs(context).edit().putString(KEY_ACCOUNTS, list.toString()).apply();
    }

    public static List<UserInfo> getAllAccounts(Context context) {
        JSONArray list = load(context);
        List<UserInfo> accounts = new ArrayList<UserInfo>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null) {
                UserInfo info = new UserInfo();
                info.account = o.optString("account");
                info.token = o.optString("pwd");
                accounts.add(info);
            }
        }
        return accounts;
    }

    public static boolean hasSavedAccount(Context context) {
        return load(context).length() > 0;
    }
}
