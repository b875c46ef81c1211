/*
 * Shows a login form for an email or phone-number account and password, with an optional image
 * verification code, and sends the login request four seconds after submit. Submitting validates
 * the input, stores the account and the MD5 of the password in ConstValue, adds a floating overlay
 * view and schedules a timer. The timer posts message 1 to the handler, which removes the overlay
 * and runs UserLoginTask. The result is forwarded to ZenviTraSDKCommon.handler. Tapping the
 * overlay before the timer fires cancels the login. initChangeAccountBtn, called at the end of
 * findControllers, must set up the overlay and window manager before any submit.
 */
package com.zenvitra.sdk.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvitra.sdk.bean.GetVCodeListener;
import com.zenvitra.sdk.bean.GetVCodeTask;
import com.zenvitra.sdk.bean.UserActionListener;
import com.zenvitra.sdk.bean.UserLoginTask;
import com.zenvitra.sdk.common.ConstValue;
import com.zenvitra.sdk.common.GetEmulatorInfos;
import com.zenvitra.sdk.common.PhoneNumUtil;
import com.zenvitra.sdk.common.ResourceUtil;
import com.zenvitra.sdk.common.SdkTool;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class ZenviTraSDKLoginActivity extends Activity{
	private static final String TAG = ZenviTraSDKLoginActivity.class
			.getSimpleName();
	private EditText edit_account, edit_password, edit_vcode;
	private ImageView commit, register, img_vcode;
	private TextView getVCode;
	private LinearLayout vcodePart;

	/**
	 * Trimmed code text captured at submit; the handler reads it when the delayed request is
	 * finally sent.
	 */
	private String vCode;
	/**
	 * Key returned with the latest code image and sent with the login request; cleared when the
	 * overlay cancels a login.
	 */
	private String vcode_key="";

	private View changeAccount;// 切换账号按钮
	private WindowManager.LayoutParams changeAccountParams;//切换账号按钮参数
	private WindowManager wm;
	/**
	 * Holds only the most recent pending submit; a new submit or an overlay tap cancels it.
	 */
	private Timer timer;

	/**
	 * Progress dialog shown from submit until a result arrives or the overlay is tapped; nulled
	 * after dismissal so it is never dismissed twice.
	 */
	private ProgressDialog tip;
	
	private UserLoginTask mLoginTask;
	private GetVCodeTask mGetVCodeTask;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ConstValue.SCREEN_ORIENTATION);
		
		// Each creation starts with the code row hidden; only a failed login later turns the flag
		// on again.
		ConstValue.IS_NEED_IDENTIFYCODE = false;
		
		if(ConstValue.SCREEN_ORIENTATION==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
			setContentView(ResourceUtil.getLayoutId(this, "hysdk_login_land_layout"));
		}else if (ConstValue.SCREEN_ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setContentView(ResourceUtil.getLayoutId(this,
					"hysdk_login_port_layout"));
		}
		
		findControllers();
	}

	// 初始化
	private void findControllers() {
		edit_account = (EditText) findViewById(ResourceUtil.getId(this,
				"edit_login_account"));
		edit_password = (EditText) findViewById(ResourceUtil.getId(this,
				"edit_login_password"));

		vcodePart = (LinearLayout) findViewById(ResourceUtil.getId(this,
				"login_vcode_part"));
		edit_vcode = (EditText) findViewById(ResourceUtil.getId(this,
				"edit_login_vcode"));
		img_vcode = (ImageView) findViewById(ResourceUtil.getId(this,
				"image_login_vcode"));
		// With the flag set, the code row is shown and a first image is requested, creating the
		// task if needed.
		if (ConstValue.IS_NEED_IDENTIFYCODE) {
			vcodePart.setVisibility(View.VISIBLE);
			if (mGetVCodeTask == null){
				mGetVCodeTask = GetVCodeTask.newInstance();
			}
			mGetVCodeTask.doRequest(new GetVCodeListener() {
				@Override
				public void onGetVCodeResult(BitmapDrawable bitmap,
						String vcode_key) {
					// The image goes in as the background, and the key is kept for the next login
					// request.
					img_vcode.setBackgroundDrawable(bitmap);
					ZenviTraSDKLoginActivity.this.vcode_key = vcode_key;
				}
			});
		}
		getVCode = (TextView) findViewById(ResourceUtil.getId(this,
				"txt_login_vcode"));
		getVCode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mGetVCodeTask.doRequest(new GetVCodeListener() {
					@Override
					public void onGetVCodeResult(BitmapDrawable bitmap,
							String vcode_key) {
						img_vcode.setBackgroundDrawable(bitmap);
						ZenviTraSDKLoginActivity.this.vcode_key = vcode_key;
					}
				});
			}
		});
		commit = (ImageView) findViewById(ResourceUtil.getId(this,
				"commit_login"));
		commit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Password and code are trimmed, and the password is hashed before any validation
				// runs.
				final String account = edit_account.getText().toString().trim();
				String password = edit_password.getText().toString().trim();
				vCode = edit_vcode.getText().toString().trim();
				
				final String pwdMD5 = SdkTool.MD5(password);
				
				// Without verification only account and password must be non-empty. With
				// verification the code must be too, and an incomplete form also fetches a fresh
				// image.
				if(!ConstValue.IS_NEED_IDENTIFYCODE){
					if (account.equals("") || password.equals("")) {
						Toast.makeText(ZenviTraSDKLoginActivity.this,
								"输入信息不全，请确认后重新登陆！", Toast.LENGTH_SHORT).show();
						return;
					}
				}else{
					if (account.equals("") || password.equals("") || vCode.equals("")) {
						Toast.makeText(ZenviTraSDKLoginActivity.this,
								"输入信息不全，请确认后重新登陆！", Toast.LENGTH_SHORT).show();
						mGetVCodeTask.doRequest(new GetVCodeListener() {
							
							@Override
							public void onGetVCodeResult(BitmapDrawable bitmap,
									String vcode_key) {
								img_vcode.setBackgroundDrawable(bitmap);
								ZenviTraSDKLoginActivity.this.vcode_key = vcode_key;
							}
						});
						return;
					}
				}


				if (!account.matches("[\\w.+-]+@[\\w.-]+.\\w+")
						&& !PhoneNumUtil.matchNumbers(account)) {
					Toast.makeText(ZenviTraSDKLoginActivity.this,
							"账号格式不正确，请输入邮箱或手机号！", Toast.LENGTH_SHORT).show();
					return;
				}
				// The dialog cannot be cancelled by the user, so only a login result or the
				// overlay tap closes it.
				tip = new ProgressDialog(ZenviTraSDKLoginActivity.this);
				tip.setCanceledOnTouchOutside(false);
				tip.setCancelable(false);
				tip.setMessage("晃游账号" + account + "正在登录...");
				tip.show();
				// The handler later reads the account back from ConstValue.UNAME rather than from
				// the form.
				ConstValue.UNAME = account;
				ConstValue.PWD = pwdMD5;

				// The overlay is removed either when the timer fires or when the overlay itself is
				// tapped.
				wm.addView(changeAccount, changeAccountParams);
				
				//4秒后发起登录，期间可点击切换账号取消
				if (null != timer) {
					// Cancelling the earlier timer keeps repeated submits from each sending a
					// login.
					timer.cancel();
				}
				timer = new Timer();
				TimerTask tt = new TimerTask() {
					
					@Override
					public void run() {
						// The task runs on the timer's own thread, so it hands off to the handler
						// to continue on the main thread, passing the hash in obj.
						Message msg = new Message();
						msg.what =1;
						msg.obj = pwdMD5;
						handler.sendMessage(msg);
					}
				};
				timer.schedule(tt, 4000);
			}
		});
		
		register = (ImageView) findViewById(ResourceUtil.getId(this,
				"register_login"));
		register.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Registration replaces this screen; finish removes the login activity from the
				// back stack.
				Intent intent = new Intent();
				intent.setClass(ZenviTraSDKLoginActivity.this,
						ZenviTraSDKRegisterActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		initChangeAccountBtn(ZenviTraSDKLoginActivity.this);
	}
	
	/**
	 * Message 1 from the timer triggers the real login request on the main thread, where the
	 * overlay and form views can be changed.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1){
				wm.removeView(changeAccount);
				final String pwdMD5 = (String) msg.obj;
				mLoginTask = UserLoginTask.newInstance();
				// The request combines the static account, SPID, app key and IMEI with the code
				// and key held in this activity's fields.
				mLoginTask.doRequest("login", ConstValue.UNAME, 
						ConstValue.SPID, pwdMD5, vCode, vcode_key, ConstValue.APP_KEY, 
						ConstValue.IMEI, new UserActionListener() {
					@Override
					public void onGetUserActionResult(String err_code, String err_msg,
							String token, String uid, String unick, String time,
							String aliveTime) {
						if (tip != null) {
							tip.dismiss();
							tip = null;
						}
						// "1" means success. Session values are stored and saved, message 1
						// carries aliveTime to the common handler, and the screen closes.
						if(err_code.equals("1")){
							ConstValue.TOKEN = token;
							ConstValue.UID = uid;
							ConstValue.UNICK = unick;
							ConstValue.SERVER_TIME = time;
							
							GetEmulatorInfos.saveUserInfos(ZenviTraSDKLoginActivity.this);
							
							Message msg = new Message();
							msg.what = 1;
							msg.obj = aliveTime;
							ZenviTraSDKCommon.handler.sendMessage(msg);
							
							ConstValue.IS_NEED_IDENTIFYCODE = false;
							
							finish();
						}else{
							// Any other code forwards err_msg as message 2 to the common handler.
							Message msg = new Message();
							msg.what = 2;
							msg.obj = err_msg;
							ZenviTraSDKCommon.handler.sendMessage(msg);
							// Codes 2011, 2012 and 2013, or verification already being on, make
							// the code required: the row is shown and a new image is fetched.
							// Other codes leave the form unchanged.
							if(err_code.equals("2011") || err_code.equals("2012") ||
									err_code.equals("2013") || ConstValue.IS_NEED_IDENTIFYCODE){
								ConstValue.IS_NEED_IDENTIFYCODE = true;
								vcodePart.setVisibility(View.VISIBLE);
								if (mGetVCodeTask == null) {
									mGetVCodeTask = GetVCodeTask.newInstance();
								}
								mGetVCodeTask.doRequest(new GetVCodeListener() {
									@Override
									public void onGetVCodeResult(BitmapDrawable bitmap,
											String vcode_key) {
										img_vcode.setBackgroundDrawable(bitmap);
										ZenviTraSDKLoginActivity.this.vcode_key = vcode_key;
									}
								});
							}
						}
					}
				});
			}
		};
	};
	
	private void initChangeAccountBtn(Context context) {
		changeAccount = LayoutInflater.from(this).inflate(
				ResourceUtil.getLayoutId(this, "hysdk_login_exchange_layout"), null);

		wm = (WindowManager) getApplicationContext().getSystemService(
				WINDOW_SERVICE);

		changeAccountParams = new WindowManager.LayoutParams();
		
		// TYPE_PHONE places the view in its own window above the activity. NOT_TOUCH_MODAL passes
		// outside touches through, and NOT_FOCUSABLE leaves keyboard focus with the form.
		changeAccountParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		changeAccountParams.format = PixelFormat.RGBA_8888;
		
		changeAccountParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		changeAccountParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		changeAccountParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		
		// With right/top gravity, x and y are offsets from the right and top edges, scaled by the
		// zoom factors. For example, with xZoom 2 the button sits 60 px from the right.
		changeAccountParams.gravity = Gravity.RIGHT | Gravity.TOP;

		changeAccountParams.x = 30 * ConstValue.xZoom;
		changeAccountParams.y = 40 * ConstValue.yZoom;

		changeAccount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling the timer before it fires means the login is never sent. The form,
				// the verification state and the dialog are then reset.
				if (null != timer) {
					timer.cancel();
				}
				wm.removeView(changeAccount);
				edit_account.setText("");
				edit_password.setText("");
				
				if(ConstValue.IS_NEED_IDENTIFYCODE){
					edit_vcode.setText("");
					vcodePart.setVisibility(View.GONE);
					ConstValue.IS_NEED_IDENTIFYCODE = false;
					vcode_key = "";
				}
				
				if (tip != null) {
					tip.dismiss();
					tip = null;
				}
			}
		});
	}
	
	
}
