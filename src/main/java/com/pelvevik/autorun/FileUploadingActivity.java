package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.ListItem;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.FileHashUtil;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.tencent.cos.xml.CosXmlSimpleService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferConfig;
import com.tencent.cos.xml.transfer.TransferManager;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.List;

import app.cos.CosServiceFactory;
import app.cos.CosUploadConfig;

/**
 * 上传应用/文件到云手机, like fuzhu.FuZhuUploadingActivity: an upload sign from the server
 * (ApiClient.manageSoftware, task "upload_sign"), the COS upload with progress, then the result
 * report that hands the file to the device, or to every device of a batch.
 */
public class FileUploadingActivity extends BaseSwipeBackActivity implements View.OnClickListener, MessageCallback {
    private static final String TAG = FileUploadingActivity.class.getSimpleName();
    /**
     * FileUploadSelectActivity waits for this request code; the result code RESULT_UNFINISHED
     * (same value) tells it an upload was started and left unfinished, so it offers to clear it.
     */
    public static final int REQUEST_CODE_UPLOADING = 101;
    public static final int RESULT_UNFINISHED = 101;
    private final int MSG_SIGN_READY = 1;
    private final int MSG_SIGN_ERROR = 2;
    private final int MSG_PROGRESS = 3;
    private final int MSG_UPLOAD_SUCCESS = 4;
    private final int MSG_UPLOAD_FAIL = 5;

    /**
     * The item is handed over in static fields (its icon is not serializable) and taken in onCreate.
     */
    private static ListItem pendingItem;
    private static String pendingDeviceId;
    private static List<String> pendingDeviceIds;

    private ListItem uploadItem;
    private String deviceId;
    private List<String> deviceIds;
    private TextView progressTextView;
    private ProgressBar progressBar;
    private View uploadSuccView, cancelView;
    private Handler messageHandler = new MessageHandler(this);
    private CosUploadConfig cosConfig;
    private CosXmlSimpleService cosService;
    private COSXMLUploadTask uploadTask = null;
    private boolean uploadStarted, uploadFinished;
    private AlertDialog progressDialog = null;

