/*
 * Lets the signed-in user pick devices from a grouped, checkable list and transfer them to another
 * phone number after an SMS verification step. onCreate builds the views and starts a background
 * device load. Worker threads never touch views; they post message codes through handler, and this
 * activity receives them in handleMessage. The load is parsed into tmpGroups off the main thread
 * and copied into groups, the list the adapter shows, only when MSG_LOAD_SUCCESS arrives. A
 * transfer needs the vkey that a successful code request stores in UserInfo.currentUser, so
 * sending the code must come before confirming.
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
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.OnekeyPayDeviceAdapter;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.DeviceGroup;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorun.view.click.ClickFilter;
import com.umeng.analytics.MobclickAgent;

import models.AuthSuccessEvent;

import de.greenrobot.event.EventBus;

import app.sdk.DeviceListCache;
import app.sdk.GroupStore;
import app.sdk.LocalGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceTransferActivity extends BaseSwipeBackActivity implements View.OnClickListener, MessageCallback {

	private final String TAG = DeviceTransferActivity.class.getSimpleName();
	private ExpandableListView groupListView;
	/**
	 * The same instance is handed to the adapter, so it is cleared and refilled in place and never
	 * replaced.
	 */
	private List<DeviceGroup> groups;
	/**
	 * Written only by the load worker thread, then copied into groups on the main thread in
	 * handleMessage.
	 */
	private List<DeviceGroup> tmpGroups;
	private OnekeyPayDeviceAdapter adapter;
	private TextView myAccountText;
	private ImageView agreeView;
	private View agreeLayout;
	private TextView selectNumText;
	private View selectPackageView;
	private EditText numberInput;
	private EditText codeInput;
	private View sendCodeView;
	private TextView sendCodeText;
	private TextView headTitleText;
	private TextView headButtonText;
	private View headBackView;
	private View agreementView;

	/**
	 * Message codes for handleMessage's switch; each value must stay distinct.
	 */
	private final int MSG_LOAD_SUCCESS = 1;
	private final int MSG_LOAD_FAIL = 2;

	private final int MSG_GET_CODE_SUCCESS = 3;
	private final int MSG_GET_CODE_FAIL = 4;
	private final int MSG_COUNTDOWN = 5;

	private final int MSG_TRANSFER_SUCCESS = 6;
	private final int MSG_TRANSFER_FAIL = 7;

	private Handler handler = new MessageHandler(this);

	public DeviceTransferActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_transfer);
		initViews();
		loadDevices();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending countdown tick so updateCountdown does not run after the activity is
		// destroyed.
		if (handler != null) {
			handler.removeMessages(MSG_COUNTDOWN);
		}
	}

	/**
	 * Shows the loading, failure and empty states; its retry button runs loadDevices again.
	 */
	private CommonLoadAnimView loadView;

	private void initViews() {
		try {
			initHead();
			groupListView = (ExpandableListView) findViewById(R.id.groupList);
			selectNumText = (TextView) findViewById(R.id.selectNum);
			selectPackageView = findViewById(R.id.selectPackage);
			loadView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
			loadView.setRetryListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					loadDevices();
				}
			});
			groupListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

					// Toggles one device's checked flag, then recounts its group so the group's
					// all-checked state and the selection total stay in step; returning true marks
					// the click as consumed.
					DeviceGroup deviceGroup = adapter.getGroupAt(groupPosition);
					DeviceInfo deviceInfo = adapter.getChildInGroup(deviceGroup, childPosition);
					if (deviceInfo != null) {
						if (deviceInfo.checked) {
							deviceInfo.checked = false;
						} else {
							deviceInfo.checked = true;
						}
						deviceGroup.updateCheckedCount();
						refreshList();
					}
					return true;
				}
			});

			groups = new ArrayList<DeviceGroup>();

			// Tapping a group header checks every device in it, or clears them all if every one is
			// already checked.
			groupActionListener = new OnekeyPayDeviceAdapter.GroupSelectListener() {
				@Override
				public void onGroupSelect(int groupPosition) {
					DeviceGroup deviceGroup = adapter.getGroupAt(groupPosition);
					if (deviceGroup != null) {
						if (deviceGroup.allChecked) {
							deviceGroup.clearChecked();
						} else {
							deviceGroup.selectAll();
						}
						refreshList();
					}
				}
			};
			adapter = new OnekeyPayDeviceAdapter(getApplicationContext(), groups, groupActionListener);
			groupListView.setAdapter(adapter);
			selectPackageView.setOnClickListener(ClickFilter.wrapWithInterval(this, 500));
			// groups is still empty here, so the label starts with a count of 0.
			updateSelectCount();

			numberInput = (EditText) findViewById(R.id.numberInput);
			codeInput = (EditText) findViewById(R.id.codeInput);
			sendCodeView = findViewById(R.id.sendCode);
			sendCodeText = (TextView) findViewById(R.id.sendCodeText);
			myAccountText = (TextView) findViewById(R.id.myAccount);
			sendCodeView.setOnClickListener(ClickFilter.wrapWithInterval(this, 500));

			agreeLayout = findViewById(R.id.agreeLay1);
			agreeView = (ImageView) findViewById(R.id.agreeView);
			agreementView = findViewById(R.id.agreementView);
			agreeView.setOnClickListener(this);
			agreementView.setOnClickListener(ClickFilter.wrapWithInterval(this, 500));
			
			String currentAccount = UserInfo.getSavedAccount(getApplicationContext());
			myAccountText.setText(currentAccount);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private OnekeyPayDeviceAdapter.GroupSelectListener groupActionListener = null;

	public static void start(Activity activity) {
		if (activity != null) {
			activity.startActivity(new Intent(activity, DeviceTransferActivity.class));
		}
	}

	/**
	 * Set before the worker thread starts and cleared in its finally block, so a retry is refused
	 * while a load is running.
	 */
	private boolean loading = false;

	/**
	 * Fetches the device list on a background thread, caches the raw array, and buckets each valid
	 * device into a DeviceGroup keyed by its local group name. Results reach the UI only through
	 * MSG_LOAD_SUCCESS or MSG_LOAD_FAIL, and a load that yields no groups counts as a failure.
	 */
	private void loadDevices() {
		if (loading) {
			Logger.e(TAG, "has a running Thread loading");
			return;
		}
		// Set on the calling thread before the worker is queued, so a second call made before the
		// worker starts is still refused.
		loading = true;
		showLoading();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					loading = true;
					String devicesData = ApiClient.getMyDeviceList();
					Logger.e(TAG, "devices data=" + devicesData);
					if (devicesData == null) {
						handler.sendEmptyMessage(MSG_LOAD_FAIL);
						return;
					}
					JSONObject jsonObject = new JSONObject(devicesData);
					String code = jsonObject.getString("code");
					// The reply code is compared as the string "200"; any other code fails the
					// load and is passed to UserInfo.promptLogin.
					if ("200".equals(code)) {
						JSONArray jsonArray = jsonObject.getJSONArray("data");
						DeviceListCache.saveDevices(getApplicationContext(), jsonArray);
						List<LocalGroup> localList = GroupStore.loadGroups(getApplicationContext());
						Logger.e(TAG, "localList size=" + (localList == null ? 0 : localList.size()));
						// parse group list
						Map<String, DeviceGroup> groupSets = new HashMap<String, DeviceGroup>();

						DeviceGroup deviceGroup;
						DeviceInfo deviceInfo;
						String groupName;
						Object object;
						for (int i = 0; i < jsonArray.length(); i++) {
							object = jsonArray.opt(i);
							// A non-object array entry makes this cast throw, and the outer catch
							// turns that into MSG_LOAD_FAIL for the whole load.
							deviceInfo = DeviceInfo.fromJson(TAG, (JSONObject) object);
							if (deviceInfo == null || deviceInfo.isInvalid()) {
								continue;
							}
							groupName = LocalGroup.findGroupName(localList, deviceInfo.deviceId);
							if (groupName == null) {
								// Devices with no local group share one group titled by the
								// no_group_device string.
								groupName = getString(R.string.no_group_device);
							}
							deviceInfo.groupName = groupName;
							Logger.e(TAG, "device groupName=" + groupName);
							// For devices A and B saved under "Home" and C with no group, the map
							// ends with two entries: Home holding A and B, and the no-group name
							// holding C.
							if (groupSets.containsKey(groupName)) {
								deviceGroup = groupSets.get(groupName);
								deviceGroup.addDevice(deviceInfo);
							} else {
								deviceGroup = new DeviceGroup(groupName);
								deviceGroup.addDevice(deviceInfo);
								groupSets.put(groupName, deviceGroup);
							}
						}

						// GroupStore orders the groups using the saved local groups; devices
						// inside each group are sorted afterwards.
						List<DeviceGroup> list = GroupStore.sortGroups(getApplicationContext(), localList, groupSets);
						Logger.e(TAG, "list size=" + (list == null ? 0 : list.size()));
						// Reused across loads; cleared so a retry does not append to the previous
						// result.
						if (tmpGroups == null) {
							tmpGroups = new ArrayList<DeviceGroup>();
						} else {
							tmpGroups.clear();
						}
						if (list != null) {
							tmpGroups.addAll(list);
						}
						Logger.e(TAG, "tmpGroupList size=" + tmpGroups.size());

						for (int i = 0; i < tmpGroups.size(); i++) {
							tmpGroups.get(i).sortByNameAndDeviceId();
						}
						if (tmpGroups.size() > 0) {
							handler.sendEmptyMessage(MSG_LOAD_SUCCESS);
						} else {
							handler.sendEmptyMessage(MSG_LOAD_FAIL);
						}
					} else {
						handler.sendEmptyMessage(MSG_LOAD_FAIL);
						UserInfo.promptLogin(DeviceTransferActivity.this, code);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(MSG_LOAD_FAIL);
				} finally {
					// Runs on every exit path, including the early null return, so the retry
					// button works again.
					loading = false;
				}
			}
		};
		ApiClient.runInBackground(runnable);
	}

	private void showLoading() {
		if (loadView != null) {
			loadView.showLoading();
		}
	}

	private void hideLoadingView() {
		if (loadView != null) {
			loadView.stopLoading();
		}
	}

	/**
	 * Requests an SMS code on a new thread; on a "200" reply, data.vkey is kept in
	 * UserInfo.currentUser, which the confirm click checks and transferDevices sends. Any other
	 * outcome posts MSG_GET_CODE_FAIL, carrying the server's msg text when the reply had a non-200
	 * code.
	 */
	private void requestVerifyCode(final String account) {
		if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		// The countdown starts before the request, so the button stays locked while the request is
		// in flight.
		updateCountdown(true);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String data = ApiClient.getVerifyCode(account);
					Logger.e(TAG, "get code data=" + data);
					if (data != null) {
						JSONObject jsonObject = new JSONObject(data);
						String code = jsonObject.getString("code");
						if (code.equals("200")) {
							// save vkey
							JSONObject object = jsonObject.getJSONObject("data");
							UserInfo.currentUser = JsonUtils.getString("vkey", object);
							handler.sendEmptyMessage(MSG_GET_CODE_SUCCESS);
							return;
						} else {
							Message msg = handler.obtainMessage();
							msg.what = MSG_GET_CODE_FAIL;
							String errorMsg = JsonUtils.getString("msg", jsonObject, "");
							msg.obj = errorMsg;
							handler.sendMessage(msg);
						}
						// Stops here so the generic failure below is not sent as well.
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached when the reply is null or parsing throws.
				handler.sendEmptyMessage(MSG_GET_CODE_FAIL);
			}
		}).start();
	}

	/**
	 * Drives the 60-second lock on the send-code button one tick at a time, keeping the next value
	 * in the text view's tag. A new request shows 60s and stores 59; each MSG_COUNTDOWN a second
	 * later shows the stored value and stores one less. The tick that reads 0 resets the button,
	 * so the labels run 60s down to 1s before the send-code text returns.
	 */
	private void updateCountdown(boolean isNewRequest) {
		try {
			int count = 60;
			if (!isNewRequest) {
				count = Integer.parseInt(sendCodeText.getTag().toString());
			} else {
				sendCodeView.setEnabled(false);
				sendCodeView.setSelected(true);
			}
			sendCodeText.setText(count + "s");
			if (count > 0) {
				sendCodeText.setTag(count - 1);
				handler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
			} else {
				resetSendCodeButton();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void resetSendCodeButton() {
		if (handler != null) {
			// Removes any queued tick so it cannot overwrite the restored label.
			handler.removeMessages(MSG_COUNTDOWN);
		}
		sendCodeText.setText(R.string.send_code);
		sendCodeView.setEnabled(true);
		sendCodeView.setSelected(false);
	}

	/**
	 * Posts a signed form asking the server to move the given devices to phone, confirmed by the
	 * SMS code and the stored vkey.
	 */
	private void transferDevices(final List<DeviceInfo> devices, final String phone, final String code) {
		if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		// Dismissed in both the MSG_TRANSFER_SUCCESS and MSG_TRANSFER_FAIL branches.
		loadingDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("token", ApiConfig.getCurrentTermToken());
					// Current time in milliseconds.
					params.put("_ts", String.valueOf(System.currentTimeMillis()));
					params.put("vkey", UserInfo.currentUser);
					params.put("vcode", code);
					params.put("uname", phone);
					JSONArray array = new JSONArray();
					for (int i = 0; i < devices.size(); i++) {
						array.put(devices.get(i).deviceId);
					}
					// Sent as a JSON array string of device ids, for example ["a1","b2"].
					params.put("tlist", array.toString());
					// The signature covers every parameter put so far, so _sign must be added
					// last.
					String signature = NetUtil.signParams(params, ApiConfig.SIGN_KEY, "#");
					params.put("_sign", signature);
					String data = ApiClient.postForm(ApiConfig.buildApiUrl(ApiConfig.PATH_USER_TRANSFER_TERM), params);
					Logger.e(TAG, "transfer device data=" + data);
					if (data != null) {
						JSONObject jsonObject = new JSONObject(data);
						String responseCode = JsonUtils.getString("code", jsonObject);
						if ("200".equals(responseCode)) {
							Logger.e(TAG, "transfer device succ");
							handler.sendEmptyMessage(MSG_TRANSFER_SUCCESS);
							return;
						} else {
							String errorMsg = JsonUtils.getString("msg", jsonObject);
							Message msg = handler.obtainMessage();
							msg.what = MSG_TRANSFER_FAIL;
							msg.obj = errorMsg;
							handler.sendMessage(msg);
							// Non-200 replies also go to UserInfo.promptLogin with the reply code.
							UserInfo.promptLogin(DeviceTransferActivity.this, responseCode);
						}
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(MSG_TRANSFER_FAIL);
			}
		};
		ApiClient.runInBackground(runnable);
	}

	/**
	 * Collects checked devices across all groups in display order, skipping groups whose devices
	 * list is null.
	 */
	private ArrayList<DeviceInfo> getSelectedDevices() {
		ArrayList<DeviceInfo> list = new ArrayList<DeviceInfo>();
		if (groups != null) {
			DeviceInfo info;
			for (int i = 0; i < groups.size(); i++) {
				List<DeviceInfo> devices = groups.get(i).devices;
				for (int j = 0; devices != null && j < devices.size(); j++) {
					info = devices.get(j);
					if (info != null && info.checked) {
						list.add(info);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Same walk as getSelectedDevices, counting instead of building a list.
	 */
	private int getSelectedCount() {
		int result = 0;
		if (groups != null) {
			DeviceInfo info;
			for (int i = 0; i < groups.size(); i++) {
				List<DeviceInfo> devices = groups.get(i).devices;
				for (int j = 0; devices != null && j < devices.size(); j++) {
					info = devices.get(j);
					if (info != null && info.checked) {
						result++;
					}
				}
			}
		}
		return result;
	}

	private AlertDialog loadingDialog;

	@Override
	public void handleMessage(Message msg) {
		try {
			// Messages that arrive after the activity has finished are dropped.
			if (NetUtil.isActivityFinished(this)) {
				return;
			}
			// Runs for every message, countdown ticks included.
			hideLoadingView();
			switch (msg.what) {
			case MSG_COUNTDOWN:
				updateCountdown(false);
				break;
			case MSG_LOAD_FAIL:
				// The senders shown post MSG_LOAD_FAIL without obj, so the generic load_data_fail
				// text appears.
				if (msg.obj == null) {
					Toast.makeText(getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT).show();
				} else {
					String data = (String) msg.obj;
					Toast.makeText(getApplicationContext(), data, Toast.LENGTH_SHORT).show();
				}
				loadView.showFailView();
				break;
			case MSG_LOAD_SUCCESS:
				int size = 0;
				// Copied here, on the main thread, so the adapter's list only changes where the UI
				// reads it.
				if (tmpGroups != null) {
					groups.clear();
					groups.addAll(tmpGroups);
				}
				adapter.notifyDataSetChanged();
				size = groups.size();
				if (size <= 0) {
					loadView.showDefaultEmpty();
				}
				// expand all
				for (int i = 0; i < size; i++) {
					groupListView.expandGroup(i);
				}
				break;
			case MSG_GET_CODE_FAIL:
				resetSendCodeButton();
				if (msg.obj == null) {
					Toast.makeText(getApplicationContext(), R.string.get_code_fail, Toast.LENGTH_SHORT).show();
				} else {
					String data = (String) msg.obj;
					if (TextUtils.isEmpty(data)) {
						Toast.makeText(getApplicationContext(), R.string.get_code_fail, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), data, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case MSG_GET_CODE_SUCCESS:
				// Nothing to do: the countdown started by the request keeps running.
				break;
			case MSG_TRANSFER_SUCCESS:
				DialogUtils.dismissDialog(loadingDialog);
				Toast.makeText(getApplicationContext(), R.string.device_transfer_succ, Toast.LENGTH_SHORT).show();
				// Posts AuthSuccessEvent for EventBus subscribers, then closes this screen.
				EventBus.getDefault().post(new AuthSuccessEvent());
				finish();
				break;
			case MSG_TRANSFER_FAIL:
				DialogUtils.dismissDialog(loadingDialog);
				if (msg.obj == null) {
					Toast.makeText(getApplicationContext(), R.string.device_transfer_fail, Toast.LENGTH_SHORT).show();
				} else {
					String data = (String) msg.obj;
					if (TextUtils.isEmpty(data)) {
						Toast.makeText(getApplicationContext(), R.string.device_transfer_fail, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), data, Toast.LENGTH_SHORT).show();
					}
				}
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
			case R.id.sendCode:
				// Sending a code requires at least one checked device and a valid typed number.
				// The code itself is requested for the saved account; the typed number is only
				// validated here.
				ArrayList<DeviceInfo> devices = getSelectedDevices();
				if (devices != null && devices.size() > 0) {
					String phone = numberInput.getText().toString().trim();
					if (RegisterActivity.checkPhoneNumber(getApplicationContext(), phone)) {
						String account = UserInfo.getSavedAccount(getApplicationContext());
						requestVerifyCode(account);
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.please_select_device, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.selectPackage:
				// Confirming requires the agreement checkbox, a valid number and code, and a vkey
				// from an earlier code request.
				if (!agreeView.isSelected()) {
					Toast.makeText(getApplicationContext(), R.string.need_agree_device_transfer_agreement, Toast.LENGTH_SHORT).show();
					return;
				}
				String phone = numberInput.getText().toString().trim();
				String code = codeInput.getText().toString().trim();
				if (RegisterActivity.checkPhoneNumber(getApplicationContext(), phone) && RegisterActivity.checkPhoneCode(getApplicationContext(), code)
						&& RegisterActivity.checkVkey(getApplicationContext(), UserInfo.currentUser)) {
					devices = getSelectedDevices();
					if (devices != null && devices.size() > 0) {
						transferDevices(devices, phone, code);
					} else {
						Toast.makeText(getApplicationContext(), R.string.please_select_device, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.agreeView:
				// The selected state is the agreement flag that the selectPackage case reads.
				if (agreeView.isSelected()) {
					agreeView.setSelected(false);
				} else {
					agreeView.setSelected(true);
				}
				break;
			case R.id.agreementView:
				DeviceTransferAgreementActivity.start(this);
				break;
			case R.id.head_back:
				finish();
				break;
			case R.id.head_button:
				DeviceTransferRecordActivity.start(this);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateSelectCount() {
		int count = getSelectedCount();
		if (selectNumText != null) {
			// The select_num resource is a format string that takes the count as an integer
			// argument.
			String result = String.format(getString(R.string.select_num), count);
			selectNumText.setText(result);
		}
	}

	/**
	 * Updates the count label and then redraws the list after any checked-state change.
	 */
	private void refreshList() {
		updateSelectCount();
		adapter.notifyDataSetChanged();
	}

	private void initHead() {
		try {
			headTitleText = (TextView) findViewById(R.id.head_title);
			headBackView = findViewById(R.id.head_back);
			headButtonText = (TextView) findViewById(R.id.head_button);
			headTitleText.setText(R.string.device_transfer);
			headButtonText.setVisibility(View.VISIBLE);
			headBackView.setOnClickListener(this);
			headButtonText.setText(R.string.transfer_record);
			headButtonText.setTextColor(getResources().getColor(R.color.main_fuzhu_top_head_right_button_text_color));
			headButtonText.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call so the analytics library can record time spent on this
		// screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
