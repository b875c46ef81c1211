package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.app.PlayerActivity;
import com.pelvevik.autorun.fragment.MyCenterFragment;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.ActionTask;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.network.FirmwareVersionRecord;
import com.pelvevik.autorun.network.ServerManager;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.util.PrefUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorun.view.HorizontalSwipeLayout;
import com.pelvevik.autorun.view.PullToRefreshView;
import com.pelvevik.autorunmarket.HuangFileManagerActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 设备详情页
 */
public class DeviceDetailActivity extends Activity implements View.OnClickListener, MessageCallback {
	/**
	 * Static so the static helpers (buildShotUrl, launchPlayerWithOptions) and the nested
	 * FunctionAdapter can log under the same tag.
	 */
	private static final String TAG = DeviceDetailActivity.class.getSimpleName();

	/**
	 * What-codes for handler. Background threads send them, and handleMessage is the single place
	 * that turns them into view changes, so each value must stay distinct from every other code in
	 * this class.
	 */
	private final int MSG_DEVICE_LOADED = 1;// 获取好了设备信息
	private final int MSG_LOAD_FAILED = 2;// 获取设备信息失败
	private final int MSG_RENAME_OK = 3;// 设备改名成功
	private final int MSG_RENAME_FAILED = 4;// 设备改名失败
	private final int MSG_RESTART_OK = 5;// 设备重启成功
	private final int MSG_RESTART_FAILED = 6;// 设备重启失败
	private final int MSG_SHUTDOWN_OK = 7;// 设备关机成功
	private final int MSG_SHUTDOWN_FAILED = 8;// 设备关机失败
	private final int MSG_REFRESH_DETAIL = 9;// 刷新详情页并启动传屏
	private final int MSG_STATE_FAILED = 11;// 设备状态获取失败
	private final int MSG_REBOOT_ALLOWED = 12;// 重置重启标记

	private final int MSG_RESERVED_13 = 13;
	private final int MSG_RESERVED_14 = 14;
	private final int MSG_RESERVED_15 = 15;
	private final int MSG_RESERVED_16 = 16;
	private final int MSG_RESERVED_17 = 17;
	private final int MSG_RESERVED_18 = 18;

	private final int MSG_LOAD_AFTER_RESTART = 19;// 设备重启后，定时刷新设备信息，直到设备重启恢复
	/**
	 * Self-rescheduling: each handling posts the next one 6000 ms later, onPause removes the
	 * pending one and onResume starts it again, so the loop only runs while the page is in front.
	 */
	private final int MSG_REFRESH_IMAGE = 20;// 定时刷新设备截图
	private final int MSG_CHANGE_OK = 21;// 换机成功
	private final int MSG_CHANGE_FAIL = 22;// 换机失败
	private final int MSG_DESTROY_OK = 23;// 回收成功
	private final int MSG_DESTROY_FAIL = 24;// 回收失败

	/**
	 * Queue codes live in their own range; only the queue dialog's cancel button removes
	 * MSG_QUEUE_LOOP_FETCH_INFO and MSG_QUEUE_RETRY_POLL, which is what ends queue polling early.
	 */
	private final int MSG_QUEUE_SHOW_DIALOG = 106;// 设备排队，显示当前排队页面
	private final int MSG_QUEUE_LOOP_FETCH_INFO = 107;// 设备排队，定时轮询设备状态
	private final int MSG_QUEUE_RETRY_POLL = 108;// 设备排队，查询失败后稍后重试
	private final int MSG_QUEUE_GET_STATE_FAIL = 109;// 设备排队，获取实时排队信息失败

	/**
	 * 系统回收(关闭)设备
	 */
	public final String CLOSE_TERM_ACTION = "close_term";
	/**
	 * 系统重启设备
	 */
	public static final String REBOOT_ACTION = "reboot_term";
	/**
	 * 系统安装软件
	 */
	public static final String INSTALL_ACTION = "install";
	/**
	 * 系统卸载软件
	 */
	public final String UNINSTALL_ACTION = "uninstall";

	public static final String RESET_ACTION = "reset_term";
	public final String RUN_APP_ACTION = "runapp";

	/**
	 * Intent keys shared by start() and readIntent(); both sides must use the same strings. The
	 * list and index extras are only written when a list is passed.
	 */
	private static final String EXTRA_ID = "id";
	private static final String EXTRA_GROUP_NAME = "device_group_name";
	private static final String EXTRA_IS_AUTH = "device_isAuth";
	private static final String EXTRA_DEVICE_LIST = "device_list";
	private static final String EXTRA_LIST_INDEX = "in_device_list_index";

	/**
	 * 设备数据
	 */
	private DeviceInfo device = null;
	/**
	 * 设备在数据列表中的索引
	 */
	private int deviceIndex = 0;
	/**
	 * 设备id
	 */
	private String deviceId;
	/**
	 * Comes from the intent or the swiped list item, and refreshViews copies it into
	 * device.groupName on every refresh, so this value overrides whatever the loaded data held.
	 */
	private String groupName;
	/**
	 * 待修改的设备名
	 */
	private String pendingName;
	/**
	 * 是否是授权设备
	 */
	private String isAuth;
	/**
	 * 可左右切换的设备列表
	 */
	private List<DeviceInfo> deviceList;

	/**
	 * 加载设备状态时的加载框
	 */
	private AlertDialog progressDialog = null;

	/**
	 * Every background result is delivered through this handler; onDestroy calls
	 * removeCallbacksAndMessages(null) on it so delayed loop messages can't fire after the page is
	 * gone.
	 */
	private Handler handler = new MessageHandler(this);

	private ImageView topImage;
	private View playButton;
	private TextView typeText;
	private TextView groupNameText;
	private TextView deviceNameText;
	private TextView areaNameText;
	private TextView remainTimeText1;
	private TextView remainTimeText3;

	private TextView headButton;
	private TextView titleText;
	private TextView timeTitleText;
	private ImageView stateImage;
	private View headBackView;

	private GridView baseFunctionGrid;
	private View baseFunctionTitle;
	private View vipFunctionTitle;
	private GridView vipFunctionGrid;
	private View feedbackView;

	private PullToRefreshView refreshView;
	private CommonLoadAnimView loadView;

	private HorizontalSwipeLayout swipeLayout;
	private ImageView gestureHelpView;

	/**
	 * Built in initImageOptions with memory and disk caching off, so each screenshot request
	 * downloads a fresh image instead of reusing an old frame.
	 */
	private DisplayImageOptions imageOptions;
	/**
	 * Its height is set to width * 9 / 16 by adjustScreenShotHeight before any content is shown.
	 */
	private FrameLayout screenShotContainer;
	/**
	 * Cleared when a screenshot download starts and set to the URI when it completes, so it is
	 * non-null only after the latest request finished.
	 */
	private String screenShotUrl = null;
	/**
	 * Rotated copy owned by this page; the previous copy is recycled before each replacement and
	 * again in onDestroy.
	 */
	private Bitmap screenShotBitmap = null;
	/**
	 * Set only after a successful detail load; onResume compares it with the clock to decide
	 * whether data is stale, so a failed load leaves the next resume free to retry.
	 */
	private long lastLoadTime = 0;
	/**
	 * 定时刷新界面的间隔事件
	 */
	private final int REFRESH_INTERVAL_MS = 3 * 60 * 1000;// 3分钟
	/**
	 * 设备重启后的状态观察的间隔时间
	 */
	private final int POLL_INTERVAL_MS = 30 * 1000; // 30s 轮询一次

	/**
	 * Guards against overlapping detail loads. It is set inside the background task and cleared in
	 * its finally block, so a thrown error still releases it.
	 */
	private boolean loadingDetail = false;
	/**
	 * Set when the player returns with its trial-end result; the next MSG_DEVICE_LOADED or
	 * MSG_LOAD_FAILED reads it once and clears it, so the out-of-time toast shows at most once per
	 * return.
	 */
	private boolean returnedFromPlayer = false;
	/**
	 * The queue dialog. MSG_QUEUE_SHOW_DIALOG reuses it while it is showing and only updates the
	 * queue number; the cancel button nulls it.
	 */
	private AlertDialog lineUpDialog = null;
	private TextView lineUpMsgText;
	private View lineUpDialogView;

	/**
	 * Keeps the last renew notice returned by DialogUtils.showConfirmDialog.
	 */
	private AlertDialog noticeDialog = null;// 通知对话框

	/**
	 * onCreate already starts a load, so the first onResume skips the staleness check and only
	 * later resumes may reload.
	 */
	private boolean firstResume = true;
	/**
	 * True at creation and after a device switch; refreshViews then restarts the screenshot loop
	 * once and clears it, so ordinary refreshes leave the running loop alone.
	 */
	private boolean needRefreshImage = false;

