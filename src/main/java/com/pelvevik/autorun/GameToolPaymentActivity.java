/*
 * Shows the recharge packages for the game id passed to launch, lets the user check one, then
 * requests an order and hands it to the payment SDK. Both network calls run on plain worker
 * threads. Each thread builds a signed query, parses the JSON reply into the fields packages,
 * optPackages or orderId, and posts a message code to the single Handler. All view and dialog
 * changes happen in handleMessage on the main thread. loadingDialog is shown before each request
 * and closed by whichever message comes back. A successful payment reported through
 * payResultListener becomes MSG_PAY_SUCCESS, which sets the result and finishes.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.DevicePackageAdapter;
import com.pelvevik.autorun.model.Product;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.MyGridView;
import com.pelvevik.autorun.view.PullToRefreshView;
import com.zenvitra.sdk.main.ZenviTraSDKCommon;
import com.zenvitra.sdk.main.ZenviTraSDKCommon.UserPayResultListener;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the recharge packages for one game, lets the user pick one, asks the server for an order
 * and passes it to the ZenviTra SDK. On SDK success it finishes with result code MSG_PAY_SUCCESS
 * (103) and the order id.
 */
public class GameToolPaymentActivity extends BaseSwipeBackActivity implements OnClickListener {

    /**
     * Log tag, also passed to Product.fromJson when package entries are parsed.
     */
    private static final String TAG = GameToolPaymentActivity.class.getName();

    /**
     * Key under which the server's order id is put in the result Intent, so the launching activity
     * reads it from the data it receives.
     */
    public static final String EXTRA_CP_ORDER_ID = "cp_oid";
    /**
     * Request code used by launch; the result code on success is MSG_PAY_SUCCESS, not this value.
     */
    public static final int REQUEST_CODE_PAY = 105;
    private static final String EXTRA_GAME_ID = "game_id";
    /**
     * Message codes handled in handleMessage; list loading posts the bare codes 201 for failure
     * and 202 for success instead of named constants.
     */
    private static final int MSG_PAY_STARTED = 101;
    private static final int MSG_PAY_FAILED = 102;
    /**
     * Public because it doubles as the result code given to setResult, so the caller compares
     * resultCode with it.
     */
    public static final int MSG_PAY_SUCCESS = 103;
    private static final int MSG_RESERVED = 104;
    private static final int MSG_SHOW_SERVER_MESSAGE = 105;
    
    /**
     * Game id from the launching Intent; it stays null when the extra is absent, and it is sent as
     * the pid parameter and used as the prefix of the SDK product id.
     */
    private String gameId;
    
    /**
     * Created on the main thread in onCreate; worker threads and the SDK listener post to it so
     * that all view and Toast updates run on the main thread.
     */
    private Handler handler;
    private LinearLayout backButton;
    private TextView titleView;
    private PullToRefreshView refreshView;
    private MyGridView productGrid;
    
    private View optPackageLayout;
    private MyGridView optGrid;
    private TextView payButton;
    private DevicePackageAdapter productAdapter, optAdapter;
    /**
     * packages and optPackages are filled by the list-loading worker thread; products is the list
     * held by the grid adapter and is refilled from packages on the main thread in case 202.
     */
    private List<Product> products, optProducts, packages, optPackages;
    /**
     * Progress dialog of the latest request; each request overwrites it, and handleMessage
     * dismisses it before acting on any message.
     */
    private AlertDialog loadingDialog = null;
    
    
    /**
     * Package currently checked in the grid; onClick requires it before ordering, and the order
     * worker thread reads its price, id and name.
     */
    private Product selectedProduct = null;
    
    
    /**
     * Starts this screen for a result with REQUEST_CODE_PAY; on success the caller gets resultCode
     * MSG_PAY_SUCCESS and EXTRA_CP_ORDER_ID in the data. An exception while starting is only
     * printed.
     */
    public static void launch(Activity activity, String game_id) {
        try {
	        Intent intent = new Intent(activity, GameToolPaymentActivity.class);
	        intent.putExtra(EXTRA_GAME_ID, game_id);
	        activity.startActivityForResult(intent, REQUEST_CODE_PAY);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_payment);
        // The handler must exist before loadPackageList starts its worker thread, and the views
        // and products list must be bound before reply 202 touches them, hence this order.
        initHandler();
        readGameId();
        initViews();
        loadPackageList();
    }
    
