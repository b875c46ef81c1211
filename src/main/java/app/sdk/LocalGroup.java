/*
 * Holds a group name with its saved device ids and finds the group that holds a given id.
 */
package app.sdk;

import java.util.List;

/**
 * 本地保存的设备分组：组名与设备ID列表
 */
public class LocalGroup {
    public String name;
    public List<String> devices; // 设备ID列表

    public LocalGroup(String name) {
        this.name = name;
    }

    public boolean containsDevice(String deviceId) {
        if (devices == null) {
            return false;
        }
        return devices.contains(deviceId);
    }

    /**
     * Returns the first matching group's name in list order, or null when none matches or the list
     * is null or empty.
     */
    public static String findGroupName(List<LocalGroup> groupList, String deviceId) {
        if (groupList != null && groupList.size() > 0) {
            for (int i = 0; i < groupList.size(); i++) {
                LocalGroup g = groupList.get(i);
                if (g.containsDevice(deviceId)) {
                    return g.name;
                }
            }
        }
        return null;
    }
}
