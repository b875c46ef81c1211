/*
 * Lets the user reorder, delete and edit device groups, then uploads the result. onCreate builds
 * the lists, the main-thread handler and the views in that order. onResume calls loadGroups, whose
 * worker thread posts the loaded list or a failure to the handler; the handler refills groups,
 * copies it into savedGroups and picks out the ungrouped group. Deleting a group moves its devices
 * into noGroupDevices. Saving writes those devices back into noGroup, serialises groups with
 * GroupStore and uploads them; on success it stores the JSON locally and closes the screen.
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
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.DeviceGroupAdapter2;
import com.pelvevik.autorun.model.DeviceGroup;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorun.view.DragListView;
import app.sdk.DeviceListCache;
import app.sdk.GroupStore;

import java.util.ArrayList;
import java.util.List;

public class DeviceGroupManageActivity extends BaseSwipeBackActivity implements View.OnClickListener {
	private final String tag = DeviceGroupManageActivity.class.getSimpleName();
	/**
	 * Message codes posted by the load and save worker threads; only the handler reacts to them
	 * and touches the views.
	 */
	private final int MSG_LOAD_GROUPS = 1;
	private final int MSG_LOAD_FAILED = 2;
	private final int MSG_SAVE_SUCCESS = 3;
	private final int MSG_SAVE_FAILED = 4;

	private TextView titleView;
	private View backView;
	private TextView saveButton;
	private DragListView listView;
	private CommonLoadAnimView loadView;
	private DeviceGroupAdapter2 adapter;
	/**
	 * Copy of groups taken after each load and after a successful upload, handed to
	 * DeviceGroupEditActivity. Only the references are copied, so it holds the same DeviceGroup
	 * objects as groups.
	 */
	private List<DeviceGroup> savedGroups;
	/**
	 * This exact list instance is the adapter's data, so it is only cleared and refilled, never
	 * reassigned; a new list would leave the adapter showing the old one.
	 */
	private List<DeviceGroup> groups;
	private Handler handler;

	private List<DeviceInfo> noGroupDevices;//待管理设备（无归属分组的设备），从无归属分组中加载，但是在集合中和无归属分组合并

	private DeviceGroup noGroup;//无归属设备分组，在保存时和无归属设备集合合并保存

	/**
	 * Shown while a save runs and dismissed by either save result.
	 */
	private AlertDialog progressDialog = null;

	private void initLists() {
		savedGroups = new ArrayList<DeviceGroup>();
		groups = new ArrayList<DeviceGroup>();
		noGroupDevices=new ArrayList<DeviceInfo>();
	}

	/**
	 * The handler is created in onCreate on the main thread, so its messages run there. It drops
	 * every message once the activity is finishing, and it hides the load view for each message,
	 * including save results.
	 */
	private void initHandler() {
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					if (NetUtil.isActivityFinished(DeviceGroupManageActivity.this)) {
						return;
					}
					hideLoading();
					int msgId = msg.what;
					switch (msgId) {
					case MSG_LOAD_GROUPS:
						Object obj = msg.obj;
						if (obj != null) {
							List<DeviceGroup> tmp = (List<DeviceGroup>) obj;
							if (tmp != null) {
								groups.clear();
								groups.addAll(tmp);
							}
							adapter.notifyDataSetChanged();
							// Refresh savedGroups so the editor receives the list as just loaded.
							syncSavedGroups();

							// The ungrouped group is found by comparing its name with the
							// localized string. If no group matches, noGroup keeps its
							// previous value (null on first load) and noGroupDevices is left as
							// it was.
							String noGroupName=getString(R.string.no_group_device);
							for(int i=0;groups!=null && i<groups.size();i++){
								DeviceGroup group=groups.get(i);
								if(noGroupName.equals(group.groupName)){
									noGroup=group;
									noGroupDevices.clear();
									// noGroupDevices gets a copy of the devices, so deleted groups
									// add devices to this list and noGroup.devices stays unchanged
									// until saveGroups writes them back.
									noGroupDevices.addAll(noGroup.devices);
									break;
								}
							}
						}
						break;
					case MSG_LOAD_FAILED:
						// The fail view's retry listener, set in initViews, runs loadGroups again.
						loadView.showFailView();
						break;
					case MSG_SAVE_SUCCESS:
						DialogUtils.dismissDialog(progressDialog);
						Toast.makeText(getApplicationContext(), R.string.save_succ, Toast.LENGTH_SHORT).show();
						finish();
						break;
					case MSG_SAVE_FAILED:
						DialogUtils.dismissDialog(progressDialog);
						Object objMsg = msg.obj;
						// obj carries the server message from onError; it is null after onFailure
						// or an exception. A null or empty message falls back to the generic
						// save_fail text.
						if (objMsg == null) {
							Toast.makeText(getApplicationContext(), R.string.save_fail, Toast.LENGTH_SHORT).show();
						} else {
							String errorMsg = (String) objMsg;
							if (TextUtils.isEmpty(errorMsg)) {
								Toast.makeText(getApplicationContext(), R.string.save_fail, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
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
		};
	}

	private void initViews() {
		try {
			titleView = (TextView) findViewById(R.id.head_title);
			backView = findViewById(R.id.head_back);
			saveButton = (TextView) findViewById(R.id.head_button);
			listView = (DragListView) findViewById(R.id.listView);
			loadView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
			loadView.setRetryListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadGroups();
				}
			});
			// The adapter is built around groups, so initLists must run before this.
			adapter = new DeviceGroupAdapter2(getApplicationContext(), groups);

			adapter.setListener(new DeviceGroupAdapter2.OnGroupActionListener() {

				@Override
				public void onDeleteGroup(final DeviceGroup group) {
					//删除
					DialogUtils.showConfirmDialog(DeviceGroupManageActivity.this, R.string.notice, R.string.delete_group_tips, new DialogUtils.DialogCallback() {

						@Override
						public void onCancel(View v, AlertDialog alertDialog) {// 取消
							if (alertDialog != null) {
								alertDialog.dismiss();
							}
						}

						@Override
						public void onConfirm(View v, AlertDialog alertDialog) {// 确定
							if (alertDialog != null) {
								alertDialog.dismiss();
							}
							// The group is removed only after the user confirms.
							removeGroup(group);
						}
					});
				}

				@Override
				public void onEditGroup(final DeviceGroup group) {
					//编辑
					DeviceGroupEditActivity.start(DeviceGroupManageActivity.this,savedGroups,group.groupName);
				}
			});
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
					//点击添加分组项时新建分组
					if(DeviceGroupAdapter2.isAddPosition(position)){
						DeviceGroupEditActivity.start(DeviceGroupManageActivity.this,savedGroups,null);
					}
				}
			});

			listView.setDragCallback(new DragListView.DragCallback() {

				@Override
				public boolean onMove(int position, int withPosition) {
					if (adapter != null) {
						return adapter.isTouchOutside(position, withPosition);
					}
					return false;
				}

				@Override
				public void onDragStart(int position) {
					if (adapter != null) {
						adapter.closeAnimView();
					}
				}
			});

			titleView.setText(R.string.manage_group);
			saveButton.setText(R.string.save);
			saveButton.setTextColor(getResources().getColor(R.color.manager_device_group_head_button_text_color));
			saveButton.setVisibility(View.VISIBLE);
			backView.setOnClickListener(this);
			saveButton.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs DeviceListCache.loadDevices off the main thread with the loading view shown. A non-null
	 * list is posted as MSG_LOAD_GROUPS; a null result or an exception posts MSG_LOAD_FAILED.
	 * Because onResume calls it, the list reloads each time the screen returns to the front,
	 * including after DeviceGroupEditActivity.
	 */
	private void loadGroups() {
		showLoading();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					List<DeviceGroup> tmp = DeviceListCache.loadDevices(getApplicationContext());
					if (tmp != null) {
						Message msg = handler.obtainMessage(MSG_LOAD_GROUPS);
						msg.obj = tmp;
						msg.sendToTarget();
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(MSG_LOAD_FAILED);
			}
		}).start();
	}

	/**
	 * A null group is ignored. The group's devices are appended to noGroupDevices before it leaves
	 * groups; for example, deleting a group of 3 devices when 2 are ungrouped leaves 5 in
	 * noGroupDevices.
	 */
	private void removeGroup(DeviceGroup group){
		if(group!=null){
			//把删除组里面的设备归属到无归属分组里
			List<DeviceInfo> devices=group.devices;
			if(noGroupDevices!=null){
				noGroupDevices.addAll(devices);
			}
			groups.remove(group);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Without a network this only shows a toast: no dialog is opened and no thread is started.
	 */
	private void saveGroups() {
		if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialog = DialogUtils.showProgressDialog(DeviceGroupManageActivity.this, R.string.please_wait);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if(noGroup!=null){
						//把无归属设备集合写回无归属分组
						noGroup.setDevices(noGroupDevices,true);
					}

					//将分组信息转换为JSON
					String json = GroupStore.toJson(groups);
					Logger.e(tag, "send saveGroupInfo=" + json);
					// onSuccess stores the same JSON locally and refreshes savedGroups before
					// posting success. onError posts the server message and passes the error code
					// to UserInfo.promptLogin. onFailure posts a generic failure.
					GroupStore.uploadGroups(json, new GroupStore.SyncCallback() {
						@Override
						public void onSuccess() {
							GroupStore.saveGroupJson(getApplicationContext(), json);
							//更新已保存的分组集合
							syncSavedGroups();

							Message msg2 = handler.obtainMessage();
							msg2.what = MSG_SAVE_SUCCESS;
							handler.sendMessage(msg2);
						}

						@Override
						public void onError(final String code, final String message) {
							Message msg2 = handler.obtainMessage();
							msg2.what = MSG_SAVE_FAILED;
							msg2.obj = message;
							handler.sendMessage(msg2);
							UserInfo.promptLogin(DeviceGroupManageActivity.this,code);
						}

						@Override
						public void onFailure() {
							handler.sendEmptyMessage(MSG_SAVE_FAILED);
						}
					});
					Logger.e(tag, "send end");

				} catch (Exception e) {
					e.printStackTrace();
					// Errors thrown while building or sending the request end in the generic
					// failure toast.
					handler.sendEmptyMessage(MSG_SAVE_FAILED);
				}
			}
		}).start();
	}

	/**
	 * Opens this screen with a plain intent; the group data comes from loadGroups in onResume.
	 */
	public static void start(Activity activity, List<DeviceGroup> groups) {
		activity.startActivity(new Intent(activity, DeviceGroupManageActivity.class));
	}

	private void showLoading() {
		if (loadView != null) {
			loadView.showLoading();
		}
	}

	private void hideLoading() {
		if (loadView != null) {
			loadView.stopLoading();
		}
	}

	private void syncSavedGroups() {
		if (savedGroups != null) {
			savedGroups.clear();
			savedGroups.addAll(groups);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.head_back:
				finish();
				break;
			case R.id.head_button: {
				saveGroups();
				break;
			}
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * initHandler must run before onResume starts loadGroups, because the worker thread posts its
	 * results to the handler.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_group_manage);
		initLists();
		initHandler();
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadGroups();
	}

}
