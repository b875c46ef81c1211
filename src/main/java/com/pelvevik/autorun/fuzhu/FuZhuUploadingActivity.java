/*
 * Runs one upload of a local file in three steps: a signed POST asks the app server for COS
 * credentials and a target path, the COS transfer SDK uploads the file, and a signed GET reports
 * the outcome back to the server. Network work runs on plain background threads that hand results
 * to the UI thread as message codes through messageHandler, and handleMessage's switch then drives
 * the progress bar and the dialogs. State set on worker threads (cosConfig, fid, uploadTask,
 * uploadStarted) is read later by the dialog and exit paths, so cosConfig must be filled before an
 * upload or a report runs. The uploadStarted and uploadFinished flags decide whether leaving the
 * screen cancels and reports the transfer or simply closes it.
 */
package com.pelvevik.autorun.fuzhu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.BaseSwipeBackActivity;
import com.pelvevik.autorun.R;
import app.cos.CosUploadConfig;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.ListItem;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.FileHashUtil;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import models.FlagHolder;
import app.cos.CosServiceFactory;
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
import com.tencent.cos.xml.transfer.TransferState;
import com.tencent.cos.xml.transfer.TransferStateListener;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 辅助上传页面
 */

public class FuZhuUploadingActivity extends BaseSwipeBackActivity implements View.OnClickListener, MessageCallback {
	private static final String TAG = FuZhuUploadingActivity.class.getSimpleName();
	public static final int REQUEST_CODE=101;
	/**
	 * Request code used by launch. Every setResultAndFinish call in this class passes RESULT_OK,
	 * so the caller sees RESULT_OK on each exit except the early finish() in readIntentData, which
	 * sets no result.
	 */
	public static final int REQUEST_CODE_UPLOADING=101;
	/**
	 * These two codes are static, unlike the others, because the static reportUploadResult posts
	 * them to the handler it is given. All codes from 1 to 11 must stay distinct, since
	 * handleMessage switches on them.
	 */
	private static final int MSG_REPORT_DONE=10;
	private static final int MSG_REPORT_FAILED=11;
	private static final String EXTRA_UPLOAD_FILE_INFO="upload_file_info";
	/**
	 * Shared across instances: launch writes it, readIntentData may replace it from the Intent
	 * extra, and onDestroy clears it once the screen finishes.
	 */
	private static ListItem uploadInfo=null;
	private String filePath;//需要上传的文件路径
	/**
	 * Cached file hash, sent to the server under sha1; it is computed only while still empty.
	 */
	private String fileMd5;
	private TextView titleView;
	private View backView;
	private TextView fileNameView;
	private TextView progressTextView;
	private ProgressBar progressBar;
	private View uploadSuccView;
	private View cancelView;
	private final int  MSG_UPLOAD_SUCCESS=1;
	private final int  MSG_UPLOAD_FAIL=2;
	private final int  MSG_PROGRESS=3;
	private final int MSG_UNUSED_4=4;
	private final int  MSG_SIGN_READY=5;
	private final int  MSG_SIGN_ERROR=6;
	private final int  MSG_ERROR_TOAST=7;
	private final int  MSG_UNUSED_8=8;
	private final int  MSG_SAME_FILE=9;
	/**
	 * Built with this activity as its MessageCallback. Worker threads and SDK listeners post codes
	 * here, and handleMessage then makes the view changes.
	 */
	private MessageHandler messageHandler=new MessageHandler(this);
	private CosXmlSimpleService cosService;
	private CosUploadConfig cosConfig;
	private TransferManager transferManager;
	/**
	 * Server-side id returned with the upload sign. It stays empty until the sign request succeeds
	 * and is sent in both the success report and the cancel report.
	 */
	private String fid="";
	/**
	 * Set on the upload thread once a task exists. Started and not finished marks a transfer in
	 * flight, which makes leaving the screen cancel and report it instead of just closing.
	 */
	private boolean uploadStarted;//上传是否已经启动
	private boolean uploadFinished;//上传是否已经结束
	private COSXMLUploadTask uploadTask=null;
	private CosXmlProgressListener progressListener;
	private CosXmlResultListener resultListener;
	/**
	 * progressDialog is replaced by each showProgressDialog call. messageDialog holds one retry,
	 * fail or same-file dialog at a time, and the previous one is dismissed before a new one is
	 * shown.
	 */
	private AlertDialog progressDialog=null;
	private AlertDialog exitDialog=null;
	private AlertDialog messageDialog=null;

