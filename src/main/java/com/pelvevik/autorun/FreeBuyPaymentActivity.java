/*
 * Runs a purchase screen where the user picks a device type in a swipeable pager, picks a package
 * in an embedded DevicePackageFragment, gets a voucher matched or chosen, and places an order.
 * onCreate builds the views and starts loadDeviceTypes on a background runnable, whose result
 * comes back through the MessageHandler into handleMessage, which picks the tab and tells the
 * fragment which type to load. Price text is recomputed along onPackageSelected, calcPackagePrice,
 * Rule.findMatching and updatePriceView. The voucher list is fetched on its own thread by
 * setLoading, guarded by the loadingVouchers flag, and fetched again after an order-cancel event
 * or a paid order that used a voucher. The pay button sets the inherited deviceType and devTypeId
 * fields, then calls payWithPackage or payWithBatchCount with the chosen package and voucher.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.DevicePackageAdapter;
import com.pelvevik.autorun.fragment.CustomBuyDeviceFragment;
import com.pelvevik.autorun.fragment.DevicePackageFragment;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.AppInfo;
import com.pelvevik.autorun.model.FeatureConfig;
import com.pelvevik.autorun.model.Product;
import com.pelvevik.autorun.model.Rule;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DensityUtils;
import com.pelvevik.autorun.util.ImageLoaderUtil;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import models.OrderCancelEvent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新版支付页面
 */
public class FreeBuyPaymentActivity extends BasePaymentActivity implements View.OnClickListener, DevicePackageFragment.PackageSelectListener, MessageCallback,CustomBuyDeviceFragment.PackageSelectListener {

	/**
	 * Log tag, also passed to Rule.fromJson when parsing vouchers.
	 */
	private final String TAG = FreeBuyPaymentActivity.class.getSimpleName();
	/**
	 * Request code used by both launch methods; onActivityResult reacts to resultCode 1 from any
	 * request, not only this one.
	 */
	final protected static int REQUEST_CODE_PAY = 0x01;
	/**
	 * Sent as the type argument to packageFragment.refreshByType on the regular tab, and copied
	 * into deviceType when paying from that tab.
	 */
	private final int payChannel = 2;

	/**
	 * Decides which list, adapter and selection field the pager, updateUIForDeviceType and the pay
	 * button use.
	 */
	private int selectedTab = 0;// 0常规购买，1专属设备

	/**
	 * Built with this activity as its MessageCallback; the background loader posts msgDataLoaded
	 * or msgLoadFailed through it so the UI work happens in handleMessage.
	 */
	private Handler handler = new MessageHandler(this);

	// page
	private View page1Layout;// 常规购买
	private View page2Layout;// 专属购买

	// header
	private View headBack;
	private TextView headTitle;

	// menu
	private View menuLayout;
	/**
	 * Index 0 is the regular tab and index 1 the exclusive tab; each view's tag holds its index,
	 * which becomes selectedTab on click.
	 */
	private View[] menuViews;// 自定义两个view
	private TextView[] menuTexts;
	private View[] menuLines;

	/**
	 * Created once in initViews; every type change calls refreshByType on it, and
	 * getSelectedPackage reads the chosen Product from it.
	 */
	private DevicePackageFragment packageFragment = null;// 步骤3：选择套餐
	private FragmentManager fragmentManager;

	// view pager
	private ViewPager viewPager;
	private LinearLayout dotLayout;
	/**
	 * Rebuilt by createDots and indexed by pager position in updateUIForDeviceType, so its length
	 * must be at least the current adapter's count.
	 */
	private ImageView[] dotViews;
	private DeviceTypePagerAdapter packageAdapter;// 设备类型
	private ExclusiveTypePagerAdapter typeAdapter;// 专属机型

	// button
	private View selectVoucherView;
	private View buyNumLayout;
	private View addNumView;
	private View minusNumView;
	private EditText buyNumEdit;
	private TextView minusVoucherText;
	private TextView buyNumDes, realPayText;

	// button
	private View payNowView;
	private CommonLoadAnimView loadAnimView;

	/**
	 * Handed by reference to DeviceTypePagerAdapter, so clearing or refilling it changes the
	 * adapter's data; refreshPager then calls notifyDataSetChanged.
	 */
	private List<FeatureConfig> deviceTypes = new ArrayList<FeatureConfig>();// 加载显示的数据
	private int pendingIndex = -1;
	private List<AppInfo> exclusiveTypes = new ArrayList<AppInfo>();
	/**
	 * Stays -1 until a page is shown; onPageSelected compares against it to ignore a page that is
	 * already the selected one.
	 */
	private int selectedIndex = -1;// 选择的pager的索引
	private FeatureConfig selectedDeviceType = null;
	private AppInfo selectedExclusiveType = null;
	
	
	/**
	 * Upper bound enforced by refreshBuyNumText; with a value of 1, the add button cannot raise
	 * the count above 1.
	 */
	private final int maxBuyNum=1;
	
	
	/**
	 * Message codes handled in handleMessage.
	 */
	private final static int msgLoadSuccess = 1;
	private final static int msgLoadFailed = 2;
	private final static int msgDataLoaded = 3;
	
	/**
	 * Null until the first voucher fetch; filled by setLoading and searched by Rule.findMatching
	 * in onPackageSelected.
	 */
	private List<Rule> vouchers;
	private Rule selectedVoucher = null;
	/**
	 * Zero for users that already have device ids; otherwise starts at maxBuyNum in initViews.
	 */
	private int buyNum = 0;//为设备购买数量
	/**
	 * Set when a voucher comes back from SelectVoucherActivity, so that the following onResume
	 * keeps it instead of auto-matching a new one.
	 */
	private boolean voucherPicked =false;
	/**
	 * True while setLoading runs; reloadVoucherList returns early when it is set.
	 */
	private boolean loadingVouchers=false;
	
