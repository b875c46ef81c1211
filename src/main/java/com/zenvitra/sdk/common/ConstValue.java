package com.zenvitra.sdk.common;

/**
 * SDK 全局配置与运行状态。网关地址与 ZenviTraSDKCommon.initUrl("") 的结果相同，
 * 宿主应用未调用 initSDK 时（如仅使用支付）直接使用这些默认值。
 */
public class ConstValue {
	public static final String SDK_VER = "1.0";
	/** 签名私钥，与网关约定 */
	public static String SDK_PRIVATE_KEY = "zenvitra_sdk_private_key";
	public static String APP_KEY = "zenvitra_cloudphone";
	public static String APP_ID = "";
	public static String APP_ID_QQ = "";
	public static String PACKAGE_NAME = "";
	public static String PHONE_MODEL = "";

	public static String APP_SERVER_URL = "http://gateway.example/UserGate.php";
	public static String REQUEST_VCODE_URL = "http://gateway.example/vcode/get_vcode.php";
	public static String PAYMENT_GETORDER_URL = "http://gateway.example/GetOrder.php";
	public static String REQUEST_SMS_VCODE_URL = "http://gateway.example/SendSMS.php";
	public static String QUERY_SYNEORDER_URL = "http://gateway.example/QuerySyncOrder.php";
	public static String UPDATE_URL = "http://gateway.example/update.php";
	public static String ALI_FEEDBACK_URL = "http://gateway.example/Pay/Alipay/PayNotifyRecv.php";

	/** 用户信息 */
	public static String UID = "";
	public static String UNAME = "";
	public static String UNICK = "";
	public static String PWD = "";
	public static String TOKEN = "";
	public static String SERVER_TIME = "";
	/** 渠道号 */
	public static String SPID = "";
	/** 设备号与设备类型(Phone/Emulator) */
	public static String IMEI = "";
	public static String DEV_TYPE = "";

	/** 0 横屏，1 竖屏 */
	public static int SCREEN_ORIENTATION = 1;
	public static int INIT_MODE = 0;
	/** 1 显示微信支付 */
	public static int IS_SHOW_WEIXINPAY = 1;
	/** 0 支付宝客户端，1 支付宝wap */
	public static int ALIPAY_METHOD = 0;
	public static boolean IS_NEED_IDENTIFYCODE = false;
	public static boolean UPDATE_FLAG = true;
	/** 静默模式：检测更新时不弹提示 */
	public static boolean MODEL = false;
	public static long KEEP_ALIVE_TIME = 60 * 1000;
	public static long REPORT_TIME = 5 * 60 * 1000;
	public static int xZoom = 1;
	public static int yZoom = 1;
}