    /**
     * deviceIds is the batch of devices (null for one device); the file goes to all of them.
     */
    public static void launch(Activity activity, ListItem item, String deviceId, List<String> deviceIds) {
        try {
            pendingItem = item;
            pendingDeviceId = deviceId;
            pendingDeviceIds = deviceIds;
            activity.startActivityForResult(new Intent(activity, FileUploadingActivity.class), REQUEST_CODE_UPLOADING);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the end of upload task taskId for deviceId and the batch terms (a JSON array of
     * device ids, or null). Runs on its own thread with up to 6 attempts 2 s apart, so it finishes
     * even after the screen is gone.
     */
    public static void reportUploadResult(final String deviceId, final String taskId, final String terms) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int tryTimes = 6; tryTimes > 0; tryTimes--) {
                    try {
                        JSONObject exData = new JSONObject().put("taskid", taskId)
                                .put("terms", terms == null ? new JSONArray() : new JSONArray(terms));
                        String data = ApiClient.manageSoftware(deviceId, exData.toString(), "upload_result");
                        Logger.e(TAG, "upload result report data=" + data);
                        if (data != null && "200".equals(new JSONObject(data).optString("code"))) {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_uploading);
        uploadItem = pendingItem;
        deviceId = pendingDeviceId;
        deviceIds = pendingDeviceIds;
        pendingItem = null;
        pendingDeviceIds = null;
        // For apps and plain files alike, key holds the file path and name the shown name.
        if (uploadItem == null || TextUtils.isEmpty(uploadItem.key) || !new File(uploadItem.key).exists()) {
            Toast.makeText(getApplicationContext(), R.string.upload_file_no_exists, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ((TextView) findViewById(R.id.head_title)).setText(R.string.uploading);
        ((TextView) findViewById(R.id.fileName)).setText(uploadItem.name);
        progressTextView = (TextView) findViewById(R.id.progressText);
        progressBar = (ProgressBar) findViewById(R.id.uploadBar);
        uploadSuccView = findViewById(R.id.uploadSucc);
        cancelView = findViewById(R.id.cancelUpload);
        findViewById(R.id.head_back).setOnClickListener(this);
        cancelView.setOnClickListener(this);
        requestUploadSign();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancelUpload) {
            cancelUpload();
        } else if (v.getId() == R.id.head_back) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        if (uploadStarted && !uploadFinished) {
            DialogUtils.showConfirmDialog(this, R.string.notice, R.string.upload_exit, new DialogUtils.DialogCallback() {
                @Override
                public void onConfirm(View view, AlertDialog dialog) {
                    DialogUtils.dismissDialog(dialog);
                    cancelUpload();
                }

                @Override
                public void onCancel(View view, AlertDialog dialog) {
                    DialogUtils.dismissDialog(dialog);
                }
            });
        } else {
            setResult(uploadFinished ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (NetUtil.isActivityFinished(this)) {
            return;
        }
        switch (msg.what) {
            case MSG_SIGN_READY:
                DialogUtils.dismissDialog(progressDialog);
                startUpload();
                break;
            case MSG_SIGN_ERROR:
                DialogUtils.dismissDialog(progressDialog);
                String err = (String) msg.obj;
                Toast.makeText(getApplicationContext(), TextUtils.isEmpty(err) ? getString(R.string.upload_error) : err,
                        Toast.LENGTH_SHORT).show();
                finish();
                break;
            case MSG_PROGRESS:
                updateProgress(msg.arg1);
                break;
            case MSG_UPLOAD_SUCCESS:
                uploadFinished = true;
                uploadTask = null;
                updateProgress(100);
                cancelView.setVisibility(View.INVISIBLE);
                uploadSuccView.setVisibility(View.VISIBLE);
                reportUploadResult(deviceId, cosConfig.taskId, ApiClient.toJsonArray(deviceIds));
                Toast.makeText(getApplicationContext(), R.string.upload_succ, Toast.LENGTH_SHORT).show();
                break;
            case MSG_UPLOAD_FAIL:
                showRetryDialog(NetUtil.isNetworkAvailable(getApplicationContext())
                        ? R.string.upload_fail2 : R.string.upload_fail_no_network);
                break;
        }
    }

    private void updateProgress(int percent) {
        progressBar.setProgress(percent);
        progressTextView.setText(percent + "%");
    }

    /**
     * Asks the server where to put the file. The file hash (sha1) goes with its name and size;
     * hashing a big file takes a while, so the wait message says so from 500 MiB on.
     */
    private void requestUploadSign() {
        updateProgress(0);
        progressDialog = DialogUtils.showProgressDialog(this,
                uploadItem.fileSize >= 524288000 ? R.string.file_too_big_please_wait : R.string.please_wait);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = messageHandler.obtainMessage(MSG_SIGN_ERROR);
                try {
                    JSONObject exData = new JSONObject();
                    exData.put("name", uploadItem.name);
                    exData.put("fsize", uploadItem.fileSize);
                    exData.put("sha1", FileHashUtil.getFileHash(uploadItem.key));
                    // Plain files send no package name.
                    exData.put("pkg", uploadItem.isFile ? "" : uploadItem.packageName);
                    String data = ApiClient.manageSoftware(deviceId, exData.toString(), "upload_sign");
                    Logger.e(TAG, "upload sign data is null " + (data == null));
                    if (data != null) {
                        JSONObject json = new JSONObject(data);
                        String code = json.optString("code");
                        if ("200".equals(code)) {
                            JSONObject sign = json.getJSONObject("data");
                            CosUploadConfig config = new CosUploadConfig();
                            config.appId = sign.optString("appid");
                            config.bucket = sign.optString("bucket");
                            config.token = sign.optString("token");
                            config.taskId = sign.optString("taskid");
                            config.path = sign.optString("path");
                            config.expireTime = sign.optString("expiretime");
                            config.region = sign.optString("region");
                            cosConfig = config;
                            message.what = MSG_SIGN_READY;
                        } else {
                            message.obj = json.optString("msg");
                            UserInfo.promptLogin(FileUploadingActivity.this, code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                messageHandler.sendMessage(message);
            }
        }).start();
    }

    private void startUpload() {
        cancelView.setVisibility(View.VISIBLE);
        updateProgress(0);
        try {
            if (cosService == null) {
                cosService = CosServiceFactory.createService(getApplicationContext(), cosConfig.appId, cosConfig.region, cosConfig.token);
            }
            cosService.cancelAll();
            TransferManager transferManager = new TransferManager(cosService, new TransferConfig.Builder().build());
            uploadTask = transferManager.upload(cosConfig.bucket, cosConfig.path, uploadItem.key, null);
            uploadTask.setCosXmlProgressListener(new CosXmlProgressListener() {
                @Override
                public void onProgress(long complete, long target) {
                    messageHandler.sendMessage(messageHandler.obtainMessage(MSG_PROGRESS,
                            (int) (complete * 100 / Math.max(target, 1)), 0));
                }
            });
            uploadTask.setCosXmlResultListener(new CosXmlResultListener() {
                @Override
                public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                    messageHandler.sendEmptyMessage(MSG_UPLOAD_SUCCESS);
                }

                @Override
                public void onFail(CosXmlRequest request, CosXmlClientException clientException,
                                   CosXmlServiceException serviceException) {
                    Logger.e(TAG, "upload fail");
                    messageHandler.sendEmptyMessage(MSG_UPLOAD_FAIL);
                }
            });
            uploadStarted = true;
            uploadFinished = false;
        } catch (Exception e) {
            e.printStackTrace();
            messageHandler.sendEmptyMessage(MSG_UPLOAD_FAIL);
        }
    }

    /**
     * Retrying resumes the kept task, or starts over when there is none; giving up leaves the
     * upload unfinished.
     */
    private void showRetryDialog(int msgRes) {
        AlertDialog dialog = DialogUtils.showConfirmDialog(this, R.string.notice, msgRes, new DialogUtils.DialogCallback() {
            @Override
            public void onConfirm(View view, AlertDialog dialog) {
                DialogUtils.dismissDialog(dialog);
                if (uploadTask != null) {
                    uploadTask.resume();
                } else {
                    startUpload();
                }
            }

            @Override
            public void onCancel(View view, AlertDialog dialog) {
                DialogUtils.dismissDialog(dialog);
                cancelUpload();
            }
        });
        dialog.setCancelable(false);
    }

    private void cancelUpload() {
        if (uploadTask != null) {
            uploadTask.cancel();
            uploadTask = null;
        }
        if (cosService != null) {
            cosService.cancelAll();
        }
        setResult(uploadStarted && !uploadFinished ? RESULT_UNFINISHED : RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cosService != null) {
            cosService.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
