/*
 * Shows one order's details and lets the user pay or cancel it while it is still waiting for
 * payment. onCreate builds the handler, reads the order id and list position from the intent,
 * binds the views and calls loadOrderDetail. Each network call runs on its own thread and reports
 * back only through handler messages, so all view changes happen on the main thread in
 * handleMessage. A successful load stores the parsed order in orderInfo, which bindOrderData,
 * updateStatus and the click handlers read afterwards. A payment success callback, a successful
 * cancel and the countdown reaching zero each trigger a reload, so the screen follows the server's
 * state.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.MyOrderAdapter;
import com.pelvevik.autorun.adapter.OrderTermAdapter;
import com.pelvevik.autorun.fragment.MyCenterFragment;
import com.pelvevik.autorun.model.OrderDetail;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.zenvitra.sdk.main.ZenviTraSDKCommon;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import models.LabelHolder;
import models.OrderDetailCancelEvent;

import org.json.JSONObject;

/**
 * 我的订单 - 账单号明细
 */
public class MyOrderDetailInfoActivity extends BaseSwipeBackActivity implements View.OnClickListener {

	// 启动时传递订单标号，点击是第几条
	private static final String EXTRA_ORDER_ID   = "order_id";
	/**
	 * Keys shared by start() and readIntent(); the sender and the reader must use the same
	 * constants or the extras are not found.
	 */
	private static final String EXTRA_CLICK_POSITION = "click_position";
	
	private static final String TAG = MyOrderDetailInfoActivity.class.getSimpleName();
	
	/**
	 * Created in initHandler on the main thread, so its messages are handled there; worker threads
	 * post to it, so it must exist before loadOrderDetail starts the first thread.
	 */
	private Handler handler;
	// 跳转携带获取的信息
	private String orderId;
	/**
	 * Zero-based position in the caller's list; bindOrderData shows it plus one.
	 */
	private int clickPosition;
	
	/** 头部 */
	private View headBack;
	private TextView headTitle;
	private TextView headButton;
	
	/** 联系我们 */
	private View contactView;
	
	// 第几个账单
	private TextView indexView;
	// 倒计时
	private TextView countDownView;
	// 订单号
	private TextView orderIdView;
	// 订单时间
	private TextView orderDateView;
	
	// 购买期限
	private ListView listView;
	// 订单总价
	private TextView totalPriceView;
	// 点券支付
	private TextView realPriceView;
	// 代金券优惠
	private TextView minusView;
	// 订单状态
	private TextView stateView;
	// 取消交易 继续支付
	private View cancelPayButton;
	private TextView payButton;
	
	private CommonLoadAnimView loadView;
	
	/** 网络请求常量 */
	private final int MSG_LOAD_SUCCESS = 1;
	private final int MSG_LOAD_FAIL = 2;
	// 检查可以支付
	private final int MSG_PAY_START = 101;
	private final int MSG_PAY_FAIL = 102;
	// 支付成功 - 同步数据
	private final int MSG_PAY_SUCCESS = 103;
	// 取消成功
	private final int MSG_CANCEL_SUCCESS = 104;
	// 取消失败
	private final int MSG_CANCEL_FAIL = 105;
	
	/** 全局变量 */
	private volatile boolean loadingData = false;
	/**
	 * Written by the loader thread and read on the main thread after MSG_LOAD_SUCCESS. It is null
	 * until a load succeeds, and a parse that returns null overwrites an earlier order with null,
	 * so every reader checks for null.
	 */
	private OrderDetail orderInfo = null;
	/**
	 * Replaced by a new adapter on every bind, so a reload rebuilds the term list from the fresh
	 * order.
	 */
	private OrderTermAdapter adapter = null;
	// 倒计时
	private CountDownTimer countDownTimer = null;
	// 加载等待
	private AlertDialog loadingDialog = null;
	// 是否支付成功
	private boolean paySucceeded = false;
	