    /**
     * 获取游戏id
     */
    private void readGameId() {
    	try {
            Intent intent = getIntent();
            // Cleared first so gameId is null whenever the extra is absent.
            gameId = null;
            if (intent.hasExtra(EXTRA_GAME_ID)) {
                gameId  = intent.getStringExtra(EXTRA_GAME_ID);
                Logger.e(TAG, "initData  gameId=" + gameId);
            }
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * 初始化UI和监听
     */
    @SuppressWarnings("deprecation")
    private void initViews() {
        try {
            titleView = (TextView) findViewById(R.id.head_title);
            backButton = (LinearLayout) findViewById(R.id.head_back);
            refreshView = (PullToRefreshView) findViewById(R.id.pull_refresh_view);
            productGrid = (MyGridView) findViewById(R.id.gridview);
            
            optPackageLayout = findViewById(R.id.optPackageLay);
            optGrid = (MyGridView) findViewById(R.id.optGridview);
            
            payButton = (TextView) findViewById(R.id.pay_now);
            
            titleView.setText(R.string.payment_title);
            backButton.setOnClickListener(this);
            payButton.setOnClickListener(this);
    
            //初始化适配器
            products = new ArrayList<Product>();
            // The adapter keeps this list instance; case 202 clears and refills it in place rather
            // than replacing it, so the adapter sees the new rows.
            productAdapter = new DevicePackageAdapter(getApplicationContext(), products);
            productGrid.setAdapter(productAdapter);
            productGrid.setOnItemClickListener(new OnItemClickListener() {
                
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Single choice: the previous product is unchecked before the tapped one
                        // is checked, so at most one Product has checked set, and the adapters
                        // redraw from that flag.
                        if (selectedProduct != null) {
                            selectedProduct.checked = false;
                        }
                        selectedProduct = products.get(position);
                        selectedProduct.checked = true;
                        if (productAdapter != null) {
                            productAdapter.notifyDataSetChanged();
                        }
                        
                        if (optAdapter != null) {
                            optAdapter.notifyDataSetChanged();
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
          
            //下拉更新
            refreshView.setPullUpEnabled(false);
            // Only pull-down refresh is enabled; it reruns loadPackageList, whose reply message
            // resets the header through resetHeaderView.
            refreshView.setPullDownEnabled(true);
            refreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
                
                @Override
                public void onHeaderRefresh(PullToRefreshView view) {
                    try {
                        loadPackageList();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 根据行数重新设置gridView的高度
     * @param gridView
     */
    public void adjustGridHeight(MyGridView gridView) {
        try {
            ListAdapter listAdapter = gridView.getAdapter();
            if (listAdapter == null) {
                Logger.e(TAG, "listAdapter is null, return");
                return;
            }
            // Rows are ceil(count / columns), and the height is the first item's measured height
            // times rows plus the vertical spacing between rows. For example, 7 items in 3 columns
            // give rows 2 + 1 = 3 and a height of 3 * itemHeight + 2 * spacing. The spacing is
            // read from productGrid whichever grid is passed.
            int columns = gridView.getNumColumns();
            Logger.e(TAG, "gridView columns=" + columns);
            int cnt = listAdapter.getCount();
            // Zero columns or an empty adapter leaves the height untouched, which also keeps the
            // division from dividing by zero.
            if (columns > 0 && cnt > 0) {
                int row = (cnt / columns);
                if ((cnt % columns) > 0) {
                    row += 1;
                }
                // Only item 0 is measured, so all rows are taken to share its height; measure(0,
                // 0) passes unspecified specs so the item reports its natural size.
                View listItem = listAdapter.getView(0, null, gridView);
                listItem.measure(0, 0);
                int totalHeight = (listItem.getMeasuredHeight() * row);
                ViewGroup.LayoutParams params = gridView.getLayoutParams();
                params.height = totalHeight + (row-1)*productGrid.getVerticalSpacing();
                Logger.e("gridView height", "" + params.height);
                gridView.setLayoutParams(params);
            }
                
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 初始化handler
     */
    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Messages arriving once the activity is finishing are dropped, since worker
                    // threads and the SDK can reply after the user has left.
                    if (NetUtil.isActivityFinished(GameToolPaymentActivity.this)) {
                        return;
                    }
                    //隐藏加载中
                    DialogUtils.dismissDialog(loadingDialog);
                    
                    AlertDialog alertDialog = null;
                    switch(msg.what) {
                    // This message only closes the wait dialog. It is sent once the SDK has taken
                    // over the payment.
                    case MSG_PAY_STARTED:
                        alertDialog = loadingDialog;
                        break;
                        
                    case MSG_PAY_FAILED:
                        Toast toast = null;
                        Object object = msg.obj;
                        // msg.obj holds the server's msg text when the server refused the order,
                        // and null after an exception or a missing order id. Null or empty text
                        // falls back to the generic pay_fail string.
                        if (object == null) {
                            toast = Toast.makeText(getApplicationContext(), R.string.pay_fail, Toast.LENGTH_SHORT);
                        }else {
                            String errorMessage = (String)object;
                            if (TextUtils.isEmpty(errorMessage)) {
                                toast = Toast.makeText(getApplicationContext(), R.string.pay_fail, Toast.LENGTH_SHORT);
                            }else {
                                toast = Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT);
                            }
                        }
                        toast.show();
                        alertDialog = loadingDialog;
                        break;
                        
                    case MSG_PAY_SUCCESS:
                        Intent data = new Intent();
                        // orderId is written by the order worker thread before it posts anything,
                        // so the value is in place when this message runs.
                        data.putExtra(EXTRA_CP_ORDER_ID, orderId);
                        setResult(MSG_PAY_SUCCESS, data);
                        finish();
                        return;
                        
                    case MSG_SHOW_SERVER_MESSAGE:
                        // Server code 2012: its text is shown, and then the case is handled like a
                        // successful payment, finishing with result MSG_PAY_SUCCESS and the
                        // current orderId.
                        String message = (String)msg.obj;
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        handler.sendEmptyMessage(MSG_PAY_SUCCESS);
                        return;
                    
                    //加载列表失败
                    case 201:
                        refreshView.resetHeaderView();
                        Toast.makeText(getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT).show();
                        return;
                        
                    //加载列表成功
                    case 202:
                        // Stops the pull-down header spinner, both for the first load and for
                        // manual refreshes.
                        refreshView.resetHeaderView();
                        
                        //通用包
                        products.clear();
                        if (packages != null) {
                            products.addAll(packages);
                        }
                        // The height is set before notifying; adjustGridHeight reads the count
                        // from the adapter, which is backed by the refilled products list.
                        adjustGridHeight(productGrid);
                        if (productAdapter != null) {
                            productAdapter.notifyDataSetChanged();
                        }
                        
                        if (optProducts != null) {
                            optProducts.clear();
                            if (optPackages != null) {
                                optProducts.addAll(optPackages);
                            }
                            adjustGridHeight(optGrid);
                            if (optAdapter != null) {
                                optAdapter.notifyDataSetChanged();
                            }
                            // The optional section is visible only when the ctr array gave at
                            // least one package.
                            if (optProducts.size() > 0) {
                                optPackageLayout.setVisibility(View.VISIBLE);
                            }else {
                                optPackageLayout.setVisibility(View.GONE);
                            }
                            
                        }
                        
                        return;

                    default:
                        return;
                    }
                    // Only MSG_PAY_STARTED and MSG_PAY_FAILED reach this point; every other case
                    // returns first.
                    DialogUtils.dismissDialog(alertDialog);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }
    
    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            switch(id) {
            case R.id.head_back:
                finish();
                break;
                
            case R.id.pay_now:
                // Ordering needs a checked package; without one the user only gets a hint.
                if (selectedProduct == null) {
                    Toast.makeText(getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
                    
                }else {
                    requestPayOrder();
                }
                break;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with the onPause call below so the analytics agent can track the session on this
        // screen.
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    /**
     * Order id from the latest order reply; it is written on the worker thread and read in
     * handleMessage when the result Intent is built.
     */
    private String orderId;
    private void requestPayOrder() {
        if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
           
        }else {
        	// The dialog is shown on the main thread before the worker starts; the worker's reply
        	// message is what dismisses it.
        	loadingDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
        	// The SDK is initialised on every order request, before doSet and doPay run on the
        	// worker thread.
        	ApiConfig.initZenviTraSdk(getApplicationContext());
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    try {
                        // Every parameter, timestamp included, must be in map before signing,
                        // because the same map is serialised into the query and also signed; the
                        // signature is appended last as _sign.
                        Map<String,String> map = new HashMap<String, String>();
                        map.put("token", ApiConfig.getCurrentTermToken());
                        map.put("uid", ApiConfig.getCurrentTermId());
                        map.put("pid", gameId);
                        map.put("price", String.valueOf(selectedProduct.getPrice()));
                        map.put("package", selectedProduct.id);
                        map.put("_ts", String.valueOf(System.currentTimeMillis()));
                        String baseUrl = ApiConfig.buildApiUrl(ApiConfig.PATH_GET_ORDER);
                        String url = baseUrl + NetUtil.buildQuery(map, null) + "&_sign=" + NetUtil.signParams(map, ApiConfig.ENCRYPT_KEY, "#");
                        
                        // 不在日志中输出token和签名
                        Logger.e(TAG, "get game order url=" + baseUrl);
                        
                        InputStream inputStream = NetUtil.openUrlStream(url);
                        String data = NetUtil.streamToString(inputStream);
                        Logger.e(TAG, "get order data=" + data);
                        
                        if (null != data) {
                            JSONObject result = new JSONObject(data);
                            String code = result.getString("code");
                            // Any code other than "200" ends the request here. Code 2012 goes to
                            // MSG_SHOW_SERVER_MESSAGE; other codes go to MSG_PAY_FAILED with the
                            // server text and are also passed to promptLogin.
                            if(!"200".equals(code)) {
                                
                                if ("2012".equals(code)) {  
                                    Message message = handler.obtainMessage();
                                    message.what = MSG_SHOW_SERVER_MESSAGE;
                                    message.obj = JsonUtils.getString("msg", result, "");
                                    handler.sendMessage(message);
                                    
                                }else {
                                    Message message = handler.obtainMessage();
                                    message.what = MSG_PAY_FAILED;
                                    message.obj = JsonUtils.getString("msg", result, "");
                                    handler.sendMessage(message);
                                    
                                    UserInfo.promptLogin(GameToolPaymentActivity.this, code);
                                }
                                return;
                            } 

                            // An empty or missing data field skips the SDK call and falls through
                            // to MSG_PAY_FAILED with no text.
                            orderId = JsonUtils.getString("data", result, "");
                            if (!TextUtils.isEmpty(orderId)) {
                                //支付
                                //游戏编号_包名
                                ZenviTraSDKCommon.getInstance().doSet(ApiConfig.getCurrentTermId(), "1");
                                String productName = selectedProduct.name;
                                // The SDK product id joins the game id and package id with an
                                // underscore: game 12 and package 3 give "12_3".
                                String productId = gameId + "_" + selectedProduct.id;
                                Logger.e(TAG, "充值id: product_id=" + productId);
                                
                                
                                
                                String notifyUrl = "";
                                String userId = ApiConfig.getCurrentTermId();
                                String account = UserInfo.getSavedAccount(getApplicationContext());
                                String nick = ApiConfig.getCurrentTermNick();
                                String serverId = "lg";
                                // The price is sent in hundredths as an integer string, and the
                                // cast truncates: 6.5 becomes "650".
                                String price = String.valueOf((int)(100 * selectedProduct.getPrice()));
                                String ext = "lg";
                                ZenviTraSDKCommon.getInstance().doPay(GameToolPaymentActivity.this, 
                                        orderId, productId, productName, notifyUrl, userId, account, 
                                        nick, serverId, price, ext, payResultListener);
                                // Sent right after doPay returns, so the wait dialog closes while
                                // the SDK handles the payment; the outcome arrives later through
                                // payResultListener.
                                handler.sendEmptyMessage(MSG_PAY_STARTED);
                                return;
                            }
                        }
                        
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    // Shared failure path after an exception, a null body or an empty order id;
                    // obj stays null, so the generic failure text is shown.
                    handler.sendEmptyMessage(MSG_PAY_FAILED);

                }
            }).start();
        }
    }
    
    /**
     * Loads the packages with the same signed-query scheme as requestPayOrder. The reply reaches
     * the handler as 202 when at least one common package was parsed and as 201 otherwise.
     */
    private void loadPackageList() {
        if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
           
        }else {
            loadingDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    try {
                        Map<String,String> map = new HashMap<String, String>();
                        map.put("token", ApiConfig.getCurrentTermToken());
                        map.put("type", String.valueOf(4));
                        map.put("_ts", String.valueOf(System.currentTimeMillis()));
                        map.put("tyrecharge_type", "pay");
                        String baseUrl = ApiConfig.buildApiUrl(ApiConfig.PATH_GET_ALL_PACKAGE);
                        String url = baseUrl + NetUtil.buildQuery(map, null) + "&_sign=" + NetUtil.signParams(map, ApiConfig.ENCRYPT_KEY, "#");
                        // 不在日志中输出token和签名
                        Logger.e(TAG, "get package url=" + baseUrl);
                        InputStream inputStream = NetUtil.openUrlStream(url);
                        String data = NetUtil.streamToString(inputStream);
                        Logger.e(TAG, "data=" + data);
                        
                        if (null != data) {
                            JSONObject result = new JSONObject(data);
                            String code = JsonUtils.getString("code", result);
                            if("200".equals(code)) {
                                JSONObject dataObject = result.getJSONObject("data");
                                if (dataObject != null) {
                                    // The lists are reused across refreshes: each is created once
                                    // and then cleared before being refilled.
                                    if (packages == null) {
                                        packages = new ArrayList<Product>();
                                        
                                    }else {
                                        packages.clear();
                                    }
                                    // The com array is required, because getJSONArray throws when
                                    // it is absent and that ends in 201. The ctr array below is
                                    // read through JsonUtils, and the loop's null guard leaves
                                    // optPackages empty when it yields null.
                                    JSONArray array = dataObject.getJSONArray("com");
                                    for (int i=0; array!=null && i<array.length(); i++) {
                                        JSONObject object = (JSONObject)array.opt(i);
                                        // Entries for which Product.fromJson returns null are
                                        // skipped rather than added.
                                        Product product = Product.fromJson(TAG, object);
                                        if (product != null) {
                                            packages.add(product);
                                        }
                                    }
                                    
                                    if (optPackages == null) {
                                        optPackages = new ArrayList<Product>();
                                        
                                    }else {
                                        optPackages.clear();
                                    }
                                    array = JsonUtils.getJSONArray("ctr", dataObject);
                                    for (int i=0; array!=null && i<array.length(); i++) {
                                        JSONObject object = (JSONObject)array.opt(i);
                                        Product product = Product.fromJson(TAG, object);
                                        if (product != null) {
                                            optPackages.add(product);
                                        }
                                    }
                                    
                                    // Only the common list decides success: an empty com array
                                    // still reports 201 even when ctr had packages.
                                    if (packages != null && packages.size() > 0) {
                                        Message message = handler.obtainMessage();
                                        message.what = 202;
                                        handler.sendMessage(message);
                                        return;
                                    }
                                }
                            }else {
                                // A non-200 code is passed to promptLogin, and the thread then
                                // falls through to 201.
                                UserInfo.promptLogin(GameToolPaymentActivity.this, code);
                            }
                            
                        }
                        
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(201);
                }
            }).start();
        }
    }
    
    /**
     * Only success is acted on. Failure and cancel do nothing, because MSG_PAY_STARTED has already
     * closed the wait dialog and the user stays on the screen to choose again.
     */
    private UserPayResultListener payResultListener = new UserPayResultListener() {
        
        @Override
        public void onPaySuccess() {
            Logger.e(TAG, "onPaySuccess 支持成功");
            // The callback can arrive from the SDK at any time, so it posts to the handler instead
            // of touching views, and skips posting while the handler is null.
            if (handler != null) {
                handler.sendEmptyMessage(MSG_PAY_SUCCESS);    
            }
        }
        
        @Override
        public void onPayFailed() {
        }
        
        @Override
        public void onPayCancel() {
        }
    };
    
}
