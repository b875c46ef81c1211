/*
 * Runs the device purchase screen. Standard and custom device type lists are fetched on a
 * background runnable, which posts what=1 or what=2 so handleMessage can pick a tab, fill the
 * ViewPager through one of two pager adapters and build the dot indicator. Each page change calls
 * updateDeviceTypeUi, which makes the embedded DevicePackageFragment reload packages for that
 * type. The price shown is package price times effective buy count, less a voucher that is either
 * auto-matched from voucherList or returned by the voucher screen under request code 106. Pay now
 * hands off to base class payment methods, and vouchers are refetched on a new thread after
 * cancellations or payment starts.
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

import models.OrderCancelEvent;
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
import com.pelvevik.autorun.network.AppConfig;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class NewBuyPaymentActivity extends BasePaymentActivity implements View.OnClickListener,
        DevicePackageFragment.PackageSelectListener, MessageCallback,
        CustomBuyDeviceFragment.PackageSelectListener {
    private final String TAG = NewBuyPaymentActivity.class.getSimpleName();

    /**
     * Number of top menu tabs; initMenu uses it to size menuViews, menuTexts and menuLines.
     */
    private final int tabCount = 2;
    /**
     * 0 shows the standard device types from deviceTypes and 1 the custom ones from specialTypes;
     * most methods here branch on this value.
     */
    private int currentTab = 0;

    private View headBackView;
    private TextView headTitleView;
    private TextView headButtonView;

    private View menuLayout;
    private View[] menuViews;
    private TextView[] menuTexts;
    private View[] menuLines;

    private View page1Layout;
    private View selectVoucherView;

    private View buyNumLayout;
    private View addNumView;
    private View minusNumView;
    private EditText buyNumEdit;
    private TextView buyNumDesView;

    private TextView minusVoucherView;
    private TextView realPayView;

    private View payNowView;

    /**
     * Built with this activity as its callback. The loading runnable posts what=1 when the type
     * lists are ready and what=2 on failure, and handleMessage reacts to them on the UI side.
     */
    private Handler handler = new MessageHandler(this);

    private LinearLayout viewPagerDotLayout;
    /**
     * Filled by buildDots with one dot per page of the current adapter; updateDeviceTypeUi marks
     * only the current page's dot as selected.
     */
    private ImageView[] dotImages;
    private ViewPager viewPager;
    private DeviceTypePagerAdapter deviceTypeAdapter;
    private SpecialDeviceTypePagerAdapter specialDeviceAdapter;
    private CommonLoadAnimView loadAnimView;

    private View page2Layout;
    private DevicePackageFragment packageFragment = null;
    private CustomBuyDeviceFragment customFragment;
    private FragmentManager fragmentManager;
    private final int normalTabCode = 1;
    private final int specialTabCode = 2;

    /**
     * Written by setLoading on a worker thread and read on the UI thread by onPackageSelected,
     * hence volatile. Each load assigns a whole new list rather than editing this one.
     */
    private volatile List<Rule> voucherList;
    /**
     * The voucher applied to the current price. onPackageSelected auto-matches it, the voucher
     * screen result replaces it, and it is cleared when the device type changes or a payment
     * starts.
     */
    private Rule selectedVoucher = null;
    /**
     * Number of devices to buy. In buy mode clampBuyNum keeps it within 1..maxBuyNum; it stays 0
     * when the screen works on existing device ids.
     */
    private int buyNum = 0;
    private final int maxBuyNum = AppConfig.getMaxBuyNum();

    /**
     * Set in onActivityResult for the voucher screen so that the following onResume skips
     * onPackageSelected, which would otherwise replace the chosen voucher with an auto-matched
     * one.
     */
    private boolean returnedFromVoucher = false;
    /**
     * True while setLoading runs; reloadVouchers returns early while it is set.
     */
    private boolean voucherLoading = false;

    /**
     * Shared by reference with DeviceTypePagerAdapter. The load clears and refills this list in
     * place, so a later notifyDataSetChanged shows the new contents.
     */
    private List<FeatureConfig> deviceTypes = new ArrayList<FeatureConfig>();
    private int lastTypeIndex = -1;
    /**
     * Custom device types for tab 1. It is set to null when parsing list2 fails, and handleMessage
     * treats null the same as an empty list.
     */
    private List<AppInfo> specialTypes = new ArrayList<AppInfo>();
    private int lastPackageIndex = -1;

    /**
     * Index of the page currently applied; it is -1 until refreshPager sets it to 0.
     * onPageSelected compares against it to skip repeat updates for the same page.
     */
    private int selectedTypeIndex = -1;
    private FeatureConfig selectedDeviceType = null;
    private AppInfo selectedSpecialType = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_device_payment);
        // Registration is checked first so the same instance is not registered twice;
        // onOrderCancelledEvent only receives events while registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        readIntentExtras();
        initViews();
        // Must follow initViews, because the load uses loadAnimView and its results are drawn into
        // the pager and fragment created there.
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
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // onActivityResult runs before onResume, so when the voucher screen has just returned a
        // choice, the automatic voucher match is skipped once. The flag is then cleared so that
        // later resumes reprice again.
        if (!returnedFromVoucher) {
            onPackageSelected();
        }
        returnedFromVoucher = false;
    }

    private void readIntentExtras() {
        try {
            getIntent();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadDeviceTypes() {
        // With no network nothing is requested. The failure path (what=2) shows the retry view,
        // and a load failure toast follows this one.
        if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessage(2);
            return;
        }

        showLoading();

        ApiClient.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", ApiConfig.getCurrentTermToken());
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));
                    params.put("ver", ApiConfig.APP_VERSION);
                    params.put("spid", ApiConfig.getChannelId(getApplicationContext()));
                    // The signature is computed over the four entries put above and added last, so
                    // it must stay after them; a parameter added after this call would not be
                    // covered by it.
                    params.put("_sign", NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#"));

                    String requestData = ApiClient.getRequest(
                            ApiConfig.buildApiUrl(ApiConfig.PATH_GET_PACKAGE_TYPE), params);
                    Logger.e(TAG, "get device type list data=" + requestData);
                    // A null response falls through to the generic failure message at the end of
                    // the runnable.
                    if (requestData != null) {
                        JSONObject json = new JSONObject(requestData);
                        String code = json.getString("code");
                        // Any code other than "200" posts what=2 with the server's msg text for
                        // the toast and passes the code to UserInfo.promptLogin.
                        if ("200".equals(code)) {
                            JSONObject data = JsonUtils.getJSONObject("data", json);
                            // 处理标准设备类型列表
                            JSONArray array = JsonUtils.getJSONArray("list1", data);
                            // A parse error in list1 escapes to the outer catch and ends in the
                            // generic failure. Entries that FeatureConfig.fromJson returns as null
                            // are skipped.
                            if (array != null) {
                                if (deviceTypes == null) {
                                    deviceTypes = new ArrayList<FeatureConfig>();
                                } else {
                                    deviceTypes.clear();
                                }
                                for (int i=0; i<array.length(); i++) {
                                    JSONObject dtObj = array.optJSONObject(i);
                                    FeatureConfig type = FeatureConfig.fromJson(dtObj);
                                    if (type != null) {
                                        deviceTypes.add(type);
                                    }
                                }
                            }
                            // 存在自定义设备类型列表时重置并填充本地列表
                            try {
                                // Errors here are caught separately so that a bad list2 still lets
                                // the standard types show. In that case specialTypes becomes null
                                // and only tab 0 can be chosen.
                                JSONArray array2 = JsonUtils.getJSONArray("list2", data);
                                if (array2 != null) {
                                    if (specialTypes == null) {
                                        specialTypes = new ArrayList<AppInfo>();
                                    } else {
                                        specialTypes.clear();
                                    }
                                    for (int i=0; i<array2.length(); i++) {
                                        AppInfo item = AppInfo.fromJson(array2.optJSONObject(i));
                                        if (item != null) {
                                            specialTypes.add(item);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                specialTypes = null;
                            }
                            // Posted only after both lists are filled, so handleMessage sees their
                            // final contents.
                            handler.sendEmptyMessage(1);
                            return;
                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = 2;
                            msg.obj = JsonUtils.getString("msg", json);
                            handler.sendMessage(msg);

                            UserInfo.promptLogin(NewBuyPaymentActivity.this, code);
                            return;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Reached on a null response or any exception. msg.obj stays null, so
                // handleMessage shows the default load failure text.
                handler.sendEmptyMessage(2);
            }
        });
    }

    private void showLoading() {
        // loadAnimView is only assigned in initViews, so the check covers calls made before that
        // or after initViews failed early.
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
     * Opens the screen for a result under request code 105, tagging the intent through
     * BasePaymentActivity.putDeviceType with "2" and an empty id.
     */
    public static void startFromActivity(Activity activity) {
        if (activity != null) {
            try {
                Intent intent = new Intent(activity, NewBuyPaymentActivity.class);
                intent = BasePaymentActivity.putDeviceType(intent, String.valueOf(2), "");
                activity.startActivityForResult(intent, 105);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same as startFromActivity, but it also puts the subject_dev_type and game_id extras on the
     * intent.
     */
    public static void startWithSubject(Activity activity, String subjectDevType, String gameId) {
        if (activity != null) {
            try {
                Intent intent = new Intent(activity, NewBuyPaymentActivity.class);
                intent.putExtra("subject_dev_type", subjectDevType);
                intent.putExtra("game_id", gameId);
                intent = BasePaymentActivity.putDeviceType(intent, String.valueOf(2), "");
                activity.startActivityForResult(intent, 105);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Scales and fades ViewPager pages by their distance from the centred position, so
     * neighbouring pages appear smaller and dimmer at the edges.
     */
    static class ZoomPageTransformer implements ViewPager.PageTransformer {
        public static final float MIN_SCALE = 0.9F;
        private final float minAlpha = 0.5F;

        ZoomPageTransformer() {
        }

        @Override
        public void transformPage(View page, float position) {
            // Assumes the page sits directly inside a ViewPager. Subtracting the padding makes k
            // measure the offset in units of the visible area rather than the whole view.
            ViewPager parent = (ViewPager)page.getParent();
            int scrollX = parent.getScrollX();
            int parentWidth = parent.getMeasuredWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            // 页面中心相对可见区域中心的偏移，以可见宽度为单位
            float k = (page.getLeft() - scrollX - (parent.getMeasuredWidth() - page.getWidth()) / 2.0F) / parentWidth;

            // Example: a measured width of 1000 with 100 padding on each side gives parentWidth
            // 800. A page 800 wide at left 100 with scrollX 0 gets k=(100-100)/800=0, so scale 1.0
            // and alpha 1.0. Its neighbour at left 900 gets k=1, so scale 0.9 and alpha 0.5.
            // Halfway, k=0.5 gives scale 0.95 and alpha 0.75.
            if (k >= -1.0F && k <= 1.0F) {
                page.setScaleX(MIN_SCALE + (1.0F - Math.abs(k)) * (1.0F - MIN_SCALE));
                page.setScaleY(MIN_SCALE + (1.0F - Math.abs(k)) * (1.0F - MIN_SCALE));
                page.setAlpha((1.0F - Math.abs(k)) * 0.5F + minAlpha);
            } else {
                // Pages more than one visible width away are held at the smallest scale and alpha,
                // so the values never drop below 0.9 and 0.5.
                page.setScaleX(MIN_SCALE);
                page.setScaleY(MIN_SCALE);
                page.setAlpha(minAlpha);
            }

        }
    }

    /**
     * Only changes the highlight: the selected state of each text and the visibility of each
     * underline. refreshPager switches the pager content separately.
     */
    private void selectMenuTab(int index) {
        for (int i=0; i<menuViews.length; i++) {
            if (i == index) {
                menuTexts[i].setSelected(true);
                menuLines[i].setVisibility(View.VISIBLE);
            } else {
                menuTexts[i].setSelected(false);
                menuLines[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Switches the pager to the adapter for currentTab, creating it on first use and otherwise
     * notifying it. The adapters hold the same list objects that loading refills.
     */
    private void refreshPager() {
        try {
            if (currentTab == 0) {
                if (deviceTypeAdapter == null) {
                    deviceTypeAdapter = new DeviceTypePagerAdapter(getApplicationContext(), deviceTypes);
                } else {
                    deviceTypeAdapter.notifyDataSetChanged();
                }
                // 生成圆点指示器
                buildDots(deviceTypes.size());
                // 关联适配器
                viewPager.setAdapter(deviceTypeAdapter);
            } else if (1 == currentTab) {
                if (specialDeviceAdapter == null) {
                    specialDeviceAdapter = new SpecialDeviceTypePagerAdapter(getApplicationContext(), specialTypes);
                } else {
                    specialDeviceAdapter.notifyDataSetChanged();
                }
                // 生成圆点指示器
                buildDots(specialTypes.size());
                // 关联适配器
                viewPager.setAdapter(specialDeviceAdapter);
            }

            // 默认选择第一项
            selectedTypeIndex = 0;
            // selectedTypeIndex is set before this call so that any onPageSelected(0) that follows
            // sees the same index and does nothing. The page is then applied directly through
            // updateDeviceTypeUi.
            viewPager.setCurrentItem(selectedTypeIndex);
            updateDeviceTypeUi(selectedTypeIndex);
        } catch (Exception ex) {
            // If the chosen list is empty, buildDots does nothing and the get(0) inside
            // updateDeviceTypeUi fails within that method's own catch.
            ex.printStackTrace();
        }
    }

    /**
     * Fills the voucher-discount and amount-to-pay labels from two format strings. With no package
     * both show 0. With no voucher the discount is 0 and the full total is shown. A voucher with a
     * range shows "?" as the discount and the total followed by " - ?".
     */
    private void updatePriceText(Product pack, Rule voucher) {
        try {
            String minusValue = getString(R.string.minus_voucher_value);
            String realPayValue = getString(R.string.real_pay_value);

            if (pack != null) {
                float orgPrice = calcTotalPrice(pack);
                if (voucher == null) {
                    minusVoucherView.setText(String.format(minusValue, "0"));
                    realPayView.setText(String.format(realPayValue,
                            DevicePackageAdapter.formatPrice(orgPrice, false)));
                } else {
                    if (voucher.hasRange()) {
                        minusVoucherView.setText(String.format(minusValue, "?"));
                        realPayView.setText(String.format(realPayValue,
                                DevicePackageAdapter.formatPrice(orgPrice, false) + " - ?"));
                    } else {
                        minusVoucherView.setText(String.format(minusValue, voucher.content));
                        // Voucher content must parse as a decimal. Otherwise the BigDecimal
                        // constructor throws, and the catch leaves the pay label as it was after
                        // the discount label was set.
                        BigDecimal bc = new BigDecimal(voucher.content);
                        // Going through Float.toString and stripTrailingZeros keeps float noise
                        // out of the sum. For example, a package at 12.5 bought twice totals 25.0,
                        // so org is 25, and voucher content "5" shows 20.
                        BigDecimal org = new BigDecimal(Float.toString(orgPrice)).stripTrailingZeros();
                        // 计算抵扣 优惠券后的应付金额
                        if (org.subtract(bc).floatValue() > 0) {
                            realPayView.setText(String.format(realPayValue, org.subtract(bc)));
                        } else {
                            realPayView.setText(String.format(realPayValue, "0"));
                        }
                    }
                }

            } else {
                minusVoucherView.setText(String.format(minusValue, "0"));
                realPayView.setText(String.format(realPayValue, "0"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies the page at selectIndex. It records the type for the active tab and asks
     * packageFragment to reload packages for it: standard types with "2" and their id, custom
     * types with their own type and devType. It then moves the dot highlight, clears any voucher,
     * and resets both price labels to 0. An out-of-range index is caught and logged.
     */
    private void updateDeviceTypeUi(int selectIndex) {
        try {
            String message = "updateUIWhenDeviceTypeChange:" + selectIndex;
            Logger.e(TAG, message);

            selectedTypeIndex = selectIndex;
            int count = 0;
            // 更新标准设备套餐，选中项目
            if (currentTab == 0) {
                count = deviceTypeAdapter.getCount();
                selectedDeviceType = deviceTypes.get(selectIndex);
                packageFragment.refreshByType(String.valueOf(2), selectedDeviceType.id);
            } else if (1 == currentTab) {
                count = specialDeviceAdapter.getCount();
                selectedSpecialType = specialTypes.get(selectIndex);
                packageFragment.refreshByType(selectedSpecialType.type, selectedSpecialType.devType);
            }
            // 更改圆点指示器
            for (int i=0; i<count; i++) {
                if (i == selectIndex) {
                    dotImages[i].setSelected(true);
                } else {
                    dotImages[i].setSelected(false);
                }
            }

            // 重置优惠券选择
            selectedVoucher = null;
            // 更新优惠券UI
            updatePriceText(null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Example: a price of 12.5 with buyNum 3 in buy mode gives 37.5. When device ids exist, the
     * count used is 1 whatever buyNum holds.
     */
    private float calcTotalPrice(Product pack) {
        return pack.getPrice() * getEffectiveBuyNum();
    }

    private int getEffectiveBuyNum() {
        // When hasDeviceIds is true, buyNum is 0 (see initViews), so a single unit is priced
        // instead.
        if (hasDeviceIds()) {
            return 1;
        } else {
            return buyNum;
        }
    }

    /**
     * Tab 0 returns the type chosen on the pager. Tab 1 asks customFragment and returns null while
     * that field is unset.
     */
    private FeatureConfig getSelectedDeviceType() {
        FeatureConfig config = null;
        if (currentTab == 0) {
            config = selectedDeviceType;
        } else if (1 == currentTab && customFragment != null) {
            config = customFragment.getSelectedDeviceType();
        }
        return config;
    }

    private Product getSelectedPackage() {
        Product pack = null;
        // Returns null until the embedded fragment exists and reports a selected package; callers
        // treat null as "no package chosen".
        if (packageFragment != null) {
            pack = packageFragment.getSelectedPackage();
        }
        return pack;
    }

    /**
     * 根据设备类型数量生成对应的导航点
     */
    private void buildDots(int size) {
        // A size of 0 leaves the previous dots and dotImages untouched.
        if (viewPagerDotLayout != null && size > 0) {
            viewPagerDotLayout.removeAllViews();
            int dotSize = DensityUtils.dip2px(getApplicationContext(), 5);
            // 定义小圆点
            dotImages = new ImageView[size];
            //循环取得小点图片
            for (int i = 0; i < size; i++) {
                ImageView imageView = new ImageView(NewBuyPaymentActivity.this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                //setMargins设置于边的距离。
                params.width = dotSize;
                params.height = dotSize;
                // The margins are raw pixels, while the dot size is converted from 5 dp.
                params.setMargins(6, 0, 6, 0);
                imageView.setLayoutParams(params);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // The selector drawable provides both the selected and the normal look;
                // updateDeviceTypeUi toggles setSelected to switch between them.
                imageView.setImageResource(R.drawable.select_device_type_dot_bg2_selector);
                viewPagerDotLayout.addView(imageView);
                dotImages[i] = imageView;
            }
        }
    }

    /**
     * Sets up the title bar. The back view finishes the activity, and the right button, handled in
     * onClick, opens FreeBuyPaymentActivity.
     */
    private void initHeader() {
        try {
            headBackView = findViewById(R.id.head_back);
            headTitleView = (TextView)findViewById(R.id.head_title);
            headButtonView = (TextView)findViewById(R.id.head_button);

            headBackView.setOnClickListener(this);
            headTitleView.setText(R.string.buy_device);

            headButtonView.setVisibility(View.VISIBLE);
            headButtonView.setTextColor(getResources().getColor(R.color.common_top_menu_line_color));
            headButtonView.setText(R.string.new_user_tryplay);
            headButtonView.setOnClickListener(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Binds the two tab views. Each view's tag holds its index, so the shared listener knows which
     * tab was tapped.
     */
    private void initMenu() {
        try {
            menuLayout = findViewById(R.id.menuLay);
            menuViews = new View[tabCount];
            menuTexts = new TextView[tabCount];
            menuLines = new View[tabCount];
            menuViews[0] = findViewById(R.id.menu1);
            menuTexts[0] = (TextView)findViewById(R.id.menu1Text);
            menuLines[0] = findViewById(R.id.menu1Line);
            menuViews[1] = findViewById(R.id.menu2);
            menuTexts[1] = (TextView)findViewById(R.id.menu2Text);
            menuLines[1] = findViewById(R.id.menu2Line);

            // 设置文本内容
            menuTexts[0].setText(R.string.device_type_peizhi);
            menuTexts[1].setText(R.string.device_type_peizhi1);

            // 设置点击事件
            for (int i=0; i<menuViews.length; i++) {
                menuViews[i].setTag(i);
                menuViews[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int index = (Integer)v.getTag();
                            // Tapping the active tab does nothing. Otherwise the highlight and
                            // pager content switch, which also resets the selection to the first
                            // page.
                            if (currentTab != index) {
                                currentTab = index;
                                selectMenuTab(index);
                                refreshPager();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Must run before loadDeviceTypes, because it creates packageFragment, the pager and
     * loadAnimView, which the load results are written into.
     */
    private void initViews() {
        try {
            initHeader();
            initMenu();

            selectVoucherView = findViewById(R.id.selectVoucher);
            buyNumLayout = findViewById(R.id.selectBuyNumLay);
            addNumView = findViewById(R.id.addNumView);
            minusNumView = findViewById(R.id.minusNumView);
            buyNumEdit = (EditText)findViewById(R.id.buyNumView);
            minusVoucherView = (TextView) findViewById(R.id.minusVaule);
            buyNumDesView = (TextView) findViewById(R.id.buyNumDes);
            realPayView = (TextView) findViewById(R.id.realPayView);
            payNowView = findViewById(R.id.pay_now);

            selectVoucherView.setOnClickListener(this);
            addNumView.setOnClickListener(this);
            minusNumView.setOnClickListener(this);
            payNowView.setOnClickListener(this);

            // Buy mode means hasDeviceIds is false. In that case the count row is shown and starts
            // at 1, clamped and written to the edit box. Otherwise the row is hidden and buyNum
            // stays 0.
            boolean is_buy_device = !hasDeviceIds();
            {
                if (is_buy_device) {
                    buyNumLayout.setVisibility(View.VISIBLE);

                    String desText = String.format(getString(R.string.buy_device_max_num), String.valueOf(maxBuyNum));
                    buyNumDesView.setText(desText);

                    buyNum = 1;
                    clampBuyNum();
                } else {
                    buyNum = 0;
                    buyNumLayout.setVisibility(View.GONE);
                }
            }

            {
                page1Layout = findViewById(R.id.page1Lay);

                // 嵌入Fragment
                packageFragment = new DevicePackageFragment();
                // deviceType and devTypeId are base class fields, passed along with the buy-mode
                // flag so the fragment starts with the same context.
                Bundle arguments = DevicePackageFragment.newArguments(is_buy_device, deviceType, devTypeId, false);
                packageFragment.setArguments(arguments);
                fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.fragmentContainer, packageFragment);
                transaction.commit();

                initViewPager();

                // 初始化数据加载提示界面
                loadAnimView = (CommonLoadAnimView) findViewById(R.id.loadAnimView);
                // Retry hides the failure view and runs the whole type load again.
                loadAnimView.setRetryListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadAnimView.hideFailView();
                        loadDeviceTypes();
                    }
                });
            }

            page2Layout = findViewById(R.id.page2Lay);

            // 更新选中标志
            selectMenuTab(currentTab);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds the zoom transformer and a page listener. Only onPageSelected acts, and only when the
     * new page differs from selectedTypeIndex.
     */
    private void initViewPager() {
        try {
            viewPager = (ViewPager)findViewById(R.id.viewPager);
            viewPagerDotLayout = (LinearLayout)findViewById(R.id.viewPager_dot);

            //设置图片滚动的切换效果
            viewPager.setPageTransformer(true, new NewBuyPaymentActivity.ZoomPageTransformer());

            ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    if (position != selectedTypeIndex) {
                        updateDeviceTypeUi(position);
                    } else {
                        Logger.e(TAG, "cancel page selected");
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            };
            viewPager.addOnPageChangeListener(opcl);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 加载优惠券列表，加载之前会清空本地缓存
     */
    private void reloadVouchers(final boolean reloadPrice) {
        Logger.e(TAG, "reloadVoucherList");
        // Skips the request while a fetch is already marked as running.
        if(voucherLoading) {
            return;
        }
        // setLoading makes blocking network calls, so it runs on a new thread. The optional
        // reprice has to go back to the UI thread because it touches views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Passes true, so setLoading makes a single attempt with no retries.
                setLoading(true);
                if (reloadPrice) {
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
     * 从网络加载优惠券列表，失败时重试
     */
    @Override
    public void setLoading(boolean reset) {
        Logger.e(TAG, "getVoucherListFromNet isReload=" + reset);
        // true gives one attempt and false gives five, because tryCount counts down from
        // maxTryCount to 0.
        int maxTryCount = reset ? 0 : 4;
        voucherLoading = true;
        try {
            int count = maxTryCount;
            List<Rule> loaded = new ArrayList<Rule>();
            for (int tryCount=count; tryCount>=0; tryCount--) {
                try {
                    String text = ApiClient.getVoucher();
                    Logger.e(TAG, "get voucher data=" + text);
                    // A new list is started at every attempt and published when the loop ends,
                    // so if all attempts fail or return empty text the list ends up empty rather
                    // than keeping older vouchers.
                    loaded = new ArrayList<Rule>();
                    // Empty text counts as a failed attempt, and the loop tries again while
                    // attempts remain.
                    if (TextUtils.isEmpty(text)) {
                        continue;
                    }

                    JSONObject obj = new JSONObject(text);
                    String code = obj.getString("code");
                    // Code "200" ends the loop with whatever vouchers were parsed, possibly none.
                    // "5002" ends it with an empty list. Any other code or an exception uses up an
                    // attempt.
                    if ("200".equals(code)) {
                        JSONArray array = JsonUtils.getJSONArray("goods_list", JsonUtils.getJSONObject("ret", obj));
                        if (array != null && array.length() > 0) {
                            for (int i=0; i<array.length(); i++) {
                                JSONObject jsonObject = (JSONObject)array.opt(i);
                                // Entries that Rule.fromJson returns as null are dropped.
                                Rule rule = Rule.fromJson(TAG, jsonObject);
                                if (rule != null) {
                                    loaded.add(rule);
                                }
                            }
                            // 对抵扣规则排序
                            Rule.sortByRange(loaded);
                        }
                        break;
                    } else if ("5002".equals(code)) {
                        break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The whole list is swapped in with one assignment, so readers on the UI thread see
            // either the old list or the complete new one.
            voucherList = loaded;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            voucherLoading = false;
        }
    }

    @Override
    public void onPackageSelected() {
        try {
            selectedVoucher = null;

            Product pack = getSelectedPackage();
            // 根据选中的套餐和用户购买数量计算优惠券抵扣之后的支付价格
            if (pack != null) {
                float org = calcTotalPrice(pack);
                selectedVoucher = Rule.findMatching(voucherList, org);
            }

            updatePriceText(pack, selectedVoucher);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.e(TAG, "onActivityResult requestCode=" + requestCode
                + ",resultCode=" + resultCode);
        if (resultCode == 1) {
            setResult(RESULT_PAY_SUCCESS, data);
            finish();
        } else if (requestCode == 106
                && resultCode == SelectVoucherActivity.RESULT_CODE) {
            {
                // Tells onResume, which runs next, not to overwrite this choice.
                returnedFromVoucher = true;
                if (data.hasExtra("select_voucher")) {
                    selectedVoucher = (Rule) data.getSerializableExtra("select_voucher");
                }
                // 根据当前选中且已被选中的优惠券重新计算应付金额
                Product pack = getSelectedPackage();
                updatePriceText(pack, selectedVoucher);
            }
        } else if (requestCode == FreeBuyPaymentActivity.REQUEST_CODE_PAY
                && resultCode == RESULT_PAY_SUCCESS) {
            setResult(RESULT_PAY_SUCCESS, new Intent());
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Keeps buyNum within 1..maxBuyNum and mirrors it into the edit box; with a maximum of 10, for
     * example, 11 becomes 10 and 0 becomes 1. Nothing changes while buyNumEdit is null, so this
     * must run after initViews has found the view.
     */
    private synchronized void clampBuyNum() {
        if (buyNumEdit != null) {
            if (buyNum <= 0) {
                buyNum = 1;
            }
            if (buyNum > maxBuyNum) {
                buyNum = maxBuyNum;
            }
            buyNumEdit.setText(String.valueOf(buyNum));
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.head_back: {
                    finish();
                    break;
                }
                case R.id.head_button: {
                    FreeBuyPaymentActivity.launch(NewBuyPaymentActivity.this);
                    break;
                }
                // The voucher screen needs a chosen package. It receives the package, the device
                // ids, buyNum and request code 106, and its answer arrives in onActivityResult.
                case R.id.selectVoucher: {
                    Product pack = getSelectedPackage();
                    if (pack == null) {
                        Toast.makeText(getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    SelectVoucherActivity.startWithDeviceIds(NewBuyPaymentActivity.this, pack, deviceIdList, 106, buyNum);
                    break;
                }
                case R.id.addNumView: {
                    // Each step is clamped and then repriced, so a press at the limit leaves the
                    // count unchanged but still reruns the voucher match.
                    synchronized (buyNumEdit) {
                        ++buyNum;
                        clampBuyNum();
                        onPackageSelected();
                    }
                    break;
                }
                case R.id.minusNumView: {
                    synchronized (buyNumEdit) {
                        --buyNum;
                        clampBuyNum();
                        onPackageSelected();
                    }
                    break;
                }
                case R.id.pay_now: {
                    // Tab 0 also checks that the chosen standard type is enabled. When it is not,
                    // it shows the type's tag text, or a default message if the tag is empty.
                    if (currentTab == 0) {
                        Logger.e(TAG, "常规购买");
                        FeatureConfig config = getSelectedDeviceType();
                        if (config == null) {
                            Toast.makeText(getApplicationContext(), R.string.please_choice_device_type, Toast.LENGTH_SHORT).show();
                            return;
                        } else if (!config.isEnabled()) {
                            Toast msg = TextUtils.isEmpty(config.tag) ?
                                    Toast.makeText(getApplicationContext(), R.string.buy_disable, Toast.LENGTH_SHORT) :
                                    Toast.makeText(getApplicationContext(), config.tag, Toast.LENGTH_SHORT);
                            msg.show();
                            return;
                        }

                        Product pack = getSelectedPackage();
                        if (pack == null) {
                            Toast.makeText(getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The base class deviceType and devTypeId are overwritten with the chosen
                        // type just before the payment call.
                        deviceType = String.valueOf(2);
                        devTypeId = config.id;
                        // One unit, or existing device ids, goes through payWithPackage; larger
                        // counts go through payWithBatchCount together with the count.
                        if (hasDeviceIds() || buyNum == 1) {
                            payWithPackage(pack, selectedVoucher);
                        } else if (buyNum > 1) {
                            payWithBatchCount(pack, selectedVoucher, buyNum);
                        }
                        return;
                    } else if (1 == currentTab) {
                        Logger.e(TAG, "专属购买");
                        AppInfo appInfo = selectedSpecialType;
                        if (appInfo == null) {
                            Toast.makeText(getApplicationContext(), R.string.please_choice_device_type, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Product pack = getSelectedPackage();
                        if (pack == null) {
                            Toast.makeText(getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Custom types pay with their own type and devType values instead of "2"
                        // and an id.
                        deviceType = appInfo.type;
                        devTypeId = appInfo.devType;
                        if (hasDeviceIds() || buyNum == 1) {
                            payWithPackage(pack, selectedVoucher);
                        } else if (buyNum > 1) {
                            payWithBatchCount(pack, selectedVoucher, buyNum);
                        }
                        return;
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Drops messages once NetUtil.isActivityFinished reports the activity is done, since
            // the views may no longer be usable.
            if (NetUtil.isActivityFinished(NewBuyPaymentActivity.this)) {
                return;
            }

            switch (msg.what) {
                case 1: { //加载提示隐藏
                    hideLoading();
                    // 确定本次显示的产品种类
                    if (deviceTypes != null && deviceTypes.size() > 0
                            && specialTypes != null && specialTypes.size() > 0) {
                        // Both lists have items, so the tab menu is shown and tab 0 starts
                        // selected.
                        menuLayout.setVisibility(View.VISIBLE);
                        currentTab = 0;
                        selectMenuTab(currentTab);
                    } else {
                        menuLayout.setVisibility(View.GONE);
                        // Only one list has items, so the menu is hidden and the tab for the
                        // non-empty list is chosen. With neither, the empty view shows and the
                        // pager is left alone.
                        if (deviceTypes != null && deviceTypes.size() > 0) {
                            currentTab = 0;
                            selectMenuTab(currentTab);
                        } else if (specialTypes != null && specialTypes.size() > 0){
                            currentTab = 1;
                            selectMenuTab(currentTab);
                        } else {
                            loadAnimView.showDefaultEmpty();
                            return;
                        }
                    }
                    // 更新滚动界面数据
                    refreshPager();
                    break;
                }
                case 2:{
                    // Shows the retry view plus a toast with the server message from msg.obj, or a
                    // default failure text when none was given.
                    loadAnimView.showFailView();
                    Toast msgObj;
                    if (msg.obj != null) {
                        msgObj = Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT);
                    } else {
                        msgObj = Toast.makeText(getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT);
                    }
                    msgObj.show();
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onOrderCancelledEvent(OrderCancelEvent event) {
        if (event == null) {
            return;
        }
        String message = "有订单被取消，需要刷新优惠券";
        Logger.e(TAG, message);

        reloadVouchers(false);
    }

    @Override
    public void onPayStateChanged(boolean payStarting) {
        // When a payment starts with a voucher applied, the voucher list is refetched in the
        // background. The selection is cleared either way.
        if (payStarting) {
            if (selectedVoucher != null) {
                reloadVouchers(false);
            }
            selectedVoucher = null;
        }
    }

    @Override
    public void onPaySuccess2() {

    }

    @Override
    public void onPayCancelled() {

    }

    @Override
    public void onPayFailed2() {

    }

    /**
     * Pager adapter for the standard types. It keeps the list reference it was given, so refilling
     * that list and calling notifyDataSetChanged updates the pages.
     */
    static class DeviceTypePagerAdapter extends PagerAdapter {
        private List<FeatureConfig> items;
        private Context context;
        private DisplayImageOptions imageOptions;

        public DeviceTypePagerAdapter(Context context, List<FeatureConfig> items) {
            this.context = context;
            this.items = items;
            // Icons are cached in memory only and decoded as RGB_565, with the default image shown
            // for an empty or failed URI.
            this.imageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.app_image_default)
                    .showImageOnFail(R.drawable.app_image_default).cacheInMemory(true).cacheOnDisk(false)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
        }

        /**
         * Maps a type string to a bundled icon: "5", "3" and "0" get their own drawables, and
         * every other value, "7" included, gets the default.
         */
        private int getIconResForType(String type) {
            int res = R.drawable.new_select_device_type_icon_default;
            if (!"7".equals(type)) {
                if ("5".equals(type)) {
                    res = R.drawable.new_select_device_type_icon_high_resolution;
                } else if ("3".equals(type)) {
                    res = R.drawable.new_select_device_type_icon_big_memory;
                } else if ("0".equals(type)) {
                    res = R.drawable.new_select_device_type_icon_nor;
                }
            }
            return res;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // 加载布局控件
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.viewpager_select_device_type_item, container, false);
            ImageView backgroundView = (ImageView)view.findViewById(R.id.backgroundView);
            LinearLayout featureLayout = (LinearLayout)view.findViewById(R.id.featureLay);
            ImageView flagImage = (ImageView)view.findViewById(R.id.flagImage);
            TextView typeNameView = (TextView)view.findViewById(R.id.typeName);
            TextView resolutionView = (TextView)view.findViewById(R.id.resolution);

            if (position < items.size()) {
                FeatureConfig featureConfig = items.get(position);
                // 更新图片
                ImageLoaderUtil.displayImage("drawable://" + getIconResForType(featureConfig.id), backgroundView, imageOptions);
                // 更新类型名称
                typeNameView.setText(featureConfig.name);
                // 更新设备列表条目
                if (featureConfig.isEnabled()) {
                    List<FeatureConfig.FeatureEntry> features = featureConfig.features;
                    for (int i = 0; features != null && i < features.size(); i++) {
                        FeatureConfig.FeatureEntry feature = features.get(i);
                        if ("model".equals(feature.key)) {
                            continue;
                        } else if ("fenbianlv".equals(feature.key)) {
                            resolutionView.setText(feature.value);
                            continue;
                        }

                        TextView featureView = (TextView)LayoutInflater.from(context)
                                .inflate(R.layout.new_buy_payment_device_feature_item, featureLayout, false);
                        featureView.setText(feature.name);
                        featureLayout.addView(featureView);
                    }
                } else {
                    flagImage.setImageResource(R.drawable.new_buy_device_payment_device_wait_img);
                    flagImage.setVisibility(View.VISIBLE);
                }
            }
            // The view itself is returned as the page key, which isViewFromObject relies on.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added.
            if (object != null && object instanceof View) {
                container.removeView((View)object);
            }
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return items == null ? 0 : items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Same pager setup as for standard types, but for custom types: each available entry shows a
     * single row with its intro text.
     */
    static class SpecialDeviceTypePagerAdapter extends PagerAdapter {
        private List<AppInfo> items;
        private Context context;
        private DisplayImageOptions imageOptions;

        public SpecialDeviceTypePagerAdapter(Context context, List<AppInfo> items) {
            this.context = context;
            this.items = items;
            this.imageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.app_image_default)
                    .showImageOnFail(R.drawable.app_image_default).cacheInMemory(true).cacheOnDisk(false)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
        }

        private int getIconResForType(String type) {
            int res = R.drawable.new_select_device_type_icon_default;
            if (!"7".equals(type)) {
                if ("5".equals(type)) {
                    res = R.drawable.new_select_device_type_icon_high_resolution;
                } else if ("3".equals(type)) {
                    res = R.drawable.new_select_device_type_icon_big_memory;
                } else if ("0".equals(type)) {
                    res = R.drawable.new_select_device_type_icon_nor;
                }
            }
            return res;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // 加载布局控件
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.viewpager_select_device_type_item, container, false);
            ImageView backgroundView = (ImageView)view.findViewById(R.id.backgroundView);
            LinearLayout featureLayout = (LinearLayout)view.findViewById(R.id.featureLay);
            ImageView flagImage = (ImageView)view.findViewById(R.id.flagImage);
            TextView typeNameView = (TextView)view.findViewById(R.id.typeName);
            TextView resolutionView = (TextView)view.findViewById(R.id.resolution);

            if (position < items.size()) {
                AppInfo appInfo = items.get(position);
                // 更新图片
                ImageLoaderUtil.displayImage("drawable://" + getIconResForType(appInfo.id), backgroundView, imageOptions);
                // 更新类型名称
                typeNameView.setText(appInfo.name);
                // 更新设备列表条目
                if (appInfo.isAvailable()) {
                    TextView featureView = (TextView)LayoutInflater.from(context)
                            .inflate(R.layout.new_buy_payment_device_feature_item, featureLayout, false);
                    featureView.setText(appInfo.intro);
                    featureLayout.addView(featureView);
                } else {
                    flagImage.setImageResource(R.drawable.new_buy_device_payment_device_wait_img);
                    flagImage.setVisibility(View.VISIBLE);
                }
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object != null && object instanceof View) {
                container.removeView((View)object);
            }
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return items == null ? 0 : items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
