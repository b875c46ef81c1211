/*
 * A named group of devices that caches how many are online and how many are checked, plus an
 * allChecked flag. The caches do not follow changes by themselves: after the list or a device's
 * checked flag changes, callers run updateOnlineCount, updateCheckedCount or updateCheckedState,
 * and the getters cap the cached counts at the current list size. The methods that touch checked
 * flags are synchronized on the group, while addDevice, setDevices, updateOnlineCount and the
 * sorts are not. Model comparisons go through DeviceInfo.isSameModel, which lets selection be
 * limited to devices of one model.
 */
package com.pelvevik.autorun.model;

import android.content.Context;

import com.pelvevik.autorun.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备分组
 */
public class DeviceGroup {
    public boolean allChecked = false;
    public List<DeviceInfo> devices; // 设备列表
    public String groupName;
    public String name;

    private int onlineCount; // 在线数量
    private int checkedCount; // 选中的数量

    /**
     * Creates the list on first use if it is null; a null device is ignored and duplicates are
     * kept.
     */
    public void addDevice(DeviceInfo info) {
        if (devices == null) {
            devices = new ArrayList<DeviceInfo>();
        }
        if (info != null) {
            devices.add(info);
        }
    }

    /**
     * When the list was null, clearFirst has no effect; with clearFirst false the new devices are
     * appended after the old ones.
     */
    public void setDevices(List<DeviceInfo> list, boolean clearFirst) {
        if (devices == null) {
            devices = new ArrayList<DeviceInfo>();
        } else if (clearFirst) { // 清空列表，重新添加
            devices.clear();
        }
        if (list != null) {
            devices.addAll(list);
        }
    }

    public DeviceGroup(String groupName) {
        this.groupName = groupName;
        this.onlineCount = 0;
        this.devices = new ArrayList<DeviceInfo>();
        this.allChecked = false;
    }

    /**
     * 所有的设备是否相同
     */
    public boolean isAllEqual() {
        // An empty list gives false; index 0 compares the first device with itself, so for models
        // A, A, B the loop returns false at index 2.
        if (devices.size() > 0) {
            DeviceInfo firstOne = devices.get(0);
            for (int i = 0; i < devices.size(); i++) {
                if (!devices.get(i).isSameModel(firstOne)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 恢复所有的设备为未选择的状态
     */
    public synchronized void clearChecked() {
        if (devices != null) {
            for (int i = 0; i < devices.size(); i++) {
                DeviceInfo info = devices.get(i);
                info.checked = false;
            }
        }
        // Resets the counter and flag together with the device flags so that getCheckedCount and
        // allChecked report no selection at once.
        checkedCount = 0;
        allChecked = false;
    }

    /**
     * 更新在线设备的总数
     */
    public void updateOnlineCount() {
        int count = 0;
        if (devices != null) {
            for (int i = 0; i < devices.size(); i++) {
                DeviceInfo info = devices.get(i);
                if (info.isOnline()) {
                    count++;
                }
            }
        }
        // Replaces the cached count; getOnlineCount reads this value until the next call.
        onlineCount = count;
    }

    /**
     * 更新分组选择的总数
     */
    public synchronized void updateCheckedCount() {
        int count = 0;
        if (devices != null) {
            for (int i = 0; i < devices.size(); i++) {
                DeviceInfo info = devices.get(i);
                if (info.checked) {
                    ++count;
                }
            }
        }
        checkedCount = count;
        // Three of three checked sets allChecked; an empty list gives count 0 and leaves it false.
        if (count > 0 && count == devices.size()) { // 如果所有选项都选择，则全选标识也选中
            allChecked = true;
        } else {
            allChecked = false;
        }
    }

    /**
     * 更新分组选项状态
     */
    public synchronized void updateCheckedState() {
        // The first checked device becomes the reference model, and matches counts every device of
        // that model, checked or not. With models A, A, B and both A devices checked, count and
        // matches are both 2, so allChecked becomes true; with no device checked count stays 0 and
        // allChecked is false.
        int count = 0;
        int matches = 0;
        DeviceInfo standard = null;
        if (devices != null) {
            for (int i = 0; i < devices.size(); i++) {
                DeviceInfo info = devices.get(i);
                if (info.checked) {
                    if (standard == null) {
                        standard = info;
                    }
                    ++count;
                }
            }
            for (int i = 0; i < devices.size(); i++) {
                DeviceInfo info = devices.get(i);
                if (info.isSameModel(standard)) {
                    matches++;
                }
            }
        }
        checkedCount = count;
        if (count > 0 && count == matches) { // 如果所有匹配的选项都选择，则全选标识也选中
            allChecked = true;
        } else {
            allChecked = false;
        }
    }

    public int getDeviceCount() {
        return devices != null ? devices.size() : 0;
    }

    public int getOnlineCount() {
        // Caps a stale cache: a cached 4 after the list shrank to 3 devices returns 3.
        if (onlineCount >= getDeviceCount()) {
            return getDeviceCount();
        }
        return onlineCount;
    }

    public int getCheckedCount() {
        if (checkedCount >= getDeviceCount()) {
            return getDeviceCount();
        }
        return checkedCount;
    }

    public boolean hasDevices() {
        return devices != null && devices.size() > 0;
    }

    /**
     * 判断该分组是否为[无设备组]
     */
    public boolean isNoGroup(Context ctx) {
        // Compares against a localized string resource, so the result follows the app's current
        // language; a null groupName gives false.
        String text = ctx.getString(R.string.no_group_device);
        if (text.equals(groupName)) {
            return true;
        } else {
            return false;
        }
    }

    public synchronized void selectAll() {
        for (int i = 0; i < devices.size(); i++) {
            DeviceInfo info = devices.get(i);
            info.checked = true;
        }
        checkedCount = devices.size();
        allChecked = true;
    }

    /**
     * 设置这些机型的状态(包括当前机型模板一致)
     * @param standard
     */
    public synchronized void checkMatching(DeviceInfo standard) {
        // Checks every device whose model matches standard and unchecks the rest; allChecked is
        // set true whatever the resulting count.
        int count = 0;
        if (devices != null) {
            for (int i = 0; i < devices.size(); i++) {
                DeviceInfo info = devices.get(i);
                if (info.isSameModel(standard)) {
                    info.checked = true;
                    ++count;
                } else {
                    info.checked = false;
                }
            }
        }
        checkedCount = count;
        allChecked = true;
    }

    /**
     * Hands the list and a sort-mode constant to DeviceInfo.sortDevices, which reorders it.
     */
    public void sortByNameAndDeviceId() {
        DeviceInfo.sortDevices(devices, DeviceGroup.SORT_BY_NAME_DEVICE_ID);
    }

    public void sortByName() {
        DeviceInfo.sortDevices(devices, DeviceGroup.SORT_BY_NAME);
    }

    private static final int SORT_BY_NAME = 2;
    private static final int SORT_BY_NAME_DEVICE_ID = 3;
}
