/*
 * Builds the grouped device list for the current term from a locally saved JSON array of devices.
 * loadDevices reads that array and asks GroupStore.loadGroups for the saved group membership. It
 * files each parsed device into a DeviceGroup keyed by the name LocalGroup.findGroupName gives it.
 * GroupStore.sortGroups then turns that map into an ordered list, and GroupStore.refreshAll
 * updates each group before it is returned.
 */
package app.sdk;

import android.content.Context;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.DeviceGroup;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备列表的本地读取与保存
 */
public class DeviceListCache {
    private static final String tag = "c";

    /**
     * The name ends with ApiConfig.getCurrentTermId(), so each term has its own file, and saving
     * and loading reach the same data only under the same current term.
     */
    private static String fileName() {
        String str = ApiConfig.getCurrentTermId();
        return "my_devicelist_save_filename_" + str;
    }

    /**
     * Returns null, never an empty list, when no file can be read or when any step of parsing or
     * grouping throws; the exception is printed and swallowed.
     */
    public static List<DeviceGroup> loadDevices(Context context) {
        List<DeviceGroup> list = null;
        try {
            String str = readJson(context);
            if (str != null) {
                JSONArray array = new JSONArray(str);
                // 本地保存的分组信息
                List<LocalGroup> localList = GroupStore.loadGroups(context);
                Logger.e(tag, "localList size=" + (localList == null ? 0 : localList.size()));

                Map<String, DeviceGroup> deviceMap = new HashMap<String, DeviceGroup>();//key=groupName
                for (int i = 0; i < array.length(); i++) {
                    // An element that is not a JSON object makes this cast throw, which ends the
                    // whole load with null.
                    JSONObject json = (JSONObject) array.opt(i);
                    DeviceInfo device = DeviceInfo.fromJson(tag, json);
                    if (device != null) {
                        // 查找设备所在分组名，找不到则归入未分组
                        String groupName = LocalGroup.findGroupName(localList, device.deviceId);
                        if (groupName == null) {
                            // Devices that no saved group lists, which is every device when
                            // loadGroups returns null, go into the group named by the
                            // no_group_device string.
                            groupName = context.getString(R.string.no_group_device);
                        }
                        device.groupName = groupName;
                        Logger.e(tag, "device groupName=" + groupName);
                        if (deviceMap.containsKey(groupName)) {
                            DeviceGroup g = deviceMap.get(groupName);
                            g.addDevice(device);
                        } else {
                            DeviceGroup newOne = new DeviceGroup(groupName);
                            newOne.addDevice(device);
                            deviceMap.put(groupName, newOne);
                        }
                    }
                }
                List<DeviceGroup> groupList = GroupStore.sortGroups(context, localList, deviceMap);
                Logger.e(tag, "list size=" + (groupList != null ? groupList.size() : 0));

                GroupStore.refreshAll(groupList);
                return groupList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 保存设备列表到文件
     */
    public static boolean saveDevices(Context context, JSONArray dataList) {
        return NetUtil.saveFile(context, dataList.toString(), fileName());
    }

    public static String readJson(Context context) {
        return NetUtil.readFile(context, fileName());
    }
}
