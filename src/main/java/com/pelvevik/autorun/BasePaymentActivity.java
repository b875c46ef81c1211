/*
 * Runs in-app purchases for device packages. A subclass calls one of three pay methods; each
 * checks the network, and the product where one is passed, shows a progress dialog, and then on a
 * worker thread requests a signed order from the server and hands the returned order to the
 * ZenviTra SDK. Worker-thread outcomes are posted as Message codes to a Handler, which updates
 * dialogs, toasts and the subclass's pay-state hook. Device type, type id, subject type, game id
 * and a device id list are read from the launching Intent in onCreate, and the static put helpers
 * write those same extras for callers. SDK results come back through payResultListener, which
 * queues stats and calls the abstract subclass callbacks.
 */
package com.pelvevik.autorun;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.model.Product;
import com.pelvevik.autorun.model.Rule;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.zenvitra.sdk.main.ZenviTraSDKCommon;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.stats.StatReporter;

/**
 * Subclasses supply the four callbacks below. This base class owns the order request, the SDK
 * hand-off and result routing, and it finishes itself with RESULT_PAY_SUCCESS once success is
 * reported or the server says the order is already paid.
 */
public abstract class BasePaymentActivity extends BaseSwipeBackActivity
{
	/** 设备类型 */
	public static final String KEY_DEVICE_TYPE = "device_type";
	/** 新设备类型Id */
	public static final String KEY_DEV_TYPE_ID = "dev_type_id";
	/** 题材设备类型 */
	public static final String KEY_SUBJECT_DEV_TYPE = "subject_dev_type";
	/** 游戏id */
	public static final String KEY_GAME_ID = "game_id";
	/** 用于一键升级或批量支付购买设备 */
	public static final String KEY_DEVICE_ID_LIST = "device_id_list";
	/** 是否是一键升级 */
	public static final String KEY_IS_ONEKEY_PAY = "is_onekey_pay";
	/** 充值成功 */
	public static final int RESULT_PAY_SUCCESS = 103;
	/** 购买分配到的设备id */
	public String buyDeviceId;
	/** 设备类型 */
	public String deviceType;
	/** 题材设备类型 */
	public String subjectDevType;
	/** 游戏id */
	public String gameId;
	
	/** 新设备类型Id */
	public String devTypeId;

	// 用于存放从设备界面跳转到支付界面的设备ID列表,一般只用于一键批量升级
	public ArrayList<String> deviceIdList = null;

	/**
	 * Order id from the server's data field. It is cleared before each order request and by
	 * resetPayState, and it is written on a worker thread.
	 */
	private String orderId;
	private final String TAG = BasePaymentActivity.class.getSimpleName();

	/** 支付开始 */
	private final int MSG_PAY_START = 101;
	/** 支付错误 */
	private final int MSG_PAY_ERROR = 102;
	/** 支付失败 */
	private final int MSG_PAY_FAILED = 104;
	/** 订单已支付完成 */
	private final int MSG_ORDER_EXISTS = 105;
	/** 支付取消 */
	private final int MSG_PAY_CANCELLED = 106;
	/** 显示提示信息的对话框 */
	private final int MSG_SHOW_DIALOG = 107;

	/** 显示提示后按充值成功处理 */
	public static final int MSG_SHOW_TOAST = 105;
	/** 支付中被取消 */
	public static final int MSG_PAY_CANCEL = 106;

	/**
	 * Shown while an order is requested. It is dismissed by the handler for the dialog, start and
	 * error messages, and in onDestroy.
	 */
	private AlertDialog progressDialog = null;

	/**
	 * Invoked directly from the SDK success callback, right after RESULT_PAY_SUCCESS is posted to
	 * the handler.
	 */
	public abstract void onPaySuccess2();

	/**
	 * Invoked from the SDK cancel callback after the order state is reset and the cancel stat is
	 * queued.
	 */
	public abstract void onPayCancelled();

