/*
 * Lets the user pick one of their devices, shown grouped under locally stored group names, and
 * returns it to the calling activity as a result. onCreate builds the views and starts
 * loadDevices, which fetches the device list on a background thread, drops invalid devices, groups
 * the rest by name and stages the ordered groups in tempGroupList. A MessageHandler built with
 * this activity as its callback brings MSG_SUCCESS or MSG_FAILURE back to handleMessage, which
 * copies the staged groups into the adapter's list and expands them. Child clicks keep at most one
 * device checked, tracked in selectedDevice, and the confirm button checks that device before
 * calling setResult and finish.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.DeviceListAdapter3;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.DeviceGroup;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.umeng.analytics.MobclickAgent;

import app.sdk.DeviceListCache;
import app.sdk.GroupStore;
import app.sdk.LocalGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectBackUpDeviceActivity extends BaseSwipeBackActivity implements View.OnClickListener,
        MessageCallback {

    private final String TAG = SelectBackUpDeviceActivity.class.getSimpleName();

    /**
     * Message codes posted by the loader thread and read in handleMessage; both are sent without
     * an obj.
     */
    private final int MSG_SUCCESS = 1;
    private final int MSG_FAILURE = 2;
    private TextView titleView, rightButton;
    private View headBackView;
    private CommonLoadAnimView loadView;
    private ExpandableListView groupListView;
    /**
     * The adapter reads groupList; the loader thread writes only tempGroupList, and handleMessage
     * copies it across, so the background thread never changes the list the adapter is showing.
     */
    private List<DeviceGroup> groupList, tempGroupList;
    private DeviceListAdapter3 adapter;
    private Handler handler = new MessageHandler(this);
    /**
     * Guards against overlapping loads, for example a retry tap while a fetch is running. It is
     * set before the thread starts and cleared in the thread's finally block.
     */
    private boolean loading = false;

    /**
     * The only checked device, or null when none is checked; the click listener keeps its checked
     * flag in step with this field.
     */
    private DeviceInfo selectedDevice = null;

    /**
     * The fetch and parsing run on a new thread. Each outcome reaches the UI only as a handler
     * message, so this method returns right after starting the thread.
     */
    private void loadDevices() {
        if (loading) {
            Logger.log(TAG, "has a running Thread loading");
            return;
        }
        loading = true;
        showLoading();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    loading = true;
                    String data = ApiClient.getMyDeviceList();
                    Logger.log(TAG, "devices data=" + data);
                    if (data != null) {
                        JSONObject json = new JSONObject(data);
                        String code = json.getString("code");
                        if ("200".equals(code)) {
                            JSONArray jsonList = json.getJSONArray("data");
                            // The whole raw array is cached before any filtering, so the cache
                            // also keeps devices that are skipped below.
                            DeviceListCache.saveDevices(getApplicationContext(), jsonList);
                            List<LocalGroup> localList = GroupStore.loadGroups(getApplicationContext());
                            Logger.log(TAG, "localList size=" + (localList == null ? 0 : localList.size()));
                            Map<String, DeviceGroup> map = new HashMap<String, DeviceGroup>();
                            for (int i = 0; i < jsonList.length(); i++) {
                                JSONObject jsonObj = (JSONObject) jsonList.opt(i);
                                DeviceInfo device = DeviceInfo.fromJson(TAG, jsonObj);
                                // Null devices, and devices rejected by either validity check, are
                                // left out of every group.
                                if (device == null || device.isInvalid() || !device.isValid()) {
                                    continue;
                                }
                                String groupName = LocalGroup.findGroupName(localList,
                                        device.deviceId);
                                // A device with no local group goes into one shared group named by
                                // the no_group_device string.
                                if (groupName == null) {
                                    groupName = getString(R.string.no_group_device);
                                }
                                device.groupName = groupName;
                                Logger.log(TAG, "device groupName=" + groupName);
                                // The map collects devices by group name; for example, two devices
                                // in "Home" and one with no group give two entries, one holding
                                // two devices and one holding one.
                                if (map.containsKey(groupName)) {
                                    map.get(groupName).addDevice(device);
                                } else {
                                    DeviceGroup group = new DeviceGroup(groupName);
                                    group.addDevice(device);
                                    map.put(groupName, group);
                                }
                            }
                            // sortGroups decides the group order, using the stored local groups; a
                            // null result is treated as empty at the check below.
                            List<DeviceGroup> list = GroupStore.sortGroups(
                                    getApplicationContext(), localList, map);
                            Logger.log(TAG, "list size=" + (list == null ? 0 : list.size()));
                            // The same staged list is reused across loads and cleared first, so
                            // groups from an earlier load never carry over.
                            if (tempGroupList == null) {
                                tempGroupList = new ArrayList<DeviceGroup>();
                            } else {
                                tempGroupList.clear();
                            }
                            if (list != null) {
                                tempGroupList.addAll(list);
                            }
                            Logger.log(TAG, "tmpGroupList size=" + tempGroupList.size());
                            GroupStore.refreshAll(tempGroupList);

                            // A load that succeeds but yields no groups is reported as a failure,
                            // so the user sees the failure view with its retry.
                            if (tempGroupList.size() > 0) {
                                handler.sendEmptyMessage(MSG_SUCCESS);
                            } else {
                                handler.sendEmptyMessage(MSG_FAILURE);
                            }
                        } else {
                            // Any code other than "200" is a failure; the code is also passed to
                            // promptLogin.
                            handler.sendEmptyMessage(MSG_FAILURE);
                            UserInfo.promptLogin(SelectBackUpDeviceActivity.this, code);
                        }
                    } else {
                        handler.sendEmptyMessage(MSG_FAILURE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse errors, such as a missing "code" or "data" key, end up here as an
                    // ordinary failure.
                    handler.sendEmptyMessage(MSG_FAILURE);
                } finally {
                    loading = false;
                }
            }
        }).start();
    }

    /**
     * Sets up the title bar. The right-hand button acts as the confirm button and is routed to
     * onClick along with the back view.
     */
    private void initHead() {
        try {
            titleView = (TextView) findViewById(R.id.head_title);
            headBackView = findViewById(R.id.head_back);
            rightButton = (TextView) findViewById(R.id.head_button);

            titleView.setText(R.string.select_backup_device);

            headBackView.setOnClickListener(this);
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setText(R.string.dlg_confirm);
            rightButton.setTextColor(getResources().getColor(
                    R.color.main_fuzhu_top_head_right_button_text_color));
            rightButton.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        try {
            initHead();
            groupListView = (ExpandableListView) findViewById(R.id.groupList);
            loadView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
            // Retry simply runs loadDevices again; the loading flag stops this from starting a
            // second thread.
            loadView.setRetryListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    loadDevices();
                }
            });

            // Single-choice toggle: tapping the checked device unchecks it and clears the
            // selection, while tapping another device unchecks the previous one first. For
            // example, with A checked, tapping B leaves only B checked, and tapping B again leaves
            // nothing checked.
            groupListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                        int childPosition, long id) {
                    DeviceGroup group = adapter.getGroupAt(groupPosition);
                    DeviceInfo device = adapter.getChildOf(group, childPosition);
                    if (device != null) {
                        if (device.checked) {
                            device.checked = false;
                            selectedDevice = null;
                        } else {
                            if (selectedDevice != null) {
                                selectedDevice.checked = false;
                            }

                            device.checked = true;
                            selectedDevice = device;
                        }
                        refreshAdapter();
                    }
                    // Returning true consumes the click, so the list does not run its own default
                    // child-click handling.
                    return true;
                }
            });

            // The adapter keeps this instance; handleMessage later changes it in place with clear
            // and addAll rather than replacing it.
            groupList = new ArrayList<DeviceGroup>();
            adapter = new DeviceListAdapter3(getApplicationContext(), groupList);

            groupListView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the picker for a result, which arrives in the caller's onActivityResult with this
     * requestCode. A null activity is ignored.
     */
    public static void start(Activity activity, int requestCode) {
        if (activity != null) {
            Intent intent = new Intent(activity, SelectBackUpDeviceActivity.class);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    private void showLoading() {
        if (loadView != null) {
            loadView.showLoading();
        }
    }

    private void hideLoading() {
        if (loadView != null) {
            loadView.stopLoading();
        }
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Messages that arrive after the activity has finished are dropped, so they never
            // touch views that are gone.
            if (NetUtil.isActivityFinished(this)) {
                return;
            }
            hideLoading();
            switch (msg.what) {
                case MSG_SUCCESS:
                    if (tempGroupList != null) {
                        // The old DeviceInfo objects are replaced, so a previous selection would
                        // point at a device no longer in the list.
                        selectedDevice = null;
                        groupList.clear();
                        groupList.addAll(tempGroupList);
                    }
                    adapter.notifyDataSetChanged();
                    if (groupList.size() <= 0) {
                        loadView.showDefaultEmpty();
                    }
                    // The bound adds the adapter's header count to the group count so that every
                    // row position, including any header rows, gets expanded.
                    for (int i = 0; i < groupList.size() + adapter.getHeaderCount(); i++) {
                        groupListView.expandGroup(i);
                    }
                    break;
                case MSG_FAILURE:
                    Toast toast = null;
                    // loadDevices only sends empty messages, so here the toast always shows the
                    // generic load_data_fail text.
                    if (msg.obj == null) {
                        toast = Toast.makeText(getApplicationContext(), R.string.load_data_fail,
                                Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(getApplicationContext(), (String) msg.obj,
                                Toast.LENGTH_SHORT);
                    }
                    toast.show();
                    loadView.showFailView();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.head_back:
                    finish();
                    break;
                case R.id.head_button: {

                    // Checks run in this order: a device must be selected, online and idle, and
                    // each failing check shows its own toast and keeps the activity open.
                    if (selectedDevice == null) {
                        Toast.makeText(getApplicationContext(), R.string.please_select_device, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (selectedDevice != null && selectedDevice.isOffline()) {
                        Toast.makeText(getApplicationContext(), R.string.device_is_offline, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (selectedDevice != null && !selectedDevice.isIdle()) {
                        Toast.makeText(getApplicationContext(), R.string.device_is_chulizhong, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent();
                    // The chosen DeviceInfo is put under the "data" key with RESULT_OK for the
                    // caller to read.
                    intent.putExtra("data", selectedDevice);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_backup_device);
        // initView must come first, so that loadView exists when loadDevices calls showLoading.
        initView();
        loadDevices();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause and onResume report to MobclickAgent in matching pairs.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

}