	/**
	 * 取消订单
	 */
	private void cancelOrder(final OrderDetail order) {
		// When offline the method returns before any dialog is shown, so nothing is left open for
		// the handler to close.
		if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.no_network,
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Kept in the field so the handler can close it when MSG_CANCEL_SUCCESS or MSG_CANCEL_FAIL
		// arrives.
		loadingDialog = DialogUtils.showProgressDialog(this,
				R.string.please_wait);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Only code "200" counts as success. Any other code sends the server's "msg"
					// text to the handler and passes the code to UserInfo.promptLogin. A null
					// body or a parse error falls through to a MSG_CANCEL_FAIL with no text.
					String data = ApiClient.cancelOrder(order.orderId);
					Logger.e(TAG, "cancel order data=" + data);

					if (data != null) {
						JSONObject object = new JSONObject(data);
						String code = object.getString("code");
						if ("200".equals(code)) {
							handler.sendEmptyMessage(MSG_CANCEL_SUCCESS);
							return;
						} else {
							Message msg = handler.obtainMessage();
							msg.what = MSG_CANCEL_FAIL;
							msg.obj = JsonUtils.getString("msg",
									object);
							handler.sendMessage(msg);

							UserInfo.promptLogin(MyOrderDetailInfoActivity.this,
									code);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Each branch above returns after sending its own message, so this line is only
				// reached in the fall-through case and one message is sent per call.
				handler.sendEmptyMessage(MSG_CANCEL_FAIL);

			}
		}).start();
	}

	/**
	 * 点券支付
	 */
	private void payOrder(final OrderDetail order) {
		if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.no_network,
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Runs on the main thread before the worker thread below calls into the payment SDK.
		ApiConfig.initZenviTraSdk(getApplicationContext());
		
		loadingDialog = DialogUtils.showProgressDialog(this,
				R.string.please_wait);
		
		// 检查订单能否支付
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Payment proceeds only for code "200" with a data object holding cash_pay,
					// product_id, package_name and ext. A missing key makes getString throw, which
					// ends in MSG_PAY_FAIL with no text.
					String data = ApiClient.checkCanPay(order.orderId);
					Logger.e(TAG, "check can pay data=" + data);

					if (data != null) {
						JSONObject object = new JSONObject(data);
						String code = object.getString("code");
						if ("200".equals(code)) {
							JSONObject jsonObject = object
									.getJSONObject("data");
							String cashPay = jsonObject
									.getString("cash_pay");
							String productId = jsonObject
									.getString("product_id");
							String packageName = jsonObject
									.getString("package_name");
							String ext = jsonObject.getString("ext");
							// VIP orders pass the payment URL from VipBasePaymentActivity as the
							// return address; other orders pass an empty string.
							String returnUrl = order.isVipOrder() ? 
									VipBasePaymentActivity
									.getPaymentUrl() : "";

							// 调用HuangYouSDK支付
							ZenviTraSDKCommon.doSet(
									ApiConfig.getCurrentTermId(), "1");

							// Called from the worker thread. Of the three listener callbacks, only
							// success acts, by posting MSG_PAY_SUCCESS; failure and cancel leave
							// the screen as MSG_PAY_START left it.
							ZenviTraSDKCommon.getInstance().doPay(
									MyOrderDetailInfoActivity.this,
									order.orderId, productId,
									packageName, returnUrl,
									ApiConfig
											.getCurrentTermId(),
									UserInfo
											.getSavedAccount(getApplicationContext()),
									ApiConfig
											.getCurrentTermNick(),
									"lg",
									cashPay,
									ext,
									new ZenviTraSDKCommon.UserPayResultListener() {
										@Override
										public void onPaySuccess() {
											Logger.e(TAG,
													"onPaySuccess 支持成功");

											// The listener may fire long after this thread ends,
											// so the handler is checked before use.
											if (handler != null) {
												handler.sendEmptyMessage(MSG_PAY_SUCCESS);
											}
										}

										@Override
										public void onPayFailed() {
										}

										@Override
										public void onPayCancel() {
										}
									});

							// Sent once doPay returns, so the wait dialog closes while the payment
							// flow continues in the SDK.
							handler.sendEmptyMessage(MSG_PAY_START);
							return;
						} else {
							Message msg = handler.obtainMessage();
							msg.what = MSG_PAY_FAIL;
							msg.obj = JsonUtils.getString("msg",
									object);
							handler.sendMessage(msg);

							// Receives every non-200 code; whether a login prompt appears is
							// decided inside promptLogin.
							UserInfo.promptLogin(MyOrderDetailInfoActivity.this,
									code);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Covers a null body and any exception, such as a missing JSON key; the
				// request_fail text is shown.
				handler.sendEmptyMessage(MSG_PAY_FAIL);
			}
		}).start();
	}

	/**
	 * 倒计时
	 */
	private void startCountDown(OrderDetail order) {
		// A reload rebinds and restarts the countdown, so any running timer is stopped first to
		// keep two timers from writing to countDownView.
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		// Remaining time in milliseconds. The countdown shows only for a waiting order with time
		// left; for example, 90000 gives about 90 one-second ticks, each formatted by
		// MyOrderAdapter.formatCountDown.
		long millis = order.getRemainTime();
		// 显示倒计时
		if (millis > 0 && order.isWaitingPay()) {
			countDownView.setVisibility(View.VISIBLE);

			// Created on the main thread from bindOrderData, so onTick and onFinish also run there
			// and may touch views.
			countDownTimer = new CountDownTimer(millis, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					countDownView.setText(MyOrderAdapter.formatCountDown(millisUntilFinished));
				}

				@Override
				public void onFinish() {
					// updateStatus runs first with the cached order so the buttons change at once,
					// before the reload brings the server's state.
					countDownView.setVisibility(View.INVISIBLE);
					// 刷新界面
					updateStatus(orderInfo);

					// 重新加载订单
					loadOrderDetail();
				}

			}.start();
		} else {
			countDownView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 获取订单明细信息
	 */
	private void loadOrderDetail() {
		// Retry, pay success, cancel success and countdown end can all ask for a reload; while one
		// load is running, later calls are dropped.
		if (loadingData) {
			Logger.e(TAG, "has a running Thread loading");
			return;
		}

		// Set on the main thread before the thread starts, so a second call made right away
		// already sees the load as running.
		loadingData = true;

		// 显示等待的动画效果
		showLoading();

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					loadingData = true;
					Map<String, String> params = new HashMap<String, String>();
					params.put("token", ApiConfig.getCurrentTermToken());
					params.put("id", orderId);
					params.put("_ts", String.valueOf(System.currentTimeMillis()));

					// The query carries token, id and a _ts timestamp. _sign is computed by
					// NetUtil.signParams over the same params with ENCRYPT_KEY and "#", so it must
					// be built from the same map after _ts is set.
					String url = ApiConfig
							.buildApiUrl(ApiConfig.PATH_GET_ORDER_DETAIL)
							+ NetUtil.buildQuery(params, null)
							+ "&_sign="
							+ NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY,
									"#");

					// The raw HTTP body goes through NetUtil.decodeResponse before it is parsed as
					// JSON.
					String data = NetUtil.decodeResponse(NetUtil.httpGet(url));
					Logger.e(TAG, "get order detail data=" + data);

					if (data != null) {
						JSONObject object = new JSONObject(data);
						String code = object.getString("code");
						// 获取订单状态正常才进行数据绑定
						if ("200".equals(code)) {
							JSONObject jsonObject = JsonUtils.getJSONObject("data",
									object);

							// If parse returns null, the code falls through to MSG_LOAD_FAIL after
							// the finally block.
							orderInfo = OrderDetail.parse(TAG, jsonObject, true);

							if (orderInfo != null) {
								handler.sendEmptyMessage(MSG_LOAD_SUCCESS);
								return;
							}
						} else {
							handler.sendEmptyMessage(MSG_LOAD_FAIL);

							UserInfo.promptLogin(MyOrderDetailInfoActivity.this, code);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// finally also runs on the early returns, so the flag is already false when
					// the handler gets the message and a reload started from the handler is not
					// blocked.
					loadingData = false;
				}
				// 所有其他的数据加载失败情况都进入到下面的代码中处理
				handler.sendEmptyMessage(MSG_LOAD_FAIL);
			}
		}).start();

	}

	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// Messages that arrive after the activity has finished are dropped, so a late
					// worker thread never touches the views of a closed screen.
					if (NetUtil.isActivityFinished(MyOrderDetailInfoActivity.this)) {
						return;
					}
					
					// Runs for every message type, pay and cancel results included, so the load
					// animation never stays up after a worker reports.
					hideLoading();
					
					switch (msg.what) {
					case MSG_LOAD_SUCCESS:

						hideLoading();
						// 数据绑定
						bindOrderData();
						break;
					case MSG_LOAD_FAIL:
						if (msg.obj == null) {
							Toast.makeText(getApplicationContext(),
									R.string.load_data_fail,
									Toast.LENGTH_SHORT).show();
						} else {
							String message = (String) msg.obj;
							Toast.makeText(getApplicationContext(), message,
									Toast.LENGTH_SHORT).show();
						}
						
						// The fail view offers the retry listener set in initViews, which calls
						// loadOrderDetail again.
						loadView.showFailView();
						break;
					// The ZenviTraSDK payment has been handed off at this point, so only the wait
					// dialog is closed. The result arrives later through onPaySuccess.
					case MSG_PAY_START:
						if (loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}
						break;
					case MSG_PAY_FAIL:
						if (loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}

						// obj is null after a network or parse failure; a server message that is
						// empty also falls back to request_fail.
						if (msg.obj == null) {
							Toast.makeText(getApplicationContext(),
									R.string.request_fail,
									Toast.LENGTH_SHORT).show();
						} else {
							String message = (String) msg.obj;
							if (TextUtils.isEmpty(message))
								Toast.makeText(getApplicationContext(),
										R.string.request_fail,
										Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(getApplicationContext(),
										message, Toast.LENGTH_SHORT)
										.show();
						}

						break;
					case MSG_PAY_SUCCESS:
						// Marks shared state for reload and posts LabelHolder to EventBus
						// subscribers before this screen reloads its own order.
						ApiConfig.pendingReload = true;

						paySucceeded = true;

						EventBus.getDefault().post(new LabelHolder());

						// 重新加载数据
						loadOrderDetail();
						break;
					case MSG_CANCEL_SUCCESS:
						if (loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}

						// Posted before the reload, so subscribers learn of the cancel even if the
						// reload then fails.
						EventBus.getDefault().post(new OrderDetailCancelEvent());

						loadOrderDetail();
						break;
					case MSG_CANCEL_FAIL:
						if (loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
						}

						// As with pay failures, a null or empty server message falls back to the
						// cancel_order_fail text.
						if (msg.obj == null) {
							Toast.makeText(getApplicationContext(),
									R.string.cancel_order_fail,
									Toast.LENGTH_SHORT).show();
						} else {
							String message = (String) msg.obj;
							if (TextUtils.isEmpty(message))
								Toast.makeText(getApplicationContext(),
										R.string.cancel_order_fail,
										Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(getApplicationContext(),
										message, Toast.LENGTH_SHORT)
										.show();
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

	/**
	 * 从intent中读取参数
	 */
	private void readIntent() {
		try {
			Intent intent = getIntent();

			// 读取账单号
			if (intent.hasExtra(EXTRA_ORDER_ID)) {
				orderId = intent.getStringExtra(EXTRA_ORDER_ID);
			}
			Logger.e(TAG, "orderId=" + orderId);

			// 读取是第几个账单
			if (intent.hasExtra(EXTRA_CLICK_POSITION)) {
				clickPosition = intent.getIntExtra(EXTRA_CLICK_POSITION, 0);
			}
			Logger.e(TAG, "clickPosition=" + clickPosition);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化头部
	 */
	private void initHeader() {
		try {
			headTitle = (TextView) findViewById(R.id.head_title);
			headBack = findViewById(R.id.head_back);
			headButton = (TextView) findViewById(R.id.head_button);

			headTitle.setText(R.string.order_detail);
			// Only the title and back button are used here; the right-hand button is kept in the
			// layout but hidden.
			headButton.setVisibility(View.INVISIBLE);

			headBack.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化界面控件
	 */
	private void initViews() {
		try {
			// 头部
			initHeader();

			contactView = findViewById(R.id.contact);

			indexView = (TextView) findViewById(R.id.idView);
			countDownView = (TextView) findViewById(R.id.countDownView);
			orderIdView = (TextView) findViewById(R.id.orderId);
			orderDateView = (TextView) findViewById(R.id.orderDate);

			listView = (ListView) findViewById(R.id.listView);
			totalPriceView = (TextView) findViewById(R.id.totalPrice);
			realPriceView = (TextView) findViewById(R.id.realPrice);
			minusView = (TextView) findViewById(R.id.minusView);
			stateView = (TextView) findViewById(R.id.state);
			cancelPayButton = findViewById(R.id.cancelPay);
			payButton = (TextView) findViewById(R.id.pay);
			
			loadView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
			// Retry goes through the same loadingData guard as every other reload.
			loadView.setRetryListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					loadOrderDetail();
				}
			});

			// 注册点击事件
			contactView.setOnClickListener(this);
			cancelPayButton.setOnClickListener(this);
			payButton.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 刷新状态
	 */
	private void updateStatus(final OrderDetail order) {
		// There are three states. A waiting order whose isNotExpired() is false is shown the same way as
		// a timed-out order, with the pay button disabled and cancel hidden.
		if (order == null) {
			return;
		}
		try {
			// Paid is checked first, so a paid order is shown as paid whatever its expiry.
			if (order.isPaid()) {
				stateView.setText(R.string.order_state_succ);

				payButton.setText(R.string.order_pay_succ);
				payButton
						.setBackgroundResource(R.drawable.listview_all_devicelist_pay_button_bg_unable);
				payButton.setEnabled(false);

				cancelPayButton.setVisibility(View.GONE);
			} else if (order.isWaitingPay()
					&& order.isNotExpired()) {
				stateView.setText(R.string.order_state_paying);

				payButton.setText(R.string.order_continue_pay);
				payButton
						.setBackgroundResource(R.drawable.listview_all_devicelist_pay_button_bg_enable);
				payButton.setEnabled(true);

				cancelPayButton.setVisibility(View.VISIBLE);
			} else {
				stateView.setText(R.string.order_state_fail);

				payButton.setText(R.string.order_pay_time_out);
				payButton
						.setBackgroundResource(R.drawable.listview_all_devicelist_pay_button_bg_unable);
				payButton.setEnabled(false);

				cancelPayButton.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 页面跳转启动
	 */
	public static void start(Activity activity, OrderDetail order,
			int clickPosition) {
		// A null activity or order starts nothing.
		if (activity == null || order == null) {
			return;
		}

		Intent intent = new Intent(activity, MyOrderDetailInfoActivity.class);
		// 订单id、点击的是第几个
		intent.putExtra(EXTRA_ORDER_ID, order.orderId);
		// Only the id and position travel in the intent; the detail screen fetches the full order
		// itself.
		intent.putExtra(EXTRA_CLICK_POSITION, clickPosition);

		activity.startActivity(intent);
	}

	/** 获取详细信息时的加载层的显示与隐藏 */
	private void showLoading() {
		// Both helpers check for null because loadView is unset if initViews threw before reaching
		// it.
		if (loadView != null) {
			loadView.showLoading();
		}
	}
	
	private void hideLoading() {
		if (loadView != null) {
			loadView.stopLoading();
		}
	}

	/**
	 * 数据绑定
	 */
	private void bindOrderData() {
		// The index is padded to two digits: position 0 gives "01", 8 gives "09", 9 gives "10",
		// and it is then put into the order_index format string.
		try {
			// 1~9 前面补位0
			String index = clickPosition >= 9 ?  String.valueOf(clickPosition + 1) 
					: "0" + (clickPosition + 1);
			
			String indexContent = String.format(getString(R.string.order_index), index);
			
			indexView.setText(indexContent);
			orderIdView.setText(orderInfo.orderId);
			orderDateView.setText(orderInfo.orderDate);

			adapter = new OrderTermAdapter(getApplicationContext(), orderInfo);

			listView.setAdapter(adapter);
			// Prices are server strings shown as they are, with only the currency sign added.
			totalPriceView.setText("￥" + orderInfo.totalPrice);

			realPriceView.setText("￥" + orderInfo.realPrice);
			
			// 显示代金券的优惠信息
			if (!"0".equals(orderInfo.voucherMoney) 
					&& !TextUtils.isEmpty(orderInfo.voucherMoney)) {
				// Reached for any non-empty value other than "0"; for example "5" is put into
				// voucher_minus_des, while "0" or an empty value clears the line.
				String minusDes = String.format(getString(R.string.voucher_minus_des), orderInfo.voucherMoney);
				minusView.setText(minusDes);
			} else {
				minusView.setText("");
			}

			// Both calls read the same freshly loaded orderInfo; the countdown decides visibility
			// and updateStatus sets the state text and buttons.
			startCountDown(orderInfo);
			updateStatus(orderInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		try {
			// Pay and cancel repeat updateStatus's waiting-and-not-expired check, so a click
			// before any load (orderInfo null) or on an order that is no longer payable does
			// nothing.
			switch (v.getId()) {
			case R.id.head_back:
				finish();
				break;
			case R.id.contact:
				// The contact view delegates to MyCenterFragment.onQqServiceClick.
				MyCenterFragment.onQqServiceClick(this);
				break;
			case R.id.cancelPay:
				if (orderInfo != null && orderInfo.isWaitingPay()
						&& orderInfo.isNotExpired()) {

					cancelOrder(orderInfo);
				}
				break;
			case R.id.pay:
				if (orderInfo != null && orderInfo.isWaitingPay()
						&& orderInfo.isNotExpired()) {

					payOrder(orderInfo);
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

		// The order matters: the handler must exist before any worker posts, and the views must be
		// bound before loadOrderDetail so showLoading finds loadView.
		setContentView(R.layout.activity_order_detail);

		initHandler();

		// 获取intent中的参数
		readIntent();

		// 初始化界面控件
		initViews();

		// 获取详细信息
		loadOrderDetail();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Analytics session tracking, paired with MobclickAgent.onPause below.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancelling stops onFinish from running updateStatus and loadOrderDetail after the screen
		// is destroyed.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
	}
}
