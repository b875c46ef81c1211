/*
 * Lets the user grant a device a number of uses, either to a phone number or as an auth code, and
 * sends that grant to the server. onCreate reads the DeviceInfo extra that start put in the
 * intent, then wires the views, and refreshNumView keeps the count between 1 and the device's
 * remaining uses. The go button checks the count, the agreement icon and, for the phone option,
 * the number, then requestAuth posts a signed form on a background thread and sends the outcome as
 * a message to handler, which is built around this activity as its MessageCallback. handleMessage
 * dismisses the progress dialog, then either returns RESULT_OK with the server's is_auth value and
 * finishes, or shows a toast and stays open.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.util.ParseUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GoAuthDeviceActivity extends BaseSwipeBackActivity implements View.OnClickListener, MessageCallback
{
	private final String tag = GoAuthDeviceActivity.class.getSimpleName();
	
	/**
	 * Passed to startActivityForResult by start, so the caller can match the result that carries
	 * is_auth.
	 */
	protected static final int REQUEST_CODE = 0x191;																			// 请求码
	
	private static final String DEVICE_INFO_KEY = "device_info";
	
	/**
	 * Message codes switched on in handleMessage: a successful phone grant, a successful auth-code
	 * request, or any failure.
	 */
	private final int msgUserAuth = 1;
	private final int msgAuthCode = 2;
	private final int msgFail     = 3;
	
	private View headBackView;
	private TextView headTitleView;
	private TextView headButtonView;
	private View headRightImageView;
	private ImageView headRightImage;
	
	private TextView deviceNameView;
	private TextView deviceIdView;
	private TextView deviceTimeView;
	
	private View functionLayout1;
	private ImageView selectIcon1;
	private View functionLayout1Child;
	private EditText authNameEdit;
	
	private View functionLayout2;
	private ImageView selectIcon2;
	private View functionLayout2Child;
	
	private View addNumView;
	private EditText numEditText;
	private View minusNumView;
	
	private ImageView agreeIcon1;
	private View agreeContainer2;
	private View agreeContainer3;
	private View goAuthButton;
	
	private DeviceInfo deviceInfo;
	private Handler handler = new MessageHandler(this);
	private AlertDialog progressDialog;
	
	/**
	 * currentUseTime is the count shown in numEditText; maxUseTime is the device's useTime, parsed
	 * once in initViews and used as the upper bound.
	 */
	private int currentUseTime = 0;
	private int maxUseTime = 0;
	
	private ClipboardManager clipboardManager = null;
	
	/**
	 * A non-null name selects act user_auth and adds uname to the data JSON; null selects
	 * get_auth_code. Returns at once, and the answer arrives later in handleMessage. Without a
	 * network only a toast is shown and no dialog is opened.
	 */
	private void requestAuth(final String name, final String useTime)
	{
		try
		{
			if (NetUtil.isNetworkAvailable(getApplicationContext()))
			{
				// Kept in a field so handleMessage can dismiss it whichever message arrives.
				progressDialog = DialogUtils.showProgressDialog(GoAuthDeviceActivity.this, R.string.please_wait);
				ApiClient.runInBackground(new Runnable() {
					@Override
					public void run() 
					{
						try
						{
							Map<String, String> options = new HashMap<String, String>();
							options.put("token", ApiConfig.getCurrentTermToken());
							options.put("_ts", String.valueOf(System.currentTimeMillis()));
							
							JSONObject js = new JSONObject();
							js.put("tid", deviceInfo.deviceId);
							
							if (name != null)
							{
								options.put("act", "user_auth");
								js.put("uname", name);
								
							} else {
								options.put("act", "get_auth_code");
							}
							
							js.put("utime", useTime);
							
							options.put("data", js.toString());
							// The signature is computed over the map as it stands here, data
							// included, so a parameter added after this line is not covered by
							// _sign.
							options.put("_sign", NetUtil.signParams(options, ApiConfig.ENCRYPT_KEY, "#"));
							
							String url = ApiConfig.buildApiUrl(ApiConfig.PATH_TERM_AUTH_OPER);
							
							String result = ApiClient.postForm(url, options);
							Logger.e(tag, "go auth device data=" + result);
							
							if (result != null)
							{
								JSONObject jo = new JSONObject(result);
								
								String code = JsonUtils.getString("code", jo);
								// Only code "200" counts as success; which success code is sent
								// depends only on whether name was given, and data.is_auth travels
								// as msg.obj.
								if ("200".equals(code))
								{
									Logger.e(tag, "auth device succ");
									Message msg = handler.obtainMessage();
									
									JSONObject jodata = JsonUtils.getJSONObject("data", jo);
									String is_auth = JsonUtils.getString("is_auth", jodata);
									
									if (name == null) {
										msg.what = msgAuthCode;
									} else {
										msg.what = msgUserAuth;
									}
									
									msg.obj  = is_auth;
									
									handler.sendMessage(msg);
									
									return;
								}
								
								// On any other code the server's msg text goes to the failure
								// toast, and the code is also handed to UserInfo.promptLogin.
								String msgText = JsonUtils.getString("msg", jo);
								Message msg = handler.obtainMessage();
								msg.what = msgFail;
								msg.obj  = msgText;
								handler.sendMessage(msg);
								
								UserInfo.promptLogin(GoAuthDeviceActivity.this, code);
								return;
							}
							
						} catch (final Exception e) {
							e.printStackTrace();
						}
						
						// Reached when result is null or any step throws, such as on bad JSON; no
						// obj is attached, so handleMessage shows the generic device_auth_fail
						// text.
						handler.sendEmptyMessage(msgFail);
					}
				});
			} else {
				Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadDeviceInfo() 
	{
		try
		{
			Intent intent = getIntent();
			if (intent != null && intent.hasExtra(DEVICE_INFO_KEY))
			{
				deviceInfo = (DeviceInfo) intent.getSerializableExtra(DEVICE_INFO_KEY);
			}
			
			// finish() does not end onCreate, so initViews still runs; with a null deviceInfo its
			// first use of it throws and the catch skips the rest of the wiring.
			if (deviceInfo == null)
			{
				Toast.makeText(getApplicationContext(), R.string.device_auth_fail, Toast.LENGTH_SHORT).show();
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initHeader() 
	{
		try
		{
			headTitleView = (TextView) findViewById(R.id.head_title);
			
			headBackView = findViewById(R.id.head_back);
			headButtonView = (TextView) findViewById(R.id.head_button);
			headRightImageView = findViewById(R.id.head_right_image);
			headRightImage = (ImageView) findViewById(R.id.head_right_imageview);
			
			headTitleView.setText(R.string.device_auth);
			headBackView.setOnClickListener(this);

			// The text button is hidden and the help image shown instead; onClick opens
			// DeviceAuthHelpActivity for it.
			headButtonView.setVisibility(View.INVISIBLE);
			headRightImageView.setVisibility(View.VISIBLE);
			headRightImageView.setOnClickListener(this);
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initViews()
	{
		try
		{
			initHeader();
			
			deviceNameView = (TextView) findViewById(R.id.deviceNameView);
			deviceIdView = (TextView) findViewById(R.id.deviceIdView);
			deviceTimeView = (TextView) findViewById(R.id.deviceTimeView);
			
			functionLayout1 = findViewById(R.id.functionLay1);
			selectIcon1 = (ImageView) findViewById(R.id.selectView1);
			functionLayout1Child = findViewById(R.id.functionLay1Child);
			authNameEdit = (EditText) findViewById(R.id.editText);
			
			functionLayout2 = findViewById(R.id.functionLay2);
			selectIcon2 = (ImageView) findViewById(R.id.selectView2);
			functionLayout2Child = findViewById(R.id.functionLay2Child);
			
			addNumView = findViewById(R.id.addNumView);
			numEditText = (EditText) findViewById(R.id.numView);
			minusNumView = findViewById(R.id.minusNumView);
			
			agreeIcon1 = (ImageView) findViewById(R.id.agreeView1);
			agreeContainer2 = findViewById(R.id.agreeView2);
			agreeContainer3 = findViewById(R.id.agreeView3);
			
			goAuthButton = findViewById(R.id.goAuthView);
			
			deviceNameView.setText(deviceInfo.name);
			deviceIdView.setText(deviceInfo.deviceId);
			
			// 可使用次数
			String time = String.format(getString(R.string.html_text_prefix), 
					DeviceInfo.formatUseTime(this, "<font color=\"#f86050\"><b>", "</b></font>", deviceInfo.useTime));
			// The formatted use count is wrapped in a bold coloured font tag, placed into the
			// html_text_prefix format and rendered through Html.fromHtml.
			deviceTimeView.setText(Html.fromHtml(time));
			
			functionLayout1.setOnClickListener(this);
			// The phone option starts selected, and goAuthView reads functionLayout1.isSelected()
			// to choose the request path.
			functionLayout1.setSelected(true);
			
			functionLayout2.setSelected(false);
			functionLayout2.setOnClickListener(this);
			
			// Both counters start at the device's useTime, then refreshNumView clamps them; for
			// example, useTime "0" gives max 0, the count is raised to 1 and then lowered back to
			// 0.
			currentUseTime = maxUseTime = ParseUtils.parseInt(deviceInfo.useTime);
			addNumView.setOnClickListener(this);
			minusNumView.setOnClickListener(this);
			refreshNumView();
			
			agreeIcon1.setOnClickListener(this);
			agreeContainer2.setOnClickListener(this);
			agreeContainer3.setOnClickListener(this);
			
			goAuthButton.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Raises the count to 1 first and caps it at maxUseTime second, so when maxUseTime is below 1
	 * the cap wins. With max 5, a count of 7 shows 5 and a count of -2 shows 1. Does nothing until
	 * numEditText is bound.
	 */
	private synchronized void refreshNumView()
	{
		if (numEditText != null)
		{
			if (currentUseTime <= 0) 
			{
				currentUseTime = 1;
			}
			
			if (currentUseTime > maxUseTime)
			{
				currentUseTime = maxUseTime;
			}
			
			numEditText.setText(currentUseTime + "");
		}
	}
	
	/** 启动 */
	public static void start(Activity activity, DeviceInfo deviceInfo) 
	{
		try
		{
			// The DeviceInfo goes in as a Serializable extra under the same key loadDeviceInfo
			// reads back.
			Intent intent = new Intent(activity, GoAuthDeviceActivity.class);
			intent.putExtra(DEVICE_INFO_KEY, deviceInfo);
			activity.startActivityForResult(intent, REQUEST_CODE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void handleMessage(Message msg) 
	{
		try
		{
			// A reply that arrives after the activity is gone is dropped here.
			if (NetUtil.isActivityFinished(this)) return;
			
			DialogUtils.dismissDialog(progressDialog);
			progressDialog = null;
			
			switch (msg.what)
			{
			// Both success codes set the same result and then break out to finish() below.
			case msgUserAuth:
			{
				Intent intent = new Intent();
				intent.putExtra("is_auth", msg.obj.toString());
				setResult(RESULT_OK, intent);
			}
			break;
			
			case msgAuthCode:
			{
				Intent intent = new Intent();
				intent.putExtra("is_auth", msg.obj.toString());
				setResult(RESULT_OK, intent);
			}
			break;
			
			// Failure returns instead of breaking, so the activity stays open for another try. A
			// String obj is the server's message; otherwise the generic text is shown.
			case msgFail:
			{
				Toast toast = null;
				
				Object obj = msg.obj;
				if (obj instanceof String) 
				{
					String msgText = (String) obj;
					toast = Toast.makeText(getApplicationContext(), msgText, Toast.LENGTH_SHORT);
				} else {
					toast = Toast.makeText(getApplicationContext(), R.string.device_auth_fail, Toast.LENGTH_SHORT);
				}
				
				toast.show();
			}
			return;
			
			default:
				return;
			}
			
			finish();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v)
	{
		try
		{
			switch (v.getId()) 
			{
			// Both of these views toggle the same agree icon, which goAuthView requires to be
			// selected; agreeView3 opens the agreement screen instead.
			case R.id.agreeView1:
			case R.id.agreeView2:
				if (agreeIcon1.isSelected())
				{
					agreeIcon1.setSelected(false);
				} else {
					agreeIcon1.setSelected(true);
				}
				break;

			case R.id.agreeView3:
				DeviceAuthAgreementActivity.start(GoAuthDeviceActivity.this);
				break;
				
			// Steps by one and lets refreshNumView clamp, so minus at 1 stays at 1 and plus at the
			// maximum stays there.
			case R.id.minusNumView:
				synchronized (numEditText) 
				{
					currentUseTime--;
					refreshNumView();
				}
				break;

			case R.id.addNumView:
				synchronized (numEditText) 
				{
					currentUseTime++;
					refreshNumView();
				}
				break;
				
			case R.id.head_back:
				finish();
				break;

			case R.id.functionLay1:
				functionLayout1.setSelected(true);
				functionLayout2.setSelected(false);
				
				selectIcon1.setImageResource(R.drawable.listview_select_upload_file_item_select_icon);
				selectIcon2.setImageResource(R.drawable.listview_select_upload_file_item_unselect_icon);
				
				functionLayout1Child.setVisibility(View.VISIBLE);
				functionLayout2Child.setVisibility(View.GONE);
				break;
				
			case R.id.functionLay2:
				functionLayout1.setSelected(false);
				functionLayout2.setSelected(true);
				
				selectIcon1.setImageResource(R.drawable.listview_select_upload_file_item_unselect_icon);
				selectIcon2.setImageResource(R.drawable.listview_select_upload_file_item_select_icon);
				
				functionLayout1Child.setVisibility(View.GONE);
				functionLayout2Child.setVisibility(View.VISIBLE);
				break;
				
			case R.id.goAuthView:
				// Read again because the user can type into numEditText directly; blank or
				// non-numeric text leaves 0.
				String useTimes = numEditText.getText().toString().trim();
				
				int enteredUseTime = 0;
				try
				{
					if (!TextUtils.isEmpty(useTimes))
					{
						enteredUseTime = Integer.parseInt(useTimes);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				synchronized (numEditText) 
				{
					// Clamping corrects typed values silently: with max 5, typing 99 sends 5 and
					// an empty field sends 1. The check for a count at or below 0 below can only
					// trigger when maxUseTime is 0 or less.
					currentUseTime = enteredUseTime;
					refreshNumView();
				}
				
				if (currentUseTime > maxUseTime)
				{
					Toast.makeText(getApplicationContext(), R.string.auth_use_time_out_of_limit, Toast.LENGTH_SHORT).show();
					return;
				}
				
				if (currentUseTime <= 0)
				{
					Toast.makeText(getApplicationContext(), R.string.auth_use_time_min_limit, Toast.LENGTH_SHORT).show();
					return;
				}
				
				if (!agreeIcon1.isSelected())
				{
					Toast.makeText(getApplicationContext(), R.string.need_agree_blue_icloud_auth_agreement, Toast.LENGTH_SHORT).show();
					return;
				}
				
				if (functionLayout1.isSelected())
				{
					String phoneNum = authNameEdit.getText().toString().trim();
					// The request is sent only when checkPhoneNumber accepts the trimmed number.
					if (RegisterActivity.checkPhoneNumber(getApplicationContext(), phoneNum))
					{
						requestAuth(phoneNum, String.valueOf(currentUseTime));
					} 
					
				} else {
					requestAuth(null, String.valueOf(currentUseTime));
				}
				break;
			
			case R.id.head_right_image:
				DeviceAuthHelpActivity.start(this);
				break;
				
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The layout must be set before initViews looks up its views, and loadDeviceInfo must run
		// first because initViews reads deviceInfo.
		setContentView(R.layout.activity_go_auth_device);
		
		try
		{
			loadDeviceInfo();
			initViews();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
