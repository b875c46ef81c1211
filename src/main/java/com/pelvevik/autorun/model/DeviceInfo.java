package com.pelvevik.autorun.model;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.network.FirmwareVersionRecord;
import com.pelvevik.autorun.network.ServerManager;

import org.json.JSONObject;

import java.io.Serializable;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 云手机设备信息。设备列表、设备详情、连接信息都解析到这里；JSON 中没有的字段在合并时保持原值。
 */
public class DeviceInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    // 设备状态(state)
    private static final int STATE_ONLINE = 1;
    private static final int STATE_OFFLINE = 2;
    private static final int STATE_MAINTAINING = 3;
    private static final int STATE_PROCESSING = 4;

    // 授权状态(is_auth)：0 未授权，1 已授权给他人，2 他人授权给我的设备
    private static final String AUTH_NONE = "0";
    private static final String AUTH_TO_OTHER = "1";
    private static final String AUTH_TO_ME = "2";

    private static final String TYPE_TRY_PLAY = "5"; // 试玩设备
    private static final int SORT_BY_NAME = 2;
    private static final int SORT_BY_NAME_DEVICE_ID = 3;
    public String deviceId;       // 设备ID
    public String name;           // 设备名称(昵称)
    public String groupName;      // 本地分组名
    public String group;          // 服务器线路分组
    public String type;           // 设备类型
    public String subjectDevType; // 机型ID
    public String typeName;       // 机型名称
    public String areaNo;         // 服务器区域
    public int state;
    public long remainSeconds;    // 剩余时长(秒)
    public long recycleSeconds;   // 到期后距回收的时长(秒)
    public long optSeconds;       // 剩余操作时长(秒)
    public String isAuth = AUTH_NONE;
    public AuthInfo authInfo;
    public String credentials;    // 连接账号 "user#password"
    public String address;        // 视频流地址
    public int controlPort;
    public String modeFlag;
    public String firmwareVersion; // 可升级的远程系统版本
    public String useTime;        // 可授权时长(小时)
    public long createTime;       // 创建时间(秒)
    public CameraInfo cameraInfo;
    public ServerManager.ServerNode selectedRoute;
    public String queueInfo;
    public int timeLength;        // 试玩时长
    public boolean checked;       // 列表中是否选中
    private String ownUid;        // 设备所有者的用户ID
    private boolean forever;
    private boolean backupSupported;

    /**
     * 授权信息
     */
    public static class AuthInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public String code;     // 授权码
        public String userName; // 被授权的用户
        public String endTime;  // 授权到期时间
        public String authDesc;
        public boolean isCode;  // 授权码是否有效

        public boolean isCodeValid() {
            return isCode;
        }
    }

    /**
     * 摄像头通道信息
     */
    public static class CameraInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public String address;
        public int width;
        public int height;

        public static CameraInfo parse(JSONObject json) {
            if (json == null) {
                return null;
            }
            CameraInfo info = new CameraInfo();
            info.address = json.optString("address", null);
            info.width = json.optInt("width");
            info.height = json.optInt("height");
            return info;
        }

        public static boolean isInvalid(CameraInfo info) {
            return info == null || TextUtils.isEmpty(info.address) || info.width <= 0 || info.height <= 0;
        }
    }

    /**
     * 解析一个设备，json 为空或解析失败时返回 null
     */
    public static DeviceInfo fromJson(String tag, JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            return updateFromJson(new DeviceInfo(), json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 把 json 中出现的字段合并到 info(为空时新建)，未出现的字段保持原值
     */
    public static DeviceInfo updateFromJson(DeviceInfo info, JSONObject json) {
        if (info == null) {
            info = new DeviceInfo();
        }
        if (json == null) {
            return info;
        }
        info.deviceId = json.optString("id", info.deviceId);
        info.name = json.optString("name", info.name);
        info.group = json.optString("group", info.group);
        info.type = json.optString("type", info.type);
        info.subjectDevType = json.optString("dev_type", info.subjectDevType);
        info.typeName = json.optString("dev_type_name", info.typeName);
        info.areaNo = json.optString("area", info.areaNo);
        info.state = json.optInt("state", info.state);
        info.remainSeconds = json.optLong("atime", info.remainSeconds);
        info.recycleSeconds = json.optLong("detime", info.recycleSeconds);
        info.optSeconds = json.optLong("otime", info.optSeconds);
        info.isAuth = json.optString("is_auth", info.isAuth);
        info.ownUid = json.optString("own_uid", info.ownUid);
        info.credentials = json.optString("token", info.credentials);
        info.address = json.optString("address", info.address);
        info.controlPort = json.optInt("port_ctrl", info.controlPort);
        info.modeFlag = json.optString("mode_flag", info.modeFlag);
        info.firmwareVersion = json.optString("fw_ver", info.firmwareVersion);
        info.useTime = json.optString("utime", info.useTime);
        info.createTime = json.optLong("ctime", info.createTime);
        info.forever = json.has("is_forever") ? json.optInt("is_forever") == 1 : info.forever;
        info.backupSupported = json.has("backup") ? json.optInt("backup") == 1 : info.backupSupported;
        JSONObject auth = json.optJSONObject("auth_info");
        if (auth != null) {
            AuthInfo a = new AuthInfo();
            a.isCode = auth.optBoolean("is_code");
            a.userName = auth.optString("uname", null);
            a.code = auth.optString("code", null);
            a.endTime = auth.optString("a_extime", null);
            a.authDesc = auth.optString("auth_desc", null);
            info.authInfo = a;
        }
        return info;
    }

    public boolean isOnline() {
        return STATE_ONLINE == state;
    }

    public boolean isOffline() {
        return STATE_OFFLINE == state;
    }

    public boolean isMaintaining() {
        return STATE_MAINTAINING == state;
    }

    public boolean isProcessing() {
        return STATE_PROCESSING == state;
    }

    /**
     * 设备没有在维护或处理中，可以执行操作
     */
    public boolean isIdle() {
        return !isMaintaining() && !isProcessing();
    }

    public boolean isForever() {
        return forever;
    }

    public boolean isBackupSupported() {
        return backupSupported;
    }

    /**
     * 设备在有效期内
     */
    public boolean isValid() {
        return remainSeconds > 0;
    }

    /**
     * 没有设备ID，或是他人授权给我的设备(不能续费、备份、转移)
     */
    public boolean isInvalid() {
        return TextUtils.isEmpty(deviceId) || isAuthDevice();
    }

    /**
     * 设备已授权给他人，授权期间所有者不能使用受限功能
     */
    public boolean isAuthorized() {
        return isAuthorized(isAuth);
    }

    public static boolean isAuthorized(String isAuth) {
        return AUTH_TO_OTHER.equals(isAuth);
    }

    /**
     * 他人授权给我的设备
     */
    public boolean isAuthDevice() {
        return AUTH_TO_ME.equals(isAuth);
    }

    public String getOwnUid() {
        return ownUid;
    }

    /**
     * 当前用户是否为设备所有者
     */
    public boolean isOwner() {
        return ownUid != null && ownUid.equals(ApiConfig.getCurrentTermId());
    }

    public void clearAuthState() {
        isAuth = AUTH_NONE;
        authInfo = null;
    }

    public boolean hasRemoteVersion() {
        return !TextUtils.isEmpty(firmwareVersion);
    }

    /**
     * 远程系统版本是否还未查看过(FirmwareVersionRecord.saveReadVersion 记录已查看的版本)
     */
    public boolean isRemoteVersionNew(Context context) {
        return hasRemoteVersion() && !firmwareVersion.equals(FirmwareVersionRecord.getReadVersion(context, deviceId));
    }

    /**
     * 同一机型(设备类型和机型ID都相同)
     */
    public boolean isSameModel(DeviceInfo other) {
        return other != null && TextUtils.equals(type, other.type)
                && TextUtils.equals(subjectDevType, other.subjectDevType);
    }

    public static boolean isTryPlayType(String type) {
        return TYPE_TRY_PLAY.equals(type);
    }

    public static boolean isMultiTouchSupported(String modeFlag) {
        return "1".equals(modeFlag);
    }

    /**
     * 按名称(mode 2)或名称+设备ID(mode 3)排序，其它模式保持服务器顺序
     */
    public static void sortDevices(List<DeviceInfo> devices, final int mode) {
        if (devices == null || (mode != SORT_BY_NAME && mode != SORT_BY_NAME_DEVICE_ID)) {
            return;
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(devices, new Comparator<DeviceInfo>() {
            @Override
            public int compare(DeviceInfo a, DeviceInfo b) {
                int r = collator.compare(a.name == null ? "" : a.name, b.name == null ? "" : b.name);
                if (r == 0 && mode == SORT_BY_NAME_DEVICE_ID) {
                    r = collator.compare(a.deviceId == null ? "" : a.deviceId, b.deviceId == null ? "" : b.deviceId);
                }
                return r;
            }
        });
    }

    /**
     * 显示设备状态图标
     */
    public static void loadIcon(DeviceInfo device, ImageView view) {
        if (device == null || view == null) {
            return;
        }
        int res;
        if (device.remainSeconds <= 0) {
            res = R.drawable.device_group_device_state_out_of_date;
        } else if (device.isOnline()) {
            res = R.drawable.device_group_device_state_online;
        } else if (device.isOffline()) {
            res = R.drawable.device_group_device_state_offline;
        } else if (device.isMaintaining()) {
            res = R.drawable.device_group_device_state_weihu;
        } else {
            res = R.drawable.device_group_device_state_chulizhong;
        }
        view.setImageResource(res);
    }

    /**
     * 时长(秒)格式化为 "N天N小时N分钟"，数字前后加 prefix/suffix(如 html 字体标签)
     */
    public static String formatRemainTime(Context context, String prefix, String suffix, long seconds) {
        long days = seconds / 86400;
        long hours = seconds % 86400 / 3600;
        long minutes = seconds % 3600 / 60;
        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(prefix).append(days).append(suffix).append("天");
        }
        if (days > 0 || hours > 0) {
            sb.append(prefix).append(hours).append(suffix).append("小时");
        }
        sb.append(prefix).append(minutes).append(suffix).append("分钟");
        return sb.toString();
    }

    public static String formatUseTime(Context context, String prefix, String suffix, String useTime) {
        return prefix + (TextUtils.isEmpty(useTime) ? "0" : useTime) + suffix + "小时";
    }

    /**
     * 时间(秒)格式化为日期，未知时返回空串
     */
    public static String formatTime(Context context, long seconds) {
        if (seconds <= 0) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(seconds * 1000L));
    }
}
