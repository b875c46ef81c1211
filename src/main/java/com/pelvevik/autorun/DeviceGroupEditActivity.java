/*
 * Edits one device group's name and membership. loadData builds a flat device list from the groups
 * that start() hands over: the edited group's devices start checked and the ungrouped devices
 * unchecked. On save, a worker thread puts checked devices into the edited group, or into a new
 * group when none matched, and unchecked ones into the ungrouped group. It then serializes every
 * group, uploads the JSON and, on success, stores the same JSON locally. Results come back through
 * a handler that dismisses the progress dialog and shows a toast or finishes.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.DeviceGroupAdapter;
import com.pelvevik.autorun.model.DeviceGroup;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;

import app.sdk.GroupStore;

import java.util.ArrayList;
import java.util.List;

public class DeviceGroupEditActivity extends BaseSwipeBackActivity implements View.OnClickListener {
	private View backView;
	private View clearView;

	private TextView titleView;
	private TextView saveButton;
	private TextView selectAllView;

	private EditText nameEdit;

	private ListView listView;

	/**
	 * Handed over by start() in a static field instead of the intent. loadData copies it, so a
	 * recreated screen finds the groups again; onDestroy clears it once the screen finishes.
	 */
	private static List<DeviceGroup> pendingGroups;
	/**
	 * A new list, but the groups and devices in it are the caller's own objects, so checked flags
	 * and group changes made here show up on them too.
	 */
	private List<DeviceGroup> groups;

	/**
	 * The group whose name matches the intent extra; null means saving creates a new group.
	 */
	private DeviceGroup selectedGroup;
	private String selectedGroupName;
	/**
	 * The group whose name equals the localized no_group_device string; unchecked devices are
	 * moved into it on save.
	 */
	private DeviceGroup noGroup;
	private DeviceGroupAdapter adapter;
	private List<DeviceInfo> devices;

	private static final String EXTRA_SELECT_GROUP_NAME = "select_group_name";

	private final String tag = DeviceGroupEditActivity.class.getSimpleName();

	private boolean hasDevices() {
		return devices != null && devices.size() > 0;
	}

	/**
	 * Must run before initViews, which builds the adapter over devices.
	 */
	private void loadData() {
		try {
			devices = new ArrayList<DeviceInfo>();
			groups = new ArrayList<DeviceGroup>();
			if (pendingGroups != null) {
				groups.addAll(pendingGroups);
			}
			Intent intent = getIntent();
			if (intent.hasExtra(EXTRA_SELECT_GROUP_NAME)) {
				selectedGroupName = intent.getStringExtra(EXTRA_SELECT_GROUP_NAME);
			}
			String noGroupName = getString(R.string.no_group_device);

			// 查找未分组和选中的分组
			for (int i = 0; groups != null && i < groups.size(); ++i) {
				DeviceGroup group = groups.get(i);
				// The ungrouped group is matched first, so a selected name equal to the ungrouped
				// label never makes it the edited group.
				if (noGroupName.equals(group.groupName)) {
					noGroup = group;
				}
				else if (group.groupName.equals(selectedGroupName)) {
					selectedGroup = group;
				}
			}
			// 获取该分组的列表
			if (selectedGroup != null && selectedGroup.hasDevices()) {
				for (int i = 0; i < selectedGroup.devices.size(); ++i) {
					DeviceInfo deviceInfo = selectedGroup.devices.get(i);
					// The edited group's devices are listed first and checked, then the ungrouped
					// ones unchecked; devices in other groups are not offered.
					deviceInfo.checked = true;
					devices.add(deviceInfo);
				}
			}
			// 获取未分组的列表
			if (noGroup != null && noGroup.hasDevices()) {
				for (int i = 0; i < noGroup.devices.size(); ++i) {
					DeviceInfo deviceInfo = noGroup.devices.get(i);
					deviceInfo.checked = false;
					devices.add(deviceInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final int MSG_SUCCESS = 1;
	private final int MSG_FAILURE = 2;
	private Handler handler;

	/**
	 * Creating the Handler from onCreate binds it to the main looper, so handleMessage runs on the
	 * UI thread even though save results arrive from other threads.
	 */
	private void createHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// Results that arrive after the screen is finished are ignored.
					if (NetUtil.isActivityFinished(DeviceGroupEditActivity.this)) {
						return;
					}
					switch (msg.what) {
					case MSG_SUCCESS:
						DialogUtils.dismissDialog(progressDialog);
						Toast.makeText(getApplicationContext(), R.string.save_succ, Toast.LENGTH_SHORT).show();
						finish();
						break;
					case MSG_FAILURE:
						DialogUtils.dismissDialog(progressDialog);
						Toast toast = null;
						if (msg.obj == null) {
							toast = Toast.makeText(getApplicationContext(), R.string.save_fail, Toast.LENGTH_SHORT);
						}
						else {
							String message = (String) msg.obj;
							if (TextUtils.isEmpty(message)) {
								toast = Toast.makeText(getApplicationContext(), R.string.save_fail, Toast.LENGTH_SHORT);
							}
							else {
								toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
							}
						}
						toast.show();
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	private void initViews() {
		try {
			titleView = (TextView) findViewById(R.id.head_title);
			backView = findViewById(R.id.head_back);
			saveButton = (TextView) findViewById(R.id.head_button);
			nameEdit = (EditText) findViewById(R.id.groupNameEdit);
			clearView = findViewById(R.id.clear);
			selectAllView = (TextView) findViewById(R.id.selectAll);
			listView = (ListView) findViewById(R.id.listView);
			adapter = new DeviceGroupAdapter(getApplicationContext(), devices);
			listView.setAdapter(adapter);

			titleView.setText(R.string.edit_group);
			saveButton.setText(R.string.save);
			saveButton.setTextColor(getResources().getColor(R.color.manager_device_group_head_button_text_color));
			saveButton.setVisibility(View.VISIBLE);

			backView.setOnClickListener(this);
			saveButton.setOnClickListener(this);
			clearView.setOnClickListener(this);
			selectAllView.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private AlertDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_group_edit);
		// Order matters: devices must exist for the adapter in initViews, the handler must exist
		// before any save, and fillNameField needs the views.
		loadData();
		createHandler();
		initViews();
		fillNameField();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isFinishing()) {
			pendingGroups = null;
		}
	}

	/**
	 * Only with network access does it show the progress dialog and start a thread; each result
	 * path ends in a handler message that dismisses the dialog.
	 */
	private void saveGroup(final String name) {
		if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<DeviceInfo> listSelected = new ArrayList<DeviceInfo>();
					List<DeviceInfo> listUnselected = new ArrayList<DeviceInfo>();
					for (int i = 0; i < devices.size(); ++i) {
						DeviceInfo deviceInfo = devices.get(i);
						if (deviceInfo.checked) {
							listSelected.add(deviceInfo);
						}
						else {
							listUnselected.add(deviceInfo);
						}
					}
					// An existing group is renamed and refilled in place; otherwise a new group is
					// appended to groups so the JSON below includes it. These changes are made
					// before the upload and are kept if it fails.
					if (selectedGroup != null) {
						selectedGroup.groupName = name;
						selectedGroup.setDevices(listSelected, true);
					}
					else {
						selectedGroup = new DeviceGroup(name);
						selectedGroup.setDevices(listSelected, false);
						groups.add(selectedGroup);
					}
					// 未分组的组
					noGroup.setDevices(listUnselected, true);

					// The whole group list is serialized and sent, not just the edited group.
					final String json = GroupStore.toJson(groups);
					Logger.e(tag, "send saveGroupInfo=" + json);
					GroupStore.uploadGroups(json, new GroupStore.SyncCallback() {
						@Override
						public void onSuccess() {
							// The local copy is written only after the upload succeeds, and with
							// the same JSON that was sent.
							GroupStore.saveGroupJson(getApplicationContext(), json);
				            Message msg = handler.obtainMessage();
				            msg.what = MSG_SUCCESS;
							handler.sendMessage(msg);
						}

						@Override
						public void onError(String code, String msgStr) {
				            Message msg = handler.obtainMessage();
				            msg.what = MSG_FAILURE;
				            msg.obj = msgStr;
							handler.sendMessage(msg);
							// The server's message goes to the toast, and its code is passed to
							// UserInfo.promptLogin.
							UserInfo.promptLogin(DeviceGroupEditActivity.this, code);
						}

						@Override
						public void onFailure() {
							handler.sendEmptyMessage(MSG_FAILURE);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(MSG_FAILURE);
				}
			}
		}).start();
	}

	/**
	 * A name is taken if any group other than the edited one has it, the ungrouped group included.
	 * Editing "Home" and saving "Home" passes, while saving under the ungrouped label is rejected.
	 */
	private boolean isGroupNameTaken(String newName) {
		for (int i = 0; i < groups.size(); ++i) {
			DeviceGroup group = groups.get(i);
			if (newName.equals(group.groupName)) {
				if (group != selectedGroup) {
					return true;
				}
			}
		}
		return false;
	}

	private void setAllSelected(boolean isSelected) {
		for (int i = 0; i < devices.size(); ++i) {
			DeviceInfo deviceInfo = devices.get(i);
			deviceInfo.checked = isSelected;
		}
	}

	/**
	 * Passes the groups through the static pendingGroups field and only the edited group's name in
	 * the extras; a null name opens the screen for a new group.
	 */
	public static void start(Activity activity, List<DeviceGroup> allDeviceGroups, String groupName) {
		Intent intent = new Intent(activity, DeviceGroupEditActivity.class);
		DeviceGroupEditActivity.pendingGroups = allDeviceGroups;
		intent.putExtra(DeviceGroupEditActivity.EXTRA_SELECT_GROUP_NAME, groupName);
		activity.startActivity(intent);
	}

	private boolean hasUnselectedDevice() {
		for (int i = 0; i < devices.size(); ++i) {
			if (!devices.get(i).checked) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The label reads select_all while any device is unchecked and cancel_select_all once all are
	 * checked; the view is hidden when the list is empty.
	 */
	private void updateSelectAllText() {
		if (hasDevices()) {
			selectAllView.setVisibility(View.VISIBLE);
			if (hasUnselectedDevice()) {
				selectAllView.setText(R.string.select_all);
			}
			else {
				selectAllView.setText(R.string.cancel_select_all);
			}
		}
		else {
			selectAllView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Prefills the name with the edited group's name, or leaves it empty for a new group.
	 */
	private void fillNameField() {
		try {
			if (!TextUtils.isEmpty(selectedGroupName)) {
				nameEdit.setText(selectedGroupName);
			}
			else {
				nameEdit.setText("");
			}
			updateSelectAllText();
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
			case R.id.head_button:
				String newName = nameEdit.getText().toString().trim();
				if (TextUtils.isEmpty(newName)) {
					Toast.makeText(getApplicationContext(), R.string.input_group_name, Toast.LENGTH_SHORT).show();
					return;
				}
				if (isGroupNameTaken(newName)) {
					Toast.makeText(getApplicationContext(), R.string.not_allow_same_group_name, Toast.LENGTH_SHORT).show();
					return;
				}
				saveGroup(newName);
				break;
			case R.id.clear:
				nameEdit.setText("");
				break;
			case R.id.selectAll:
				// The direction is chosen from the label itself, so the label must be refreshed by
				// updateSelectAllText after every change, as done below.
				if (selectAllView.getText().toString().equals(getString(R.string.select_all))) {
					setAllSelected(true);
				}
				else {
					setAllSelected(false);
				}
				updateSelectAllText();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
