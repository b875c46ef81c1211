/*
 * Checkout screen for device packages. It serves two cases: a new purchase, where the user picks a
 * quantity, and a purchase for existing device ids, where the quantity is fixed at 1. A
 * DevicePackageFragment provides the chosen package. The total is the package price times the
 * quantity. A voucher is matched to that total automatically, or picked on SelectVoucherActivity,
 * and the payable amount is shown. The voucher list is fetched from ApiClient on a worker thread.
 * It is fetched again when payment begins with a voucher in use and when an OrderCancelEvent
 * arrives through EventBus. onResume re-prices unless the user has just returned from choosing a
 * voucher.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.DevicePackageAdapter;
import com.pelvevik.autorun.fragment.DevicePackageFragment;
import com.pelvevik.autorun.model.Product;
import com.pelvevik.autorun.model.Rule;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.AppConfig;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import models.OrderCancelEvent;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentActivity extends BasePaymentActivity implements View.OnClickListener,DevicePackageFragment.PackageSelectListener {
    private Handler handler;
    private final String TAG = PaymentActivity.class.getSimpleName();
    private TextView titleView;
    private View backButton;
    private EditText buyNumEdit;
    private View addButton;
    private View minusButton;
    private View buyNumLayout;
    private View payNowButton;
    private FragmentManager fragmentManager;
    private DevicePackageFragment packageFragment=null;
    private View voucherView;
    private TextView minusVoucherView;
    private TextView buyNumDesView;
    private TextView realPayView;
    private List<Rule> vouchers;
    /**
     * Voucher currently applied to the price display and passed to the payment calls; null means
     * none.
     */
    private Rule selectedVoucher=null;
    private int buyNum=0;
    /**
     * Upper bound for the quantity, read once when the activity is created.
     */
    private final int maxBuyNum= AppConfig.getMaxBuyNum();
    /**
     * Set when a voucher comes back from SelectVoucherActivity, so the next onResume keeps that
     * choice instead of auto-matching.
     */
    private boolean voucherSelected=false;

    /**
     * True while setLoading is fetching; reloadVouchers returns early while it is set.
     */
    private boolean loadingVouchers=false;

    /**
     * With device ids the count is always 1, whatever buyNum holds (0 in that mode). Otherwise it
     * is the user-chosen quantity.
     */
    private int getBuyCount(){
        int count;
        if(hasDeviceIds()){
            count=1;
        }else{
            count=buyNum;
        }
        return count;
    }


    private void readIntentExtras(){
        try{
            Intent intent = getIntent();

        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Float total, e.g. price 9.9 with 3 units gives about 29.7.
     */
    private float calcTotalPrice(Product pack){
        int buyCount=getBuyCount();
        return pack.getPrice()*buyCount;
    }
    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    boolean isFinished=NetUtil.isActivityFinished(PaymentActivity.this);
                    if(isFinished){
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }
    private void initViews() {
        try {
            titleView = (TextView) findViewById(R.id.head_title);
            backButton = (LinearLayout) findViewById(R.id.head_back);
            voucherView = findViewById(R.id.selectVoucher);
            buyNumLayout = findViewById(R.id.selectBuyNumLay);
            addButton = findViewById(R.id.addNumView);
            minusButton = findViewById(R.id.minusNumView);
            buyNumEdit = (EditText) findViewById(R.id.buyNumView);
            minusVoucherView = (TextView) findViewById(R.id.minusVaule);
            buyNumDesView = (TextView) findViewById(R.id.buyNumDes);
            realPayView = (TextView) findViewById(R.id.realPayView);

            payNowButton = findViewById(R.id.pay_now);

            titleView.setText(R.string.payment_title);

            backButton.setOnClickListener(this);
            voucherView.setOnClickListener(this);
            addButton.setOnClickListener(this);
            minusButton.setOnClickListener(this);
            payNowButton.setOnClickListener(this);

            // With no device ids this is a new purchase: the quantity row is shown, starting at 1.
            // clampBuyNum also writes that 1 into the edit field.
            boolean isNewBuy=!hasDeviceIds();
            if(isNewBuy){
                buyNumLayout.setVisibility(View.VISIBLE);

                String maxNumText=String.format(getString(R.string.buy_device_max_num), maxBuyNum);
                buyNumDesView.setText(maxNumText);

                buyNum=1;
                clampBuyNum();
            }else{
                // In device-id mode buyNum stays 0, and getBuyCount supplies 1 instead.
                buyNum=0;
                buyNumLayout.setVisibility(View.GONE);
            }

            packageFragment =new DevicePackageFragment();
            //传入标识参数，表示是新购或加购//购买时传入true，加购时传入false
            Bundle bundle= DevicePackageFragment.newArguments(isNewBuy,deviceType,devTypeId,false);
            packageFragment.setArguments(bundle);

            fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fragmentContainer, packageFragment);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Runs the network fetch off the UI thread. If reloadPrice is true, it then re-prices on the
     * UI thread with the new list.
     */
    private void reloadVouchers(final boolean reloadPrice){
        Logger.e(TAG,"reloadVoucherList");
        if(loadingVouchers){
            return ;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Passing true means setLoading makes a single attempt and no retries.
                setLoading(true);

                if(reloadPrice){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onPackageSelected();
                        }
                    });
                }
            }
        }).start();
    }
    /**
     * Keeps buyNum within 1..maxBuyNum and mirrors it into the edit field; for example, 0 becomes
     * 1, and with a maximum of 10, 11 becomes 10. If the edit field is not yet bound, buyNum is
     * left as it is.
     */
    private synchronized void clampBuyNum(){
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
     * Starts checkout with request code 105. It reuses the caller's intent when one is given, so
     * that intent's extras are kept.
     */
    public static void startWithIntent(Activity activity, String deviceType,String devTypeId, Intent intent){
        try{
            if(intent==null){
                intent=new Intent(activity, PaymentActivity.class);
            }else{
                intent.setClass(activity, PaymentActivity.class);
            }
            intent=putDeviceType(intent,deviceType,devTypeId);
            activity.startActivityForResult(intent, 105);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Starts checkout for one existing device with request code 105.
     */
    public static void start(Activity activity, String deviceId, String deviceType,String devTypeId) {
        try {
            Intent intent = new Intent(activity,PaymentActivity.class);
            intent = putSingleDeviceId(intent,deviceId,deviceType,devTypeId);

            activity.startActivityForResult(intent, 105);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fills the voucher-discount and amount-to-pay labels. With no package both show 0. With no
     * voucher the discount is 0 and the full total is shown. With a range voucher both show "?".
     */
    private void updatePriceView(Product selectPackage,Rule selectedVoucher){
        try{
            String minusFormat=this.getString(R.string.minus_voucher_value);
            String realPayValue=this.getString(R.string.real_pay_value);

            if(selectPackage!=null){
                float price=calcTotalPrice(selectPackage);

                if(selectedVoucher==null){
                    minusVoucherView.setText(String.format(minusFormat, 0));
                    realPayView.setText(String.format(realPayValue, DevicePackageAdapter.formatPrice(price,false)));
                }else{
                    if(selectedVoucher.hasRange()){
                        minusVoucherView.setText(String.format(minusFormat, "?"));
                        realPayView.setText(String.format(realPayValue, DevicePackageAdapter.formatPrice(price,false)+" - ?"));
                    }else{
                        minusVoucherView.setText(String.format(minusFormat, selectedVoucher.content));

                        // Fixed vouchers are subtracted with BigDecimal, with the float total
                        // converted through its string form. For example, 29.7 minus "5" shows
                        // 24.7, and any result at or below zero shows "0".
                        BigDecimal bigDecimalone=new BigDecimal(selectedVoucher.content);
                        BigDecimal bigDecimalTwo=new BigDecimal(String.valueOf(price)).stripTrailingZeros();

                        if(bigDecimalTwo.subtract(bigDecimalone).floatValue()>0){
                            realPayView.setText(String.format(realPayValue, bigDecimalTwo.subtract(bigDecimalone)));
                        }else{
                            realPayView.setText(String.format(realPayValue, "0"));
                        }
                    }
                }
            }else{
                minusVoucherView.setText(String.format(minusFormat, 0));
                realPayView.setText(String.format(realPayValue,0));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPayStateChanged(boolean isPaying) {
        if(isPaying){
            if(selectedVoucher!=null){
                reloadVouchers(false);
            }

            selectedVoucher=null;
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


    @Override
    public void setLoading(boolean isReload) {
        //从网络加载优惠券列表，失败时重试
        Logger.e(TAG,"getVoucherListFromNet isReload="+isReload);

        int retry=isReload?0:4;

        loadingVouchers=true;
        try{
            while(retry>=0){
                try{
                    String response = ApiClient.getVoucher();
                    Logger.e(TAG,"get voucher data="+response);
                    if(vouchers==null){
                        vouchers=new ArrayList<Rule>();
                    }else{
                        vouchers.clear();
                    }

                    if(TextUtils.isEmpty(response)){
                        retry--;
                        continue ;
                    }

                    JSONObject result = new JSONObject(response);
                    String code = result.getString("code");
                    // Code "200" parses ret.goods_list into Rules, skipping nulls, sorts them by
                    // range and stops. Code "5002" stops with the list left empty.
                    if ("200".equals(code)) {
                        JSONObject dataObject=JsonUtils.getJSONObject("ret",result);

                        JSONArray packages=JsonUtils.getJSONArray("goods_list",dataObject);
                        if(packages!=null && packages.length()>0){
                            JSONObject obj;
                            Rule voucher;
                            for(int i=0;i<packages.length();i++){
                                obj=(JSONObject) packages.opt(i);

                                voucher=Rule.fromJson(TAG, obj);
                                if(voucher!=null){
                                    vouchers.add(voucher);
                                }
                            }

                            Rule.sortByRange(vouchers);
                        }

                        break;
                    } else if ("5002".equals(code)) {
                        break;
                    }

                    retry--;
                }catch (Exception e){
                    e.printStackTrace();

                    retry--;
                }
            }
        }finally{
            // Cleared even if an attempt throws, so later reloads are not blocked.
            loadingVouchers=false;
        }
    }

    @Override
    public void onPackageSelected(){
        try{
            selectedVoucher=null;

            Product selectPackage=packageFragment.getSelectedPackage();
            if(selectPackage!=null){
                float price=calcTotalPrice(selectPackage);

                selectedVoucher= Rule.findMatching(vouchers, price);
            }

            updatePriceView(selectPackage,selectedVoucher);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Delivered on the main thread; reloads the vouchers without re-pricing.
     */
    @Subscribe(threadMode= ThreadMode.MainThread)
    public void onOrderCancelled(OrderCancelEvent event){
        if(event!=null){
            Logger.e(TAG,"有订单被取消，需要刷新优惠券");

            reloadVouchers(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.e(TAG,"onActivityResult requestCode="+requestCode+",resultCode="+resultCode);
        // Result code 1 from a later screen is reported to the caller as RESULT_PAY_SUCCESS, and
        // checkout closes.
        if(resultCode== 1){
            setResult(RESULT_PAY_SUCCESS, data);
            finish();
        }else if (requestCode == 106 && resultCode == SelectVoucherActivity.RESULT_CODE) {
            // onActivityResult runs before onResume, so this flag stops onResume from replacing
            // the voucher the user picked.
            voucherSelected=true;
            if (data.hasExtra("select_voucher")) {
                selectedVoucher = (Rule) data.getSerializableExtra("select_voucher");
            }

            Product pack=packageFragment!=null?packageFragment.getSelectedPackage():null;

            updatePriceView(pack,selectedVoucher);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        try{
            switch (v.getId()) {
                case R.id.head_back:
                    finish();

                    break;
                case R.id.pay_now:
                    Product pack=packageFragment.getSelectedPackage();
                    if (pack == null) {
                        Toast.makeText(getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
                        return ;
                    }

                    // With device ids or a quantity of 1, the single-purchase call is used. A
                    // quantity above 1 uses the batch call.
                    if(hasDeviceIds() || 1==buyNum){//单个直接用单个购买接口时
                        payWithPackage(pack, selectedVoucher);
                    }else if(buyNum>1){//批量购买时
                        payWithBatchCount(pack,selectedVoucher,buyNum);
                    }

                    break;
                case R.id.selectVoucher:
                   final Product pack2=packageFragment.getSelectedPackage();
                    if (pack2 == null) {
                        Toast.makeText(getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
                        return ;
                    }
                    // Opens voucher selection with request 106, which onActivityResult handles,
                    // passing the current quantity.
                    SelectVoucherActivity.startWithDeviceIds(this, pack2, deviceIdList, 106,buyNum);

                    break;
                case R.id.addNumView:
                    // Locks on the edit field so that the increment, the clamp and the re-pricing
                    // run together, e.g. minus at 1 gives 0, which is clamped back to 1.
                    synchronized (buyNumEdit){
                        buyNum++;
                        clampBuyNum();
                        onPackageSelected();
                    }
                    break;
                case R.id.minusNumView:
                    synchronized (buyNumEdit){
                        buyNum--;
                        clampBuyNum();
                        onPackageSelected();
                    }
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_payment);
        // The check keeps the activity from registering with EventBus twice.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }

        // Order matters: the views, and the fragment they create, are built last.
        initHandler();
        readIntentExtras();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);//友盟统计
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // Re-prices with an auto-matched voucher on every resume, except right after a manual
        // voucher pick. The flag is then reset for the next resume.
        if(!voucherSelected){
            onPackageSelected();
        }

        voucherSelected=false;
    }
}
