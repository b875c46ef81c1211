/*
 * Lists backup images in two tabs, personal and shared, and lets the user create, rename, delete,
 * recreate and apply them to a device. Every server call runs on its own worker thread through
 * ApiClient.backupDevice, parses the JSON reply and sends a MSG_* message to messageHandler, whose
 * cases in handleMessage update dialogs, toasts and lists. A list load fills personBackupList and
 * sysBackupList, and refreshAdapters copies them into the visible lists the adapters were built
 * over. After each load, either a 30 s full reload (while a personal task is syncing) or a 30 s
 * state poll of creating tasks is kept scheduled, and onDestroy drops both.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.BackupListAdapter;
import com.pelvevik.autorun.adapter.ShareBackupAdapter;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.model.TaskInfo;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackUpDeviceSystemActivity extends BaseSwipeBackActivity implements MessageCallback {
    /**
     * Intent extra keys written by startWithDevice and read back in readIntentExtras; start() sets
     * neither, which leaves deviceId empty.
     */
    private static final String EXTRA_DEVICE_ID = "device_id";

    private static final String EXTRA_DEVICE_NAME = "device_name";

    private TextView headTitle;

    private View headBackButton;

    /**
     * Quota text in the list header; refreshAdapters only writes it when totalSize is greater than
     * zero.
     */
    private TextView spaceText;

    /**
     * Shared by loadBackupList and refreshTaskStates, so while either one is running, a new call
     * to either returns without doing anything. It is set before the worker thread starts and
     * cleared in its finally block.
     */
    private boolean loading = false;

    private TextView headRightButton;

    private View listLayout;

    /**
     * Adapter for the personal tab, built over visiblePersonList, which refreshAdapters refills in
     * place and then notifies this adapter.
     */
    private BackupListAdapter personAdapter;

    /**
     * Target device passed by startWithDevice. While it is empty, creating or using a backup first
     * opens SelectBackUpDeviceActivity, and the chosen device comes back through onActivityResult.
     */
    private String deviceId;

    private String deviceName;

    /**
     * Tab whose adapter is on the list: 1 is personal, any other value is shared. Starting at -1
     * means the first switchTab(1) in initViews always sets an adapter instead of taking the "no
     * change" branch.
     */
    private int currentTab = -1;

    /**
     * The one progress dialog shown by whichever create, delete, rename, recreate or use call is
     * running; each matching result case in handleMessage dismisses it and sets the field back to
     * null.
     */
    private AlertDialog progressDialog;

    /**
     * Quota values shown in the header as used/total; the text is skipped while totalSize is not
     * above zero.
     */
    private long totalSize;

    private long usedSize = 0L;

    /**
     * Loading and failure overlay; its retry button calls loadBackupList(true, false), so a retry
     * shows the animation and may toast about missing network.
     */
    private CommonLoadAnimView loadAnimView;

    private View addBackupLayout;

    private ListView listView;

    /**
     * Header added to listView before any adapter is set; it holds the quota line, the add-backup
     * button and both tab buttons.
     */
    private View listHeaderView;

    private ImageView vipImage;

    // 当前待使用的设备备份

    private TaskInfo pendingItem = null;

    /**
     * Adapter for the shared (sys) tab, backed by visibleSysList; it only offers a use action.
     */
    private ShareBackupAdapter sysAdapter;

    // 个人备份列表
    private List<TaskInfo> visiblePersonList;

    // 个人备份列表
    private List<TaskInfo> personBackupList;

    // 系统备份列表
    private List<TaskInfo> visibleSysList;

    // 系统备份列表
    private List<TaskInfo> sysBackupList;

    private ProgressBar spaceProgressBar;

    /**
     * Tab buttons; their selected state mirrors currentTab, and their click listeners only call
     * switchTab when the tapped tab was not already selected.
     */
    private View personTab;
    private View systemTab;
    
    // ================================================
    // 处理器消息ID定义 & 处理器
    // ================================================
    
    private final String TAG = BackUpDeviceSystemActivity.class.getSimpleName();
    
    // 加载成功
    private final int MSG_LOAD_SUCCESS = 1;
    
    // 加载失败
    private final int MSG_LOAD_FAIL = 2;
    
    // 创建成功
    private final int MSG_CREATE_SUCCESS = 3;
    
    // 创建失败
    private final int MSG_CREATE_FAIL = 4;
    
    // 刷新任务状态
    private final int MSG_REFRESH_TASK_STATE = 5;
    
    // 删除成功
    private final int MSG_DELETE_SUCCESS = 6;
    
    // 删除失败
    private final int MSG_DELETE_FAIL = 7;
    
    // 使用成功
    private final int MSG_USE_SUCCESS = 8;
    
    // 使用失败
    private final int MSG_USE_FAIL = 9;
    
    // 重新创建成功
    private final int MSG_RECREATE_SUCCESS = 10;
    
    // 重新创建失败
    private final int MSG_RECREATE_FAIL = 11;
    
    // 修改成功
    private final int MSG_MODIFY_SUCCESS = 12;
    
    // 修改失败
    private final int MSG_MODIFY_FAIL = 13;
    
    // 刷新任务状态OK
    private final int MSG_TASK_STATE_DONE = 14;
    
    // 刷新任务状态失败
    private final int MSG_TASK_STATE_FAIL = 15;

    // 删除失败,因为备份镜像被占用了
    private final int MSG_DELETE_IN_USE = 16;
    
    // 自动刷新设备配额使用情况和镜像列表
    private final int MSG_AUTO_RELOAD_LIST = 17;
    
    
    // 定时刷新间隔(ms): 30s
    private final int REFRESH_INTERVAL_MS = 30 * 1000;

    // 选择设备后创建备份
    private final int REQUEST_CREATE = 1001;

    // 选择设备后使用备份
    private final int REQUEST_USE = 1002;

    // 处理器
    private MessageHandler messageHandler = new MessageHandler(this);

    /**
     * 创建备份
     * @param tid
     * @param nfsName
     */
    private void createBackup(final String tid, final String nfsName) {
        // 网络可用
        if (NetUtil.isNetworkAvailable(getApplicationContext())) {
            // Shown before the thread starts and dismissed by the MSG_CREATE_SUCCESS or
            // MSG_CREATE_FAIL case, whichever the thread sends.
            progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
            
            // The request runs off the calling thread; each path through run() ends by sending a
            // MSG_CREATE_* message.
            new Thread() {
                public void run() {
                    String data = "";
                    try {
                        JSONObject json = new JSONObject();
                        
                        // 设备标识
                        json.put("tid", tid);
                        
                        // 镜像名称
                        json.put("nfs_name", nfsName);

                        String parmStr = json.toString();

                        Logger.log(TAG,"parmStr=" + parmStr);
                        
                        // Request body is {"tid": device id, "nfs_name": chosen name}, sent with
                        // the action backup_img.
                        data = ApiClient.backupDevice("backup_img", parmStr);
                        
                        Logger.log(TAG, "add backup data:" + data);
    
                        // An empty reply skips parsing and falls through to the bare
                        // MSG_CREATE_FAIL at the end, which shows the generic
                        // create_device_backup_fail text.
                        if (!TextUtils.isEmpty(data)) {
                            JSONObject jb = new JSONObject(data);
                            
                            String errCode = JsonUtils.getString("code", jb);
                            
                            // The code field is compared as the string "200". For example
                            // {"code":"200"} sends MSG_CREATE_SUCCESS, while
                            // {"code":"500","msg":"x"} sends MSG_CREATE_FAIL carrying "x" for the
                            // toast.
                            if ("200".equals(errCode)) {
                                messageHandler.sendEmptyMessage(MSG_CREATE_SUCCESS);
                                return;
                            }
                            else {
                                Message msg = messageHandler.obtainMessage();
                                msg.what = MSG_CREATE_FAIL;
                                msg.obj = JsonUtils.getString("msg", jb);
                                messageHandler.sendMessage(msg);
                                
                                //提示登录
                                UserInfo.promptLogin(BackUpDeviceSystemActivity.this, errCode);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached on an empty reply or on any exception, including a JSON parse error;
                    // no text is attached, so the fallback string is toasted.
                    messageHandler.sendEmptyMessage(MSG_CREATE_FAIL);
                }
            }.start();
        } 
        else {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * 删除备份
     * @param task
     */
    private void deleteBackup(final TaskInfo task) {
        // 网络可用
        if (NetUtil.isNetworkAvailable(getApplicationContext())) {
            progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
            
            new Thread() {
                public void run() {
                    String data = "";
                    try {
                        JSONObject json = new JSONObject();

                        // 任务ID
                        json.put("task_id", task.taskId);

                        String parmStr = json.toString();

                        Logger.log(TAG,"parmStr=" + parmStr);

                        // Body {"task_id": id}, action del_mirror.
                        data = ApiClient.backupDevice("del_mirror", parmStr);

                    	Logger.log(TAG, "delete backup data:" + data);
    
                        if (!TextUtils.isEmpty(data)) {
                            JSONObject jb = new JSONObject(data);
                            
                            String errCode = JsonUtils.getString("code", jb);
                            
                            if ("200".equals(errCode)) {
                                // Success is reported 10 000 ms later, so the progress dialog
                                // stays up for 10 s before MSG_DELETE_SUCCESS toasts and reloads
                                // the list.
                                messageHandler.sendEmptyMessageDelayed(MSG_DELETE_SUCCESS, 10000);
                                return;
                            }
                            else if("2049".equals(errCode)){
                                messageHandler.sendEmptyMessage(MSG_DELETE_IN_USE);
                                return;
                            }
                            else {
                                Message msg = messageHandler.obtainMessage();
                                msg.what = MSG_DELETE_FAIL;
                                msg.obj = JsonUtils.getString("msg", jb);
                                messageHandler.sendMessage(msg);
                                
                                //提示登录
                                UserInfo.promptLogin(BackUpDeviceSystemActivity.this, errCode);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Empty reply or exception: the generic delete_device_backup_fail toast.
                    messageHandler.sendEmptyMessage(MSG_DELETE_FAIL);
                }
            }.start();
        } 
        else {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * 编辑镜像名
     * 
     * @param task
     * @param newName
     */
    private void renameBackup(final TaskInfo task, final String newName) {
        // 网络可用
        if (NetUtil.isNetworkAvailable(getApplicationContext())) {
            progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);

            new Thread() {
                public void run() {
                    String data = "";
                    try {
                        JSONObject json = new JSONObject();

                        // 任务ID
                        json.put("task_id", task.taskId);

                        // 镜像名称
                        json.put("nfs_name", newName);

                        String parmStr = json.toString();

                        Logger.log(TAG,"parmStr=" + parmStr);

                        // Body carries task_id and the new nfs_name, action rename_mirror;
                        // MSG_MODIFY_SUCCESS reloads the list so the new name appears.
                        data = ApiClient.backupDevice("rename_mirror", parmStr);
                        
                        Logger.log(TAG, "edit backup data:" + data);

                        if (!TextUtils.isEmpty(data)) {
                            JSONObject jb = new JSONObject(data);

                            String errCode = JsonUtils.getString("code", jb);

                            if ("200".equals(errCode)) {
                                messageHandler.sendEmptyMessage(MSG_MODIFY_SUCCESS);
                                return;
                            }
                            else {
                                Message msg = messageHandler.obtainMessage();
                                msg.what = MSG_MODIFY_FAIL;
                                msg.obj = JsonUtils.getString("msg", jb);
                                messageHandler.sendMessage(msg);
                                
                                //提示登录
                                UserInfo.promptLogin(BackUpDeviceSystemActivity.this, errCode);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Empty reply or exception: the generic modify_fail toast.
                    messageHandler.sendEmptyMessage(MSG_MODIFY_FAIL);
                }
            }.start();
        } 
        else {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 收集需要查询创建中状态的任务ID
     */
    private JSONArray collectCreatingTaskIds() {
        // 需要查询创建中状态的设备备份镜像
        JSONArray taskIds = null;

        // 个人备份列表
        if (visiblePersonList != null) {
            // Only visiblePersonList is scanned, so shared backups never enter the state poll. The
            // array is created lazily, so the method returns null rather than an empty array when
            // no task is creating, and callers test for null. Example: three personal tasks where
            // the second and third are creating give [id2, id3].
            for (int i = 0; i < visiblePersonList.size(); i++) {
                TaskInfo task = visiblePersonList.get(i);
                // A task is collected when isCreating() returns true.
                if (task.isCreating()) {
                    if (taskIds == null) {
                        taskIds = new JSONArray();
                    }
                    taskIds.put(task.taskId);
                }
            }
        }

        return taskIds;
    }

    /**
     * 加载个人备份列表
     */
    private void loadBackupList(final boolean showAnim, final boolean isAutoRefresh) {
        // showAnim decides whether the loading overlay appears; isAutoRefresh only suppresses the
        // no-network toast, so timer-driven reloads fail without a toast.
        Logger.log(TAG, "showAnim=" + showAnim + ", isAutoRefresh=" + isAutoRefresh);

        // 数据加载中
        if (loading) {
            Logger.log(TAG, "has another loading");
            return;
        }

        // 网络可用
        if (NetUtil.isNetworkAvailable(getApplicationContext())) {
            if (showAnim) {
                showLoadingAnim();
            }

            loading = true;
            new Thread() {
                public void run() {
                    String data = "";

                    try {

                        // Action mirrorList with an empty body; the reply's data object holds two
                        // arrays, person and sys.
                        data = ApiClient.backupDevice("mirrorList", "");
                        
                        Logger.log(TAG, "get mirror list data:" + data);

                        if (!TextUtils.isEmpty(data)) {
                            JSONObject rootJson = new JSONObject(data);

                            String errCode = JsonUtils.getString("code", rootJson);

                            if ("200".equals(errCode)) {

                                JSONObject dataJson = JsonUtils.getJSONObject("data", rootJson);

                                JSONArray personJsonArray = JsonUtils.getJSONArray("person", dataJson);

                                // The backing lists are reused and refilled on this worker thread;
                                // the adapters only see the new entries after refreshAdapters
                                // copies them on MSG_LOAD_SUCCESS.
                                if (personBackupList != null) {
                                    personBackupList.clear();
                                } else {
                                    personBackupList = new ArrayList<TaskInfo>();
                                }

                                // A missing person array leaves the list empty instead of failing
                                // the load, and entries for which TaskInfo.fromJson returns null
                                // are dropped.
                                if (personJsonArray != null) {
                                    for (int i = 0; i < personJsonArray.length(); i++) {
                                        // An element that is not a JSON object makes this cast
                                        // throw, and the catch below turns that into
                                        // MSG_LOAD_FAIL; by then personBackupList has already been
                                        // cleared.
                                        JSONObject personJson = (JSONObject) personJsonArray.opt(i);

                                        TaskInfo person = TaskInfo.fromJson(
                                                TAG, personJson);
                                        if (person != null) {
                                            personBackupList.add(person);
                                        }
                                    }
                                }

                                // The shared list is built the same way from the sys array.
                                JSONArray sysJsonArray = JsonUtils.getJSONArray("sys", dataJson);

                                if (sysBackupList != null) {
                                    sysBackupList.clear();
                                } else {
                                    sysBackupList = new ArrayList<TaskInfo>();
                                }

                                if (sysJsonArray != null) {
                                    for (int i = 0; i < sysJsonArray.length(); i++) {
                                        JSONObject sysJson = (JSONObject) sysJsonArray.opt(i);

                                        TaskInfo sys = TaskInfo.fromJson(
                                                TAG, sysJson);
                                        if (sys != null) {
                                            sysBackupList.add(sys);
                                        }
                                    }
                                }

                                messageHandler.sendEmptyMessage(MSG_LOAD_SUCCESS);
                                return;
                            }

                            else {
                                Message msg = messageHandler.obtainMessage();
                                msg.what = MSG_LOAD_FAIL;
                                msg.obj = JsonUtils.getString("msg", rootJson);
                                messageHandler.sendMessage(msg);
                                
                              //提示登录
                                UserInfo.promptLogin(BackUpDeviceSystemActivity.this, errCode);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions and empty replies end up here; finally resets loading, then
                        // the plain MSG_LOAD_FAIL below shows the fail view without a server
                        // message.
                        e.printStackTrace();
                    } finally {
                        loading = false;
                    }

                    messageHandler.sendEmptyMessage(MSG_LOAD_FAIL);
                }
            }.start();
        } 
        else {
            // Without network no thread starts and loading is left as it is; MSG_LOAD_FAIL is
            // still sent, so the fail view with its retry button replaces the list.
            if (!isAutoRefresh) {
                Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT)
                        .show();
            }

            messageHandler.sendEmptyMessage(MSG_LOAD_FAIL);
        }
    }

    /**
     * 是否有待完成的任务
     * @return
     */
    private boolean hasPendingTasks() {
        // True as soon as one personal task reports isSyncing(). A true result keeps the 30 s
        // full-list reload running.
        if (visiblePersonList != null) {
            for (int i = 0; i < visiblePersonList.size(); i++) {
                TaskInfo task = visiblePersonList.get(i);
                
                if (task.isSyncing()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Takes the target device from the launch intent; the name is read only when the id extra is
     * present, and both fields stay null when it is absent.
     */
    private void readIntentExtras() {
        try {
            Intent i = getIntent();
            if (i.hasExtra(EXTRA_DEVICE_ID)) {
                deviceId = i.getStringExtra(EXTRA_DEVICE_ID);
                deviceName = i.getStringExtra(EXTRA_DEVICE_NAME);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the list header and wires its tab buttons and add button; it must run after listView
     * is found, because the header is inflated against listView and added to it.
     */
    private void initListHeader() {
        try {
            // Inflating with listView as parent but attachToRoot false gives the header ListView
            // layout params without attaching it; addHeaderView below attaches it.
            listHeaderView = LayoutInflater.from(getApplicationContext()).inflate(
                    R.layout.listview_head_device_backup, listView, false);

            spaceText = (TextView) listHeaderView.findViewById(R.id.tv_space2);

            spaceProgressBar = (ProgressBar) listHeaderView.findViewById(R.id.progressBar);

            vipImage = (ImageView)listHeaderView.findViewById(R.id.iv_openVip);

            addBackupLayout = listHeaderView.findViewById(R.id.ll_add_backup);

            // 监听数据切换
            personTab = (TextView) listHeaderView
                    .findViewById(R.id.tv_menu1);

            systemTab = (TextView) listHeaderView
                    .findViewById(R.id.tv_menu2);


            // Personal tab starts selected to match the switchTab(1) call at the end of initViews.
            personTab.setSelected(true);
            systemTab.setSelected(false);


            personTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!personTab.isSelected()) {
                        personTab.setSelected(true);
                        systemTab.setSelected(false);

                        // 1 selects the personal adapter; switchTab treats any other value, here
                        // 2, as the shared tab.
                        switchTab(1);
                    }

                }
            });

            systemTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!systemTab.isSelected()) {
                        personTab.setSelected(false);
                        systemTab.setSelected(true);
                        switchTab(2);
                    }
                }
            });


            // 备份刷机
            addBackupLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no device from the intent the user picks one first; REQUEST_CREATE
                    // makes onActivityResult open showCreateDialog for that device.
                    if(isDeviceIdEmpty()) {
                        SelectBackUpDeviceActivity.start(BackUpDeviceSystemActivity.this, REQUEST_CREATE);
                    }
                    else {
                        showCreateDialog(deviceId, deviceName);
                    }
                }
            });

            // Added before switchTab sets the first adapter; on older platform versions ListView
            // rejects addHeaderView after setAdapter.
            listView.addHeaderView(listHeaderView);
        }
        catch(Exception e) {
            e.printStackTrace();
        }        
    }

    /**
     * Sets up the title bar: back finishes the activity and the right button opens
     * BackUpRecoveryRecordActivity.
     */
    private void initTitleBar() {
        try {
            headTitle = (TextView) findViewById(R.id.head_title);
            headBackButton = findViewById(R.id.head_back);
            headRightButton = (TextView) findViewById(R.id.head_button);

            headTitle.setText(R.string.backup_system);

            headRightButton.setVisibility(View.VISIBLE);
            headRightButton.setText(R.string.recover_record);
            headRightButton.setTextColor(getResources().getColor(
                    R.color.main_fuzhu_top_head_right_button_text_color));

            headBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            headRightButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 备份恢复记录
                    BackUpRecoveryRecordActivity.start(BackUpDeviceSystemActivity.this);
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Order matters: title bar, then listView and the overlay, then the header (which needs
     * listView), then both adapters, and only then switchTab(1), which needs personAdapter. An
     * exception is printed and leaves the later steps undone.
     */
    private void initViews() {
        initTitleBar();
        
        try {
            listLayout = findViewById(R.id.listLay);
    
            // 备份列表
            listView = (ListView) findViewById(R.id.listView);
    
            loadAnimView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
    
            loadAnimView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadBackupList(true, false);
                }
            });

            initListHeader();

            // visiblePersonList is only assigned here, so it stays the same list object the
            // adapter was given.
            visiblePersonList = new ArrayList<TaskInfo>();
            personAdapter = new BackupListAdapter(getApplicationContext(), visiblePersonList);
            
            //设置操作监听器
            personAdapter.setOnBackupActionListener(new BackupListAdapter.OnBackupActionListener() {
    
                @Override
                public void onUse(View view, final TaskInfo task) {
                    // Disabled personal backups cannot be restored. The shared list's onUse below
                    // has no such check.
                    if(task.isDisabled()) {
                        Toast.makeText(
                                getApplicationContext(),
                                R.string.backup_not_operate_because_disable, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    
                    // Remembers the task so onActivityResult can apply it to the device picked
                    // under REQUEST_USE.
                    if(isDeviceIdEmpty()) {
                        pendingItem = task;
                        SelectBackUpDeviceActivity.start(BackUpDeviceSystemActivity.this, REQUEST_USE);
                    }
                    else {
                        showUseDialog(task, deviceId);
                    }
                }
    
                @Override
                public void onRecreate(View view, final TaskInfo task) {
                    // Goes straight to recreateBackup, with neither the disabled check nor a
                    // confirmation dialog.
                    recreateBackup(task);
                }
    
                @Override
                public void onEdit(View view, final TaskInfo task) {
                    if(task.isDisabled()) {
                        Toast.makeText(
                                getApplicationContext(),
                                R.string.backup_not_operate_because_disable, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    
                    // Input is prefilled with the current name; an empty entry toasts and keeps
                    // the dialog open, otherwise the dialog closes and renameBackup runs.
                    DialogUtils.showInputDialog(BackUpDeviceSystemActivity.this, R.string.please_input_backup_name, task.nfsName,
                        new DialogUtils.InputDialogListener() {
                            
                            @Override
                            public void onCancel(View view, AlertDialog dialog) {
                                DialogUtils.dismissDialog(dialog);
                            }
    
                            @Override
                            public void onConfirm(View view, AlertDialog dialog, String newName) {
                                if (TextUtils.isEmpty(newName)) {
                                    Toast.makeText(getApplicationContext(), R.string.please_input_backup_name, Toast.LENGTH_SHORT).show();
                                } else {
                                    DialogUtils.dismissDialog(dialog);
                                    renameBackup(task, newName);
                                }
                            }
                        });
                }
    
                @Override
                public void onDelete(View view, final TaskInfo task) {
                    // Deletion only starts after the user confirms in this dialog.
                    DialogUtils.showConfirmDialog(BackUpDeviceSystemActivity.this,
                            R.string.delete_device_backup, new DialogUtils.DialogCallback() {
                                @Override
                                public void onCancel(View view, AlertDialog dialog) {
                                    DialogUtils.dismissDialog(dialog);
                                }
    
                                @Override
                                public void onConfirm(View view, AlertDialog dialog) {
                                    DialogUtils.dismissDialog(dialog);
                                    deleteBackup(task);
                                }
                            });
                }
            });

            // The shared list mirrors the personal setup but with ShareBackupAdapter and a single
            // use action.
            visibleSysList =  new ArrayList<TaskInfo>();
            sysAdapter = new ShareBackupAdapter(getApplicationContext(), visibleSysList);
            sysAdapter.setClickListener(new ShareBackupAdapter.ShareClickListener() {

                @Override
                public void onUseClick(View view, TaskInfo task) {
                	if(isDeviceIdEmpty()) {
                        pendingItem = task;
                        SelectBackUpDeviceActivity.start(BackUpDeviceSystemActivity.this, REQUEST_USE);
                    }
                    else {
                        showUseDialog(task, deviceId);
                    }
                }
            });

            // Puts personAdapter on listView; currentTab is still -1 here, so the switch always
            // happens.
            switchTab(1);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True for a null or "" deviceId; decides between asking for a device and acting on the device
     * from the intent.
     */
    private boolean isDeviceIdEmpty() {
        if(TextUtils.isEmpty(deviceId)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * 重新创建镜像
     * @param task
     */
    private void recreateBackup(final TaskInfo task) {
        // 网络可用
        if (NetUtil.isNetworkAvailable(getApplicationContext())) {
            progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
            
            new Thread() {
                public void run() {
                    String data = "";
                    try {
                        JSONObject json = new JSONObject();
                        
                        // 任务id
                        json.put("task_id", task.taskId);

                        String parmStr = json.toString();

                        Logger.log(TAG,"parmStr=" + parmStr);
                        
                        // Body {"task_id": id}, action re_backup_img; success toasts and reloads
                        // the list, a non-200 code toasts the server's msg.
                        data = ApiClient.backupDevice("re_backup_img", parmStr);
                        
                        Logger.log(TAG, "re_backup_img backup data:" + data);

                        if (!TextUtils.isEmpty(data)) {
                            JSONObject jb = new JSONObject(data);
                            
                            String errCode = JsonUtils.getString("code", jb);
                            
                            if ("200".equals(errCode)) {
                                messageHandler.sendEmptyMessage(MSG_RECREATE_SUCCESS);
                                return;
                            }
                            else {
                                Message msg = messageHandler.obtainMessage();
                                msg.what = MSG_RECREATE_FAIL;
                                msg.obj = JsonUtils.getString("msg", jb);
                                messageHandler.sendMessage(msg);
                                
                              //提示登录
                                UserInfo.promptLogin(BackUpDeviceSystemActivity.this, errCode);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    messageHandler.sendEmptyMessage(MSG_RECREATE_FAIL);
                }
            }.start();
        } 
        else {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * 刷新列表布局
     */
    private void refreshListLayout() {
        // Posts a relayout and redraw of listLayout onto messageHandler's queue, so it runs after
        // any messages already due there.
        try {
            if (messageHandler != null) {
                messageHandler.post(new Runnable() {
    
                    @Override
                    public void run() {
                        if (listLayout != null) {
                            listLayout.requestLayout();
                            listLayout.forceLayout();
                            listLayout.invalidate();
                        }
                    }
                });
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 刷新任务状态
     */
    private void refreshTaskStates(final boolean showAnim, final boolean isAutoRefresh, final JSONArray taskIds){
        // Queries the server for the current state of the given task ids and writes each returned
        // state into the matching personal TaskInfo. It shares the loading guard with
        // loadBackupList, so it returns without any message while a list load runs.
        Logger.log(TAG, "showAnim=" + showAnim + ", isAutoRefresh=" + isAutoRefresh);

        // 数据加载中
        if (loading) {
            Logger.log(TAG, "has another loading");
            return;
        }

        // 网络可用
        if (NetUtil.isNetworkAvailable(getApplicationContext())) {
            if(showAnim) {
                showLoadingAnim();
            }

            loading = true;
            new Thread() {
                public void run() {
                    String data = "";

                    try {
                        JSONObject json = new JSONObject();
                        
                        // 任务ID数组
                        json.put("task_id", taskIds);

                        String parmStr = json.toString();

                        Logger.log(TAG,"parmStr=" + parmStr);

                        // Body {"task_id": [ids]}, action get_task_state; the reply's data object
                        // maps each task id to its state string.
                        data = ApiClient.backupDevice("get_task_state", parmStr);
                        
                        Logger.log(TAG, "get backup state data:" + data);

                        if (!TextUtils.isEmpty(data)) {
                            JSONObject jb = new JSONObject(data);
                            
                            String errCode = JsonUtils.getString("code", jb);
                            
                            if ("200".equals(errCode)) {
                                JSONObject stateJson = JsonUtils.getJSONObject("data", jb);
                                
                                // 遍历镜像，更新状态
                                for(int i=0; i<taskIds.length(); i++) {
                                    // Only ids that were asked for and appear as keys in data are
                                    // updated. Example: asking for ["a","b"] with data {"a":"s1"}
                                    // sets task a to "s1" and leaves b unchanged.
                                    String taskId = taskIds.optString(i);
                                    
                                    if(stateJson.has(taskId)) {
                                        final String stateTaskId = taskId;
                                        final String taskState = JsonUtils.getString(taskId, stateJson);
                                        // Each update is posted as a Runnable instead of being
                                        // applied here, so TaskInfo objects are only changed from
                                        // messageHandler's queue; MSG_TASK_STATE_DONE, sent after
                                        // the loop, is queued behind these posts, so the adapter
                                        // is notified after every update has run.
                                        messageHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateTaskState(stateTaskId, taskState);
                                            }
                                        });
                                    }
                                }
                                
                                messageHandler.sendEmptyMessage(MSG_TASK_STATE_DONE);
                                return;
                            }
                            else {
                                // A non-200 reply stops the state poll by removing the pending
                                // MSG_REFRESH_TASK_STATE; an empty reply or an exception does not,
                                // so polling continues.
                                messageHandler.removeMessages(MSG_REFRESH_TASK_STATE);
                                
                                Message msg = messageHandler.obtainMessage();
                                msg.what = MSG_TASK_STATE_FAIL;
                                msg.obj = JsonUtils.getString("msg", jb);
                                messageHandler.sendMessage(msg);
                                
                              //提示登录
                                UserInfo.promptLogin(BackUpDeviceSystemActivity.this, errCode);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        loading = false;
                    }

                    messageHandler.sendEmptyMessage(MSG_TASK_STATE_FAIL);
                }
            }.start();
        } 
        else {
            // Timer-driven calls pass isAutoRefresh true and get no toast, and a
            // MSG_TASK_STATE_FAIL without text shows nothing at all.
            if (!isAutoRefresh) {
                Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            }

            messageHandler.sendEmptyMessage(MSG_TASK_STATE_FAIL);
        }
    }

    /**
     * 更新任务状态
     * @param taskId
     * @param newState
     */
    private void updateTaskState(String taskId, String newState) {
        // 个人备份列表
        for (int i = 0; i < visiblePersonList.size(); i++) {
            // visiblePersonList holds the same TaskInfo objects as personBackupList, because
            // addAll copies references, so the new state is seen through both lists; every task
            // with the given id is updated.
            TaskInfo task = visiblePersonList.get(i);
            if(taskId.equals(task.taskId)) {
                task.state = newState;
            }
        }
    }
    
    /**
     * Tip dialog after a successful create; touching outside it does not close it.
     */
    private void showCreateSuccessDialog() {
    	Dialog dialog = DialogUtils.showTipDialog(this, getString(R.string.create_device_backup_succ), null);
    	
    	if(dialog != null) {
    		dialog.setCanceledOnTouchOutside(false);
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply carrying a "data" extra is acted on, read as a serialized
        // DeviceInfo; any other result clears pendingItem.
        if (resultCode == Activity.RESULT_OK && data.hasExtra("data")) {
            DeviceInfo device = (DeviceInfo)data.getSerializableExtra("data");
            if(device != null) {
            	// The request code picks the follow-up: REQUEST_CREATE opens the name dialog
            	// prefilled with the device name, REQUEST_USE asks to apply pendingItem to the
            	// chosen device.
            	if(requestCode == REQUEST_CREATE){
                    showCreateDialog(device.deviceId, device.name);
                }
                else if(requestCode == REQUEST_USE){
                    showUseDialog(pendingItem, device.deviceId);
                }
            }
            else {
            	Logger.log(TAG, "未选中操作设备");
            }
        }
        else {
        	pendingItem = null;
        }
    }

    /**
     * 创建备份对话框
     */
    private void showCreateDialog(final String tid, String nfsName) {
        // nfsName is only the initial input text; the name sent is whatever the user confirms. An
        // empty entry toasts and leaves the dialog open.
        Dialog dialog = DialogUtils.showInputDialog(this,
            getString(R.string.please_input_backup_name), nfsName,
            new DialogUtils.InputDialogListener() {
                @Override
                public void onCancel(View view, AlertDialog dialog) {
                    DialogUtils.dismissDialog(dialog);
                }

                @Override
                public void onConfirm(View view, AlertDialog dialog, String newName) {
                    if(TextUtils.isEmpty(newName)) {
                        Toast.makeText(
                                getApplicationContext(),
                                R.string.please_input_backup_name,
                                Toast.LENGTH_SHORT).show();
                    }
                    else {
                        DialogUtils.dismissDialog(dialog);
                        createBackup(tid, newName);
                    }
                }
            });
        
        // Outside taps cannot dismiss it, so it only closes through its buttons.
        if(dialog != null) {
        	dialog.setCanceledOnTouchOutside(false);
        }
    }
    
    /**
     * 使用备份对话框
     * @param task
     * @param tid
     */
    private void showUseDialog(final TaskInfo task, final String tid) {
		// Confirm closes the dialog and calls useBackup with the same task and device id; cancel
		// only closes it.
		Dialog dialog = DialogUtils.showConfirmDialog(this,
            getString(R.string.use_device_backup),
            getString(R.string.operate_device_fireware_des), new DialogUtils.DialogCallback() {
                @Override
                public void onCancel(View view, AlertDialog dialog) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onConfirm(View view, AlertDialog dialog) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    useBackup(task, tid);
                }
            });

		if(dialog != null) {
			dialog.setCanceledOnTouchOutside(false);
		}
    }

    /**
     * 打开备份页面
     * @param activity
     */
    public static void start(Activity activity) {
        // Opens the page with no device extras, so deviceId stays empty and every create or use
        // goes through device selection first.
        if(activity != null) {
            activity.startActivity(new Intent(activity, BackUpDeviceSystemActivity.class));
        }
    }

    /**
     * 打开指定设备的备份页面
     * @param activity
     * @param deviceId
     * @param deviceName
     */
    public static void startWithDevice(Activity activity, String deviceId, String deviceName) {
        // Passing the device lets create and use skip the device picker and act on this device
        // directly.
        if(activity != null) {
            Intent i = new Intent(activity, BackUpDeviceSystemActivity.class);
            i.putExtra(EXTRA_DEVICE_ID, deviceId);
            i.putExtra(EXTRA_DEVICE_NAME, deviceName);
            activity.startActivity(i);
        }
    }

    /**
     * 显示加载中
     */
    private void showLoadingAnim() {
        if(loadAnimView != null) {
            loadAnimView.showLoadingWithBackground(false);
        }
    }
    
    /**
     * 停止加载中动画
     */
    private void hideLoadingAnim() {        
        if(loadAnimView != null) {
            loadAnimView.stopLoading();
        }
    }

    /**
     * Swaps the adapter only when newIndex differs from currentTab; 1 selects personAdapter and
     * any other value sysAdapter. Switching does not reload any data.
     */
    private void switchTab(int newIndex) {
        if (newIndex != currentTab) {
            currentTab = newIndex;
            if (1 == currentTab) {
                //个人备份
                listView.setAdapter(personAdapter);
            } else {
                //共享备份
                listView.setAdapter(sysAdapter);
            }
        } else {
            Logger.log(TAG, "未切换菜单");
        }
    }
    
    /**
     * Called on MSG_LOAD_SUCCESS; copies the freshly parsed backing lists into the lists the
     * adapters show, then notifies both adapters. A null backing list leaves its visible list as
     * it was.
     */
    private void refreshAdapters() {
        try {
            // 设备备份空间
            if(totalSize > 0) {
                spaceText.setText(Formatter.formatFileSize(getApplicationContext(), usedSize) + "/" + Formatter.formatFileSize(getApplicationContext(), totalSize));
                
                long spacePerc = usedSize*100/totalSize;
                spaceProgressBar.setMax(100);
            }

            // 更新个人备份列表
            if (personBackupList != null) {
                // Cleared and refilled in place rather than reassigned, so the adapter keeps the
                // list object it was built with.
                visiblePersonList.clear();
                visiblePersonList.addAll(personBackupList);
            }
            // 通知备份列表
            if (personAdapter != null) {
                personAdapter.notifyDataSetChanged();
            }
            // 更新共享备份列表
            if (sysBackupList != null) {
                visibleSysList.clear();
                visibleSysList.addAll(sysBackupList);
            }
            // 通知备份列表
            if (sysAdapter != null) {
                sysAdapter.notifyDataSetChanged();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 使用备份
     * @param task
     * @param tid
     */
    private void useBackup(final TaskInfo task, final String tid) {
        // 网络可用
        if (NetUtil.isNetworkAvailable(getApplicationContext())) {
            progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
            
            new Thread() {
                public void run() {
                    String data = "";
                    try {
                        JSONObject json = new JSONObject();
                        
                        // 任务ID
                        json.put("task_id", task.taskId);
                        
                        // 设备标识
                        json.put("tid", tid);

                        String parmStr = json.toString();

                        Logger.log(TAG,"parmStr=" + parmStr);
                        
                        // Body {"task_id": backup task, "tid": device}, action restore_img;
                        // success only toasts, and the list is not reloaded.
                        data = ApiClient.backupDevice("restore_img", parmStr);
                        
                        Logger.log(TAG, "restore backup data:" + data);

                        if (!TextUtils.isEmpty(data)) {
                            JSONObject jb = new JSONObject(data);
                            
                            String errCode = JsonUtils.getString("code", jb);
                            
                            if ("200".equals(errCode)) {
                                messageHandler.sendEmptyMessage(MSG_USE_SUCCESS);
                                return;
                            }
                            else {
                                Message msg = messageHandler.obtainMessage();
                                msg.what = MSG_USE_FAIL;
                                msg.obj = JsonUtils.getString("msg", jb);
                                messageHandler.sendMessage(msg);
                                
                                //提示登录
                                UserInfo.promptLogin(BackUpDeviceSystemActivity.this, errCode);
                                
                                //需要自动刷新设备配额空间和镜像列表
                                if("2054".equals(errCode)){
                                    // Code "2054" still gets the failure toast above, and also an
                                    // immediate MSG_AUTO_RELOAD_LIST, which reloads quietly and
                                    // keeps rescheduling itself every 30 s.
                                    messageHandler.sendEmptyMessage(MSG_AUTO_RELOAD_LIST);
                                }
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    messageHandler.sendEmptyMessage(MSG_USE_FAIL);
                }
            }.start();
        } 
        else {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles every worker result and timer tick sent to messageHandler by switching on msg.what;
     * it returns at once when NetUtil.isActivityFinished reports true, so late replies from worker
     * threads reach no views.
     */
    @Override
    public void handleMessage(Message msg) {
        try {
            if (NetUtil.isActivityFinished(this)) {
                return;
            }
    
            switch (msg.what) {
                case MSG_LOAD_SUCCESS: {
                    hideLoadingAnim();
                    // 显示列表
                    listView.setVisibility(View.VISIBLE);
    
                    refreshAdapters();
    
                    // 有待完成的任务
                    if (hasPendingTasks()) {
                        // While a task is syncing, exactly one full-list reload is kept due in 30
                        // s, and none is added if one is already queued; any task-state poll is
                        // left as it is.
                        if (!messageHandler.hasMessages(MSG_AUTO_RELOAD_LIST)) {
                            // 定时刷新设备配额空间和镜像列表
                            messageHandler.removeMessages(MSG_AUTO_RELOAD_LIST);
                            messageHandler.sendEmptyMessageDelayed(MSG_AUTO_RELOAD_LIST,
                                    REFRESH_INTERVAL_MS);
                        }
                    } else {
                        // 没有待完成的任务，停止定时刷新
                        messageHandler.removeMessages(MSG_AUTO_RELOAD_LIST);
                        // 获取创建中的任务，并查询状态
                        JSONArray taskIds = collectCreatingTaskIds();
                        // With no syncing task the full reload stops, and the lighter state poll
                        // runs every 30 s only while some personal task is creating. Example: one
                        // syncing task gives the reload timer; one creating and none syncing gives
                        // the state timer; neither cancels both.
                        if (taskIds != null) {
                            // 有创建中的任务，开始定时刷新任务状态
                            messageHandler.removeMessages(MSG_REFRESH_TASK_STATE);
                            messageHandler.sendEmptyMessageDelayed(MSG_REFRESH_TASK_STATE,
                                    REFRESH_INTERVAL_MS);
                        } else {
                            // 没有创建中的任务，取消刷新任务状态
                            messageHandler.removeMessages(MSG_REFRESH_TASK_STATE);
                        }
                    }
                }
                    break;
                case MSG_LOAD_FAIL: {
                    // Failure hides the list behind the fail view, whose retry reloads with the
                    // animation; server text, when attached, is toasted.
                    loadAnimView.showFailView();
                    listView.setVisibility(View.INVISIBLE);
    
                    if (msg.obj != null && msg.obj instanceof String) {
                        Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                    break;
                case MSG_CREATE_SUCCESS: {
                    // The reload brings in the new task; if it is creating, the following
                    // MSG_LOAD_SUCCESS starts the state poll.
                    DialogUtils.dismissDialog(progressDialog);
                    progressDialog = null;
                    
                    // 重新加载列表
                    loadBackupList(true, false);
                    
                    // 创建成功对话框
                    showCreateSuccessDialog();
                }
                    break;
                // Each failure case toasts the server's msg when the worker attached any String,
                // even an empty one, and otherwise the case's own fallback text.
                case MSG_CREATE_FAIL: {
                    DialogUtils.dismissDialog(progressDialog);
                    progressDialog = null;
                    
                    if (msg.obj != null && msg.obj instanceof String) {
                        Toast.makeText(getApplicationContext(),(String) msg.obj, Toast.LENGTH_SHORT)
                        .show();
                    }
                    else {
                        Toast.makeText(getApplicationContext(),R.string.create_device_backup_fail, Toast.LENGTH_SHORT)
                        .show();
                    }
                }
                    break;
                case MSG_REFRESH_TASK_STATE: {
                    Logger.log(TAG, "定时刷新镜像列表");
    
                    // Polls with a fresh id list on each tick, then schedules the next tick
                    // itself. The loop ends when MSG_TASK_STATE_DONE finds no creating task, when
                    // a non-200 reply removes the tick, or in onDestroy. If a list load holds
                    // loading, this tick's query is skipped but the next tick is still scheduled.
                    refreshTaskStates(false, true, collectCreatingTaskIds());
                    // 延时
                    messageHandler.sendEmptyMessageDelayed(MSG_REFRESH_TASK_STATE,
                            REFRESH_INTERVAL_MS);
                }
                    break;
                case MSG_DELETE_SUCCESS: {
                    // Arrives 10 s after the server confirmed the deletion, because deleteBackup
                    // sends it delayed.
                    DialogUtils.dismissDialog(progressDialog);
                    progressDialog = null;
                    
                    // 提示删除镜像成功
                    Toast.makeText(getApplicationContext(), R.string.delete_device_backup_succ, Toast.LENGTH_SHORT)
                    .show();
                    
                    // 重新加载列表
                    loadBackupList(true, false);
                }
                    break;
                case MSG_DELETE_IN_USE: {
                    // In-use refusal: the tip dialog can only be closed by its button, and the
                    // list is not reloaded.
                    DialogUtils.dismissDialog(progressDialog);
                    progressDialog = null;
                    
                    Dialog dialog = DialogUtils.showTipDialog(this, getString(R.string.delete_device_backup_fail_because_using), null);
                    if(dialog != null) {
                        dialog.setCanceledOnTouchOutside(false);
                    }
                }
                    break;
                case MSG_DELETE_FAIL: {
                    DialogUtils.dismissDialog(progressDialog);
                    progressDialog = null;
                    
                    if (msg.obj != null && msg.obj instanceof String) {
                        Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT)
                        .show();
                    }
                    else {
                        Toast.makeText(getApplicationContext(), R.string.delete_device_backup_fail, Toast.LENGTH_SHORT)
                        .show();
                    }
                }
                    break;
                case MSG_USE_SUCCESS: {
                    // A successful use only toasts; the list is not reloaded here.
                    DialogUtils.dismissDialog(progressDialog);
                    progressDialog = null;
    
                    Toast.makeText(getApplicationContext(), R.string.use_device_backup_succ,
                            Toast.LENGTH_SHORT).show();
                }
                    break;
                case MSG_USE_FAIL: {
                    DialogUtils.dismissDialog(progressDialog);
                    progressDialog = null;
                    
                    if (msg.obj != null && msg.obj instanceof String) {
                        Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT)
                        .show();
                    }
                    else {
                        Toast.makeText(getApplicationContext(), R.string.use_device_backup_fail, Toast.LENGTH_SHORT)
                        .show();
                    }
                }
                    break;
                case MSG_RECREATE_SUCCESS: {
                    DialogUtils.dismissDialog(progressDialog);
                    progressDialog = null;
                    
                    // 提示重新创建镜像成功
                    Toast.makeText(getApplicationContext(), R.string.recreate_device_backup_succ, Toast.LENGTH_SHORT)
                    .show();
                    
                    // 重新加载列表
                    loadBackupList(true, false);
                }
                    break;
                case MSG_RECREATE_FAIL: {
                    DialogUtils.dismissDialog(progressDialog);
                    progressDialog = null;
                    
                    if (msg.obj != null && msg.obj instanceof String) {
                        Toast.makeText(getApplicationContext(),(String) msg.obj, Toast.LENGTH_SHORT)
                        .show();
                    }
                    else {
                        Toast.makeText(getApplicationContext(),R.string.recreate_device_backup_fail, Toast.LENGTH_SHORT)
                        .show();
                    }
                }
                    break;
                case MSG_MODIFY_SUCCESS: {
                    DialogUtils.dismissDialog(progressDialog);
                    progressDialog = null;
                    
                    // 提示修改成功
                    Toast.makeText(getApplicationContext(), R.string.modify_succ, Toast.LENGTH_SHORT)
                    .show();
                    
                    // 重新加载列表
                    loadBackupList(true, false);
                }
                    break;
                case MSG_MODIFY_FAIL: {
                    DialogUtils.dismissDialog(progressDialog);
                    progressDialog = null;
                    
                    if (msg.obj != null && msg.obj instanceof String) {
                        Toast.makeText(getApplicationContext(),(String) msg.obj, Toast.LENGTH_SHORT)
                        .show();
                    }
                    else {
                        Toast.makeText(getApplicationContext(),R.string.modify_fail, Toast.LENGTH_SHORT)
                        .show();
                    }
                }
                    break;
                case MSG_TASK_STATE_DONE: {
                    // 刷新备份列表
                    if (personAdapter != null) {
                        // The state updates posted by refreshTaskStates were queued before this
                        // message, so they have already been applied when the adapter redraws.
                        personAdapter.notifyDataSetChanged();
                    }
                    // 重新获取所有创建中的个人备份任务
                    if (collectCreatingTaskIds() == null) {
                        // 没有创建中的任务，取消定时刷新
                        Logger.log(TAG, "没有创建中的任务，取消定时刷新");
                        messageHandler.removeMessages(MSG_REFRESH_TASK_STATE);
                    }
                }
                    break;
                case MSG_TASK_STATE_FAIL: {
                    // Only server-supplied text is shown; network and parse failures in the poll
                    // stay silent.
                    if (msg.obj != null && msg.obj instanceof String) {
                        Toast.makeText(getApplicationContext(),(String) msg.obj, Toast.LENGTH_SHORT)
                        .show();
                    }
                }
                    break;
                case MSG_AUTO_RELOAD_LIST:{
                    // Quiet reload (no overlay, no toast), then the case schedules itself again.
                    // Only a MSG_LOAD_SUCCESS with no syncing task, or onDestroy, removes the next
                    // tick, so failed reloads keep the 30 s cycle going.
                    loadBackupList(false, true);
                    
                    // 延时
                    messageHandler.removeMessages(MSG_AUTO_RELOAD_LIST);
                    messageHandler.sendEmptyMessageDelayed(MSG_AUTO_RELOAD_LIST, REFRESH_INTERVAL_MS);
                }
                    break;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // ================================================
    // 系统事件定义
    // ================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_device_system);

        // Extras are read before initViews so the click handlers see deviceId; the first load then
        // shows the overlay and toasts if there is no network.
        readIntentExtras();

        initViews();

        // 加载镜像列表
        loadBackupList(true, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports page resume and pause to the Umeng analytics agent.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending timer tick, delayed delete result and posted state update; worker
        // threads still running may send later, and the finished-activity check at the top of
        // handleMessage then returns without touching any view.
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
    }
}
