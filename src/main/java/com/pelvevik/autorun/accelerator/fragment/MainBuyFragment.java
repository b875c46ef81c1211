/*
 * Shows static and dynamic accelerator packages as two tabs behind a two-item menu, and sends the
 * chosen package to the payment screen. onCreateView builds the views and adapters first, then
 * starts loadPackages. loadPackages fetches and parses the package list on a background thread and
 * hands the result over through two source fields guarded by the fragment's lock. The handler then
 * reports back through handleMessage. Message 1 copies the sources into the lists the adapters
 * hold and resets the selection. Message 2 shows a failure toast and the failure view.
 */
package com.pelvevik.autorun.accelerator.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.accelerator.AcceleratorApi;
import com.pelvevik.autorun.accelerator.AcceleratorPaymentActivity;
import com.pelvevik.autorun.accelerator.adapter.PackageListAdapter;
import com.pelvevik.autorun.accelerator.model.AcceleratorPackage;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainBuyFragment extends Fragment implements MessageCallback {

	private final String logTag = MainBuyFragment.class.getSimpleName();

	/**
	 * Tab indexes are also menu indexes: menu item 0 shows the static tab and item 1 shows the
	 * dynamic tab.
	 */
	private final int dynamicTabIndex = 1;
	private final int tabCount = 2;
	private final int menuCount = 2;
	private final int staticTabIndex = 0;

	/**
	 * Tracks the visible tab, so tapping the menu item of the tab already shown only re-highlights
	 * that item.
	 */
	private int currentTab = staticTabIndex;

	private Activity activity;

	private View rootView;

	private View menuLayout;
	private TextView[] menuTexts;
	private View[] menuLines;

	private View staticLayout;
	private ListView staticListView;
	private TextView goStaticBuyView;

	private View dynamicLayout;
	private ListView dynamicListView;
	private TextView goDynamicBuyView;

	private AcceleratorPackage selectedStaticPackage;
	private AcceleratorPackage selectedDynamicPackage;

	/**
	 * The adapters hold staticPackages and dynamicPackages. The loader thread writes the two
	 * Source fields, and handleMessage copies them into those lists.
	 */
	private List<AcceleratorPackage> staticPackages; // 列表数据源
	private PackageListAdapter staticAdapter;
	private List<AcceleratorPackage> staticSource;
	private List<AcceleratorPackage> dynamicPackages;
	private PackageListAdapter dynamicAdapter;
	private List<AcceleratorPackage> dynamicSource;

	private CommonLoadAnimView loadAnimView;

	/**
	 * Built with this fragment as its MessageCallback. The loader posts what codes 1 and 2 to it.
	 */
	private Handler handler = new MessageHandler(this);

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_main_buy_layout, container, false);
		// initViews has to run before loadPackages, because handleMessage writes to the lists,
		// adapters and layouts that it creates.
		initViews();
		loadPackages();
		return rootView;
	}

	private void initDynamicView() {
		try {

			dynamicLayout = rootView.findViewById(R.id.dynamicLay);
			dynamicListView = (ListView) rootView.findViewById(R.id.dListView);
			goDynamicBuyView = (TextView) rootView.findViewById(R.id.goDynamicBuy);

			dynamicPackages = new ArrayList<AcceleratorPackage>();
			selectedDynamicPackage = null;
			dynamicAdapter = new PackageListAdapter(activity.getApplicationContext(), dynamicPackages);
			dynamicListView.setAdapter(dynamicAdapter);

			dynamicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
                public void onItemClick(AdapterView<?> arg0, View convertview, int position, long arg3) {
					try {
						// Moves the single selection. The old item's flag is cleared before the
						// new one is set, so at most one dynamic package is marked, and the
						// adapter redraws the highlight from these flags.
						AcceleratorPackage item = dynamicPackages.get(position);
						if (selectedDynamicPackage != null) {
							selectedDynamicPackage.selected = false;
						}
						selectedDynamicPackage = item;
						item.selected = true;

						if (dynamicAdapter != null) {
							dynamicAdapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});

			goDynamicBuyView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					if (selectedDynamicPackage == null) {
						Toast.makeText(activity, R.string.please_choice_package, Toast.LENGTH_SHORT).show();
						return;
					}

					// The third argument is 2 for a dynamic package. The static buy button passes
					// 1.
					AcceleratorPaymentActivity.start(activity, selectedDynamicPackage, 2);

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initMenu() {
		try {
			menuLayout = rootView.findViewById(R.id.menuLay);

			menuTexts = new TextView[menuCount];
			menuLines = new View[menuCount];

			menuTexts[0] = (TextView) rootView.findViewById(R.id.menu1Text);
			menuLines[0] = rootView.findViewById(R.id.menu1Line);

			menuTexts[1] = (TextView) rootView.findViewById(R.id.menu2Text);
			menuLines[1] = rootView.findViewById(R.id.menu2Line);

			for (int i = 0; i < menuCount; i++) {

				// The index stored as the tag tells the shared click listener which menu item was
				// tapped.
				menuTexts[i].setTag(i);
				menuTexts[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {

							int index = (Integer) v.getTag();
							// The menu highlight updates on every tap, even when the tab is
							// already showing.
							selectMenu(index);

							switch (index) {
							case 0:

								if (currentTab == staticTabIndex) {
									break;
								}

								currentTab = staticTabIndex;
								staticLayout.setVisibility(View.VISIBLE);
								dynamicLayout.setVisibility(View.INVISIBLE);

								break;

							case 1:
								if (dynamicTabIndex == currentTab) {
									break;
								}

								currentTab = dynamicTabIndex;
								dynamicLayout.setVisibility(View.VISIBLE);
								staticLayout.setVisibility(View.INVISIBLE);

								break;

							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void initStaticView() {
		try {

			staticLayout = rootView.findViewById(R.id.staticLay);
			staticListView = (ListView) rootView.findViewById(R.id.listView);
			goStaticBuyView = (TextView) rootView.findViewById(R.id.goStaticBuy);

			staticPackages = new ArrayList<AcceleratorPackage>();
			selectedStaticPackage = null;
			staticAdapter = new PackageListAdapter(activity.getApplicationContext(), staticPackages);
			staticListView.setAdapter(staticAdapter);

			staticListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
                public void onItemClick(AdapterView<?> arg0, View convertview, int position, long arg3) {
					try {
						// The same single-selection step as in the dynamic list, applied to static
						// packages.
						AcceleratorPackage item = staticPackages.get(position);
						if (selectedStaticPackage != null) {
							selectedStaticPackage.selected = false;
						}
						selectedStaticPackage = item;
						item.selected = true;

						if (staticAdapter != null) {
							staticAdapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});

			goStaticBuyView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					if (selectedStaticPackage == null) {
						Toast.makeText(activity, R.string.please_choice_package, Toast.LENGTH_SHORT).show();
						return;
					}

					AcceleratorPaymentActivity.start(activity, selectedStaticPackage, 1);

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void initViews() {
		try {
			// If any step throws, the error is printed and every step after it is skipped,
			// including finding the load view and setting its retry listener.
			initMenu();
			initStaticView();
			initDynamicView();

			loadAnimView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
			loadAnimView.setRetryListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Retry runs the same load.
					loadPackages();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Highlights the menu text at index and shows its underline, and clears all others. An index
	 * outside 0 to menuCount-1 clears every item.
	 */
	private void selectMenu(int index) {

		for (int i = 0; i < menuCount; i++) {
			if (i == index) {
				menuTexts[i].setSelected(true);
				menuLines[i].setVisibility(View.VISIBLE);
			} else {
				menuTexts[i].setSelected(false);
				menuLines[i].setVisibility(View.INVISIBLE);
			}
		}

	}

	private void showLoading() {
		if (loadAnimView != null) {
			loadAnimView.showLoading();
		}
	}

	private void hideLoading() {
		if (loadAnimView != null) {
			loadAnimView.stopLoading();
		}
	}

	/**
	 * 加载加速包
	 */
	private void loadPackages() {

		// With no network, the failure path runs at once. The user sees the no-network toast here
		// and then the generic load-failure toast from message 2, which carries no text.
		if (NetUtil.isNetworkAvailable(activity)) {
			showLoading();
			ApiClient.runInBackground(new Runnable() {
				@Override
                public void run() {
					try {

						String response = AcceleratorApi.fetchPackageList();
						Logger.debug(logTag, "vpn package data:" + response);
						if (!TextUtils.isEmpty(response)) {

							JSONObject responseJsonObject = new JSONObject(response);
							// A response with no code field throws here and ends in the generic
							// failure message below.
							String errorCode = responseJsonObject.getString("code");
							// Success means only the string code "200". Any other code sends
							// message 2 with the server's msg text and passes the code to
							// UserInfo.requireLogin.
							if ("200".equals(errorCode)) {

								JSONObject dataJsonObject = JsonUtils.getJSONObject("data", responseJsonObject);

								JSONArray staticPackageArray = JsonUtils.getJSONArray("jingtai", dataJsonObject);
								// Each load builds fresh lists, so a reload replaces packages
								// instead of appending them.
								List<AcceleratorPackage> staticList = new ArrayList<AcceleratorPackage>();
								List<AcceleratorPackage> dynamicList = new ArrayList<AcceleratorPackage>();

								// A missing array counts as empty, and entries that parse turns
								// into null are skipped. An entry that is not a JSON object throws
								// on the cast and fails the whole load.
								for (int i = 0; staticPackageArray != null && i < staticPackageArray.length(); i++) {
									JSONObject jsonObject = (JSONObject) staticPackageArray.opt(i);
									AcceleratorPackage accelerateItem = AcceleratorPackage.parse(logTag,
											jsonObject);
									if (accelerateItem != null) {
										staticList.add(accelerateItem);
									}
								}

								JSONArray dynamicPackageArray = JsonUtils.getJSONArray("dongtai", dataJsonObject);
								for (int i = 0; dynamicPackageArray != null && i < dynamicPackageArray.length(); i++) {
									JSONObject jsonObject = (JSONObject) dynamicPackageArray.opt(i);
									AcceleratorPackage accelerateItem = AcceleratorPackage.parse(logTag,
											jsonObject);
									if (accelerateItem != null) {
										dynamicList.add(accelerateItem);
									}
								}

								// The lists are published under the fragment's lock, and
								// handleMessage reads them under the same lock, so the handler
								// sees the finished lists.
								synchronized (MainBuyFragment.this) {
									staticSource = staticList;
									dynamicSource = dynamicList;
								}
								handler.sendEmptyMessage(1);
							} else {

								Message message = handler.obtainMessage();
								message.what = 2;
								message.obj = JsonUtils.getString("msg", responseJsonObject);
								handler.sendMessage(message);

								UserInfo.requireLogin(activity, errorCode);

							}

							// The success branch and the server-error branch both return here
							// after sending their message. Only an empty response or a thrown
							// exception falls through to the generic failure.
							return;
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(2);

				}
			});
		} else {
			Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();

			handler.sendEmptyMessage(2);
		}

	}

	@Override
	public void handleMessage(Message msg) {
		try {

			// Returns without touching any view when NetUtil reports that the activity has
			// finished.
			if (NetUtil.isActivityFinished(activity)) {
				return;
			}

			// Loading stops for both messages, before the empty or failure view is chosen.
			hideLoading();

			switch (msg.what) {

			case 1:

				List<AcceleratorPackage> staticList;
				List<AcceleratorPackage> dynamicList;
				synchronized (this) {
					staticList = staticSource;
					dynamicList = dynamicSource;
				}
				// Selections are cleared because the items are replaced. Items from parse start
				// with selected false.
				selectedStaticPackage = null;
				selectedDynamicPackage = null;
				if (staticPackages != null) {
					staticPackages.clear();

					if (staticList != null) {
						staticPackages.addAll(staticList);
					}
				}

				// A reload always goes back to the static tab, whichever tab was showing before.
				selectMenu(staticTabIndex);
				currentTab = staticTabIndex;
				staticLayout.setVisibility(View.VISIBLE);
				dynamicLayout.setVisibility(View.INVISIBLE);

				staticAdapter.notifyDataSetChanged();

				if (dynamicPackages != null) {
					dynamicPackages.clear();

					if (dynamicList != null) {
						dynamicPackages.addAll(dynamicList);
					}
				}

				dynamicAdapter.notifyDataSetChanged();

				// The empty view shows only when both lists are empty.
				if (staticPackages.size() <= 0 && dynamicPackages.size() <= 0) {
					loadAnimView.showDataEmpty();
				}

				break;
			case 2:

				Object obj = msg.obj;
				Toast toast = null;
				// The server's msg string is shown when it is present. The no-network path and
				// exceptions send no obj, so they get the generic text.
				if (obj != null && obj instanceof String) {
					toast = Toast.makeText(activity, obj.toString(), Toast.LENGTH_SHORT);
				} else {
					toast = Toast.makeText(activity, R.string.load_data_fail, Toast.LENGTH_SHORT);
				}
				toast.show();

				loadAnimView.showFailView();

				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		Logger.debug(logTag, "hidden =" + hidden);
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Logger.debug(logTag, "onDestroy");

	}

}
