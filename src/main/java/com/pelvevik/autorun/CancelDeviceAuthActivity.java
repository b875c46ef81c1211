/*
 * Shows one device's authorization details and lets the user cancel that authorization. onCreate
 * reads the DeviceInfo and auth flag from the launching intent, binds the views, then calls
 * loadAuthInfo. That request and cancelAuth each run on a background thread, post signed form data
 * to the same auth-operation path, and report back only through handler messages. handleMessage
 * dismisses the wait dialog, stops the loading view and, after a successful load, calls
 * refreshAuthView, which reads the authInfo and extendTime fields filled by the background load.
 * Callers get RESULT_OK after a successful cancel, or when a load finds no permission, and
 * RESULT_BACK from the header back button.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.model.DeviceInfo.AuthInfo;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 取消设备授权页
 */
public class CancelDeviceAuthActivity extends BaseSwipeBackActivity implements OnClickListener, MessageCallback {

	private final String tag = CancelDeviceAuthActivity.class.getSimpleName();
	
	/**
	 * Intent extra keys written by startWithAuth and read by readIntent, so both sides must keep
	 * the same strings.
	 */
	private static final String EXTRA_DEVICE_INFO = "device_info";
	private static final String EXTRA_DEVICE_IS_AUTH = "device_is_auth";
	
	/**
	 * Result code set when the user leaves through the header back button, so a caller can tell it
	 * apart from the RESULT_OK set after a cancel.
	 */
	protected static final int RESULT_BACK = 12;
	/**
	 * Request code passed to startActivityForResult, so the caller's onActivityResult can match
	 * the reply to this screen.
	 */
	protected static final int requestCode = 501;

	/**
	 * Message codes that the background runnables send and handleMessage switches on.
	 */
	private final int MSG_CANCEL_SUCCESS = 1;
	private final int MSG_CANCEL_FAIL = 2;
	private final int MSG_LOAD_SUCCESS = 3;
	private final int MSG_LOAD_FAIL = 4;
	private final int MSG_NO_PERMISSION = 5;

	/**
	 * Progress dialog shown while a request runs; each request replaces it, and handleMessage
	 * dismisses and clears it on any reply.
	 */
	private AlertDialog waitDialog;
	private View backView;

	private TextView titleView, headButton;
	private View headRightLayout;
	private ImageView headRightImageView;
	
	private CommonLoadAnimView loadView;
	private TextView deviceNameView;
	private TextView deviceIdView;
	private TextView deviceTimeView;

	private View codeLayout;
	private TextView codeView;
	private View copyView;
	private View codeLine;

	private View userLayout;
	private TextView userNameView;
	private View userLine;

	private View codeStateLayout;
	private TextView stateView;
	private View codeStateLine;
	private TextView endTimeTitleView;
	private TextView endTimeView;

	private View cancelAuthButton;
	
	private DeviceInfo deviceInfo;
	/**
	 * Auth flag from the intent; loadAuthInfo uses it to choose between get_auth_info and
	 * get_auth_info_own.
	 */
	private String deviceIsAuth;
	
	/**
	 * Extended time from the last successful load, or null; it is written on the background thread
	 * and read by refreshAuthView.
	 */
	private String extendTime;
	
	/**
	 * Becomes the same object as deviceInfo.authInfo once a load succeeds; it stays null until
	 * then, which the copy handler checks.
	 */
	private AuthInfo authInfo;

	/**
	 * Receives the messages posted by the background runnables and passes them to handleMessage
	 * through MessageCallback.
	 */
	private Handler handler = new MessageHandler(this);

