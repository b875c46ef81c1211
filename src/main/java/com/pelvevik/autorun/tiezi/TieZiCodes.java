/*
 * Holds eleven numeric text codes as public static String fields, each named after the digits it
 * contains.
 */
package com.pelvevik.autorun.tiezi;

public class TieZiCodes {

    public static String code3040 = "3040";
    public static String code3041 = "3041";
    public static String code3031 = "3031";
    public static String code3033 = "3033";
    public static String code3047 = "3047";
    public static String code3048 = "3048";
    public static String code3074 = "3074";
    public static String code3038 = "3038";
    public static String code3078 = "3078";
    public static String code3091 = "3091";
    public static String code3088 = "3088";

}
