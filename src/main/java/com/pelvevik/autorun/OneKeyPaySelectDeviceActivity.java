/*
 * Lets the user check several devices of one model for a one-key recharge and hands them to the
 * package screen. onCreate must run initHandler, initViews and loadDevices in that order: the
 * worker posts to handler, and the handler copies results into the groups list the adapter was
 * built on. loadDevices fetches the device list in the background and caches it. It groups the
 * devices by locally stored group names, sorts them into loadedGroups and signals the handler,
 * which swaps them into groups and expands every group. Child and group clicks change the devices'
 * checked flags. countSelected keeps selectedDevice as the reference model that later clicks must
 * match. A pay-success result for request 105 is passed back to the caller and closes the screen.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.OnekeyPayDeviceAdapter;
import com.pelvevik.autorun.model.DeviceGroup;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import app.sdk.DeviceListCache;
import app.sdk.GroupStore;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OneKeyPaySelectDeviceActivity extends BaseSwipeBackActivity implements View.OnClickListener {

	private final String tag = OneKeyPaySelectDeviceActivity.class.getSimpleName();

	/**
	 * Created in initHandler; it must exist before loadDevices starts, or the worker's post would
	 * fail.
	 */
	private Handler handler = null;

	private View backView;
	private TextView titleView;
	private TextView rightButton;

	private CommonLoadAnimView loadView;

	private ExpandableListView groupListView;
	private OnekeyPayDeviceAdapter adapter;
	private List<DeviceGroup> groups;
	/**
	 * Filled on the worker thread and copied into groups only in handleMessage, so the adapter's
	 * list changes on the handler's thread.
	 */
	private List<DeviceGroup> loadedGroups;



	private TextView selectNumView;

	private View selectPackageView;

	private final int msgLoaded = 1;
	private final int msgFailed = 2;

	/**
	 * Set before the background task starts and cleared in its finally block, so a retry tap while
	 * loading is ignored.
	 */
	private boolean loading = false;

	/**
	 * First checked device in group order, kept by countSelected; null means the next click may
	 * choose any model.
	 */
	private DeviceInfo selectedDevice = null;

	private OnekeyPayDeviceAdapter.GroupSelectListener groupClickListener = null;

	//24hours
	private final int expirySeconds = 3600 * 24;

	/**
	 * Request code 105 is the only one this activity's onActivityResult acts on.
	 */
	public static void start(Activity activity){
		if(activity!=null){
			Intent intent = new Intent(activity, OneKeyPaySelectDeviceActivity.class);
			activity.startActivityForResult(intent, 105);
		}
	}


	private void loadDevices() {
		if(loading){
			Logger.e(tag, "has a running Thread loading");
			return;
		}
		loading = true;
		showLoading();
		ApiClient.runInBackground(new Runnable() {

			@Override
			public void run() {
				try {
					loading = true;
					String dataStr = ApiClient.getMyDeviceList();
					Logger.e(tag, "devices data="+dataStr);
					// A null reply falls through to the msgFailed at the end of run.
					if(dataStr!=null){
						JSONObject jInfo = new JSONObject(dataStr);
						String code = jInfo.getString("code");
						if("200".equals(code)){
							// getJSONArray throws if "data" is missing; the catch then leads to
							// msgFailed.
							JSONArray dataArray = jInfo.getJSONArray("data");
							//更新本地设备缓存
							DeviceListCache.saveDevices(getApplicationContext(), dataArray);

							List<app.sdk.LocalGroup> localList = GroupStore.loadGroups(getApplicationContext());

							Logger.e(tag, "localList size="+(localList==null ? 0 : localList.size()));

							String groupName;
							DeviceGroup lastGroup;
							DeviceInfo lastDev;
							Map<String, DeviceGroup> map = new HashMap<String, DeviceGroup>();
							for (int i = 0; i < dataArray.length(); i++) {
								JSONObject devObj = (JSONObject) dataArray.opt(i);
								lastDev = DeviceInfo.fromJson(tag, devObj);

								// Entries that fail to parse or report isInvalid are left out of
								// every group.
								if(lastDev!=null && !lastDev.isInvalid()){
									// Devices with no local group share one group named by the
									// no_group_device string, e.g. two ungrouped devices end up
									// together in that single group.
									groupName = app.sdk.LocalGroup.findGroupName(localList, lastDev.deviceId);
									if(groupName==null){
										groupName = getString(R.string.no_group_device);
									}
									lastDev.groupName = groupName;
									Logger.e(tag, "device groupName="+groupName);
									// The map merges devices under their group name; its unordered
									// keys are put in order by GroupStore.sortGroups below.
									if(map.containsKey(groupName)){
										map.get(groupName).addDevice(lastDev);
									}else{
										lastGroup = new DeviceGroup(groupName);
										lastGroup.addDevice(lastDev);
										map.put(groupName, lastGroup);
									}
								}

							}

							List<DeviceGroup> tmpGroupList = GroupStore.sortGroups(getApplicationContext(), localList, map);
							Logger.e(tag, "list size="+(tmpGroupList==null ? 0 : tmpGroupList.size()));

							// The same list object is reused and cleared, so old results never mix
							// with the new ones.
							if(loadedGroups==null){
								loadedGroups = new ArrayList<DeviceGroup>();
							}else{
								loadedGroups.clear();
							}
							if(tmpGroupList!=null){
								loadedGroups.addAll(tmpGroupList);
							}

							Logger.e(tag, "tmpGroupList size="+loadedGroups.size());
							//初始化分组选中状态
							for (int i = 0; i < loadedGroups.size(); i++) {
								loadedGroups.get(i).clearChecked();
							}

							// An empty grouped result is reported as msgFailed rather than
							// msgLoaded.
							if(loadedGroups.size()>0){
								handler.sendEmptyMessage(msgLoaded);
								return;
							}


						}else{
							// Any code other than "200" shows the failure view; the code is then
							// passed to UserInfo.promptLogin.
							handler.sendEmptyMessage(msgFailed);
							UserInfo.promptLogin(OneKeyPaySelectDeviceActivity.this, code);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					// loading is cleared before the trailing failure message is sent, so the retry
					// button can start a new load.
					loading = false;
				}
				// Reached for a null reply, any exception, or no groups at all.
				handler.sendEmptyMessage(msgFailed);
			}
		});
	}

	/**
	 * Walks groups in order and returns the first checked device, or null when groups is null or
	 * nothing is checked.
	 */
	private DeviceInfo getSelectedDevice(){
		if(groups!=null){
			DeviceInfo lastDevice = null;
			for (int i = 0; i < groups.size(); i++) {
				List<DeviceInfo> devices = groups.get(i).devices;
				for (int j = 0; devices!=null && j < devices.size(); j++) {
					lastDevice = devices.get(j);
					if(lastDevice!=null && lastDevice.checked){
						return lastDevice;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Never returns null; the list is empty when nothing is checked and is ordered by group, then
	 * by position.
	 */
	private ArrayList<DeviceInfo> getSelectedDevices(){
		ArrayList<DeviceInfo> selectedDevices = new ArrayList<DeviceInfo>();
		if(groups!=null){
			DeviceInfo lastDevice = null;
			for (int i = 0; i < groups.size(); i++) {
				List<DeviceInfo> devices = groups.get(i).devices;
				for (int j = 0; devices!=null && j < devices.size(); j++) {
					lastDevice = devices.get(j);
					if(lastDevice!=null && lastDevice.checked){
						selectedDevices.add(lastDevice);
					}
				}
			}
		}
		return selectedDevices;
	}

	/**
	 * Resets selectedDevice and sets it to the first checked device, e.g. three checked devices
	 * return 3 and selectedDevice is the first of them; zero returns 0 with selectedDevice null.
	 */
	private int countSelected(){
		selectedDevice = null;
		if(groups!=null){
			int num = 0;
			DeviceInfo lastDevice = null;
			for (int i = 0; i < groups.size(); i++) {
				List<DeviceInfo> devices = groups.get(i).devices;
				for (int j = 0; devices!=null && j < devices.size(); j++) {
					lastDevice = devices.get(j);
					if(lastDevice!=null && lastDevice.checked){
						num++;
						if(num==1){
							selectedDevice = lastDevice;
						}
					}
				}
			}
			return num;
		}

		return 0;
	}

	private void initHandler(){
		// The no-argument Handler binds to the Looper of the thread creating it, here the main
		// thread in onCreate, so UI updates are safe.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (NetUtil.isActivityFinished(OneKeyPaySelectDeviceActivity.this)) {
						return;
					}
					hideLoading();
					switch (msg.what) {
						case msgLoaded:
							if(loadedGroups!=null){
								// New device objects replace the old ones, so the old reference
								// model is dropped along with them.
								selectedDevice = null;
								groups.clear();
								groups.addAll(loadedGroups);
							}

							adapter.notifyDataSetChanged();
							if(groups.size()<=0){
								loadView.showDefaultEmpty();
							}
							//展开所有分组显示
							for (int i = 0; i < groups.size(); i++) {
								groupListView.expandGroup(i);
							}
							break;
						case msgFailed:
							Toast tip = null;
							// loadDevices always posts failures without an obj, so this branch
							// shows the generic load_data_fail text.
							if (msg.obj == null) {
								tip = Toast.makeText(getApplicationContext(),
										R.string.load_data_fail, Toast.LENGTH_SHORT);
							} else {
								String errorMsg = (String) msg.obj;
								tip = Toast.makeText(getApplicationContext(), errorMsg,
										Toast.LENGTH_SHORT);
							}
							tip.show();
							loadView.showFailView();
							break;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * 初始化标题栏
	 */
	private void initHeader() {
		try {
			titleView = (TextView) findViewById(R.id.head_title);
			backView = findViewById(R.id.head_back);
			rightButton = (TextView) findViewById(R.id.head_button);
			titleView.setText(R.string.onekey_recharge);
			rightButton.setVisibility(View.INVISIBLE);
			backView.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	};

	/**
	 * 初始化全局视图
	 */
	private void initViews() {
		try {
			// 初始化标题栏
			initHeader();

			groupListView = (ExpandableListView)findViewById(R.id.groupList);

			selectNumView = (TextView) findViewById(R.id.selectNum);
			selectPackageView = findViewById(R.id.selectPackage);

			loadView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
			loadView.setRetryListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					loadDevices();
				}
			});

			// A checked child is unchecked. With nothing selected, the click checks the child and
			// auto-checks related devices. A child of the same model as selectedDevice is just
			// checked. Any other model is refused with a toast.
			groupListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
					DeviceGroup deviceGroup = adapter.getGroupAt(groupPosition);
					DeviceInfo devInfo = adapter.getChildInGroup(deviceGroup, childPosition);
					if(devInfo!=null){
						if(devInfo.checked){
							devInfo.checked = false;
							deviceGroup.updateCheckedState();
						}else{
							if(selectedDevice==null){
								devInfo.checked = true;
								selectRelated(devInfo);
							}else if(devInfo.isSameModel(selectedDevice)){
								devInfo.checked = true;
								deviceGroup.updateCheckedState();
							}else{
								Toast.makeText(getApplicationContext(), R.string.device_cant_select, Toast.LENGTH_SHORT).show();
								// Returning true consumes the click either way; the refused case
								// skips refreshSelection because nothing changed.
								return true;
							}
						}
						refreshSelection();
					}
					return true;
				}
			});

			groups = new ArrayList<DeviceGroup>();
			// With a reference device, a fully checked group is cleared, otherwise only matching
			// devices are checked. With none, a group is selected whole only when isAllEqual
			// holds, else the tap does nothing.
			groupClickListener = new OnekeyPayDeviceAdapter.GroupSelectListener() {
				@Override
				public void onGroupSelect(int groupPosition) {
					DeviceGroup deviceGroup = adapter.getGroupAt(groupPosition);
					if(deviceGroup!=null){
						if(selectedDevice!=null){
							if(deviceGroup.allChecked){
								deviceGroup.clearChecked();
							}else{
								deviceGroup.checkMatching(selectedDevice);
							}
						}else{
							if(deviceGroup.isAllEqual()){
								deviceGroup.selectAll();
							}else{
								return;
							}
						}
						refreshSelection();
					}
				}
			};

			// The adapter holds the same groups list, so later changes to groups show only after
			// notifyDataSetChanged.
			adapter = new OnekeyPayDeviceAdapter(getApplicationContext(), groups, groupClickListener);

			groupListView.setAdapter(adapter);

			selectPackageView.setOnClickListener(this);

			// groups is still empty here, so the label starts at a count of zero.
			updateSelectNum();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks only same-model devices whose remainSeconds is at most expirySeconds, which is
	 * 86400. A device with 90000 seconds (25 hours) left stays unchecked. The clicked device was
	 * checked beforehand, so it stays checked whatever its remaining time. Every group's checked
	 * state is recomputed.
	 */
	private void selectRelated(DeviceInfo devInfo){
		DeviceGroup lastGroup;
		for (int i = 0; i < groups.size(); i++) {
			lastGroup = groups.get(i);
			List<DeviceInfo> devices = lastGroup.devices;
			for (int j = 0; devices!=null && j < devices.size(); j++) {
				DeviceInfo lastDevInfo = devices.get(j);
				if(lastDevInfo.isSameModel(devInfo)){
					//只选中剩余时间在24小时内的同型号设备
					if(lastDevInfo.remainSeconds<=expirySeconds){
						lastDevInfo.checked = true;
					}
				}
			}
			lastGroup.updateCheckedState();
		}
	}

	private void showLoading() {
		if(loadView !=null){
			loadView.showLoading();
		}
	}

	private void hideLoading() {
		if(loadView !=null){
			loadView.stopLoading();
		}
	}

	private void updateSelectNum(){
		int selectNum = countSelected();

		String selectNumStr;

		if(selectNumView!=null){
			// select_num is a format string that takes the selected count as its only argument.
			selectNumStr = String.format(getString(R.string.select_num), selectNum);
			selectNumView.setText(selectNumStr);
		}
	}

	/**
	 * The count runs first so selectedDevice is current before the list redraws the checked
	 * states.
	 */
	private void refreshSelection(){
		updateSelectNum();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.e(tag, "onActivityResult: requestCode="+requestCode+" ,resultCode="+resultCode);
		switch (requestCode) {
			case 105:
				try {
					//收到支付成功的消息
					if(BasePaymentActivity.RESULT_PAY_SUCCESS == resultCode){
						setResult(BasePaymentActivity.RESULT_PAY_SUCCESS, data);
						Logger.e(tag, "支付成功，关闭批量充值设备选择界面");
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
				case R.id.head_back:
					finish();
					break;
				case R.id.selectPackage:
					ArrayList<DeviceInfo> selectedDevices = getSelectedDevices();
					if(selectedDevices!=null && selectedDevices.size()>0){
						// The first selected device's type and subjectDevType are sent as those of
						// the whole selection.
						DeviceInfo anyDevice = selectedDevices.get(0);

						OneKeyPaySelectDevicePackageActivity.launch(this, selectedDevices, anyDevice.type, anyDevice.subjectDevType);
					}else{
						Toast.makeText(getApplicationContext(), R.string.please_select_device, Toast.LENGTH_SHORT).show();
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_onekeypay_select_device);
		initHandler();
		initViews();
		// Devices are loaded once here, not on resume; later reloads come only from the retry
		// button.
		loadDevices();

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}


}