	/**
	 * 启动上传页面
	 * @param currentActivity 当前所在的activity
	 */
	public static void launch(Activity currentActivity, ListItem uploadInfo){
		try {
			Intent intent=new Intent(currentActivity, FuZhuUploadingActivity.class);
			// The item is handed over in a static field, not as an Intent extra. readIntentData
			// falls back to this field when the extra is absent, and onDestroy clears it once the
			// screen finishes, so a recreated screen still finds it.
			FuZhuUploadingActivity.uploadInfo=uploadInfo;
			// Launched for a result, so the caller receives REQUEST_CODE_UPLOADING when this
			// screen finishes.
			currentActivity.startActivityForResult(intent,REQUEST_CODE_UPLOADING);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fuzhu_uploading);
		readIntentData();
		// readIntentData calls finish() when there is no item or the file is missing. Stopping
		// here keeps initViews and the sign request from reading a null uploadInfo.
		if(isFinishing()){
			return;
		}
		initViews();
		// Starts the chain: the sign request, then the upload on MSG_SIGN_READY, then the result
		// report on MSG_UPLOAD_SUCCESS.
		requestUploadSign();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(isFinishing()){
			FuZhuUploadingActivity.uploadInfo=null;
		}
		if (cosService != null) {
			// The COS service is released when the activity is destroyed, not when it stops, so
			// an upload goes on while the app is in the background.
			cosService.release();
		}
	}

