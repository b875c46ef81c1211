/*
 * Shows a paged list of the signed-in user's orders, filtered by the state passed in the fragment
 * arguments, and lets the user cancel or pay an order. Page requests, cancel requests and pay
 * checks run on worker threads, which report back only by posting messages to one UI-thread
 * handler that updates the list, the loading view and the toasts. Loaded pages are cached in pages
 * and flattened into orders, the list object that the adapter was built with. currentPage,
 * totalPages and pages are shared between the request code and the handler, so a page counts as
 * loaded only after the handler stores it. The handler is created in onAttach, before onCreateView
 * starts the first request.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.pelvevik.autorun.MyOrderDetailInfoActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.VipBasePaymentActivity;
import com.pelvevik.autorun.adapter.MyOrderAdapter;
import com.pelvevik.autorun.model.OrderDetail;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorun.view.PullToRefreshListView;
import com.zenvitra.sdk.main.ZenviTraSDKCommon;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllOrderListFragment extends Fragment {

    private final String TAG = AllOrderListFragment.class.getSimpleName();
    /**
     * Server pages are numbered from 1, so page N sits at index N-1 in pages.
     */
    private static final int FIRST_PAGE = 1;
    /**
     * Bundle key holding the order state filter; readArguments reads it and loadPage sends it as
     * the state parameter.
     */
    public static final String ORDER_STATE_TYPE_KEY = "order_state_type";

    // page loading messages
    private static final int MSG_LOAD_FAIL = 1;
    /**
     * Codes 1 to 6 drive page loading, and codes 101 to 105 report cancel and pay results; both
     * sets go through the same handler, so the values must not overlap.
     */
    private static final int MSG_FIRST_PAGE_FAIL = 2;
    private static final int MSG_MORE_PAGE_FAIL = 3;
    private static final int MSG_MORE_PAGE_LOADED = 4;
    private static final int MSG_FIRST_PAGE_LOADED = 5;
    private static final int MSG_LOAD_ALL_END = 6;

    private Activity activity = null;
    private View rootView = null;


    private PullToRefreshListView listView = null;
    private MyOrderAdapter adapter = null;
    private CommonLoadAnimView loadView = null;

    private Handler handler = null;

    private final int MSG_PAY_STARTED = 101;
    private final int MSG_PAY_FAILED = 102;
    private final int MSG_PAY_SUCCESS = 103;
    private final int MSG_CANCEL_SUCCESS = 104;
    private final int MSG_CANCEL_FAILED = 105;

    /**
     * The flattened list of every cached order. The adapter was built with this list object, so
     * flattenPages clears and refills it in place instead of assigning a new list.
     */
    private List<OrderDetail> orders = new ArrayList<>();
    /**
     * One entry per server page, in page order. addPage only appends the page that directly
     * follows the last cached one, so index i always holds page i+1.
     */
    private List<List<OrderDetail>> pages = new ArrayList<>();

    /**
     * The next page to request. It is reset to FIRST_PAGE on refresh and advanced by addPage only
     * when a non-empty page is stored.
     */
    private int currentPage = FIRST_PAGE;
    /**
     * The page count reported by the server; 0 means it is not known yet, and in that case
     * requestPage never blocks a request.
     */
    private int totalPages = 0;
    /**
     * Shared by cancelOrder and payOrder. Each result message dismisses it and sets it to null, so
     * only one dialog is tracked at a time.
     */
    private AlertDialog progressDialog = null;

    /**
     * Stays -1 when the arguments are missing or unreadable. The value 0 also turns on the
     * countdown removal in onCountdownFinish.
     */
    private int orderState = -1;
    private OrderFragmentListener listener = null;

    private void readArguments() {
        try {
            // Throws when no arguments were set; the catch then keeps the default of -1.
            orderState = getArguments().getInt(ORDER_STATE_TYPE_KEY);
            Logger.log(TAG, "orderType = " + orderState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createHandler() {
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                try {
                    // Messages that arrive after the activity has finished are dropped, so worker
                    // threads can still post safely after the screen closes.
                    if (NetUtil.isActivityFinished(activity)) {
                        return;
                    }
                    // Runs for every message, including the pay and cancel results, so any loading
                    // animation always stops.
                    hideLoadView();
                    switch (msg.what) {
                        case MSG_LOAD_FAIL:
                            listView.setLoadMoreEnd(false);
                            listView.finishRefresh(false);
                            if (msg.obj != null) {
                                Toast.makeText(activity.getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                            }
                            // Because currentPage only moves past FIRST_PAGE once a page has been
                            // stored, this tells a failed first load (full fail view) from a
                            // failed "load more" (toast only).
                            if (currentPage == FIRST_PAGE) {
                                handler.sendEmptyMessage(MSG_FIRST_PAGE_FAIL);
                            } else {
                                handler.sendEmptyMessage(MSG_MORE_PAGE_FAIL);
                            }
                            break;
                        case MSG_FIRST_PAGE_FAIL:
                            hideLoadView();
                            if (!NetUtil.isNetworkAvailable(activity.getApplicationContext())) {
                                Toast.makeText(activity.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                            }
                            loadView.showFailView();
                            break;
                        case MSG_MORE_PAGE_FAIL:
                            hideLoadView();
                            Toast.makeText(activity.getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT).show();
                            break;
                        // Storing, flattening and notifying must happen in this order, or the
                        // adapter would show the list as it was before the new page arrived.
                        case MSG_MORE_PAGE_LOADED:
                            addPage(msg);
                            listView.setLoadMoreEnd(false);
                            listView.finishRefresh(false);
                            flattenPages();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        case MSG_FIRST_PAGE_LOADED:
                            addPage(msg);
                            listView.setLoadMoreEnd(false);
                            listView.finishRefresh(false);
                            flattenPages();
                            hideLoadView();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            // An empty first page shows the empty image and leaves load-more
                            // untouched. With exactly one page, load-more is disabled and the end
                            // marker is shown at once.
                            if (orders.size() <= 0) {
                                loadView.showEmptyImage(R.drawable.load_order_record_nothing_img);
                            } else {
                                if (1 == totalPages) {
                                    listView.setLoadMoreEnabled(false);
                                    handler.sendEmptyMessage(MSG_LOAD_ALL_END);
                                } else {
                                    listView.setLoadMoreEnabled(true);
                                }
                            }
                            // This second call passes true, after the earlier false, to finish the
                            // refresh of a first-page load.
                            listView.finishRefresh(true);
                            break;
                        case MSG_LOAD_ALL_END:
                            listView.setLoadMoreEnd(true);
                            break;
                        // The SDK payment screen has been started, so the wait dialog is no longer
                        // needed.
                        case MSG_PAY_STARTED:
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            break;
                        case MSG_PAY_FAILED:
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            // A null or empty server message falls back to the generic
                            // request_fail text.
                            if (msg.obj == null) {
                                Toast.makeText(activity.getApplicationContext(), R.string.request_fail, Toast.LENGTH_SHORT).show();
                            } else {
                                String errorMsg = (String) msg.obj;
                                if (TextUtils.isEmpty(errorMsg)) {
                                    Toast.makeText(activity.getApplicationContext(), R.string.request_fail, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(activity.getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                }
                            }
                            break;
                        case MSG_PAY_SUCCESS:
                            // Sets the global reload flag. A host that implements
                            // OrderFragmentListener handles the reload; otherwise this fragment
                            // reloads from the first page.
                            ApiConfig.pendingReload = true;
                            if (listener != null) {
                                listener.onPaySuccess();
                            } else {
                                refresh();
                            }
                            break;
                        case MSG_CANCEL_SUCCESS:
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            if (listener != null) {
                                listener.onCancelSuccess();
                            } else {
                                refresh();
                            }
                            break;
                        case MSG_CANCEL_FAILED:
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            // Same fallback as the pay failure, but with the cancel_order_fail
                            // text.
                            if (msg.obj == null) {
                                Toast.makeText(activity.getApplicationContext(), R.string.cancel_order_fail, Toast.LENGTH_SHORT).show();
                            } else {
                                String errMsg = (String) msg.obj;
                                if (TextUtils.isEmpty(errMsg)) {
                                    Toast.makeText(activity.getApplicationContext(), R.string.cancel_order_fail, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(activity.getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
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
        };
    }

    private void initViews() {
        try {
            listView = (PullToRefreshListView) rootView.findViewById(R.id.my_order_listview);
            loadView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
            // Retry asks for currentPage again without clearing pages, so any pages already cached
            // are kept.
            loadView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLoadView();
                    requestPage(currentPage, false);
                }
            });
            // Pulling is turned off, but the refresh listener still resets to the first page if a
            // refresh is triggered.
            listView.setPullEnabled(false);
            listView.setRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Logger.log(TAG, "下拉刷新");
                    currentPage = FIRST_PAGE;
                    requestPage(currentPage, true);
                }
            });
            listView.setLoadMoreListener(new PullToRefreshListView.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // currentPage already points past the last stored page, so this asks for the
                    // next page. The request is skipped when requestPage finds it beyond
                    // totalPages.
                    requestPage(currentPage, false);
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row position is shifted down by one before indexing orders, so row 1
                    // maps to orders index 0. An index outside the list throws and is caught
                    // below.
                    position = position - 1;
                    try {
                        OrderDetail orderDetail = orders.get(position);
                        MyOrderDetailInfoActivity.start(activity, orderDetail, position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            adapter = new MyOrderAdapter(activity.getApplicationContext(), orders);
            adapter.setOrderListener(new MyOrderAdapter.OnOrderActionListener() {

                @Override
                public void onCancel(OrderDetail order) {
                    cancelOrder(order);
                }

                @Override
                public void onPay(OrderDetail order) {
                    payOrder(order);
                }

                @Override
                public void onCountdownFinish(OrderDetail order) {
                    // Only the list filtered by state 0 drops an order when its countdown ends.
                    // The order is removed from every cached page and from orders, so a later
                    // flattenPages does not bring it back.
                    if (orderState == 0 && order != null) {
                        if (adapter == null || orders == null) {
                            return;
                        }
                        for (List<OrderDetail> items : pages) {
                            items.remove(order);
                        }
                        orders.remove(order);
                        adapter.notifyDataSetChanged();
                        // When the list becomes empty, the empty image is shown and load-more is
                        // reset and re-enabled, so more pages can still be requested.
                        if (orders.size() <= 0) {
                            loadView.showEmptyImage(R.drawable.load_order_record_nothing_img);
                            listView.setLoadMoreEnd(false);
                            listView.setLoadMoreEnabled(true);
                        }
                    }
                }
            });
            // Any exception while finding views or wiring listeners is caught, which leaves the
            // fragment without working list controls.
            listView.setAdapter(adapter);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one page on a background thread and reports back only through handler messages. The
     * query sends the page argument. Every path that does not return early ends with
     * MSG_LOAD_FAIL.
     */
    private void loadPage(final int page) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    Map<String, String> paraMap = new HashMap<String, String>();
                    // The token, uid, timestamp, page and state all go into the query, and the
                    // same map is signed below, so every parameter added here is also covered by
                    // _sign.
                    paraMap.put("token", ApiConfig.getCurrentTermToken());
                    paraMap.put("uid", ApiConfig.getCurrentTermId());
                    long timeStmp = System.currentTimeMillis();
                    paraMap.put("_ts", String.valueOf(timeStmp));
                    paraMap.put("page", String.valueOf(page));
                    paraMap.put("state", String.valueOf(orderState));
                    String baseUrl = ApiConfig.buildApiUrl(ApiConfig.PATH_GET_USER_PAY_LIST);
                    String url = baseUrl + NetUtil.buildQuery(paraMap, null) + "&_sign="
                            + NetUtil.signParams(paraMap, ApiConfig.ENCRYPT_KEY, "#");
                    // Only the base URL is logged, not the query with the token and signature.
                    Logger.log(TAG, "get order record url=" + baseUrl);
                    String data = NetUtil.decodeResponse(NetUtil.httpGet(url));
                    Logger.log(TAG, "get order record data=" + data);
                    if (data != null) {
                        JSONObject json = new JSONObject(data);
                        final String code = json.getString("code");
                        if ("200".equals(code)) {
                            JSONObject jsonData = JsonUtils.getJSONObject("data", json);
                            int total = JsonUtils.getInt("allpage", jsonData);
                            // A negative or missing allpage value leaves the old totalPages in
                            // place.
                            if (total >= 0) {
                                totalPages = total;
                            }
                            List<OrderDetail> pageItems = new ArrayList<>();
                            JSONArray jsonOrders = JsonUtils.getJSONArray("data", jsonData);
                            parseOrders(jsonOrders, pageItems);
                            // The page is stored by addPage on the UI thread.
                            handler.sendMessage(handler.obtainMessage(page == FIRST_PAGE
                                    ? MSG_FIRST_PAGE_LOADED : MSG_MORE_PAGE_LOADED, page, 0, pageItems));
                            return;
                        } else {
                            // A login-related code sends MSG_LOAD_FAIL with the login_invalid text
                            // and then prompts for login. Any other non-200 code falls through to
                            // a plain MSG_LOAD_FAIL.
                            if (UserInfo.isLoginCode(code)) {
                                Message msg = new Message();
                                msg.what = MSG_LOAD_FAIL;
                                msg.obj = getString(R.string.login_invalid);
                                handler.sendMessage(msg);
                                UserInfo.promptLogin(activity, code);
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(MSG_LOAD_FAIL);
            }
        }).start();
    }

    /**
     * Stores a loaded page only when it directly follows the cached pages, so duplicate or stale
     * replies are dropped. currentPage moves on only when the page had items, so an empty page is
     * requested again next time.
     */
    @SuppressWarnings("unchecked")
    private void addPage(Message msg) {
        List<OrderDetail> pageItems = (List<OrderDetail>) msg.obj;
        // For example, with two pages cached, a reply for page 3 is stored and currentPage goes
        // from 3 to 4, while a second reply for page 2 or an early reply for page 4 is ignored.
        if (pageItems != null && pageItems.size() > 0 && msg.arg1 - 1 == pages.size()) {
            pages.add(pageItems);
            currentPage++;
        }
    }

    private void requestPage(int page, boolean isRefresh) {
        // For example, with totalPages 3 and page 4, 4-1 >= 3, so no request is made and the end
        // marker is posted after 500 ms.
        if (totalPages != 0 && page - 1 >= totalPages) {
            // 不再请求网络
            handler.sendEmptyMessageDelayed(MSG_LOAD_ALL_END, 500);
            return;
        }
        Logger.log(TAG, "获取第" + page + "页的数据");
        // On refresh the cache is emptied before the request, so the reply for page 1 is accepted
        // by addPage, whose check needs pages to be empty.
        if (isRefresh) {
            Logger.log(TAG, "刷新首页");
            pages.clear();
        }
        loadPage(page);
    }

    /**
     * Rebuilds orders from the cached pages in page order; an exception leaves orders partly
     * filled.
     */
    private void flattenPages() {
        try {
            orders.clear();
            if (pages != null && pages.size() > 0) {
                Logger.log(TAG, "pageList.size=" + pages.size());
                for (int i = 0, size = pages.size(); i < size; i++) {
                    List<OrderDetail> items = pages.get(i);
                    orders.addAll(items);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends every parsable order to the given list. Null entries or ones that
     * OrderDetail.parse rejects are skipped. An exception stops parsing but keeps the orders
     * added so far.
     */
    private void parseOrders(JSONArray orderArray, List<OrderDetail> orders) {
        if (orderArray == null) {
            return;
        }
        try {
            for (int i = 0; i < orderArray.length(); i++) {
                // opt returns null for an index it cannot read, and a non-object entry makes the
                // cast throw, which ends the loop.
                JSONObject orderInfo = (JSONObject) orderArray.opt(i);
                OrderDetail order = OrderDetail.parse(TAG, orderInfo, false);
                if (order != null) {
                    orders.add(order);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelOrder(final OrderDetail order) {
        // With no network, the request is not sent and no dialog is shown.
        if (!NetUtil.isNetworkAvailable(activity)) {
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        // Shown on the UI thread before the worker starts; the handler dismisses it on success or
        // failure.
        progressDialog = DialogUtils.showProgressDialog(activity, R.string.please_wait);

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    String data = ApiClient.cancelOrder(order.orderId);
                    Logger.log(TAG, "cancel order data=" + data);
                    if (data != null) {
                        JSONObject json = new JSONObject(data);
                        String code = json.getString("code");
                        if ("200".equals(code)) {
                            handler.sendEmptyMessage(MSG_CANCEL_SUCCESS);
                            return;
                        } else {
                            // A non-200 reply sends the server's msg text for the toast and then
                            // passes the code to promptLogin.
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_CANCEL_FAILED;
                            msg.obj = JsonUtils.getString("msg", json);
                            handler.sendMessage(msg);
                            UserInfo.promptLogin(activity, code);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached when the reply is null or parsing throws; without an obj, the handler
                // shows the default cancel failure text.
                handler.sendEmptyMessage(MSG_CANCEL_FAILED);
            }
        }).start();
    }

    /**
     * Asks the server whether the order can still be paid, then hands the returned product data to
     * the ZenviTra SDK. The SDK is initialised on the calling thread before the worker starts.
     */
    private void payOrder(final OrderDetail order) {
        if (!NetUtil.isNetworkAvailable(activity)) {
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        ApiConfig.initZenviTraSdk(activity.getApplicationContext());
        progressDialog = DialogUtils.showProgressDialog(activity, R.string.please_wait);

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    String data = ApiClient.checkCanPay(order.orderId);
                    Logger.log(TAG, "check can pay data=" + data);
                    if (data != null) {
                        JSONObject json = new JSONObject(data);
                        String code = json.getString("code");
                        if ("200".equals(code)) {
                            // Each getString throws when its field is missing, which ends in
                            // MSG_PAY_FAILED through the catch.
                            JSONObject dataObject = json.getJSONObject("data");
                            String cash = dataObject.getString("cash_pay");
                            String productId = dataObject.getString("product_id");
                            String packageName = dataObject.getString("package_name");
                            String ext = dataObject.getString("ext");
                            String lang = "lg";
                            String callbackUrl = "";
                            // The callback URL stays empty unless the order is a VIP order.
                            if (order.isVipOrder()) {
                                callbackUrl = VipBasePaymentActivity.getPaymentUrl();
                            }

                            // doPay is called from this worker thread. Only onPaySuccess posts
                            // back, through MSG_PAY_SUCCESS.
                            ZenviTraSDKCommon.doSet(ApiConfig.getCurrentTermId(), "1");
                            ZenviTraSDKCommon.getInstance().doPay(activity, order.orderId, productId, packageName, callbackUrl,
                                    ApiConfig.getCurrentTermId(), UserInfo.getSavedAccount(activity),
                                    ApiConfig.getCurrentTermNick(), lang, cash, ext, new ZenviTraSDKCommon.UserPayResultListener() {

                                @Override
                                public void onPayFailed() {
                                }

                                @Override
                                public void onPaySuccess() {
                                    Logger.log(TAG, "onPaySuccess 支持成功");
                                    if (handler != null) {
                                        handler.sendEmptyMessage(MSG_PAY_SUCCESS);
                                    }
                                }

                                @Override
                                public void onPayCancel() {
                                }
                            });
                            // Sent once doPay returns, so the wait dialog closes when the SDK flow
                            // starts, not when payment finishes.
                            handler.sendEmptyMessage(MSG_PAY_STARTED);
                            return;
                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_PAY_FAILED;
                            msg.obj = JsonUtils.getString("msg", json);
                            handler.sendMessage(msg);
                            UserInfo.promptLogin(activity, code);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(MSG_PAY_FAILED);
            }
        }).start();
    }

    private void showLoadView() {
        if (loadView != null) {
            loadView.showLoading();
        }
    }

    private void hideLoadView() {
        if (loadView != null) {
            loadView.stopLoading();
        }
    }

    /**
     * Public entry point for hosts. It shows the loading view, resets to the first page and clears
     * the cache through requestPage.
     */
    public void refresh() {
        showLoadView();
        currentPage = FIRST_PAGE;
        requestPage(currentPage, true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        if (activity instanceof OrderFragmentListener) {
            listener = (OrderFragmentListener) activity;
        }

        createHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_all_orderlist_layout, container, false);

        // The arguments are read before the first request, because loadPage sends orderState as
        // the state parameter.
        readArguments();
        initViews();

        showLoadView();
        // The first load always goes through the refresh path, which empties pages so that the
        // page 1 reply can be stored.
        requestPage(FIRST_PAGE, true);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The adapter's timers are stopped so that no countdown callback fires into a destroyed
        // fragment.
        super.onDestroy();
        if (adapter != null) {
            adapter.cancelAllTimers();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
    }

    /**
     * Implemented by a host activity that wants to handle pay and cancel success itself; without
     * it, the fragment simply reloads its own list.
     */
    public interface OrderFragmentListener {
        public abstract void onPaySuccess();

        public abstract void onCancelSuccess();
    }

}