	/**
	 * Invoked from the SDK failure callback after the order state is reset and the failure stat is
	 * queued.
	 */
	public abstract void onPayFailed2();

	/**
	 * Receives true once the SDK payment has been launched. Receives false when the flow stops
	 * with an error toast or with the order-record dialog.
	 */
	public abstract void onPayStateChanged(boolean isPaying);

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * messages posted from the order threads are handled on that thread.
	 */
	private Handler handler = new ActivityHandler(this);

	/**
	 * Holds the activity only weakly, so messages queued by a still-running order thread do not
	 * keep a destroyed activity alive. Messages that arrive after the activity is collected are
	 * dropped.
	 */
	private static class ActivityHandler extends Handler {
		private final WeakReference<BasePaymentActivity> activityRef;

		public ActivityHandler(BasePaymentActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BasePaymentActivity activity = activityRef.get();
			if (activity != null) {
				activity.handlePayMessage(msg);
			}
		}
	}

	/**
	 * Writes no device id list, so readIntentExtras leaves deviceIdList null and payWithPackage
	 * first asks the server to allocate a new device id.
	 */
	public static Intent putDeviceType(Intent mIntent, String deviceType, String dev_type_id)
	{
		return putPayExtras(mIntent, null, deviceType, dev_type_id, false);
	}

	/**
	 * Wraps one existing device id in a list so the payment targets that device. The one-key flag
	 * is set to false.
	 */
	public static Intent putSingleDeviceId(Intent mIntent, String deviceId, String deviceType, String dev_type_id)
	{
		ArrayList<String> deviceList = new ArrayList<>();
		deviceList.add(deviceId);
		return putPayExtras(mIntent, deviceList, deviceType, dev_type_id, false);
	}

	/**
	 * 设置支付参数
	 * @param deviceType 设备类型
	 */
	private static Intent putPayExtras(Intent mIntent, ArrayList<String> deviceList, String deviceType, String dev_type_id, boolean isOnekeyPay)
	{
		// A null intent is returned as is, so callers get null back rather than an exception.
		if (mIntent == null)
		{
			return mIntent;
		}

		// Without a list no KEY_DEVICE_ID_LIST extra is written, which is how hasDeviceIds later
		// tells a new-device purchase from paying for existing devices.
		if (deviceList != null)
		{
			mIntent.putExtra(KEY_DEVICE_ID_LIST, deviceList);
		}
		// The type and type id are written on every call, even when they are null.
		mIntent.putExtra(KEY_IS_ONEKEY_PAY, isOnekeyPay);
		mIntent.putExtra(KEY_DEVICE_TYPE, deviceType);
		mIntent.putExtra(KEY_DEV_TYPE_ID, dev_type_id);
		return mIntent;
	}

	/**
	 * 一键升级设置参数
	 * 
	 * @param deviceType 一键升级的设备类型
	 */
	public static Intent putDeviceList(Intent mIntent, List<DeviceInfo> deviceList, String deviceType, String dev_type_id)
	{
		// A null or empty input still produces an empty ArrayList, and that list is stored.
		// hasDeviceIds returns false for it, so payWithPackage falls back to allocating a new
		// device.
		ArrayList<String> devIdList = new ArrayList<>();
		for (int i = 0; deviceList != null && i < deviceList.size(); i++)
		{
			devIdList.add(deviceList.get(i).deviceId);
		}
		return putPayExtras(mIntent, devIdList, deviceType, dev_type_id, true);
	}

