/*
 * Lets the user pick a model to upgrade an existing device to, shows the price gap after any
 * voucher, and hands the choice to the inherited payment flow. onCreate reads the device id,
 * builds the views and starts loadDeviceTypes, whose worker thread fills fetchedDeviceTypes and
 * posts a message to UpgradeHandler. On the main thread, handleMessage copies the models into
 * deviceTypes, builds the pager and dots, and selects the first model. Page changes call
 * selectDevice, which updates the shared selection fields and the price text. onResume picks a
 * voucher with chooseBestVoucher unless onActivityResult has just set one, and the pay button
 * passes the selection to payWithPid.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.DevicePackageAdapter;
import com.pelvevik.autorun.model.FeatureConfig;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.model.Rule;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DensityUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.umeng.analytics.MobclickAgent;

import models.OrderCancelEvent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备升级界面
 */
public class DeviceUpgradeActivity extends BasePaymentActivity implements
        View.OnClickListener{
    /**
     * Extra key for the device id: launch writes it and readIntentExtras reads it back.
     */
    private static final String KEY_DEVICE_ID = "device_id";
    /**
     * 调用该Activity的requestCode
     */
    public final static int REQUEST_CODE = 301;
    /**
     * Log tag used by every Logger call here.
     */
    private final String TAG = DeviceUpgradeActivity.class.getSimpleName();
    //头部
    private TextView headTitleView;
    private View headBackView;

    //viewpager
    private ViewPager viewPager;
    private LinearLayout dotLayout;
    /**
     * One indicator per model, rebuilt by buildDots; selectDevice indexes it by page position, so
     * its length has to match the adapter count.
     */
    private ImageView[] dotViews;

    private TextView deviceUpgradeToView;
    private View upgradeDesTitleView;
    private LinearLayout contentLayout;
    private View upgradeRuleView;
    private View selectVoucherView;
    private View selectBuyNumView;
    private TextView minusValueView;
    private TextView realPayView;
    private View payNowView;

    private com.pelvevik.autorun.view.CommonLoadAnimView loadAnimView;

    /**
     * Message codes posted from the loading thread to UpgradeHandler.
     */
    private final int MSG_LOAD_OK = 1;
    private final int MSG_LOAD_FAIL = 2;
    private final int MSG_NO_DEVICE_TYPE = 3;

    private String deviceId;
    /**
     * Created on the first successful load and bound to deviceTypes, so later loads clear and
     * refill that list in place for the adapter to see the new contents.
     */
    private NewBuyPaymentActivity.DeviceTypePagerAdapter pagerAdapter;
    /**
     * Null until loadVoucherList first runs; it then holds the parsed vouchers sorted by
     * Rule.sortByRange, and chooseBestVoucher searches it.
     */
    private List<Rule> vouchers;

    //型号数据
    private List<FeatureConfig> deviceTypes = new ArrayList();
    /**
     * Written only by the loading thread and copied into deviceTypes on the main thread, so the
     * list the adapter shows changes only on the UI thread.
     */
    private List<FeatureConfig> fetchedDeviceTypes = new ArrayList();

    //当前选中型号的索引
    private int selectedIndex = -1;
    //当前选中的型号数据
    private FeatureConfig selectedDeviceType = null;

    //当前选中的优惠券
    private Rule selectedVoucher = null;
    //是否从选择优惠券界面返回回来的
    private boolean returnedFromVoucher = false;
    //是否正在加载优惠券列表
    private boolean loadingVouchers = false;

    private AlertDialog dialog = null;

    private final boolean unusedFlag = false;

    /**
     * Created during activity construction on the main thread, so its messages are handled there.
     */
    private final UpgradeHandler handler = new UpgradeHandler(this);

    /**
     * Holds the activity weakly, so a message still queued after the activity is gone does not
     * keep it alive and is simply dropped.
     */
    private static class UpgradeHandler extends Handler {
        private final WeakReference<DeviceUpgradeActivity> activityRef;

        public UpgradeHandler(DeviceUpgradeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DeviceUpgradeActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * 读取传入的参数
     */
    private void readIntentExtras() {
        // With no id, or an empty one, it shows a toast and finishes; finish does not stop
        // onCreate, so initViews and loadDeviceTypes still run afterwards.
        try {
            Intent intent = getIntent();
            if (intent != null) {
                if (intent.hasExtra(KEY_DEVICE_ID))
                    deviceId = intent.getStringExtra(KEY_DEVICE_ID);
            }

            if (TextUtils.isEmpty(deviceId)) {
                Toast.makeText(getApplicationContext(), R.string.upgrade_fail,
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 加载优惠券列表
     *
     * @param isReload 是否为重新加载（重新加载时只尝试一次）
     */
    private void loadVoucherList(final boolean isReload) {
        Logger.e(TAG, "getVoucherListFromNet isReload=" + isReload);
        // The first load gets five attempts (retries 4, 3, 2, 1, 0 all pass the loop test) and a
        // reload gets one (retries 0).
        int retries = isReload ? 0 : 4;
        // Raised for the whole load and cleared in the finally block even on early return or
        // exception; reloadVoucherList checks it so loads do not overlap.
        loadingVouchers = true;
        try {
            while (retries >= 0) {
                try {
                    // Blocking call; reloadVoucherList runs this method on its own worker thread.
                    final String data = ApiClient.getVoucher();

                    Logger.e(TAG, "get voucher data=" + data);
                    // The list is emptied before each attempt, so a failed attempt leaves it empty
                    // and a successful one replaces the earlier contents.
                    if (vouchers == null) vouchers = new ArrayList<>();
                    else vouchers.clear();

                    if (!TextUtils.isEmpty(data)) {
                        JSONObject json = new JSONObject(data);
                        String code = json.getString("code");
                        // Code 200 ends retrying even with no goods_list entries; each entry is
                        // parsed with Rule.fromJson, entries that yield null are skipped, and the
                        // rest are sorted.
                        if ("200".equals(code)) {
                            JSONArray vouchersArray = JsonUtils.getJSONArray("goods_list", JsonUtils.getJSONObject("ret", json));
                            if (vouchersArray != null && vouchersArray.length() > 0) {
                                for (int i = 0; i < vouchersArray.length(); i++) {
                                    JSONObject temp = (JSONObject) vouchersArray.opt(i);
                                    Rule rule = Rule.fromJson(TAG, temp);
                                    if (rule != null) vouchers.add(rule);
                                }
                                Rule.sortByRange(vouchers);
                            }
                            return;
                        } else if ("5002".equals(code)) {
                            return;
                        } else {
                            // Any other code, or an empty response, uses up one attempt.
                            retries--;
                        }
                    } else retries--;
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        break;
                    }
                    // A thrown exception also uses up one attempt, so a failing network call is
                    // retried up to the same limit.
                    retries--;
                }
            }
        } finally {
            loadingVouchers = false;
        }
    }

    /**
     * 从已获取到的所有优惠券中选择合适的优惠券
     */
    private void chooseBestVoucher() {
        // Clears the voucher, then asks Rule.findMatching for one that fits the selected model's
        // price; with no model selected the voucher stays null and the display shows zeros.
        try {
            selectedVoucher = null;
            if (selectedDeviceType != null) {
                float price = getDevicePrice();
                selectedVoucher = Rule.findMatching(vouchers, price);
            }

            updatePriceDisplay(selectedDeviceType, selectedVoucher);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理handler发来的消息
     *
     * @param msg
     */
    private void handleMessage(Message msg) {
        try {
            // The loading thread may finish after the user has left, so late messages are ignored
            // once the activity is finished.
            if (NetUtil.isActivityFinished(DeviceUpgradeActivity.this)) {
                return;
            }
            switch (msg.what) {
                // Shows the retry view plus the server's msg text when the loader attached one,
                // otherwise a generic failure toast.
                case MSG_LOAD_FAIL:
                    loadAnimView.showFailView();
                    if (msg.obj != null)
                        Toast.makeText(getApplicationContext(),
                                (String) msg.obj, Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(getApplicationContext(),
                                R.string.load_data_fail, Toast.LENGTH_SHORT)
                                .show();
                    break;
                case MSG_LOAD_OK:
                    hideLoading();
                    // Only a non-empty result replaces the models; the adapter is created once and
                    // reused on later loads.
                    if (fetchedDeviceTypes != null && fetchedDeviceTypes.size() > 0) {
                        if (deviceTypes != null) {
                            deviceTypes.clear();
                        } else deviceTypes = new ArrayList<>();
                        deviceTypes.addAll(fetchedDeviceTypes);
                        if (pagerAdapter == null) {
                            pagerAdapter = new NewBuyPaymentActivity.DeviceTypePagerAdapter(
                                    getApplicationContext(), deviceTypes);
                        }
                        // Dots are built before selectDevice runs, because selectDevice indexes
                        // dotViews.
                        buildDots(deviceTypes.size());
                        viewPager.setAdapter(pagerAdapter);
                        pagerAdapter.notifyDataSetChanged();
                        // selectedIndex is set to 0 before setCurrentItem, so the page listener
                        // ignores any callback for page 0 and selectDevice runs once, explicitly.
                        selectedIndex = 0;
                        viewPager.setCurrentItem(selectedIndex);
                        selectDevice(selectedIndex);
                    } else {
                        // An empty result shows the empty view instead of a pager.
                        if (pagerAdapter != null) {
                            pagerAdapter.notifyDataSetChanged();
                        }

                        loadAnimView.showDefaultEmpty();
                    }
                    break;
                // Codes 5035 and 5036 end the screen with a toast instead of showing a retry view.
                case MSG_NO_DEVICE_TYPE:
                    Toast.makeText(getApplicationContext(),
                            R.string.no_available_upgrade_device_type,
                            Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The price is stored as a string in options.key, filled from gap_money, e.g. "12.5" gives
     * 12.5f; an unparsable or null key throws, and each caller catches that in its own try block.
     */
    private float getDevicePrice() {
        if (selectedDeviceType != null) {
            return Float.parseFloat(selectedDeviceType.options.key);
        }
        return 0;
    }

    /**
     * 获取型号列表
     */
    private void loadDeviceTypes() {
        // 无网络则提示
        if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
            // Without a network it posts the failure message, so the retry view appears, rather
            // than starting a thread.
            Toast.makeText(getApplicationContext(), R.string.no_network,
                    Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessage(MSG_LOAD_FAIL);
            return;
        }

        // Runs on the main thread before the worker starts, so the loading animation covers the
        // request.
        showLoading();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The signature is computed over the same parameter map that builds the query
                    // string, using ApiConfig.ENCRYPT_KEY and "#", so a parameter added after it
                    // would go unsigned.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", ApiConfig.getCurrentTermToken());
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));
                    params.put("ver", ApiConfig.APP_VERSION);
                    params.put("spid", ApiConfig.getChannelId(getApplicationContext()));
                    params.put("tid", deviceId);
                    String baseUrl = ApiConfig.buildApiUrl(ApiConfig.PATH_USER_TERM_UPGRADE);
                    String url = baseUrl + NetUtil.buildQuery(params, null) + "&_sign=" + NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
                    // Only the base URL is logged, not the token-bearing query.
                    Logger.e(TAG, "get upgrade device type list url=" + baseUrl);
                    String data = NetUtil.decodeResponse(NetUtil.httpGet(url));
                    Logger.e(TAG, "get upgrade device type list data=" + data);
                    // A null response falls through to the failure message at the end of run.
                    if (data != null) {
                        JSONObject json = new JSONObject(data);
                        String code = json.getString("code");
                        if ("200".equals(code)) {
                            // For each element, dev_info becomes a FeatureConfig, gap_money builds
                            // its OptionGroup, and the upgrade_des strings become the feature
                            // lines that showDeviceInfo lists.
                            JSONArray array = JsonUtils.getJSONArray("data", json);
                            JSONObject temp;
                            JSONArray jsonArray;
                            FeatureConfig node = null;
                            String price = null;
                            FeatureConfig.OptionGroup optionGroup = null;
                            JSONObject nodeJson = null;
                            // If the response has no data array, the previously fetched models are
                            // left as they are.
                            if (array != null) {
                                if (fetchedDeviceTypes == null) {
                                    fetchedDeviceTypes = new ArrayList<>();
                                } else {
                                    fetchedDeviceTypes.clear();
                                }
                                for (int i = 0; i < array.length(); i++) {
                                    temp = array.optJSONObject(i);
                                    //终端信息
                                    nodeJson = JsonUtils.getJSONObject("dev_info", temp);
                                    node = FeatureConfig.fromJson(nodeJson);
                                    // Elements whose dev_info does not parse are skipped, so the
                                    // list can be shorter than the array.
                                    if (node != null) {
                                        //价格
                                        price = JsonUtils.getString("gap_money", temp);
                                        optionGroup = new FeatureConfig.OptionGroup(price);
                                        //特性
                                        jsonArray = JsonUtils.getJSONArray("upgrade_des", nodeJson);
                                        for (int m = 0; jsonArray != null && m < jsonArray.length(); m++) {
                                            optionGroup.addValue(jsonArray.optString(m));
                                        }
                                        node.options = optionGroup;
                                        fetchedDeviceTypes.add(node);
                                    }
                                }
                            }
                            // Sent for code 200 even when no models were kept; the handler then
                            // shows the empty view.
                            handler.sendEmptyMessage(MSG_LOAD_OK);
                        } else if ("5035".equals(code) || "5036".equals(code)) {
                            handler.sendEmptyMessage(MSG_NO_DEVICE_TYPE);
                        } else {
                            // Other codes report the server's msg and pass the code to
                            // UserInfo.promptLogin.
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_LOAD_FAIL;
                            msg.obj = JsonUtils.getString("msg", json);
                            handler.sendMessage(msg);
                            UserInfo.promptLogin(DeviceUpgradeActivity.this, code);
                        }
                        // Returning skips the trailing failure message; only exceptions and a null
                        // response reach it.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(MSG_LOAD_FAIL);
            }
        }).start();
    }

    /**
     * Builds one 5dp square dot per model with 6px side margins (setMargins takes pixels); a count
     * of 0 leaves any old dots in place.
     */
    private void buildDots(int count) {
        if (dotLayout != null && count > 0) {
            dotLayout.removeAllViews();
            int unit = DensityUtils.dip2px(
                    getApplicationContext(), 5);
            dotViews = new ImageView[count];
            for (int i = 0; i < count; i++) {
                ImageView imageView = new ImageView(
                        DeviceUpgradeActivity.this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                params.width = unit;
                params.height = unit;
                params.setMargins(6, 0, 6, 0);
                imageView.setLayoutParams(params);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // The selector drawable changes with the selected state that selectDevice sets on
                // each dot.
                imageView.setImageResource(R.drawable.select_device_type_dot_bg2_selector);
                dotLayout.addView(imageView);
                dotViews[i] = imageView;

            }
        }
    }

    private void initHeader() {
        try {
            headTitleView = (TextView) findViewById(R.id.head_title);
            headBackView = findViewById(R.id.head_back);

            headTitleView.setText(R.string.upgrade_device_type);
            // The back button finishes the screen through the anonymous listener set below.
            headBackView.setOnClickListener(this);

            headBackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        try {
            initHeader();

            deviceUpgradeToView = (TextView) findViewById(R.id.deviceUpgradeTo);
            upgradeDesTitleView = findViewById(R.id.upgradeDesTitle);
            contentLayout = (LinearLayout) findViewById(R.id.contentLay);
            upgradeRuleView = findViewById(R.id.ll_goUpGradeRule);
            upgradeRuleView.setOnClickListener(this);
            selectVoucherView = findViewById(R.id.selectVoucher);
            // The voucher and quantity rows start hidden and nothing here shows them again.
            selectVoucherView.setVisibility(View.GONE);
            selectBuyNumView = findViewById(R.id.selectBuyNumLay);
            selectBuyNumView.setVisibility(View.GONE);
            minusValueView = (TextView) findViewById(R.id.minusVaule);
            realPayView = (TextView) findViewById(R.id.realPayView);
            payNowView = findViewById(R.id.pay_now);

            selectVoucherView.setOnClickListener(this);
            payNowView.setOnClickListener(this);

            initViewPager();

            loadAnimView = (CommonLoadAnimView) findViewById(R.id.loadAnimView);
            // Retry hides the failure view and repeats the whole model load.
            loadAnimView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadAnimView.hideFailView();
                    loadDeviceTypes();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化ViewPaper
     */
    private void initViewPager() {
        try {
            viewPager = (ViewPager) findViewById(R.id.viewPager);
            dotLayout = (LinearLayout) findViewById(R.id.viewPager_dot);

            viewPager.setPageTransformer(true, new NewBuyPaymentActivity.ZoomPageTransformer());
            ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int arg0) {
                    // Ignores a selection of the page already recorded, e.g. the callback from the
                    // setCurrentItem call after a load.
                    if (arg0 != selectedIndex) {
                        selectDevice(arg0);
                    }
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            };
            viewPager.setOnPageChangeListener(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 重新加载优惠券列表
     *
     * @param needChoice 加载完成后是否自动选择优惠券
     */
    private void reloadVoucherList(final boolean needChoice) {
        Logger.e(TAG, "reloadVoucherList");
        // Skips the call while another voucher load is running, so the shared list is not rebuilt
        // twice at once.
        if (loadingVouchers) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadVoucherList(true);
                // The voucher is chosen on the UI thread because chooseBestVoucher updates views.
                if (needChoice)
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chooseBestVoucher();
                        }
                    });
            }
        }).start();
    }

    /**
     * Does nothing for a null activity; otherwise it passes devType through putDeviceType with "0"
     * and adds the device id.
     */
    public static void launch(Activity activity, String deviceId, String devType) {
        if (activity != null) {
            Intent intent = new Intent(activity, DeviceUpgradeActivity.class);
            intent = putDeviceType(intent, devType, "0");
            intent.putExtra(KEY_DEVICE_ID, deviceId);
            // The result comes back to the caller under request code REQUEST_CODE.
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }

    /**
     * 显示加载动画
     */
    private void showLoading() {
        if (loadAnimView != null) {
            loadAnimView.showLoading();
        }
    }

    /**
     * 停止加载动画
     */
    private void hideLoading() {
        if (loadAnimView != null) {
            loadAnimView.stopLoading();
        }
    }

    /**
     * Delivered on the main thread by EventBus; it only logs that an order was cancelled.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onOrderCancelled(OrderCancelEvent event) {
        if (event != null) {
            Logger.e(TAG, "有订单被取消，需要刷新优惠券");
        }
    }

    /**
     * 更新显示的设备型号的相关信息
     *
     * @param deviceType
     * @param voucher
     */
    private void updatePriceDisplay(FeatureConfig deviceType, Rule voucher) {
        // A missing model shows 0 on both lines and no voucher shows the full price; a voucher
        // with a range shows "?" placeholders, while a fixed voucher subtracts its content as an
        // amount.
        try {
            String myFmt1 = getString(R.string.minus_voucher_value);
            String myFmt2 = getString(R.string.device_upgrade_gap_money);
            if (deviceType != null) {
                float price = getDevicePrice();
                if (voucher == null)//没有优惠凭证
                {
                    minusValueView.setText(String.format(myFmt1, "0"));
                    realPayView.setText(String.format(myFmt2, DevicePackageAdapter.formatPrice(price, false)));
                } else {
                    if (voucher.hasRange())//有满减范围的优惠凭证
                    {
                        minusValueView.setText(String.format(myFmt1, "?"));
                        String value = ((DevicePackageAdapter.formatPrice(price, false)) + " - ?");
                        realPayView.setText(String.format(myFmt2, value));
                    } else {
                        minusValueView.setText(String.format(myFmt1, voucher.content));
                        BigDecimal b1 = new BigDecimal(voucher.content);
                        // The float goes through String.valueOf first, so 12.3f becomes the
                        // decimal 12.3 rather than its binary expansion.
                        BigDecimal b2 = new BigDecimal(String.valueOf(price)).stripTrailingZeros();
                        // Example: price 12.5 with voucher "5" shows 7.5; with voucher "20" the
                        // difference is -7.5, not above zero, so "0" is shown.
                        if (((b2.subtract(b1).floatValue()) > 0) == true)
                            realPayView.setText(String.format(myFmt2, b2.subtract(b1)));
                        else
                            realPayView.setText(String.format(myFmt2, "0"));
                    }
                }
            } else {
                minusValueView.setText(String.format(myFmt1, "0"));
                realPayView.setText(String.format(myFmt2, "0"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 选择型号
     *
     * @param selectIndex
     */
    private void selectDevice(int selectIndex) {
        // Records the index, marks only its dot selected, and stores the model and its id in
        // devTypeId for payment. It clears the voucher, so the price shows with no discount until
        // chooseBestVoucher or onActivityResult sets one; a bad index throws and is caught here.
        try {
            selectedIndex = selectIndex;
            int count = pagerAdapter.getCount();
            for (int i = 0; i < count; i++) {
                if (i == selectIndex) {
                    dotViews[i].setSelected(true);
                } else {
                    dotViews[i].setSelected(false);
                }
            }
            selectedDeviceType = deviceTypes.get(selectIndex);
            devTypeId = selectedDeviceType.id;
            selectedVoucher = null;
            showDeviceInfo(selectedDeviceType);
            updatePriceDisplay(selectedDeviceType, selectedVoucher);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示设备的基础信息
     *
     * @param deviceType
     */
    private void showDeviceInfo(FeatureConfig deviceType) {
        // Rebuilds the title and feature list for a model; loadDeviceTypes sets options on every
        // model it adds, so optionGroup is present for loaded models.
        if (deviceType != null) {
            Logger.e(TAG, "name=" + deviceType.name);
            deviceUpgradeToView.setText(String.format(
                    getString(R.string.device_upgrade_to), deviceType.name));

            contentLayout.removeAllViews();

            FeatureConfig.OptionGroup optionGroup = deviceType.options;
            // With no feature lines, both the feature title and the list are hidden.
            if (optionGroup.values != null && optionGroup.values.size() > 0) {
                upgradeDesTitleView.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.VISIBLE);
                LayoutInflater inflater = LayoutInflater
                        .from(getApplicationContext());
                View itemView;
                TextView valueTextView;
                LinearLayout.LayoutParams params;
                for (int i = 0; i < optionGroup.values.size(); i++) {
                    // Inflating against contentLayout without attaching yields LinearLayout
                    // params, so the cast below holds and each item gets a 6dp top margin.
                    itemView = inflater.inflate(
                            R.layout.device_upgrade_feature_item,
                            contentLayout, false);
                    valueTextView = (TextView) itemView
                            .findViewById(R.id.textView);
                    valueTextView.setText(optionGroup.values.get(i));
                    params = (LinearLayout.LayoutParams) itemView
                            .getLayoutParams();
                    params.setMargins(0, DensityUtils.dip2px(
                            getApplicationContext(), 6), 0, 0);
                    itemView.setLayoutParams(params);
                    contentLayout.addView(itemView);
                }
            } else {
                upgradeDesTitleView.setVisibility(View.GONE);
                contentLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPayStateChanged(boolean loading) {
        // A pay state change with loading true drops the chosen voucher; false leaves it.
        if (loading)
            selectedVoucher = null;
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.e(TAG, "onActivityResult requestCode=" + requestCode + "," +
                "resultCode=" + resultCode);
        // Android calls this before onResume, so setting returnedFromVoucher here stops onResume
        // from replacing the chosen voucher; if the result has no voucher extra, the previous one
        // is kept.
        if (requestCode == 106 && resultCode == SelectVoucherActivity.RESULT_CODE) //支付界面选择优惠券后返回
        {
            returnedFromVoucher = true;
            if (data.hasExtra(SelectVoucherActivity.RESULT_EXTRA_VOUCHER)) {
                selectedVoucher = (Rule) data.getSerializableExtra(SelectVoucherActivity.RESULT_EXTRA_VOUCHER);
            }
            updatePriceDisplay(selectedDeviceType, selectedVoucher); //显示
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                //升级规则
                case R.id.ll_goUpGradeRule:
                    // Opens the upgrade rule page in WebViewActivity under the rule title.
                    WebViewActivity.launch(DeviceUpgradeActivity.this, "http://app.example/rule/", getString(R.string.device_upgrade_rule));
                    break;
                //立刻支付
                case R.id.pay_now:
                    // Paying requires a model; a disabled model shows its tag, or a default
                    // message when the tag is empty, and stops there.
                    if (selectedDeviceType == null) {
                        Toast.makeText(getApplicationContext(), R.string.please_choice_device_type, Toast.LENGTH_SHORT).show();
                    } else {
                        if (!selectedDeviceType.isEnabled()) {
                            if (TextUtils.isEmpty(selectedDeviceType.tag))
                                Toast.makeText(getApplicationContext(), R.string.buy_disable, Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(getApplicationContext(), selectedDeviceType.tag, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Passes the voucher (possibly null), the price string from options.key
                        // and the device id to the inherited payment call.
                        payWithPid(selectedVoucher, selectedDeviceType.options.key, deviceId);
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
        setContentView(R.layout.activity_device_upgrade);
        // The guard avoids registering twice with EventBus; onDestroy removes the registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Order matters: the id is needed by the load, and the views must exist before the handler
        // fills the pager.
        readIntentExtras();
        initViews();
        loadDeviceTypes();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Analytics sessions are paired: paused here and resumed in onResume.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume no model is loaded yet, so chooseBestVoucher leaves the voucher null
        // and shows zeros.
        MobclickAgent.onResume(this);

        //从本界面去支付界面后返回回来时不要去选择优惠券
        if (!returnedFromVoucher) chooseBestVoucher();
        // The flag is reset, so only the resume right after a voucher result skips the automatic
        // choice.
        returnedFromVoucher = false;
    }

}