	@Override
	public void onClick(View v) {
		try {
			int id = v.getId();
			switch (id) {
				// Cancel works at any stage: cancelUploadTask stops the task, reports the cancel
				// with fid and the task id, and closes with RESULT_OK.
				case R.id.cancelUpload:
					Toast.makeText(getApplicationContext(), "取消上传", Toast.LENGTH_SHORT).show();
					cancelUploadTask();
					break;
				case R.id.head_back:
					// Mirrors onBackPressed, so both ways out ask for confirmation while a
					// transfer is in flight.
					if (!uploadFinished&&uploadStarted) {
						showExitConfirmDialog();
					} else {
						exitActivity();
					}
					break;
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		if (!uploadFinished&&uploadStarted) {
			showExitConfirmDialog();
		} else {
			exitActivity();
		}
	}

	@Override
	public void handleMessage(Message msg) {
		try{
			// Worker threads keep running after the screen closes, so messages can still arrive.
			// Skipping them keeps view and dialog calls off a finished activity.
			if(NetUtil.isActivityFinished(this)){
				return;
			}
			switch (msg.what){
				case MSG_PROGRESS:
					updateProgress(msg.arg1);
					break;
				case MSG_UPLOAD_SUCCESS:
					Logger.e(TAG,"上传成功");
					DialogUtils.dismissDialog(progressDialog);
					// Marking the upload finished before reporting makes later exits close the
					// screen without sending a cancel report.
					uploadFinished=true;
					uploadTask=null;
					updateProgress(100);
					cancelView.setVisibility(View.INVISIBLE);
					uploadSuccView.setVisibility(View.VISIBLE);
					// Passing true shows a wait dialog; the report's outcome comes back as
					// MSG_REPORT_DONE or MSG_REPORT_FAILED.
					reportUploadSuccess(true);
					break;
				case MSG_SIGN_READY://获取到上传签名过程成功
					DialogUtils.dismissDialog(progressDialog);
					// cosConfig is filled only when the server answered code 200, so a null here
					// means there are no usable credentials, and it is handled as a sign error.
					if(cosConfig!=null) {
						// Keeps the display on while this view is shown, so the screen does not
						// turn off during a long upload.
						progressTextView.setKeepScreenOn(true);
						startUpload(false);
					}else{
						messageHandler.sendEmptyMessage(MSG_SIGN_ERROR);
					}
					break;
				case MSG_SIGN_ERROR://获取上传签名失败
					DialogUtils.dismissDialog(progressDialog);
					Toast toast;
					// obj carries the server's msg text when the server answered with an error
					// code. A null obj, from a network failure or an exception, falls back to the
					// upload_error string.
					if(msg.obj!=null&&(msg.obj instanceof String)){
						toast=Toast.makeText(getApplicationContext(),msg.obj.toString(),Toast.LENGTH_SHORT);
					}else {
						toast=Toast.makeText(getApplicationContext(), R.string.upload_error, Toast.LENGTH_SHORT);
					}
					toast.show();
					exitActivity();
					break;
				case MSG_ERROR_TOAST:
					DialogUtils.dismissDialog(progressDialog);
					(msg.obj!=null?Toast.makeText(getApplicationContext(),msg.obj.toString(),Toast.LENGTH_SHORT)
							:Toast.makeText(getApplicationContext(), R.string.upload_error, Toast.LENGTH_SHORT)).show();
					setResultAndFinish(Activity.RESULT_OK);
					break;
				case MSG_SAME_FILE:
					DialogUtils.dismissDialog(progressDialog);
					showSameFileDialog();
					break;
				case MSG_UPLOAD_FAIL:
					// The SDK failure is split by current connectivity: with a network the retry
					// dialog is shown, without one the no-network dialog. Both offer to resume or
					// restart on confirm.
					if(NetUtil.isNetworkAvailable(getApplicationContext())){
						showRetryDialog(R.string.upload_fail2);
					}else{
						showNoNetworkDialog();
					}
					break;
				// Only the success report posts these two codes. A failed report opens a dialog
				// whose confirm button sends the report again.
				case MSG_REPORT_FAILED:
					DialogUtils.dismissDialog(progressDialog);
					showUploadFailDialog(R.string.upload_fail2);
					break;
				case MSG_REPORT_DONE:
					DialogUtils.dismissDialog(progressDialog);
					showSuccessDialog();
					break;
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	private void readIntentData(){
		try{
			Intent intent=getIntent();
			// An Intent extra, when present, takes precedence over the static item set by launch.
			if (intent.hasExtra(EXTRA_UPLOAD_FILE_INFO)){
				uploadInfo=(ListItem) intent.getSerializableExtra(EXTRA_UPLOAD_FILE_INFO);
			}
			// With neither source, the screen closes at once, and onCreate then sees isFinishing()
			// and stops.
			if(uploadInfo==null){
				finish();
				return;
			}
			// The item's key holds the local file path; the same key is later hashed, read for the
			// icon and uploaded.
			filePath=uploadInfo.key;
			File file=new File(filePath);
			if(TextUtils.isEmpty(filePath)||!file.exists()){//文件路径为空或者文件不存在
				Toast.makeText(getApplicationContext(),R.string.upload_file_no_exists,Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void initViews(){
		try{
			titleView=findViewById(R.id.head_title);
			backView=(LinearLayout) findViewById(R.id.head_back);
			fileNameView=findViewById(R.id.fileName);
			progressTextView=findViewById(R.id.progressText);
			progressBar=findViewById(R.id.uploadBar);
			uploadSuccView=findViewById(R.id.uploadSucc);
			cancelView=findViewById(R.id.cancelUpload);
			titleView.setText(R.string.uploading);
			backView.setOnClickListener(this);
			cancelView.setOnClickListener(this);
			// Sets the bar and label to 0% before any progress message arrives.
			updateProgress(0);
			fileNameView.setText(uploadInfo.name);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 上报上传取消动作
	 */
	public static void reportUploadCancel(String fid,String taskId) {
		// Result "2" marks a cancel. It is reported with no handler, so reportUploadResult tries
		// up to six times and tells no one the outcome.
		reportUploadResult(fid, taskId, "2", null);
	}

	/**
	 * 上报上传结果
	 * @param fid
	 * @param taskId
	 * @param result
	 * @param handler
	 */
	private static void reportUploadResult(final String fid, final String taskId, final String result, final Handler handler) {
		// Runs off the UI thread because it makes a blocking HTTP call and may sleep between
		// tries. The thread is not tied to the activity, so a cancel report goes on after
		// finish().
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<>();
					params.put("token", ApiConfig.getCurrentTermToken());
					params.put("uid",ApiConfig.getCurrentTermId());
					params.put("fid", fid);
					params.put("taskid", taskId);
					params.put("result", result);
					params.put("_ts", String.valueOf(System.currentTimeMillis()));
					// The query and its _sign value are built once, so every retry sends the same
					// _ts and signature. NetUtil.signParams computes _sign over the same map with
					// SIGN_KEY and a # separator.
					String reportUrl = ApiConfig.buildApiUrl(ApiConfig.FUZHU_REPORT_URL) + NetUtil.buildQuery(params, null) + "&_sign=" + NetUtil.signParams(params, ApiConfig.SIGN_KEY, "#");
					// One try when a handler waits for the result, six when none does. Example: a
					// cancel report that keeps getting non-200 answers tries six times with a
					// 2-second pause after each, about 12 seconds in all, then stops without
					// telling anyone.
					int tryTimes=1;
					if(handler==null){
						tryTimes=6;
					}
					while(tryTimes>0){
						try {
							Logger.e(TAG,"fuzhu upload result report tryTimes="+tryTimes);
							String reportData = NetUtil.decodeResponse(NetUtil.httpGet(reportUrl));
							Logger.e(TAG,"fuzhu upload result report data="+reportData);
							if(reportData!=null) {
								JSONObject root = new JSONObject(reportData);
								String code = JsonUtils.getString("code", root);
								// Only the string code "200" counts as success. A null body or any
								// other code uses up one try after the pause; an exception, such
								// as unparsable JSON, also uses up one try but skips the pause.
								if ("200".equals(code)) {
									Logger.e(TAG,"文件上传结果汇报成功 tryTimes="+tryTimes);
									if (handler != null) {
										handler.sendEmptyMessage(MSG_REPORT_DONE);
										return;
									}
									// Without a handler, a success just leaves the loop, and the
									// final handler check then posts nothing.
									break;
								}
							}
							Logger.e(TAG,"上传结果汇报失败 tryTimes="+tryTimes);
							Thread.sleep(2000);
							tryTimes--;
						} catch (Exception ex) {
							ex.printStackTrace();
							// 出错也计入重试次数，避免无限重试
							tryTimes--;
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Reached when all tries fail or the outer block throws. With a handler, this is
				// the only path to MSG_REPORT_FAILED, because a success returns early.
				if (handler != null) {
					handler.sendEmptyMessage(MSG_REPORT_FAILED);
				}
			}
		}).start();
	}

	/**
	 * 上报上传成功通知
	 */
	private void reportUploadSuccess(boolean needDialog){
		if(needDialog) {
			progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
		}
		// Result "1" marks success. Passing messageHandler limits the report to one try and routes
		// its outcome back to handleMessage; the upload only starts after cosConfig has been
		// filled.
		reportUploadResult(fid,cosConfig.taskId,"1",messageHandler);
	}

	/**
	 * 更新进度
	 * @param percent
	 */
	private void updateProgress(int percent){
		// The null checks cover views that initViews did not set.
		if(progressBar!=null){
			progressBar.setProgress(percent);
		}
		if(progressTextView!=null){
			progressTextView.setText(percent+"%");
		}
	}

	/**
	 * 请求上传签名
	 */
	private void requestUploadSign(){
		updateProgress(0);
		// The wait dialog stays up until handleMessage dismisses it for MSG_SIGN_READY,
		// MSG_SIGN_ERROR or MSG_SAME_FILE. A fileSize at or above 524288000 picks the alternate
		// message.
		progressDialog = DialogUtils.showProgressDialog(this,uploadInfo.fileSize>=524288000?R.string.file_too_big_please_wait:R.string.please_wait);
		try {
			// The icon string is read on the UI thread before the worker starts; a null result is
			// sent as an empty icon.
			String uploadIcon = NetUtil.getIconString(uploadInfo.key);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Cleared first, so any outcome other than a 200 answer leaves no
						// credentials from an earlier request.
						cosConfig = null;
						if(TextUtils.isEmpty(fileMd5)){
							fileMd5=FileHashUtil.getFileHash(uploadInfo.key);
						}
						Logger.e(TAG,"file md5="+fileMd5);
						Map<String, String> params = new HashMap<>();
						params.put("plat", ApiConfig.PLATFORM_TAG);
						params.put("_ts", String.valueOf(System.currentTimeMillis()));
						params.put("spid", ApiConfig.getChannelId(getApplicationContext()));
						params.put("token", ApiConfig.getCurrentTermToken());
						params.put("act", "add_fuzhu_info");
						// A non-empty item path is sent as fid; the log marks this case as an
						// update of an existing entry.
						if(!TextUtils.isEmpty(uploadInfo.path)){
							params.put("fid",uploadInfo.path);
							Logger.e(TAG,"更新辅助 fid="+uploadInfo.path);
						}
						JSONObject postJson = new JSONObject();
						// Text fields are URL-encoded as UTF-8 before going into the JSON body. A
						// null summary, category or extra makes URLEncoder throw, and the flow
						// ends as MSG_SIGN_ERROR.
						postJson.put("name", URLEncoder.encode(uploadInfo.summary, "utf-8"));
						Logger.e(TAG, "fuzhu icon string is null " + (uploadIcon == null));
						if (uploadIcon == null) {
							postJson.put("icon", "");
						} else {
							postJson.put("icon", uploadIcon);
						}
						postJson.put("img_h", "");
						postJson.put("apk_name", uploadInfo.packageName);
						postJson.put("sha1", fileMd5);
						postJson.put("des", URLEncoder.encode(uploadInfo.category, "utf-8"));
						postJson.put("fdes", URLEncoder.encode(uploadInfo.extra, "utf-8"));
						postJson.put("ver", uploadInfo.version);
						postJson.put("fsize", uploadInfo.fileSize);//文件大小
						postJson.put("is_public", "1");//是否对外发布
						postJson.put("is_free",uploadInfo.sortOrder);//是否免费
						// The signature covers only the query parameters, not the JSON body.
						String requestUrl = ApiConfig.buildApiUrl(ApiConfig.FUZHU_SIGN_URL) + NetUtil.buildQuery(params, null) + "&_sign=" + NetUtil.signParams(params, ApiConfig.SIGN_KEY, "#");
						Logger.e(TAG, "get fuzhu upload sign request");
						String responseStr = NetUtil.decodeResponse(NetUtil.httpPost(requestUrl, postJson.toString()));
						Logger.e(TAG, "get fuzhu upload sign data is null " + (responseStr == null));
						if (responseStr != null) {
							JSONObject resultJson = new JSONObject(responseStr);
							String code = JsonUtils.getString("code", resultJson);
							if ("200".equals(code)) {
								JSONObject data = JsonUtils.getJSONObject("data", resultJson);
								cosConfig = new CosUploadConfig();
								cosConfig.appId = JsonUtils.getString("appid", data);
								cosConfig.bucket = JsonUtils.getString("bucket", data);
								cosConfig.token = JsonUtils.getString("token", data);
								cosConfig.taskId = JsonUtils.getString("taskid", data);
								cosConfig.path = JsonUtils.getString("path", data);
								cosConfig.expireTime = JsonUtils.getString("expiretime", data);
								cosConfig.region = JsonUtils.getString("region", data);
								fid = JsonUtils.getString("fid", data);
								messageHandler.sendEmptyMessage(MSG_SIGN_READY);
								return;
							} else {
								// Code 5014 ends the flow with the same-file dialog and no error
								// toast.
								if ("5014".equals(code)) {//提示文件已存在，结束上传
									messageHandler.sendEmptyMessage(MSG_SAME_FILE);
									return;
								}
								Message msg = messageHandler.obtainMessage();
								msg.what = MSG_SIGN_ERROR;
								msg.obj = JsonUtils.getString("msg", resultJson);
								messageHandler.sendMessage(msg);
								// The server code is also handed to UserInfo.promptLogin, after
								// the error message has been queued.
								UserInfo.promptLogin(FuZhuUploadingActivity.this, code);
								return;
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// Reached on a null response or any exception. The message has no obj, so the
					// default upload_error toast is shown.
					messageHandler.sendEmptyMessage(MSG_SIGN_ERROR);
				}
			}).start();
		}catch (Exception e){
			e.printStackTrace();
			messageHandler.sendEmptyMessage(MSG_SIGN_ERROR);
		}
	}

	/**
	 * 初始化Cos服务
	 */
	private void initCosService(){
		try {
			// The service is built from the credentials in cosConfig and kept until onDestroy. The
			// listeners below are shared by every task that startUpload creates.
			cosService = CosServiceFactory.createService(getApplicationContext(),cosConfig.appId,cosConfig.region,cosConfig.token);
			progressListener = new CosXmlProgressListener() {
				@Override
				public void onProgress(long complete, long target) {
					Logger.e(TAG, "complete=" + complete + ", target=" + target + ",percent=" + (complete * 100 / target));
					// Dividing by a float keeps the fraction until the cast truncates it: 512 of
					// 2048 bytes gives 25, and 2047 of 2048 gives 99, not 100.
					int percent = (int) (complete * 100 / (target * 1.0f));
					Logger.e(TAG, "upload progress =" + percent + "% , sendSize=" + complete + " ,totalSize=" + target);
					if (messageHandler != null) {
						Message msg = messageHandler.obtainMessage();
						msg.what = MSG_PROGRESS;
						msg.arg1 = percent;
						messageHandler.sendMessage(msg);
					}
				}
			};
			resultListener = new CosXmlResultListener() {
				@Override
				public void onFail(CosXmlRequest request, CosXmlClientException clientException, CosXmlServiceException serviceException) {
					Logger.e(TAG, "upload fail");
					// Only the message code goes to the UI thread; the client exception details
					// are just logged here.
					if (messageHandler != null) {
						messageHandler.sendEmptyMessage(MSG_UPLOAD_FAIL);
					}
					if (clientException != null) {
						Logger.e(TAG, "upload fail code=" + clientException.errorCode + ",error=" + clientException.getMessage());
					}
				}

				@Override
				public void onSuccess(CosXmlRequest request, CosXmlResult result) {
					Logger.e(TAG, "upload succ ");
					if (messageHandler != null) {
						Message msg = messageHandler.obtainMessage();
						msg.what = MSG_UPLOAD_SUCCESS;
						msg.arg1 = 0;
						messageHandler.sendMessage(msg);
					}
				}
			};
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 开启上传任务
	 */
	private void startUpload(boolean resume) {
		// The cancel button is shown again and the bar reset on every start, including a restart
		// from a retry dialog.
		cancelView.setVisibility(View.VISIBLE);
		updateProgress(0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The service and listeners are created on this worker thread the first time,
					// then reused for later restarts.
					if (cosService == null) {
						initCosService();
					}
					// Anything still running on the service, and any previous task, is cancelled
					// first, so a restart does not run alongside an earlier transfer.
					cosService.cancelAll();
					if (uploadTask != null) {
						uploadTask.cancel();
					}
					TransferConfig transferConfig=new TransferConfig.Builder().build();
					// A new TransferManager is built for each start, and the local filePath goes
					// to cosConfig.bucket at cosConfig.path.
					transferManager=new TransferManager(cosService,transferConfig);
					String cosPath = cosConfig.path;
					Logger.e(TAG,"cosPath="+cosPath);
					uploadTask = transferManager.upload(cosConfig.bucket, cosPath, filePath, null);
					Logger.e(TAG,"task id="+uploadTask.getUploadId()+" ,task state="+uploadTask.getTaskState());
					// Progress and result reach the UI thread only through these listeners and
					// messageHandler.
					uploadTask.setCosXmlProgressListener(progressListener);
					uploadTask.setCosXmlResultListener(resultListener);
					uploadTask.setTransferStateListener(new TransferStateListener() {
						@Override
						public void onStateChanged(TransferState state) {
							// 任务状态回调，可以根据这个state来进行判断
							Logger.e(TAG,"upload state change:"+state.name());
						}
					});
					// The flags are set from this worker thread. If anything above throws on a
					// first start, they stay false, and leaving the screen then closes it without
					// a cancel report.
					if (uploadTask != null) {
						uploadStarted = true;
						uploadFinished = false;
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void exitActivity(){
		// A transfer in flight is cancelled and reported, which also finishes the screen;
		// otherwise the screen closes directly.
		if(!uploadFinished&&uploadStarted) {
			cancelUploadTask();
		}else{
			setResultAndFinish(Activity.RESULT_OK);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Each pause and resume is passed on to MobclickAgent for this activity.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * 暂停上传
	 */
	private void pauseUpload(){
		// Pauses the current task if there is one; resume() from the retry dialogs continues such
		// a task.
		if(uploadTask!=null){
			uploadTask.pause();
		}
	}

	/**
	 * 设置结果返回码，并且退出
	 * @param resultCode
	 */
	private void setResultAndFinish(int resultCode){
		setResult(resultCode);
		finish();
	}

	/**
	 * 取消上传
	 */
	private void cancelUploadTask(){
		try {
			Logger.e(TAG,"cancelUploadTask");
			if (uploadTask != null) {
				uploadTask.cancel();
				uploadTask=null;
			}
			if (cosService != null) {
				cosService.cancelAll();
			}
			// The cancel report runs on its own thread with up to six tries, so the finish() right
			// after it does not stop the report.
			reportUploadCancel(fid,cosConfig.taskId);
			setResultAndFinish(Activity.RESULT_OK);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 显示退出确认对话框
	 */
	private void showExitConfirmDialog() {
		// Confirm calls exitActivity, which cancels and reports the transfer while it is still in
		// flight. Cancel only closes the dialog, and the upload keeps going.
		exitDialog=DialogUtils.showConfirmDialog(this, R.string.notice, R.string.upload_exit, new DialogUtils.DialogCallback() {
			@Override
			public void onConfirm(View view, AlertDialog dialog) {
				exitActivity();
				DialogUtils.dismissDialog(exitDialog);
			}

			@Override
			public void onCancel(View view, AlertDialog dialog) {
				DialogUtils.dismissDialog(exitDialog);
			}
		});
	}

	/**
	 * 显示上传失败对话框
	 */
	private void showUploadFailDialog(int resId){
		DialogUtils.dismissDialog(messageDialog);
		// Shown when the success report failed. Confirm sends the success report again with a new
		// wait dialog. Cancel closes the screen without a cancel report, because uploadFinished is
		// already true.
		messageDialog=DialogUtils.showConfirmDialog(this, R.string.notice, resId, new DialogUtils.DialogCallback() {
			@Override
			public void onConfirm(View view, AlertDialog dialog) {
				DialogUtils.dismissDialog(messageDialog);
				reportUploadSuccess(true);
			}

			@Override
			public void onCancel(View view, AlertDialog dialog) {
				DialogUtils.dismissDialog(messageDialog);
				exitActivity();
			}
		});
		// Back and outside taps are blocked, so the dialog ends only through one of its buttons.
		messageDialog.setCancelable(false);
		messageDialog.setCanceledOnTouchOutside(false);
	}

	private void showSameFileDialog() {
		Logger.e(TAG,"showUploadFailBecauseSmaeFileDialog");
		DialogUtils.dismissDialog(messageDialog);
		// The server already has this file. The only button closes the screen, and because no
		// upload has started yet, exitActivity finishes without a cancel report.
		messageDialog=DialogUtils.showTipDialog(this, R.string.notice, R.string.fuzhu_upload_fail_because_same_file, new DialogUtils.DialogClickListener() {
			@Override
			public void onClick(View view, AlertDialog dialog) {
				DialogUtils.dismissDialog(messageDialog);
				exitActivity();
			}
		});
		messageDialog.setCancelable(false);
		messageDialog.setCanceledOnTouchOutside(false);
	}


	private void showRetryDialog(int resId){
		DialogUtils.dismissDialog(messageDialog);
		messageDialog=DialogUtils.showConfirmDialog(this, R.string.notice, resId, new DialogUtils.DialogCallback() {
			@Override
			public void onConfirm(View view, AlertDialog dialog) {
				// An existing task is resumed. Without one, a fresh upload starts, which cancels
				// leftovers and begins again from 0%.
				if(uploadTask!=null){
					uploadTask.resume();
				}else{
					startUpload(true);
				}
				DialogUtils.dismissDialog(messageDialog);
			}

			@Override
			public void onCancel(View view, AlertDialog dialog) {
				DialogUtils.dismissDialog(messageDialog);
				exitActivity();
			}
		});
		messageDialog.setCancelable(false);
		messageDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Offers the same choices as the retry dialog, with a message for a failure that happened
	 * without a network connection.
	 */
	private void showNoNetworkDialog(){
		DialogUtils.dismissDialog(messageDialog);
		messageDialog=DialogUtils.showConfirmDialog(this, R.string.notice, R.string.upload_fail_no_network, new DialogUtils.DialogCallback() {
			@Override
			public void onConfirm(View view, AlertDialog dialog) {
				if(uploadTask!=null){
					uploadTask.resume();
				}else{
					startUpload(true);
				}
				DialogUtils.dismissDialog(messageDialog);
			}

			@Override
			public void onCancel(View view, AlertDialog dialog) {
				DialogUtils.dismissDialog(messageDialog);
				exitActivity();
			}
		});
		messageDialog.setCancelable(false);
		messageDialog.setCanceledOnTouchOutside(false);
	}

	private void showSuccessDialog() {
		// The item's summary is shown in brackets before the success text.
		String message="【"+uploadInfo.summary+"】 "+getString(R.string.upload_succ);
		AlertDialog dialog=DialogUtils.showTipDialog(this, getString(R.string.notice), message, new DialogUtils.DialogClickListener() {
			@Override
			public void onClick(View view, AlertDialog dialog) {
				DialogUtils.dismissDialog(dialog);
				// A FlagHolder(true) event is posted on the default EventBus before closing.
				// exitActivity then finishes with RESULT_OK, because uploadFinished is true.
				EventBus.getDefault().post(new FlagHolder(true));
				exitActivity();
			}
		});
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	}
}
