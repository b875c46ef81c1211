/*
 * Builds signed parameter maps for three backend calls and sends them through ApiClient: the
 * package and operator lists as GET requests, and login as a form POST. Each map carries a
 * millisecond timestamp. Its "_sign" value is then computed over the entries already in the map,
 * using ApiConfig.ENCRYPT_KEY and "#".
 */
package com.pelvevik.autorun.accelerator;

import android.content.Context;

import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.NetUtil;

import java.util.HashMap;
import java.util.Map;

public class AcceleratorApi {

    public static String fetchPackageList() {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("token", AcceleratorUrls.getToken());
        parameters.put("_ts", String.valueOf(System.currentTimeMillis()));
        // The signature goes in last so it covers the token and timestamp but is not part of its
        // own input; any parameter added after this line would not be signed.
        parameters.put("_sign", NetUtil.signParams(parameters, ApiConfig.ENCRYPT_KEY, "#"));

        return ApiClient.getRequest(AcceleratorUrls.buildApiUrl(AcceleratorUrls.packageListUrl), parameters);
    }

    public static String fetchOperatorList() {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("token", AcceleratorUrls.getToken());
        parameters.put("_ts", String.valueOf(System.currentTimeMillis()));
        // The operator list is the only request here that also sends the current term id as "uid",
        // and that id is covered by the signature.
        parameters.put("uid", ApiConfig.getCurrentTermId());
        parameters.put("_sign", NetUtil.signParams(parameters, ApiConfig.ENCRYPT_KEY, "#"));

        return ApiClient.getRequest(AcceleratorUrls.buildApiUrl(AcceleratorUrls.operatorListUrl), parameters);
    }

    /**
     * Unlike the list requests, login sends no token: it sends the credentials, the verification
     * key/code pair and the channel id as "spid", all signed together.
     */
    public static String login(String phone, String pwd, String vkey, String vcode, Context context) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("phone", phone);
        parameters.put("pwd", pwd);
        parameters.put("_ts", String.valueOf(System.currentTimeMillis()));
        parameters.put("vkey", vkey);
        parameters.put("vcode", vcode);
        parameters.put("spid", ApiConfig.getChannelId(context));
        parameters.put("_sign", NetUtil.signParams(parameters, ApiConfig.ENCRYPT_KEY, "#"));

        // Login is sent as a form POST so the password travels in the body rather than the query
        // string.
        return ApiClient.postForm(AcceleratorUrls.buildApiUrl(AcceleratorUrls.loginUrl), parameters);
    }

}
