/*
 * Shows the order form for one accelerator package, opened through start with a package and a pay
 * type. onCreate reads those extras, finds the views and binds the package text. The buy count in
 * buyNum is kept within the package's min and max, and the price shown is the package price times
 * that count. The first tap on the provider row loads the operator list on a background thread.
 * The result comes back as handler message 1 or 2, and handleMessage builds a bottom popup from
 * it; tapping an entry there stores the chosen provider. Pay now re-reads the typed count, clamps
 * it, checks it and passes package, count and provider to requestOrderWithIsp.
 */
package com.pelvevik.autorun.accelerator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.accelerator.adapter.PackageListAdapter;
import com.pelvevik.autorun.accelerator.model.AcceleratorPackage;
import com.pelvevik.autorun.accelerator.model.KeyNameItem;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AcceleratorPaymentActivity extends AcceleratorBasePaymentActivity implements View.OnClickListener, MessageCallback {

    private final String logTag = AcceleratorPaymentActivity.class.getSimpleName();
    /**
     * Pay type values read from the intent: 2 switches the labels to the IP-switch wording in
     * bindPackageInfo, and any value other than 1 or 2 makes readIntentExtras finish the screen.
     */
    private final int payTypeIpSwitch = 2;
    private final int payTypeBuyMax = 1;

    /**
     * The background operator loader posts what=1 (list ready) or what=2 (failure) here, so the
     * dialog and popup work happens in handleMessage on the UI thread.
     */
    private Handler uiHandler = new MessageHandler(this);
    /**
     * The current count is set to 1 in initViews and pulled back into the package's min..max range
     * by updateBuyNumView after every change.
     */
    private int buyNum = 0;
    private final int maxBuyNumLimit = 100;

    private int payType = 0;

    private View headBackView;
    private TextView headTitleView;
    private TextView headButtonView;
    private TextView packageNameView;
    private TextView accountView;
    private View serviceProviderLayout;
    private TextView serviceProviderNameView;
    private View buyNumLayout;
    private TextView numDesView;
    private View addNumButton;
    private View minusNumButton;
    private EditText buyNumEditText;
    private TextView buyNumDesView;
    private TextView descView1;
    private TextView descView2;
    private TextView realPayView;
    private View payNowButton;

    /**
     * Filled by loadServiceProviders and kept, so later taps on the provider row open the popup
     * without another network call while the list is non-empty.
     */
    private List<KeyNameItem> serviceProviders;
    private PopupWindow servicePopupWindow;
    private View popupContentView;
    /**
     * Stays null until a popup entry is tapped. Null is shown as the no_limit text and is passed
     * as-is to requestOrderWithIsp.
     */
    private KeyNameItem selectedServiceProvider;
    private AcceleratorPackage selectedPackage;
    private AlertDialog loadingDialog = null;

    protected static final int REQUEST_CODE_PAY = 1001;
    protected static final String EXTRA_PAY_TYPE = "pay_type";
    private static final String EXTRA_SELECT_PACKAGE = "select_package";

    /**
     * True only while updateBuyNumView is rewriting the count field.
     */
    private boolean updatingBuyNum = false;

    /**
     * Dims the whole activity window: 0.4 while the provider popup is open, and back to 1 through
     * the popup's dismiss listener.
     */
    private void setWindowAlpha(float alpha) {
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = alpha;
            getWindow().setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int getMaxBuyNum() {
        return selectedPackage.getMaxValue();
    }

    private int getBuyNum() {
        return buyNum;
    }

    /**
     * Float product of unit price and current count, for example a price of 9.9 with a count of 3
     * gives about 29.7.
     */
    private float calcTotalPrice(AcceleratorPackage packageInfo) {
        return packageInfo.getPrice() * getBuyNum();
    }

    private void dismissServicePopup() {
        if (servicePopupWindow != null) {
            servicePopupWindow.dismiss();
        }
    }

    /**
     * Must run before initViews, because the count clamping and price calculation there read
     * selectedPackage.
     */
    private void readIntentExtras() {
        try {
            Intent data = getIntent();
            if (data.hasExtra(EXTRA_SELECT_PACKAGE)) {
                selectedPackage = (AcceleratorPackage) data.getSerializableExtra(EXTRA_SELECT_PACKAGE);
            }

            if (data.hasExtra(EXTRA_PAY_TYPE)) {
                payType = data.getIntExtra(EXTRA_PAY_TYPE, 0);
            }

            // && binds tighter than ||, so the screen finishes when the package is missing or when
            // the pay type is neither 1 nor 2; for example, a missing extra leaves payType 0 and
            // finishes it.
            if (selectedPackage == null || payType != payTypeBuyMax && payType != payTypeIpSwitch) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the provider popup from the current serviceProviders list, so a list loaded later
     * needs this to run again; handleMessage clears servicePopupWindow to force that.
     */
    private void initServicePopup() {
        try {
            LayoutInflater inflater = getLayoutInflater();
            popupContentView = inflater.inflate(R.layout.popupwindow_vpn_payment_select_service_provider_layout, null);
            LinearLayout leftLayout = popupContentView.findViewById(R.id.leftLay);
            LinearLayout rightLayout = popupContentView.findViewById(R.id.rightLay);
            // init data
            for (int i = 0; i < serviceProviders.size(); i++) {
                final KeyNameItem provider = serviceProviders.get(i);
                TextView textView = (TextView) inflater.inflate(R.layout.list_item_select_service_provider_item, leftLayout, false);
                textView.setText(provider.name);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedServiceProvider = provider;
                        updateServiceProviderName();
                        dismissServicePopup();
                    }
                });
                // Even indexes go to the left column and odd ones to the right, so providers
                // 0,1,2,3 fill the columns as left, right, left, right.
                if (i % 2 == 0) {
                    leftLayout.addView(textView);
                } else {
                    rightLayout.addView(textView);
                }
            }

            servicePopupWindow = new PopupWindow(popupContentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            servicePopupWindow.setFocusable(true);
            // 0x000000 has a zero alpha channel, which makes the popup background transparent.
            ColorDrawable cd = new ColorDrawable(0x000000);
            servicePopupWindow.setBackgroundDrawable(cd);
            servicePopupWindow.setOutsideTouchable(false);
            // Restores the full window alpha however the popup closes, whether by choosing an
            // entry or by the back key.
            servicePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setWindowAlpha(1f);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initHeader() {
        try {
            headTitleView = this.findViewById(R.id.head_title);
            headBackView = this.findViewById(R.id.head_back);
            headButtonView = this.findViewById(R.id.head_button);

            headTitleView.setText(R.string.order_commit);
            headButtonView.setVisibility(View.INVISIBLE);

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

    private void initViews() {
        try {
            initHeader();

            packageNameView = findViewById(R.id.packageName);
            accountView = findViewById(R.id.accountView);
            serviceProviderLayout = findViewById(R.id.serviceProviderLay);
            serviceProviderNameView = findViewById(R.id.serviceProviderName);
            buyNumLayout = findViewById(R.id.selectBuyNumLay);
            numDesView = findViewById(R.id.numDes);
            addNumButton = findViewById(R.id.addNumView);
            minusNumButton = findViewById(R.id.minusNumView);
            buyNumEditText = findViewById(R.id.buyNumView);
            buyNumDesView = findViewById(R.id.buyNumDes);
            descView1 = findViewById(R.id.desView1);
            descView2 = findViewById(R.id.desView2);

            realPayView = findViewById(R.id.realPayView);
            payNowButton = findViewById(R.id.pay_now);

            //set listener
            serviceProviderLayout.setOnClickListener(this);
            addNumButton.setOnClickListener(this);
            minusNumButton.setOnClickListener(this);
            payNowButton.setOnClickListener(this);

            // The count starts at 1; updateBuyNumView then raises it to the package minimum if
            // that is higher and writes it into the field, before the first price is shown.
            buyNum = 1;
            updateBuyNumView(true);
            updatePriceView();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a progress dialog and fetches the operator list off the UI thread. Every path that
     * sends a message to the handler also dismisses the dialog there. With no network it only
     * shows a toast and never opens the popup.
     */
    private void loadServiceProviders() {
        if (NetUtil.isNetworkAvailable(getApplicationContext())) {
            loadingDialog = DialogUtils.showProgressDialog(this);

            ApiClient.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        String data = AcceleratorApi.fetchOperatorList();

                        Logger.log(logTag, "运营商 data:" + data);

                        if (!TextUtils.isEmpty(data)) {
                            JSONObject jsonObject = new JSONObject(data);
                            String code = jsonObject.getString("code");
                            if ("200".equals(code)) {
                                // 加载数据
                                JSONArray array = JsonUtils.getJSONArray("data", jsonObject);
                                // Reusing and clearing the list means a reload replaces the old
                                // entries instead of appending to them.
                                if (serviceProviders == null) {
                                    serviceProviders = new ArrayList<KeyNameItem>();
                                } else {
                                    serviceProviders.clear();
                                }
                                // A missing "data" array yields an empty list; entries that
                                // KeyNameItem.parse rejects with null are skipped.
                                for (int i = 0; array != null && i < array.length(); i++) {
                                    JSONObject jsonItem = (JSONObject) array.opt(i);
                                    KeyNameItem provider = KeyNameItem.parse(logTag, jsonItem);
                                    if (provider != null) {
                                        serviceProviders.add(provider);
                                    }
                                }
                                // The early return keeps the generic failure message at the end
                                // from also being sent.
                                uiHandler.sendEmptyMessage(1);
                                return;
                            } else {
                                // A non-200 code carries the server's "msg" text as msg.obj, so
                                // handleMessage can show it instead of the generic failure text.
                                Message msg = uiHandler.obtainMessage();
                                msg.what = 2;
                                msg.obj = JsonUtils.getString("msg", jsonObject);
                                uiHandler.sendMessage(msg);
                                // The response code is also passed on so that UserInfo can decide
                                // whether a fresh login is needed.
                                UserInfo.requireLogin(AcceleratorPaymentActivity.this, code);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached only when the response is empty or parsing threw, so the toast falls
                    // back to load_data_fail.
                    uiHandler.sendEmptyMessage(2);
                }
            });

        } else {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clamps buyNum into [min, max] of the package, for example min 1, max 5 and buyNum 7 become
     * 5. The field is rewritten when asked or when clamping changed the value, and the cursor is
     * moved to the end of the text.
     */
    private synchronized void updateBuyNumView(boolean needRefresh) {
        if (buyNumEditText != null) {
            updatingBuyNum = true;
            boolean selectChecked = false;
            // 最小购买数量
            int minBuyNum = selectedPackage.getMinValue();
            int newBuyNum = this.buyNum;
            if (newBuyNum < minBuyNum) {
                newBuyNum = minBuyNum;
                selectChecked = true;
            }
            int maxBuyNum = getMaxBuyNum();
            if (newBuyNum > maxBuyNum) {
                newBuyNum = maxBuyNum;
                selectChecked = true;
            }

            this.buyNum = newBuyNum;

            Logger.log(logTag, "newBuyDeviceNum=" + newBuyNum);

            // With needRefresh false, text the user typed in range is left untouched; only a
            // clamped value overwrites it.
            if (needRefresh || selectChecked) {
                String buyNumStr = String.valueOf(newBuyNum);
                buyNumEditText.setSelected(true);
                buyNumEditText.setText(buyNumStr);
                buyNumEditText.setSelection(buyNumStr.length());
                buyNumEditText.setSelected(false);
            }
            updatingBuyNum = false;
        }
    }

    /**
     * Builds the popup lazily on first use, then dims the window and slides the popup in from the
     * bottom of the screen.
     */
    private void showServicePopup() {
        try {
            Logger.log(logTag, "showServiceProviderWindow");
            if (servicePopupWindow == null) {
                initServicePopup();
            }
            setWindowAlpha(0.4f);
            servicePopupWindow.setAnimationStyle(R.style.PopupWindow_Animation_Vertical);
            servicePopupWindow.showAtLocation(popupContentView, Gravity.BOTTOM, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opened for a result under REQUEST_CODE_PAY, so the calling activity gets the outcome in
     * onActivityResult; a null caller does nothing.
     */
    public static void start(Activity fromActivity, AcceleratorPackage packageInfo, int payType) {
        if (fromActivity != null) {
            Intent intent = new Intent(fromActivity, AcceleratorPaymentActivity.class);
            intent.putExtra(EXTRA_SELECT_PACKAGE, packageInfo);
            intent.putExtra(EXTRA_PAY_TYPE, payType);
            fromActivity.startActivityForResult(intent, REQUEST_CODE_PAY);
        }
    }

    /**
     * Fills the name and account fields and then applies the pay-type wording: type 1 shows the
     * maximum count, and type 2 hides that line and swaps in the dynamic-buy rule texts.
     */
    private void bindPackageInfo() {
        try {
            packageNameView.setText(selectedPackage.name);
            accountView.setText(UserInfo.getSavedAccount(getApplicationContext()));
            updateServiceProviderName();
            if (payType == payTypeBuyMax) {
                buyNumDesView.setText(this.getString(R.string.buy_max_num_des, getMaxBuyNum()));
            } else if (payType == payTypeIpSwitch) {
                numDesView.setText(R.string.ip_switch_num);
                buyNumDesView.setVisibility(View.INVISIBLE);
                descView1.setText(R.string.dynamic_buy_rule_des);
                descView2.setText(R.string.dynamic_buy_rule_des2);
                descView2.setTextColor(getResources().getColor(R.color.common_text_color1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes the total from the current count and shows it with a yuan sign, using the list
     * adapter's price formatting.
     */
    private void updatePriceView() {
        try {
            float totalPrice = calcTotalPrice(selectedPackage);
            realPayView.setText(String.format("￥%s", PackageListAdapter.formatPrice(totalPrice, false)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateServiceProviderName() {
        try {
            if (serviceProviderNameView != null) {
                if (selectedServiceProvider == null) {
                    serviceProviderNameView.setText(R.string.no_limit);
                } else {
                    serviceProviderNameView.setText(selectedServiceProvider.name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLoading(boolean loading) {

    }

    @Override
    public void handlePayCancel() {

    }

    @Override
    public void handlePayFailed() {

    }

    @Override
    public void handlePaySuccess() {

    }

    /**
     * Ignores messages that arrive after the activity has finished. Message 1 rebuilds and shows
     * the popup, and message 2 shows the server text or the generic failure toast.
     */
    @Override
    public void handleMessage(Message msg) {
        try {
            if (NetUtil.isActivityFinished(this)) {
                return;
            }
            switch (msg.what) {
                case 1:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // Discarding the old popup makes showServicePopup inflate a new one from the
                    // freshly loaded list.
                    servicePopupWindow = null;
                    showServicePopup();
                    break;

                case 2:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    Toast toast = null;
                    if (msg.obj instanceof String) {
                        toast = Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT);
                    }
                    toast.show();
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The plus and minus buttons step the count by one and rely on updateBuyNumView to stop it at
     * the package limits, so pressing plus at the maximum leaves the count unchanged.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.addNumView:
                    synchronized (buyNumEditText) {
                        buyNum = buyNum + 1;
                        updateBuyNumView(true);
                        updatePriceView();
                    }
                    break;

                case R.id.minusNumView:
                    synchronized (buyNumEditText) {
                        buyNum = buyNum - 1;
                        updateBuyNumView(true);
                        updatePriceView();
                    }
                    break;

                case R.id.pay_now:
                    // An empty or non-numeric entry parses as 0, which then fails the range check
                    // below unless the minimum is 0 or less.
                    String buyNumStr = buyNumEditText.getText().toString().trim();
                    int buyDeviceNum = 0;
                    try {
                        if (!TextUtils.isEmpty(buyNumStr)) {
                            buyDeviceNum = Integer.parseInt(buyNumStr);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Clamping here rewrites the field only if the typed value was out of range,
                    // so the user sees the nearest allowed count next to the warning.
                    synchronized (buyNumEditText) {
                        this.buyNum = buyDeviceNum;
                        updateBuyNumView(false);
                        updatePriceView();
                    }
                    int minBuyNum = selectedPackage.getMinValue();
                    int maxBuyNum = getMaxBuyNum();
                    // Checked against the raw typed value, not the clamped buyNum: with min 1 and
                    // max 10, typing 15 shows 10 in the field and the warning, and no order is
                    // placed.
                    if (buyDeviceNum < minBuyNum || buyDeviceNum > maxBuyNum) {
                        Toast.makeText(getApplicationContext(), getString(R.string.input_num_out_of_limit, minBuyNum, maxBuyNum), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    requestOrderWithIsp(selectedPackage, buyNum, selectedServiceProvider);

                    break;

                case R.id.serviceProviderLay:
                    // A cached non-empty list opens the popup at once; otherwise the list is
                    // fetched first and the popup opens when message 1 arrives.
                    if (serviceProviders != null && serviceProviders.size() > 0) {
                        showServicePopup();
                    } else {
                        loadServiceProviders();
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The order matters: extras first, then views, because initViews clamps and prices against
     * selectedPackage, and bindPackageInfo needs the views that initViews found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_accelerator_payment);

        readIntentExtras();

        initViews();

        bindPackageInfo();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
