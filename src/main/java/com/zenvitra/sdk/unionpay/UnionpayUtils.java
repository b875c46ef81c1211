/*
 * Holds the mode strings for the production and test environments.
 */
package com.zenvitra.sdk.unionpay;

public class UnionpayUtils {

    /**正式环境模式*/
    public static final String MODE_PRODUCT = "00";
    /**测试环境模式*/
    public static final String MODE_TEST = "01";
}