	/**
	 * 取消设备授权
	 */
	private void cancelAuth(){
		// Without a network the request is skipped with a toast, and no wait dialog is shown.
		if(!NetUtil.isNetworkAvailable(getApplicationContext())){
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		
		waitDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
		ApiClient.runInBackground(new Runnable() {
			
			@Override
			public void run() {
				try{
					
					Map<String, String> dataMap = new HashMap<String, String>();
					dataMap.put("token", ApiConfig.getCurrentTermToken());
					dataMap.put("_ts", String.valueOf(System.currentTimeMillis()));
					
					JSONObject json = new JSONObject();
					json.put("tid", deviceInfo.deviceId);
					
					// Owners send quit_auth with the owner uid. Other users send quit_auth_own
					// with their own user id as uid.
					if (deviceInfo.isOwner()) {
						dataMap.put("act", "quit_auth");
						json.put("own_uid", deviceInfo.getOwnUid());
					}else {
						dataMap.put("act", "quit_auth_own");
						json.put("uid", ApiConfig.getCurrentTermId());
					}
					
					dataMap.put("data", json.toString());
					
					// The signature covers every entry put so far, so _sign has to be added last
					// and any new parameter must go in before this call.
					String sign = NetUtil.signParams(dataMap, ApiConfig.ENCRYPT_KEY, "#");
					dataMap.put("_sign", sign);

					String url = ApiConfig.buildApiUrl(ApiConfig.PATH_TERM_AUTH_OPER);
					String data = ApiClient.postForm(url, dataMap);
					Logger.log(tag, "cancel auth device data="+ data);

					// A null body skips this block and ends at the generic failure message below.
					if(data != null){

						JSONObject object=new JSONObject(data);
						String code = JsonUtils.getString("code", object);
						if("200".equals(code)){
							Logger.log(tag, "cancel auth device succ");

							Message msg = handler.obtainMessage();
							msg.what = MSG_CANCEL_SUCCESS;
							handler.sendMessage(msg);

							return;
						}else {
							// getString throws when msg is absent; the catch then leads to the
							// generic failure message with no text.
							String msgContent = object.getString("msg");
							Message msg = handler.obtainMessage();
							msg.what = MSG_CANCEL_FAIL;
							msg.obj = msgContent;
							handler.sendMessage(msg);
							
							// Receives the response code and runs after the failure message has
							// been posted.
							UserInfo.promptLogin(CancelDeviceAuthActivity.this, code);

							return;
						}	
						
					}	

				}catch(Exception e){
					e.printStackTrace();
				}

				// Reached on a null response or any exception; with no msg.obj, handleMessage
				// shows the default cancel-failure text.
				handler.sendEmptyMessage(MSG_CANCEL_FAIL);
			}
		});
	}
	
	/**
	 * 加载设备授权信息
	 */
	private void loadAuthInfo(){
		if(!NetUtil.isNetworkAvailable(getApplicationContext())){
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}

		waitDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
		ApiClient.runInBackground(new Runnable() {
			
			@Override
			public void run() {
				try{
					// Cleared first, so a failed load leaves refreshAuthView falling back to the
					// creation time.
					extendTime = null;
					Map<String, String> dataMap = new HashMap<String, String>();
					dataMap.put("token", ApiConfig.getCurrentTermToken());
					dataMap.put("_ts", String.valueOf(System.currentTimeMillis()));
					
					JSONObject json = new JSONObject();
					json.put("tid", deviceInfo.deviceId);
					
					// Only the authorized variant sends own_uid; the other variant sends the
					// device id alone.
					boolean isAuthorized = DeviceInfo.isAuthorized(deviceIsAuth);
					if(isAuthorized){
						dataMap.put("act", "get_auth_info");
						json.put("own_uid", deviceInfo.getOwnUid());
					}else {
						dataMap.put("act", "get_auth_info_own");
					}
					
					dataMap.put("data", json.toString());
					
					String sign = NetUtil.signParams(dataMap, ApiConfig.ENCRYPT_KEY, "#");
					dataMap.put("_sign", sign);

					String url = ApiConfig.buildApiUrl(ApiConfig.PATH_TERM_AUTH_OPER);
					String data = ApiClient.postForm(url, dataMap);
					Logger.log(tag, "get auth device info data="+ data);

					if(data != null){

						JSONObject object=new JSONObject(data);
						String code = JsonUtils.getString("code", object);
						if("200".equals(code)){
							Logger.log(tag, "load succ");
							
							JSONObject dataObj = JsonUtils.getJSONObject("data", object);
							// A 200 reply without a data object falls through to the generic load
							// failure.
							if(dataObj != null){
								
								// Reuses the device's AuthInfo when one exists, so
								// deviceInfo.authInfo and authInfo refer to the same object.
								authInfo = deviceInfo.authInfo;
								if(authInfo == null){
									authInfo = new AuthInfo();
									deviceInfo.authInfo = authInfo;
								}

								// is_auth is stored before the check below, so isAuthDevice sees
								// the value the server just returned.
								deviceInfo.isAuth = JsonUtils.getString("is_auth", dataObj);
								
								// When the device is neither an auth device nor owned, the fields
								// are not filled and MSG_NO_PERMISSION closes the screen.
								if(deviceInfo.isAuthDevice() || deviceInfo.isOwner()){
									authInfo.isCode = JsonUtils.getBoolean("is_code", dataObj);
									authInfo.userName = JsonUtils.getString("uname", dataObj);
									authInfo.code = JsonUtils.getString("code", dataObj);
									
									authInfo.endTime = JsonUtils.getString("a_extime", dataObj);
									
									extendTime = JsonUtils.getString("extime", dataObj);
									
									Message msg = handler.obtainMessage();
									msg.what = MSG_LOAD_SUCCESS;
									handler.sendMessage(msg);
								}else {
									handler.sendEmptyMessage(MSG_NO_PERMISSION);
								}
								
								return;
							}
							
						}else {
							String msgContent = object.getString("msg");
							Message msg = handler.obtainMessage();
							msg.what = MSG_LOAD_FAIL;
							msg.obj = msgContent;
							handler.sendMessage(msg);
							
							UserInfo.promptLogin(CancelDeviceAuthActivity.this, code);

							return;
						}	
					}	

				}catch(Exception e){
					e.printStackTrace();
				}

				handler.sendEmptyMessage(MSG_LOAD_FAIL);
			}
		});
	}
	
	/**
	 * A missing device shows a toast and calls finish, which only schedules closing, so onCreate
	 * still goes on to initViews and loadAuthInfo.
	 */
	private void readIntent(){
		try{
			Intent intent = getIntent();
			if(intent != null){
				if(intent.hasExtra(EXTRA_DEVICE_INFO)){
					deviceInfo = (DeviceInfo) intent.getSerializableExtra(EXTRA_DEVICE_INFO);	
				}
				
				if(intent.hasExtra(EXTRA_DEVICE_IS_AUTH)){
					deviceIsAuth = intent.getStringExtra(EXTRA_DEVICE_IS_AUTH);
				}				
			}
			
			if(deviceInfo == null){
				Toast.makeText(getApplicationContext(), R.string.device_auth_fail, Toast.LENGTH_SHORT).show();
				finish();
			}
			
			Logger.log(tag, "is_auth="+ deviceIsAuth);

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Hides the extra header button and shows the right image as the entry to the help screen; the
	 * back and right-image clicks both route to onClick.
	 */
	private void initHeader() {
		try {
			titleView = (TextView) findViewById(R.id.head_title);
			backView = findViewById(R.id.head_back);
			headButton = (TextView) findViewById(R.id.head_button);
			headRightLayout = findViewById(R.id.head_right_image);
			headRightImageView = (ImageView) findViewById(R.id.head_right_imageview);
					
			titleView.setText(R.string.device_auth_info);
			backView.setOnClickListener(this);
			headButton.setVisibility(View.INVISIBLE);
			
			headRightLayout.setVisibility(View.VISIBLE);
			headRightLayout.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		try {
			initHeader();
			
			loadView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
			// Retry hides the failure view and repeats the load; handleMessage shows the view
			// again if the load fails.
			loadView.setRetryListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					loadView.hideFailView();

					loadAuthInfo();
				}
			});
			
			deviceNameView = (TextView) findViewById(R.id.deviceNameView);
			deviceIdView = (TextView) findViewById(R.id.deviceIdView);
			deviceTimeView = (TextView) findViewById(R.id.deviceTimeView);

			codeLayout = findViewById(R.id.codeLay);
			codeView = (TextView) findViewById(R.id.codeView);
			copyView = findViewById(R.id.copyView);
			codeLine = findViewById(R.id.codeLine);

			userLayout = findViewById(R.id.userLay);
			userNameView = (TextView) findViewById(R.id.userView);
			userLine = findViewById(R.id.userLine);

			codeStateLayout = findViewById(R.id.codeStateLay);
			stateView = (TextView) findViewById(R.id.stateView);
			codeStateLine = findViewById(R.id.codeStateLine);

			endTimeTitleView = (TextView) findViewById(R.id.endTimeTitleView);
			endTimeView = (TextView) findViewById(R.id.endTimeView);


			cancelAuthButton = findViewById(R.id.cancelAuthView);

			// Shows the creation time until a load supplies an extended time.
			deviceNameView.setText(deviceInfo.name);
			deviceIdView.setText(deviceInfo.deviceId);
			String createTime = DeviceInfo.formatTime(CancelDeviceAuthActivity.this, deviceInfo.createTime);
			deviceTimeView.setText(createTime);
			
			copyView.setOnClickListener(this);
			cancelAuthButton.setOnClickListener(this);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the device's own isAuth field as the auth flag; startWithAuth lets a caller pass
	 * another value.
	 */
	public static void start(Activity activity, DeviceInfo deviceInfo){
		startWithAuth(activity, deviceInfo, deviceInfo.isAuth);
	}
	
	public static void startWithAuth(Activity activity, DeviceInfo deviceInfo, String isAuth){
		try{
			Intent intent = new Intent(activity, CancelDeviceAuthActivity.class);
			intent.putExtra(EXTRA_DEVICE_INFO, deviceInfo);
			intent.putExtra(EXTRA_DEVICE_IS_AUTH, isAuth);
			activity.startActivityForResult(intent, requestCode);
				
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The null checks allow these calls before initViews has bound loadView.
	 */
	private void showLoading(){
		if (loadView != null) {
			loadView.showLoading();
		}
	}

	private void hideLoading(){
		if (loadView != null) {
			loadView.stopLoading();
		}
	}
	
	/**
	 * Fills the auth rows from authInfo and extendTime after a load. For example, an empty
	 * extendTime shows the formatted createTime, and a non-empty code whose isCodeValid is false
	 * shows auth_code_state2 under the auth_code_end_time title. An exception, such as a null
	 * authInfo, is logged and stops the refresh part way through.
	 */
	private void refreshAuthView(){
		try{
			
			if (TextUtils.isEmpty(extendTime)) {
				String createTime = DeviceInfo.formatTime(getApplicationContext(), deviceInfo.createTime);
				deviceTimeView.setText(createTime);
			}else {
				deviceTimeView.setText(extendTime);
			}
			
			
			// A match means the viewer holds this auth, so the user row and the copy button are
			// hidden.
			if (UserInfo.getSavedAccount(getApplicationContext()).equals(authInfo.userName)) {
				// With no code, the code row, the state row and their dividers are hidden, and the
				// end time is labeled as the auth end time.
				if (TextUtils.isEmpty(authInfo.code)) {
					codeLayout.setVisibility(View.GONE);
					codeLine.setVisibility(View.GONE);
					codeStateLayout.setVisibility(View.GONE);
					codeStateLine.setVisibility(View.GONE);
					
					endTimeTitleView.setText(R.string.auth_end_time);

				}else {
					codeView.setText(authInfo.code);
					
					copyView.setVisibility(View.GONE);

					if (!authInfo.isCodeValid()) {//授权码是否在有效期内
						//授权码处于无效中
						stateView.setText(R.string.auth_code_state2);
						endTimeTitleView.setText(R.string.auth_code_end_time);
					} else {
						//授权码处于有效中
						stateView.setText(R.string.auth_code_state1);
						endTimeTitleView.setText(R.string.auth_end_time);
					}

				}

				userLayout.setVisibility(View.GONE);
				userLine.setVisibility(View.GONE);
				
			}else {

				if (TextUtils.isEmpty(authInfo.code)) {
					codeLayout.setVisibility(View.GONE);
					codeLine.setVisibility(View.GONE);
					codeStateLayout.setVisibility(View.GONE);
					codeStateLine.setVisibility(View.GONE);
					
					endTimeTitleView.setText(R.string.auth_end_time);
					
				}else {
					codeView.setText(authInfo.code);
					
					if (!authInfo.isCodeValid()) {//授权码是否在有效期内
						//授权码处于无效中
						stateView.setText(R.string.auth_code_state2);
						endTimeTitleView.setText(R.string.auth_code_end_time);
					} else {
						//授权码处于有效中
						stateView.setText(R.string.auth_code_state1);
						endTimeTitleView.setText(R.string.auth_end_time);
					}	
				}
				
				// A null user name clears the row instead of leaving earlier text in place.
				if (authInfo.userName != null) {
					userNameView.setText(authInfo.userName);
				}else {
					userNameView.setText("");
				}

			}
			
			// This is set for every branch once the account check has passed.
			endTimeView.setText(authInfo.endTime);

		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void handleMessage(Message msg) {
		try {
			// Messages that arrive after the activity has finished are dropped before any view is
			// touched.
			if (NetUtil.isActivityFinished(this)) {
				return;
			}

			// Runs for every message type, so each reply closes the dialog and stops the loading
			// animation.
			DialogUtils.dismissDialog(waitDialog);
			waitDialog = null;
			hideLoading();
			
			switch (msg.what) {
			case MSG_CANCEL_SUCCESS:
				
				setResult(Activity.RESULT_OK);
				Toast.makeText(getApplicationContext(), R.string.cancel_auth_succ, Toast.LENGTH_SHORT).show();
				finish();
				
				break;
			case MSG_CANCEL_FAIL:
				
				// Shows the server's msg text when the runnable supplied one; otherwise it falls
				// back to the default string.
				if(msg.obj instanceof String){
					String error = (String)msg.obj;
					Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(getApplicationContext(), R.string.cancel_auth_fail, Toast.LENGTH_SHORT).show();
				}
				
				break;
			case MSG_LOAD_SUCCESS:
				
				refreshAuthView();
				
				break;
			case MSG_LOAD_FAIL:
				
				if(msg.obj instanceof String){
					String error = (String)msg.obj;
					Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT).show();
				}
				
				// The failure view offers a retry through the listener set in initViews.
				loadView.showFailView();
				
				break;
				
			case MSG_NO_PERMISSION:
				
				// No permission is handled as a completed cancel: the next message sets RESULT_OK,
				// shows the success toast and finishes.
				handler.sendEmptyMessage(MSG_CANCEL_SUCCESS);
				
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
				
				setResult(RESULT_BACK);
				finish();
				
				break;
			case R.id.head_right_image:
				
				DeviceAuthHelpActivity.start(CancelDeviceAuthActivity.this);
				
				break;
			case R.id.copyView:

				// Copying is refused until a load has stored a non-empty code.
				if(authInfo == null || TextUtils.isEmpty(authInfo.code)){
					//复制授权码失败
                    Toast.makeText(getApplicationContext(), R.string.copy_auth_code_fail, Toast.LENGTH_SHORT).show();	                    	
				}else {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	                ClipData clip = ClipData.newPlainText(null, authInfo.code);
	                clipboard.setPrimaryClip(clip);
	                
	                // hasPrimaryClip confirms the clip was set before success is reported.
	                if(clipboard.hasPrimaryClip()){
	                	//复制授权码成功
	                	Toast.makeText(getApplicationContext(), R.string.copy_auth_code_succ, Toast.LENGTH_SHORT).show();	                    	
	                }else {
						//复制授权码失败
	                    Toast.makeText(getApplicationContext(), R.string.copy_auth_code_fail, Toast.LENGTH_SHORT).show();	                    	
					}
				}

				break;
			case R.id.cancelAuthView:
				cancelAuth();
				break;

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

		setContentView(R.layout.activity_cancel_device_auth);
		
		// Order matters: initViews reads the deviceInfo set by readIntent, and loadAuthInfo needs
		// deviceInfo and loadView in place.
		readIntent();
		initViews();
		loadAuthInfo();
	}

}
