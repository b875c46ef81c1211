/*
 * Holds the fixed backend base URL, the endpoint paths and a process-wide token. Request builders
 * join a path to the base through buildApiUrl and read the token with getToken.
 */
package com.pelvevik.autorun.accelerator;

public class AcceleratorUrls {
    private static String token;
    private static final String baseUrl = "http://service.example/api/";
    public static final String loginUrl = "login.php?";
    public static final String loginByTidUrl = "login_by_tid.php?";
    public static final String packageListUrl = "get_vpn_package.php?";  //获取套餐列表
    public static final String orderBatchUrl = "get_vpn_order_batch.php?";
    public static final String orderBatchListUrl = "get_vpn_order_batch_list.php?";
    public static final String checkCanPayUrl = "check_can_pay.php?";
    public static final String operatorListUrl = "get_operator_list.php?";//获取运营商列表
    public static final String batchGuaUrl = baseUrl + "recv_batch_gua.php";

    public static String getToken() {
        // Returns an empty string while no token has been set, so callers that put it into a
        // parameter map never store null.
        return token == null ? "" : token;
    }

    /**
     * Prefixes the base URL, for example loginUrl becomes the base followed by "login.php?".
     */
    public static String buildApiUrl(String url) {
        return buildUrl(url, true);
    }

    public static String buildUrl(String url, boolean addBaseUrl) {
        return addBaseUrl ? baseUrl + url : url;
    }

    public static void setToken(String token) {
        AcceleratorUrls.token = token;
    }
}
