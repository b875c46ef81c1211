/*
 * Runs an account-registration screen with two tabs: one registers by phone number with an SMS
 * code, the other by email with an image code. onCreate picks a layout and calls findControllers,
 * which builds the tabs and attaches the click listeners. onTabChanged keeps currentPage in step
 * with the visible tab, and the commit listener reads currentPage to choose which fields to
 * validate and send. Keys returned by the code requests are kept in fields and later passed to the
 * registration request. On success the results go into ConstValue statics and a message to
 * ZenviTraSDKCommon.handler, and the activity finishes.
 */
package com.zenvitra.sdk.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvitra.sdk.bean.GetPhoneVCodeListener;
import com.zenvitra.sdk.bean.GetPhoneVCodeTask;
import com.zenvitra.sdk.bean.GetVCodeListener;
import com.zenvitra.sdk.bean.GetVCodeTask;
import com.zenvitra.sdk.bean.UserActionListener;
import com.zenvitra.sdk.bean.UserRegisterTask;
import com.zenvitra.sdk.common.ConstValue;
import com.zenvitra.sdk.common.GetEmulatorInfos;
import com.zenvitra.sdk.common.PhoneNumUtil;
import com.zenvitra.sdk.common.ResourceUtil;
import com.zenvitra.sdk.common.SdkTool;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnTabChangeListener so the tab host reports tab switches straight to onTabChanged.
 */
public class ZenviTraSDKRegisterActivity extends Activity implements OnTabChangeListener {
	
	private static final String TAG = ZenviTraSDKRegisterActivity.class.getSimpleName();
	private TabHost mTabHost;
	private ImageView tabContent1;
	private ImageView tabContent2;
	
	private EditText edit_account_phone;
	private EditText edit_password_phone;
	private EditText edit_checkpassword_phone;
	private EditText edit_vcode_phone;
	private Button get_vcode_phone;
	/**
	 * Key returned with the SMS code; it is sent along with the typed code on phone registration
	 * and stays empty until a code request succeeds.
	 */
	private String phone_vcode_key = "";
	/**
	 * Holds the ltimes value from the last successful SMS code response; it is -1 until one
	 * arrives.
	 */
	byte phone_ltimes = -1;
	
	private EditText edit_account_email;
	private EditText edit_password_email;
	private EditText edit_checkpassword_email;
	private EditText edit_vcode_email;
	private ImageView img_vcode_email;
	private TextView get_vcode_email;
	/**
	 * Key returned with the latest image code; each refresh replaces it, so registration pairs the
	 * typed code with the image shown last.
	 */
	private String email_vcode_key = "";
	
	private GetPhoneVCodeTask mGetSMSVCodeTask = null;
	private GetVCodeTask mGetVCodeTask = null;
	private UserRegisterTask mRegisterTask = null;
	
	private ImageView commit;
	
	/**
	 * Selected tab: 1 for phone, 2 for email. It starts at 1 because the phone tab is added first
	 * and shown initially.
	 */
	private byte currentPage = 1;
	
	private ProgressDialog tip;
	
	private Timer mTimer = null;
	
	/**
	 * Seconds elapsed in the SMS-code countdown. 0 means no countdown is counting, which is what
	 * the get-code button checks before sending another request. The timer thread writes it and
	 * the UI thread reads it.
	 */
	private int count = 0;
	
