/*
 * Shows the signed-in user's uploaded-file records in a list and lets the user download or delete
 * each one. loadRecords and removeRecord run their signed form POSTs on new threads and report
 * back by posting MSG_* codes to handler, which is built with this fragment as its
 * MessageCallback, so handleMessage updates the views and shared lists. Records are parsed into
 * pendingRecords off the UI thread and copied into records, the list the adapter shows, only on
 * MSG_LOADED. The loading flag blocks a second list request until MSG_LOADED or MSG_ERROR clears
 * it. onResume, the retry button and refreshList all go through loadRecords.
 */
package com.pelvevik.autorunmarket.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.download.manager.DownLoadTask;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorunmarket.DownloadPageCallback;
import com.pelvevik.autorunmarket.ItemClickListener;
import com.pelvevik.autorunmarket.ItemSelectListener;
import com.pelvevik.autorunmarket.adapter.DownloadAdapter;
import com.pelvevik.autorunmarket.adapter.DownloadViews;
import com.pelvevik.autorunmarket.model.UploadFileInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadFileRecordListFragment extends Fragment implements DownloadPageCallback, MessageCallback {
    private final String TAG = UploadFileRecordListFragment.class.getSimpleName();
    public View rootView;
    public Activity activity;
    private CommonLoadAnimView loadAnimView;

    private ListView listView;
    private DownloadAdapter adapter;

    /**
     * Codes that worker threads post to handler and that handleMessage switches on; each value
     * must stay distinct.
     */
    private final int MSG_ERROR = 1;
    private final int MSG_LOADED = 2;
    private final int MSG_REFRESH = 3;
    private final int MSG_REMOVED = 4;
    private final int MSG_REMOVE_FAILED = 5;

    /**
     * records is filled only in handleMessage, while pendingRecords is filled by the loadRecords
     * worker and copied into records on MSG_LOADED.
     */
    private List<UploadFileInfo> records = new ArrayList<>();
    private List<UploadFileInfo> pendingRecords = new ArrayList<>();
    /**
     * Set when a list request starts and cleared only by MSG_LOADED or MSG_ERROR; while it is
     * true, loadRecords returns at once.
     */
    private boolean loading = false;
    private Handler handler = new MessageHandler(this);
    /**
     * Progress dialog shown while a removal request runs; MSG_REMOVED and MSG_REMOVE_FAILED both
     * dismiss it and null it out.
     */
    private AlertDialog progressDialog = null;
    /**
     * True while the onPageVisible worker re-reads download tasks, so a repeated call during that
     * pass returns early.
     */
    private boolean updatingStates = false;
    //代理服务器的地址
    private String proxyHost = null;
    //端口号
    private String proxyPort = null;

    @Override
    public void onPageVisible(boolean visible) {
        Logger.d(TAG, "updateAllDownloadState isFromMain=" + visible);
        if (updatingStates) return;
        if (records != null && records.size() > 0) {
            startLoadingAnim();
            // Iterates a copy so the worker walks a fixed list even if MSG_LOADED clears and
            // refills records meanwhile; the items are shared, so their task fields change in
            // place.
            final List<UploadFileInfo> snapshot = new ArrayList<>(records);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updatingStates = true;
                    try {
                        for (int i = 0; i < snapshot.size(); i++) {
                            UploadFileInfo record = snapshot.get(i);
                            // Re-reads each record's download task by its sha1-derived iconUrl so
                            // the adapter can draw the current download state.
                            record.task = UploadFileInfo.loadTaskByIcon(activity, record.iconUrl);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        updatingStates = false;
                    }
                    // Sending MSG_REFRESH through handler also stops the loading animation started
                    // above; the runOnUiThread branch only redraws the list.
                    if (handler != null) {
                        handler.sendEmptyMessage(MSG_REFRESH);
                    } else if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    @Override
    public void onDownloadComplete(long downId) {
        // A finished download only needs the rows redrawn, so this posts MSG_REFRESH and does not
        // reload the record list.
        Logger.d(TAG, "有文件下载完成, downid=" + downId);
        if (handler != null) {
            handler.sendEmptyMessage(MSG_REFRESH);
        }
    }

    @Override
    public void onDownloadProgress(long downId) {
        updateProgressView(downId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_desk_upload_file_layout, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the adapter when the fragment is destroyed.
        if (adapter != null) adapter.detach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the server on every resume, with the loading animation; if a load is
        // already running the call is ignored.
        loadRecords(true);
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Every message stops the loading animation first, whatever its code.
            stopLoadingAnim();
            switch (msg.what) {
                case MSG_REMOVED:
                    DialogUtils.dismissDialog(progressDialog);
                    progressDialog = null;
                    loadRecords(true);
                    break;
                case MSG_REMOVE_FAILED:
                    DialogUtils.dismissDialog(progressDialog);
                    progressDialog = null;
                    // A non-empty server message is shown as is; a null obj (no response or an
                    // exception in removeRecord) or an empty string falls back to the stock
                    // failure text.
                    String errorMsg = (msg.obj != null) ? (String) msg.obj : null;
                    Toast toast;
                    if (TextUtils.isEmpty(errorMsg)) {
                        toast = Toast.makeText(activity.getApplicationContext(), R.string.remove_share_record_fail, Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(activity.getApplicationContext(), errorMsg, Toast.LENGTH_SHORT);
                    }
                    toast.show();
                    // Reloads after a failed removal too, so the list matches the server's current
                    // records.
                    loadRecords(true);
                    break;
                case MSG_ERROR:
                    // Clearing the flag lets the next loadRecords call start; MSG_ERROR also
                    // arrives when no term is active, in which case the flag was never set.
                    loading = false;
                    if (msg.obj instanceof String) {
                        String e = (String) msg.obj;
                        Toast.makeText(activity.getApplicationContext(), e, Toast.LENGTH_SHORT).show();
                    }
                    loadAnimView.showFailView();
                    break;
                case MSG_LOADED:
                    loading = false;
                    try {
                        // records is the list the adapter was built with, so it is refilled in
                        // place here instead of being reassigned.
                        if (records != null) {
                            records.clear();
                            records.addAll(pendingRecords);
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        // A successful response with zero records, including one with no "data"
                        // array, ends in the data-empty view.
                        if (records.size() <= 0) {
                            loadAnimView.showDataEmpty();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_REFRESH:
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs from onCreateView, after onAttach has set activity; wires the retry button, the row
     * click and the delete click.
     */
    private void initViews() {
        try {
            loadAnimView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
            loadAnimView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadRecords(true);
                }
            });
            listView = (ListView) rootView.findViewById(R.id.listView);
            // The adapter receives records itself, so handleMessage must refill that same list for
            // rows to change.
            adapter = new DownloadAdapter(activity, records, listView, true, true);
            adapter.setItemClickListener(new ItemSelectListener() {
                @Override
                public void onItemSelected(View v, int pos) {
                    try {
                        // The clicked position indexes records directly, so records and the
                        // adapter rows must stay in step.
                        final UploadFileInfo record = records.get(pos);
                        DownLoadTask task = record.task;
                        // A record that already has a task gets the adapter's usual click
                        // handling; otherwise a new download task is created and named after the
                        // record's gameName.
                        if (task != null) {
                            DownloadViews.handleClick(activity, task);
                        } else {
                            createDownloadTask(record, record.gameName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            adapter.setDeleteClickListener(new ItemClickListener() {
                @Override
                public void onItemClick(final View v, int position) {
                    // The record is read before the dialog opens, so confirming deletes the row
                    // that was clicked even if the list is reloaded meanwhile.
                    final UploadFileInfo record = records.get(position);
                    DialogUtils.showConfirmDialog(activity, "删除上传记录[" + record.gameName + "]?", new DialogUtils.DialogCallback() {
                        @Override
                        public void onCancel(View v, AlertDialog dialog) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }

                        @Override
                        public void onConfirm(View v, AlertDialog dialog) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            //删除上传的记录
                            removeRecord(record);
                        }

                    });
                }
            });
            listView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a signed request for the user's upload list on a new thread, parses the reply into
     * pendingRecords, and posts MSG_LOADED or MSG_ERROR.
     */
    private void loadRecords(boolean showLoadingAnim) {
        // With no active term it shows the not-logged-in toast and posts MSG_ERROR so the fail
        // view appears; loading is not set in this case.
        if (!ApiConfig.hasActiveTerm()) {
            Toast.makeText(activity, R.string.no_logined, Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessage(MSG_ERROR);
            return;
        }
        if (loading) {
            Logger.d(TAG, "another loading");
            return;
        }
        if (showLoadingAnim) {
            startLoadingAnim();
        }
        // Set on the caller's thread before the worker starts, so a second call right after this
        // one already sees it.
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // pendingRecords is reused between loads and emptied first, so old results are
                    // not carried into the new list.
                    if (pendingRecords != null) {
                        pendingRecords.clear();
                    } else {
                        pendingRecords = new ArrayList<>();
                    }
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("plat", ApiConfig.PLATFORM_TAG);
                    // _ts is the current time in milliseconds, which makes each signed request
                    // differ.
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));
                    params.put("spid", ApiConfig.getChannelId(activity));
                    params.put("token", ApiConfig.getCurrentTermToken());
                    // The signature covers only the entries put before this call, and _sign itself
                    // is added after it; any new request parameter must be put before signParams.
                    String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
                    params.put("_sign", sign);
                    String url = ApiConfig.buildApiUrl(ApiConfig.PATH_GET_USER_UPLOAD_LIST_TOKEN);
                    String data = ApiClient.postForm(url, params);
                    Logger.d(TAG, "getUploadRecord data:" + data);
                    if (data != null) {
                        JSONObject object = new JSONObject(data);
                        String code = JsonUtils.getString("code", object);
                        // Only the string code "200" counts as success; any other code, or a
                        // missing one, takes the error branch.
                        if ("200".equals(code)) {
                            //代理服务器的相关连接
                            try {
                                // The proxy block is read in its own try, so a failure there is
                                // logged and the records are still parsed.
                                JSONObject proxyObj = JsonUtils.getJSONObject("proxy", object);
                                proxyHost = JsonUtils.getString("server", proxyObj, null);
                                proxyPort = JsonUtils.getString("port", proxyObj, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Logger.d(TAG, "proxyHost=" + proxyHost + ",proxyPort=" + proxyPort);
                            UploadFileInfo fileInfo = null;
                            // Upload times use the pattern yyyy-MM-dd HH:mm in the device's
                            // default locale and time zone.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            JSONArray recordArray = JsonUtils.getJSONArray("data", object);
                            // A null "data" array runs the loop zero times, so MSG_LOADED is still
                            // posted with an empty list.
                            for (int i = 0; recordArray != null && i < recordArray.length(); i++) {
                                JSONObject obj = recordArray.optJSONObject(i);
                                fileInfo = new UploadFileInfo();
                                fileInfo.uploadKey = JsonUtils.getString("taskid", obj);
                                // Both iconUrl and iconPath take the file's sha1, which later
                                // serves as the key for finding its download task.
                                fileInfo.iconUrl = JsonUtils.getString("sha1", obj);
                                fileInfo.gameName = JsonUtils.getString("fname", obj);
                                fileInfo.downUrl = JsonUtils.getString("cos_url", obj);
                                fileInfo.gameSize = JsonUtils.getString("filelen", obj);
                                fileInfo.iconPath = JsonUtils.getString("sha1", obj);
                                // ctime is in seconds and Date expects milliseconds; for example,
                                // ctime 90 becomes 90000 ms.
                                long addTime = JsonUtils.getLong("ctime", obj);
                                fileInfo.uploadTime = dateFormat.format(new Date(addTime * 1000));
                                // Looks up any existing download task for this file, so a list
                                // reload keeps rows tied to downloads that are already running.
                                fileInfo.task = UploadFileInfo.loadTaskByIcon(activity, fileInfo.iconUrl);
                                pendingRecords.add(fileInfo);
                            }
                            handler.sendEmptyMessage(MSG_LOADED);
                        } else {
                            // A missing "msg" yields null, so MSG_ERROR carries no text and only
                            // the fail view appears.
                            String error = JsonUtils.getString("msg", object, null);
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_ERROR;
                            msg.obj = error;
                            handler.sendMessage(msg);
                            // The response code is passed to UserInfo.promptLogin after MSG_ERROR
                            // has been posted.
                            UserInfo.promptLogin(activity, code);
                        }
                    } else {
                        // A null response posts MSG_ERROR with no text, so only the fail view
                        // appears, with no toast.
                        handler.sendEmptyMessage(MSG_ERROR);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(MSG_ERROR);
                }
            }
        }).start();
    }

    /**
     * Checks the network before anything else; it then replaces any open progress dialog and sends
     * a signed delete request for the record's uploadKey on a new thread.
     */
    private void removeRecord(final UploadFileInfo record) {
        if (!NetUtil.isNetworkAvailable(activity.getApplicationContext())) {
            Toast.makeText(activity.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        DialogUtils.dismissDialog(progressDialog);
        progressDialog = DialogUtils.showProgressDialog(activity, R.string.please_wait);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The message is obtained before the request so the server's error text can be
                // attached; every path except code "200" ends by posting it as MSG_REMOVE_FAILED.
                Message msg = handler.obtainMessage();
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("taskid", record.uploadKey);
                    params.put("token", ApiConfig.getCurrentTermToken());
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));
                    // The signature covers only taskid, token and _ts; _sign is added after it is
                    // computed.
                    String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
                    params.put("_sign", sign);
                    String url = ApiConfig.buildApiUrl(ApiConfig.PATH_DEL_USER_UPLOAD_BY_TASKID_TERM);
                    Logger.d(TAG, "remove upload record url=" + url);
                    String data = ApiClient.postForm(url, params);
                    Logger.d(TAG, "remove upload record data=" + data);
                    if (data != null) {
                        JSONObject object = new JSONObject(data);
                        String code = JsonUtils.getString("code", object);
                        if ("200".equals(code)) {
                            // Returning here skips the failure message posted at the end of run.
                            handler.sendEmptyMessage(MSG_REMOVED);
                            return;
                        } else {
                            // A missing "msg" becomes an empty string, which handleMessage
                            // replaces with the stock failure text.
                            String remsg = JsonUtils.getString("msg", object, "");
                            msg.obj = remsg;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                msg.what = MSG_REMOVE_FAILED;
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Looks up an existing task by the record's sha1 iconPath first, so the same file is not
     * queued twice.
     */
    private void createDownloadTask(UploadFileInfo record, String name) {
        try {
            Logger.d(TAG, "createUploadDownloadTask");
            //如果已经在下载列表
            DownLoadTask task = ApiConfig.downloadManager.getDownLoadTaskInfoByIconUrl(record.iconPath);
            Toast toast = null;
            if (task == null) {
                //添加下载
                Logger.d(TAG, "addDownloadTask downUrl=" + record.downUrl);
                // A new task is registered under UploadFileInfo.keyOf(record) with the UPLOAD_TYPE
                // download type and started only if the manager returned one.
                task = ApiConfig.downloadManager.addDownloadTask_Task(record.gameName, UploadFileInfo.keyOf(record),
                        record.iconPath, record.downUrl, record.gameSize, DownLoadTask.DownLoad_Type.UPLOAD_TYPE, name);
                if (task != null) {
                    //开始下载
                    task.startUpdate();
                    toast = Toast.makeText(activity, R.string.start_download, Toast.LENGTH_SHORT);
                } else {
                    Logger.d(TAG, "createUploadDownloadTask fail");
                    toast = Toast.makeText(activity, R.string.add_download_task_fail, Toast.LENGTH_SHORT);
                }

            } else {
                toast = Toast.makeText(activity, R.string.already_exists_same_download_task, Toast.LENGTH_SHORT);
            }
            // Each branch above assigns a toast, so one of the three messages is always shown when
            // no exception occurs.
            toast.show();
            // The record keeps the found or new task, or null if adding failed, so the next row
            // click acts on it.
            record.task = task;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logException(TAG, e);
        }
    }

    private void startLoadingAnim() {
        Logger.d(TAG, "startLoadingAnim");
        if (loadAnimView != null) loadAnimView.showLoading();
    }

    private void stopLoadingAnim() {
        Logger.d(TAG, "stopLoadingAnim");
        if (loadAnimView != null) loadAnimView.stopLoading();
    }

    /**
     * Passes the progress of the given download id straight to the adapter's row update, without
     * going through handler.
     */
    public void updateProgressView(long downid) {
        Logger.d(TAG, "UploadFileRecordListFragment updatePRogess downid=" + downid);
        try {
            if (adapter != null) adapter.updateProgress(downid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public entry for a full reload; it follows the same rules as onResume, including being
     * ignored while a load is running.
     */
    public void refreshList() {
        Logger.d(TAG, "need refresh upload list");
        loadRecords(true);
    }
}
