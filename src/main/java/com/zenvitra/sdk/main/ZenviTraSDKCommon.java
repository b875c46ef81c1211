/*
 * Acts as a singleton front end that a game calls to set up the SDK, log in, log out, pay, switch
 * accounts and send role data, keeping session values in static ConstValue fields that the task
 * classes also use. Request callbacks post numbered messages to one static Handler, which shows
 * toasts, calls the game's listeners, opens the login activity and starts timers. initSDK must run
 * first: it fills APP_KEY and the server URLs, sends message 8 to start periodic reporting and can
 * schedule an update check a second later. doLogin either opens the login activity or shows a
 * progress dialog and a floating change-account button for four seconds before logging in with
 * stored values. A successful login starts a keep-alive timer, and doLogout cancels every timer
 * and clears the session fields.
 */
package com.zenvitra.sdk.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.zenvitra.sdk.bean.KeepAliveListener;
import com.zenvitra.sdk.bean.KeepAliveTask;
import com.zenvitra.sdk.bean.UpdateGameInfoListener;
import com.zenvitra.sdk.bean.UpdateGameInfoTask;
import com.zenvitra.sdk.bean.UpdateListener;
import com.zenvitra.sdk.bean.UpdateTask;
import com.zenvitra.sdk.bean.UserActionListener;
import com.zenvitra.sdk.bean.UserLoginTask;
import com.zenvitra.sdk.bean.UserLogoutTask;
import com.zenvitra.sdk.common.ConstValue;
import com.zenvitra.sdk.common.GetEmulatorInfos;
import com.zenvitra.sdk.common.ResourceUtil;
import com.zenvitra.sdk.common.SdkTool;

import com.pelvevik.autorun.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The handler is an anonymous inner Handler that reads this instance's fields, so the leak lint
 * warning is suppressed for the whole class.
 */
@SuppressLint("HandlerLeak")
public class ZenviTraSDKCommon {
	private static final String TAG = "ZenviTraSDKCommon";
	/**
	 * Values for the screen_orientation argument of initSDK, stored in
	 * ConstValue.SCREEN_ORIENTATION; doLogout resets that field to -1.
	 */
	public static final int SCREEN_ORIENTATION_LANDSCAPE = 0;
	public static final int SCREEN_ORIENTATION_PORTRAIT = 1;
	/**
	 * Values for the mode argument of initSDK; with MODE_REPORT_ONLY, doLogin shows a toast and
	 * returns, and doBind and doReport send nothing.
	 */
	public static final int MODE_NORMAL = 1;
	public static final int MODE_REPORT_ONLY = 2;
	/**
	 * Created lazily by getInstance, and never reset in the shown code.
	 */
	private static ZenviTraSDKCommon _instance = null;
	
	/**
	 * Set by doLogin; handler cases 1, 2, 3, 6 and 7 use it for toasts and for starting the login
	 * activity, so doLogin must have run before those messages arrive.
	 */
	private Context mLoginContext;
	/**
	 * Set by doPay and used for the toasts of pay messages 4, 5 and 10.
	 */
	public static Context mPayContext; 
	/**
	 * Set by initSDK and doSwitchAccount; inited() tests it, and the update request and update
	 * dialogs use it.
	 */
	private Context mContext;
	
	/**
	 * Called from the handler without null checks; a missing listener throws inside handleMessage,
	 * where the catch prints the trace and drops the rest of that case.
	 */
	private UserActionResultListener mActionListener;
	private UserPayResultListener mPayListener;
	
	private UserLoginTask	mLoginTask;
	private UserLogoutTask	mLogoutTask;
	private UpdateTask mUpdateTask;
	/**
	 * Static because the static doBind and doReport use it; each call replaces it with a new task.
	 */
	private static UpdateGameInfoTask mUpdateGameInfoTask;
	private KeepAliveTask mKeepAliveTask;
	
	/**
	 * Created by the private constructor, so it stays null until getInstance runs once; the
	 * no-argument Handler constructor binds it to the looper of that calling thread.
	 */
	public static Handler handler;
	
