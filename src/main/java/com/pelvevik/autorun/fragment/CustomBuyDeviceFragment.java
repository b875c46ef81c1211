/*
 * Builds a two-step purchase screen: the user picks one value for each terminal feature, the
 * picked values are matched against device types from the server, and the packages of the matched
 * type are shown in a grid to choose from. loadData fetches features, device types and per-type
 * package lists on a background task, then posts a message that handleMessage turns into the
 * feature list or an empty or failure view. Each feature click in FeatureAdapter calls back into
 * the fragment, which reruns matchDevice, refills the type summary, swaps the list in
 * PackageAdapter and drops any earlier package choice. A host activity that implements
 * PackageSelectListener is notified after each change and can read the result through
 * getSelectedPackage and getSelectedDeviceType.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.adapter.DevicePackageAdapter;
import com.pelvevik.autorun.model.FeatureConfig;
import com.pelvevik.autorun.model.FeatureOption;
import com.pelvevik.autorun.model.Product;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自定义购买设备
 * 
 */
public class CustomBuyDeviceFragment extends Fragment implements MessageCallback {

	/***********************************************************************************************************************/
	/*************************************************** 静态变量 ***********************************************************/
	/***********************************************************************************************************************/
	private static final String TAG = CustomBuyDeviceFragment.class.getSimpleName();
	/**
	 * What code posted once all three data sets have been parsed; handleMessage branches on it and
	 * on STATE_FAILED.
	 */
	private static final int MSG_DATA_LOADED = 0x01;	// 数据集加载完成
	private final int STATE_LOADED = 1, STATE_FAILED = 2;
	
	/***********************************************************************************************************************/
	/*************************************************** 公共变量 ***********************************************************/
	/***********************************************************************************************************************/
	private Activity activity = null;
	/**
	 * Opened by loadData when a request starts; handleMessage dismisses it for each message it
	 * handles while the activity is still running.
	 */
	private AlertDialog loadingDialog = null;
	/**
	 * Created once data has loaded; kept so the no-match dialog can clear the last clicked
	 * feature.
	 */
	private FeatureAdapter featureAdapter = null;
	/**
	 * Created on the first successful match; later matches only replace its list.
	 */
	private PackageAdapter packageAdapter = null;
	
	/**
	 * 套餐选中监听器
	 */
	public interface PackageSelectListener {
		/**
		 * onAttach picks this up only through an instanceof check, so a host that does not
		 * implement it gets no callbacks.
		 */
		void setLoading(boolean isLoading);
		void onPackageSelected();
	}
	
	/***********************************************************************************************************************/
	/*************************************************** 传入参数 ***********************************************************/
	/***********************************************************************************************************************/
	private String deviceType;

	/***********************************************************************************************************************/
	/*************************************************** View变量 ***********************************************************/
	/***********************************************************************************************************************/
	private View rootView, rootLayout, deviceTypeLayout, curPriceLayout, gridViewTitleLayout;
	private CommonLoadAnimView loadView;
	private ListView deviceTypeList;
	private TextView typeNameView, resolutionView, feature1View, feature2View, feature3View, curPriceView, oldPriceView;
	private GridView packageGridView;

	/**
	 * Built around this fragment as its MessageCallback; the loader task posts its results here
	 * and handleMessage receives them.
	 */
	private Handler handler = new MessageHandler(this);
	private PackageSelectListener listener = null;

	/***********************************************************************************************************************/
	/*************************************************** 业务数据 ***********************************************************/
	/***********************************************************************************************************************/
	private List<FeatureOption> termConfigs = new ArrayList<>();	// 终端属性配置列表
	/**
	 * One entry per device type, each holding the feature key and value pairs that matchDevice
	 * compares against the chosen options.
	 */
	private List<FeatureConfig> deviceTypes = new ArrayList<>();	// 设备类型组合列表
	/**
	 * Package lists keyed by the key names of the response's package object; onFeatureSelected
	 * looks up the matched type's id here, so a type with no key gets a null list and an empty
	 * grid.
	 */
	private Map<String,List<Product>> packageMap = new HashMap<>();	// 套餐数据集
	/**
	 * The list currently bound to the grid, or null when no type matches; grid clicks index into
	 * it by position.
	 */
	private List<Product> packages;									// 套餐列表
	private Product selectedPackage;								// 选中的套餐
	private FeatureConfig selectedDeviceType;						// 选中的设备类型
	/**
	 * Set by matchDevice: true once every feature has a value, even if no type then matches; it
	 * decides whether the no-match dialog appears.
	 */
	private boolean allSelected = false;
	