	/**
	 * Fetches the voucher list synchronously with ApiClient.getVoucher, so it must run off the UI
	 * thread, as reloadVoucherList does. The loop counts i from re down to 0, giving re+1
	 * attempts: a reload makes 1 attempt (re=0), otherwise 5 attempts (i=4,3,2,1,0). The list is
	 * emptied at the start of each attempt, so a failed attempt leaves it empty rather than
	 * holding the previous items.
	 */
	@Override
	public void setLoading(boolean isReload){
		Logger.e(TAG, "getVoucherListFromNet isReload="+isReload);
		// 刷新时只请求一次，否则最多重试4次
		int re =4;
		if(isReload){
			re = 0;
		}
		loadingVouchers=true;
		try{
			for(int i=re;i>=0;i--){
				try{
					String dataStr = ApiClient.getVoucher();
					Logger.e(TAG, "get voucher data="+dataStr);
					if(vouchers==null){
						vouchers = new ArrayList<Rule>();	
					}else{
						vouchers.clear();
					}
				
					// An empty response moves on to the next attempt.
					if(TextUtils.isEmpty(dataStr)){
						continue;
					}
					JSONObject object = new JSONObject(dataStr);
					String code = object.getString("code");
					// Code "200" parses ret.goods_list into Rules, skips items Rule.fromJson
					// returns as null, sorts them and stops; "5002" stops with an empty list; any
					// other code tries again.
					if("200".equals(code)){
						JSONObject retObject = JsonUtils.getJSONObject("ret", object);
						JSONArray listObject = JsonUtils.getJSONArray("goods_list", retObject);
						if(listObject!=null && listObject.length()>0){
							for(int j=0;j<listObject.length();j++){
								JSONObject item = (JSONObject)listObject.opt(j);
								Rule goodItem = Rule.fromJson(TAG,item);
								if(goodItem!=null){
									vouchers.add(goodItem);
								}
							}
						    Rule.sortByRange(vouchers);
						}
						break;
					}else if("5002".equals(code)){
						break;
					}else{
						continue;
					}
				}catch(Exception e){
					try{
						e.printStackTrace();
					}catch(Exception ex){
						ex.printStackTrace();
						break;
					}
				}
			}
		}finally{
			// Cleared even if an exception escapes, so later reloadVoucherList calls are not
			// blocked forever.
			loadingVouchers=false;
		}
	}

	
	 /**选择面板切换*/
	 private void selectMenuTab(int tab){
	    	// The chosen tab's underline is made visible and the others INVISIBLE rather than
	    	// GONE, so the tabs keep their layout size.
	    	for(int i=0;i<menuViews.length;i++){
	    		if(i==tab){
	    			menuTexts[i].setSelected(true);
	    			menuLines[i].setVisibility(View.VISIBLE);
	    		}else {
	    			menuTexts[i].setSelected(false);
	    			menuLines[i].setVisibility(View.INVISIBLE);
	    		}
	    	}
	   }
	 
