/*
 * Lets the user buy a VIP service. onCreate builds the views, puts a VipServicePackageFragment in
 * the page, and starts loadServiceTypes. That method fetches service categories on a worker thread
 * into fetchedTypes and posts successWhat or failWhat to the handler. handleMessage then copies
 * the categories into typeList, shows them in a scaled ViewPager carousel with indicator dots, and
 * selects the first one. Selecting a category passes its key to the fragment. Selecting a package
 * recomputes the voucher and the discount and pay-amount texts, and the pay button hands package
 * and voucher to requestVipOrder.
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
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.DevicePackageAdapter;
import com.pelvevik.autorun.fragment.VipServicePackageFragment;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.Banner;
import com.pelvevik.autorun.model.Product2;
import com.pelvevik.autorun.model.Rule;
import com.pelvevik.autorun.model.UserInfo;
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
 * 购买会员服务
 */
public class VipServicePaymentActivity extends VipBasePaymentActivity implements MessageCallback, OnClickListener, VipServicePackageFragment.PackageListener {
    private final String TAG = VipServicePaymentActivity.class.getSimpleName();

    /**
     * Message codes that loadServiceTypes posts and handleMessage switches on; a failWhat message
     * may carry the server's "msg" text in obj.
     */
    private final int successWhat = 1;//加载服务分类成功
    private final int failWhat = 2;//加载服务分类失败

    /**
     * Passed by launch to startActivityForResult so the caller can match the result to this
     * screen.
     */
    public static final int REQUEST_CODE = 101;
    private TextView headTitleView;
    private View headBackView;
    private CommonLoadAnimView loadAnimView;
    private ViewPager viewPager;
    private LinearLayout dotContainer;

    /**
     * Voucher applied to the price; cleared on every category change, package change or
     * setLoading(true), and filled either by Rule.findMatching or by the voucher-selection result.
     */
    private Rule selectedVoucher = null;
    private TextView minusValueView;
    private TextView realPayView;
    private View selectVoucherView;
    private View payNowView;

    private FragmentManager fragmentManager;
    /**
     * Set when a voucher result arrives so the onResume that follows does not rerun
     * onPackageSelected and overwrite that voucher with an automatic match; onResume clears it
     * again.
     */
    private boolean resultReturned = false;
    private boolean reloading = false;
    /**
     * Built with this activity as its MessageCallback; the loader thread posts
     * successWhat/failWhat here instead of touching views itself.
     */
    private Handler handler = new MessageHandler(this);

    /**
     * List the pager adapter holds by reference; it is cleared and refilled in place so the same
     * adapter stays valid across reloads.
     */
    private List<Banner> typeList = new ArrayList<Banner>();
    /**
     * Filled by the loader thread and copied into typeList only in handleMessage.
     */
    private List<Banner> fetchedTypes = new ArrayList<Banner>();
    /**
     * Starts at -1 so the first page selection always differs; the page listener compares against
     * it to skip reselecting the current page.
     */
    private int selectedIndex = -1;
    private Banner selectedType = null;
    private String selectedTypeId;
    /**
     * One dot per category, rebuilt by buildDots and toggled by selectType; its length matches
     * typeList and therefore the adapter count.
     */
    private ImageView[] dots;
    private ServiceTypePagerAdapter pagerAdapter;
    private VipServicePackageFragment packageFragment = null;
    /**
     * Candidate vouchers searched by Rule.findMatching against the package price.
     */
    private List<Rule> vouchers;

    /**
     * Fixed at false, which hides the voucher-selection row and makes getPriceScale return 1.
     */
    private final boolean enabled = false;

    /**
     * Multiplier for package prices: 0 when enabled is true, otherwise 1, so with enabled false a
     * 30.0 package stays 30.0.
     */
    private int getPriceScale() {
        return enabled ? 0 : 1;
    }

