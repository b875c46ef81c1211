package com.pelvevik.autorun.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.download.manager.DownloadManagerPro;
import com.pelvevik.autorun.BuildConfig;
import com.pelvevik.autorun.MyApplication;
import com.pelvevik.autorun.model.UserInfo;
import com.zenvitra.sdk.main.ZenviTraSDKCommon;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * 接口地址、签名参数和当前登录用户(term)的全局状态。
 * buildApiUrl(path) = BASE_URL + path + "?"; the path constants below are the main API's route table.
 */
public final class ApiConfig {

    public static final String BASE_URL = "http://api.example/";

    // 主接口路径 (buildApiUrl)
    public static final String PATH_TLOGIN = "api/tlogin.php";
    public static final String PATH_REGISTER2 = "api/register2.php";
    public static final String PATH_GET_PHONE_VCODE = "api/get_phone_vcode.php";
    public static final String PATH_FIND_PASSWORD = "api/find_password.php";
    public static final String PATH_QUERY_USER_INFO = "api/query_user_info.php";
    public static final String CANCEL_ACCOUNT_API = "api/cancel_account.php";
    public static final String modifyNickPath = "api/modify_nick.php";
    public static final String PATH_GET_AVAILABLE_EQUIP_LIST = "api/get_available_equip_list.php";
    public static final String PATH_GET_EQUIP_INFO = "api/get_equip_info.php";
    public static final String PATH_GET_EQUIP_CONNECT_INFO = "api/get_equip_connect_info.php";
    public static final String PATH_GET_EQUIP_CHANNEL_INFO = "api/get_equip_channel_info.php";
    public static final String PATH_CHANGE_TERM_STATE = "api/change_term_state.php";
    public static final String PATH_CHANGE_TERM_STATE_BATCH = "api/change_term_state_batch.php";
    public static final String PATH_USER_CONTROL_TERM = "api/user_control_term.php";
    public static final String SCREEN_SHOT = "api/screen_shot.php";
    public static final String DESTROY_DEVICE = "api/destroy_device.php";
    public static final String CHANGE_DEVICE = "api/change_device.php";
    public static final String SAVE_DEVICE_NAME = "api/save_device_name.php";
    public static final String PATH_GET_SERVER_LINE = "api/get_server_line.php";
    public static final String PATH_USER_TERM_GROUP = "api/user_term_group.php";
    public static final String PATH_TERM_STARTUP_APP = "api/term_startup_app.php";
    public static final String PATH_USER_TRANSFER_TERM = "api/user_transfer_term.php";
    public static final String PATH_GET_USER_TERM_TRANSFER_LIST = "api/get_user_term_transfer_list.php";
    public static final String PATH_EXCHANGE_EQUIPMENT = "api/exchange_equipment.php";
    public static final String PATH_EXCHANGE_EQUIPMENT_BATCH = "api/exchange_equipment_batch.php";
    public static final String PATH_EXCHANGE_TERM_TIME_CODE = "api/exchange_term_time_code.php";
    public static final String PATH_TERM_AUTH_OPER = "api/term_auth_oper.php";
    public static final String PATH_USER_TERM_HISTORY = "api/user_term_history.php";
    public static final String PATH_GET_USER_TERM_LIST = "api/get_user_term_list.php";
    public static final String PATH_TERM_FIREWARE_VER_OPER = "api/term_fireware_ver_oper.php";
    public static final String PATH_TERM_MIRROR_OPER = "api/term_mirror_oper.php";
    public static final String PATH_USER_TERM_UPGRADE = "api/user_term_upgrade.php";
    public static final String PATH_MANAGE_SOFTWARE = "api/manage_software.php";
    public static final String PATH_USER_TERMINFO = "api/user_terminfo.php";
    public static final String PATH_REQUEST_TRYPLAYEQUIPMENT = "api/request_tryplayequipment.php";
    public static final String PATH_REQUEST_CLOUD_GAME = "api/request_cloud_game.php";
    public static final String PATH_BUY_EQUIPMENT = "api/buy_equipment.php";
    public static final String PATH_GET_ORDER = "api/get_order.php";
    public static final String PATH_GET_ORDER_BATCH = "api/get_order_batch.php";
    public static final String PATH_GET_ORDER_VIP = "api/get_order_vip.php";
    public static final String PATH_GET_USER_PAY_LIST = "api/get_user_pay_list.php";
    public static final String PATH_GET_ORDER_DETAIL = "api/get_order_detail.php";
    public static final String PATH_CANCEL_USER_ORDER = "api/cancel_user_order.php";
    public static final String PATH_CHECK_CAN_PAY = "api/check_can_pay.php";
    public static final String PATH_GET_ALL_PACKAGE = "api/get_all_package.php";
    public static final String PATH_GET_ALL_PACKAGE_V3 = "api/get_all_package_v3.php";
    public static final String PATH_GET_PACKAGE_TYPE = "api/get_package_type.php";
    public static final String PATH_GET_MY_GOODS = "api/get_my_goods.php";
    public static final String URL_USER_GOODS = "api/user_goods.php";
    public static final String PATH_GET_VIP_INFO = "api/get_vip_info.php";
    public static final String PATH_GET_VIP_PACKAGE = "api/get_vip_package.php";
    public static final String PATH_GET_VIP_SERVICE_TYPE = "api/get_vip_service_type.php";
    public static final String URL_SCORE_CHANGE = "api/score_change.php";
    public static final String scoreVipInfoPath = "api/score_vip_info.php";
    public static final String scoreExchangePath = "api/score_exchange.php";
    public static final String scoreExchangeVipPath = "api/score_exchange_vip.php";
    public static final String PATH_POP_TURNTABLE_OPER = "api/pop_turntable_oper.php";
    public static final String PATH_GET_SYSTEM_MSG = "api/get_system_msg.php";
    public static final String PATH_GET_PERSONAL_MSG = "api/get_personal_msg.php";
    public static final String PATH_GET_NEW_MSG = "api/get_new_msg.php";
    public static final String PATH_GET_FUZHU_INDEX = "api/get_fuzhu_index.php";
    public static final String PATH_GET_FUZHU_TYPE = "api/get_fuzhu_type.php";
    public static final String PATH_GET_FUZHU_HOT_SEARCH = "api/get_fuzhu_hot_search.php";
    public static final String PATH_GET_FUZHU_LIST_BY_NAME = "api/get_fuzhu_list_by_name.php";
    public static final String PATH_GET_FUZHU_DETAIL = "api/get_fuzhu_detail.php";
    public static final String PATH_FUZHU_OPER = "api/fuzhu_oper.php";
    public static final String PATH_GET_USER_FUZHU_LIST = "api/get_user_fuzhu_list.php";
    public static final String FUZHU_SIGN_URL = "api/fuzhu_sign.php";
    public static final String FUZHU_REPORT_URL = "api/fuzhu_report.php";
    public static final String PATH_GET_USER_UPLOAD_LIST_TOKEN = "api/get_user_upload_list_token.php";
    public static final String PATH_DEL_USER_UPLOAD_BY_TASKID_TERM = "api/del_user_upload_by_taskid_term.php";
    public static final String PATH_GET_ADVERT_INFO = "api/get_advert_info.php";
    public static final String PATH_GET_APP_CONTROL = "api/get_app_control.php";

