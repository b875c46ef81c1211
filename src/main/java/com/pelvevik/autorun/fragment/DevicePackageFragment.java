/*
 * Shows the recharge packages a server offers for one device type, in a main list and, outside the
 * new-purchase flow, a second optional list, and keeps one package selected across both.
 * loadPackages checks the network, shows a progress dialog and runs a signed GET request on a
 * background thread. That thread fills commonPackages from the "com" array and ctrPackages from
 * "ctr", then posts a result code to messageHandler. On the main thread, handleMessage copies
 * those lists into the adapter-backed lists, sizes the ListViews and switches layouts. Arguments
 * built by newArguments must be read before initViews runs, because the purchase flag decides
 * whether the optional list is set up.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.adapter.DevicePackageAdapter;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.Product;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorun.view.PullToRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevicePackageFragment extends Fragment implements MessageCallback {
	private static final String logTag = DevicePackageFragment.class
			.getSimpleName();
	/**
	 * Bundle key for the purchase flag written by newArguments. When readArguments finds it false,
	 * initViews creates the optional list and loadPackages sends "repay".
	 */
	public static final String isNewBuyKey = "is_newbuy";
	// 用于测量行高的列表项数
	private static final int measuredRowCount = 1;
	private Activity activity;
	private View rootView;
	/**
	 * The one selection shared by both lists; its checked flag is set and the previous one's
	 * cleared. It is reset to null by every load, so getSelectedPackage returns null until the
	 * user clicks again.
	 */
	private Product selectedPackage;
	private View devicePackageLayout;
	private View optPackageLayout;
	private View rootLayout;
	private CommonLoadAnimView loadAnimView;
	private PullToRefreshView pullRefreshView;
	private DevicePackageAdapter devicePackageAdapter;
	private DevicePackageAdapter optPackageAdapter;
	/**
	 * devicePackages and optPackages back the adapters and are changed only in handleMessage.
	 * commonPackages and ctrPackages are filled on the worker thread and copied across afterwards.
	 */
	private List<Product> devicePackages;
	private List<Product> commonPackages;
	/**
	 * Stays null in the new-purchase flow, which makes handleMessage skip the optional list.
	 */
	private List<Product> optPackages;
	private List<Product> ctrPackages;
	private AlertDialog loadingDialog = null;
	private Handler messageHandler = new MessageHandler(this);
	private String deviceType;
	private String devTypeId;
	private boolean isNewBuy = false;
	private ListView devicePackageListView;
	private ListView optPackageListView;
	private PackageSelectListener listener = null;

	/**
	 * 充值包 选择回调
	 */
	public interface PackageSelectListener {
		// 选中
		public void onPackageSelected();

		// 设置加载中
		public void setLoading(boolean loading);
	}

	/**
	 * Each field is reset before its key is checked, so a missing key leaves null or false. With
	 * no arguments, the exception is caught after deviceType was nulled, and onCreateView then
	 * skips loading.
	 */
	private void readArguments() {
		try {
			Bundle bundle = getArguments();
			deviceType = null;
			if (bundle.containsKey("device_type")) {
				deviceType = bundle.getString("device_type");
				Logger.e(logTag, "initData  deviceType=" + deviceType);
			}
			devTypeId = null;
			if (bundle.containsKey("dev_type_id")) {
				devTypeId = bundle.getString("dev_type_id");
				Logger.e(logTag, "initData devTypeId=" + devTypeId);
			}
			isNewBuy = false;
			if (bundle.containsKey(isNewBuyKey)) {
				isNewBuy = bundle.getBoolean(isNewBuyKey, true);
				Logger.e(logTag, "initData isNewBuy=" + isNewBuy);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private boolean flag = false;

	/**
	 * Needs rootView and activity set and readArguments already run, since isNewBuy decides
	 * whether optPackages and its adapter exist.
	 */
	private void initViews() {
		try {
			rootLayout = rootView.findViewById(R.id.rootLay);
			// Makes the root focusable and gives it focus, so no child view holds initial focus.
			rootLayout.setFocusable(true);
			rootLayout.setFocusableInTouchMode(true);
			rootLayout.requestFocus();
			pullRefreshView = (PullToRefreshView) rootView
					.findViewById(R.id.pull_refresh_view);
			devicePackageLayout = rootView.findViewById(R.id.devPackageLay);
			devicePackageListView = (ListView) rootView
					.findViewById(R.id.listView);

			optPackageLayout = rootView.findViewById(R.id.optPackageLay);
			optPackageListView = (ListView) rootView
					.findViewById(R.id.optListView);

			loadAnimView = (CommonLoadAnimView) rootView
					.findViewById(R.id.common_loadview);
			loadAnimView.setRetryListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadAnimView.hideFailView();
					// 重新进行加载
					loadPackages();
				}
			});
			// Hidden until handleMessage shows the fail or empty state.
			loadAnimView.setVisibility(View.INVISIBLE);

			devicePackages = new ArrayList<Product>();
			devicePackageAdapter = new DevicePackageAdapter(
					activity.getApplicationContext(), devicePackages);
			devicePackageListView.setAdapter(devicePackageAdapter);
			devicePackageListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							try {
								Product selectedProduct = devicePackages
										.get(position);
								// Only a product whose isAvailable() returns false changes the
								// selection; clicking one that returns true does nothing.
								boolean toProxy = selectedProduct.isAvailable();
								if (toProxy)
									;
								else {
									// Unchecking the previous product keeps at most one product
									// checked across both lists. Both adapters are notified
									// because the old selection may sit in the other list.
									if (selectedPackage != null)
										selectedPackage.checked = false;
									selectedPackage = selectedProduct;
									selectedPackage.checked = true;
									if (devicePackageAdapter != null) {
										devicePackageAdapter
												.notifyDataSetChanged();
									}
									if (optPackageAdapter != null) {
										optPackageAdapter
												.notifyDataSetChanged();
									}
									if (listener != null) {
										listener.onPackageSelected();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

			if (!isNewBuy) {
				optPackages = new ArrayList<Product>();
				optPackageAdapter = new DevicePackageAdapter(
						activity.getApplicationContext(), optPackages);
				optPackageListView.setAdapter(optPackageAdapter);
				optPackageListView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								try {
									Product selectedProduct = optPackages
											.get(position);
									boolean toProxy = selectedProduct
											.isAvailable();
									if (toProxy)
										;
									else {
										if (selectedPackage != null)
											selectedPackage.checked = false;
										selectedPackage = selectedProduct;
										selectedPackage.checked = true;
										if (devicePackageAdapter != null) {
											devicePackageAdapter
													.notifyDataSetChanged();
										}
										if (optPackageAdapter != null) {
											optPackageAdapter
													.notifyDataSetChanged();
										}
										if (listener != null) {
											listener.onPackageSelected();
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
			}

			// Only pull-down is active, and it reruns loadPackages.
			pullRefreshView.setPullUpEnabled(false);
			pullRefreshView.setPullDownEnabled(true);
			pullRefreshView
					.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
						@Override
						public void onHeaderRefresh(PullToRefreshView view) {
							// 刷新首页
							try {
								loadAnimView.hideFailView();
								loadPackages();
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
	 * 用于创建所需参数
	 */
	public static Bundle newArguments(boolean isNewBuy, String deviceType,
			String dev_type_id, boolean removeUP) {
		Logger.e(logTag, "充值类型 isNewBuy=" + isNewBuy);
		Bundle bundle = new Bundle();
		bundle.putBoolean(isNewBuyKey, isNewBuy);
		bundle.putString("device_type", deviceType);
		bundle.putString("dev_type_id", dev_type_id);
		return bundle;
	}

	/**
	 * Every outcome ends in a message to messageHandler: 201 on failure, 202 when either list got
	 * products, 203 when both came back empty.
	 */
	private void loadPackages() {
		// 清空所选充值包
		selectedPackage = null;
		if (!NetUtil.isNetworkAvailable(activity.getApplicationContext())) {
			Toast.makeText(activity.getApplicationContext(),
					R.string.no_network, Toast.LENGTH_SHORT).show();
			// No text is attached, so handleMessage shows the generic load-failure toast.
			messageHandler.sendEmptyMessage(201);
			return;
		}
		// handleMessage dismisses this dialog for every result code.
		loadingDialog = DialogUtils.showProgressDialog(activity, R.string.please_wait);
		ApiClient.runInBackground(new Runnable() {
			@Override
			public void run() {
				// Runs on the background thread, before the request is sent.
				if (listener != null) {
					listener.setLoading(false);
				}
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("token", ApiConfig.getCurrentTermToken());
					params.put("type", deviceType);
					params.put("_ts", String.valueOf(System
							.currentTimeMillis()));
					// "pay" for a new purchase, "repay" otherwise.
					params.put("tyrecharge_type", isNewBuy ? "pay" : "repay");
					params.put("ver", ApiConfig.APP_VERSION);
					params.put("spid", ApiConfig.getChannelId(activity.getApplicationContext()));
					params.put("devtype", devTypeId);

					// "_sign" is appended after the query, so it is not among the params it is
					// computed from. The signature uses ENCRYPT_KEY and "#".
					String url = ApiConfig
							.buildApiUrl(ApiConfig.PATH_GET_ALL_PACKAGE)
							+ NetUtil.buildQuery(params, null)
							+ "&_sign="
							+ NetUtil.signParams(params,
									ApiConfig.ENCRYPT_KEY, "#");
					String response = NetUtil.httpGet(url);
					response = NetUtil.decodeResponse(response);
					Logger.e(logTag, "get package data=" + response);
					if (response != null) {
						JSONObject root = new JSONObject(response);
						// getString throws when "code" is missing; the catch then falls through to
						// the 201 at the end.
						String code = root.getString("code");
						if ("200".equals(code)) {
							JSONObject dataObj = root.getJSONObject("data");
							if (dataObj != null) {
								// 基础充值包数据
								selectedPackage = null;
								if (commonPackages == null) {
									commonPackages = new ArrayList<Product>();
								} else {
									commonPackages.clear();
								}
								// key值 充值包  分类

								JSONArray comJsonArray = dataObj
										.getJSONArray("com");
								if (comJsonArray != null) {
									JSONObject tmpJsonObj;
									Product pack;
									for (int i = 0; i < comJsonArray.length(); i++) {
										// Elements that Product.fromJson turns into null are
										// skipped, so the list can be shorter than the array.
										tmpJsonObj = (JSONObject) comJsonArray
												.opt(i);
										pack = Product.fromJson(logTag,
												tmpJsonObj);
										if (pack != null)
											commonPackages.add(pack);
									}
								}

								// 自定义数据
								if (ctrPackages == null) {
									ctrPackages = new ArrayList<Product>();
								} else {
									ctrPackages.clear();
								}
								JSONArray ctrJsonArray = JsonUtils.getJSONArray("ctr",
										dataObj);
								if (ctrJsonArray != null) {
									JSONObject tmpJsonObj;
									Product pack;
									for (int i = 0; i < ctrJsonArray.length(); i++) {
										tmpJsonObj = (JSONObject) ctrJsonArray
												.opt(i);
										pack = Product.fromJson(logTag,
												tmpJsonObj);
										if (pack != null)
											ctrPackages.add(pack);
									}
								}
							}

							Message msg;
							// One non-empty category is enough for 202. For example, "com" empty
							// and "ctr" with two items still counts as success.
							if ((commonPackages != null && commonPackages
									.size() > 0)
									|| (ctrPackages != null && ctrPackages
											.size() > 0)) {
								msg = messageHandler.obtainMessage();
								msg.what = 202;
								messageHandler.sendMessage(msg);
							} else {
								msg = messageHandler.obtainMessage();
								msg.what = 203;
								messageHandler.sendMessage(msg);
							}

							return;
						} else {
							// The server's "msg" travels as the toast text, and promptLogin
							// receives the failing code.
							Message message = messageHandler.obtainMessage();
							message.what = 201;
							message.obj = JsonUtils.getString("msg", root);
							messageHandler.sendMessage(message);
							UserInfo.promptLogin(activity, code);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached when the decoded response is null or any step above threw.
				messageHandler.sendEmptyMessage(201);
			}
		});
	}

	/**
	 * Keeps deviceType and reloads with the new id.
	 */
	public void refreshByDevTypeId(String dev_type_id) {
		this.devTypeId = dev_type_id;
		// 清空所选充值包
		selectedPackage = null;
		loadPackages();
	}

	public void refreshByType(String type, String dev_type_id) {
		this.deviceType = type;
		this.devTypeId = dev_type_id;
		// 清空所选充值包
		selectedPackage = null;
		loadPackages();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		if (activity instanceof PackageSelectListener) {
			listener = (PackageSelectListener) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_devicepackage_layout,
				container, false);
		readArguments();
		initViews();
		// Without both values nothing loads until refreshByType or refreshByDevTypeId supplies
		// them.
		if (!TextUtils.isEmpty(deviceType) && !TextUtils.isEmpty(devTypeId)) {
			loadPackages();
		}
		return rootView;
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			if (!NetUtil.isActivityFinished(activity)) {
				DialogUtils.dismissDialog(loadingDialog);
				switch (msg.what) {
				case 201: {
					// The fail view replaces the list only when nothing is shown yet, so a failed
					// refresh keeps the old packages visible.
					if (devicePackages == null || devicePackages.size() == 0) {
						loadAnimView.showFailView();
						devicePackageLayout.setVisibility(View.GONE);
					}
					pullRefreshView.resetHeaderView();
					Toast toast;
					// Picks the toast text: a non-empty server message is shown as is, while null,
					// a non-string or "" falls back to load_data_fail.
					if (msg.obj != null && msg.obj instanceof String) {
						String s = (String) msg.obj;
						if (TextUtils.isEmpty(s)) {

							toast = Toast.makeText(
									activity.getApplicationContext(),
									R.string.load_data_fail, Toast.LENGTH_SHORT);
						} else {
							toast = Toast.makeText(
									activity.getApplicationContext(), s,
									Toast.LENGTH_SHORT);
						}
					} else {
						toast = Toast.makeText(
								activity.getApplicationContext(),
								R.string.load_data_fail, Toast.LENGTH_SHORT);
					}

					toast.show();
				}
					break;
				case 202: {
					pullRefreshView.resetHeaderView();
					devicePackageLayout.setVisibility(View.VISIBLE);
					// Replaced on the main thread, where the adapter reads it.
					devicePackages.clear();
					loadAnimView.stopLoading();
					if (commonPackages != null) {
						devicePackages.addAll(commonPackages);
					}
					// The adapter holds this same list, so the count used for sizing is already
					// the new one before notifyDataSetChanged.
					adjustListViewHeight(devicePackageListView);
					if (devicePackageAdapter != null) {
						devicePackageAdapter.notifyDataSetChanged();
					}
					if (optPackages != null) {
						optPackages.clear();
						if (ctrPackages != null) {
							optPackages.addAll(ctrPackages);
						}
						adjustListViewHeight(optPackageListView);
						if (optPackageAdapter != null) {
							optPackageAdapter.notifyDataSetChanged();
						}
						// An empty optional category hides its section while the main list stays
						// visible.
						if (optPackages.size() > 0) {
							optPackageLayout.setVisibility(View.VISIBLE);
						} else {
							optPackageLayout.setVisibility(View.GONE);
						}
					}
				}
					break;
				case 203: {
					pullRefreshView.resetHeaderView();
					devicePackageLayout.setVisibility(View.GONE);
					optPackageLayout.setVisibility(View.GONE);
					loadAnimView.showDefaultEmpty();
				}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the list's height so all rows fit without scrolling inside it. For example, 3 rows
	 * measuring 60 px with 2 px dividers give 60*3 + 2*2 = 184; an empty adapter gives 0, as
	 * Math.max keeps the divider count at zero.
	 */
	public void adjustListViewHeight(ListView listView) {
		try {
			ListAdapter listAdapter = listView.getAdapter();
			if (listAdapter == null) {
				return;
			}
			int totalCount = listAdapter.getCount();
			Logger.e(logTag, "listAdapter.getCount(): " + totalCount);
			int viewHeight = 0;
			// Only the first row is measured (measuredRowCount is 1), and its height is used for every
			// row, so rows are assumed to be of equal height.
			for (int i = 0; i < totalCount && i < measuredRowCount; i++) {
				View itemView = listAdapter.getView(i, null, listView);
				itemView.measure(View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED));
				viewHeight = itemView.getMeasuredHeight();
			}
			viewHeight *= totalCount;
			ViewGroup.LayoutParams listviewParams = listView.getLayoutParams();
			Logger.e(logTag, "listView.getDividerHeight(): "
					+ listView.getDividerHeight());
			listviewParams.height = viewHeight
					+ (listView.getDividerHeight() * Math.max(totalCount - 1, 0));
			Logger.e(logTag, "初始化时listviewParams.height="
					+ listviewParams.height);
			listView.setLayoutParams(listviewParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获得所选充值套餐
	 */
	public Product getSelectedPackage() {
		// Null until a package is clicked after the latest load.
		return selectedPackage;
	}
}
