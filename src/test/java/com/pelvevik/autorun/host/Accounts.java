package com.pelvevik.autorun.host;

import android.content.Context;
import com.example.standin.StandInServer;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.NetUtil;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Test precondition: a user registered on the stand-in server and logged in, with the requests
 * and session calls that RegisterActivity makes; and devices redeemed as DeviceExchangeActivity
 * does.
 */
public final class Accounts {
    private static final AtomicInteger next = new AtomicInteger((int) (System.nanoTime() % 1000000));

    public static String newPhone() {
        return String.format("139%08d", next.incrementAndGet() % 100000000);
    }

    /** Registers phone/pwd (SMS code read from the stand-in) and saves the session as the app does. */
    public static UserInfo register(String phone, String pwd) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String vkey = new JSONObject(ApiClient.getVerifyCode(phone)).getJSONObject("data").getString("vkey");
        Map<String, String> kv = new HashMap<>();
        kv.put("phone", phone);
        kv.put("pwd", pwd);
        kv.put("vkey", vkey);
        kv.put("vcode", StandInServer.smsCode(phone));
        kv.put("_ts", String.valueOf(System.currentTimeMillis()));
        kv.put("inv_code", "");
        kv.put("spid", ApiConfig.getChannelId(ctx));
        kv.put("nick", "tester");
        JSONObject res = new JSONObject(NetUtil.httpGet(ApiConfig.buildApiUrl(ApiConfig.PATH_REGISTER2)
                + NetUtil.buildQuery(kv, null) + "&_sign=" + NetUtil.signParams(kv, ApiConfig.ENCRYPT_KEY, "#")));
        UserInfo user = UserInfo.fromJson(res.getJSONObject("data"));
        ApiConfig.saveUserSession(user, phone, pwd);
        UserInfo.saveCredentials(ctx, phone, pwd);
        return user;
    }

    /** A new logged-in user. */
    public static UserInfo loggedIn() throws Exception {
        return register(newPhone(), "pass1234");
    }

    /** Redeems a device code of the stand-in's seed for the logged-in user; returns the response. */
    public static JSONObject redeemDevice(String code) throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("token", ApiConfig.getCurrentTermToken());
        map.put("uid", ApiConfig.getCurrentTermId());
        map.put("code", code);
        map.put("_ts", String.valueOf(System.currentTimeMillis()));
        return new JSONObject(NetUtil.httpGet(ApiConfig.buildApiUrl(ApiConfig.PATH_EXCHANGE_EQUIPMENT)
                + NetUtil.buildQuery(map, null) + "&_sign=" + NetUtil.signParams(map, ApiConfig.ENCRYPT_KEY, "#")));
    }
}
