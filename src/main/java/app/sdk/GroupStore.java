/*
 * Keeps device group membership for the current term in a local file and syncs it with a server.
 * The stored shape is a JSON array of one-key objects, each mapping a group name to an array of
 * device ids: toJson writes it and loadGroups reads it back as LocalGroup objects. saveGroups and
 * downloadGroups write the same term-named file that loadGroups reads, so a successful download
 * replaces what was saved locally. sortGroups and refreshAll turn devices grouped by name into an
 * ordered, refreshed DeviceGroup list.
 */
package app.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.DeviceGroup;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备分组：本地json文件读写、上传到服务器、从服务器下载
 */
public class GroupStore {
    private static final String tag = "a";

    // 存储格式：[{"组名1":[设备ID列表]},{"组名2":[设备ID列表]}]
    public static String toJson(List<DeviceGroup> groupList) {
        JSONArray groupArray = new JSONArray();
        if (groupList != null) {
            try {
                for (int i = 0; i < groupList.size(); i++) {
                    DeviceGroup group = groupList.get(i);
                    JSONArray deviceIdArray = new JSONArray();
                    // A group with a null device list is written with an empty id array.
                    if (group.devices != null) {
                        for (int j = 0; j < group.devices.size(); j++) {
                            deviceIdArray.put(group.devices.get(j).deviceId);//只保存设备ID
                        }
                    }
                    JSONObject groupData = new JSONObject();
                    groupData.put(group.groupName, deviceIdArray);
                    groupArray.put(groupData);
                }
                String str = groupArray.toString();
                Logger.e(tag, "save groupInfo=" + str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return groupArray.toString();
    }

    /**
     * Null entries are skipped; for every other group updateOnlineCount runs before sortByName.
     */
    public static void refreshAll(List<DeviceGroup> groupList) {
        if (groupList != null) {
            for (int i = 0; i < groupList.size(); i++) {
                DeviceGroup group = groupList.get(i);
                if (group != null) {
                    group.updateOnlineCount();
                    group.sortByName();
                }
            }
        }
    }

    /**
     * 保存分组信息到文件
     */
    public static void saveGroups(Context context, List<DeviceGroup> groupList) {
        try {
            String str = toJson(groupList);
            Logger.e(tag, "save groupInfo=" + str);
            saveGroupJson(context, str);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //上传分组信息到服务器
    public static void uploadGroups(String groupJson, SyncCallback listener) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("token", ApiConfig.getCurrentTermToken());
            params.put("act", "add");
            params.put("_ts", String.valueOf(System.currentTimeMillis()));
            // The data is URL-encoded before signing, so the signature covers the encoded text.
            params.put("data", URLEncoder.encode(groupJson, "utf-8"));
            String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
            // _sign is added after signParams runs, so it is not among the signed values.
            params.put("_sign", sign);

            String url = ApiConfig.buildApiUrl(ApiConfig.PATH_USER_TERM_GROUP);
            String result = NetUtil.decodeResponse(NetUtil.httpPost(url, params, null));
            Logger.e(tag, "send device_group data=" + result);

            if (result != null) {
                JSONObject jsonObject = new JSONObject(result);
                String code = JsonUtils.getString("code", jsonObject);
                if ("200".equals(code)) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    String msg = jsonObject.getString("msg");
                    if (listener != null) {
                        listener.onError(code, msg);
                    }
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onFailure();
        }
    }

    /**
     * 从服务器同步分组信息到本地
     */
    public static void downloadGroups(Context context) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("token", ApiConfig.getCurrentTermToken());
            params.put("act", "get");
            params.put("_ts", String.valueOf(System.currentTimeMillis()));
            // The query and the signature are built from the same three parameters, and the
            // signature is appended afterwards as its own _sign parameter.
            String query = NetUtil.buildQuery(params, null);
            String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
            String baseUrl = ApiConfig.buildApiUrl(ApiConfig.PATH_USER_TERM_GROUP);
            String url = baseUrl + query + "&_sign=" + sign;
            // 只记录不带参数的地址，避免token写入日志
            Logger.e(tag, "get device_group url=" + baseUrl);

            String result = NetUtil.decodeResponse(NetUtil.httpGet(url));
            Logger.e(tag, "get device_group data=" + result);

            String msg;
            if (result != null) {
                JSONObject jsonObject = new JSONObject(result);
                String code = JsonUtils.getString("code", jsonObject);
                if ("200".equals(code)) {
                    JSONArray array = JsonUtils.getJSONArray("data", jsonObject);
                    if (array != null) {
                        String groupJson = array.toString();
                        saveGroupJson(context, groupJson);
                        return;
                    } else {
                        msg = "登录后同步分组失败: array is null";
                    }
                } else {
                    msg = "登录后同步分组失败: code=" + code;
                }
                Logger.e(tag, msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String fileName() {
        return "local_device_group_save_filename_" + ApiConfig.getCurrentTermId();
    }

    /**
     * 从文件读取之前保存的分组信息
     */
    public static List<LocalGroup> loadGroups(Context context) {
        if (context == null) {
            return null;
        }
        try {
            String strJson = loadGroupJson(context);
            if (strJson != null) {
                JSONArray groupArray = new JSONArray(strJson);
                List<LocalGroup> localList = new ArrayList<>();

                for (int i = 0; i < groupArray.length(); i++) {
                    JSONObject groupData = groupArray.optJSONObject(i);
                    if (groupData == null) {
                        continue;
                    }
                    Iterator<String> it = groupData.keys();
                    // Only the first key of each object is read; any further keys in that object
                    // are ignored.
                    String groupName = it.next();
                    if(TextUtils.isEmpty(groupName)){
                        continue;
                    }
                    LocalGroup oneGroup = new LocalGroup(groupName);
                    JSONArray deviceIdArray = JsonUtils.getJSONArray(groupName, groupData);
                    if (deviceIdArray != null && deviceIdArray.length() > 0) {
                        List<String> deviceIdList = new ArrayList<>();
                        for (int j = 0; j < deviceIdArray.length(); j++) {
                            // optString also turns non-string entries into text, so a number 5
                            // becomes the id "5".
                            String deviceId = deviceIdArray.optString(j);
                            deviceIdList.add(deviceId);
                        }
                        oneGroup.devices = deviceIdList;
                    }
                    localList.add(oneGroup);
                }
                // 若不包含"未分组"，则加上
                String noGroupName = context.getString(R.string.no_group_device);
                boolean isHasNoGroup = false;
                for (int i = 0; i < localList.size(); i++) {
                    LocalGroup group = localList.get(i);
                    if (noGroupName.equals(group.name)) {
                        isHasNoGroup = true;
                        break;
                    }
                }
                if (!isHasNoGroup) {
                    LocalGroup noGroup = new LocalGroup(noGroupName);
                    localList.add(noGroup);
                }
                return localList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String loadGroupJson(Context context) {
        return NetUtil.readFile(context, fileName());
    }

    public static boolean saveGroupJson(Context context, String json) {
        Logger.e(tag, "save to file groupInfo=" + json);
        return NetUtil.saveFile(context, json, fileName());
    }

    /**
     * With a non-empty localList the result has one entry per local group, in that order. Each
     * entry is the DeviceGroup taken from deviceMap by name, or an empty new one; map groups whose
     * names are not in localList are left out. Otherwise the no-group entry comes first, followed
     * by the other map groups in HashMap iteration order. It is a single empty entry when
     * deviceMap lacks that name.
     */
    public static List<DeviceGroup> sortGroups(Context context, List<LocalGroup> localList, Map<String, DeviceGroup> deviceMap) {
        List<DeviceGroup> groupList = new ArrayList<>();
        if (localList != null && localList.size() > 0) {
            for (int i = 0; i < localList.size(); i++) {
                LocalGroup group = localList.get(i);
                Logger.e(tag, "sortGroup groupName=" + group.name);
                if (deviceMap != null && deviceMap.containsKey(group.name)) {
                    DeviceGroup g = deviceMap.get(group.name);
                    groupList.add(g);
                } else {
                    groupList.add(new DeviceGroup(group.name));
                }
            }
        } else {// 本地分组为空时，"未分组"放在最前
            String noGroupName = context.getString(R.string.no_group_device);
            if (deviceMap != null && deviceMap.containsKey(noGroupName)) {
                Iterator it = deviceMap.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    boolean isNoGroup = key.equals(noGroupName);
                    DeviceGroup g = deviceMap.get(key);
                    if (isNoGroup) {
                        // Inserting at index 0 puts the no-group entry first wherever the
                        // iteration reaches it.
                        groupList.add(0, g);
                    } else {
                        groupList.add(g);
                    }
                }
            } else {
                groupList.add(new DeviceGroup(noGroupName));
            }
        }
        return groupList;
    }

    /**
     * Callback for uploadGroups with one method per outcome: accepted reply, rejected reply with
     * the server's code and message, or no usable reply.
     */
    public interface SyncCallback {
        public void onSuccess();

        public void onError(String code, String msg);

        public void onFailure();
    }
}
