/*
 * Shows VIP packages fetched from the server, lets the user pick one and pay for it, or open the
 * score exchange screen instead. loadVipPackages fetches on a worker thread into loadedPackages,
 * then posts a message. handleMessage, reached through MessageHandler, copies that list into the
 * adapter-backed packageList on the handler's thread and updates the load view. The row click
 * listener keeps a single selectedPackage, which the pay button passes to requestVipOrder. A
 * result code of 103 from score exchange closes this screen with a success result.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.VipPackageAdapter;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.Product2;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipPaymenyActivity extends VipBasePaymentActivity implements MessageCallback, View.OnClickListener {

	public static final int REQUEST_CODE = 100;

	private final String TAG = VipPaymenyActivity.class.getSimpleName();

	private final int MSG_LOAD_SUCCESS = 1;
	private final int MSG_LOAD_FAIL = 2;
	private final int MSG_UPDATE = 1;

	private CommonLoadAnimView loadView;

	// 会员套餐所需控件
	private View topEmptyView;
	private ListView listView;
	private View payView;

	private View exchangeVipView;

	private VipPackageAdapter adapter;

	/**
	 * Backing list handed to the adapter. It is cleared and refilled in place, never replaced, so
	 * the adapter always sees the same list object.
	 */
	private List<Product2> packageList;

	private Product2 selectedPackage;
	/**
	 * Filled by the worker thread in loadVipPackages. handleMessage copies it into packageList, so
	 * the adapter's list only changes on the handler's thread.
	 */
	private List<Product2> loadedPackages;

	private AlertDialog loadingDialog = null;

	private Handler handler = new MessageHandler(this);

	private void loadVipPackages() {
		selectedPackage = null;
		// Without a network the fail message is still sent, so handleMessage shows the fail view
		// with its retry button when nothing has been loaded yet.
		if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessage(MSG_LOAD_FAIL);
			return;
		}

		// 显示加载 Dialog
		loadingDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String result = ApiClient.getVipPackage("vip");
					Logger.e(TAG, "get vip package data=" + result);

					if (result != null) {
						JSONObject json = new JSONObject(result);
						String code = JsonUtils.getString("code", json);
						// The server's code is read as a string and compared as text. Any other
						// code, including a missing one, takes the error branch.
						if ("200".equals(code)) {

							// 调用成功，解析返回数据
							JSONArray vips = JsonUtils.getJSONArray("data", json);

							selectedPackage = null;
							if (loadedPackages == null) {
								loadedPackages = new ArrayList<Product2>();
							} else {
								loadedPackages.clear();
							}
							// A missing data array leaves the list empty, which handleMessage
							// turns into the empty-data view. Entries for which Product2.fromJson
							// returns null are skipped.
							for (int i = 0; vips != null && i < vips.length(); i++) {
								JSONObject vip = (JSONObject) vips.opt(i);
								Product2 vip2 = Product2.fromJson(TAG, vip);
								if (vip2 != null) {
									loadedPackages.add(vip2);
								}
							}
							handler.sendEmptyMessage(MSG_UPDATE);
						} else {
							// 业务逻辑调用失败返回错误信息
							Message msg = handler.obtainMessage();
							msg.what = MSG_LOAD_FAIL;
							msg.obj = JsonUtils.getString("msg", json);
							handler.sendMessage(msg);

							// The failing code is also handed to UserInfo.promptLogin together
							// with this activity.
							UserInfo.promptLogin(VipPaymenyActivity.this, code);
						}
						// Returning here means the generic fail message below is sent only for a
						// null response or a thrown exception. Each load therefore posts exactly
						// one message.
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				handler.sendEmptyMessage(MSG_LOAD_FAIL);
			}
		}).start();
	}

	private void readIntent() {
		try {
			getIntent();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		try {
			topEmptyView = findViewById(R.id.topEmptyView);
			topEmptyView.setOnClickListener(this);
			exchangeVipView = findViewById(R.id.exchangeVip);
			exchangeVipView.setOnClickListener(this);

			// 初始化
			listView = (ListView) findViewById(R.id.listView);
			payView = findViewById(R.id.payView);
			payView.setOnClickListener(this);

			loadView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
			loadView.setVisibility(View.INVISIBLE);

			loadView.setRetryListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadView.hideFailView();
					loadVipPackages();
				}
			});

			packageList = new ArrayList<Product2>();
			adapter = new VipPackageAdapter(getApplicationContext(), packageList);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						// Only one package is marked at a time. The previous one is cleared before
						// the tapped one is set, and then the adapter redraws the rows.
						Product2 pkg = packageList.get(position);
						if (selectedPackage != null) {
							selectedPackage.selected = false;
						}
						selectedPackage = pkg;
						selectedPackage.selected = true;

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null activity is ignored. Otherwise the screen is started for a result under REQUEST_CODE.
	 */
	public static void start(Activity activity) {
		if (activity != null) {
			Intent intent = new Intent(activity, VipPaymenyActivity.class);
			activity.startActivityForResult(intent, REQUEST_CODE);
		}
	}

	private void showLoading() {
		if (loadView != null) {
			loadView.showLoadingWithBackground(false);
		}
	}

	private void stopLoadAnim() {
		if (loadView == null)
			return;

		loadView.stopLoading();
	}

	@Override
	public void setLoading(boolean loading) {
	}

	@Override
	public void onPaySucceeded() {
	}

	@Override
	public void onPayFailure() {
	}

	@Override
	public void onPayCancelled() {
	}

	public Product2 getSelectedPackage() {
		return selectedPackage;
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			// 判断跟当前页面是否还绑定
			if (NetUtil.isActivityFinished(this)) {
				DialogUtils.dismissDialog(loadingDialog);
				return;
			}

			DialogUtils.dismissDialog(loadingDialog);
			stopLoadAnim();

			switch (msg.what) {
			case MSG_LOAD_FAIL:
				// The fail view appears only when no packages are shown, so a failed retry keeps
				// an already loaded list visible. A String in obj is the server's own message;
				// otherwise a generic message is shown.
				if (packageList == null || packageList.size() == 0) {
					loadView.showFailView();
				}

				if (msg.obj != null && msg.obj instanceof String) {
					Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT).show();
				}
				break;
			case MSG_UPDATE:
				packageList.clear();
				if (loadedPackages != null) {
					packageList.addAll(loadedPackages);
				}

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				// An empty result, for example a data array with zero valid entries, shows the
				// empty-data view instead of a blank list.
				if (packageList.size() <= 0) {
					loadView.showDataEmpty();
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQUEST_CODE is also used to launch the score exchange screen. There, result code 103
		// means the exchange granted VIP, so this screen closes and reports success.
		switch (requestCode) {
		case REQUEST_CODE:
			switch (resultCode) {
			case 103: {
				Logger.e(TAG, "score exchange vip succ");
				setResult(RESULT_SUCCESS);
				finish();
			}
				break;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		try {
			if (v == payView) {
				// Paying needs a chosen package. Tapping the empty area at the top closes the
				// screen.
				if (selectedPackage == null) {
					Toast.makeText(getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
					return;
				}

				requestVipOrder(selectedPackage, null);
			} else if (v == topEmptyView) {
				finish();

			} else if (v == exchangeVipView) {
				ScoreExchangeActivity.startForVip(this, REQUEST_CODE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		y(false);

		setContentView(R.layout.activity_vip_payment);

		// 初始化控件
		initViews();

		// Views must exist before loading starts, because the handler's reply uses loadView,
		// packageList and the adapter.
		loadVipPackages();
	}
}
