/*
 * Shows the user's voucher list, reloading it from the server each time the screen resumes.
 * loadData checks the network, shows the loading view and fetches on a new thread. It parses the
 * reply and posts one of msgLoaded, msgEmpty or msgFailed to handler, which is built with this
 * activity as its MessageCallback. handleMessage then switches the screen between the filled list,
 * an empty state that shows the share entry, and the retry view with a toast. goodsList is
 * assigned only in handleMessage, from the list the loader thread hands over in the message.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.VoucherAdapter2;
import com.pelvevik.autorun.fragment.MyDevicesFragmentGallery;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.Rule;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyWalletActivity extends BaseSwipeBackActivity implements View.OnClickListener, MessageCallback {

    private final String tag = MyWalletActivity.class.getSimpleName();

    private VoucherAdapter2 adapter;
    private View backView;
    private TextView rightButton;

    private TextView titleView;
    private CommonLoadAnimView loadView;
    private ListView listView;
    private List<Rule> goodsList;

    private View shareView;

    /**
     * Message codes posted by the loader thread and switched on in handleMessage; the three values
     * must stay distinct.
     */
    private final int msgLoaded = 1;
    private final int msgEmpty = 2;
    private final int msgFailed = 3;

    private Handler handler = new MessageHandler(this);


    /**
     * Called from onResume and from the retry button, so every call starts a fresh thread and
     * fetch; nothing stops two from overlapping.
     */
    private void loadData() {
        // With no network it skips the thread and posts msgFailed straight away, so the retry view
        // appears at once.
        if(!NetUtil.isNetworkAvailable(getApplicationContext())){
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessage(msgFailed);
            return;
        }
        showLoading();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Blocking network call, which is why this runs on its own thread rather than
                    // the UI thread.
                    String dataStr = ApiClient.getVoucher();
                    Logger.e(tag, "get voucher data="+dataStr);
                    // A null or empty reply skips every branch and reaches the generic msgFailed
                    // at the end of run.
                    if(!TextUtils.isEmpty(dataStr)){
                        JSONObject jInfo = new JSONObject(dataStr);
                        // getString throws when "code" is absent; the catch below then leads to
                        // the generic failure message.
                        String code = jInfo.getString("code");
                        if("200".equals(code)){
                            JSONObject jsonObject = JsonUtils.getJSONObject("ret", jInfo);
                            // A new list is built and handed over with msgLoaded. Entries that
                            // Rule.fromJson rejects are skipped, and a missing or empty goods_list
                            // leaves the list empty, which handleMessage turns into the empty
                            // state.
                            List<Rule> rules = new ArrayList<Rule>();
                            JSONArray jArray = JsonUtils.getJSONArray("goods_list", jsonObject);
                            if(jArray !=null && jArray.length()>0){
                                for (int i = 0; i < jArray.length(); i++) {
                                    JSONObject obj = (JSONObject) jArray.opt(i);
                                    Rule rule = Rule.fromJson(tag, obj);
                                    if(rule!=null){
                                        rules.add(rule);
                                    }
                                }
                            }
                            // The list travels as msg.obj and is cast back to List<Rule> in
                            // handleMessage; even an empty list is sent as msgLoaded.
                            handler.obtainMessage(msgLoaded, rules).sendToTarget();
                            // Each handled branch returns so the trailing generic msgFailed is not
                            // sent as well.
                            return;
                        }else if("5002".equals(code)){
                            //没有点券记录
                            handler.sendEmptyMessage(msgEmpty);
                            return;
                        }else{
                            Message msg = handler
                                    .obtainMessage();
                            msg.what = msgFailed;
                            // The server's "msg" text rides in msg.obj so the failure toast shows
                            // it instead of the generic load_data_fail string.
                            msg.obj = JsonUtils.getString("msg", jInfo);
                            handler.sendMessage(msg);
                            UserInfo.promptLogin(MyWalletActivity.this, code);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached on an empty reply or any exception; obj stays null, so handleMessage
                // shows the generic failure text.
                if (handler != null) {
                    handler.sendEmptyMessage(msgFailed);
                }
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallet);
        initViews();
    }

    private void initViews() {
        try {
            backView = findViewById(R.id.head_back);
            titleView = (TextView) findViewById(R.id.head_title);
            rightButton = (TextView) findViewById(R.id.head_button);
            listView = (ListView) findViewById(R.id.listview);
            loadView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
            loadView.setRetryListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    loadData();
                }
            });

            shareView = findViewById(R.id.goShare);

            titleView.setText(R.string.my_wallet);
            rightButton.setVisibility(View.INVISIBLE);
            backView.setOnClickListener(this);
            shareView.setOnClickListener(this);

            // Every row opens the same buy-payment flow; the clicked position is not used.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    MyDevicesFragmentGallery.openBuyPayment(MyWalletActivity.this);
                }
            });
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
        // Loading here rather than in onCreate refetches the vouchers whenever the user returns to
        // this screen.
        loadData();
    }

    private static void launchPage(Activity activity) {
        try {
            activity.startActivity(new Intent(activity, MyWalletActivity.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception from startActivity is printed and swallowed, so the caller gets no signal that
     * nothing opened.
     */
    public static void launch(Activity activity) {
        try {
            activity.startActivity(new Intent(activity, MyWalletActivity.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLoading() {
        if(loadView !=null){
            loadView.showLoading();
        }
    }

    private void hideLoading() {
        if(loadView !=null){
            loadView.stopLoading();
        }
    }

    /**
     * Treats null and an empty list alike, so msgLoaded with no rules is handled as the empty
     * case.
     */
    public boolean hasData() {
        return goodsList !=null && goodsList.size()>0;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Drops results that arrive after the activity has finished, since the loader thread
            // can outlive it.
            if (NetUtil.isActivityFinished(this)) {
                return;
            }
            // Every outcome ends the loading animation before the view state changes.
            hideLoading();
            switch (msg.what) {
                case msgLoaded:
                    goodsList = (List<Rule>) msg.obj;
                    if(hasData()){
                        shareView.setVisibility(View.INVISIBLE);
                        adapter = new VoucherAdapter2(getApplicationContext(), goodsList);
                        listView.setAdapter(adapter);
                    }else{
                        // An empty list is re-posted as msgEmpty, e.g. a "200" reply with no
                        // goods_list gives msgLoaded with [], then msgEmpty, and the share entry
                        // is shown.
                        handler.sendEmptyMessage(msgEmpty);
                    }

                    break;
                case msgEmpty:
                    // The empty state hides the load view and clears the adapter so no stale rows
                    // from an earlier load remain.
                    loadView.setVisibility(View.INVISIBLE);
                    listView.setAdapter(null);
                    shareView.setVisibility(View.VISIBLE);
                    break;
                case msgFailed:
                    // The failure view offers retry through the listener set in initViews, which
                    // calls loadData again.
                    loadView.showFailView();
                    shareView.setVisibility(View.INVISIBLE);
                    Toast tip = null;
                    if (msg.obj != null) {
                        tip = Toast.makeText(getApplicationContext(),
                                (String) msg.obj, Toast.LENGTH_SHORT);
                    } else {
                        tip = Toast.makeText(getApplicationContext(),
                                R.string.load_data_fail, Toast.LENGTH_SHORT);
                    }
                    tip.show();
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.head_back:
                    finish();
                    break;
                case R.id.goShare:
                    MyInviteActivity.start(this);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