    // 完整地址
    public static final String URL_TASK_INFO_PREFIX = BASE_URL + "api/get_task_info.php?task_id=";
    public static final String URL_RECV_VIP_YUNSHOUJI = BASE_URL + "api/recv_vip_yunshouji.php";
    public static final String URL_VR_GLIST = "http://market.example/vr/glist.php?";
    public static final String URL_VR_MINFO = "http://market.example/vr/minfo.php?";
    public static final String GAME_LIST_URL = "http://market.example/vr/game_list.php?";
    public static final String URL_DATA_STAT = "http://market.example/vr/data_stat.php?";
    public static final String URL_TRYTERM_INDEX = "http://market.example/vr/tryterm_index.php";
    public static final String VERSION_CHECK_URL = "http://app.example/update/version.php?app=cloudphone";
    public static final String HELP_URL = "http://app.example/app_page/help.php";
    public static final String URL_REWARD_INDEX = "http://app.example/app_page/reward_index.php";
    public static final String URL_SCORE_INDEX = "http://app.example/app_page/score_index.php";
    public static final String URL_USER_VIP = "http://app.example/app_page/vip_rule.php";
    public static final String URL_AGREEMENT = "http://app.example/app_page/fuzhu_agreement.php";

    // 签名key
    public static final String ENCRYPT_KEY = "cloudphone_encrypt_key";
    public static final String SIGN_KEY = "cloudphone_sign_key";