	/**
	 * Every message is ignored once NetUtil.isActivityFinished reports the activity done. Any
	 * exception, such as a failed cast of msg.obj, is printed and swallowed.
	 */
	private void handlePayMessage(Message msg)
	{
		try
		{
			if (NetUtil.isActivityFinished(this))
			{
				return;
			}

			switch (msg.what)
			{
				// Server code 5024 from the batch order arrives here. The progress dialog is
				// closed and a confirm dialog shows the server message; its confirm button opens
				// the order-record screen.
				case MSG_SHOW_DIALOG://显示可关闭的提示对话框
					DialogUtils.dismissDialog(progressDialog);
					String message = (String) msg.obj;
					DialogUtils.showConfirmDialog(this, null, message, getString(R.string.go_handle), getString(R.string.dlg_cancel), new DialogUtils.DialogCallback() {
						@Override
						public void onCancel(View view, AlertDialog dialog) {
							if (dialog != null) {
								dialog.dismiss();
							}
						}

						@Override
						public void onConfirm(View view, AlertDialog dialog) {
							if (dialog != null) {
								dialog.dismiss();
							}
							MyOrderRecordActivity.start(BasePaymentActivity.this);
						}
					});
					onPayStateChanged(false);
					break;
				// The SDK has been handed the order, and only at this point is the paying state
				// reported as true.
				case MSG_PAY_START:
					onPayStateChanged(true);
					DialogUtils.dismissDialog(progressDialog);
					break;
				case MSG_PAY_ERROR:
					DialogUtils.dismissDialog(progressDialog);

					// A non-empty server message is shown as is. A null message (for example, a
					// failed device allocation that got no response) or an empty one falls back to
					// the pay_fail string.
					Toast toast = null;
					if (msg.obj == null)
					{
						toast = Toast.makeText(getApplicationContext(), R.string.pay_fail, Toast.LENGTH_SHORT);
					}
					else
					{
						String msgObj = (String) msg.obj;
						if (TextUtils.isEmpty(msgObj))
						{
							toast = Toast.makeText(getApplicationContext(), R.string.pay_fail, Toast.LENGTH_SHORT);
						}
						else
						{
							toast = Toast.makeText(getApplicationContext(), msgObj, Toast.LENGTH_SHORT);
						}
					}
					toast.show();
					onPayStateChanged(false);
					break;
				// Reached from the SDK success callback or through MSG_SHOW_TOAST. It returns
				// result code 103 to the caller with an empty Intent and closes the screen.
				case RESULT_PAY_SUCCESS:
					setResult(RESULT_PAY_SUCCESS, new Intent());
					finish();
					break;
				// Server code 2012 arrives here. Its message is toasted, then RESULT_PAY_SUCCESS
				// is posted, so the caller sees an already-paid order as a success.
				case MSG_SHOW_TOAST:
					String orderExists = (String) msg.obj;
					Toast.makeText(getApplicationContext(), orderExists, Toast.LENGTH_SHORT).show();
					handler.sendEmptyMessage(RESULT_PAY_SUCCESS);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 一键升级或批量升级是否有待升级的设备号
	 */
	public boolean hasDeviceIds()
	{
		// True only for a non-null, non-empty list. An empty list from putDeviceList counts as
		// having no devices.
		return deviceIdList != null && deviceIdList.size() > 0;
	}
	
	private int getDeviceIdCount()
	{
		return deviceIdList != null? deviceIdList.size() : 0;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Extras are read once here, before any pay method can run, so the device fields are
		// already set when the worker threads read them.
		readIntentExtras();
	}
	
	/**
	 * Pays for a package across the intent's device list, or for a freshly allocated device when
	 * there is no list. The product is required and the rule is optional.
	 */
	public void payWithPackage(final Product product, final Rule rule)
	{
		Logger.e(TAG, "pay old");
		if (product == null)
		{
			Toast.makeText(getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
			return;
		}

		if (!NetUtil.isNetworkAvailable(getApplicationContext()))
		{
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// SDK initialization and the progress dialog happen on the calling thread before the
		// worker starts.
		ApiConfig.initZenviTraSdk(getApplicationContext());
		progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
		
		StatReporter.getInstance().enqueue("req_order", product.id);
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Clears any buyDeviceId and orderId left over from an earlier attempt.
					resetPayState();
					JSONArray jArray = new JSONArray();
					String errorMessage = null;
					
					if (!hasDeviceIds())
					{
						buyDeviceId = null;
						// Blocking server call. It sets buyDeviceId on success and returns the
						// server message for a non-200 code. An empty id aborts with that message,
						// or with the generic pay_fail text when the message is null.
						errorMessage = requestBuyDeviceId(product.id);
						Logger.e(TAG, "buyDeviceId=" + buyDeviceId);
						if (TextUtils.isEmpty(buyDeviceId))
						{
							Logger.e(TAG, "tempId is empty");
							Message msg = handler.obtainMessage();
							msg.what = MSG_PAY_ERROR;
							msg.obj = errorMessage;
							handler.sendMessage(msg);
							return;
						}
						
						jArray.put(buyDeviceId);
					}
					else
					{
						// Each device id is added as a JSON string, so ids a and b serialize to
						// ["a","b"]. That text becomes the pid parameter.
						for (int i = 0; i < deviceIdList.size(); i++)
						{
							jArray.put(deviceIdList.get(i));
						}
					}
					
					if (jArray.length() <= 0)
					{
						Logger.e(TAG, "id array is empty");
						Message msg = handler.obtainMessage();
						msg.what = MSG_PAY_ERROR;
						msg.obj = errorMessage;
						handler.sendMessage(msg);
						return;
					}
					
					String idArrayString = jArray.toString();
					Logger.e(TAG, "idArrayString=" + idArrayString);

					Map<String, String> params = new HashMap<String, String>();
					params.put("token", ApiConfig.getCurrentTermToken());
					params.put("uid", ApiConfig.getCurrentTermId());
					params.put("pid", idArrayString);
					params.put("price", String.valueOf(product.getPrice()));
					params.put("package", product.id);
					params.put("_ts", String.valueOf(System.currentTimeMillis()));
					if (rule != null) {
						params.put("gid", rule.gid);
						params.put("rid", rule.rid);
					}
					params.put("spid", ApiConfig.getChannelId(getApplicationContext()));
					
					orderId = null;
					
					// Every param goes into the query string, and _sign is appended last. It is
					// computed by NetUtil.signParams from the same map, ApiConfig.ENCRYPT_KEY and
					// the "#" separator, so any param added after this line would be neither sent
					// nor signed.
					String url = ApiConfig.buildApiUrl(ApiConfig.PATH_GET_ORDER) + NetUtil.buildQuery(params, null) + "&_sign="
							+ NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
					Logger.e(TAG, "get device order request");
					String data = NetUtil.decodeResponse(NetUtil.httpGet(url));
					Logger.e(TAG, "get order data=" + data);
					// A null decoded response skips straight to the generic MSG_PAY_ERROR after
					// the try block.
					if (data != null)
					{
						JSONObject jo = new JSONObject(data);
						// getString throws when code is missing, and the catch then also ends in
						// the generic error.
						String codeStr = jo.getString("code");
						if (!"200".equals(codeStr))
						{
							// Code 2012 means the order was already paid: it gets a toast plus the
							// success result, and no login prompt.
							if ("2012".equals(codeStr))//如果是已经支付成功
							{
								Message msg = handler.obtainMessage();
								msg.what = MSG_SHOW_TOAST;
								msg.obj = JsonUtils.getString("msg", jo, "");
								handler.sendMessage(msg);
								return;
							}
							Message msg = handler.obtainMessage();
							msg.what = MSG_PAY_ERROR;
							msg.obj = JsonUtils.getString("msg", jo, "");
							handler.sendMessage(msg);
							
							// For any other non-200 code, the server message is shown and the code
							// is passed to UserInfo.promptLogin.
							UserInfo.promptLogin(BasePaymentActivity.this, codeStr);
							return;
						}
						
						orderId = JsonUtils.getString("data", jo, "");
						String cash_pay = JsonUtils.getString("cash_pay", jo);
						String gmoney = JsonUtils.getString("gmoney", jo);
						String gid = JsonUtils.getString("gid", jo);
						String rid = JsonUtils.getString("rid", jo);
						// An empty order id falls through to the generic error. Otherwise rid,
						// gid, cash_pay and gmoney from the response are packed into JSON and
						// Base64-encoded with DEFAULT flags, which add line breaks, as the SDK's
						// ext argument.
						if (!TextUtils.isEmpty(orderId))
						{
							JSONObject enJson = new JSONObject();
							enJson.put("rid", rid);
							enJson.put("gid", gid);
							enJson.put("cash_pay", cash_pay);
							enJson.put("gmoney", gmoney);
							Logger.e(TAG, "pay ext=" + enJson.toString());
							String ext = Base64.encodeToString(enJson.toString().getBytes(), Base64.DEFAULT);
							ZenviTraSDKCommon.doSet(ApiConfig.getCurrentTermId(), "1");
							// The SDK product id joins the first device id and the package id:
							// device d1 with package p9 gives d1_p9.
							String productId = jArray.getString(0) + "_" + product.id;
							Logger.e(TAG, "充值id: product_id=" + productId);

							// Passes the server's orderId, cash_pay and ext together with the
							// current account. The outcome returns asynchronously through
							// payResultListener.
							ZenviTraSDKCommon.getInstance().doPay(BasePaymentActivity.this,
									orderId,
									productId,
									product.name,
									"",
									ApiConfig.getCurrentTermId(),
									UserInfo.getSavedAccount(getApplicationContext()),
									ApiConfig.getCurrentTermNick(),
									"lg",
									cash_pay,
									ext,
									payResultListener);
							// Posted after doPay returns, so the progress dialog stays up until
							// then.
							handler.sendEmptyMessage(MSG_PAY_START);
							return;
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// Shared fallback for a null response, an empty order id or any exception.
				handler.sendEmptyMessage(MSG_PAY_ERROR);
			}
		}).start();
	}
	
	/**
	 * Orders count devices of type devTypeId in one batch request. The server chooses the device
	 * ids and returns them as pid.
	 */
	public void payWithBatchCount(final Product product, final Rule rule, final int count)
	{
		Logger.e(TAG, "pay new");
		if (product == null)
		{
			Toast.makeText(getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
			return;
		}

		if (!NetUtil.isNetworkAvailable(getApplicationContext()))
		{
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		
		ApiConfig.initZenviTraSdk(getApplicationContext());
		progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
		
		StatReporter.getInstance().enqueue("req_order", product.id);
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					resetPayState();
					Map<String, String> params = new HashMap<String, String>();
					params.put("token", ApiConfig.getCurrentTermToken());
					// count is sent as decimal text, so 3 becomes "3".
					params.put("tnum", String.valueOf(count));
					params.put("package", product.id);
					params.put("dev_type", devTypeId);
					// The subject type and game id are sent only together, and only when a subject
					// type came in the intent.
					if (!TextUtils.isEmpty(subjectDevType))
					{
						params.put("game_type", subjectDevType);
						params.put("gameid", gameId);
					}

					if (rule != null)
					{
						params.put("gid", rule.gid);
						params.put("rid", rule.rid);
					}
					params.put("spid", ApiConfig.getChannelId(getApplicationContext()));
					params.put("_ts", String.valueOf(System.currentTimeMillis()));
					
					orderId = null;
					
					String url = ApiConfig.buildApiUrl(ApiConfig.PATH_GET_ORDER_BATCH) + NetUtil.buildQuery(params, null) + "&_sign="
							+ NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
					Logger.e(TAG, "get device order_batch request");
					String data = NetUtil.decodeResponse(NetUtil.httpGet(url));
					Logger.e(TAG, "get device order_batch data=" + data);
					if (data != null)
					{
						JSONObject jo = new JSONObject(data);
						String codeStr = jo.getString("code");
						if (!"200".equals(codeStr))
						{
							// One message is built and its code chosen: 2012 goes to the success
							// toast, 5024 to the order-record dialog, and anything else to the
							// error toast. Only that last case calls promptLogin.
							Message msg = handler.obtainMessage();
							if ("2012".equals(codeStr))//如果是已经支付成功
							{
								msg.what = MSG_SHOW_TOAST;
							}else if("5024".equals(codeStr)){
								msg.what = MSG_SHOW_DIALOG;
							}else{
								msg.what = MSG_PAY_ERROR;
							}
							msg.obj = JsonUtils.getString("msg", jo, "");
							handler.sendMessage(msg);
							
							// 仅在普通支付错误时处理登录状态
							if (!"2012".equals(codeStr) && !"5024".equals(codeStr))
							{
								UserInfo.promptLogin(BasePaymentActivity.this, codeStr);
							}
							return;
						}
						
						orderId = JsonUtils.getString("data", jo, "");
						String cash_pay = JsonUtils.getString("cash_pay", jo);
						String gmoney = JsonUtils.getString("gmoney", jo);
						String gid = JsonUtils.getString("gid", jo);
						String rid = JsonUtils.getString("rid", jo);
						String pid = JsonUtils.getString("pid", jo);
						if (!TextUtils.isEmpty(orderId))
						{
							JSONObject enJson = new JSONObject();
							enJson.put("rid", rid);
							enJson.put("gid", gid);
							enJson.put("cash_pay", cash_pay);
							enJson.put("gmoney", gmoney);
							Logger.e(TAG, "pay ext=" + enJson.toString());
							String ext = Base64.encodeToString(enJson.toString().getBytes(), Base64.DEFAULT);
							ZenviTraSDKCommon.doSet(ApiConfig.getCurrentTermId(), "1");
							// Uses the server-returned pid: pid d1 with package p9 gives d1_p9.
							String productId = pid + "_" + product.id;
							Logger.e(TAG, "充值id: product_id=" + productId);

							ZenviTraSDKCommon.getInstance().doPay(BasePaymentActivity.this,
									orderId,
									productId,
									product.name,
									"",
									ApiConfig.getCurrentTermId(),
									UserInfo.getSavedAccount(getApplicationContext()),
									ApiConfig.getCurrentTermNick(),
									"lg",
									cash_pay,
									ext,
									payResultListener);
							handler.sendEmptyMessage(MSG_PAY_START);
							return;
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				handler.sendEmptyMessage(MSG_PAY_ERROR);
			}
		}).start();
	}
	
	/**
	 * Pays a given amount for the ids in pId without a product. The package is sent as "-1",
	 * costNum is forwarded unchanged as price, and devTypeId goes out as new_dev_type.
	 */
	public void payWithPid(final Rule rule, final String costNum, final String pId)
	{
		Logger.e(TAG, "pay old");

		if (!NetUtil.isNetworkAvailable(getApplicationContext()))
		{
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		
		ApiConfig.initZenviTraSdk(getApplicationContext());
		progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
		
		// The stat is keyed with "-1" because no product id exists on this path.
		StatReporter.getInstance().enqueue("req_order", "-1");
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					resetPayState();

					Map<String, String> params = new HashMap<String, String>();
					params.put("token", ApiConfig.getCurrentTermToken());
					params.put("uid", ApiConfig.getCurrentTermId());
					params.put("pid", pId);
					params.put("price", costNum);
					params.put("package", "-1");
					params.put("_ts", String.valueOf(System.currentTimeMillis()));
					if (rule != null) {
						params.put("gid", rule.gid);
						params.put("rid", rule.rid);
					}
					params.put("new_dev_type", devTypeId);
					params.put("spid", ApiConfig.getChannelId(getApplicationContext()));
					
					orderId = null;
					
					String url = ApiConfig.buildApiUrl(ApiConfig.PATH_GET_ORDER) + NetUtil.buildQuery(params, null) + "&_sign="
							+ NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
					Logger.e(TAG, "get device order request");
					String data = NetUtil.decodeResponse(NetUtil.httpGet(url));
					Logger.e(TAG, "get order data=" + data);
					if (data != null)
					{
						JSONObject jo = new JSONObject(data);
						String codeStr = jo.getString("code");
						if (!"200".equals(codeStr))
						{
							if ("2012".equals(codeStr))//如果是已经支付成功
							{
								Message msg = handler.obtainMessage();
								msg.what = MSG_SHOW_TOAST;
								msg.obj = JsonUtils.getString("msg", jo, "");
								handler.sendMessage(msg);
								return;
							}
							Message msg = handler.obtainMessage();
							msg.what = MSG_PAY_ERROR;
							msg.obj = JsonUtils.getString("msg", jo, "");
							handler.sendMessage(msg);
							
							UserInfo.promptLogin(BasePaymentActivity.this, codeStr);
							return;
						}
						
						orderId = JsonUtils.getString("data", jo, "");
						String cash_pay = JsonUtils.getString("cash_pay", jo);
						String gmoney = JsonUtils.getString("gmoney", jo);
						String gid = JsonUtils.getString("gid", jo);
						String rid = JsonUtils.getString("rid", jo);
						if (!TextUtils.isEmpty(orderId))
						{
							JSONObject enJson = new JSONObject();
							enJson.put("rid", rid);
							enJson.put("gid", gid);
							enJson.put("cash_pay", cash_pay);
							enJson.put("gmoney", gmoney);
							Logger.e(TAG, "pay ext=" + enJson.toString());
							String ext = Base64.encodeToString(enJson.toString().getBytes(), Base64.DEFAULT);
							ZenviTraSDKCommon.doSet(ApiConfig.getCurrentTermId(), "1");
							// The product id is pId plus the suffix _-1, so d1 becomes d1_-1.
							String productId = pId + "_-1";
							Logger.e(TAG, "充值id: product_id=" + productId);

							ZenviTraSDKCommon.getInstance().doPay(BasePaymentActivity.this,
									orderId,
									productId,
									"云手机升级",
									"",
									ApiConfig.getCurrentTermId(),
									UserInfo.getSavedAccount(getApplicationContext()),
									ApiConfig.getCurrentTermNick(),
									"lg",
									cash_pay,
									ext,
									payResultListener);
							handler.sendEmptyMessage(MSG_PAY_START);
							return;
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				handler.sendEmptyMessage(MSG_PAY_ERROR);
			}
		}).start();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The dialog may still be open while an order thread runs, so it is dismissed here as the
		// window is torn down.
		DialogUtils.dismissDialog(progressDialog);
	}
	
	/**
	 * Each field except gameId is reset to null before it is read. Any failure is printed, and
	 * fields read up to that point keep their values.
	 */
	private void readIntentExtras()
	{
		try
		{
			Intent intent = getIntent();

			deviceType = null;
			if (intent.hasExtra(KEY_DEVICE_TYPE))
			{
				deviceType = intent.getStringExtra(KEY_DEVICE_TYPE);
				Logger.e(TAG, "initData  deviceType=" + deviceType);
			}

			subjectDevType = null;
			if (intent.hasExtra(KEY_SUBJECT_DEV_TYPE)) {
				subjectDevType = intent.getStringExtra(KEY_SUBJECT_DEV_TYPE);
				// gameId is read only when a subject type is present.
				gameId = intent.getStringExtra(KEY_GAME_ID);
				Logger.e(TAG,
						"initData  subjectDevType=" + subjectDevType + ",gameId=" + gameId);
			}
			
			devTypeId = null;
			if (intent.hasExtra(KEY_DEV_TYPE_ID))
			{
				devTypeId = intent.getStringExtra(KEY_DEV_TYPE_ID);
				Logger.e(TAG, "initData devTypeId=" + devTypeId);
			}

			deviceIdList = null;
			if (intent.hasExtra(KEY_DEVICE_ID_LIST))
			{
				// Unchecked cast of the Serializable extra written by putPayExtras.
				deviceIdList = (ArrayList<String>) intent.getSerializableExtra(KEY_DEVICE_ID_LIST);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks the server to allocate a device for the package. The id is delivered through
	 * buyDeviceId, not the return value, which carries the server message for a non-200 code and
	 * null otherwise, including after an exception, which also clears buyDeviceId.
	 */
	private String requestBuyDeviceId(String packageId)
	{
		String errorMsg = null;
		try {
			Map<String, String> params = new HashMap<>();
			params.put("token", ApiConfig.getCurrentTermToken());
			params.put("uid", ApiConfig.getCurrentTermId());
			params.put("type", deviceType);
			params.put("_ts", String.valueOf(System.currentTimeMillis()));
			params.put("pid", packageId);
			if (!TextUtils.isEmpty(subjectDevType)) {
				// Here the subject type is sent as dev_type, whereas the batch order sends it as
				// game_type.
				params.put("dev_type", subjectDevType);
				params.put("gameid", gameId);
			}
			params.put("spid", ApiConfig.getChannelId(getApplicationContext()));
			String url = ApiConfig.buildApiUrl(ApiConfig.PATH_BUY_EQUIPMENT) + NetUtil.buildQuery(params, null)
					+ "&_sign=" + NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
			Logger.e(TAG, "get equipment id request");
			String data = NetUtil.decodeResponse(NetUtil.httpGet(url));
			Logger.e(TAG, "get equipment id data=" + data);
			if (data != null)
			{
				JSONObject jo = new JSONObject(data);

				String codeStr = JsonUtils.getString("code", jo);
				if ("200".equals(codeStr))
				{
					buyDeviceId = JsonUtils.getString("data", jo, "");
					Logger.e(TAG, "购买分配到的id:" + buyDeviceId);
				}
				else
				{
					Logger.e(TAG, "请求分配设备id失败");

					errorMsg = JsonUtils.getString("msg", jo, "");

					UserInfo.promptLogin(BasePaymentActivity.this, codeStr);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			buyDeviceId = null;
		}

		return errorMsg;
	}

	/**
	 * SDK callbacks. Each one queues a pay_order stat, 1 for success and 0 otherwise, before
	 * posting to the handler and calling the subclass hook.
	 */
	private ZenviTraSDKCommon.UserPayResultListener payResultListener = new ZenviTraSDKCommon.UserPayResultListener()
	{
		@Override
		public void onPayFailed()
		{
			// Failure and cancel clear the order state, while success keeps orderId and
			// buyDeviceId.
			resetPayState();
			StatReporter.getInstance().enqueue("pay_order", "0");
			
			if (handler != null)
			{
				handler.sendEmptyMessage(MSG_PAY_FAILED);
			}

			onPayFailed2();
		}

		@Override
		public void onPayCancel()
		{
			resetPayState();
			StatReporter.getInstance().enqueue("pay_order", "0");
			
			if (handler != null)
			{
				handler.sendEmptyMessage(MSG_PAY_CANCEL);
			}
			
			onPayCancelled();
		}

		@Override
		public void onPaySuccess()
		{
			Logger.e(TAG, "onPaySuccess 支持成功");
			StatReporter.getInstance().enqueue("pay_order", "1");
			
			if (handler != null)
			{
				// Makes the handler set RESULT_PAY_SUCCESS and finish the activity.
				handler.sendEmptyMessage(RESULT_PAY_SUCCESS);
			}

			onPaySuccess2();
		}
	};

	/**
	 * 重置支付状态
	 */
	private void resetPayState()
	{
		// Called at the start of each order thread and on SDK failure or cancel.
		buyDeviceId = null;
		orderId = null;
	}
}
