/*
 * Lists the vouchers the user owns for a package and lets them choose one usable voucher, choose
 * none, or cancel, returning the choice to the caller. Callers go through startWithDeviceIds or
 * startWithDevices, which put the package id, an optional device id list and a new-buy count into
 * the intent. onCreate creates the handler, reads those extras, builds the views and calls
 * loadVouchers. That method sends a signed GET request on a background thread, parses the
 * vouchers, enables those listed as usable and counts them, then posts a message. The handler
 * binds the adapter or shows the empty or failure view and updates the usable count text. Every
 * exit goes through finishWithResult.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.VoucherAdapter;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.model.Product;
import com.pelvevik.autorun.model.Rule;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 使用代金券页面
 */
public class SelectVoucherActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    /**
     * Messages from the loader thread; only MSG_FAILURE may carry a server message string in obj.
     */
    private static final int MSG_LOAD_SUCCESS = 1;
    private static final int MSG_EMPTY = 2;
    private static final int MSG_FAILURE = 3;
    private static final String EXTRA_PACKAGE_ID = "device_package_id";
    private static final String EXTRA_DEVICE_ID_LIST = "device_id_list";
    private static final String EXTRA_NEW_BUY_NUM = "new_buy_num";
    /**
     * Result extra key for the chosen Rule. See finishWithResult for how its presence tells the
     * three exits apart.
     */
    public static final String RESULT_EXTRA_VOUCHER = "select_voucher";
    public static final int RESULT_CODE = 100;
    private static final String TAG = SelectVoucherActivity.class.getSimpleName();

    /**
     * Stays null when the launcher had no product; it is sent as the "pid" parameter either way.
     */
    private String packageId = null;
    /**
     * Replaced with a new list on each "200" response; the item click listener indexes into it by
     * list position.
     */
    private List<Rule> vouchers;
    private View headBackView, noUseView;
    private TextView titleView, rightButton, usableNumView;
    private CommonLoadAnimView loadView;
    private ListView listView;
    private VoucherAdapter adapter;
    private Handler handler;
    /**
     * Number of vouchers matched as usable on the last load; it is reset to 0 at the start of each
     * parse.
     */
    private int usableCount = 0;
    private List<String> deviceIdList = null;
    private int newBuyNum = 0;

    /**
     * Needs handler to exist already, because the no-network branch posts MSG_FAILURE straight
     * away without starting a thread.
     */
    private void loadVouchers() {
        if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessage(MSG_FAILURE);
        } else {
            showLoading();
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Map<String, String> param = new HashMap<String, String>();
                        param.put("_ts", String.valueOf(System.currentTimeMillis()));
                        param.put("token", ApiConfig.getCurrentTermToken());
                        param.put("pid", packageId);
                        // Device ids are sent as one JSON array string, e.g. ids d1 and d2 give
                        // term_str = ["d1","d2"]; the parameter is left out when there are no ids.
                        if (deviceIdList != null && deviceIdList.size() > 0) {
                            JSONArray deviceList = new JSONArray();
                            for (int i = 0; i < deviceIdList.size(); i++) {
                                deviceList.put(deviceIdList.get(i));
                            }
                            param.put("term_str", deviceList.toString());
                        }
                        // term_num is sent only for a positive count, so startWithDevices, which
                        // passes 0, never sends it.
                        if (newBuyNum > 0) {
                            param.put("term_num", String.valueOf(newBuyNum));
                        }
                        // The query string and the _sign value are both built from param, so every
                        // request field has to be in the map before this point.
                        String baseUrl = ApiConfig.buildApiUrl(ApiConfig.PATH_GET_MY_GOODS);
                        String url = baseUrl + NetUtil.buildQuery(param, null)
                                + "&_sign="
                                + NetUtil.signParams(param, ApiConfig.ENCRYPT_KEY, "#");
                        // the query carries the token, so only the base address is logged
                        Logger.log(TAG, "get voucher url=" + baseUrl);
                        String data = NetUtil.decodeResponse(NetUtil.httpGet(url));
                        Logger.log(TAG, "get voucher data=" + data);
                        // The count is reset before the response is checked, so a failed load also
                        // leaves it at 0.
                        usableCount = 0;
                        if (!TextUtils.isEmpty(data)) {
                            JSONObject json = new JSONObject(data);
                            String code = json.getString("code");
                            if ("200".equals(code)) {
                                JSONObject ret = JsonUtils.getJSONObject("ret", json);
                                vouchers = new ArrayList<Rule>();
                                JSONArray jsonArray = JsonUtils.getJSONArray("goods_list", ret);
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObj = (JSONObject) jsonArray.opt(i);
                                        // Entries that Rule.parse returns as null are skipped, so
                                        // list positions match the parsed vouchers and not the raw
                                        // array.
                                        Rule voucher = Rule.parse(TAG, jsonObj, false);
                                        if (voucher != null) {
                                            vouchers.add(voucher);
                                        }
                                    }
                                }
                                // The use.usable entries list rids; each one enables the first
                                // voucher with the same rid and adds one to the count. For
                                // example, three goods and two matching rids give usableCount 2,
                                // and the third voucher is not enabled here.
                                JSONObject useObj = JsonUtils.getJSONObject("use", ret);
                                JSONArray jsonArray2 = JsonUtils.getJSONArray("usable", useObj);
                                if (jsonArray2 != null && jsonArray2.length() > 0) {
                                    for (int i = 0; i < jsonArray2.length(); i++) {
                                        JSONObject jsonObj = jsonArray2.optJSONObject(i);
                                        String voucherId = JsonUtils.getString("rid", jsonObj);
                                        for (int j = 0; j < vouchers.size(); j++) {
                                            Rule voucher = vouchers.get(j);
                                            if (voucherId.equals(voucher.rid)) {
                                                voucher.enabled = true;
                                                usableCount++;
                                                break;
                                            }
                                        }
                                    }
                                }
                                handler.sendEmptyMessage(MSG_LOAD_SUCCESS);
                            } else if ("5002".equals(code)) {
                                handler.sendEmptyMessage(MSG_EMPTY);
                            } else {
                                // For other codes the server's "msg" text goes in obj so that the
                                // handler can show it as a toast, and the code is also passed to
                                // promptLogin.
                                Message msg = handler.obtainMessage();
                                msg.what = MSG_FAILURE;
                                msg.obj = JsonUtils.getString("msg", json);
                                handler.sendMessage(msg);
                                UserInfo.promptLogin(SelectVoucherActivity.this, code);
                            }
                        } else {
                            if (handler != null) {
                                handler.sendEmptyMessage(MSG_FAILURE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (handler != null) {
                            handler.sendEmptyMessage(MSG_FAILURE);
                        }
                    }
                }

            }).start();
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that calls this method, here the
     * one running onCreate, so the messages are handled on that thread.
     */
    private void initHandler() {
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                try {
                    if (!NetUtil.isActivityFinished(SelectVoucherActivity.this)) {
                        hideLoading();
                        switch (msg.what) {
                            case MSG_LOAD_SUCCESS:
                                // A success with no vouchers is passed on as MSG_EMPTY, so both
                                // empty cases share a single display path.
                                if (vouchers != null && vouchers.size() > 0) {
                                    // A new adapter is created for each successful load, which
                                    // also rebinds the list to the new vouchers object.
                                    adapter = new VoucherAdapter(getApplicationContext(), vouchers);
                                    listView.setAdapter(adapter);
                                    updateUsableCount();
                                } else {
                                    handler.sendEmptyMessage(MSG_EMPTY);
                                }
                                break;
                            case MSG_EMPTY:
                                loadView.showEmptyImage(R.drawable.load_voucher_nothing_img);
                                updateUsableCount();
                                break;
                            case MSG_FAILURE:
                                loadView.showFailView();
                                Toast toast = null;
                                if (msg.obj != null) {
                                    toast = Toast.makeText(getApplicationContext(), (String) msg.obj,
                                            Toast.LENGTH_SHORT);
                                } else {
                                    toast = Toast.makeText(getApplicationContext(),
                                            R.string.load_data_fail, Toast.LENGTH_SHORT);
                                }
                                toast.show();
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        };
    }

    /**
     * Each field falls back to null or 0 when its extra is missing. The list is read back as an
     * ArrayList, which is the type launch puts in.
     */
    private void readIntent() {
        try {
            Intent intent = getIntent();
            if (intent.hasExtra(EXTRA_PACKAGE_ID)) {
                packageId = intent.getStringExtra(EXTRA_PACKAGE_ID);
            }
            Logger.log(TAG, "devicePackageId=" + packageId);

            deviceIdList = null;
            if (intent.hasExtra(EXTRA_DEVICE_ID_LIST)) {
                deviceIdList = (ArrayList<String>) intent.getSerializableExtra(EXTRA_DEVICE_ID_LIST);
            }
            newBuyNum = 0;
            if (intent.hasExtra(EXTRA_NEW_BUY_NUM)) {
                newBuyNum = intent.getIntExtra(EXTRA_NEW_BUY_NUM, 0);
            }
            Logger.log(TAG, "deviceIdList size=" + (deviceIdList != null ? deviceIdList.size() : 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        try {
            titleView = (TextView) findViewById(R.id.head_title);
            headBackView = findViewById(R.id.head_back);
            rightButton = (TextView) findViewById(R.id.head_button);
            noUseView = findViewById(R.id.noUse);
            usableNumView = (TextView) findViewById(R.id.usableNum);
            listView = (ListView) findViewById(R.id.listview);
            loadView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
            loadView.setRetryListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    loadVouchers();
                }
            });
            // Only enabled vouchers can be picked; taps on disabled vouchers or out-of-range
            // positions do nothing.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (position < vouchers.size()) {
                            Rule voucher = vouchers.get(position);
                            if (voucher.enabled) {
                                finishWithResult(voucher, false);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });

            titleView.setText(R.string.my_voucher);
            // INVISIBLE hides the header button but keeps its space in the layout.
            rightButton.setVisibility(View.INVISIBLE);

            headBackView.setOnClickListener(this);
            noUseView.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void finishWithResult(Rule voucher, boolean cancel) {
        if (NetUtil.isActivityFinished(this)) {
            return;
        }
        Intent intent = new Intent();
        // The three exits differ only in this extra: a picked voucher puts the Rule, "no use" puts
        // the key with a null value, and cancel leaves the key out.
        if (!cancel) {
            intent.putExtra(RESULT_EXTRA_VOUCHER, voucher);
        }
        // All three exits use RESULT_CODE (100) as the result code, so the caller tells them
        // apart only by the extra.
        setResult(RESULT_CODE, intent);
        finish();
    }

    /**
     * newBuyNum is always put, so readIntent finds the extra even when it is 0.
     */
    private static void launch(Activity activity, Product product, ArrayList<String> deviceIdList, int requestCode, int newBuyNum) {
        try {
            Intent intent = new Intent(activity, SelectVoucherActivity.class);
            if (product != null) {
                intent.putExtra(EXTRA_PACKAGE_ID, product.id);
            }
            if (deviceIdList != null) {
                intent.putExtra(EXTRA_DEVICE_ID_LIST, deviceIdList);
            }
            intent.putExtra(EXTRA_NEW_BUY_NUM, newBuyNum);
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startWithDeviceIds(Activity activity, Product product, ArrayList<String> deviceIdList, int requestCode, int newBuyNum) {
        launch(activity, product, deviceIdList, requestCode, newBuyNum);
    }

    /**
     * Turns each device into its deviceId. A null or empty list sends no id list, and the new-buy
     * count is 0.
     */
    public static void startWithDevices(Activity activity, Product product, List<DeviceInfo> deviceList, int requestCode) {
        ArrayList<String> deviceIdList = null;
        if (deviceList != null && deviceList.size() > 0) {
            deviceIdList = new ArrayList<String>();
            for (int i = 0; i < deviceList.size(); i++) {
                DeviceInfo device = deviceList.get(i);
                deviceIdList.add(device.deviceId);
            }
        }
        launch(activity, product, deviceIdList, requestCode, 0);
    }

    private void showLoading() {
        if (loadView != null) {
            loadView.showLoading();
        }
    }

    private void hideLoading() {
        if (loadView != null) {
            loadView.stopLoading();
        }
    }

    /**
     * String.format fills the resource's placeholder with the count, e.g. 2 gives "2", and
     * Html.fromHtml renders any markup in the resulting text.
     */
    private void updateUsableCount() {
        if (usableNumView != null) {
            String des = getString(R.string.usable_voucher_num);
            usableNumView.setText(Html.fromHtml(String.format(des, String.valueOf(usableCount))));

        }
    }

    /**
     * Back is treated as cancel, so the caller still receives RESULT_CODE, with no voucher extra.
     */
    @Override
    public void onBackPressed() {
        finishWithResult(null, true);
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.head_back:
                    finishWithResult(null, true);
                    break;
                case R.id.noUse:
                    finishWithResult(null, false);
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
        setContentView(R.layout.activity_select_my_voucher);
        // The handler has to exist before loadVouchers, and readIntent has to run before it too,
        // so that the request carries the package and device parameters.
        initHandler();
        readIntent();
        initView();
        loadVouchers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause and onResume report to MobclickAgent in matching pairs.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

}
