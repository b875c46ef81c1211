/*
 * Lets the user redeem one or more activation codes, typed one per line into a text box. A click
 * on the activate button takes one of two paths. A single code goes out as a signed GET; several
 * codes go out as a signed POST carrying a JSON array. Both requests run on ApiClient's background
 * runner and report back only by messages to a handler on the activity's thread. handleMessage
 * then dismisses the shared progress dialog and either finishes with a result, shows the per-code
 * failure dialog, or shows an error toast.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceExchangeActivity extends BaseSwipeBackActivity implements View.OnClickListener {

	/**
	 * Forwards messages to the activity through a weak reference, so messages still queued from a
	 * background request do not keep a closed activity alive; once the activity has been
	 * collected, they are dropped.
	 */
	private static class WeakHandler extends Handler {

		private final WeakReference<DeviceExchangeActivity> activityRef;

		public WeakHandler(DeviceExchangeActivity activity) {
			this.activityRef = new WeakReference<DeviceExchangeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DeviceExchangeActivity activity = activityRef.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}

	/**
	 * Serves as the start request code, the success message code and the result code set before
	 * finishing; it must differ from MSG_FAILED and MSG_SHOW_FAIL_DIALOG because all three share
	 * the switch in handleMessage.
	 */
	public static final int REQUEST_CODE_EXCHANGE = 1;

	private static final int MSG_FAILED = 2;
	public static final int MSG_SHOW_FAIL_DIALOG = 3;

	private TextView titleView;

	private View headBackView;

	private EditText codeEditText;

	private TextView countView;
	private TextView activateButton;

	private final String tag = DeviceExchangeActivity.class.getSimpleName();

	/**
	 * Redeems one code. The progress dialog is shown here on the UI thread and dismissed in
	 * handleMessage for each outcome message; with no network, nothing is sent and only a toast
	 * appears.
	 */
	private void exchangeCode(final String code) {
		if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
		ApiClient.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("token", ApiConfig.getCurrentTermToken());
					map.put("uid", ApiConfig.getCurrentTermId());
					map.put("code", code);
					// The timestamp is put in the map before signing, so the signature covers it.
					map.put("_ts", String.valueOf(System.currentTimeMillis()));
					String url = ApiConfig.buildApiUrl(ApiConfig.PATH_EXCHANGE_EQUIPMENT);
					// The signature is computed over the four parameters and then appended after
					// the query as _sign, so it does not cover itself.
					url += NetUtil.buildQuery(map, null) + "&_sign=" + NetUtil.signParams(map, ApiConfig.ENCRYPT_KEY, "#");
					// the query carries the token, so only the base address is logged
					Logger.e(tag, "exchange url=" + ApiConfig.buildApiUrl(ApiConfig.PATH_EXCHANGE_EQUIPMENT));
					String body = NetUtil.decodeResponse(NetUtil.httpGet(url));
					Logger.e(tag, "exchange data=" + body);
					if (body != null) {
						JSONObject jsonObject = new JSONObject(body);
						String code = JsonUtils.getString("code", jsonObject);
						// Only the string "200" counts as success; the returned data is only
						// logged, and the handler just gets the success code.
						if ("200".equals(code)) {
							String deviceId = jsonObject.getString("data");
							Logger.e(tag, "exchange deviceId=" + deviceId);
							Message msg = handler.obtainMessage();
							msg.what = REQUEST_CODE_EXCHANGE;
							handler.sendMessage(msg);
							return;
						}
						else {
							// Any other code sends the server's msg text for the toast and passes
							// the code to UserInfo.promptLogin. A null body, or an exception
							// before a message is sent (such as a missing msg field), falls
							// through to the empty MSG_FAILED below, which shows the generic
							// failure text.
							String message = jsonObject.getString("msg");
							Message msg = handler.obtainMessage();
							msg.what = MSG_FAILED;
							msg.obj = message;
							handler.sendMessage(msg);
							UserInfo.promptLogin(DeviceExchangeActivity.this, code);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(MSG_FAILED);
			}
		});
	}

	private final WeakHandler handler = new WeakHandler(this);

	private AlertDialog progressDialog = null;

	/**
	 * Redeems several codes at once; codes is the JSON array string built in onClick, and unlike
	 * exchangeCode the signed parameters travel in a POST body.
	 */
	private void batchExchangeCodes(final String codes) {
		if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
		ApiClient.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("token", ApiConfig.getCurrentTermToken());
					map.put("uid", ApiConfig.getCurrentTermId());
					map.put("codelist", codes);
					map.put("_ts", String.valueOf(System.currentTimeMillis()));
					// _sign is added only after signing, so the signature covers token, uid,
					// codelist and _ts but not itself.
					map.put("_sign", NetUtil.signParams(map, ApiConfig.ENCRYPT_KEY, "#"));
					String url = ApiConfig.buildApiUrl(ApiConfig.PATH_EXCHANGE_EQUIPMENT_BATCH);
					String body = null;
					body = ApiClient.post(url, map);
					Logger.e(tag, "exchange data=" + body);
					if (body != null) {
						JSONObject jsonObject = new JSONObject(body);
						String code = JsonUtils.getString("code", jsonObject);
						if ("200".equals(code)) {
							boolean sendFailDialog = false;
							StringBuilder sb = new StringBuilder();
							try {
								String data = jsonObject.getString("data");
								// A "200" reply can still carry a data object whose key names are
								// listed; any key switches the result to the failure dialog, while
								// empty or "[]" data leads to the success path.
								if (!"[]".equals(data) && !TextUtils.isEmpty(data)) {
									JSONObject obj = new JSONObject(data);
									Logger.e(tag, "exchange data=" + data.toString());
									Logger.e(tag, "exchange data=" + obj.names().length());
									Logger.e(tag, "exchange data=" + obj.names().toString());
									JSONArray arr = obj.names();
									if (arr.length() > 0) {
										sendFailDialog = true;
									}

									// Each name is followed by three spaces, and a line break
									// comes after every odd index, giving two names per line: for
									// names A, B, C the text is "A   B   \nC   ".
									for (int i = 0; i < arr.length(); i++) {
										sb.append(arr.getString(i));
										sb.append("   ");
										if (i > 0 && 1 == i % 2) {
											sb.append("\n");
										}
									}
								}
							} catch (Exception e) {
								// A data value that is not a JSON object is only printed here;
								// whatever was collected before the error decides which message is
								// sent.
								e.printStackTrace();
							}
							Message msg = handler.obtainMessage();
							if (sendFailDialog) {
								msg.what = MSG_SHOW_FAIL_DIALOG;
								msg.obj = sb.toString();
							}
							else {
								msg.what = REQUEST_CODE_EXCHANGE;
							}
							handler.sendMessage(msg);
							return;
						}
						else {
							String message = jsonObject.getString("msg");
							Message msg = handler.obtainMessage();
							msg.what = MSG_FAILED;
							msg.obj = message;
							handler.sendMessage(msg);
							UserInfo.promptLogin(DeviceExchangeActivity.this, code);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(MSG_FAILED);
			}
		});
	}

	/**
	 * Finds the views and wires up the line counter and click handlers; any failure is only
	 * printed, leaving the screen partly set up.
	 */
	private void initViews() {
		try {

			titleView = (TextView) findViewById(R.id.head_title);
			headBackView = findViewById(R.id.head_back);

			codeEditText = (EditText) findViewById(R.id.codeEditText);
			countView = (TextView) findViewById(R.id.numView);
			countView.setText(getString(R.string.tiao1, 0));
			activateButton = (TextView) findViewById(R.id.jihuo);
			codeEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					try {
						// The counter shows how many lines the trimmed text has, blank inner lines
						// included, so "A\n\nB" counts 3.
						String content = s.toString().trim();
						if (TextUtils.isEmpty(content)) {
							countView.setText(getString(R.string.tiao1, 0));
						}
						else {
							String[] allCodes = content.split("\n");
							if (allCodes.length > 0) {
								Logger.e(tag, "code num=" + allCodes.length);
								countView.setText(getString(R.string.tiao1, allCodes.length));
							}
							else {
								countView.setText(getString(R.string.tiao1, 0));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						countView.setText(getString(R.string.tiao1, 0));
					}
				}
			});
			titleView.setText(R.string.exchange_title);

			headBackView.setOnClickListener(this);
			activateButton.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_exchange);

		initViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the onResume call below so the analytics library can track the screen's
		// visible time.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the progress dialog so it does not outlive the activity while a request is
		// still running.
		DialogUtils.dismissDialog(progressDialog);
	}

	/**
	 * Shows the text built by batchExchangeCodes in a dialog with a single close button.
	 */
	private void showFailDialog(String result) {
		try {
			final AlertDialog dialog = new AlertDialog.Builder(DeviceExchangeActivity.this).create();
			View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dlg_device_exchange_fail, null);
			TextView titleView = (TextView) contentView.findViewById(R.id.titleView);
			TextView messageView = (TextView) contentView.findViewById(R.id.messageView);
			View closeButton = contentView.findViewById(R.id.button);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			titleView.setText(R.string.batch_exchange_fail);
			messageView.setText(result);
			// Selectable text lets the user copy the listed codes.
			messageView.setTextIsSelectable(true);
			dialog.show();
			// The custom view goes onto the window only after show(), since AlertDialog installs
			// its own layout when first shown and would replace one set earlier.
			Window window = dialog.getWindow();
			window.setGravity(Gravity.CENTER);
			window.setContentView(contentView);
			// Taps outside the dialog do not close it; only the button does.
			dialog.setCanceledOnTouchOutside(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void startForResult(Activity activity) {
		try {
			Intent intent = new Intent(activity, DeviceExchangeActivity.class);
			activity.startActivityForResult(intent, REQUEST_CODE_EXCHANGE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the screen without expecting a result.
	 */
	public static void start(Activity activity) {
		try {
			Intent intent = new Intent(activity, DeviceExchangeActivity.class);
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the UI thread for each message from the two request paths; once the activity is
	 * finished, late messages are ignored, so nothing is shown after the screen has closed.
	 */
	private void handleMessage(Message msg) {
		try {
			if (NetUtil.isActivityFinished(DeviceExchangeActivity.this)) {
				return;
			}
			switch (msg.what) {
			case REQUEST_CODE_EXCHANGE:
				DialogUtils.dismissDialog(progressDialog);
				Toast.makeText(getApplicationContext(), R.string.exchange_succ, Toast.LENGTH_SHORT).show();
				codeEditText.setText("");
				// Success hands REQUEST_CODE_EXCHANGE back as the result code and closes the
				// screen.
				setResult(REQUEST_CODE_EXCHANGE);
				finish();
				break;
			case MSG_SHOW_FAIL_DIALOG:
				DialogUtils.dismissDialog(progressDialog);
				showFailDialog(msg.obj.toString());
				break;
			case MSG_FAILED:
				Toast toast = null;
				// The toast shows the server message when one was sent and is non-empty; otherwise
				// it shows the generic exchange_fail string.
				if (msg.obj == null) {
					toast = Toast.makeText(getApplicationContext(), R.string.exchange_fail, Toast.LENGTH_SHORT);
				}
				else {
					String message = (String) msg.obj;
					if (TextUtils.isEmpty(message)) {
						toast = Toast.makeText(getApplicationContext(), R.string.exchange_fail, Toast.LENGTH_SHORT);
					}
					else {
						toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
					}
				}
				toast.show();
				DialogUtils.dismissDialog(progressDialog);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		try {
			switch (view.getId()) {
			case R.id.head_back:
				finish();
				break;
			case R.id.jihuo:
				String code = codeEditText.getText().toString().trim();
				// An empty or all-whitespace box only shows a prompt.
				if (TextUtils.isEmpty(code)) {
					Toast.makeText(getApplicationContext(), R.string.please_input_jihuo_code, Toast.LENGTH_SHORT).show();
					return;
				}
				// More than one line takes the batch path, with each line trimmed and empty lines
				// dropped; one line goes to exchangeCode whole. For example, "A\n\nB" sends
				// ["A","B"], while "A\n" trims to "A" and is sent alone.
				String[] strs = code.split("\n");
				if (strs.length > 1) {
					Logger.e(tag, "code num=" + strs.length);
					JSONArray codeArray = new JSONArray();
					for (String str : strs) {
						Logger.e(tag, "" + str.length());
						str = str.trim();
						if (!TextUtils.isEmpty(str)) {
							Logger.e(tag, "put code=" + str);
							codeArray.put(str);
						}
					}
					Logger.e(tag, "array len=" + codeArray.length());
					batchExchangeCodes(codeArray.toString());
				}
				else {
					exchangeCode(code);
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