    public static final String PLATFORM_TAG = "android";
    public static final String APP_VERSION = BuildConfig.VERSION_NAME;
    private static final String DEFAULT_CHANNEL_ID = "200001";
    private static final String SDK_APP_KEY = "cloudphone";

    public static String TARGET_PACKAGE;
    public static String storageDir;
    /** Relative to the storage root DownloadManagerPro picks. */
    public static String externalDownloadDir = "cloudphone" + File.separator + "download";
    public static DownloadManagerPro downloadManager;

    /** 当前登录的用户 */
    public static volatile UserInfo currentTerm;
    /** 上次线路测速的结果 */
    public static ServerManager speedTestResult;
    /** 设备列表需要重新加载 */
    public static boolean pendingReload;
    /** Set when a WeChat share fails or is cancelled; cleared when a share starts or succeeds. */
    public static boolean shareFailed;

    private static String channelId;
    private static final Set<String> ignoredKeys = new HashSet<String>();

    public static String buildApiUrl(String path) {
        return BASE_URL + path + "?";
    }

    /** 登录返回的token */
    public static String getCurrentTermToken() {
        UserInfo term = currentTerm;
        return term == null ? "" : term.token;
    }

    /** 用户id */
    public static String getCurrentTermId() {
        UserInfo term = currentTerm;
        return term == null ? "" : term.id;
    }

    /** 昵称 */
    public static String getCurrentTermNick() {
        UserInfo term = currentTerm;
        return term == null ? "" : term.nick;
    }

    /** 积分 */
    public static int getCurrentTermScore() {
        UserInfo term = currentTerm;
        return term == null ? 0 : term.score;
    }

    public static void setCurrentTermScore(int score) {
        UserInfo term = currentTerm;
        if (term != null) {
            term.score = score;
        }
    }

    /** Logged in with id and token and not told by the server to log in again. */
    public static boolean hasActiveTerm() {
        UserInfo term = currentTerm;
        return UserInfo.hasIdAndToken(term) && !term.needLoginFlag;
    }

    /** The content (forum) login has also succeeded. */
    public static boolean isCurrentTermReady() {
        UserInfo term = currentTerm;
        return term != null && term.loggedIn;
    }

    public static boolean isKeyNotIgnored(String key) {
        synchronized (ignoredKeys) {
            return !ignoredKeys.contains(key);
        }
    }

    public static void ignoreKey(String key) {
        synchronized (ignoredKeys) {
            ignoredKeys.add(key);
        }
    }

    /**
     * Makes info the current user and remembers account and password for the next silent login
     * and the login screen's account list.
     */
    public static void saveUserSession(UserInfo info, String account, String pwd) {
        currentTerm = info;
        Context context = MyApplication.getInstance();
        if (context != null && !TextUtils.isEmpty(account)) {
            UserInfo.saveCredentials(context, account, pwd);
        }
    }

    /**
     * Drops the current user. The saved account and password stay only when keepAccount is true
     * (the splash screen resets before its silent login with them); false is a full logout.
     */
    public static void resetSession(Context context, boolean keepAccount) {
        currentTerm = null;
        synchronized (ignoredKeys) {
            ignoredKeys.clear();
        }
        if (!keepAccount) {
            UserInfo.clearLastUser(context);
        }
    }

    /** 渠道号: the manifest meta-data UMENG_CHANNEL if set, else the default channel. */
    public static String getChannelId(Context context) {
        if (channelId == null) {
            String id = null;
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                if (info.metaData != null) {
                    id = String.valueOf(info.metaData.get("UMENG_CHANNEL"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            channelId = TextUtils.isEmpty(id) || "null".equals(id) ? DEFAULT_CHANNEL_ID : id;
        }
        return channelId;
    }

    /** Initialises the payment SDK once; must run on a thread with a Looper. */
    public static void initZenviTraSdk(Context context) {
        if (!ZenviTraSDKCommon.inited()) {
            ZenviTraSDKCommon.getInstance().initSDK(context, SDK_APP_KEY,
                    ZenviTraSDKCommon.SCREEN_ORIENTATION_PORTRAIT, ZenviTraSDKCommon.MODE_NORMAL);
        }
    }
}