	/**
	 * Runs on the main thread, because the timer task cannot touch views itself. what 1 shows the
	 * remaining seconds on the code button and what 2 restores its original label; for example,
	 * after the third tick count is 3 and the button reads 57 seconds.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:get_vcode_phone.setText("倒计时  " + (60 - count) + "秒");break;
			case 2:get_vcode_phone.setText("免费获取校验码");break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, since Android rejects window features requested after
		// the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题
		
		this.setRequestedOrientation(ConstValue.SCREEN_ORIENTATION);
		
		// The layout follows the configured orientation, and the same view ids are looked up
		// afterwards, so both layouts must define them.
		if(ConstValue.SCREEN_ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
			setContentView(ResourceUtil.getLayoutId(this, "hysdk_register_land_layout"));
		}else if(ConstValue.SCREEN_ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
			setContentView(ResourceUtil.getLayoutId(this, "hysdk_register_port_layout"));
		}
		
		findControllers();
	}
	
	/**
	 * 查找控件资源
	 */
	private void findControllers(){
		
		mTabHost = (TabHost) findViewById(ResourceUtil.getId(this, "tabhost"));
        // A TabHost obtained with findViewById needs setup() before tabs can be added.
        mTabHost.setup();
        
        TabSpec tabphoneregister = mTabHost.newTabSpec("tab_phone_register");
        // Each tab inflates its own copy of the indicator layout, so tabContent1 and tabContent2
        // are separate image views that onTabChanged can restyle independently. The phone tab
        // starts in its pressed image because it is shown first.
        View view = LayoutInflater.from(this).inflate(ResourceUtil.getLayoutId(this, "hysdk_register_tab_layout"), null);
        tabContent1 = (ImageView)view.findViewById(ResourceUtil.getId(this, "tab_content"));
        tabContent1.setBackgroundResource(ResourceUtil.getDrawableId(this, "hysdk_phone_press"));
        tabphoneregister.setIndicator(view);
        tabphoneregister.setContent(ResourceUtil.getId(this, "phone_operate_part"));
        
        TabSpec tabemailregister = mTabHost.newTabSpec("tab_email_register");
        view = LayoutInflater.from(this).inflate(ResourceUtil.getLayoutId(this, "hysdk_register_tab_layout"), null);
        tabContent2 = (ImageView)view.findViewById(ResourceUtil.getId(this, "tab_content"));
        tabContent2.setBackgroundResource(ResourceUtil.getDrawableId(this, "hysdk_email_normal"));
        tabemailregister.setIndicator(view);
        tabemailregister.setContent(ResourceUtil.getId(this, "email_operate_part"));
        
        mTabHost.addTab(tabphoneregister);
        mTabHost.addTab(tabemailregister);
        
        // Registered after both tabs are added. On later switches onTabChanged updates currentPage
        // and, for the email tab, fetches an image code.
        mTabHost.setOnTabChangedListener(this);
        
        edit_account_phone = (EditText)findViewById(ResourceUtil.getId(this, "edit_register_account_phone"));
        edit_password_phone = (EditText)findViewById(ResourceUtil.getId(this, "edit_register_password_phone"));
        edit_checkpassword_phone = (EditText)findViewById(ResourceUtil.getId(this, "edit_register_checkpassword_phone"));
        edit_vcode_phone = (EditText)findViewById(ResourceUtil.getId(this, "edit_register_vcode_phone"));
        get_vcode_phone = (Button)findViewById(ResourceUtil.getId(this, "request_vcode_phone"));
        get_vcode_phone.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A non-zero count means a countdown from an earlier request is still running, so
				// the click is refused with a toast.
				if(count != 0){
					Toast.makeText(ZenviTraSDKRegisterActivity.this, 
							"操作太快了，先休息一会吧！", 
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				String phone = edit_account_phone.getText().toString().trim();
				
				if(phone.equals("")){
					Toast.makeText(ZenviTraSDKRegisterActivity.this, 
							"获取验证码需要确认手机号，请输入您的手机号码！", 
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Empty and malformed numbers are rejected before the countdown starts, so a
				// rejected click leaves the button free.
				if(!PhoneNumUtil.matchNumbers(phone)){
					Toast.makeText(ZenviTraSDKRegisterActivity.this, 
							"不是正确的手机号码，请您先确认！", 
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The countdown starts before the request is sent and is not stopped by a failed
				// response, so a failed attempt still makes the user wait it out.
				startCounting();
				
				tip = new ProgressDialog(ZenviTraSDKRegisterActivity.this);
				tip.setCanceledOnTouchOutside(false);
				tip.setMessage("获取手机校验码...");
				tip.show();
				
				// The task object is created once and reused for later clicks.
				if(mGetSMSVCodeTask == null){
					mGetSMSVCodeTask = GetPhoneVCodeTask.newInstance();
				}
				
				mGetSMSVCodeTask.doRequest("reg_sms", ConstValue.APP_KEY, phone, 
						new GetPhoneVCodeListener() {
					
					@Override
					public void onGetSMSVCodeResult(String err_code, String err_msg,
							String v_key, byte ltimes) {
						if(tip != null){
							tip.dismiss();
							tip = null;
						}
						
						// "1" is the success code; only then is the key kept for the registration
						// call, otherwise the returned message is shown.
						if(err_code.equals("1")){
							phone_vcode_key = v_key;
							phone_ltimes = ltimes;
						}else{
							Toast.makeText(ZenviTraSDKRegisterActivity.this, 
									"操作失败: " + err_msg, 
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
        
        edit_account_email = (EditText)findViewById(ResourceUtil.getId(this, "edit_register_account_email"));
        edit_password_email = (EditText)findViewById(ResourceUtil.getId(this, "edit_register_password_email"));
        edit_checkpassword_email = (EditText)findViewById(ResourceUtil.getId(this, "edit_register_checkpassword_email"));
        edit_vcode_email = (EditText)findViewById(ResourceUtil.getId(this, "edit_register_vcode_email"));
        img_vcode_email = (ImageView)findViewById(ResourceUtil.getId(this, "img_vcode_email"));
        get_vcode_email = (TextView)findViewById(ResourceUtil.getId(this, "txt_register_vcode"));
        get_vcode_email.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Fetches a fresh image code and replaces both the shown image and
				// email_vcode_key. mGetVCodeTask is created in onTabChanged when the email tab is
				// opened.
				mGetVCodeTask.doRequest(new GetVCodeListener() {
					
					@Override
					public void onGetVCodeResult(BitmapDrawable drawable, String v_key) {
						img_vcode_email.setBackgroundDrawable(drawable);
						
						email_vcode_key = v_key;
					}
				});
			}
		});
        
        commit = (ImageView)findViewById(ResourceUtil.getId(this, "commit_register"));
        commit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String uname;
				String pwd;
				String cfm_pwd;
				String vcode;
				// toast is assigned on every path that reaches a break statement and shown once
				// after the switch. Paths that send a request or show their own toast return early
				// instead.
				Toast toast;
				switch(currentPage){
				case 1:uname = edit_account_phone.getText().toString().trim();
						pwd = edit_password_phone.getText().toString().trim();
						cfm_pwd = edit_checkpassword_phone.getText().toString().trim();
						vcode = edit_vcode_phone.getText().toString().trim();
						
						// The password is hashed up front; the hash, not the typed text, goes into
						// ConstValue.PWD and the request.
						String md5_pwd = SdkTool.MD5(pwd);
						// Checks run in order: a missing field, then a mismatched confirmation,
						// then a length under six characters. The first failure picks the toast,
						// and nothing is sent.
						if(uname.equals("")||pwd.equals("")||cfm_pwd.equals("")||vcode.equals(""))
							toast = Toast.makeText(ZenviTraSDKRegisterActivity.this, "输入信息不全，请确认后重新注册！", Toast.LENGTH_SHORT);
						else if(!pwd.equals(cfm_pwd))
							toast = Toast.makeText(ZenviTraSDKRegisterActivity.this, "两次输入的密码不一致，请重新输入！", Toast.LENGTH_SHORT);
						else if(pwd.length() < 6)
							toast = Toast.makeText(ZenviTraSDKRegisterActivity.this, "请输入最少六位数的密码！", Toast.LENGTH_SHORT);
						else{
							tip = new ProgressDialog(ZenviTraSDKRegisterActivity.this);
							tip.setCanceledOnTouchOutside(false);
							tip.setMessage("正在注册晃游账号...");
							tip.show();
							
							// Username and hashed password go into the shared statics before the
							// request, so they hold the attempted values even if registration then
							// fails.
							ConstValue.UNAME = uname;
							ConstValue.PWD = md5_pwd;
							if(mRegisterTask == null){
								mRegisterTask = UserRegisterTask.newInstance();
							}
							
							// phone_vcode_key ties the typed SMS code to the earlier code request;
							// it stays empty if no code request succeeded.
							mRegisterTask.doRequest("registry", uname, ConstValue.SPID, md5_pwd, 
									vcode, phone_vcode_key, ConstValue.APP_KEY, ConstValue.IMEI, 
									new UserActionListener() {
								
								@Override
								public void onGetUserActionResult(String err_code,
										String err_msg, String token, String uid, String unick,
										String time, String alivetime) {
									if(tip != null){
										tip.dismiss();
										tip = null;
									}
									
									if(err_code.equals("1")){
										// On success user infos are saved first. If the response
										// carries neither token nor time, the method returns
										// there, leaving the session statics unchanged and the
										// screen open.
										GetEmulatorInfos.saveUserInfos(ZenviTraSDKRegisterActivity.this);
										
										if(token.equals("")&&time.equals("")){
											return;
										}
										ConstValue.TOKEN = token;
										ConstValue.UID = uid;
										
										ConstValue.UNICK = unick;
										
										ConstValue.SERVER_TIME = time;
										
										// what 1 with the alive time reports a completed
										// registration to ZenviTraSDKCommon, and then the screen
										// closes.
										Message msg = new Message();
										msg.what = 1;
										msg.obj = alivetime;
										ZenviTraSDKCommon.handler.sendMessage(msg);
										ZenviTraSDKRegisterActivity.this.finish();
									}else{
										// what 3 with the error message reports a failure; the
										// screen stays open so the user can correct the input.
										Message msg1 = new Message();
										msg1.what = 3;
										msg1.obj = err_msg;
										ZenviTraSDKCommon.handler.sendMessage(msg1);
									}
								}
							});
							
							return;
						}
						break;
				// The email page makes the same checks as the phone page and also validates the
				// address format. Most of its rejections also fetch a new image code, so the old
				// code is not retried.
				case 2:uname = edit_account_email.getText().toString().trim();
						pwd = edit_password_email.getText().toString().trim();
						cfm_pwd = edit_checkpassword_email.getText().toString().trim();
						vcode = edit_vcode_email.getText().toString().trim();
						
						md5_pwd = SdkTool.MD5(pwd);
						if(uname.equals("")||pwd.equals("")||cfm_pwd.equals("")||vcode.equals("")){
							toast = Toast.makeText(ZenviTraSDKRegisterActivity.this, "输入信息不全，请确认后重新注册！", Toast.LENGTH_SHORT);
							toast.show();
							mGetVCodeTask.doRequest(new GetVCodeListener() {
								
								@Override
								public void onGetVCodeResult(BitmapDrawable drawable, String v_key) {
									img_vcode_email.setBackgroundDrawable(drawable);
									
									email_vcode_key = v_key;
								}
							});
							return;
						}else{
							// The account must be word characters or dots, then an @, a word, and
							// one or more dot-and-word groups. A host with no dot, or a hyphen
							// anywhere after the @, fails the match.
							if(!uname.matches("[\\w.]+@\\w+(\\.\\w+)+")){
								toast = Toast.makeText(ZenviTraSDKRegisterActivity.this, "账号不是正确的邮箱，请重新输入！", Toast.LENGTH_SHORT);
								toast.show();
								mGetVCodeTask.doRequest(new GetVCodeListener() {
									
									@Override
									public void onGetVCodeResult(BitmapDrawable drawable, String v_key) {
										img_vcode_email.setBackgroundDrawable(drawable);
										
										email_vcode_key = v_key;
									}
								});
								return;
							}else if(!pwd.equals(cfm_pwd)){
								toast = Toast.makeText(ZenviTraSDKRegisterActivity.this, "两次输入的密码不一致，请重新输入！", Toast.LENGTH_SHORT);
								toast.show();
								mGetVCodeTask.doRequest(new GetVCodeListener() {
									
									@Override
									public void onGetVCodeResult(BitmapDrawable drawable, String v_key) {
										img_vcode_email.setBackgroundDrawable(drawable);
										
										email_vcode_key = v_key;
									}
								});
								return;
							}else if(pwd.length() < 6){
								// A short password only sets the toast, which the final toast.show
								// displays after the switch; no new image code is fetched on this
								// path.
								toast = Toast.makeText(ZenviTraSDKRegisterActivity.this, "请输入最少六位数的密码！", Toast.LENGTH_SHORT);
							}else{
								tip = new ProgressDialog(ZenviTraSDKRegisterActivity.this);
								tip.setCanceledOnTouchOutside(false);
								tip.setMessage("正在注册晃游账号...");
								tip.show();
								
								ConstValue.UNAME = uname;
								ConstValue.PWD = md5_pwd;
								
								if(mRegisterTask == null){
									mRegisterTask = UserRegisterTask.newInstance();
								}
								
								// email_vcode_key pairs the typed text with the image fetched most
								// recently.
								mRegisterTask.doRequest("registry", uname, ConstValue.SPID, md5_pwd, 
										vcode, email_vcode_key, ConstValue.APP_KEY, ConstValue.IMEI, 
										new UserActionListener() {
									
									@Override
									public void onGetUserActionResult(String err_code,
											String err_msg, String token, String uid, String unick,
											String time, String alivetime) {
										if(tip != null){
											tip.dismiss();
											tip = null;
										}
										
										if(err_code.equals("1")){
											GetEmulatorInfos.saveUserInfos(ZenviTraSDKRegisterActivity.this);
											
											if(token.equals("")&&time.equals("")){
												return;
											}
											ConstValue.TOKEN = token;
											ConstValue.UID = uid;
											
											ConstValue.UNICK = unick;
											
											ConstValue.SERVER_TIME = time;
											
											Message msg = new Message();
											msg.what = 1;
											msg.obj = alivetime;
											ZenviTraSDKCommon.handler.sendMessage(msg);
											ZenviTraSDKRegisterActivity.this.finish();
										}else{
											Message msg1 = new Message();
											msg1.what = 3;
											msg1.obj = err_msg;
											ZenviTraSDKCommon.handler.sendMessage(msg1);
											// A failed registration also refreshes the image code
											// and its key, so the next attempt uses a new pair.
											mGetVCodeTask.doRequest(new GetVCodeListener() {
												
												@Override
												public void onGetVCodeResult(BitmapDrawable drawable, String v_key) {
													img_vcode_email.setBackgroundDrawable(drawable);
													
													email_vcode_key = v_key;
												}
											});
										}
									}
								});
								
								return;
							}
							
						}
						break;
				// Any other currentPage value does nothing.
				default:return;
				}
				toast.show();
			}
		});
        
	}

	private void startCounting(){
		// The timer is created when none exists and dropped when a countdown ends, so each
		// countdown gets a new timer.
		if(mTimer == null){
			mTimer = new Timer();
		}
			
		TimerTask task = new TimerTask(){

			@Override
			public void run() {
				// The task first runs after one second and then once per second. Ticks 1 through
				// 60 raise count and update the label. The 61st tick cancels the timer, clears
				// count to 0 and restores the label, about 61 seconds after the start.
				if(count <60){
					count ++;
					handler.sendEmptyMessage(1);
				}else{
					mTimer.cancel();
					mTimer = null;
					count = 0;
					handler.sendEmptyMessage(2);
				}
				
			}
			
		};
		
		mTimer.schedule(task, 1000, 1000);
	}
	
	@Override
	protected void onDestroy() {
		// Stopping the timer and clearing queued messages keeps the timer thread and handler from
		// updating the button after the activity is gone.
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	public void onTabChanged(String tabId) {
		// The tab ids match the names given to newTabSpec in findControllers. Each branch swaps
		// the two indicator images so only the selected tab looks pressed.
		if(tabId.equals("tab_phone_register")){
			currentPage = 1;
			tabContent1.setBackgroundResource(ResourceUtil.getDrawableId(this, "hysdk_phone_press"));
			tabContent2.setBackgroundResource(ResourceUtil.getDrawableId(this, "hysdk_email_normal"));
		}else if(tabId.equals("tab_email_register")){
			currentPage = 2;
			tabContent1.setBackgroundResource(ResourceUtil.getDrawableId(this, "hysdk_phone_normal"));
			tabContent2.setBackgroundResource(ResourceUtil.getDrawableId(this, "hysdk_email_press"));
			
			// An image code is requested on every switch to the email tab. The first switch also
			// creates the task that the email page listeners reuse.
			if(mGetVCodeTask == null){
				mGetVCodeTask = GetVCodeTask.newInstance();
			}
			
			mGetVCodeTask.doRequest(new GetVCodeListener() {
				
				@Override
				public void onGetVCodeResult(BitmapDrawable drawable, String v_key) {
					img_vcode_email.setBackgroundDrawable(drawable);
					
					email_vcode_key = v_key;
				}
			});
		}
	}

}
