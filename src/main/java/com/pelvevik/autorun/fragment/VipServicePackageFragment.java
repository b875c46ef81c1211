/*
 * Lists the VIP service packages for one service type and lets the user select one of them.
 * loadPackages clears the selection, shows a progress dialog and fetches the packages for
 * serviceType on a background thread. The thread parses the reply into fetchedPackages and posts a
 * success or failure code through handler, which was built with this fragment as its
 * MessageCallback. handleMessage then updates the list, the load view and the toasts. Loading
 * starts from onCreateView when a service type is already known, from setServiceType, or from the
 * retry button. The host activity hears about loading and selection changes when it implements
 * PackageListener.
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
import android.widget.ListView;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.adapter.VipPackageAdapter;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.Product2;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipServicePackageFragment extends Fragment implements MessageCallback {
    private final static String TAG = VipServicePackageFragment.class.getSimpleName();

    private String serviceType;
    private List<Product2> packages;
    private Activity activity;
    private View rootView;
    private ListView listView;
    private VipPackageAdapter adapter;
    private CommonLoadAnimView loadView;
    /**
     * These are final ints so they can serve as case labels in handleMessage.
     */
    private final int successMsg = 1, failureMsg = 2;

    private AlertDialog loadingDialog = null;
    private Handler handler = new MessageHandler(this);
    private PackageListener listener = null;
    private Product2 selectedPackage;

    /**
     * Holds the list that the worker thread parsed until handleMessage copies it into packages on
     * the handler side.
     */
    private List<Product2> fetchedPackages;

    /**
     * Needs an attached activity, because it reads activity right away for the network check and
     * the dialog.
     */
    private void loadPackages() {
        // Clearing the old selection first means getSelectedPackage returns null until the user
        // taps an item in the new list.
        if (selectedPackage != null)
            selectedPackage.selected = false;
        selectedPackage=null;
        // With no network it still posts failureMsg, so handleMessage shows the fail view and the
        // host gets onLoadingChanged(false).
        if (!NetUtil.isNetworkAvailable(activity.getApplicationContext())) {
            Toast.makeText(activity.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessage(failureMsg);
            return;
        }
        // Dismissing any dialog that is still showing keeps repeated loads from stacking progress
        // dialogs.
        DialogUtils.dismissDialog(loadingDialog);
        loadingDialog = DialogUtils.showProgressDialog(activity, R.string.please_wait);
        if (listener != null)
            listener.onLoadingChanged(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = ApiClient.getVipPackage(serviceType);
                    Logger.error(TAG, "get service package data=" + result);
                    if (result != null) {
                        JSONObject resultObject = new JSONObject(result);
                        String resultCode = JsonUtils.getString("code", resultObject);
                        // Only a code of "200" counts as success. Any other code posts the
                        // server's "msg" text, which handleMessage shows instead of the generic
                        // failure toast.
                        if ("200".equals(resultCode)) {
                            JSONArray dataArray = JsonUtils.getJSONArray("data", resultObject);
                            selectedPackage=null;
                            List<Product2> list = new ArrayList<>();
                            if (dataArray != null) {
                                for (int i = 0; i < dataArray.length(); i++) {
                                    // A data element that is not a JSON object throws
                                    // ClassCastException here. The catch below then turns it into
                                    // a plain failureMsg.
                                    JSONObject json = (JSONObject) dataArray.opt(i);
                                    Product2 p = Product2.fromJson(TAG, json);
                                    // Entries that Product2.fromJson rejects as null are skipped,
                                    // so the list can be shorter than the data array.
                                    if (p != null) {
                                        list.add(p);
                                    }
                                }
                            }
                            fetchedPackages = list;
                            handler.sendEmptyMessage(successMsg);
                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = failureMsg;
                            msg.obj = JsonUtils.getString("msg", resultObject);
                            handler.sendMessage(msg);
                            UserInfo.promptLogin(activity, resultCode);
                        }
                        // Both server outcomes return here, so the failureMsg after the catch is
                        // only sent for a null reply or a thrown exception.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(failureMsg);
            }
        }).start();
    }

    private void readArguments() {
        try {
            Bundle bundle = getArguments();
            // serviceType is reset first, so a bundle without the key leaves it null and
            // onCreateView skips loading.
            serviceType = null;
            if (bundle != null && bundle.containsKey("serviceType")) {
                serviceType = bundle.getString("serviceType");
                Logger.error(TAG, "initData " + " serviceType=" + serviceType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        try {
            listView = (ListView) rootView.findViewById(R.id.listView);
            loadView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
            loadView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadView.hideFailView();
                    loadPackages();
                }
            });
            loadView.setVisibility(View.INVISIBLE);
            packages = new ArrayList<Product2>();
            // The adapter keeps this list instance, so later updates must change packages in place
            // rather than assign a new list.
            adapter = new VipPackageAdapter(activity.getApplicationContext(), packages);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Selection is single-choice: the previous product's flag is cleared
                        // before the tapped one is set, and the adapter is refreshed to redraw
                        // both rows.
                        Product2 product = packages.get(position);
                        if (selectedPackage != null)
                            selectedPackage.selected = false;
                        selectedPackage = product;
                        product.selected = true;
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        if(listener!=null)
                            listener.onPackageSelected();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void startLoadAnim() {
        if (loadView != null) {
            loadView.showLoading();
        }
    }

    private void stopLoadAnim() {
        if (loadView != null) {
            loadView.stopLoading();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Once the activity is finished, every UI update is skipped, including the dialog
            // dismissal and the listener callback.
            if (NetUtil.isActivityFinished(activity))
                return;
            DialogUtils.dismissDialog(loadingDialog);
            if (listener != null)
                listener.onLoadingChanged(false);
            switch (msg.what) {
                case failureMsg:
                    // On failure, packages that are already shown stay on screen. The fail view
                    // with its retry button only appears when there is nothing to show.
                    if (packages == null || packages.size() == 0) {
                        loadView.showFailView();
                    }
                    Toast toast = null;
                    if (msg.obj != null && msg.obj instanceof String) {
                        toast = Toast.makeText(activity.getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(activity.getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT);
                    }
                    toast.show();
                    break;
                case successMsg:
                    // Success replaces the contents in place. A null fetchedPackages leaves the
                    // list empty, which then shows the default empty view.
                    packages.clear();
                    loadView.stopLoading();
                    if(fetchedPackages!=null){
                        packages.addAll(fetchedPackages);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    if (packages.size() <= 0) {
                        loadView.showDefaultEmpty();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // The listener is set only when the host activity implements PackageListener. Otherwise
        // loading and selection changes are not reported.
        if (activity instanceof PackageListener) {
            listener = (PackageListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_vip_service_package_layout, container, false);
        // A service type given through setServiceType before the view exists takes precedence over
        // the "serviceType" argument.
        if (TextUtils.isEmpty(serviceType)) {
            readArguments();
        }
        initViews();
        if (!TextUtils.isEmpty(serviceType)) {
            loadPackages();
        }
        return rootView;
    }

    public Product2 getSelectedPackage(){
        return selectedPackage;
    }

    /**
     * This reloads right away, so it needs the fragment attached and its views created for the
     * results to show.
     */
    public void setServiceType(String serviceType){
        this.serviceType=serviceType;
        loadPackages();
    }

    public interface PackageListener {
        void onLoadingChanged(boolean isLoading);

        void onPackageSelected();
    }
}