	/**
	 * One-shot auto-login timer from doLogin; the change-account tap and doLogout cancel it.
	 */
	private Timer timer;
	/**
	 * Progress dialog shown during auto-login, dismissed by the login callback of case 6 and by
	 * cases 7 and 9.
	 */
	private ProgressDialog tip;
	public interface UserActionResultListener
	{
		/**
		 * Receives ConstValue.UID, UNICK and TOKEN after the server accepts a login.
		 */
		public void onActionSuccess(String uid,String unick,String token);
		public void onActionFailed();
	}
	
	public interface UserPayResultListener
	{
		/**
		 * Exactly one of these runs per payment result, through handler messages 4, 5 and 10.
		 */
		public void onPaySuccess();
		public void onPayFailed();
		public void onPayCancel();
	}
	
	private ZenviTraSDKCommon(){
		initHandler();
	}

	private boolean contextIsInited(){
		return mContext != null;
	}
	
	private WindowManager wm;
	private View changeAccount;
	private WindowManager.LayoutParams changeAccountParams;
	
	/**
	 * Inflates the change-account view by layout name and builds a floating window that is not
	 * focusable and not touch-modal, so touches outside it still reach the game. The offsets scale
	 * with the zoom factors: with xZoom 2 and yZoom 2 the button sits 60 px from the right edge
	 * and 80 px from the top. Each doLogin call inflates a new view and replaces the old
	 * reference.
	 */
	private void initChangeAccountBtn(final Context context){
		changeAccount = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "hysdk_login_exchange_layout"), null);
		changeAccountParams = new WindowManager.LayoutParams();
		changeAccountParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		changeAccountParams.format = PixelFormat.RGBA_8888;
		changeAccountParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		changeAccountParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		changeAccountParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		changeAccountParams.gravity = Gravity.TOP|Gravity.RIGHT;
		changeAccountParams.x = ConstValue.xZoom * 30;
		changeAccountParams.y = ConstValue.yZoom * 40;
		
		changeAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Cancelling the pending auto-login keeps message 6 from firing after the user
				// chose another account; message 7 then removes the button and opens the login
				// screen.
				if(timer!=null)
					timer.cancel();
				handler.sendEmptyMessage(7);
			}
		});
	}

	private void initHandler(){
		handler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				try {
					switch (msg.what) {
					// Posted by the case 6 login callback with the server's keep-alive seconds in
					// obj.
					case 1://login sucess
						String alivetime;
						mActionListener.onActionSuccess(ConstValue.UID, ConstValue.UNICK, ConstValue.TOKEN);
						Logger.log("report login3333");
						ZenviTraSDKReport.getInstance().reportEvent("login");
						Logger.log("report login1111");
						alivetime = (String) msg.obj;
						//设置心跳时间
						if(!alivetime.equals("")){
							ConstValue.KEEP_ALIVE_TIME = Integer.parseInt(alivetime) * 1000;
						}
						// Cancelling the old timer keeps repeated logins from stacking keep-alive
						// requests.
						if(keepAliveTimer!=null){
							keepAliveTimer.cancel();
						}
						keepAliveTimer = new Timer();
						keepAliveTimerTask = new TimerTask() {
							@Override
							public void run() {
								// Runs on the timer thread; the task object is reused, and its
								// callback stores the server time so the next beat sends the
								// latest SERVER_TIME.
								if(mKeepAliveTask == null){
									mKeepAliveTask = KeepAliveTask.newInstance();
								}
								mKeepAliveTask.doRequest("alive", ConstValue.APP_KEY, 
										ConstValue.TOKEN,
										ConstValue.SERVER_TIME,
										new KeepAliveListener() {
											@Override
											public void onKeepAliveResult(String err_code,String err_msg,String time) {
												if(!time.equals("")){
													ConstValue.SERVER_TIME = time;
												}
											}
										});
							}
						};
						// The first beat comes one period after login, then one per period.
						keepAliveTimer.schedule(keepAliveTimerTask, ConstValue.KEEP_ALIVE_TIME, ConstValue.KEEP_ALIVE_TIME);
						Toast.makeText(mLoginContext,
								"登陆成功！欢迎用户  " + ConstValue.UNAME + " 回来！", Toast.LENGTH_SHORT).show();
						break;
					case 2://login failed
						mActionListener.onActionFailed();
						String login_err_msg = (String)msg.obj;
						Toast.makeText(mLoginContext,
								"登陆失败: " + login_err_msg + "！",
								Toast.LENGTH_SHORT).show();
						break;
					// Only shows a toast; no listener is told of a registration failure.
					case 3://注册失败
						String reg_err_msg = (String)msg.obj;
						Toast.makeText(mLoginContext,
								"注册失败: " + reg_err_msg + "！",
								Toast.LENGTH_SHORT).show();
						break;
					case 4: // Pay Success
						Toast.makeText(mPayContext, "支付成功!",
								Toast.LENGTH_LONG).show();
						mPayListener.onPaySuccess();
						break;
					case 5: // Pay Failed
						Toast.makeText(mPayContext, "支付失败!",
								Toast.LENGTH_LONG).show();
						mPayListener.onPayFailed();
						break;
					// Sent by doLogin's timer after 4 seconds; removes the button and logs in with
					// the stored UNAME, SPID, PWD and IMEI.
					case 6://Change Account Timer Over
						wm.removeView(changeAccount);
						//login
						mLoginTask = UserLoginTask.newInstance();
						mLoginTask.doRequest("login", 
								ConstValue.UNAME,
								ConstValue.SPID, 
								ConstValue.PWD, 
								"","", 
								ConstValue.APP_KEY,  
								ConstValue.IMEI,
								new UserActionListener() {
									@Override
									public void onGetUserActionResult(String err_code,String err_msg, String token,
											String uid, String unick, String time,String alivetime) {
										
										if (tip != null) {
											tip.dismiss();
											tip = null;
										}
										// The session fields are stored before posting message 1
										// because case 1 passes them to the listener.
										if (err_code
												.equals("1")) {
											ConstValue.TOKEN = token;
											ConstValue.UID = uid;
											ConstValue.UNICK = unick;
											ConstValue.SERVER_TIME = time;
											
											Message msg = new Message();
											msg.what = 1;
											msg.obj = alivetime;
											handler.sendMessage(msg);
										} else {
											Message msg = new Message();
											msg.what = 2;
											msg.obj = err_msg;
											handler.sendMessage(msg);
											
											// For these three codes the flag is set before the
											// login activity starts; every failure ends at that
											// activity.
											if(err_code
													.equals("2011") || err_code
													.equals("2012") || err_code
													.equals("2013"))
											{
												ConstValue.IS_NEED_IDENTIFYCODE = true;
											}
											
											Intent intent = new Intent();
											intent.setClass(mLoginContext,
													ZenviTraSDKLoginActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											mLoginContext.startActivity(intent);
										}
									}
								});

						break;
					// Sent by a tap on the floating button.
					case 7://ChangeAccount
						wm.removeView(changeAccount);
						if (tip != null) {
							tip.dismiss();
							tip = null;
						}
						Intent intent = new Intent();
						intent.setClass(mLoginContext,
								ZenviTraSDKLoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mLoginContext.startActivity(intent);
						break;
					// Sent by initSDK; calling initSDK again replaces the report timer instead of
					// adding a second one.
					case 8://start report
						if(reportTimer != null){
							reportTimer.cancel();
						}
						reportTimer = new Timer();
						reportTimerTask = new TimerTask() {
							@Override
							public void run() {
								ZenviTraSDKReport.getInstance().reportDataToServer();
							}
						};
						reportTimer.schedule(reportTimerTask, ConstValue.REPORT_TIME, ConstValue.REPORT_TIME);
						break;
					// Sent by doSwitchAccount; sends a logout request with no callback and, unlike
					// doLogout, leaves timers and ConstValue fields as they are.
					case 9: //logout request
						
						if (tip != null) {
							tip.dismiss();
							tip = null;
						}

						mLogoutTask = UserLogoutTask.newInstance();
						mLogoutTask.doRequest("logout", ConstValue.APP_KEY, ConstValue.TOKEN,
											  ConstValue.SERVER_TIME);
						
						
						break;
					case 10: // Pay Cancel
						Toast.makeText(mPayContext, "取消支付!",
								Toast.LENGTH_LONG).show();
						mPayListener.onPayCancel();
						break;
					// arg1 comes from startCheckUpdate: 0 does nothing, 1 shows an optional
					// update, 2 a forced update, 3 a failure notice that appears only when MODEL
					// is false.
					case UPDATE:
						if(update_tip != null)
						{
							update_tip.dismiss();
							update_tip = null;
						}
						int update_state = msg.arg1;
						if(1==update_state)
						{
							showAlertDialog(mContext,ver_appdes,false,false);
						}
						else if(2==update_state)
						{
							showAlertDialog(mContext,ver_appdes,true,false);	
						}
						else if(3==update_state)
						{
							// The failure dialog has only a confirm button, and that button ends
							// the process.
							if(!ConstValue.MODEL)
							{
								showAlertDialog(mContext,"检测更新失败,请检查网络重试",true,true);
							}
						}
						break;

					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		};
	}
	
	/**
	 * Sets the session id and token directly, for callers that logged in without doLogin.
	 */
	public static void doSet(String uid, String token){
		ConstValue.UID = uid;
		ConstValue.TOKEN = token;
	}
	
	/**
	 * Sends role data under the "bind" action; the callback keeps SERVER_TIME when the server
	 * returns a non-empty time.
	 */
	public static void doBind(String bind_key, String server_id,String server_name,
			 String role_id,String role_name,String role_level,String en_token,String user_qd,
			 String role_sex,String role_level_time,String role_suc_value){

		if(ConstValue.INIT_MODE == MODE_REPORT_ONLY){
			return;
		}
			
		mUpdateGameInfoTask = UpdateGameInfoTask.newInstance();
		mUpdateGameInfoTask.doRequest("bind", ConstValue.APP_KEY, ConstValue.TOKEN, 
				bind_key, 
				server_id, 
				server_name, 
				role_id, 
				role_name, 
				role_level,
				en_token,
				user_qd, 
				role_sex, 
				role_level_time, 
				role_suc_value, 
				ConstValue.SERVER_TIME, 
				new UpdateGameInfoListener() {
					@Override
					public void onUpdateGameInfoResult(String time) {
						if(!time.equals("")){
							ConstValue.SERVER_TIME = time;
						}
					}
				});
	}
	
	/**
	 * Same request as doBind, sent under the "report" action.
	 */
	public static void doReport(String report_key, String server_id,String server_name,
			 String role_id,String role_name,String role_level,String en_token,String user_qd,
			 String role_sex,String role_level_time,String role_suc_value){
		
		if(ConstValue.INIT_MODE == MODE_REPORT_ONLY){
			return;
		}
		
		mUpdateGameInfoTask = UpdateGameInfoTask.newInstance();
		mUpdateGameInfoTask.doRequest("report", ConstValue.APP_KEY, ConstValue.TOKEN, 
				report_key, 
				server_id, 
				server_name, 
				role_id, 
				role_name, 
				role_level,
				en_token,
				user_qd, 
				role_sex, 
				role_level_time, 
				role_suc_value, 
				ConstValue.SERVER_TIME, 
				new UpdateGameInfoListener() {
					@Override
					public void onUpdateGameInfoResult(String time) {
						if(!time.equals("")){
							ConstValue.SERVER_TIME = time;
						}
					}
				});
		
	}
	
	/**
	 * Loads the stored device and user values before reading the saved login state.
	 */
	public boolean checkLocalLoginState(Context context){
		
		GetEmulatorInfos.getLocalInfos(context);
		return GetEmulatorInfos.getLocalLoginState();
	}
	
	public void doLogin(Context context,UserActionResultListener listener) {
		if(ConstValue.INIT_MODE == MODE_REPORT_ONLY){
			Toast.makeText(context, "统计模式下无法执行登录操作!", Toast.LENGTH_SHORT).show();
			return;
		}
		mLoginContext = context;
		mActionListener = listener;
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		initChangeAccountBtn(context);
		GetEmulatorInfos.getLocalInfos(context);
		// 0 opens the login activity; 1 and 2 start the timed auto-login; any other value does
		// nothing.
		byte res = GetEmulatorInfos.getLocalUserInfos(mLoginContext);
		switch(res){
		case 0:
			//go to login activity
			Intent intent = new Intent();
			intent.setClass(mLoginContext,
					ZenviTraSDKLoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mLoginContext.startActivity(intent);
			break;
		case 1:
		case 2:
			tip = new ProgressDialog(mLoginContext);
			tip.setCanceledOnTouchOutside(false);
			tip.setCancelable(false);
			// Shows the user name held in ConstValue.UNAME when this branch runs.
			tip.setMessage("星辰账号" + ConstValue.UNAME + "正在登录...");
			tip.show();

			// Added here and removed by handler case 6 or 7.
			wm.addView(changeAccount, changeAccountParams);
			
			if (timer != null)
				timer.cancel();
			timer = new Timer();
			//timer over start login
			TimerTask t = new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(6);
				}
			};
			// The user has 4000 ms to tap the button before message 6 logs in automatically.
			timer.schedule(t, 4000);
			break;
		}
	}

	/**
	 * The quit report and logout request run first because both still need the TOKEN and
	 * SERVER_TIME that are cleared below.
	 */
	public void doLogout() {

		ZenviTraSDKReport.getInstance().reportEvent("quit");
		Logger.log("report quit");
		
		mLogoutTask = UserLogoutTask.newInstance();
		mLogoutTask.doRequest("logout", ConstValue.APP_KEY, ConstValue.TOKEN, ConstValue.SERVER_TIME);
		
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if(keepAliveTimer != null){
			keepAliveTimer.cancel();
			keepAliveTimer = null;
			keepAliveTimerTask = null;
		}
		if(reportTimer != null){
			reportTimer.cancel();
			reportTimer = null;
			reportTimerTask = null;
		}
		// 0 matches neither MODE_NORMAL nor MODE_REPORT_ONLY, and the report singleton is
		// released, so initSDK must run again before reporting resumes.
		ConstValue.INIT_MODE = 0;
		ConstValue.UNAME = "";
		ConstValue.UID = "";
		ConstValue.TOKEN = "";
		ConstValue.UNICK = "";
		ConstValue.SERVER_TIME = "";
		ConstValue.SCREEN_ORIENTATION = -1;
		ConstValue.PACKAGE_NAME = "";
		ZenviTraSDKReport.getInstance().releaseInstance();
	}

	/**
	 * Opens the payment activity with the order fields as extras; the result comes back to the
	 * listener through handler messages 4, 5 and 10.
	 */
	public void doPay(final Context context,String cp_oid, String product_id, String product_name,
			String notify_url, String cp_uid, String cp_uname,
			String cp_unick, String cp_svrid, String amount, String ext,
			UserPayResultListener listener) {
		// An empty product_name or amount stops here with a toast, and the listener is never
		// called.
		if(product_name.equals("") || amount.equals("")){
			Logger.log("请求失败,传入参数不完整!");
			if(handler != null){
				// Posting to the handler lets the toast show on the handler's thread even when
				// doPay is called from another thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							Toast.makeText(context, "请求失败,传入参数不完整!",
									Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				});
			}
			return;
		}
		mPayContext = context;
		mPayListener = listener;
		Bundle bundle = new Bundle();
		bundle.putString("cp_oid", cp_oid);
		bundle.putString("product_id", product_id);
		bundle.putString("product_name", product_name);
		bundle.putString("notify_url", notify_url);
		bundle.putString("cp_uid", cp_uid);
		bundle.putString("cp_uname", cp_uname);
		bundle.putString("cp_unick", cp_unick);
		bundle.putString("cp_svrid", cp_svrid);
		bundle.putString("amount", amount);
		bundle.putString("ext", ext);
		
		Intent intent = new Intent();
		intent.setClass(mPayContext, ZenviTraSDKPaymentActivity.class);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mPayContext.startActivity(intent);
	}

	/**
	 * Clears the saved login and sends message 9 to log out on the server; the game then has to
	 * call doLogin again.
	 */
	public void doSwitchAccount(Context context) {
		mContext = context;
		//clear local login info
		GetEmulatorInfos.clearLocalUserInfos(context);
		handler.sendEmptyMessage(9);
	}
	/**
	 * Keep-alive timer from handler case 1 and report timer from case 8; doLogout cancels and
	 * clears both.
	 */
	private Timer keepAliveTimer;
	private TimerTask keepAliveTimerTask;
	private Timer reportTimer;
	private TimerTask reportTimerTask;
	

	/**
	 * Uses the default server address, shows the WeChat pay option (1) and sets the Alipay method
	 * to 0.
	 */
	public void initSDK(Context context, String app_key, int screen_orientation, int mode) {
		
		ConstValue.APP_KEY = app_key;
		ConstValue.SCREEN_ORIENTATION = screen_orientation;
		ConstValue.INIT_MODE = mode;
		ConstValue.PACKAGE_NAME = context.getPackageName();
		ConstValue.IS_SHOW_WEIXINPAY = 1;
		ConstValue.ALIPAY_METHOD = 0;
		mContext = context;
		
		initUrl("");
		GetEmulatorInfos.getLocalInfos(context);
		// An empty or blank SPID is loaded from local storage; otherwise the present value is
		// saved.
		if(0==ConstValue.SPID.trim().length()){
			SdkTool.getLocalSPID(mContext);
		}
		else{
			GetEmulatorInfos.saveSPID(mContext);
		}
		Logger.log("渠道号  spid = "+ConstValue.SPID);

		GetEmulatorInfos.setDeviceNumber(mContext);
		SdkTool.initScreenScale(context);
		// Starts the periodic report timer; this works because getInstance already created the
		// handler.
		handler.sendEmptyMessage(8);
		
		ZenviTraSDKReport.getInstance().reportEvent("run");
		Logger.log("report run");

		// A non-forced dialog is shown only when MODEL is false, while the check itself runs
		// either way.
		if(ConstValue.UPDATE_FLAG)
		{
			Logger.log("initSDKtime11");
			if(!ConstValue.MODEL)
			{
				update_tip = new ProgressDialog(context);
				update_tip.setCancelable(false);
				update_tip.setCanceledOnTouchOutside(false);
				update_tip.setMessage("正在检测更新,请稍候...");
				update_tip.show();
			}
			Logger.log("开始检测更新");
			checkUpdate = new Timer();
			checkUpdateTask = new TimerTask() {
				@Override
				public void run() {
					startCheckUpdate();
				}
			};
			// A one-shot 1-second delay; startCheckUpdate cancels this timer when it runs.
			checkUpdate.schedule(checkUpdateTask, 1000);
		}

	}
	/**
	 * func_switch bit 0 sets IS_SHOW_WEIXINPAY and bit 1 sets ALIPAY_METHOD: 3 gives 1 and 1, 2
	 * gives 0 and 1. baseUrl replaces the default server address.
	 */
	public void initSDK(Context context, String app_key, int screen_orientation, int mode,int func_switch,String baseUrl) {
		ConstValue.APP_KEY = app_key;
		ConstValue.SCREEN_ORIENTATION = screen_orientation;
		ConstValue.INIT_MODE = mode;
		ConstValue.PACKAGE_NAME = context.getPackageName();
		ConstValue.IS_SHOW_WEIXINPAY = func_switch&1;
		ConstValue.ALIPAY_METHOD = (func_switch>>1)&1;
		mContext = context;
		initUrl(baseUrl);
		GetEmulatorInfos.getLocalInfos(context);
		if(0==ConstValue.SPID.trim().length()){
			SdkTool.getLocalSPID(mContext);
		}
		else{
			GetEmulatorInfos.saveSPID(mContext);
		}
		Logger.log("渠道号  spid = "+ConstValue.SPID);

		GetEmulatorInfos.setDeviceNumber(mContext);
		SdkTool.initScreenScale(context);
		handler.sendEmptyMessage(8);
		
		ZenviTraSDKReport.getInstance().reportEvent("run");
		Logger.log("report run");

		if(ConstValue.UPDATE_FLAG)
		{
			Logger.log("initSDKtime11");
			if(!ConstValue.MODEL)
			{
				update_tip = new ProgressDialog(context);
				update_tip.setCancelable(false);
				update_tip.setCanceledOnTouchOutside(false);
				update_tip.setMessage("正在检测更新,请稍候...");
				update_tip.show();
			}
			Logger.log("开始检测更新");
			checkUpdate = new Timer();
			checkUpdateTask = new TimerTask() {
				@Override
				public void run() {
					startCheckUpdate();
				}
			};
			checkUpdate.schedule(checkUpdateTask, 1000);
		}

	}
	private void initUrl(String baseUrl){
		if(null==baseUrl || 0 >= baseUrl.length())
			baseUrl = "http://gateway.example/";
		
		ConstValue.APP_SERVER_URL = baseUrl+"UserGate.php";
		ConstValue.REQUEST_VCODE_URL = baseUrl+"vcode/get_vcode.php";
		ConstValue.PAYMENT_GETORDER_URL = baseUrl+"GetOrder.php";
		ConstValue.REQUEST_SMS_VCODE_URL = baseUrl+"SendSMS.php";
		ConstValue.QUERY_SYNEORDER_URL = baseUrl+"QuerySyncOrder.php";
		ConstValue.UPDATE_URL = baseUrl+"update.php";
		ConstValue.ALI_FEEDBACK_URL = baseUrl+"Pay/Alipay/PayNotifyRecv.php";
	}

	/**
	 * Not synchronized; the first call also creates the static handler.
	 */
	public static ZenviTraSDKCommon getInstance(){
		if(_instance == null)
			_instance = new ZenviTraSDKCommon();
		return _instance;
	}

	/**
	 * True only after initSDK or doSwitchAccount has set mContext on the instance.
	 */
	public static boolean inited(){
		if(_instance != null && _instance.contextIsInited())
			return true;
		else
			return false;
	}
	
	/***update*******************************************************************************************/
	private final int UPDATE = 20;
	private Timer checkUpdate;
	private TimerTask checkUpdateTask;
	/**
	 * Filled by the update callback and read by the UPDATE case; only ver_appdes is shown to the
	 * user.
	 */
	private String new_appver = "";
	private String ver_appdes = "";
	private String ver_appurl = "";
	private String ver_size = "";
	private ProgressDialog update_tip;
	/**
	 * With isOnlyEnter there is just one button, and it exits the process. Otherwise a cancel
	 * button is added, and it exits only when the update is forced. Update case 1 passes (false,
	 * false), case 2 passes (true, false) and case 3 passes (true, true).
	 */
	private void showAlertDialog(Context context, String str, boolean isForceUpdate,
			boolean isOnlyEnter) {
		Logger.log("showAlertDialog");
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setMessage(str);
		builder.setTitle("提示");
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (isOnlyEnter) {
							System.exit(0);
						}
					}
				});
		if (!isOnlyEnter) {
			builder.setNegativeButton("取消",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (isForceUpdate) {
								System.exit(0);
							}
						}
					});
		}

		Dialog alert = builder.create();
		alert.setCanceledOnTouchOutside(false);
		alert.setCancelable(false);
		alert.show();
	}

	/**
	 * Runs on the timer thread; it cancels the one-shot timer first, then sends the version check
	 * with the current time in milliseconds as a string.
	 */
	private void startCheckUpdate() {
		if (checkUpdate != null) {
			checkUpdate.cancel();
			checkUpdate = null;
			checkUpdateTask = null;
		}
		mUpdateTask = UpdateTask.newInstance();
		mUpdateTask.doRequest(mContext, 
				"check_ver_sdk", 
				ConstValue.APP_KEY, 
				ConstValue.PHONE_MODEL, 
				ConstValue.SDK_VER,
				SdkTool.getVersionName(mContext), 
				ConstValue.IMEI,
				ConstValue.DEV_TYPE,
				ConstValue.SPID,
				Long.toString(System.currentTimeMillis()), 
				new UpdateListener() {
					@Override
					public void onGetUpdateResult(String err_code,String err_msg, String update,
							String new_ver, String des,String url, String size) {
						Message upmsg = new Message();
						upmsg.what = UPDATE;
						// A new Message has arg1 0, so err_code "1" with an update value other
						// than "0", "1" or "2" is handled like "no update".
						if (err_code.equalsIgnoreCase("1")) {
							Logger.log("获取更新信息结果:  update = "+update+" new_ver = "+new_ver+" des = "+des + "  url = "+url);	
							if (update.equalsIgnoreCase("0")) {
								// do nothing
								Logger.log("不需要更新 do nothing");	
								upmsg.arg1 = 0;
							} else if (update.equalsIgnoreCase("1")) {
								upmsg.arg1 = 1;
								Logger.log("需要更新,非强制更新");	
								new_appver = new_ver;
								ver_appdes = des;
								ver_appurl = url;
								ver_size = size;
							} else if (update.equalsIgnoreCase("2")) {
								upmsg.arg1 = 2;
								Logger.log("需要更新,强制更新");	
								new_appver = new_ver;
								ver_appdes = des;
								ver_appurl = url;
								ver_size = size;
							}
						} else {
							upmsg.arg1 = 3;
							Logger.log("检测更新失败");	
						}
						// Posting to the handler lets the dialog be shown on the handler's thread,
						// not the network callback's.
						handler.sendMessage(upmsg);
					}
				});
	}
}