	/**
	 * 启动
	 *
	 * @param activity
	 */
	public static void launch(Activity activity) {
		// Starts this screen for a result with REQUEST_CODE_PAY; BasePaymentActivity.putDeviceType
		// fills the intent with type "2" and an empty type id. Exceptions while starting are
		// printed and swallowed.
		if (activity != null) {
			try {
				Intent intent = new Intent(activity, FreeBuyPaymentActivity.class);
				activity.startActivityForResult(BasePaymentActivity.putDeviceType(intent, String.valueOf(2), ""), REQUEST_CODE_PAY);//默认常规
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 启动(带参数)
	 *
	 * @param activity
	 * @param deviceTypeValue
	 * @param gameId
	 */
	private static void launchWithExtras(Activity activity, String deviceTypeValue, String gameId) {
		// Same as launch, but also puts the subject_dev_type and game_id extras on the intent.
		if (activity != null) {
			try {
				Intent intent = new Intent(activity, FreeBuyPaymentActivity.class);
				intent.putExtra("subject_dev_type", deviceTypeValue);
				intent.putExtra("game_id", gameId);
				activity.startActivityForResult(BasePaymentActivity.putDeviceType(intent, String.valueOf(2), ""), REQUEST_CODE_PAY);//默认常規
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void showLoading() {
		// Null-checked because loadAnimView is only assigned near the end of initViews.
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
	 * 当选择项改变时，修改UI
	 *
	 * @param index
	 */
	private void updateUIForDeviceType(int index) {
		// Records the pager index, takes that item from the current tab's list, and asks the
		// fragment to reload packages for it. Example: on the regular tab, index 1 calls
		// refreshByType("2", deviceTypes.get(1).id). Any exception, such as an index outside the
		// list, is printed and leaves the remaining steps undone.
		try {
			Logger.e(TAG, "updateUIWhenDeviceTypeChange:" + index);
			selectedIndex = index;
			int count = 0;
			if (0 == selectedTab) {
				count = packageAdapter.getCount();
				selectedDeviceType = deviceTypes.get(index);
				packageFragment.refreshByType(String.valueOf(payChannel), selectedDeviceType.id);// 通知刷新
			} else if (1 == selectedTab) {
				count = typeAdapter.getCount();
				selectedExclusiveType = exclusiveTypes.get(index);
				packageFragment.refreshByType(selectedExclusiveType.type, selectedExclusiveType.devType);// 通知刷新
			} 
			// count comes from the current adapter, so dotViews must already have been built by
			// createDots for the same list.
			for (int i = 0; i < count; i++) {
				if (i == index) {
					dotViews[i].setSelected(true);
				} else {
					dotViews[i].setSelected(false);
				}
			}
			// A new type means a new package list, so the voucher is dropped and the price shows 0
			// until a package is chosen.
			this.selectedVoucher = null;
			updatePriceView(null,null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 刷新pager
	 */
	private void refreshPager() {
		// Adapters are created on first use with the shared lists, and later only notified.
		// setAdapter runs every time because the pager switches between the two adapters.
		try {
			if (0 == selectedTab) {
				if (packageAdapter == null) {
					packageAdapter = new DeviceTypePagerAdapter(getApplicationContext(), deviceTypes);
				} else {
					packageAdapter.notifyDataSetChanged();
				}
				createDots(deviceTypes.size());//创建状态栏
				viewPager.setAdapter(packageAdapter);
			} else if (1 == selectedTab) {
				if (typeAdapter == null) {
					typeAdapter = new ExclusiveTypePagerAdapter(getApplicationContext(), exclusiveTypes);
				} else {
					typeAdapter.notifyDataSetChanged();
				}
				createDots(exclusiveTypes.size());
				viewPager.setAdapter(typeAdapter);
			}
	        // selectedIndex is set to 0 before setCurrentItem, so onPageSelected ignores that
	        // page; the explicit updateUIForDeviceType call does the refresh instead.
	        selectedIndex=0;
			viewPager.setCurrentItem(selectedIndex);
			updateUIForDeviceType(selectedIndex);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 选择的套餐改变时，刷新金额
	 * @param p
	 * @param selectedVoucher 
	 */
	private void updatePriceView(Product p,Rule selectedVoucher) {
		// Three cases when a package is given: no voucher shows the full price; a voucher with a
		// range shows "?" for the discount; a fixed voucher subtracts its numeric content.
		// Example: price 29.9 and content "5" gives 24.9, while content "40" gives a negative
		// result, which is shown as 0. A null package shows 0 for both the discount and the
		// amount.
		try {
			String minusVoucherVaule = getString(R.string.minus_voucher_value);
			String realPayViewValue = getString(R.string.real_pay_value);
			if (p != null) {
				float price = this.calcPackagePrice(p);
			
				if(selectedVoucher==null){
					minusVoucherText.setText(String.format(minusVoucherVaule, "0"));
					realPayText.setText(String.format(realPayViewValue, DevicePackageAdapter.formatPrice(price, false)));
				}else if(selectedVoucher.hasRange()){
					minusVoucherText.setText(String.format(minusVoucherVaule, "?"));
					realPayText.setText(String.format(realPayViewValue, DevicePackageAdapter.formatPrice(price,false)+" - "+"?"));
				}else{
					minusVoucherText.setText(String.format(minusVoucherVaule, selectedVoucher.content));
					// new BigDecimal throws on non-numeric content; the catch below then leaves
					// the texts as they were.
					BigDecimal v = new BigDecimal(selectedVoucher.content);
					// The float goes through String.valueOf so the subtraction works on its
					// printed digits, e.g. 29.9 - 5 = 24.9 instead of a float remainder.
					BigDecimal p2 = new BigDecimal(String.valueOf(price)).stripTrailingZeros();
				    
					// A voucher worth the full price or more shows 0 rather than a negative
					// amount.
					if(p2.subtract(v).floatValue()>0){
						realPayText.setText(String.format(realPayViewValue,p2.subtract(v)));
					}else{
						realPayText.setText(String.format(realPayViewValue, "0"));
					}
				}
			}else{
				minusVoucherText.setText(String.format(minusVoucherVaule, "0"));
				realPayText.setText(String.format(realPayViewValue, "0"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int getBuyCount() {
		// Users with device ids are counted as buying 1 whatever buyNum holds, which is 0 for
		// them.
		if(hasDeviceIds()){
			return 1;
		}else{
			return this.buyNum;
		}
	}

	private void readIntentExtras() {
		try {
			@SuppressWarnings("unused")
			Intent intent = getIntent();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载设备类型，包括常规文斗士，和专属文斗士
	 */
	private void loadDeviceTypes() {
		// Without a network connection, it shows a toast and posts msgLoadFailed at once, and no
		// request is made.
		boolean hasNet = NetUtil.isNetworkAvailable(getApplicationContext());
		if (!hasNet) {
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessage(msgLoadFailed);
			return;
		}
		showLoading();

		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					// Request parameters are token, timestamp, version and channel id. The
					// signature is computed over these with ApiConfig.ENCRYPT_KEY and "#" and only
					// then added as _sign, so it is not part of its own input.
					Map<String, String> map = new HashMap<String, String>();
					map.put("token", ApiConfig.getCurrentTermToken());
					map.put("_ts", String.valueOf(System.currentTimeMillis()));
					map.put("ver", ApiConfig.APP_VERSION);
					map.put("spid", ApiConfig.getChannelId(FreeBuyPaymentActivity.this.getApplicationContext()));
					String sign = NetUtil.signParams(map, ApiConfig.ENCRYPT_KEY, "#");
					map.put("_sign", sign);

					String url = ApiConfig.buildApiUrl(ApiConfig.PATH_GET_PACKAGE_TYPE);
					String result = ApiClient.getRequest(url, map);
					Logger.e(TAG, "get device type list data=" + result);
					if (result != null) {
						JSONObject object = new JSONObject(result);
						String code = object.getString("code");
						if ("200".equals(code)) {
						    // When list1 is present, deviceTypes is cleared; list2 is parsed into
						    // exclusiveTypes with null items skipped.
						    JSONObject dataObject = JsonUtils.getJSONObject("data", object);
						    JSONArray array1 = JsonUtils.getJSONArray("list1", dataObject);
						    if( array1!=null){
						    	if (deviceTypes == null) {
									deviceTypes = new ArrayList<FeatureConfig>();
								} else {
									deviceTypes.clear();
								}
						    }
						    try{
						    	JSONArray array2 = JsonUtils.getJSONArray("list2", dataObject);
							    if( array2!=null){
								    	if (exclusiveTypes == null) {
											exclusiveTypes = new ArrayList<AppInfo>();
									 } else {
										    exclusiveTypes.clear();
									}
									for(int i=0;i<array2.length();i++){
										AppInfo item = AppInfo.fromJson(array2.optJSONObject(i));
										if(item!=null){
											exclusiveTypes.add(item);
										}
									}
							    }
						    }catch(Exception e){
						    	e.printStackTrace();
						    	exclusiveTypes=null;
						    }
							handler.sendEmptyMessage(msgDataLoaded);
						} else {
							// A non-200 reply posts msgLoadFailed carrying the server's msg text
							// and passes the code to UserInfo.promptLogin.
							Message msg = handler.obtainMessage();
							msg.what = msgLoadFailed;
							msg.obj = JsonUtils.getString("msg", object);
							handler.sendMessage(msg);
							UserInfo.promptLogin(FreeBuyPaymentActivity.this, code);// 刷新用户
						}
						// Parsed replies return here; a null result or an exception falls through
						// to the generic failure message below.
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 出错
				handler.sendEmptyMessage(msgLoadFailed);

			}
		};
		ApiClient.runInBackground(r);
	}

	/**
	 * 取得选择的设备类型
	 *
	 * @return
	 */
	private FeatureConfig getSelectedDeviceType() {
		// The regular tab returns the pager selection; the exclusive tab asks customBuyFragment
		// and gives null when that field is not set.
		FeatureConfig deviceType =null;
		if (0 == selectedTab) {
			deviceType = this.selectedDeviceType;
		} else if (1 == selectedTab) {
			if(customBuyFragment!=null){
				return customBuyFragment.getSelectedDeviceType();
			}
		}  
		return deviceType;
	}

	/**
	 * 取得选择的套餐信息
	 *
	 * @return
	 */
	private Product getSelectedPackage() {
		// Null until initViews has created the fragment, or when the fragment has no package
		// selected.
		if (packageFragment != null) {
			return packageFragment.getSelectedPackage();
		}
		return null;
	}

	/**
	 * 计算套餐总价
	 *
	 * @return 套餐总价
	 */
	private float calcPackagePrice(Product p) {
		// Unit price times getBuyCount, e.g. 12.5 x 1 = 12.5 for a user with device ids.
		return p.getPrice() * getBuyCount();
	}

	/**
	 * 创建圆点图片
	 *
	 * @param count
	 *            pager页数
	 */
	private void createDots(int count) {
		// With no layout or a count of 0, the old dots are kept. Each dot is a 5dp square with 6px
		// side margins, and its selector drawable shows the selected state set in
		// updateUIForDeviceType.
		if (dotLayout != null && count > 0) {
			dotLayout.removeAllViews();
			int widthHeight = DensityUtils.dip2px(getApplicationContext(), 5);
			dotViews = new ImageView[count];
			for (int i = 0; i < count; i++) {
				ImageView img = new ImageView(this);
				LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				para.width = widthHeight;
				para.height = widthHeight;
				para.setMargins(6, 0, 6, 0);
				img.setLayoutParams(para);
				img.setScaleType(ImageView.ScaleType.FIT_XY);
				img.setImageResource(R.drawable.select_device_type_dot_bg2_selector);
				dotLayout.addView(img);
				dotViews[i] = img;
			}
		}
	}

	/**
	 * 初始化标题栏
	 */
	private void initHeader() {
		try {
			headBack = this.findViewById(R.id.head_back);
			headTitle = (TextView) findViewById(R.id.head_title);
			headBack.setOnClickListener(this);
			headTitle.setText(R.string.new_user_tryplay);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    private void initMenu(){
    	try {
    		// Each tab's index is stored as its tag; a click on a tab that is not already selected
    		// sets selectedTab, updates the menu and calls refreshPager.
    		menuLayout= findViewById(R.id.menuLay);
    		menuViews = new View[2];
			menuTexts=new TextView[2];
			menuLines=new View[2];
			
			menuViews[0] = findViewById(R.id.menu1);
			menuTexts[0] = (TextView) findViewById(R.id.menu1Text);
			menuLines[0] =  findViewById(R.id.menu1Line);
			menuViews[1] = findViewById(R.id.menu2);
			menuTexts[1] = (TextView) findViewById(R.id.menu2Text);
			menuLines[1] =  findViewById(R.id.menu2Line);
			
			menuTexts[0].setText(R.string.device_type_peizhi);
			menuTexts[1].setText(R.string.device_type_peizhi1);
			for(int i=0;i<menuViews.length;i++){
				menuViews[i].setTag(i);
				menuViews[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Integer tag = (Integer) v.getTag();
							if (selectedTab != tag) {
								selectedTab = tag;
								selectMenuTab(tag);
								refreshPager();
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

	/**
	 * 初始化控件
	 */
	private void initViews() {
		// Order matters: the header, menu and price views must exist before the buy-count row and
		// price text are set. The fragment is added next, then the pager and load view. Users
		// without device ids see the count row, with buyNum starting at maxBuyNum; other users get
		// buyNum 0 and a hidden row.
		try {
		    this.initHeader();
		    this.initMenu();
		    
		    selectVoucherView= findViewById(R.id.selectVoucher);
		    this.buyNumLayout = findViewById(R.id.selectBuyNumLay);
			this.addNumView = findViewById(R.id.addNumView);
			this.minusNumView = findViewById(R.id.minusNumView);
			this.buyNumEdit = (EditText) this.findViewById(R.id.buyNumView);
			this.minusVoucherText = (TextView) findViewById(R.id.minusVaule);
			this.buyNumDes = (TextView) findViewById(R.id.buyNumDes);
			this.realPayText = (TextView) findViewById(R.id.realPayView);
			
		    payNowView= findViewById(R.id.pay_now);
		    
		    selectVoucherView.setOnClickListener(this);
		    addNumView.setOnClickListener(this);
		    minusNumView.setOnClickListener(this);
		    payNowView.setOnClickListener(this);
		
			boolean isNewUser= !hasDeviceIds();
			if(isNewUser){
			  	buyNumLayout.setVisibility(View.VISIBLE);
				String dfText=String.format(getString(R.string.buy_device_max_num), String.valueOf(maxBuyNum));
				this.buyNumDes.setText(dfText);
				this.buyNum=maxBuyNum;
				this.refreshBuyNumText();
			}else{
			   this.buyNum = 0;
		       this.buyNumLayout.setVisibility(View.GONE);
			}

			page1Layout = findViewById(R.id.page1Lay);//常规购买
			packageFragment = new DevicePackageFragment();// 选择套餐指定机型
			
			// The fragment's arguments carry the new-user flag and the inherited deviceType and
			// devTypeId values.
			Bundle arguments = DevicePackageFragment.newArguments(isNewUser,deviceType, devTypeId,false);
			packageFragment.setArguments(arguments);
			fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.fragmentContainer, packageFragment);// 把视图添加进去
			transaction.commit();
			
			initViewPager();

			loadAnimView = (CommonLoadAnimView) findViewById(R.id.loadAnimView);
			// Retry hides the failure view and runs the whole device-type load again.
			loadAnimView.setRetryListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadAnimView.hideFailView();// 隐藏异常界面
					loadDeviceTypes();
				}
			});
			
			page2Layout = findViewById(R.id.page2Lay);//专属购买

		    selectMenuTab(selectedTab);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViewPager() {
		try {

			viewPager = (ViewPager) findViewById(R.id.viewPager);
			dotLayout = (LinearLayout) findViewById(R.id.viewPager_dot);
			// ScalePageTransformer shrinks and fades pages as they move away from the center.
			viewPager.setPageTransformer(true, new ScalePageTransformer());
			ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					// Skipping the current index avoids refreshing the fragment twice after
					// refreshPager has already done so.
					if (position != selectedIndex) {
						updateUIForDeviceType(position);
					} else {
						Logger.e(TAG, "cancel page selected");
					}
				}
			};
			viewPager.addOnPageChangeListener(pageChangeListener);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns if a fetch is already running. Otherwise a new thread calls setLoading(true), which
	 * makes a single attempt; when refresh is true it then posts onPackageSelected to the UI
	 * thread so the price is matched against the new list.
	 */
	private void reloadVoucherList(final boolean refresh) {
		Logger.e(TAG,"reloadVoucherList");
		if(loadingVouchers){
			return;
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				setLoading(true);
				if(refresh){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							FreeBuyPaymentActivity.this.onPackageSelected();//刷新界面上的现在金额
						}
					});
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Clamps buyNum into 1..maxBuyNum before showing it. With maxBuyNum 1, minus from 1 gives 0,
	 * which is raised to 1, and plus gives 2, which is lowered to 1.
	 */
	private synchronized void refreshBuyNumText(){
		if(buyNumEdit!=null){
			if(buyNum<=0){
				buyNum=1;
			}
			if(buyNum>maxBuyNum){
				buyNum=maxBuyNum;
			}
			buyNumEdit.setText(String.valueOf(buyNum));
		}
	}

	/**
	 * 有订单被取消了，需要刷新优惠券
	 * @param event
	 */
	@Subscribe(threadMode = ThreadMode.MainThread)
	public void onEventMainThread(OrderCancelEvent event) {
		// A cancelled order can change which vouchers are usable, so the list is fetched again.
		if(event!=null){
			Logger.e(TAG, "有订单被取消，需要刷新优惠券");
			this.reloadVoucherList(false);
		}
	}
	
	@Override
	public void onPayStateChanged(boolean isSuccess) {
		// After a successful payment, the list is fetched again only if a voucher was used; the
		// selected voucher is cleared in either case.
		if(isSuccess){
			if(this.selectedVoucher!=null){
				this.reloadVoucherList(false);
			}
			selectedVoucher = null;
		}
	}

	@Override
	public void onPaySuccess2() {
	}

	@Override
	public void onPayFailed2() {
	}

	@Override
	public void onPayCancelled() {
	}

	/**
	 * Runs when a package is chosen, when the count buttons are pressed and from onResume. It
	 * clears the voucher, matches one from vouchers against the total price, and repaints the
	 * price.
	 */
	@Override
	public void onPackageSelected() {
		try {
			selectedVoucher = null;
			Product p =getSelectedPackage();
			if(p!=null){
				float price =this.calcPackagePrice(p);
			    selectedVoucher  = Rule.findMatching(vouchers, price);			
		    }
			updatePriceView(p,selectedVoucher);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void handleMessage(Message msg) {
		try {
			// Messages that arrive after the activity is finishing are dropped.
			if (NetUtil.isActivityFinished(this)) {
				return;
			}
			switch (msg.what) {
			// Shows the failure view with a toast of the server message, or of the default
			// load-failure text when none came with the message.
			case msgLoadFailed:
				loadAnimView.showFailView();// 显示异常界面
				String message = null;
				if (msg.obj != null) {
					message = (String) msg.obj;
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT).show();
				}
				break;
			// Hides the tab menu. If there are exclusive types, it switches to tab 1 and selects
			// the first one; otherwise it shows the empty view.
			case msgDataLoaded:
				hideLoading();
				menuLayout.setVisibility(View.GONE);//切换布局
				if(exclusiveTypes!=null && exclusiveTypes.size()>0){
					this.selectedTab=1;//update menu
					updateUIForDeviceType(0);
					// Sets the first exclusive type and refreshes the fragment directly, so these
					// steps still take effect if updateUIForDeviceType stopped early on an
					// exception.
					try {
						Logger.e(TAG, "updateUIWhenDeviceTypeChange:" + 0);
						selectedIndex = 0;
						
						this.selectedExclusiveType=exclusiveTypes.get(0);
						packageFragment.refreshByType(selectedExclusiveType.type, selectedExclusiveType.devType);// 通知刷新
						this.selectedVoucher = null;
						updatePriceView(null,null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					loadAnimView.showDefaultEmpty();//都没数据
				}
				break;
			case msgLoadSuccess:
				hideLoading();
				// The tab menu is shown only when both lists have items; with one non-empty list,
				// that list's tab is used alone.
				if(deviceTypes!=null && deviceTypes.size()>0 && exclusiveTypes!=null &&exclusiveTypes.size()>0){
					menuLayout.setVisibility(View.VISIBLE);//显示常规、专属切换
					selectedTab=0;//默认显示一个页面,update menu
					selectMenuTab(selectedTab);
					this.refreshPager();
				}else{
					menuLayout.setVisibility(View.GONE);//切换布局
					if(deviceTypes!=null && deviceTypes.size()>0){
						selectedTab=0;
						selectMenuTab(selectedTab);
						this.refreshPager();
					}else if(exclusiveTypes!=null && exclusiveTypes.size()>0){
						selectedTab=1;
						selectMenuTab(selectedTab);
						this.refreshPager();
					}else{
						loadAnimView.showDefaultEmpty();//都没数据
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 Logger.e(TAG,"onActivityResult requestCode="+requestCode+",resultCode="+resultCode);
		 // resultCode 1 from any request passes RESULT_PAY_SUCCESS and the data back to the caller
		 // and closes this screen.
		 if(resultCode==1){
			setResult(RESULT_PAY_SUCCESS,data);
			finish();
		}else if (requestCode == 106 && resultCode == SelectVoucherActivity.RESULT_CODE) {			
			voucherPicked =true;
			if(data.hasExtra(SelectVoucherActivity.RESULT_EXTRA_VOUCHER)){
				selectedVoucher=(Rule)data.getSerializableExtra(SelectVoucherActivity.RESULT_EXTRA_VOUCHER);
			}
			updatePriceView(getSelectedPackage(),selectedVoucher);
		}
		// The base class always receives the result too.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.head_back:// 关闭
				finish();
				break;
			case R.id.pay_now:// 立即下单
				  // Regular-tab checks run in order: a type is chosen, that type is enabled (its
				  // tag text or a default message is shown otherwise), then a package is chosen.
				  // Only then are deviceType and devTypeId set for the pay helpers.
				  if (selectedTab == 0) {
					 Logger.e(TAG,"常规购买");
					 FeatureConfig deviceTypeItem = this.getSelectedDeviceType();
					 if (deviceTypeItem == null) {
							Toast.makeText(getApplicationContext(), R.string.please_choice_device_type, Toast.LENGTH_SHORT).show();
							return;
					 }
					 if(!deviceTypeItem.isEnabled()){
							String tag = deviceTypeItem.tag;
							if(TextUtils.isEmpty(tag)){
								Toast.makeText(getApplicationContext(), R.string.buy_disable, Toast.LENGTH_SHORT).show();//暂无货源
							}else{
								Toast.makeText(getApplicationContext(), tag, Toast.LENGTH_SHORT).show();
							}
							return;
					 }	
						Product p = getSelectedPackage();
						if (p == null) {//未选择套餐，提示
							Toast.makeText(getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
							return;
						}
						deviceType = String.valueOf(payChannel);// 需要传递给支付页面的参数
						devTypeId = deviceTypeItem.id;
						// Device-id holders and a count of 1 take the single-package path; a count
						// above 1 takes the batch path.
						if(this.hasDeviceIds() || buyNum==1){
							 this.payWithPackage(p, selectedVoucher);
						}else if(buyNum>1){
							 this.payWithBatchCount(p, selectedVoucher,buyNum);
						}
					} else if (1 == selectedTab) {
						// The exclusive tab takes type and devType from the selected exclusive
						// item instead of payChannel and the FeatureConfig id.
						Logger.e(TAG,"专属购买");
						AppInfo type = this.selectedExclusiveType;
						if(type==null){
							Toast.makeText(getApplicationContext(), R.string.please_choice_device_type, Toast.LENGTH_SHORT).show();
							return ;
						}
						Product p = getSelectedPackage();
						if (p == null) {//未选择套餐，提示
							Toast.makeText(getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
							return;
						}
						deviceType = type.type;
						devTypeId = type.devType;
						 if(this.hasDeviceIds() || buyNum==1){
							 this.payWithPackage(p, selectedVoucher);
						 }else if(buyNum>1){
							 this.payWithBatchCount(p, selectedVoucher,buyNum);
						 }
					} 	
				break;
			case R.id.minusNumView:
				// Changes the count by one, then clamps and shows it, then reprices; a count
				// outside 1..maxBuyNum never reaches the price.
				synchronized (buyNumEdit) {
					buyNum--;
					refreshBuyNumText();
					onPackageSelected();
				}
				break;
			case R.id.addNumView:
				synchronized (buyNumEdit) {
					buyNum++;
					refreshBuyNumText();
					onPackageSelected();
				}
				break;
			case R.id.selectVoucher:
				Product product = getSelectedPackage();
				if (product == null) {//未选择套餐，提示
					Toast.makeText(getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
					return;
				}
				// Request code 106 matches the branch in onActivityResult; the picker gets the
				// package, the inherited deviceIdList and the current count.
				SelectVoucherActivity.startWithDeviceIds(this, product, deviceIdList,106,this.buyNum);		
				break;
			default:
				break;
			}
	    } catch (Exception e) {
		      e.printStackTrace();
	    }	
	}
	
	/**
	 * Read only by getSelectedDeviceType, which checks it for null.
	 */
	private CustomBuyDeviceFragment customBuyFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before initViews looks up views, and loading starts only after the
		// views exist, since handleMessage uses loadAnimView and menuLayout. The isRegistered
		// check avoids registering twice.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_free_buy_device_payment);
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		this.readIntentExtras();
		this.initViews();

		this.loadDeviceTypes();
	}
	
	@Override
	protected void onDestroy() {
		 super.onDestroy();
		 // Unregisters only if registered, matching the guard in onCreate.
		 if (EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().unregister(this);
		 }
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the Umeng analytics session; onResume resumes it.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Reprices on each resume except the one right after a voucher was picked; clearing the
		// flag restores normal repricing on later resumes.
		if(!voucherPicked){
			onPackageSelected();
		}
		this.voucherPicked=false;
	}
	
	/**
	 * Sets each page's scale and alpha from its distance to the pager's center, measured in client
	 * widths as (left - scrollX - (pagerWidth - pageWidth)/2) / clientWidth. A centered page (0)
	 * is drawn at scale 1 and alpha 1; at 0.5 it gets 0.95 and 0.75; at 1 it gets 0.9 and 0.5.
	 */
	static class ScalePageTransformer implements ViewPager.PageTransformer {
		public static final float MIN_SCALE = 0.9f;
		private final float minAlpha = 0.5f;


		@Override
		public void transformPage(View view, float position) {
			final ViewPager parent = (ViewPager) view.getParent();
			final int currentItem = parent.getScrollX();
			final int clientWidth = parent.getMeasuredWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
			final float viewLeft = (view.getLeft() - currentItem - (parent.getMeasuredWidth() - view.getWidth()) / 2.0f) / clientWidth;

			// Written as !(viewLeft <= 1) so that NaN, e.g. from a zero client width, also gets
			// the minimum scale and alpha.
			if (viewLeft < -1 || !(viewLeft <= 1)) {
				view.setScaleX(MIN_SCALE);
				view.setScaleY(MIN_SCALE);
				view.setAlpha(minAlpha);
			} else {
				final float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(viewLeft));
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

				final float alphaFactor = minAlpha + (1 - minAlpha) * (1 - Math.abs(viewLeft));
				view.setAlpha(alphaFactor);
			}
		}
	}

	/**
	 * 常规 文斗士Adapter
	 */
	@SuppressWarnings("unused")
	static class DeviceTypePagerAdapter extends PagerAdapter {

		/**
		 * Pages of regular device types. The list is the activity's own deviceTypes object, so
		 * changes there show up after notifyDataSetChanged.
		 */
		private List<FeatureConfig> deviceTypes;
		private Context context;
		private DisplayImageOptions imageOptions;

		public DeviceTypePagerAdapter(Context context, List<FeatureConfig> deviceTypes) {
			this.context = context;
			this.deviceTypes = deviceTypes;
			// Images are cached in memory only, decoded as RGB_565, and replaced by the default
			// image when the uri is empty or loading fails.
			imageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.app_image_default)// 空图片地址默认显示图片
					.showImageOnFail(R.drawable.app_image_default)// 失败时显示默认图片
					.cacheInMemory(true)// 缓存到内存
					.cacheOnDisk(false)// 不缓存到硬盘
					.bitmapConfig(Bitmap.Config.RGB_565)// 图片的解码类型
					.build();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view that instantiateItem added for this position.
			if (object != null && object instanceof View) {
				container.removeView((View) object);
			}
		}

		@Override
		public int getCount() {
			return deviceTypes == null ? 0 : deviceTypes.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflates a new page for every position; a position beyond the list gives a page with
			// no content. The background comes from a local drawable chosen by iconForType.
			View v = LayoutInflater.from(context).inflate(R.layout.viewpager_select_device_type_item, container, false);
			ImageView backgroundView = (ImageView) v.findViewById(R.id.backgroundView);
			LinearLayout featureLayout = (LinearLayout) v.findViewById(R.id.featureLay);
			ImageView flagImage = (ImageView) v.findViewById(R.id.flagImage);

			TextView typeName = (TextView) v.findViewById(R.id.typeName);
			TextView resolution = (TextView) v.findViewById(R.id.resolution);

			if (position < deviceTypes.size()) {
				FeatureConfig typeItem = deviceTypes.get(position);
				String uri = "drawable://" + iconForType(typeItem.id);
				ImageLoaderUtil.displayImage(uri, backgroundView, imageOptions);
				typeName.setText(typeItem.name);
				
				// Enabled types list their features: "model" is skipped, "fenbianlv" fills the
				// resolution text, and every other entry is added as a feature label. Disabled
				// types show the waiting flag instead.
				if(typeItem.isEnabled()){
					List<FeatureConfig.FeatureEntry> feas = typeItem.features;
					for (int i = 0; feas != null && i < feas.size(); i++) {
						FeatureConfig.FeatureEntry item = feas.get(i);
						if ("model".equals(item.key)) {
							continue;
						} else if ("fenbianlv".equals(item.key)) {
							resolution.setText(item.value);
						} else {
							TextView customFeatureText = (TextView) LayoutInflater.from(context).inflate(R.layout.new_buy_payment_device_feature_item, featureLayout, false);
							customFeatureText.setText(item.name);
							featureLayout.addView(customFeatureText);
						}
					}		
				}else{
					flagImage.setImageResource(R.drawable.new_buy_device_payment_device_wait_img);
				    flagImage.setVisibility(View.VISIBLE);
				}
			}
			container.addView(v);
			return v;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page is keyed by its own view, which instantiateItem returns.
			return arg0 == arg1;
		}

		private int iconForType(String typeId) {
			// "5", "3" and "0" map to their own icons; "7" and any other id keep the default icon.
			int imgId = R.drawable.new_select_device_type_icon_default;
			if ("7".equals(typeId)) {// 文斗士
			} else if ("5".equals(typeId)) {// 超分辨率
				imgId = R.drawable.new_select_device_type_icon_high_resolution;
			} else if ("3".equals(typeId)) {// 大内存
				imgId = R.drawable.new_select_device_type_icon_big_memory;
			} else if ("0".equals(typeId)) {// 普通
				imgId = R.drawable.new_select_device_type_icon_nor;
			}
			return imgId;
		}
	}

	
	/**
	 * 专属 文斗士Adapter
	 */
	@SuppressWarnings("unused")
	static class ExclusiveTypePagerAdapter extends PagerAdapter {

		/**
		 * Pages of exclusive device types, backed by the activity's exclusiveTypes object.
		 */
		private List<AppInfo> exclusiveTypes;

		private Context context;
		private DisplayImageOptions imageOptions;

		public ExclusiveTypePagerAdapter(Context context, List<AppInfo> exclusiveTypes) {
			this.context = context;
			this.exclusiveTypes = exclusiveTypes;
			imageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.app_image_default)// 空图片地址默认显示图片
					.showImageOnFail(R.drawable.app_image_default)// 失败时显示默认图片
					.cacheInMemory(true)// 缓存到内存
					.cacheOnDisk(false)// 不缓存到硬盘
					.bitmapConfig(Bitmap.Config.RGB_565)// 图片的解码类型
					.build();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (object != null && object instanceof View) {
				container.removeView((View) object);
			}
		}

		@Override
		public int getCount() {
			return exclusiveTypes == null ? 0 : exclusiveTypes.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = LayoutInflater.from(context).inflate(R.layout.viewpager_select_device_type_item, container, false);
			ImageView backgroundView = (ImageView) v.findViewById(R.id.backgroundView);
			LinearLayout featureLayout = (LinearLayout) v.findViewById(R.id.featureLay);
			ImageView flagImage = (ImageView) v.findViewById(R.id.flagImage);

			TextView typeName = (TextView) v.findViewById(R.id.typeName);
			TextView resolution = (TextView) v.findViewById(R.id.resolution);

			// An available item shows its intro as its only feature label; an unavailable one
			// shows the waiting flag. The icon is chosen from the item's id.
			if (position < exclusiveTypes.size()) {
				AppInfo typeItem = exclusiveTypes.get(position);
				String uri = "drawable://" + iconForType(typeItem.id);
				ImageLoaderUtil.displayImage(uri, backgroundView, imageOptions);
				typeName.setText(typeItem.name);
				if (typeItem.isAvailable()) {
					TextView customFeatureText = (TextView) LayoutInflater.from(context).inflate(R.layout.new_buy_payment_device_feature_item, featureLayout, false);
					customFeatureText.setText(typeItem.intro);
					featureLayout.addView(customFeatureText);
				}else{
				    flagImage.setImageResource(R.drawable.new_buy_device_payment_device_wait_img);
				    flagImage.setVisibility(View.VISIBLE);
				}
			}
			container.addView(v);
			return v;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		private int iconForType(String typeId) {
			// Same id-to-icon mapping as the regular adapter: "7" and any unlisted id use the
			// default icon.
			int imgId = R.drawable.new_select_device_type_icon_default;
			if ("7".equals(typeId)) {// 文斗士
			} else if ("5".equals(typeId)) {// 超分辨率
				imgId = R.drawable.new_select_device_type_icon_high_resolution;
			} else if ("3".equals(typeId)) {// 大内存
				imgId = R.drawable.new_select_device_type_icon_big_memory;
			} else if ("0".equals(typeId)) {// 普通
				imgId = R.drawable.new_select_device_type_icon_nor;
			}
			return imgId;
		}
	}

}
