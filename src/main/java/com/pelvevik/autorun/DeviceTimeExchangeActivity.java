/*
 * Redeems a code the user types for extra time on the device whose id the caller passes in.
 * onCreate reads the id, finishing at once when it is missing or empty, then binds the views.
 * Tapping the activate button checks that a code was entered, and exchangeCode sends a signed GET
 * request on a worker thread. The result reaches handleMessage on the main thread through
 * WeakHandler. On success it sets RESULT_OK for the caller that used start and finishes; otherwise
 * it shows the server's message. Analytics session timing is reported in onResume and onPause.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DeviceTimeExchangeActivity extends BaseSwipeBackActivity implements View.OnClickListener {
	private final String tag = DeviceTimeExchangeActivity.class.getSimpleName();
	private View backView;
	private TextView titleView;
	private EditText codeEditText;
	private TextView exchangeButton;
	private final int MSG_EXCHANGE_SUCCESS = 1;
	private final int MSG_EXCHANGE_FAILED = 2;
	private static final String EXTRA_DEVICE_ID = "device_id";
	private String deviceId;
	private AlertDialog progressDialog = null;
	public static final int REQUEST_CODE = 201;
	/**
	 * Created while the activity is constructed on the main thread, so messages are handled there;
	 * it holds the activity only weakly and drops messages once the activity has been collected.
	 */
	private final WeakHandler handler = new WeakHandler(this);

	/**
	 * Expects a non-empty code; onClick checks this before calling.
	 */
	private void exchangeCode(final String code) {
		if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}

		progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("token", ApiConfig.getCurrentTermToken());
					params.put("uid", ApiConfig.getCurrentTermId());
					params.put("code", code);
					params.put("tid", deviceId);
					// A fresh timestamp makes each signed request differ.
					params.put("_ts", String.valueOf(System.currentTimeMillis()));
					String baseUrl = ApiConfig.buildApiUrl(ApiConfig.PATH_EXCHANGE_TERM_TIME_CODE);
					String query = NetUtil.buildQuery(params, null);
					// The signature covers the same map as the query, so any new parameter must be
					// added before both calls. It is sent as _sign, computed with
					// ApiConfig.ENCRYPT_KEY and "#" as arguments.
					String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
					String requestUrl = baseUrl + query + "&_sign=" + sign;
					// 只记录接口地址，不记录令牌和签名
					Logger.e(tag, "exchange device time url=" + baseUrl);
					String data = NetUtil.httpGet(requestUrl);
					// A null response skips parsing and ends in the generic failure below.
					data = NetUtil.decodeResponse(data);
					Logger.e(tag, "exchange device time data=" + data);
					if (data != null) {
						JSONObject json = new JSONObject(data);
						String code = JsonUtils.getString("code", json);
						// The code field is compared as the string "200". If a success response
						// has no data field, or a failure response has no msg field, getString
						// throws and the generic failure is posted instead.
						if ("200".equals(code)) {
							String deviceId = json.getString("data");
							Logger.e(tag, "exchange deviceId=" + deviceId);

							Message msg = handler.obtainMessage();
							msg.what = MSG_EXCHANGE_SUCCESS;
							handler.sendMessage(msg);
						} else {
							String info = json.getString("msg");

							Message msg = handler.obtainMessage();
							msg.what = MSG_EXCHANGE_FAILED;
							msg.obj = info;
							handler.sendMessage(msg);
							// The server's code is passed to UserInfo.promptLogin after the
							// failure message is posted.
							UserInfo.promptLogin(DeviceTimeExchangeActivity.this,code);
						}
						// Returning here keeps the generic failure from being posted after a
						// specific result.
						return;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(MSG_EXCHANGE_FAILED);
			}
		}).start();
	}
	
	/**
	 * An absent or empty id shows exchange_fail and finishes; onCreate still goes on to initViews.
	 */
	private void readDeviceId() {
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra(EXTRA_DEVICE_ID)) {
			deviceId = intent.getStringExtra(EXTRA_DEVICE_ID);
		}

		if (TextUtils.isEmpty(deviceId)) {
			Toast.makeText(getApplicationContext(), R.string.exchange_fail, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void initViews() {
		try {
			titleView = (TextView) findViewById(R.id.head_title);
			backView = findViewById(R.id.head_back);
			codeEditText = (EditText) findViewById(R.id.codeEditText);
			exchangeButton = (TextView) findViewById(R.id.jihuo);

			titleView.setText(R.string.device_detail_code_exchange_time);
			backView.setOnClickListener(this);
			// 激活兑换码
			exchangeButton.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null activity is ignored. The screen is started for a result with REQUEST_CODE, so the
	 * caller's onActivityResult sees RESULT_OK after a successful exchange.
	 */
	public static void start(Activity activity, String deviceId) {
		if (activity != null) {
			try {
				Intent intent = new Intent(activity, DeviceTimeExchangeActivity.class);
				intent.putExtra(EXTRA_DEVICE_ID, deviceId);
				activity.startActivityForResult(intent, REQUEST_CODE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Skips all messages once the activity is finishing. The progress dialog is dismissed on both
	 * outcomes; a failure with no message or an empty one shows the generic exchange_fail text.
	 */
	private void handleMessage(Message msg) {
		try {
			if (NetUtil.isActivityFinished(DeviceTimeExchangeActivity.this)) {
				return;
			}
			int msgId = msg.what;
			switch (msgId) {
			case MSG_EXCHANGE_SUCCESS:
				DialogUtils.dismissDialog(progressDialog);
				Toast.makeText(getApplicationContext(), R.string.exchange_succ, Toast.LENGTH_SHORT).show();
				codeEditText.setText("");
				setResult(RESULT_OK);
				finish();
				break;
			case MSG_EXCHANGE_FAILED:
				Object objMsg = msg.obj;
				if (objMsg == null) {
					Toast.makeText(getApplicationContext(), R.string.exchange_fail, Toast.LENGTH_SHORT).show();
				} else {
					String errorMsg = (String) objMsg;
					if (TextUtils.isEmpty(errorMsg)) {
						Toast.makeText(getApplicationContext(), R.string.exchange_fail, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
					}
				}
				DialogUtils.dismissDialog(progressDialog);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A static nested class holds no hidden reference to the activity, so only the weak reference
	 * ties the two.
	 */
	private static class WeakHandler extends Handler {
		private final WeakReference<DeviceTimeExchangeActivity> activityRef;

		public WeakHandler(DeviceTimeExchangeActivity activity) {
			activityRef = new WeakReference<DeviceTimeExchangeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DeviceTimeExchangeActivity activity = activityRef.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.head_back:// 返回
				finish();
				break;
			case R.id.jihuo: {// 激活
				// Input is trimmed, so a code of only spaces counts as empty.
				String code = codeEditText.getText().toString().trim();
				if (TextUtils.isEmpty(code)) {
					Toast.makeText(getApplicationContext(), R.string.please_input_time_exchange_code, Toast.LENGTH_SHORT).show();
					return;
				}
				exchangeCode(code);
				break;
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
		setContentView(R.layout.activity_device_time_exchange);
		readDeviceId();
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the progress dialog if the screen is destroyed while an exchange is still
		// running.
		DialogUtils.dismissDialog(progressDialog);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// MobclickAgent needs onPause and onResume called in pairs to measure time spent on this
		// screen.
		MobclickAgent.onPause(this);// 统计时长
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
