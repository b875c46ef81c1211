/*
 * Lets the user pick one package for a batch of devices, shows the price after an optional
 * voucher, and hands off to the one-key payment screen. Launch extras supply the device list, type
 * and type id, and initData must read them before initViews passes type and id to the package
 * fragment. Each package selection or resume multiplies the package price by the device count and
 * auto-matches a voucher from the list that setLoading fills on a background thread. A manual
 * voucher choice comes back through request 106, and a payment result comes back through request
 * 105 and closes this screen.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.DevicePackageAdapter;
import com.pelvevik.autorun.fragment.DevicePackageFragment;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.model.Product;
import com.pelvevik.autorun.model.Rule;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.umeng.analytics.MobclickAgent;

import models.OrderCreatedEvent;
import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OneKeyPaySelectDevicePackageActivity extends BaseSwipeBackActivity implements View.OnClickListener, DevicePackageFragment.PackageSelectListener {

	private static final String TAG = OneKeyPaySelectDevicePackageActivity.class.getSimpleName();

	public  static final String EXTRA_DEVICE_LIST = "device_list";
	
	private TextView 			titleView;	
	private View 				headBackView;
	
	private View 				selectVoucherView;     //选择优惠劵
	private View 				buyNumLayout;          //购买套餐份数
	private TextView 			minusView;			   //优惠券优惠价格
	private TextView 			realPayView;		   //实际支付价格
	private TextView 			payNowView;            //立即支付
	
	private FragmentManager 	fragmentManager;
	private DevicePackageFragment packageFragment;
	
	/**
	 * Written by the loader thread in setLoading and read on the UI thread in onPackageSelected;
	 * volatile makes each replaced list reference visible across the two threads.
	 */
	private volatile List<Rule> 	vouchers;
	private Handler             handler;

	public  ArrayList<DeviceInfo> 	devices;
	public  String 				deviceType;
	public  String 				devTypeId;
	
	/**
	 * Voucher applied to the shown price and passed on to payment; null means no voucher.
	 */
	private Rule 				selectedVoucher;
	private AlertDialog 		dialog = null;
	
	/**
	 * Set when returning from voucher selection so that the next onResume keeps the manual choice
	 * instead of recomputing it.
	 */
	private boolean 		   	skipRefresh = false;
	/**
	 * True only while setLoading runs, and cleared in its finally block.
	 */
	private boolean 		   	isLoadingVouchers = false;
	
	/**
	 * 获取设备数量
	 * @return
	 */
	private int getDeviceCount(){
    	// A missing device list counts as zero devices, so every total then comes out as 0.
    	if(this.devices!=null){
    		return this.devices.size();
    	}
    	return 0;
    }
    
    /**
     * Unit price times device count; for example, a 12.5 package for 2 devices gives 25.0.
     */
    private float calcTotalPrice(Product dp){
    	int deviceCount = getDeviceCount();
    	return dp.getPrice()*deviceCount;
    }

	private void initHandler(){
		handler = new Handler(){
    			@Override
    			public void handleMessage(Message msg) {
    				try{
    					// Drops any message that arrives after the activity has finished.
    					if(NetUtil.isActivityFinished(OneKeyPaySelectDevicePackageActivity.this)){
    						return;
    					}
    					switch(msg.what){
    					default:
    						break;
    					}
    				}catch(Exception e){
    					e.printStackTrace();
    				}
    			}
        	};
	}
	
	/**
	 * 初始化数据
	 */
	private void initData(){
		try{
			Intent intent = this.getIntent();
			deviceType = null;
			if(intent.hasExtra("device_type")){
				deviceType = intent.getStringExtra("device_type");
				Logger.e(TAG, "initData  deviceType="+deviceType);
			}
			
			devTypeId = null;
			if(intent.hasExtra("dev_type_id")){
				devTypeId = intent.getStringExtra("dev_type_id");
				Logger.e(TAG, "initData devTypeId="+devTypeId);
			}
			
			devices = null;
			if(intent.hasExtra(EXTRA_DEVICE_LIST)){
				// The cast relies on the sender storing an ArrayList of DeviceInfo, as launch
				// does.
				devices = (ArrayList<DeviceInfo>) intent.getSerializableExtra(EXTRA_DEVICE_LIST);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 初始化视图
	 */
	private void initViews(){
		try {
			titleView = (TextView) findViewById(R.id.head_title);
			headBackView = (LinearLayout) findViewById(R.id.head_back);
			
			selectVoucherView = findViewById(R.id.selectVoucher);
			buyNumLayout = findViewById(R.id.selectBuyNumLay);
			minusView = (TextView)findViewById(R.id.minusVaule);
			realPayView = (TextView)findViewById(R.id.realPayView);
			payNowView = (TextView) findViewById(R.id.pay_now);
			titleView.setText(R.string.payment_title);
			
			headBackView.setOnClickListener(this);
			selectVoucherView.setOnClickListener(this);
			// The quantity row is hidden because the quantity is fixed by the number of devices.
			buyNumLayout.setVisibility(View.GONE);
			payNowView.setText(R.string.create_order);
			payNowView.setOnClickListener(this);
			
			packageFragment = new DevicePackageFragment();
			// Built from deviceType and devTypeId, so initData has to run before this.
			Bundle bundle = DevicePackageFragment.newArguments(false, deviceType, devTypeId, true);
			packageFragment.setArguments(bundle);			
			fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragmentContainer, packageFragment);
			fragmentTransaction.commit();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 重加载优惠券列表
	 */
	private void reloadVoucherList() {
		Logger.e(TAG, "reloadVoucherList");
		//确保没有重复发起请求
		if(isLoadingVouchers){
			return;
		}
		
		// The network call runs off the UI thread. The used voucher is cleared because it may no
		// longer exist, and true asks setLoading for a single attempt.
		Thread thread = new Thread(new Runnable() {			
			@Override
			public void run() {
				selectedVoucher = null;
				setLoading(true);
			}
		});		
		thread.start();
	}
	
	/**
	 * 启动Activity
	 * @param activity
	 * @param devices
	 * @param deviceType
	 * @param devTypeId
	 */
	public static void launch(Activity activity, ArrayList<DeviceInfo> devices, String deviceType, String devTypeId){
		try{
			Intent intent = new Intent(activity, OneKeyPaySelectDevicePackageActivity.class);
			intent.putExtra(EXTRA_DEVICE_LIST, devices);
			intent = BasePaymentActivity.putDeviceList(intent, devices, deviceType, devTypeId);
			// The result comes back to the calling activity under request code 105.
			activity.startActivityForResult(intent, 105);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void updatePriceView(Product dp, Rule rule){
		try {
			String tmpStr1 = getString(R.string.minus_voucher_value);
			String tmpStr2 = getString(R.string.real_pay_value);
			String resultStr = null;
			
			if (dp == null) {
				resultStr = String.format(tmpStr1, 0);
				minusView.setText(resultStr);
				resultStr = String.format(tmpStr2, 0);
				realPayView.setText(resultStr);
			} else {
				float price = calcTotalPrice(dp);
				if (rule == null) {
					resultStr = String.format(tmpStr1, 0);
					minusView.setText(resultStr);
					resultStr = String.format(tmpStr2, DevicePackageAdapter.formatPrice(price, false));
					realPayView.setText(resultStr);
				} else {
					// A voucher with a range has no fixed discount here, so both values show "?".
					if (rule.hasRange()) {
						resultStr = String.format(tmpStr1, "?");
						minusView.setText(resultStr);
						resultStr = String.format(tmpStr2, DevicePackageAdapter.formatPrice(price, false) + " - ?");
						realPayView.setText(resultStr);
					} else {
						resultStr = String.format(tmpStr1, rule.content);
						minusView.setText(resultStr);
						BigDecimal discount = new BigDecimal(rule.content);
						// The float goes through its decimal string to avoid binary rounding. For
						// example, price 25.0 with content "5" shows 20, while content "30" gives
						// -5, which is not above 0, so "0" is shown.
						BigDecimal price2 = new BigDecimal(Float.toString(price)).stripTrailingZeros();
						if (price2.subtract(discount).floatValue() > 0) {
							resultStr = String.format(tmpStr2, price2.subtract(discount));
							realPayView.setText(resultStr);
						} else {
							resultStr = String.format(tmpStr2, "0");
							realPayView.setText(resultStr);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 支付成功事件
	 * 
	 * @param event
	 */
	@Subscribe(threadMode = ThreadMode.MainThread)
	public void onBatchPayEvent(OrderCreatedEvent event) {
		// The event is posted by OneKeyPaymentActivity when a payment starts with a voucher.
		if(event!=null){
			//用了优惠券，所以需要更新优惠券列表
			Logger.e(TAG, "批量续费创建订单成功，且使用了优惠券，需要更新优惠券列表");
			reloadVoucherList();
		}
	}

	@Override
	public void setLoading(boolean isReload){
		Logger.e(TAG, "getVoucherListFromNet isReload="+isReload);
		// A reload makes one attempt; otherwise i runs from 4 down to 0, giving five attempts.
		int maxRetryCount = isReload?0:4;
		isLoadingVouchers = true;
		try {
			for(int i=maxRetryCount;i>=0;i--){
				try {
					String jsonStr = ApiClient.getVoucher();
					Logger.e(TAG, "get voucher data="+jsonStr);
					List<Rule> list = new ArrayList<Rule>();
					// Reset on every attempt, so if no attempt succeeds the list is empty rather
					// than the previous one.
					vouchers = new ArrayList<Rule>();
					// An empty response moves straight on to the next attempt.
					if(TextUtils.isEmpty(jsonStr)) continue;
					JSONObject obj = new JSONObject(jsonStr);
					String code = obj.getString("code");
					// Code "200" stops retrying even with an empty goods_list. Entries that
					// Rule.fromJson returns as null are skipped, and the rest are sorted before
					// replacing the list. "5002" also stops with an empty list, while other codes
					// and exceptions fall through to the next attempt.
					if ("200".equals(code)) {
						JSONObject retObj = JsonUtils.getJSONObject("ret", obj);
						JSONArray goodsArray = JsonUtils.getJSONArray("goods_list", retObj);
						if(goodsArray!=null&&goodsArray.length()>0){
							for (int ii= 0; ii < goodsArray.length(); ii++) {
								JSONObject obj1 = (JSONObject)goodsArray.opt(ii);
								Rule r = Rule.fromJson(TAG,obj1);
								if(r!=null) list.add(r);
							}
							Rule.sortByRange(list);
							vouchers = list;
						}
						break;
					}else if("5002".equals(code)){
						break;
					}
				} catch (Exception e) {
					try{
						e.printStackTrace();
					} catch (Exception e1) {
						e1.printStackTrace();
						break;
					}
				}
			}
		} finally {
			isLoadingVouchers = false;
		}
	}
	
	@Override
	public void onPackageSelected() {
		try {
			// Cleared first so that a package with no matching voucher shows none.
			selectedVoucher = null;
			Product dp = packageFragment.getSelectedPackage();
			if (dp != null) {
				float totalPrice = calcTotalPrice(dp);
				// Takes the voucher Rule.findMatching returns for this total, which may be null.
				selectedVoucher = Rule.findMatching(vouchers, totalPrice);
			}
			updatePriceView(dp, selectedVoucher);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		Logger.e(TAG, "onActivityResult requestCode="+requestCode+",resultCode="+resultCode);
		// Result code 1 counts as a finished payment whatever the request code, and it is passed
		// up before closing.
		if(resultCode == 1){
			setResult(BasePaymentActivity.RESULT_PAY_SUCCESS, intent);
			finish();
		}else if (requestCode == 106 && resultCode == SelectVoucherActivity.RESULT_CODE) {
			// onActivityResult runs before onResume, so this flag stops onResume from calling
			// onPackageSelected and overwriting the voucher just chosen.
			skipRefresh = true;
			if (intent.hasExtra("select_voucher")) {
				selectedVoucher = (Rule) intent.getSerializableExtra("select_voucher");
			}
			Product selectedPackage = null;
			if (packageFragment != null) {
				selectedPackage = packageFragment.getSelectedPackage();
			}
			updatePriceView(selectedPackage, selectedVoucher);
		}else if(requestCode == 105 && resultCode == BasePaymentActivity.RESULT_PAY_SUCCESS){
			setResult(BasePaymentActivity.RESULT_PAY_SUCCESS, intent);
			Logger.e(TAG, "支付成功，关闭批量充值套餐选择界面");
			finish();
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.head_back://返回
				finish();
				break;
			case R.id.selectVoucher:
				//进入优惠券选择界面
				Product selectedPackage = this.packageFragment.getSelectedPackage();
				if (selectedPackage == null) {
					Toast.makeText(getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
					return;
				}
				// Request 106 is matched by the voucher branch of onActivityResult.
				SelectVoucherActivity.startWithDevices(this, selectedPackage, this.devices, 106);
				break;
			case R.id.pay_now://支付
				Product devicePackage = this.packageFragment.getSelectedPackage();
				if (devicePackage == null) {
					Toast.makeText(getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
					return;
				}
				// Passes this screen's own launch intent so the device list and type extras carry
				// over; the result returns under request 105.
				OneKeyPaymentActivity.launch(this, getIntent(), devicePackage, this.selectedVoucher);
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
		setContentView(R.layout.activity_new_payment);
		// The check avoids registering the same subscriber twice.
		if(!EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().register(this);
		}
		initHandler();
		initData();
		initViews();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().unregister(this);
		}
		DialogUtils.dismissDialog(dialog);
	}

	@Override
	protected void onPause() {
		super.onPause();
        MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
        MobclickAgent.onResume(this);
		if (!skipRefresh) {
			onPackageSelected();
		}
		// Reset each time, so only the one resume right after voucher selection is skipped.
		skipRefresh = false;
	}
	
}