	/**
	 * Cleared by reboot() before the command is sent, and set back either by MSG_REBOOT_ALLOWED
	 * two minutes later or at once by MSG_RESTART_FAILED; handleFunction refuses another reboot
	 * while it is false.
	 */
	private boolean rebootAllowed = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: initImageOptions also calls readIntent, and loadDetail needs deviceId
		// and isAuth from it because device is still null at this point.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_detail);
		// A missing id makes readIntent call finish(), but the rest of this block still runs; any
		// exception is printed and the page stays up without data.
		try {
			initImageOptions();
			initViews();
			loadDetail(false, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Removing every pending message stops all self-rescheduling chains (screenshot refresh,
		// post-reboot polling, queue polling) before the bitmap is released.
		super.onDestroy();
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		// The rotated screenshot is a bitmap this page created, so it is recycled here;
		// recycleBitmap ignores null or already recycled bitmaps.
		recycleBitmap(screenShotBitmap);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Logger.log(TAG, "onResume");
		// 距离上次加载超过3分钟时重新加载
		if (!firstResume && System.currentTimeMillis() - lastLoadTime >= REFRESH_INTERVAL_MS) {
			Logger.log(TAG, "onResume load data");
			// The reload also requires ApiConfig.hasActiveTerm(); otherwise stale data stays on
			// screen until a manual pull-down.
			if (ApiConfig.hasActiveTerm()) {
				loadDetail(false, false);
			}

		}
		// Restarts the screenshot loop stopped in onPause; the handler itself decides whether a
		// screenshot is actually fetched.
		handler.sendEmptyMessage(MSG_REFRESH_IMAGE);
		firstResume = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		Logger.log(TAG, "onPause");

		// Stops the 6-second screenshot loop while the page is not in front.
		handler.removeMessages(MSG_REFRESH_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Each branch checks one request code and result pair; several can't match at once,
			// and each match ends in a reload, a finish or an auth screen.
			Logger.log(TAG, "DeviceDetailActivity onActivityResult：requestCode=" + requestCode + " ,resultCode=" + resultCode + " ,data=" + data);
			if (requestCode == 105 && resultCode == BasePaymentActivity.RESULT_PAY_SUCCESS) {
				Logger.log(TAG, "DeviceDetailActivity onActivityResult: 支付界面回来");
				loadDetail(false, true);
			}
			// Request code 1 is the one launchPlayerWithOptions uses, whether the player was
			// started directly or forwarded through OperateHelpActivity.
			if (requestCode == 1 && resultCode == PlayerActivity.RESULT_TRY_END_CODE) {
				returnedFromPlayer = true;
				Logger.log(TAG, "DeviceDetailActivity onActivityResult: 从传屏界面回来");
				loadDetail(false, true);
			}
			if (requestCode == DeviceTimeExchangeActivity.REQUEST_CODE && resultCode == RESULT_OK) {
				Logger.log(TAG, "设备时长兑换页面回来，DeviceTimeExchangeActivity");
				loadDetail(false, true);
			}

			// A paid upgrade closes this page rather than reloading it.
			if (requestCode == DeviceUpgradeActivity.REQUEST_CODE && resultCode == BasePaymentActivity.RESULT_PAY_SUCCESS) {
				finish();
			}
			// On auth success the returned is_auth value is written into device and the
			// cancel-auth screen opens right away; this relies on device already being loaded,
			// since a null device throws into the outer catch and skips the reload.
			if (requestCode == GoAuthDeviceActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
				Logger.log(TAG, "auth succ, refresh detail");
				if (data != null && data.hasExtra("is_auth")) {
					String is_auth = data.getStringExtra("is_auth");
					Logger.log(TAG, "auth succ, refresh detail, is_auth=" + is_auth);
					device.isAuth = is_auth;
					Logger.log(TAG, "auth succ, refresh detail, is_auth=" + device.isAuth);

					CancelDeviceAuthActivity.start(this, device);
				}
				loadDetail(false, true);
			}
			// A forever device leaves the page after its auth state is cleared; any other device
			// clears the state and reloads.
			if (requestCode == CancelDeviceAuthActivity.requestCode && resultCode == Activity.RESULT_OK) {
				Logger.log(TAG, "cancel auth succ, back detail");
				if (device.isForever()) {// 永久设备直接退出
					Logger.log(TAG, "cancel auth succ, finish detail");
					device.clearAuthState();
					finish();
				} else {
					Logger.log(TAG, "cancel auth succ, refresh detail");
					device.clearAuthState();
					loadDetail(false, true);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			// Delayed messages can arrive after finish(); such messages are dropped here.
			if (NetUtil.isActivityFinished(this)) {
				return;
			}

			// The screenshot loop fires every 6 s, so letting it close progressDialog would hide a
			// dialog that belongs to a rename, command or queue request still running.
			if (msg.what != MSG_REFRESH_IMAGE) {
				DialogUtils.dismissDialog(progressDialog);
			}
			switch (msg.what) {
			case MSG_DEVICE_LOADED:// 获取到了设备数据
				// A finished load hides the loading view, shows the pull-to-refresh content and
				// turns swiping back on after showDevice turned it off.
				loadView.setVisibility(View.INVISIBLE);

				// Swiping is turned on again after every finished load.
				swipeLayout.setSwipeEnabled(true);
				refreshView.setVisibility(View.VISIBLE);
				refreshView.resetHeaderView();

				refreshViews();

				// 从传屏界面回来且设备的操作时长已经没有了，就提示用户
				if (device != null && device.optSeconds < 0 && returnedFromPlayer) {
					Toast.makeText(getApplicationContext(), R.string.no_enough_opt_time, Toast.LENGTH_SHORT).show();
				}
				returnedFromPlayer = false;
				// 显示设备时长不足提示，如果用户选择不提示，就不提示了
				if (ApiConfig.isKeyNotIgnored(deviceId)) {
					Logger.log(TAG, "需要显示设备时间不足提示");
					checkTimeEnough();
				} else {
					Logger.log(TAG, "不需要显示设备时间不足提示");
				}

				break;
			// A failed load also re-enables swiping and shows the fail view, whose retry listener
			// calls loadDetail again.
			case MSG_LOAD_FAILED:
				swipeLayout.setSwipeEnabled(true);

				refreshView.resetHeaderView();
				refreshView.setVisibility(View.GONE);
				loadView.showFailView();

				returnedFromPlayer = false;
				// 是否显示失败提示
				if (msg.arg1 == 1) {
					String msgStr = null;
					if (msg.obj != null) {
						msgStr = (String) msg.obj;
					}
					if (TextUtils.isEmpty(msgStr)) {
						Toast.makeText(getApplicationContext(), R.string.get_data_fail, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), msgStr, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			// device.name was already set to the new name by the background thread before this
			// message was sent.
			case MSG_RENAME_OK:
				Toast.makeText(getApplicationContext(), R.string.save_succ, Toast.LENGTH_SHORT).show();
				deviceNameText.setText(device.name);
				break;
			case MSG_RENAME_FAILED:
				String errorStr = null;
				if (msg.obj != null) {
					errorStr = (String) msg.obj;
				}
				if (TextUtils.isEmpty(errorStr)) {
					Toast.makeText(getApplicationContext(), R.string.save_fail, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), errorStr, Toast.LENGTH_SHORT).show();
				}
				break;
			// The first post-reboot reload is scheduled 30 s later; MSG_LOAD_AFTER_RESTART keeps
			// rescheduling itself from there.
			case MSG_RESTART_OK:
				Toast.makeText(getApplicationContext(), R.string.device_restart_succ, Toast.LENGTH_SHORT).show();
				DeviceInfo.loadIcon(device, stateImage);

				handler.sendEmptyMessageDelayed(MSG_LOAD_AFTER_RESTART, POLL_INTERVAL_MS);// 设备重启后轮询
				break;
			// A failed reboot lifts the block at once and drops the pending two-minute reset so it
			// can't fire later.
			case MSG_RESTART_FAILED:
				rebootAllowed = true;
				handler.removeMessages(MSG_REBOOT_ALLOWED);

				String msgStr = null;
				if (msg.obj != null) {
					msgStr = (String) msg.obj;
				}
				if (TextUtils.isEmpty(msgStr)) {
					Toast.makeText(getApplicationContext(), R.string.device_restart_fail, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), msgStr, Toast.LENGTH_SHORT).show();
				}
				break;
			case MSG_SHUTDOWN_OK:
				Toast.makeText(getApplicationContext(), R.string.device_shut_down_succ, Toast.LENGTH_SHORT).show();
				DeviceInfo.loadIcon(device, stateImage);
				break;
			case MSG_SHUTDOWN_FAILED:
				String msgStr3 = null;
				if (msg.obj != null) {
					msgStr3 = (String) msg.obj;
				}
				if (TextUtils.isEmpty(msgStr3)) {
					Toast.makeText(getApplicationContext(), R.string.device_shut_down_fail, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), msgStr3, Toast.LENGTH_SHORT).show();
				}
				break;
			// Sent when a queue check returns success, or by a detail load started with launch
			// true; the queue dialog is closed and the player gets the freshly merged device.
			case MSG_REFRESH_DETAIL:
				refreshViews();
				DialogUtils.dismissDialog(lineUpDialog);
				launchPlayer(this, device);
				break;
			case MSG_STATE_FAILED:
				Toast.makeText(getApplicationContext(), R.string.get_device_state_fail, Toast.LENGTH_SHORT).show();
				break;
			case MSG_LOAD_AFTER_RESTART:
				// Reloads and re-posts every 30 s while the device is not online or the two-minute
				// reboot block is still on; the chain ends on the first run where the device is
				// online and reboots are allowed again, so polling lasts at least until that block
				// lifts.
				if (!device.isOnline() || !rebootAllowed) { // 设备已恢复且允许重启后，就不再轮询了
					Logger.log(TAG, "设备重启后定时刷新，直至已经重启成功");
					loadDetail(false, false);
					handler.sendEmptyMessageDelayed(MSG_LOAD_AFTER_RESTART, POLL_INTERVAL_MS);
				}
				break;
			case MSG_REFRESH_IMAGE:
				// Screenshots are fetched only while the device has remaining time, but the next
				// run is posted every 2 * 3000 = 6000 ms either way.
				if (device != null && device.remainSeconds > 0) {
					captureScreenShot(true, true);
				}
				handler.sendEmptyMessageDelayed(MSG_REFRESH_IMAGE, 2 * 3000);
				break;
			case MSG_CHANGE_OK:
				Toast.makeText(getApplicationContext(), R.string.change_device_succ, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_CHANGE_FAIL:
				String msgStr4 = null;
				if (msg.obj != null) {
					msgStr4 = (String) msg.obj;
				}
				if (TextUtils.isEmpty(msgStr4)) {
					Toast.makeText(getApplicationContext(), R.string.change_device_fail, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), msgStr4, Toast.LENGTH_SHORT).show();
				}
				break;
			case MSG_DESTROY_OK:
				Toast.makeText(getApplicationContext(), R.string.destroy_device_succ, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_DESTROY_FAIL:
				String msgStr5 = null;
				if (msg.obj != null) {
					msgStr5 = (String) msg.obj;
				}
				if (TextUtils.isEmpty(msgStr5)) {
					Toast.makeText(getApplicationContext(), R.string.destroy_device_fail, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), msgStr5, Toast.LENGTH_SHORT).show();
				}
				break;
			case MSG_REBOOT_ALLOWED:// 重置重启标记
				rebootAllowed = true;
				break;

				//
				// 排队部分
				//
			case MSG_QUEUE_SHOW_DIALOG:// 设备排队，显示排队对话框
				// obj carries the queue number and arg1 the server's wait in seconds; time = 5
				// schedules the next check 5000 ms later, and 0 checks at once.
				String msgStr6 = msg.obj.toString();
				int nextLoopSeconds = msg.arg1;
				// Showing an existing dialog only updates its number, so one dialog stays up for
				// the whole wait.
				if (lineUpDialog != null && lineUpDialog.isShowing()) {// 排队对话框已显示，只更新排队号
					showLineUpIndex(msgStr6);
				} else {
					showLineUpDialog(this, msgStr6);
				}

				handler.sendEmptyMessageDelayed(MSG_QUEUE_LOOP_FETCH_INFO, nextLoopSeconds * 1000);
				break;
			case MSG_QUEUE_LOOP_FETCH_INFO:// 设备排队，定时刷新状态
				// Polling passes addLoadingDialog false, showErrorMsg false and isQueuePolling
				// true: no dialog or toast, and failures retry instead of ending the wait.
				loadQueue(false, false, true);
				break;
			case MSG_QUEUE_RETRY_POLL:// 设备排队，1秒后重新查询
				// Failed or offline polls retry after 1000 ms rather than waiting the server's
				// interval.
				handler.sendEmptyMessageDelayed(MSG_QUEUE_LOOP_FETCH_INFO, 1000L);
				break;
			case MSG_QUEUE_GET_STATE_FAIL:// 设备排队，获取实时排队信息失败
				String msgStr7 = null;
				if (msg.obj != null) {
					msgStr7 = (String) msg.obj;
				}
				if (TextUtils.isEmpty(msgStr7)) {
					Toast.makeText(getApplicationContext(), R.string.get_device_state_fail, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), msgStr7, Toast.LENGTH_SHORT).show();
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
			case R.id.head_button:
				// The rename popup reads device.name, so it only opens once a load has filled
				// device.
				if (device != null) {
					showRenamePopup();
				}
				break;
			case R.id.head_back:
				finish();
				break;
			case R.id.devicePlay:
				onPlayClick();
				break;
			case R.id.feedBackQQ:
				MyCenterFragment.onQqServiceClick(this);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载设备详情
	 * 
	 * @param launch 是否加载完成后启动传屏
	 * @param showToast 是否加载失败后显示提示信息
	 */

	private void loadDetail(boolean launch, boolean showToast) {
		// 从网络实时加载
		loadDetailFromNet(launch, showToast, false);
	}

	/**
	 * 从服务器加载设备信息
	 * 
	 * @param launch
	 *            获取设备信息后，是否启动传屏
	 * @param showToast 是否在获取设备状态失败后显示提示信息
	 * @param useCache 未使用
	 */
	private void loadDetailFromNet(final boolean launch, final boolean showToast, final boolean useCache) {
		// Without a network the toast always shows; the page fail view only appears when the load
		// was not meant to launch the player.
		if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			if (!launch) { // 不启动传屏时，才显示加载失败
				Message msg = handler.obtainMessage();
				msg.what = MSG_LOAD_FAILED;
				if (showToast) {
					msg.arg1 = 1;
				} else {
					msg.arg1 = 0;
				}
				handler.sendMessage(msg);
			}
			return;
		}

		// A load already in progress wins, so the later request's launch and showToast flags are
		// ignored.
		if (loadingDetail) { // 防止重复触发加载
			Logger.log(TAG, "getDeviceInfoFromNet 正在获取设备信息中：play=" + launch + " ,canShowToast=" + showToast);
			return;
		}

		// Only loads that report errors put up the progress dialog; silent reloads from onResume
		// and post-reboot polling update the page in place.
		if (showToast) {
			if (device == null && !showToast) {
				loadView.showLoading();
			} else {
				progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
			}
		}

		ApiClient.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					loadingDetail = true;
					// Before the first load, or right after a device switch nulls device, both
					// calls fall back on deviceId and isAuth.
					String data = ApiClient.getDeviceDetail(getCurrentDeviceId(), getAuthFlag());
					Logger.log(TAG, "device detail data=" + data);
					if (data != null) {
						JSONObject json = new JSONObject(data);
						String code = json.getString("code");
						// The code field is read as a string and only "200" counts as success; a
						// missing code key throws and ends in the catch below.
						if ("200".equals(code)) {// 获取数据成功
							JSONObject dataJson = json.getJSONObject("data");

							// 与前一次数据合并
							device = DeviceInfo.updateFromJson(device, dataJson);
							// launch picks the follow-up: MSG_REFRESH_DETAIL refreshes and opens
							// the player, MSG_DEVICE_LOADED only refreshes; lastLoadTime is then
							// stamped for onResume.
							if (launch) {
								handler.sendEmptyMessage(MSG_REFRESH_DETAIL);
							} else {
								handler.sendEmptyMessage(MSG_DEVICE_LOADED);
							}

							// 记录最后一次成功更新的时间
							lastLoadTime = System.currentTimeMillis();
						} else {
							// With launch only a generic state-failure toast shows; otherwise the
							// server msg goes into obj for the MSG_LOAD_FAILED toast.
							if (launch) {
								handler.sendEmptyMessage(MSG_STATE_FAILED);
							} else {
								Message msg2 = handler.obtainMessage();
								msg2.what = MSG_LOAD_FAILED;
								String msgStr = JsonUtils.getString("msg", json);
								msg2.obj = msgStr;
								if (showToast) {
									msg2.arg1 = 1;
								} else {
									msg2.arg1 = 0;
								}
								handler.sendMessage(msg2);
							}
							// Every non-200 code is passed on to UserInfo.promptLogin after the
							// failure message is queued.
							UserInfo.promptLogin(DeviceDetailActivity.this, code);
						}
					} else {
						// A null response is reported like a failed code but with no server text,
						// so the generic string is used.
						if (launch) {
							handler.sendEmptyMessage(MSG_STATE_FAILED);
						} else {
							Message msg2 = handler.obtainMessage();
							msg2.what = MSG_LOAD_FAILED;
							if (showToast) {
								msg2.arg1 = 1;
							} else {
								msg2.arg1 = 0;
							}
							handler.sendMessage(msg2);
						}
					}
				} catch (Exception e) {
					// Parse errors and missing keys are handled like a null response, so the
					// caller sees one failure path.
					e.printStackTrace();
					if (launch) {
						handler.sendEmptyMessage(MSG_STATE_FAILED);
					} else {
						Message msg2 = handler.obtainMessage();
						msg2.what = MSG_LOAD_FAILED;
						if (showToast) {
							msg2.arg1 = 1;
						} else {
							msg2.arg1 = 0;
						}
						handler.sendMessage(msg2);
					}
				} finally {
					// Cleared in finally so an exception can't leave later loads blocked.
					loadingDetail = false;
				}
			}
		});
	}

	/**
	 * 加载设备队列
	 * 
	 * @param addLoadingDialog
	 *            是否显示加载框
	 * @param showErrorMsg
	 *            无网络时是否显示提示信息
	 * @param isQueuePolling
	 *            是否为排队轮询，失败后稍后重试
	 */
	private void loadQueue(boolean addLoadingDialog, final boolean showErrorMsg, final boolean isQueuePolling) {
		// Offline polling doesn't stop: it schedules MSG_QUEUE_RETRY_POLL, so it keeps trying
		// every second until the network returns or the dialog's cancel button removes the
		// messages.
		if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
			if (showErrorMsg) {
				Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			}
			if (isQueuePolling) {
				handler.sendEmptyMessage(MSG_QUEUE_RETRY_POLL);
			}
			return;
		}
		// Only user-started queue checks show the progress dialog; polling passes false.
		if (addLoadingDialog) {
			progressDialog = DialogUtils.showProgressDialog(DeviceDetailActivity.this, R.string.please_wait);
		}

		ApiClient.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					// Camera info is fetched before the queue call and attached to device only
					// when the queue answers success.
					DeviceInfo.CameraInfo cameraInfo = ApiClient.getCameraInfo(getCurrentDeviceId());

					String data = ApiClient.getDeviceQueue(getCurrentDeviceId(), getAuthFlag());
					Logger.log(TAG, "device queue data=" + data);
					if (data != null) {
						JSONObject obj = new JSONObject(data);
						String code = obj.getString("code");
						// Success means the wait is over: the result is merged into device,
						// selectedRoute is cleared so launchPlayerWithOptions picks a server again
						// through ServerManager.pickServer, and the player is started.
						if ("200".equals(code)) {// 获取数据成功
							JSONObject dataJson = obj.getJSONObject("data");
							// 更新到数据列表里
							device = DeviceInfo.updateFromJson(device, dataJson);
							device.selectedRoute = null;
							device.cameraInfo = cameraInfo;

							handler.sendEmptyMessage(MSG_REFRESH_DETAIL);
						} else if ("2023".equals(code)) {// 显示等待框
							// 获取当前排号,排队时长
							JSONObject dataJson = obj.getJSONObject("data");
							String index = JsonUtils.getString("index", dataJson);// 排队号
							int seconds = JsonUtils.getInt("time", dataJson);// 下次查询前的等待秒数

							Message msg = handler.obtainMessage();
							msg.what = MSG_QUEUE_SHOW_DIALOG;
							msg.obj = index;// 排队信息
							msg.arg1 = seconds;// 轮询间隔
							msg.sendToTarget();
						} else {
							Message msg = handler.obtainMessage();
							msg.what = MSG_QUEUE_GET_STATE_FAIL;
							msg.obj = JsonUtils.getString("msg", obj);
							handler.sendMessage(msg);
							UserInfo.promptLogin(DeviceDetailActivity.this, code);
						}
					} else {
						// A null response keeps polling alive when polling, and shows the
						// state-failure toast when the user started the check.
						if (isQueuePolling) {
							handler.sendEmptyMessage(MSG_QUEUE_RETRY_POLL);
						} else {
							handler.sendEmptyMessage(MSG_STATE_FAILED);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (isQueuePolling) {
						handler.sendEmptyMessage(MSG_QUEUE_RETRY_POLL);
					} else {
						handler.sendEmptyMessage(MSG_STATE_FAILED);
					}
				}
			}
		});
	}

	/**
	 * 生成设备截屏地址
	 * 
	 * @param data
	 * @return
	 */
	public static String buildShotUrl(DeviceInfo data, Context context) {
		// Returns null for a null device, and also when building throws.
		String url = null;
		if (data == null) {
			return url;
		}
		try {
			// _ts changes on each call, so every screenshot request has a distinct URL; _sign is
			// then computed by NetUtil.signParams over this same map with ApiConfig.SIGN_KEY and
			// "#" and appended after the query.
			Map<String, String> map = new HashMap<String, String>();
			map.put("token", ApiConfig.getCurrentTermToken());
			map.put("id", data.deviceId);
			map.put("_ts", String.valueOf(System.currentTimeMillis()));
			map.put("spid", ApiConfig.getChannelId(context));

			url = ApiConfig.buildApiUrl(ApiConfig.SCREEN_SHOT) + NetUtil.buildQuery(map, null)
					+ "&_sign=" + NetUtil.signParams(map, ApiConfig.SIGN_KEY, "#");
			Logger.log(TAG, "shot url=" + url);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return url;
	}

	/**
	 * 滑到左边一个设备
	 */
	private void goLeftDevice() {
		// The previous device is at deviceIndex - 1; at index 0 the user gets a toast and nothing
		// loads.
		Logger.log(TAG, String.format("goLeftDevice deviceIndex=%d", deviceIndex));
		int loadIndex = deviceIndex - 1;
		if (loadIndex >= 0) {
			showDevice(loadIndex);
		} else {
			Toast.makeText(getApplicationContext(), R.string.left_no_device, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 滑到右边一个设备
	 */
	private void goRightDevice() {
		Logger.log(TAG, String.format("goRightDevice deviceIndex=%d", deviceIndex));
		// Bounded by deviceList.size(); the swipe listener only calls this when deviceList is
		// non-null.
		int loadIndex = deviceIndex + 1;
		if (loadIndex < deviceList.size()) {
			showDevice(loadIndex);
		} else {
			Toast.makeText(getApplicationContext(), R.string.right_no_device, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 显示指定索引的设备详情
	 * 
	 * @param loadIndex
	 *            索引
	 */
	private void showDevice(int loadIndex) {
		try {
			// The index is saved first, then the list item's id, auth flag and group name replace
			// the current ones.
			deviceIndex = loadIndex;
			DeviceInfo listItem = deviceList.get(deviceIndex);

			deviceId = listItem.deviceId;
			isAuth = listItem.isAuth;
			groupName = listItem.groupName;
			// Nulling device makes getCurrentDeviceId and getAuthFlag use the new item's values,
			// and keeps the previous device's data out of the next DeviceInfo.updateFromJson
			// merge.
			device = null;// 清空旧设备数据，重新加载

			// The title and state icon come from the list item so the header changes at once,
			// before the network load finishes.
			titleText.setText(listItem.name);
			DeviceInfo.loadIcon(listItem, stateImage);

			// The rename button stays hidden until refreshViews runs for the new device, since the
			// popup needs device.name.
			headButton.setVisibility(View.INVISIBLE);
			needRefreshImage = true;
			swipeLayout.setSwipeEnabled(false);
			// Swiping is off while the new device loads; MSG_DEVICE_LOADED and MSG_LOAD_FAILED
			// turn it on again.
			loadDetailFromNet(false, true, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化图片加载选项
	 */
	private void initImageOptions() {
		// readIntent runs here, so the intent is read before initViews and before the first load.
		try {
			readIntent();
			// No memory or disk cache, so repeated screenshot requests always go to the server;
			// RGB_565 uses two bytes per pixel.
			imageOptions = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			needRefreshImage = true;
			firstResume = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取Intent参数
	 */
	private void readIntent() {
		try {
			Intent data = getIntent();
			// Without an id the page finishes, but readIntent goes on reading the other extras.
			if (data.hasExtra(EXTRA_ID)) {
				deviceId = data.getStringExtra(EXTRA_ID);
			} else {
				Logger.log(TAG, "no find device id");
				finish();
			}
			if (data.hasExtra(EXTRA_GROUP_NAME)) {
				groupName = data.getStringExtra(EXTRA_GROUP_NAME);
			}
			if (data.hasExtra(EXTRA_IS_AUTH)) {
				isAuth = data.getStringExtra(EXTRA_IS_AUTH);
			}

			if (data.hasExtra(EXTRA_DEVICE_LIST)) {
				// Without a device list, deviceList stays null and the swipe callbacks do nothing.
				deviceList = (ArrayList<DeviceInfo>) data.getSerializableExtra(EXTRA_DEVICE_LIST);
			}
			// The index defaults to 0 when no list was passed.
			deviceIndex = data.getIntExtra(EXTRA_LIST_INDEX, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化布局
	 */
	private void initViews() {
		try {
			headBackView = findViewById(R.id.head_back);
			titleText = (TextView) findViewById(R.id.head_title);
			stateImage = (ImageView) findViewById(R.id.deviceState);
			headButton = (TextView) findViewById(R.id.head_button);

			swipeLayout = (HorizontalSwipeLayout) findViewById(R.id.swipeLayout);
			gestureHelpView = (ImageView) findViewById(R.id.gestureSwitchDeviceHelp);

			refreshView = (PullToRefreshView) findViewById(R.id.pull_refresh_view);
			screenShotContainer = (FrameLayout) findViewById(R.id.freshScreenShot);
			topImage = (ImageView) findViewById(R.id.topImage);
			playButton = findViewById(R.id.devicePlay);
			typeText = (TextView) findViewById(R.id.deviceType);
			groupNameText = (TextView) findViewById(R.id.groupName);
			deviceNameText = (TextView) findViewById(R.id.deviceName);
			areaNameText = (TextView) findViewById(R.id.deviceAreaName);
			timeTitleText = (TextView) findViewById(R.id.timeTitleView1);
			remainTimeText1 = (TextView) findViewById(R.id.remainTimeView1);
			remainTimeText3 = (TextView) findViewById(R.id.remainTimeView3);

			baseFunctionTitle = findViewById(R.id.baseFunctionTitleView);
			baseFunctionGrid = (GridView) findViewById(R.id.gridView1);

			vipFunctionTitle = findViewById(R.id.vipFunctionTitleView);
			vipFunctionGrid = (GridView) findViewById(R.id.gridView2);
			feedbackView = findViewById(R.id.feedBackQQ);
			loadView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
			// The retry button on the fail view hides it and starts a load that reports errors.
			loadView.setRetryListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadView.hideFailView();
					loadDetail(false, true);
				}
			});

			// The screenshot area height is fixed before anything is drawn into it.
			adjustScreenShotHeight();

			topImage.setImageResource(R.drawable.device_detail_top_image);
			screenShotContainer.setEnabled(false);
			headBackView.setOnClickListener(this);
			headButton.setText(R.string.modify_device_name);
			headButton.setOnClickListener(this);
			headButton.setVisibility(View.INVISIBLE);

			screenShotContainer.setOnClickListener(this);
			playButton.setOnClickListener(this);
			feedbackView.setOnClickListener(this);

			// A left swipe moves to the next device in the list and a right swipe to the previous
			// one.
			swipeLayout.setSwipeListener(new HorizontalSwipeLayout.SwipeListener() {
				@Override
				public void onSwipeLeft() {
					if (deviceList != null) {
						goRightDevice();
					}
				}

				@Override
				public void onSwipeRight() {
					if (deviceList != null) {
						goLeftDevice();
					}
				}
			});
			// Only pull-down is on; the header is reset at once and the reload's progress dialog
			// shows progress instead.
			refreshView.setPullUpEnabled(false);
			refreshView.setPullDownEnabled(true);
			refreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
				@Override
				public void onHeaderRefresh(final PullToRefreshView view) {
					try {
						refreshView.resetHeaderView();
						loadDetail(false, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// The help overlay shows until it is first touched. On ACTION_UP the key is stored as
			// false so the overlay never shows again, and swiping is turned on.
			if (PrefUtils.getBoolean(getApplicationContext(), GESTURE_HELP_KEY, true)) {
				swipeLayout.setSwipeEnabled(false);
				gestureHelpView.setBackgroundColor(
						getResources().getColor(R.color.device_detail_gesture_switch_device_help_background_color));
				gestureHelpView.setImageResource(R.drawable.device_detail_gesture_switch_device_help);
				gestureHelpView.setVisibility(View.VISIBLE);
				gestureHelpView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
							swipeLayout.setSwipeEnabled(true);
							PrefUtils.putBoolean(getApplicationContext(), GESTURE_HELP_KEY, false);
							gestureHelpView.setVisibility(View.GONE);
						}
						return true;
					}
				});
			} else {
				gestureHelpView.setVisibility(View.GONE);
			}

			// device is still null here, so refreshViews returns at once; the real fill happens
			// when MSG_DEVICE_LOADED arrives.
			refreshViews();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 向设备发送控制命令
	 */
	private void sendTermCommand(final String command) {
		// Only REBOOT_ACTION and CLOSE_TERM_ACTION are mapped to result messages; for any other
		// command no result message is sent.
		if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialog = DialogUtils.showProgressDialog(DeviceDetailActivity.this, R.string.please_wait);
		ApiClient.runInBackground(new Runnable() {
			@Override
			public void run() {
				// The message is taken up front so a failed request can carry the server's msg
				// text in obj on the shared failure path below.
				Message msg = handler.obtainMessage();
				try {
					String data = ApiClient.controlDevice(command, getCurrentDeviceId(), getAuthFlag());
					Logger.log(TAG, "control device data=" + data);
					if (data != null) {
						JSONObject json = new JSONObject(data);
						String code = JsonUtils.getString("code", json);
						if ("200".equals(code)) {
							// Success returns at once, so the failure mapping after the try only
							// runs for null data, non-200 codes or exceptions.
							if (REBOOT_ACTION.equals(command)) {
								handler.sendEmptyMessage(MSG_RESTART_OK);
							} else if (CLOSE_TERM_ACTION.equals(command)) {
								handler.sendEmptyMessage(MSG_SHUTDOWN_OK);
							}
							return;
						} else {
							// A missing msg field becomes "", which handleMessage treats as empty
							// and replaces with the generic failure text.
							msg.obj = JsonUtils.getString("msg", json, "");
							UserInfo.promptLogin(DeviceDetailActivity.this, code);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Null data, non-200 codes and exceptions all reach this mapping; obj is only set
				// on the non-200 path.
				if (REBOOT_ACTION.equals(command)) {
					msg.what = MSG_RESTART_FAILED;
				} else if (CLOSE_TERM_ACTION.equals(command)) {
					msg.what = MSG_SHUTDOWN_FAILED;
				} else {
					return;
				}
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * 回收设备
	 */
	private void destroyDevice() {
		// Same shape as the other commands: network check, progress dialog, then a signed GET on a
		// new thread that reports MSG_DESTROY_OK or MSG_DESTROY_FAIL.
		if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialog = DialogUtils.showProgressDialog(DeviceDetailActivity.this, R.string.please_wait);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				try {
					Map<String, String> map = new HashMap<String, String>();
					// Token, user id, device id and timestamp are signed together; the signature
					// goes after the query as _sign.
					map.put("token", ApiConfig.getCurrentTermToken());
					map.put("uid", ApiConfig.getCurrentTermId());
					map.put("tid", getCurrentDeviceId());
					map.put("_ts", String.valueOf(System.currentTimeMillis()));

					String url = ApiConfig.buildApiUrl(ApiConfig.DESTROY_DEVICE) + NetUtil.buildQuery(map, null) + "&_sign="
							+ NetUtil.signParams(map, ApiConfig.SIGN_KEY, "#");
					Logger.log(TAG, "destroy url=" + url);
					// The full URL goes through NetUtil.encodeUrl before NetUtil.httpGet sends it.
					String data = NetUtil.httpGet(NetUtil.encodeUrl(url));
					Logger.log(TAG, "destroy device data=" + data);
					if (data != null) {
						JSONObject json = new JSONObject(data);
						String code = JsonUtils.getString("code", json);
						if ("200".equals(code)) {
							handler.sendEmptyMessage(MSG_DESTROY_OK);
							return;
						} else {
							msg.obj = JsonUtils.getString("msg", json, "");
							UserInfo.promptLogin(DeviceDetailActivity.this, code);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached on null data, a non-200 code or an exception; obj holds the server msg
				// only in the non-200 case.
				msg.what = MSG_DESTROY_FAIL;
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * 判断设备是否处于闲置的状态
	 * 
	 * @return
	 */
	private boolean isDeviceIdle() {
		// False while device is null, so every idle-gated function refuses until a load has
		// finished.
		return device != null && device.isIdle();
	}

	/**
	 * 当前设备id
	 */
	private String getCurrentDeviceId() {
		// Prefers the loaded device's id and falls back on the intent or list value before any
		// load.
		if (device == null) {
			return deviceId;
		}
		return device.deviceId;
	}

	/**
	 * 当前设备的授权标记
	 */
	private String getAuthFlag() {
		// Same fallback as getCurrentDeviceId: the intent or list value is used until a load has filled
		// device.
		if (device == null) {
			return isAuth;
		}
		return device.isAuth;
	}

	/**
	 * 处理功能
	 * 
	 * @param task
	 */
	private void handleFunction(ActionTask task) {
		// The grids are only built by refreshViews after device is loaded, so branches that use
		// device without a null check rely on that.
		try {
			switch (task.type) {
			// A reboot needs an idle device and no reboot in the last two minutes; the
			// confirmation dialog comes last.
			case REBOOT:// 重启
				if (!isDeviceIdle()) {
					Toast.makeText(getApplicationContext(), R.string.device_is_chulizhong, Toast.LENGTH_SHORT).show();
					break;
				}
				if(rebootAllowed) {
					confirmReboot();
				} else {
					Toast.makeText(getApplicationContext(), R.string.restart_device_des2, Toast.LENGTH_SHORT).show();
				}
				break;
			case FIRE_WARE:// 远程系统版本
				if (!isDeviceIdle()) {
					Toast.makeText(getApplicationContext(), R.string.device_is_chulizhong, Toast.LENGTH_SHORT).show();
					break;
				}
				// Opening the remote version screen disables this task, which hides its badge on
				// the next getView, and stores the seen firmware version for this device through
				// FirmwareVersionRecord.
				if(device.hasRemoteVersion()) {
					RemoteSystemVersionActivity.start(this, getCurrentDeviceId());
					task.setEnabled(false);
					FunctionAdapter adapter = (FunctionAdapter) baseFunctionGrid.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

					// 记录已查看的版本
					FirmwareVersionRecord.saveReadVersion(getApplicationContext(), getCurrentDeviceId(), device.firmwareVersion);
				}
				break;
			// Renewal opens payment with the device's id, type and subject type; its success
			// result comes back as RESULT_PAY_SUCCESS on request code 105 in onActivityResult.
			case CHONGZHI:// 充值续费
				MobclickAgent.onEvent(this, "device_renew");
				PaymentActivity.start(this, device.deviceId, device.type, device.subjectDevType);
				break;
			case SCORE_EXCHANGE: // 积分兑换
				ScoreExchangeActivity.startForDevice(this, device.deviceId);
				break;
			case UPLOAD_FILE: // 上传
				FileUploadSelectActivity.launchForDevice(this, device);
				break;
			case DEVICE_UPGRADE:// 升级
				if (!isDeviceIdle()) {
					Toast.makeText(getApplicationContext(), R.string.device_is_chulizhong, Toast.LENGTH_SHORT).show();
					break;
				}
				// Authorized and forever devices can't be upgraded; return here has the same
				// effect as break.
				if(device.isAuthorized() || device.isForever()) {
					Toast.makeText(getApplicationContext(), R.string.auth_device_limit_function, Toast.LENGTH_SHORT).show();
					return;
				}
				DeviceUpgradeActivity.launch(this, getCurrentDeviceId(), device.type);
				break;
			case JI_HUO_MA:// 兑换设备时长
				DeviceTimeExchangeActivity.start(this, getCurrentDeviceId());
				break;
			case DEVICE_ATTIRBUTE:// 设置设备属性
				if (!isDeviceIdle()) {
					Toast.makeText(getApplicationContext(), R.string.device_is_chulizhong, Toast.LENGTH_SHORT).show();
					break;
				}
				MyDeviceAttributeListActivity.start(this, device);
				break;
			// Changing needs an idle device that is neither authorized nor forever, and goes
			// through a confirmation first.
			case HUAN_JI_SELF:// 换机
				if (!isDeviceIdle()) {
					Toast.makeText(getApplicationContext(), R.string.device_is_chulizhong, Toast.LENGTH_SHORT).show();
					break;
				}
				if(!device.isAuthorized() && !device.isForever()) {
					confirmChangeDevice();
				} else {
					Toast.makeText(getApplicationContext(), R.string.auth_device_limit_function, Toast.LENGTH_SHORT).show();
					return;
				}
				break;
			case DEVICE_BACKUP:// 系统备份
				// The offline check comes before the idle check here; a device that is online and
				// idle but without backup support gets no response at all.
				if (device != null && !device.isOffline()) {
					if (!isDeviceIdle()) {
						Toast.makeText(getApplicationContext(), R.string.device_is_chulizhong, Toast.LENGTH_SHORT).show();
						break;
					}
					if(device.isBackupSupported()) {
						BackUpDeviceSystemActivity.startWithDevice(this, getCurrentDeviceId(), device.name);
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.device_is_offline, Toast.LENGTH_SHORT).show();
				}
				break;
			// Recycling always asks for confirmation; only the confirm button calls destroyDevice.
			case DESTROY_DEVICE:// 回收
				DialogUtils.showConfirmDialog(this, R.string.device_detail_recycle_title, R.string.device_detail_recycle_msg, new DialogUtils.DialogCallback() {
					@Override
					public void onConfirm(View view, AlertDialog dlg) {
						if(dlg != null) {
							dlg.dismiss();
						}
						destroyDevice();
					}
					@Override
					public void onCancel(View view, AlertDialog dlg) {
						if(dlg != null) {
							dlg.dismiss();
						}
					}
				});
				break;
			case AUTH_MANAGER:
				// A device that is neither authorized nor an auth device goes to granting; every
				// other device goes to the cancel screen.
				if(!device.isAuthorized() && !device.isAuthDevice()) {
					GoAuthDeviceActivity.start(this,device);
				} else {
					CancelDeviceAuthActivity.start(this,device);
				}
				break;
			case DEVICE_UPLOAD_FILE:// 云端文件列表
				HuangFileManagerActivity.startAtPage(this,2);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 重启安卓设备
	 */
	private void reboot() {
		try {
			// The block is set before the command goes out so a second tap can't send another
			// reboot; it lifts after 2 * 60 * 1000 = 120000 ms.
			rebootAllowed = false;
			handler.sendEmptyMessageDelayed(MSG_REBOOT_ALLOWED, 2 * 60 * 1000);
			sendTermCommand(REBOOT_ACTION);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * 更换设备
	 */
	private void changeDevice() {
		if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialog = DialogUtils.showProgressDialog(DeviceDetailActivity.this, R.string.please_wait);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Unlike sendTermCommand, this path sends the result message before the login
				// prompt and returns on both success and server failure.
				Message msg = handler.obtainMessage();
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("token", ApiConfig.getCurrentTermToken());
					// device.deviceId is read directly here. The only path to this method passes
					// isDeviceIdle, which requires device to be non-null.
					map.put("term_id", device.deviceId);
					map.put("_ts", String.valueOf(System.currentTimeMillis()));

					String url = ApiConfig.buildApiUrl(ApiConfig.CHANGE_DEVICE) + NetUtil.buildQuery(map, null) + "&_sign="
							+ NetUtil.signParams(map, ApiConfig.SIGN_KEY, "#");
					Logger.log(TAG, "change device url=" + url);
					String data = NetUtil.httpGet(NetUtil.encodeUrl(url));
					Logger.log(TAG, "change device data=" + data);
					if (data != null) {
						JSONObject json = new JSONObject(data);
						// json.getString throws when code is missing, which lands in the catch and
						// ends as MSG_CHANGE_FAIL with no text.
						String code = json.getString("code");
						if ("200".equals(code)) {
							msg.what = MSG_CHANGE_OK;
							handler.sendMessage(msg);
							return;
						} else {
							msg.what = MSG_CHANGE_FAIL;

							String msgStr = JsonUtils.getString("msg", json);
							msg.obj = msgStr;
							handler.sendMessage(msg);
							UserInfo.promptLogin(DeviceDetailActivity.this, code);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached only on null data or an exception, so obj is empty and the generic
				// failure toast is shown.
				msg.what = MSG_CHANGE_FAIL;
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * 重命名设备
	 * 
	 * @param name
	 */
	private void saveDeviceName(final String name) {
		// The name is URL-encoded as UTF-8 before it goes into the signed map, so the signature
		// covers the encoded form.
		if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialog = DialogUtils.showProgressDialog(DeviceDetailActivity.this, R.string.saving);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("token", ApiConfig.getCurrentTermToken());
					map.put("uid", ApiConfig.getCurrentTermId());
					map.put("pid", getCurrentDeviceId());
					map.put("name", URLEncoder.encode(name, "utf-8"));
					map.put("_ts", String.valueOf(System.currentTimeMillis()));

					String url = ApiConfig.buildApiUrl(ApiConfig.SAVE_DEVICE_NAME) + NetUtil.buildQuery(map, null) + "&_sign="
							+ NetUtil.signParams(map, ApiConfig.SIGN_KEY, "#");
					Logger.log(TAG, "url=" + url);
					String data = NetUtil.httpGet(NetUtil.encodeUrl(url));
					Logger.log(TAG, "save device name data=" + data);
					if (data != null) {
						JSONObject json = new JSONObject(data);
						String code = json.getString("code");
						if ("200".equals(code)) {
							// The name is written into device before MSG_RENAME_OK is sent, so the
							// handler shows it; pendingName is cleared only on success.
							device.name = name;
							pendingName = null;
							handler.sendEmptyMessage(MSG_RENAME_OK);
							return;
						} else if (UserInfo.isLoginCode(code)) {
							Message msg = new Message();
							msg.what = MSG_RENAME_FAILED;
							msg.obj = getString(R.string.login_invalid);
							handler.sendMessage(msg);
							UserInfo.promptLogin(DeviceDetailActivity.this, code);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(MSG_RENAME_FAILED);
			}
		}).start();
	}

	// ----------------------------------------------------------

	/**
	 * 刷新视图
	 */
	private void refreshViews() {
		try {
			// Does nothing until the first load has filled device.
			if (device == null) {
				return;
			}

			// The group name from the intent or list item overrides whatever the loaded data
			// carried.
			device.groupName = groupName;
			titleText.setText(device.name);
			DeviceInfo.loadIcon(device, stateImage);
			// Forever devices can't be renamed, so the button stays hidden for them.
			if (device.isForever()) {
				headButton.setVisibility(View.INVISIBLE);
			} else {
				headButton.setVisibility(View.VISIBLE);
			}

			// 需要刷新图片时
			if (needRefreshImage) {
				// Removing the pending message first keeps exactly one screenshot chain running
				// when it is restarted here.
				handler.removeMessages(MSG_REFRESH_IMAGE);
				handler.sendEmptyMessage(MSG_REFRESH_IMAGE);
			}
			needRefreshImage = false;

			// 设置显示的数据
			typeText.setText(device.typeName);

			deviceNameText.setText(device.name);
			if (TextUtils.isEmpty(groupName)) {
				groupNameText.setText("");
			} else {
				groupNameText.setText(groupName);
			}

			// The area number gets an "S" prefix, so areaNo "3" shows as "S3"; an empty value
			// shows blank.
			areaNameText.setText(TextUtils.isEmpty(device.areaNo) ? "" : "S" + device.areaNo);// 服务器区域

			// 剩余时间
			updateRemainTime();

			// One listener feeds both grids, and both adapters are rebuilt on every refresh from
			// the current device.
			FunctionAdapter.FunctionClickListener listener = new FunctionAdapter.FunctionClickListener() {
				@Override
				public void onFunctionClick(ActionTask task) {
					handleFunction(task);
				}
			};
			setupFunctionGrid(listener);
			setupVipGrid(listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新剩余时间信息显示
	 */
	private void updateRemainTime() {
		 // Picks one of two views: remainTimeText3 for red short times (remaining under 86400 s,
		 // or recycling between 1 and 3599 s) and remainTimeText1 for orange longer ones. Under 60
		 // s a fixed text replaces formatRemainTime.
		 try {
		Logger.log(TAG, "setRemainTime");
		Logger.log(TAG,
		"setRemainTime atime=" + device.remainSeconds + " ,detime="
		+ device.recycleSeconds);
		// The title stays visible in every case except an expired device whose recycle time is
		// zero or below.
		timeTitleText.setVisibility(View.VISIBLE);

		// 如果时长足够
		if (device.remainSeconds > 0) {
			// Example: remainSeconds 45 shows the fixed red text, 7200 shows formatRemainTime in
			// red, and 200000 (over 86400) shows it in orange in remainTimeText1.
			timeTitleText.setText(R.string.device_remain_time);
		// 剩余小于1天
		if (device.remainSeconds < 24 * 3600) {
		// 颜色为红色
		String format = getString(R.string.html_text_prefix);

		remainTimeText1.setVisibility(View.GONE);
		remainTimeText3.setVisibility(View.VISIBLE);

		// 剩余不足1分钟
		if (device.remainSeconds < 60) {
		String content = String.format(format, "<font color=\"#e6270f\"><b>"
		+ "少于1分钟" + "</b></font>");
		remainTimeText3.setText(Html.fromHtml(content));
		} else {
		String content = String.format(format,
		DeviceInfo.formatRemainTime(this,
		"<font color=\"#e6270f\"><b>",
		"</b></font>", device.remainSeconds));
		remainTimeText3.setText(Html.fromHtml(content));
		}
		} else {// 剩余时间大于1天
		// 颜色为橘黄色
		String format = getString(R.string.html_text_prefix);

		remainTimeText1.setVisibility(View.VISIBLE);
		remainTimeText3.setVisibility(View.GONE);

		String content = String.format(format,
		DeviceInfo.formatRemainTime(this, "<font color=\"#ff6000\"><b>",
		"</b></font>", device.remainSeconds));
		remainTimeText1.setText(Html.fromHtml(content));
		}
		} else {// 时长已用完，显示回收时间
		// Once remaining time is used up, the title switches to recycle time and the same
		// thresholds apply to recycleSeconds, with the red cut-off at one hour instead of one day.
		timeTitleText.setText(R.string.device_recycle_time);

		if (device.recycleSeconds < 3600 && device.recycleSeconds > 0) {
		// 不足1小时时，显示红色
		String format = getString(R.string.html_text_prefix);
		remainTimeText1.setVisibility(View.GONE);
		remainTimeText3.setVisibility(View.VISIBLE);

		// 不足1分钟
		if (device.recycleSeconds < 60) {
		String content = String.format(format, "<font color=\"#e6270f\"><b>"
		+ "少于1分钟" + "</b></font>");
		remainTimeText3.setText(Html.fromHtml(content));
		} else {
		String content = String.format(format,
		DeviceInfo.formatRemainTime(this,
		"<font color=\"#e6270f\"><b>",
		"</b></font>", device.recycleSeconds));
		remainTimeText3.setText(Html.fromHtml(content));
		}
		} else if (device.recycleSeconds < 3600) {// 回收时间不大于0，隐藏时间显示
		timeTitleText.setVisibility(View.GONE);
		remainTimeText1.setVisibility(View.GONE);
		remainTimeText3.setVisibility(View.GONE);
		} else {// 大于1小时，颜色为橘黄色
		String format = getString(R.string.html_text_prefix);
		remainTimeText1.setVisibility(View.VISIBLE);
		remainTimeText3.setVisibility(View.GONE);

		String content = String.format(format,
		DeviceInfo.formatRemainTime(this, "<font color=\"#ff6000\"><b>",
		"</b></font>", device.recycleSeconds));
		remainTimeText1.setText(Html.fromHtml(content));
		}

		// Any device with remainSeconds at or below zero gets the out-of-date image; the
		// screenshot loop won't overwrite it because it skips devices without remaining time.
		topImage.setImageResource(R.drawable.device_out_of_date_image);
		}

		 } catch (Exception e) {
		 e.printStackTrace();
		 }
	}

	/**
	 * 按16:9调整截图区域的高度
	 */
	private void adjustScreenShotHeight() {
		try {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int screenHeight = dm.heightPixels;
			int screenWidth = dm.widthPixels;
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) screenShotContainer
					.getLayoutParams();
			// Height is width * 9 / 16 truncated: a 1080 px wide screen gives 607 px. The cast
			// assumes a LinearLayout parent; anything else throws into the catch and leaves the
			// height as laid out.
			layoutParams.height = (int) (screenWidth * 9.0f / 16);
			screenShotContainer.setLayoutParams(layoutParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void confirmChangeDevice() {
		// The confirm button closes the dialog and starts changeDevice; cancel only closes it.
		DialogUtils.showConfirmDialog(this, R.string.device_detail_change_title, R.string.device_detail_change_msg, new DialogUtils.DialogCallback() {
			@Override
			public void onConfirm(View view, AlertDialog dlg) {
				if(dlg != null) {
					dlg.dismiss();
				}
				changeDevice();
			}
			@Override
			public void onCancel(View view, AlertDialog dlg) {
				if(dlg != null) {
					dlg.dismiss();
				}
			}
		});
	}
	
	private void showLineUpDialog(Context context, String strTime) {
		try {
			// A new dialog is built on each call; MSG_QUEUE_SHOW_DIALOG calls this only when no
			// queue dialog is showing.
			lineUpDialog = new AlertDialog.Builder(context).create();
			LayoutInflater inflater = LayoutInflater.from(context);
			lineUpDialogView = (LinearLayout) inflater.inflate(R.layout.dlg_lineup_layout, null);
			TextView titleMsgText = (TextView) lineUpDialogView.findViewById(R.id.dlg_title);
			lineUpMsgText = (TextView) lineUpDialogView.findViewById(R.id.dlg_msg);
			ImageView cancelButton = (ImageView) lineUpDialogView.findViewById(R.id.cancel);

			titleMsgText.setText(Html.fromHtml(getString(R.string.line_up_msg)));
			showLineUpIndex(strTime);
			
			// The screen stays on during the wait, since queue polling runs through the handler
			// while the page is visible.
			lineUpMsgText.setKeepScreenOn(true);// 设置屏幕常亮

			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancelling stops the queue by removing both polling messages; a poll already
					// running in the background can still deliver a later result.
					lineUpMsgText.setKeepScreenOn(false);
					lineUpMsgText = null;
					if (handler != null) {
						handler.removeMessages(MSG_QUEUE_LOOP_FETCH_INFO);
						handler.removeMessages(MSG_QUEUE_RETRY_POLL);
					}

					if (lineUpDialog != null) {
						lineUpDialog.dismiss();
						lineUpDialog = null;
					}

				}
			});
			lineUpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Covers dismissal from MSG_REFRESH_DETAIL; after the cancel button the text
					// view is already null and this does nothing.
					if (lineUpMsgText != null) {
						lineUpMsgText.setKeepScreenOn(false);
					}
				}
			});
			// Back and outside taps can't close the dialog, so the cancel button is the only user
			// exit from the queue.
			lineUpDialog.setCancelable(false);
			lineUpDialog.setCanceledOnTouchOutside(false);

			lineUpDialog.show();

			Window window = lineUpDialog.getWindow();
			window.setGravity(Gravity.NO_GRAVITY);
			// The custom view is set on the window after show(); the dialog's window content is
			// replaced with it at that point.
			window.setContentView(lineUpDialogView);
		} catch (Exception e) {
			// Nulling the field on failure lets the next MSG_QUEUE_SHOW_DIALOG build a fresh
			// dialog.
			lineUpDialog = null;
			e.printStackTrace();
		}
	}

	/**
	 * 显示排队号码
	 * 
	 * @param index
	 */
	private void showLineUpIndex(String index) {
		// Does nothing once the cancel button has nulled the text view; an index of "3" is
		// formatted into the message as "3名".
		if (lineUpMsgText != null) {
			String tip = String.format(getString(R.string.line_up_index_msg), index + "名");
			lineUpMsgText.setText(Html.fromHtml(tip));
		}
	}

	private void showWifiDialog(Activity activity) {
		// Confirming continues with a user-started queue check (dialog and error toasts on);
		// cancelling drops the play request.
		DialogUtils.showConfirmDialog(activity, getString(R.string.not_in_wifi), getString(R.string.not_in_wifi2), new DialogUtils.DialogCallback() {
			@Override
			public void onConfirm(View view, AlertDialog dlg) {
				if(dlg != null) {
					dlg.dismiss();
				}
				loadQueue(true, true, false);
			}

			@Override
			public void onCancel(View view, AlertDialog dlg) {
				if(dlg != null) {
					dlg.dismiss();
				}
			}
		});
	}

	/**
	 * 显示修改设备名弹窗
	 */
	public void showRenamePopup() {
		try {
			LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
			// 引入窗口配置文件
			LinearLayout view = (LinearLayout) inflater.inflate(R.layout.popupwindow_modify_device_name, null);
			// 创建PopupWindow对象
			final PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			popup.setFocusable(true);
			popup.setBackgroundDrawable(new ColorDrawable(0));
			popup.setOutsideTouchable(true);
			final EditText nameEdit = (EditText) view.findViewById(R.id.editName);
			TextView saveButton = (TextView) view.findViewById(R.id.save);
			// A name whose save failed earlier is offered again; otherwise the current device name
			// is shown with the cursor at its end.
			nameEdit.setText(TextUtils.isEmpty(pendingName) ? device.name : pendingName);
			nameEdit.setSelection(nameEdit.getText().length());
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						// Whitespace is trimmed; an empty name keeps the popup open with a toast,
						// and an unchanged name closes it without a request.
						final String name = nameEdit.getText().toString().trim();
						if (TextUtils.isEmpty(name)) {
							Toast.makeText(getApplicationContext(), R.string.please_input_device_name,
									Toast.LENGTH_SHORT).show();
							return;
						}
						if (!name.equals(device.name)) {// 名字改变了才保存
							pendingName = name;
							saveDeviceName(name);
						}
						popup.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// 显示窗口
			popup.showAsDropDown(headButton, 0, 30);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void confirmReboot() {
		// Only the confirm button calls reboot(), which also starts the two-minute block.
		DialogUtils.showConfirmDialog(this, R.string.device_detail_reboot_title, R.string.device_detail_reboot_msg, new DialogUtils.DialogCallback() {
			@Override
			public void onConfirm(View view, AlertDialog dlg) {
				if(dlg != null) {
					dlg.dismiss();
				}
				reboot();
			}

			@Override
			public void onCancel(View view, AlertDialog dlg) {
				if(dlg != null) {
					dlg.dismiss();
				}
			}
		});
	}
	
	/**
	 * Guarding on null and isRecycled makes repeated calls with the same bitmap harmless.
	 */
	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * Grid adapter for function tasks. Each ActionTask's hour is used as the icon resource, minute
	 * and second as title and subtitle strings, and repeatMode as an optional badge resource.
	 */
	static class FunctionAdapter extends BaseAdapter {
		private Context context;
		private List<ActionTask> items;
		private FunctionClickListener listener = null;
		private LayoutInflater inflater = null;

		public FunctionAdapter(Context context, List<ActionTask> items, FunctionClickListener listener) {
			this.context = context;
			this.items = items;
			this.listener = listener;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// A null list shows an empty grid.
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			try {
				if (inflater == null) {
					inflater = LayoutInflater.from(context);
				}
				ViewHolder holder;
				// A recycled view without a holder tag is inflated again, so reuse only happens
				// for views this adapter built.
				if (convertView == null || convertView.getTag() == null) {
					convertView = inflater.inflate(R.layout.gridview_device_detail_bottom_function_item, viewGroup,
							false);
					holder = new ViewHolder(convertView);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				final ActionTask item = items.get(i);
				holder.icon.setImageResource(item.hour);
				holder.titleText.setText(item.minute);
				holder.subtitleText.setText(item.second);

				Logger.log(TAG, "function item logo id=" + item.repeatMode);
				// The badge shows only when a resource is set and the task is enabled; FIRE_WARE
				// handling disables its task so the badge disappears on the next bind.
				if (item.repeatMode > 0 && item.isEnabled()) {
					holder.badgeIcon.setImageResource(item.repeatMode);
					holder.badgeIcon.setVisibility(View.VISIBLE);
				} else {
					holder.badgeIcon.setVisibility(View.GONE);
				}

				// The selected state marks running tasks; setupFunctionGrid and setupVipGrid mark
				// upgrade and change as running for authorized devices.
				if (item.isRunning()) {
					holder.container.dispatchSetSelected(true);
				} else {
					holder.container.dispatchSetSelected(false);
				}
				// A new listener is set on each bind so a recycled view reports the item it now
				// shows.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(listener != null) {
							listener.onFunctionClick(item);
						}
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		/**
		 * Caches the five child views of one grid cell, looked up once when the cell is inflated.
		 */
		class ViewHolder {
			public ViewGroup container;
			public ImageView icon;
			public TextView titleText;
			public TextView subtitleText;
			public ImageView badgeIcon;

			public ViewHolder(View root) {
				this.container = (ViewGroup) root.findViewById(R.id.lay);
				this.icon = (ImageView) root.findViewById(R.id.imageView);
				this.titleText = (TextView) root.findViewById(R.id.textView1);
				this.subtitleText = (TextView) root.findViewById(R.id.textView2);
				this.badgeIcon = (ImageView) root.findViewById(R.id.logoView);

			}
		}

		interface FunctionClickListener{
			void onFunctionClick(ActionTask task);
		}
	}

	/**
	 * Example: a device with time left, not forever, with a remote version gives reboot, code
	 * exchange, renew, score exchange, firmware, upgrade, upload, auth manager and cloud files;
	 * with no time left it gives renew, score exchange, recycle and cloud files.
	 */
	private void setupFunctionGrid(FunctionAdapter.FunctionClickListener listener) {
		try {
			List<ActionTask> functions = new ArrayList<ActionTask>();
			ActionTask item;
			// The play button is only visible while the device has remaining time.
			if (device.remainSeconds > 0) {
				playButton.setVisibility(View.VISIBLE);

				functions.add(new ActionTask(ActionTask.ActionType.REBOOT, R.drawable.device_detail_reboot_bg_selector,
						R.string.restart_device2, R.string.restart_device_des));
				if (!device.isForever()) {
					functions.add(new ActionTask(ActionTask.ActionType.JI_HUO_MA,
							R.drawable.device_detail_code_exchange_bg_selector, R.string.device_detail_code_exchange_time,
							R.string.device_detail_code_exchange_time_des));
					functions.add(new ActionTask(ActionTask.ActionType.CHONGZHI, R.drawable.device_detail_repay_bg_selector,
							R.string.renew_now2, R.string.renew_now_des));
					functions.add(new ActionTask(ActionTask.ActionType.SCORE_EXCHANGE, R.drawable.device_detail_score_exchange_bg_selector,
							R.string.score_exchange, R.string.score_exchange_des));
					if(device.hasRemoteVersion()) {
						// The five-argument constructor adds the badge resource used as the
						// new-version marker.
						if(device.isRemoteVersionNew(getApplicationContext())) {
							item = new ActionTask(ActionTask.ActionType.FIRE_WARE, R.drawable.device_detail_remote_system_version_bg_selector,
									R.string.remote_system_version, R.string.remote_system_version_des,R.drawable.device_detail_function_new_img);
						} else {
							item = new ActionTask(ActionTask.ActionType.FIRE_WARE, R.drawable.device_detail_remote_system_version_bg_selector,
									R.string.remote_system_version, R.string.remote_system_version_des);
						}
						functions.add(item);
					}

					item = new ActionTask(ActionTask.ActionType.DEVICE_UPGRADE, R.drawable.device_detail_upgrade_bg_selector,
							R.string.upgrade_device_type, R.string.upgrade_device_type_des);
					item.setRunning(device.isAuthorized());
					functions.add(item);
				}

				functions.add(new ActionTask(ActionTask.ActionType.UPLOAD_FILE, R.drawable.device_detail_upload_bg_selector,
						R.string.upload_app, R.string.upload_app_des));

				item = new ActionTask(ActionTask.ActionType.AUTH_MANAGER, R.drawable.device_detail_auth_manager_bg_selector,
						R.string.device_detail_auth_manager, R.string.device_detail_auth_manager_des);
				functions.add(item);
			} else {
				playButton.setVisibility(View.INVISIBLE);
				if (!device.isForever()) {
					functions.add(new ActionTask(ActionTask.ActionType.CHONGZHI, R.drawable.device_detail_repay_bg_selector,
							R.string.renew_now2, R.string.renew_now_des));
					functions.add(new ActionTask(ActionTask.ActionType.SCORE_EXCHANGE, R.drawable.device_detail_score_exchange_bg_selector,
							R.string.score_exchange, R.string.score_exchange_des));
					item = new ActionTask(ActionTask.ActionType.DESTROY_DEVICE, R.drawable.device_detail_recycle_bg_selector,
							R.string.recycle_device, R.string.recycle_device_des);
					functions.add(item);
				}
			}
			// The cloud file list is appended in every case, so even an expired forever device has
			// one entry.
			functions.add(new ActionTask(ActionTask.ActionType.DEVICE_UPLOAD_FILE, R.drawable.device_detail_cloud_upload_file_bg_selector,
					R.string.device_detail_cloud_file_list, R.string.device_detail_cloud_file_list_des));

			FunctionAdapter adapter = new FunctionAdapter(getApplicationContext(), functions, listener);
			baseFunctionGrid.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The VIP grid is hidden for expired devices but still gets an empty adapter; a forever device
	 * with time shows only the attribute entry.
	 */
	private void setupVipGrid(FunctionAdapter.FunctionClickListener listener) {
		try {
			List<ActionTask> functions = new ArrayList<ActionTask>();
			if (device.remainSeconds > 0) {
				vipFunctionTitle.setVisibility(View.VISIBLE);
				vipFunctionGrid.setVisibility(View.VISIBLE);

				functions.add(new ActionTask(ActionTask.ActionType.DEVICE_ATTIRBUTE,
						R.drawable.device_detail_set_attribute_bg_selector, R.string.onekey_add_device_attributes,
						R.string.set_device_attribute_des));
				if (!device.isForever()) {
					if (device.isBackupSupported()) {
						functions.add(new ActionTask(ActionTask.ActionType.DEVICE_BACKUP, R.drawable.device_detail_backup_bg_selector,
								R.string.backup_system, R.string.backup_system_des));
					}
					ActionTask item = new ActionTask(ActionTask.ActionType.HUAN_JI_SELF, R.drawable.device_detail_huanji_bg_selector,
							R.string.huanji_self, R.string.huanji_self_des);
					item.setRunning(device.isAuthorized());
					functions.add(item);
				}
			} else {
				vipFunctionTitle.setVisibility(View.GONE);
				vipFunctionGrid.setVisibility(View.GONE);
			}
			FunctionAdapter adapter = new FunctionAdapter(getApplicationContext(), functions, listener);
			vipFunctionGrid.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ----传屏部分--------------------
	/**
	 * 跳转到传屏页面
	 * @param activity
	 * @param data
     */
	public static void launchPlayer(Activity activity, DeviceInfo data) {
		// Starts the player without trial mode or a game id.
		launchPlayerWithOptions(activity, data, false, null);
	}

	/**
	 * 跳转到传屏页面
	 * 
	 * @param activity
	 * @param data
	 * @param tryPlay
	 * @param gameId
	 */
	public static void launchPlayerWithOptions(Activity activity, DeviceInfo data, boolean tryPlay, String gameId) {
		try {
			Logger.log(TAG, "startPlay");
			// Checks run in order: expiry or null data, operating time, offline, busy, then
			// credentials and address; the first failing check shows its toast and stops.
			if (data == null || data.remainSeconds <= 0) {
				Toast.makeText(activity, R.string.out_of_date, Toast.LENGTH_SHORT).show();
				return;
			}

			if (data.optSeconds <= 0) {
				Toast.makeText(activity, R.string.no_enough_opt_time, Toast.LENGTH_SHORT).show();
				return;
			}
			// 不在线的话，是进入不了传屏页面的
			if (data.isOffline()) {
				Toast.makeText(activity, R.string.device_is_offline, Toast.LENGTH_SHORT).show();
				return;
			}

			if (!data.isIdle()) {
				Toast.makeText(activity, R.string.device_is_chulizhong, Toast.LENGTH_SHORT).show();
				return;
			}
			// Credentials must contain "#" and an address must be present before an intent is
			// built.
			if(TextUtils.isEmpty(data.credentials) || !data.credentials.contains("#") || TextUtils.isEmpty(data.address)) {
				Toast.makeText(activity, R.string.get_device_state_fail, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent;
			if (!DeviceInfo.CameraInfo.isInvalid(data.cameraInfo) && SystemSettingActivity.isCameraSwitchOn(activity)) {// 摄像头信息存在，且设置了开启摄像头
				intent = new Intent(activity, PlayerActivity.class);
			} else {
				Logger.log(TAG, "摄像头信息不存在或者已设置不开启摄像头");
				intent = new Intent(activity, PlayerActivity.class);
			}

			// A null route is filled by ServerManager.pickServer; loadQueue nulls it on each
			// successful queue check, so each launch from the queue picks again.
			if(data.selectedRoute == null) {
				data.selectedRoute = ServerManager.pickServer(data);
			}

			// split drops trailing empty parts: "a#b" gives 2 and passes, "a#b#c" gives 3 and "a#"
			// gives 1, both rejected.
			String[] arr = data.credentials.split("#");
			if ( arr == null || arr.length != 2) {// 确定token是有效的
				Logger.log(TAG, "device token is valid");
				Toast.makeText(activity, R.string.get_device_state_fail, Toast.LENGTH_SHORT).show();
				return;
			}

			// The player reads these extras by key, including "is_trypaly" spelled as it is, so
			// the keys must match the receiving side.
			intent.putExtra("device_id", data.deviceId);
			intent.putExtra("device_type", data.type);
			intent.putExtra("device_info", data);
			intent.putExtra("is_trypaly", tryPlay);
			if(gameId != null) {
				intent.putExtra("game_id", gameId);
			}

			// While the help flag is set, OperateHelpActivity counts down first and forwards this
			// intent to the player, passing its result back.
			if (isHelpNeeded(activity)) {
				intent.setClass(activity, OperateHelpActivity.class);
			}
			// Request code 1 is what onActivityResult checks for the player's trial-end result.
			activity.startActivityForResult(intent, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 截屏
	 *
	 * @param silent 为true时失败后不弹出提示
	 * @param useOptions 是否使用本页的图片加载选项
	 */
	private void captureScreenShot(boolean silent, boolean useOptions) {
		// Each early exit resets topImage to the default image, so a stale screenshot doesn't stay
		// up while screenshots are off.
		try {
			if (device != null && device.isOffline()) {
				Logger.log(TAG, "设备不在线，不截图");
				if(!silent) {
					Toast.makeText(getApplicationContext(), R.string.device_is_offline, Toast.LENGTH_SHORT).show();
				}
				topImage.setImageResource(R.drawable.device_detail_top_image);
				return;
			}

			if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
				if(!silent) {
					Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
				}
				topImage.setImageResource(R.drawable.device_detail_top_image);
				return;
			}
			// With the wifi-only setting on, mobile data skips the screenshot without a toast,
			// even when silent is false.
			if (SystemSettingActivity.isShotOnlyInWifi(getApplicationContext()) && !NetUtil.isWifi(getApplicationContext())) {
				Logger.log(TAG, "当前不处于wifi下，不截图(因设置了仅wifi下截图)");
				topImage.setImageResource(R.drawable.device_detail_top_image);
				return;
			}
			ImageLoadingListener loader = new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					Logger.log(TAG, "开始加载截屏");
					screenShotUrl = null;
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					Logger.log(TAG, "加载截屏失败");
				}

				@Override
				public void onLoadingComplete(String imageUri, View aview, Bitmap loadedImage) {
					Logger.log(TAG, "加载截屏成功");
					// The URI is remembered only after a completed load; onLoadingStarted clears
					// it for each new request.
					screenShotUrl = imageUri;
					if (loadedImage != null && !loadedImage.isRecycled()) {
						// 截图旋转270度后显示
						Matrix matrix = new Matrix();
						// Rotating by 270 degrees swaps the sides, so a 1280x720 frame becomes
						// 720x1280.
						matrix.postRotate(270);
						int width = loadedImage.getWidth();
						int height = loadedImage.getHeight();
						// The previous rotated copy is recycled right before its replacement is
						// created and shown.
						recycleBitmap(screenShotBitmap);
						screenShotBitmap = Bitmap.createBitmap(loadedImage, 0, 0, width, height, matrix, true);
						topImage.setImageBitmap(screenShotBitmap);
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					Logger.log(TAG, "加载截屏取消");
				}
			};

			String imgUri = buildShotUrl(device, getApplicationContext());
			if (useOptions) {
				// Callers that pass useOptions get this page's no-cache options; otherwise the
				// loader's defaults apply.
				ImageLoader.getInstance().displayImage(imgUri, topImage, imageOptions, loader);
			} else {
				ImageLoader.getInstance().displayImage(imgUri, topImage, loader);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

// 组件部分--------------------------------------------------

	/**
	 * 启动设备详情页
	 * @param activity
	 * @param item
	 * @param list
	 * @param inListIndex
	 */
	public static void start(Activity activity, DeviceInfo item, ArrayList<DeviceInfo> list,int inListIndex) {
		try {
			Intent intent = new Intent(activity,DeviceDetailActivity.class);
			intent.putExtra(DeviceDetailActivity.EXTRA_ID, item.deviceId);
			intent.putExtra(DeviceDetailActivity.EXTRA_GROUP_NAME, item.groupName);
			intent.putExtra(DeviceDetailActivity.EXTRA_IS_AUTH, item.isAuth);
			// The list and index are only sent together, so a page started without a list can't
			// swipe.
			if(list != null) {
				intent.putExtra(DeviceDetailActivity.EXTRA_DEVICE_LIST, list);
				intent.putExtra(DeviceDetailActivity.EXTRA_LIST_INDEX, inListIndex);
			}
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void onPlayClick() {
		try {
			if (NetUtil.isNetworkAvailable(getApplicationContext())) {
				// Authorized devices can't be played; the network check comes first so offline
				// taps get the no-network toast instead.
				if(device.isAuthorized()) {// 授权设备，不能使用该功能
					Toast.makeText(getApplicationContext(), R.string.auth_device_limit_function, Toast.LENGTH_SHORT).show();
					return;
				}
				// 处于非Wifi环境,并且设置了非wifi环境提醒
				if (SystemSettingActivity.isNonWifiRemind(getApplicationContext()) && !NetUtil.isWifi(getApplicationContext())) {
					showWifiDialog(DeviceDetailActivity.this);
				} else {
					loadQueue(true, true, false);
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkTimeEnough() {
		try {
			// Example: remainSeconds 100000 is under 3 * 24 * 3600 = 259200, so the time notice
			// shows; remainSeconds 400000 with optSeconds 1000 (under 1800) shows the
			// operating-time notice. At most one notice shows per call.
			if (device != null && device.remainSeconds > 0 && !device.isForever()) {
				// 剩余时长不足3天
				if (device.remainSeconds < 3 * 24 * 3600) {
					// The key is marked ignored before the dialog opens, so later loads don't show
					// the notice again.
					ApiConfig.ignoreKey(deviceId);
					showRenewNotice(R.string.atime_not_enough);
				} else if (device.optSeconds < 30 * 60) {// 操作时长不足30分钟
					ApiConfig.ignoreKey(deviceId);
					showRenewNotice(R.string.opttime_not_enough);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showRenewNotice(int textResId) {
		// Confirming opens payment for the current device, the same target as the renew function.
		noticeDialog = DialogUtils.showConfirmDialog(this, R.string.notice, textResId, new DialogUtils.DialogCallback() {
			@Override
			public void onConfirm(View view, AlertDialog dlg) {
				if(dlg != null) {
					dlg.dismiss();
				}
				MobclickAgent.onEvent(DeviceDetailActivity.this, "device_renew");
				PaymentActivity.start(DeviceDetailActivity.this, device.deviceId, device.type, device.subjectDevType);
			}

			@Override
			public void onCancel(View view, AlertDialog dlg) {
				if(dlg != null) {
					dlg.dismiss();
				}
			}
		});
	}
	
	/**
	 * The stored preference names; changing either string makes every existing install read the
	 * default true again.
	 */
	private static final String SHOW_HELP_KEY = "neew_show_help";
	private static final String GESTURE_HELP_KEY = "need_show_gesture_switch_device_help";

	/**
	 * 是否需要显示帮助
	 */
	public static boolean isHelpNeeded(Context context) {
		// Returns true until setHelpNeeded has stored a value.
		return PrefUtils.getBoolean(context, SHOW_HELP_KEY, true);
	}

	/**
	 * 设置是否需要显示帮助
	 */
	public static void setHelpNeeded(Context context, boolean needed) {
		// Write failures are printed and ignored, so isHelpNeeded keeps returning the old value.
		try {
			PrefUtils.putBoolean(context, SHOW_HELP_KEY, needed);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