	/**
	 * 创建参数
	 */
	public static Bundle createArguments(String deviceType)
	{
		Bundle args = new Bundle();
		// This key must match the one readArguments looks up.
		args.putString("device_type",deviceType);
		
		return args;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		this.activity = activity;
		
		if(activity instanceof PackageSelectListener)
		{
			// Optional: without this cast succeeding, listener stays null and every notification
			// is skipped.
			this.listener = (PackageSelectListener) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.rootView = inflater.inflate(R.layout.fragment_custom_buy_device_layout, container, false);
		
		// readArguments must run before loadData because the request sends deviceType, and
		// initViews must run first too because the failure path in handleMessage uses loadView.
		readArguments();
		initViews();
		loadData();
		return rootView;
	}
	
	/**
	 * 加载数据
	 */
	private void loadData()
	{
		// Cleared on the calling thread before the background task refills them, so a retry does
		// not append to old data; packageMap is not cleared here, and its entries are overwritten
		// key by key.
		this.selectedPackage = null;
		this.deviceTypes.clear();
		this.termConfigs.clear();
		
		// With no network the load fails at once: STATE_FAILED shows the fail view with its retry
		// button, and no progress dialog is opened.
		if (!NetUtil.isNetworkAvailable(this.activity.getApplicationContext()))
		{
			Toast.makeText(this.activity.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			
			handler.sendEmptyMessage(STATE_FAILED);
			return;
		}

		this.loadingDialog = DialogUtils.showProgressDialog(this.activity, R.string.please_wait);
		
		ApiClient.runInBackground(new Runnable()
		{	
			@Override
			public void run()
			{
				if (listener != null) {
					listener.setLoading(false);
				}

				try
				{
					// The timestamp makes each request's parameter set, and so its signature,
					// differ from the last.
					Map<String,String> params = new HashMap<String,String>();
					params.put("token", ApiConfig.getCurrentTermToken());
					params.put("_ts", String.valueOf(System.currentTimeMillis()));
					params.put("type", deviceType);
					params.put("ver", ApiConfig.APP_VERSION);
					params.put("spid", ApiConfig.getChannelId(activity.getApplicationContext()));
					
					String apiUrl = ApiConfig.buildApiUrl(ApiConfig.PATH_GET_ALL_PACKAGE_V3);
					
					// Signed before _sign is added, so the signature covers the five request
					// parameters but not itself; ENCRYPT_KEY and "#" are passed through to
					// NetUtil.signParams.
					String sign = NetUtil.signParams(params,ApiConfig.ENCRYPT_KEY,"#");
					params.put("_sign",sign);
					
					// Blocking call run off the UI thread; a null result skips parsing and falls
					// through to the STATE_FAILED at the end.
					String data = ApiClient.postForm(apiUrl, params);
					
					Logger.log(TAG,"get data data=" + data);
					
					if(data != null)
					{
						JSONObject json = new JSONObject(data);
						String code = json.getString("code");
						
						// Only the string "200" counts as success; any other code posts
						// STATE_FAILED carrying the server's msg text and passes the code on to
						// UserInfo.promptLogin.
						if("200".equals(code))
						{							
							// 获取属性列表
							JSONObject dataJson = json.getJSONObject("data");
							
							if(dataJson != null)
							{
								// 加载包列表
								JSONObject packageJson = dataJson.getJSONObject("package");
								// Each key of the package object becomes a map key whose array is
								// parsed into that key's package list.
								Iterator<String> iter = packageJson.keys();

								Logger.log(TAG, "names=" + packageJson.names());
								while (iter != null && iter.hasNext())
								{
									String key = iter.next();
									JSONArray childArray = JsonUtils.getJSONArray(key, packageJson);
									List<Product> childList = new ArrayList<Product>();
									
									for (int index = 0; childArray != null && index < childArray.length(); index++)
									{
										JSONObject object = childArray.optJSONObject(index);
										// Entries Product.fromJson cannot build are skipped; each
										// kept one gets its name copied from utime, which is also
										// the text the grid shows, and is marked hidden.
										Product data1 = Product.fromJson(TAG, object);
										
										if (data1 != null)
										{
											data1.name = data1.utime;
											data1.setHidden(true);
											childList.add(data1);
										}
									}

									packageMap.put(key, childList);
								}
								
								// 加载设备类型
								JSONArray devTypeArray = JsonUtils.getJSONArray("devtype", dataJson);
								
								for(int index = 0; devTypeArray != null && index < devTypeArray.length(); index++)
								{
									JSONObject object = devTypeArray.optJSONObject(index);
									FeatureConfig data1 = new FeatureConfig(true);
									data1.id = JsonUtils.getString("id", object);
									data1.name = JsonUtils.getString("name", object);
									// t_cfg maps feature keys to values, and each pair becomes one
									// FeatureEntry; when t_cfg is absent, features keeps whatever
									// the FeatureConfig constructor set.
									JSONObject configJson = JsonUtils.getJSONObject("t_cfg", object);
									
									if(configJson != null)
									{
										List<FeatureConfig.FeatureEntry> entrList = new ArrayList<>();
										Iterator<String> iter1 = configJson.keys();
										
										while(iter1 != null && iter1.hasNext())
										{
											String key = iter1.next();
											String value = configJson.getString(key);
											entrList.add(new FeatureConfig.FeatureEntry(key,value));
										}
										
										data1.features = entrList;
									}
									
									deviceTypes.add(data1);
								}
								
								// 加载属性列表
								JSONArray termArray = JsonUtils.getJSONArray("term_cfg", dataJson);
								
								for(int index = 0; termArray != null && index < termArray.length(); index++)
								{
									// The cast throws for a non-object entry, and the outer catch
									// turns that into STATE_FAILED; entries FeatureOption.fromJson
									// rejects are dropped.
									JSONObject object = (JSONObject) termArray.opt(index);
									FeatureOption config = FeatureOption.fromJson(object);
									
									if(config != null)
									{
										termConfigs.add(config);
									}
								}
							}

							// Posted after all three collections have been filled; handleMessage
							// still checks that none of them is empty.
							Message message = handler.obtainMessage();
							message.what = MSG_DATA_LOADED;
							handler.sendMessage(message);
						}
						else
						{
							Message message = handler.obtainMessage();
							message.what = STATE_FAILED;
							message.obj = JsonUtils.getString("msg", json);
							handler.sendMessage(message);
							
							UserInfo.promptLogin(activity, code);
						}
						
						// Returning here keeps a handled response from also posting the generic
						// failure below.
						return;
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				// Reached on a null response or on any exception while building the request or
				// parsing the reply.
				handler.sendEmptyMessage(STATE_FAILED);
			}
		});
	}
	
	/**
	 * 读取传入参数
	 */
	private void readArguments()
	{
		try
		{
			// getArguments returns null when no arguments were set; the resulting exception is
			// caught and deviceType stays null.
			Bundle args = getArguments();
			this.deviceType = null;
			
			if(args.containsKey("device_type"))
			{
				this.deviceType = args.getString("device_type");
				
				Logger.log(TAG,"initData  deviceType=" + this.deviceType);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 初始化View
	 */
	private void initViews()
	{
		try
		{
			rootLayout = rootView.findViewById(R.id.rootLay);
			rootLayout.setFocusable(true);
			rootLayout.setFocusableInTouchMode(true);
			rootLayout.requestFocus();
			
	    	loadView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
			// Retry hides the fail view and reruns the whole load, which first clears the
			// collected data.
			loadView.setRetryListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					loadView.hideFailView();
					loadData();
				}
			});
			
			// Kept invisible until handleMessage shows its empty or fail state.
			loadView.setVisibility(View.INVISIBLE);
			
			deviceTypeList = (ListView) rootView.findViewById(R.id.listView);
			deviceTypeLayout = rootView.findViewById(R.id.deviceTypeLay);
			typeNameView = (TextView) rootView.findViewById(R.id.typeName);
			resolutionView = (TextView) rootView.findViewById(R.id.resolution);
			feature1View = (TextView) rootView.findViewById(R.id.feature1);
			feature2View = (TextView) rootView.findViewById(R.id.feature2);
			feature3View = (TextView) rootView.findViewById(R.id.feature3);
			curPriceLayout = rootView.findViewById(R.id.curPriceLay);
			curPriceView = (TextView) rootView.findViewById(R.id.curPriceView);
			oldPriceView = (TextView) rootView.findViewById(R.id.oldPriceView);
			gridViewTitleLayout = rootView.findViewById(R.id.gridViewTitle);
			packageGridView = (GridView) rootView.findViewById(R.id.gridView);
			packageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					try
					{
						// The position indexes packages, the list last handed to the adapter; with
						// no matched type the list is null and clicks do nothing.
						if (packages != null) {
							Product data = packages.get(position);

							if (!data.isAvailable()) {
								// Only one package stays checked: the previous one is unchecked
								// before the clicked one is marked, then the grid and price row
								// are redrawn and the host is notified.
								if (selectedPackage != null)
									selectedPackage.checked = false;

								selectedPackage = data;
								selectedPackage.checked = true;

								if (packageAdapter != null)
									packageAdapter.notifyDataSetChanged();

								updatePriceView();

								if (listener != null) {
									listener.onPackageSelected();
								}
							} else {
								Toast.makeText(getActivity(), R.string.sell_out, Toast.LENGTH_SHORT).show();
							}
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 匹配设备类型
	 * @return 匹配成功的设备类型
	 */
	private FeatureConfig matchDevice()
	{
		try
		{
			// Reset first so every early return leaves it false.
			allSelected = false;

			// Example: with four options of which three have values, the loop returns null at the
			// first unselected one and allSelected stays false, so no dialog follows.
			for (int index = 0; index < termConfigs.size(); index++)
			{
				FeatureOption option = termConfigs.get(index);

				if (!option.isSelected())
				{
					Logger.log(TAG,"属性未全选择，无法匹配到设备");
					return null;
				}
			}

			allSelected = true;

			// The first device type, in the server's devtype order, whose matchesAllOptions
			// accepts the current selections wins; with all options chosen and none matching, null
			// comes back with allSelected true.
			for(int index = 0; index < deviceTypes.size(); index++)
			{
				FeatureConfig featureConfig = deviceTypes.get(index);

				if(featureConfig.matchesAllOptions(termConfigs))
				{
					Logger.log(TAG, "匹配到相同的设备");
					return featureConfig;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 更新价格视图
	 */
	private void updatePriceView()
	{
		try
		{
			// Without a selected package both price views are hidden.
			if (this.selectedPackage != null) {
				this.curPriceLayout.setVisibility(View.VISIBLE);
				this.curPriceView.setText(DevicePackageAdapter.formatPrice(this.selectedPackage.getPrice(), false));

				// The old price is shown struck through only when getCutPrice is above zero; zero
				// or less hides it. Both prices go through DevicePackageAdapter.formatPrice, the
				// old one with true as its second argument.
				if (this.selectedPackage.getCutPrice() > 0) {
					this.oldPriceView.setVisibility(View.VISIBLE);
					this.oldPriceView.setText(getString(R.string.old_price) + DevicePackageAdapter.formatPrice(this.selectedPackage.getCutPrice(), true));
					this.oldPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					this.oldPriceView.setVisibility(View.INVISIBLE);
				}
			} else {
				this.curPriceLayout.setVisibility(View.INVISIBLE);
				this.oldPriceView.setVisibility(View.INVISIBLE);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 安装属性列表
	 */
	private void setupDeviceTypeList()
	{
		try
		{
			// The adapter holds the same termConfigs list, so selections made through it are
			// exactly what matchDevice reads.
			this.featureAdapter = new FeatureAdapter(activity.getApplicationContext(),termConfigs);
			this.featureAdapter.setFeatureSelectListener(new FeatureAdapter.FeatureSelectListener() {
				@Override
				public void onFeatureSelected(FeatureOption term) {
					// Runs after every feature click, so the match, summary, package list and
					// price are recomputed on each change.
					FeatureConfig device = matchDevice();
					selectedDeviceType = device;

					if (device != null) {
						deviceTypeLayout.setVisibility(View.VISIBLE);
						gridViewTitleLayout.setVisibility(View.VISIBLE);
						typeNameView.setText(device.name);

						for (int index = 0; index < termConfigs.size(); index++) {
							FeatureOption option = termConfigs.get(index);

							// Option ids "1" to "4" decide which summary view receives the
							// selected value; options with any other id are not shown in the
							// summary.
							if ("4".equals(option.id)) {
								resolutionView.setText(option.getSelectedValue());
							} else if ("1".equals(option.id)) {
								feature1View.setText(getString(R.string.feature_memory_prefix, option.getSelectedValue()));
							} else if ("2".equals(option.id)) {
								feature2View.setText(getString(R.string.feature_cpu_prefix, option.getSelectedValue()));
							} else if ("3".equals(option.id)) {
								feature3View.setText(getString(R.string.feature_storage_prefix, option.getSelectedValue()));
							}
						}

						// A new match always drops the earlier package choice, since each package
						// list belongs to one device type, and the price row is hidden again.
						if (selectedPackage != null) {
							selectedPackage.checked = false;
							selectedPackage = null;
						}

						updatePriceView();

						// Null when the server sent no package key for this type id;
						// PackageAdapter then reports zero items.
						packages = packageMap.get(device.id);

						// The first match creates and binds the adapter; later matches replace its
						// list in place and redraw.
						if (packageAdapter == null) {
							packageAdapter = new PackageAdapter(activity.getApplicationContext(), packages);
							packageGridView.setAdapter(packageAdapter);
						} else {
							packageAdapter.packages = packages;
							packageAdapter.notifyDataSetChanged();
						}
					} else {
						Logger.log(TAG, "match fail");
						deviceTypeLayout.setVisibility(View.GONE);
						gridViewTitleLayout.setVisibility(View.GONE);

						if (selectedPackage != null) {
							selectedPackage.checked = false;
							selectedPackage = null;
						}

						updatePriceView();

						// Clearing the list empties the grid and makes later grid clicks do
						// nothing until a type matches again.
						packages = null;

						if (packageAdapter != null) {
							packageAdapter.packages = packages;
							packageAdapter.notifyDataSetChanged();
						}

						// The dialog appears only when every option has a value yet nothing
						// matched; it cannot be cancelled by touch or back, only through its
						// button, which clears the last clicked feature's value.
						if (allSelected) {
							AlertDialog dialog = DialogUtils.showTipDialog(activity, R.string.tips, R.string.no_matched_device, new DialogUtils.DialogClickListener() {
								@Override
								public void onClick(View view, AlertDialog dialog) {
									DialogUtils.dismissDialog(dialog);

									if (featureAdapter != null) {
										featureAdapter.resetSelection();
									}
								}
							});

							dialog.setCanceledOnTouchOutside(false);
							dialog.setCancelable(false);
						}
					}

					// The host is notified on both outcomes, so after each feature click it can
					// reread getSelectedPackage and getSelectedDeviceType, which may now be null.
					if (listener != null) {
						listener.onPackageSelected();
					}
				}
			});

			deviceTypeList.setAdapter(this.featureAdapter);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public Product getSelectedPackage() {
		// Null until a grid package is clicked, and set back to null by every feature click.
		return selectedPackage;
	}
	
	public FeatureConfig getSelectedDeviceType() {
		// Result of the last matchDevice run; null while options are incomplete or when nothing
		// matches.
		return selectedDeviceType;
	}

	@Override
	public void handleMessage(Message msg)
	{
		try
		{
		    // If the activity has finished nothing is done, not even dismissing the loading
		    // dialog.
		    if(NetUtil.isActivityFinished(activity))
		    	return;

		    DialogUtils.dismissDialog(this.loadingDialog);
			
			switch(msg.what)
			{
				case MSG_DATA_LOADED:
					// If any of the three data sets is empty, the empty state is shown instead of
					// the feature list, since matching and package lookup need all three.
					if(termConfigs == null || termConfigs.size() <= 0 || deviceTypes == null || deviceTypes.size() <= 0 || packageMap == null || packageMap.size() <= 0)
					{
						this.loadView.showDefaultEmpty();
					}
					else
					{
						setupDeviceTypeList();
					}
					
					break;
				case STATE_FAILED:
					this.loadView.showFailView();
					
					Object object = msg.obj;
					
					// A non-empty server message is shown as is; an empty or missing one, as with
					// no network or an exception, falls back to load_data_fail.
					if(object != null && object instanceof String)
					{
						String msgText = (String)object;
		            	
						if(TextUtils.isEmpty(msgText))
		            		Toast.makeText(this.activity.getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT).show();
		            	else
		            		Toast.makeText(this.activity.getApplicationContext(), msgText, Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(this.activity.getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT).show();
					}
					
					break;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 套餐适配器
	 */
	static class PackageAdapter extends BaseAdapter
	{
		private final String TAG = PackageAdapter.class.getSimpleName();
		private LayoutInflater inflater = null;
		/**
		 * Also replaced directly by the fragment, which then calls notifyDataSetChanged; null
		 * means an empty grid.
		 */
		private List<Product> packages = null;
		private Context context;

		public PackageAdapter(Context ct,List<Product> datas)
		{
			this.context = ct;
			this.inflater = LayoutInflater.from(this.context);
			this.packages = datas;
		}
		
		@Override
		public int getCount()
		{
			return this.packages == null ? 0 : this.packages.size();
		} 

		@Override
		public Object getItem(int position)
		{
			return this.packages.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			try
			{
				PackageViewHolder holder = null;
				
				// A recycled view is reused only when its tag holds a holder; otherwise a fresh
				// item is inflated and tagged.
				if (view == null || view.getTag() == null)
				{
					if(this.inflater == null)
						this.inflater = LayoutInflater.from(this.context);
					
					view = this.inflater.inflate(R.layout.grid_item_custom_device_package, parent, false);
					holder = new PackageViewHolder(view);
					view.setTag(holder);
				}
				else
				{
					holder = (PackageViewHolder) view.getTag();
				}

				bindView(view,holder,position);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			return view;
		}

		private void bindView(View view,PackageViewHolder holder,int position)
		{
			try
			{	
				Product data = this.packages.get(position);
				
				if (data != null)
				{
					// The label is utime; the checked flag drives both the selected state and the
					// check image, and the tag text shows only when isTagged is true.
					holder.nameView.setText(data.utime);
				
					if(data.checked)
					{
						holder.nameView.setSelected(true);
						holder.selectView.setVisibility(View.VISIBLE);
						holder.selectView.setImageResource(R.drawable.list_item_custom_device_feature_selected_img);
					}
					else
					{
						holder.nameView.setSelected(false);
						holder.selectView.setVisibility(View.INVISIBLE);
					}

					if (data.isTagged()) {
						holder.tagView.setVisibility(View.VISIBLE);
						holder.tagView.setText(data.tagText);
					} else {
						holder.tagView.setVisibility(View.INVISIBLE);
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		static class PackageViewHolder
		{
			View itemLayout;
			TextView nameView,tagView;
			ImageView selectView;
			
			PackageViewHolder(View view)
			{
				this.itemLayout = view.findViewById(R.id.itemLay);
				this.nameView = (TextView) view.findViewById(R.id.nameView);
				this.tagView = (TextView) view.findViewById(R.id.tagView);
				this.selectView = (ImageView) view.findViewById(R.id.selectView);
			}
		}
	}

	/**
	 * 属性适配器
	 */
	static class FeatureAdapter extends BaseAdapter
	{
		private final String TAG = FeatureAdapter.class.getSimpleName();
		private LayoutInflater inflater = null;
		private Context context = null;
		private List<FeatureOption> terms = null;
		/**
		 * The option clicked last in either column; resetSelection clears only this option's
		 * value, not the others.
		 */
		private FeatureOption selectedTerm = null;
		private FeatureSelectListener listener = null;

		public FeatureAdapter(Context ct,List<FeatureOption> datas)
		{
			this.context = ct;
			this.terms = datas;
			this.inflater = LayoutInflater.from(this.context);
		}

		public interface FeatureSelectListener
		{
			void onFeatureSelected(FeatureOption term);
		}

		public void resetSelection()
		{
			// With no click yet this does nothing.
			if(this.selectedTerm != null)
			{
				this.selectedTerm.clearSelected();
				this.notifyDataSetChanged();
			}
		}

		public void setFeatureSelectListener(FeatureSelectListener listener)
		{
			this.listener = listener;
		}
		
		@Override
		public int getCount()
		{
			return this.terms == null ? 0 : this.terms.size();
		} 

		@Override
		public Object getItem(int position)
		{
			return this.terms.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			try
			{
				FeatureViewHolder holder = null;
				
				if(this.inflater == null)
					this.inflater = LayoutInflater.from(this.context);
				
				if (view == null || view.getTag() == null)
				{
					view = this.inflater.inflate(R.layout.list_item_custom_device_feature, parent, false);
					holder = new FeatureViewHolder(view);
					view.setTag(holder);
				}
				else
				{
					holder = (FeatureViewHolder) view.getTag();
				}
				
				bindView(view,holder,position);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			return view;
		}

		private void bindView(View view,FeatureViewHolder holder,int position)
		{
			try
			{
				FeatureOption term = this.terms.get(position);

				// Each row shows the option name plus a colon and at most the first two cfgInfo
				// values, one per child layout; any further values are not shown.
				holder.nameView.setText(String.format("%s:", term.name));

				if(term.cfgInfo != null && term.cfgInfo.size() > 0)
				{
					String desc1 = term.cfgInfo.get(0);
					
					holder.descView1.setText(desc1);
					// The value is stored as the layout's tag and read back by the click handler
					// as the value to select; a missing value leaves an empty tag and blank text.
					holder.childLayout1.setTag(desc1);

					if(term.isValueSelected(desc1))
					{
						holder.childLayout1.setSelected(true);
						holder.selectView1.setVisibility(View.VISIBLE);
						holder.selectView1.setImageResource(R.drawable.list_item_custom_device_feature_selected_img);
					}
					else
					{
						holder.childLayout1.setSelected(false);
						holder.selectView1.setVisibility(View.INVISIBLE);
					}
				}
				else
				{
					holder.descView1.setText("");
					holder.childLayout1.setTag("");
					holder.childLayout1.setSelected(false);
					holder.selectView1.setVisibility(View.INVISIBLE);
				}

				if(term.cfgInfo != null && term.cfgInfo.size() > 1)
				{
					String desc2 = term.cfgInfo.get(1);
					
					holder.descView2.setText(desc2);
					holder.childLayout2.setTag(desc2);
					
					if(term.isValueSelected(desc2))
					{
						holder.childLayout2.setSelected(true);
						holder.selectView2.setVisibility(View.VISIBLE);
						holder.selectView2.setImageResource(R.drawable.list_item_custom_device_feature_selected_img);
					}
					else
					{
						holder.childLayout2.setSelected(false);
						holder.selectView2.setVisibility(View.INVISIBLE);
					}
				}
				else
				{
					holder.descView2.setText("");
					holder.childLayout2.setTag("");
					holder.childLayout2.setSelected(false);
					holder.selectView2.setVisibility(View.INVISIBLE);
				}

				// Listeners are set again on every bind, so a recycled row acts on the option now
				// at its position. On a click the value is stored, the option remembered, all rows
				// redrawn so the mark moves to the new value, and then the fragment is notified.
				holder.childLayout1.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							term.setSelectedValue((String) v.getTag());
							selectedTerm = term;

							notifyDataSetChanged();

							if (listener != null) {
								listener.onFeatureSelected(term);
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				});
				
				holder.childLayout2.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							term.setSelectedValue((String) v.getTag());
							selectedTerm = term;

							notifyDataSetChanged();

							if (listener != null) {
								listener.onFeatureSelected(term);
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		static class FeatureViewHolder
		{
			TextView nameView,descView1,descView2;
			ImageView selectView1,selectView2;
			View childLayout1,childLayout2;

			/**
			 * Looks up the row's views once per inflated row so rebinding a recycled row needs no
			 * further searches.
			 */
			private FeatureViewHolder(View view)
			{
				this.nameView = (TextView) view.findViewById(R.id.nameView);
				this.childLayout1 = view.findViewById(R.id.childLay1);
				this.descView1 = (TextView) view.findViewById(R.id.desView1);
				this.selectView1 = (ImageView) view.findViewById(R.id.selectView1);
				this.childLayout2 = view.findViewById(R.id.childLay2);
				this.descView2 = (TextView) view.findViewById(R.id.desView2);
				this.selectView2 = (ImageView) view.findViewById(R.id.selectView2);
			}
		}
	}
}