    /**
     * Without a network it toasts and posts failWhat, which shows the fail view whose retry button
     * calls this method again.
     */
    private void loadServiceTypes() {
        if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessage(failWhat);
            return;
        }
        showLoading();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", ApiConfig.getCurrentTermToken());
                    // The timestamp is one of the signed parameters, so each request carries a
                    // different signature.
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));
                    params.put("ver", ApiConfig.APP_VERSION);
                    String channelId = ApiConfig.getChannelId(getApplicationContext());
                    params.put("spid", channelId);
                    String baseUrl = ApiConfig.buildApiUrl(ApiConfig.PATH_GET_VIP_SERVICE_TYPE);
                    // The signature covers only the map's parameters and is appended after the
                    // query as _sign, so it never signs itself.
                    String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
                    String url = baseUrl + NetUtil.buildQuery(params, null) +
                            "&_sign=" + sign;
                    // 只记录接口地址，查询参数中含有token
                    Logger.e(TAG, "get vip service type list url=" + baseUrl);
                    String response = NetUtil.httpGet(url);
                    // A null decoded body falls through to the failWhat at the end of run.
                    String data = NetUtil.decodeResponse(response);
                    Logger.e(TAG, "get vip service type list data=" + data);
                    if (data != null) {
                        JSONObject root = new JSONObject(data);
                        String code = root.getString("code");
                        // Only the string "200" counts as success; entries that are not objects,
                        // or that Banner.fromJson turns into null, are skipped.
                        if ("200".equals(code)) {
                            JSONArray array = JsonUtils.getJSONArray("data", root);
                            if (array != null) {
                                if (fetchedTypes == null) {
                                    fetchedTypes = new ArrayList<Banner>();
                                } else {
                                    fetchedTypes.clear();
                                }
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject item = array.optJSONObject(i);
                                    Banner banner = Banner.fromJson(item);
                                    if (banner != null) {
                                        fetchedTypes.add(banner);
                                    }
                                }
                            }
                            handler.sendEmptyMessage(successWhat);
                        } else {
                            // For a non-200 code the server's message goes into msg.obj for the
                            // toast, and the code is handed to UserInfo.promptLogin.
                            Message msg = handler.obtainMessage();
                            msg.what = failWhat;
                            String message = JsonUtils.getString("msg", root);
                            msg.obj = message;
                            handler.sendMessage(msg);
                            UserInfo.promptLogin(VipServicePaymentActivity.this, code);
                        }
                        // Returns so the generic failWhat below is only sent for a null body or an
                        // exception.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(failWhat);
            }
        });
        t.start();
    }

    /**
     * Applies getPriceScale; every price shown or matched against vouchers goes through here.
     */
    private float getPackagePrice(Product2 selectedPackage) {
        float price = selectedPackage.getPrice();
        float scale = getPriceScale();
        float realPrice = price * scale;
        return realPrice;
    }

    /**
     * 构造底部轮播指示
     *
     * @param size
     */
    private void buildDots(int size) {
        // Skips a missing container or zero size; removeAllViews keeps a reload from stacking a
        // second row of dots.
        if (dotContainer != null && size > 0) {
            dotContainer.removeAllViews();
            int margin = 6;
            // Dot size is 5dp converted to pixels, while the 6 margin is raw pixels.
            int targetSize = DensityUtils.dip2px(getApplicationContext(), 5);
            dots = new ImageView[size];
            for (int i = 0; i < dots.length; i++) {
                final ImageView dot = new ImageView(this);
                // The -1 (MATCH_PARENT) values are placeholders, overwritten with targetSize just
                // below.
                final LayoutParams lp = new LayoutParams(-1, -1);
                lp.width = targetSize;
                lp.height = targetSize;
                lp.setMargins(margin, 0, margin, 0);
                dot.setLayoutParams(lp);
                dot.setScaleType(ScaleType.FIT_XY);
                dot.setImageResource(R.drawable.select_vip_service_type_dot_bg);
                dotContainer.addView(dot);
                dots[i] = dot;
            }
        }
    }

    /**
     * 获取入参
     */
    private void readIntent() {
        try {
            getIntent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化固定Header视图
     */
    private void initHeader() {
        try {
            headTitleView = (TextView) findViewById(R.id.head_title);
            headBackView = findViewById(R.id.head_back);
            // The back button simply closes the activity.
            headBackView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            headTitleView.setText(R.string.buy_service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化布局
     */
    private void initViews() {
        try {
            initHeader();
            //查看优惠券
            selectVoucherView = findViewById(R.id.selectVoucher);
            //减免金额
            minusValueView = (TextView) findViewById(R.id.minusVaule);
            //实付金额
            realPayView = (TextView) findViewById(R.id.realPayView);
            //底部立即支付
            payNowView = findViewById(R.id.pay_now);
            // The voucher row stays hidden because enabled is false, yet its click listener is
            // still registered below.
            if (enabled) {
                selectVoucherView.setVisibility(View.VISIBLE);
            } else {
                selectVoucherView.setVisibility(View.GONE);
            }
            selectVoucherView.setOnClickListener(this);
            payNowView.setOnClickListener(this);
            // The fragment must exist before any category is selected, because selectType calls
            // packageFragment.setServiceType.
            packageFragment = new VipServicePackageFragment();
            fragmentManager = getSupportFragmentManager();//v4包里的
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.fragmentContainer, packageFragment);
            ft.commit();
            initViewPager();
            // loadAnimView is assigned last, which is why showLoading and hideLoading check it for
            // null.
            loadAnimView = (CommonLoadAnimView) findViewById(R.id.loadAnimView);
            loadAnimView.setRetryListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry hides the fail view and repeats the whole category load.
                    loadAnimView.hideFailView();
                    loadServiceTypes();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化服务类型ViewPager
     */
    private void initViewPager() {
        try {
            viewPager = (ViewPager) findViewById(R.id.viewPager);
            dotContainer = (LinearLayout) findViewById(R.id.viewPager_dot);
            // The transformer is registered for drawing order true and scales and fades pages by
            // their distance from the centre.
            viewPager.setPageTransformer(true, new ScalePageTransformer());
            final OnPageChangeListener pageChangeListener = new OnPageChangeListener() {
                @Override
                public void onPageSelected(int newPage) {
                    // Swiping to a new page selects that category; setCurrentItem on the already
                    // selected index is ignored here.
                    if (newPage != selectedIndex) {
                        selectType(newPage);
                    }
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {

                }

                @Override
                public void onPageScrollStateChanged(int arg0) {

                }
            };
            viewPager.setOnPageChangeListener(pageChangeListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while reloading is set; otherwise a worker thread calls onLoadingChanged(true)
     * and, if asked, posts onPackageSelected back to the UI thread via runOnUiThread.
     */
    private void reloadVouchers(final boolean refreshPackage) {
        Logger.e(TAG, "reloadVoucherList");
        if (reloading) return;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                onLoadingChanged(true);
                if (refreshPackage) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onPackageSelected();
                        }
                    });
                }
            }
        });
        t.start();
    }

    /**
     * 启动
     *
     * @param activity
     */
    public static void launch(Activity activity) {
        // A null activity is ignored; the screen is started for a result with REQUEST_CODE.
        if (activity != null) {
            try {
                Intent it = new Intent(activity, VipServicePaymentActivity.class);
                activity.startActivityForResult(it, REQUEST_CODE);
            } catch (Exception e) {
                e.printStackTrace();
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
     * Highlights only the dot at index, resets the voucher and price texts to zero and tells the
     * fragment the category's skey; an index out of range throws and is caught, leaving the
     * earlier steps applied.
     */
    private void selectType(int index) {
        try {
            selectedIndex = index;
            int size = pagerAdapter.getCount();
            for (int i = 0; i < size; i++) {
                if (i == index) {
                    dots[i].setSelected(true);
                } else {
                    dots[i].setSelected(false);
                }
            }
            selectedType = typeList.get(index);
            selectedTypeId = selectedType.skey;
            selectedVoucher = null;
            updatePriceText(null, null);
            packageFragment.setServiceType(selectedTypeId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles three cases: no package (both texts "0"), a package without a voucher (discount "0",
     * full price), and a package with a voucher. A voucher with a range shows "?" for both
     * amounts; otherwise its content is subtracted exactly with BigDecimal.
     */
    private void updatePriceText(Product2 selectedPackage, Rule selectedVoucher2) {
        try {
            final String minusValueFormat = getString(R.string.minus_voucher_value);
            final String payValueFormat = getString(R.string.real_pay_value);//真正要支付
            if (selectedPackage != null) {
                final float price = getPackagePrice(selectedPackage);
                if (selectedVoucher2 == null) {//没有选择优惠券
                    minusValueView.setText(String.format(minusValueFormat, "0"));
                    String realPay = String.format(payValueFormat, DevicePackageAdapter.formatPrice(price, false));
                    realPayView.setText(realPay);
                } else {
                    if (selectedVoucher2.hasRange()) {//减免金额未定
                        String minusValue = "?";
                        minusValueView.setText(String.format(minusValueFormat, minusValue));
                        String realPay = String.format(payValueFormat, DevicePackageAdapter.formatPrice(price, false) + " - ?");
                        realPayView.setText(realPay);
                    } else {
                        String minusValue = selectedVoucher2.content;
                        minusValueView.setText(String.format(minusValueFormat, minusValue));
                        // content must parse as a number; if it does not, the
                        // NumberFormatException is caught after the discount text was already set.
                        BigDecimal decimalVoucher = new BigDecimal(selectedVoucher2.content);
                        // Going through String.valueOf keeps the float's short decimal text (19.9f
                        // becomes 19.9, not its binary expansion), and stripTrailingZeros drops a
                        // trailing ".0".
                        BigDecimal decimalPrice = new BigDecimal(String.valueOf(price)).stripTrailingZeros();
                        float realPayFloat = decimalPrice.subtract(decimalVoucher).floatValue();
                        String realPay = "";
                        // Example: price 30.0 with voucher 5 shows 25; with voucher 40 the
                        // difference is -10, so the pay text shows "0" instead.
                        if (realPayFloat > 0) {
                            realPay = String.format(payValueFormat, decimalPrice.subtract(decimalVoucher));
                        } else {
                            realPay = String.format(payValueFormat, "0");
                        }
                        realPayView.setText(realPay);
                    }
                }
            } else {
                minusValueView.setText(String.format(minusValueFormat, "0"));
                realPayView.setText(String.format(payValueFormat, "0"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLoading(boolean loading) {
        if (loading) {
            selectedVoucher = null;
        }
    }

    @Override
    public void onPayCancelled() {

    }

    @Override
    public void onPaySucceeded() {

    }

    @Override
    public void onPayFailure() {

    }

    @Override
    public void onLoadingChanged(boolean loading) {

    }


    @Override
    public void onPackageSelected() {
        try {
            selectedVoucher = null;
            Product2 selectedPackage = packageFragment.getSelectedPackage();
            if (selectedPackage != null) {//表示选择了产品后就刷新优惠券信息，反之相反
                float price = getPackagePrice(selectedPackage);
                selectedVoucher = Rule.findMatching(vouchers, price);
            }
            updatePriceText(selectedPackage, selectedVoucher);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // The loader thread may post after the activity has finished, so such messages are
            // dropped.
            if (NetUtil.isActivityFinished(this)) return;
            switch (msg.what) {
                case successWhat:
                    hideLoading();
                    //加载服务类别成功
                    if (fetchedTypes != null && fetchedTypes.size() > 0) {
                        if (typeList != null) {
                            typeList.clear();
                        } else {
                            typeList = new ArrayList<Banner>();
                        }
                        this.typeList.addAll(fetchedTypes);
                        // The adapter is created once; later successes reuse it because typeList
                        // is refilled in place.
                        if (pagerAdapter == null) {
                            this.pagerAdapter = new ServiceTypePagerAdapter(getApplicationContext(), typeList);
                        }
                        buildDots(this.typeList.size());
                        viewPager.setAdapter(pagerAdapter);
                        pagerAdapter.notifyDataSetChanged();
                        // selectedIndex is set to 0 before setCurrentItem so the page listener
                        // skips it, and selectType runs exactly once below.
                        this.selectedIndex = 0;
                        this.viewPager.setCurrentItem(0);
                        selectType(selectedIndex);
                    } else {
                        //没有服务类别
                        if (pagerAdapter != null) {
                            pagerAdapter.notifyDataSetChanged();
                        }
                        // A successful response with no categories shows the empty state instead
                        // of the pager.
                        loadAnimView.showDefaultEmpty();
                    }
                    break;
                case failWhat:
                    //加载服务类别失败
                    loadAnimView.showFailView();
                    Toast toast = null;
                    if (msg.obj != null) {
                        toast = Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT);
                    }
                    toast.show();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread for each order-cancel event; it currently only logs.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onOrderCanceled(OrderCancelEvent event) {
        if (event != null) {
            Logger.e(TAG, "有订单被取消，需要刷新优惠券");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.e(TAG, "onActivityResult requestCode=" + requestCode + ",resultCode=" + resultCode);
        // Request code 106 with SelectVoucherActivity.RESULT_CODE is the voucher picker's answer.
        // Android calls this before onResume, so resultReturned set here keeps onResume from
        // replacing the chosen voucher.
        if (requestCode == 106 && resultCode == SelectVoucherActivity.RESULT_CODE) {
            resultReturned = true;
            if (data.hasExtra("select_voucher")) {
                selectedVoucher = (Rule) data.getSerializableExtra("select_voucher");
            }
            updatePriceText(packageFragment != null ? packageFragment.getSelectedPackage() : null, selectedVoucher);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                // Paying needs both a category and a package; the current voucher (possibly null)
                // goes to requestVipOrder with the package.
                case R.id.pay_now:
                    if (selectedType == null) {
                        Toast.makeText(getApplicationContext(), R.string.please_choice_service_type, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Product2 selectedPackage = packageFragment.getSelectedPackage();
                    if (selectedPackage == null) {
                        Toast.makeText(getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    requestVipOrder(selectedPackage, selectedVoucher);
                    break;
                // The voucher button only checks that a package is chosen.
                case R.id.selectVoucher:
                    Product2 packageSelected = packageFragment.getSelectedPackage();
                    if (packageSelected == null) {
                        Toast.makeText(getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_service_payment);
        // The isRegistered check avoids registering the same subscriber twice; onDestroy undoes
        // it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Views are set up before loading, because the load's results need the pager, dots and
        // fragment.
        readIntent();
        initViews();
        loadServiceTypes();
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
        // Analytics pause and resume calls are paired across the lifecycle.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Unless a voucher result just arrived, prices are recomputed on every resume, including
        // the first one after onCreate; the flag is then cleared either way.
        if (resultReturned) {
        } else {
            onPackageSelected();
        }
        resultReturned = false;
    }

    /**
     * Creates one page per category, inflating the item layout and loading the category's
     * bannerImg into its image view.
     */
    static class ServiceTypePagerAdapter extends PagerAdapter {
        private Context context;
        private List<Banner> types;
        private DisplayImageOptions imageOptions;

        public ServiceTypePagerAdapter(Context context, List<Banner> types) {
            this.context = context;
            this.types = types;
            // Empty or failed images show the default drawable; images are cached on disk but not
            // in memory and decoded as RGB_565, which uses two bytes per pixel.
            imageOptions = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.app_image_default)
                    .showImageOnFail(R.drawable.app_image_default)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object returned by instantiateItem is the page view itself, so it can be removed
            // directly.
            if (object != null && object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public int getCount() {
            return this.types == null ? 0 : this.types.size();
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(context).inflate(R.layout.viewpager_select_vip_service_type_item, container, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            // The bounds check leaves the default layout image if the list shrank before this page
            // was built.
            if (position < types.size()) {
                Banner item = types.get(position);
                ImageLoaderUtil.displayImage(item.bannerImg, imageView, imageOptions);
            }
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Pages are matched by identity because instantiateItem returns the view as its key.
            return arg0 == arg1;
        }

    }

    /**
     * Scales pages from 0.9 up to 1 and fades them from 0.5 up to 1 alpha, by how close they are
     * to the pager's centre.
     */
    static class ScalePageTransformer implements ViewPager.PageTransformer {
        public static final float MIN_SCALE = 0.9f;
        private final float minAlpha = 0.5F;

        @Override
        public void transformPage(View view, float position) {
            // Instead of the position argument, it computes its own offset from the pager's
            // scroll, padding and the page's left edge.
            final ViewPager pager = (ViewPager) view.getParent();
            final float current = pager.getScrollX();
            //pager除去内边距后的宽度
            final float contentWidth = (pager.getMeasuredWidth() - pager.getPaddingLeft() - pager.getPaddingRight());
            // Example: pager width 1080 with 100 padding on each side gives contentWidth 880. An
            // 880-wide page at left 100 with scrollX 0 gives (100 - 100) / 880 = 0, so scale 1 and
            // alpha 1. The next page at left 980 gives 1, so scale 0.9 and alpha 0.5.
            float itemOffset = (view.getLeft() - current - (pager.getMeasuredWidth() - view.getWidth()) / 2.0f) / contentWidth;

            // Writing !(itemOffset <= 1) also sends NaN (for example a zero contentWidth with zero
            // numerator) to the minimum-scale branch.
            if (itemOffset < -1 || !(itemOffset <= 1)) {//如果不在屏幕的界限，就不处理
                view.setScaleX(MIN_SCALE);
                view.setScaleY(MIN_SCALE);
                view.setAlpha(minAlpha);
            } else {
                // Scale and alpha interpolate linearly: offset 0.5 gives scale 0.95 and alpha
                // 0.75.
                float scaleFactor = MIN_SCALE
                        + (1.0f - Math.abs(itemOffset)) * (1.0f - MIN_SCALE);
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
                //半透明效果需要加上
                view.setAlpha(minAlpha + (1.0f - Math.abs(itemOffset)) * (1.0f - minAlpha));
            }

        }
    }

}
