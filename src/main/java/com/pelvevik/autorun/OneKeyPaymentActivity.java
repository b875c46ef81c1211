/*
 * Shows the order for a batch of devices through OrderDeviceAdapter, with the total after an
 * optional voucher, and starts payment for it. launch retargets the caller's intent, so the device
 * list set by the package selection screen arrives here alongside the package and voucher.
 * onCreate reads those extras before building the list and prices. Payment goes through
 * payWithPackage, and in onPayStateChanged a payment that starts with a voucher posts an
 * OrderCreatedEvent so the selection screen reloads its vouchers.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.DevicePackageAdapter;
import com.pelvevik.autorun.adapter.OrderDeviceAdapter;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.model.Product;
import com.pelvevik.autorun.model.Rule;
import com.umeng.analytics.MobclickAgent;

import models.OrderCreatedEvent;
import de.greenrobot.event.EventBus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 一键支付界面
 *
 */
public class OneKeyPaymentActivity extends BasePaymentActivity implements View.OnClickListener {

	private final String TAG = OneKeyPaymentActivity.class.getSimpleName();
	
	private static final String EXTRA_PACKAGE = "select_devicepackage";
	/**
	 * This extra is optional, and its absence means no voucher.
	 */
	private static final String EXTRA_VOUCHER = "select_voucher";
	
	private TextView titleView;
	private TextView headButtonView;

	private View backView;

	private ListView listView;
	
	private TextView totalView;
	private TextView minusView;
	private View payView;

	private List<DeviceInfo> devices = null;
	private Product selectedPackage;
	private Rule selectedVoucher;
	
	/**
	 * The device count is the number bought; a null list gives 0.
	 */
	private int countDevices() {
		int devicelen = 0;
		if (devices != null) {
			devicelen = devices.size();
		}
		return devicelen;
	}

	private float calcTotalPrice(Product dp, int buyNum) {
		float price = dp.getPrice();
		return price * buyNum;
	}

	private void readIntentExtras() {
		try {
			Intent intent = this.getIntent();

			devices = null;
			if (intent.hasExtra("device_list")) {
				// Same key as EXTRA_DEVICE_LIST in OneKeyPaySelectDevicePackageActivity, whose
				// intent is reused by launch.
				devices = (ArrayList<DeviceInfo>) intent.getSerializableExtra("device_list");
			}

			selectedPackage = null;
			if (intent.hasExtra(EXTRA_PACKAGE)) {
				selectedPackage = (Product) intent.getSerializableExtra(EXTRA_PACKAGE);
			}
			
			selectedVoucher = null;
			if (intent.hasExtra(EXTRA_VOUCHER)) {
				selectedVoucher = (Rule) intent.getSerializableExtra(EXTRA_VOUCHER);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initTitleBar() {
		try {
			titleView = (TextView) findViewById(R.id.head_title);
			backView = findViewById(R.id.head_back);
			headButtonView = (TextView) findViewById(R.id.head_button);

			titleView.setText(R.string.order_detail);
			headButtonView.setVisibility(View.INVISIBLE);

			backView.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		try {
			initTitleBar();
			listView = (ListView) findViewById(R.id.listView);
			totalView = (TextView)findViewById(R.id.totalView);
			minusView = (TextView)findViewById(R.id.minusView);
			payView = findViewById(R.id.payView);

			OrderDeviceAdapter adapter = new OrderDeviceAdapter(this.getApplicationContext(), devices, selectedPackage);
			listView.setAdapter(adapter);
			// Runs after readIntentExtras, so the package and voucher are already set.
			refreshPriceView();
			payView.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 启动一键支付
	 * @param activity
	 * @param it
	 * @param dp
	 * @param voucher
	 */
	public static void launch(Activity activity, Intent it, Product dp, Rule voucher){
		if(activity==null) return;
		if(it==null) return;
		// setClass changes only the target, so every extra the caller already put on the intent
		// stays on it.
		it.setClass(activity, OneKeyPaymentActivity.class);
		it.putExtra(EXTRA_PACKAGE, dp);
		// Removed first so that a voucher from an earlier launch with the same intent does not
		// linger when none is chosen now.
		it.removeExtra(EXTRA_VOUCHER);
		if(voucher!=null){
			it.putExtra(EXTRA_VOUCHER, voucher);
		}
		activity.startActivityForResult(it, 105);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_onekeypayment);
		readIntentExtras();
		initViews();
	}
	
    /**
     * Total is package price times device count, for example 10 × 3 = 30. A fixed voucher of "5"
     * shows 25, one of "40" shows 0, and a voucher with a range shows "30 - ?".
     */
    public void refreshPriceView() {
        try {
            String tmpStr1 = this.getString(R.string.total_pay);
            String tmpStr2 = this.getString(R.string.minus_pay);
            String resultStr = null;
            if (selectedPackage != null) {
                int buyNum = countDevices();
                float tp = calcTotalPrice(selectedPackage, buyNum);
                if (selectedVoucher != null) {
                    if (selectedVoucher.hasRange()) {
                        resultStr = String.format(tmpStr2, "?");
                        minusView.setText(resultStr);
                        resultStr = String.format(tmpStr1, DevicePackageAdapter.formatPrice(tp, false) + " - ?");
                        totalView.setText(resultStr);
                    } else {
                        resultStr = String.format(tmpStr2, selectedVoucher.content);
                        minusView.setText(resultStr);
                        BigDecimal discount = new BigDecimal(selectedVoucher.content);
                        // String.valueOf gives the float's decimal form, so BigDecimal subtracts
                        // the shown digits rather than the binary value.
                        BigDecimal price = new BigDecimal(String.valueOf(tp)).stripTrailingZeros();
                        if (price.subtract(discount).floatValue() > 0) {
                            resultStr = String.format(tmpStr1, price.subtract(discount));
                            totalView.setText(resultStr);
                        } else {
                            resultStr = String.format(tmpStr1, "0");
                            totalView.setText(resultStr);
                        }
                    }
                } else {
                    resultStr = String.format(tmpStr1, DevicePackageAdapter.formatPrice(tp, false));
                    totalView.setText(resultStr);
                    resultStr = String.format(tmpStr2, 0);
                    minusView.setText(resultStr);
                }
            } else {
                resultStr = String.format(tmpStr1, 0);
                totalView.setText(resultStr);
                resultStr = String.format(tmpStr2, 0);
                minusView.setText(resultStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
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
	}

	@Override
	public void onPayStateChanged(boolean payStarting) {
		// Clearing the voucher resets the shown total, and a later tap on pay then sends no
		// voucher.
		if(payStarting&&selectedVoucher!=null){
			//用了优惠券，所以需要更新优惠券列表
			EventBus.getDefault().post(new OrderCreatedEvent());
			selectedVoucher = null;
			refreshPriceView();
		}
	}

	@Override
	public void onPayFailed2() {

	}

	@Override
	public void onPayCancelled() {

	}

	@Override
	public void onPaySuccess2() {

	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.head_back://返回
				finish();
				break;
			case R.id.payView://付款
				Product dp = selectedPackage;
				if (dp == null) {
					Toast.makeText(this.getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
					return;
				}
				// Sends the package together with whichever voucher is still selected, which may
				// be null.
				payWithPackage(dp, selectedVoucher);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
