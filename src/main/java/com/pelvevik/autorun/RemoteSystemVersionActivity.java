/*
 * Shows a device's current firmware version and a list of other versions, and lets the user ask
 * the server to move the device to one of them. onCreate reads the device id and the isDown flag
 * from the intent, builds the title bar and the list with its header, then starts loadVersions.
 * The worker threads only post MSG_* codes through handler, and handleMessage does the view work:
 * it fills the list, shows a failure, or closes the screen. isDown chooses the "down" or "up"
 * array and the texts. In up mode the title button opens a down-mode copy for a result, and when
 * that copy succeeds it returns RESULT_OK, so onActivityResult closes this screen as well.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.RemoteVersionAdapter;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.FirmwareVersion;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteSystemVersionActivity extends BaseSwipeBackActivity implements MessageCallback {
    private static final String DEVICE_ID_EXTRA = "device_id";
    private static final String IS_DOWN_EXTRA = "is_down";
    /**
     * Matches the result coming back from the down-mode copy opened by the title button.
     */
    private static final int REQUEST_CODE_DEVICE = 1001;
    private final String TAG = RemoteSystemVersionActivity.class.getSimpleName();

    /**
     * Codes that worker threads send to handleMessage: the load pair comes from loadVersions and
     * the update pair from updateVersion.
     */
    private final int MSG_LOAD_SUCCESS = 1;
    private final int MSG_LOAD_FAILED = 2;
    private final int MSG_UPDATE_SUCCESS = 3;
    private final int MSG_UPDATE_FAILED = 4;

    private TextView titleView;
    private View backView;
    private TextView rightButton;

    private View listLayout;
    private CommonLoadAnimView loadView;
    private ListView listView;

    private View headerView;
    private TextView curVersionView;
    private ImageView arrowView;
    private View versionContentView;
    private TextView versionCodeView, dateView, featureView;
    private TextView otherVersionView;

    /**
     * Read from the intent and sent with every request; it is null when the extra is absent.
     */
    private String deviceId;
    /**
     * Both are written on the loading thread before MSG_LOAD_SUCCESS is sent, and read afterwards
     * by showVersionInfo.
     */
    private FirmwareVersion curVersion;
    private List<FirmwareVersion> versions;
    /**
     * Set by updateVersion and dismissed and cleared in both update branches of handleMessage.
     */
    private AlertDialog progressDialog;
    private MessageHandler handler = new MessageHandler(this);

    /**
     * False means the "up" list and upgrade texts; true means the "down" list, downgrade texts and
     * a hidden title button.
     */
    private boolean isDown = false;

    private void loadVersions() {
        // With no network, a toast is shown and MSG_LOAD_FAILED is sent without obj, so only the
        // fail view appears and no second toast follows.
        if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessage(MSG_LOAD_FAILED);
            return;
        }

        // The loading animation starts before the thread, and handleMessage replaces it with the
        // list or the fail view.
        showLoading();

        new Thread() {
            @Override
            public void run() {
                try {
                    String result = ApiClient.getDeviceFirmware("list", deviceId, null);
                    Logger.e(TAG, "get detail fireware data:" + result);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jsonObj = new JSONObject(result);
                        String code = JsonUtils.getString("code", jsonObj);
                        // Only the string "200" counts as success; any other code is reported as a
                        // failure.
                        if ("200".equals(code)) {
                            JSONObject dataObj = JsonUtils.getJSONObject("data", jsonObj);
                            // If "cur" is missing or parses to null, curVersion stays null and
                            // showVersionInfo hides the header.
                            JSONObject jObj = JsonUtils.getJSONObject("cur", dataObj);
                            curVersion = FirmwareVersion.parse(TAG, jObj);
                            // A new list is built on every load, so a retry replaces the old
                            // entries instead of adding to them.
                            versions = new ArrayList<FirmwareVersion>();
                            JSONArray jArr = JsonUtils.getJSONArray(isDown ? "down" : "up", dataObj);
                            // The null check in the loop condition turns a missing array into an
                            // empty list rather than a failure.
                            for (int i = 0; jArr != null && i < jArr.length(); i++) {
                                // An element that is not a JSON object throws ClassCastException,
                                // which is caught below and reported as a load failure.
                                jObj = (JSONObject) jArr.opt(i);
                                FirmwareVersion ver = FirmwareVersion.parse(TAG, jObj);
                                if (ver != null) {
                                    versions.add(ver);
                                }
                            }
                            handler.sendEmptyMessage(MSG_LOAD_SUCCESS);
                            return;
                        } else {
                            // The server's "msg" text rides in obj, and handleMessage shows it as
                            // a toast.
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_LOAD_FAILED;
                            msg.obj = JsonUtils.getString("msg", jsonObj);
                            handler.sendMessage(msg);
                            // The non-200 code is also handed to UserInfo.promptLogin.
                            UserInfo.promptLogin(RemoteSystemVersionActivity.this, code);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached on an empty response or any exception, so the screen always leaves the
                // loading state.
                handler.sendEmptyMessage(MSG_LOAD_FAILED);
            }
        }.start();
    }

    private void readIntent() {
        try {
            Intent intent = getIntent();
            deviceId = intent.getStringExtra(DEVICE_ID_EXTRA);
            // If the extra is absent this defaults to false (up mode); initTitleBar needs this
            // value, so readIntent must run first.
            isDown = intent.getBooleanExtra(IS_DOWN_EXTRA, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initHeaderView() {
        try {
            // listView is passed as the parent for layout params only, so initViews must find
            // listView before calling this.
            headerView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.remote_system_version_listview_head, listView, false);
            curVersionView = (TextView) headerView.findViewById(R.id.tvCurVersion);
            arrowView = (ImageView) headerView.findViewById(R.id.ivArrow);
            versionContentView = headerView.findViewById(R.id.llVersionContent);
            featureView = (TextView) headerView.findViewById(R.id.tvVersionFeature);
            versionCodeView = (TextView) headerView.findViewById(R.id.tvVersion);
            dateView = (TextView) headerView.findViewById(R.id.tvDate);
            otherVersionView = (TextView) headerView.findViewById(R.id.tvOtherVersion);

            // The header is added here, before showVersionInfo sets an adapter.
            listView.addHeaderView(headerView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initTitleBar() {
        try {
            titleView = (TextView) findViewById(R.id.head_title);
            backView = findViewById(R.id.head_back);
            rightButton = (TextView) findViewById(R.id.head_button);
            titleView.setText(R.string.remote_system_version);

            // Down mode hides the button, so there is at most one down-mode screen stacked on an
            // up-mode one.
            if (isDown) {
                rightButton.setVisibility(View.INVISIBLE);
            } else {
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setText(R.string.down_device_remote_system);
                rightButton.setTextColor(getResources().getColor(R.color.main_fuzhu_top_head_right_button_text_color));
            }

            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens this activity again for the same device in down mode, and waits for
                    // its result.
                    startForResult(RemoteSystemVersionActivity.this, deviceId, true);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        initTitleBar();

        try {
            listLayout = findViewById(R.id.listLay);
            listView = (ListView) findViewById(R.id.listView);
            loadView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
            // Retry reruns the whole load, including the network check.
            loadView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadVersions();
                }
            });

            // Called last because the header inflation and addHeaderView both use listView.
            initHeaderView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateVersion(final FirmwareVersion version) {
        // With no network only a toast is shown; no dialog is opened and no message is sent.
        if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        // Opened before the thread starts, and closed by MSG_UPDATE_SUCCESS or MSG_UPDATE_FAILED.
        progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);

        new Thread() {
            @Override
            public void run() {
                try {
                    // The "add" action sends the chosen versionCode for this device; the "list"
                    // action passes null instead.
                    String result = ApiClient.getDeviceFirmware("add", deviceId, version.versionCode);
                    Logger.e(TAG, "update detail fireware data:" + result);
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jsonObj = new JSONObject(result);
                        String code = JsonUtils.getString("code", jsonObj);
                        if ("200".equals(code)) {
                            handler.sendEmptyMessage(MSG_UPDATE_SUCCESS);
                            return;
                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_UPDATE_FAILED;
                            msg.obj = JsonUtils.getString("msg", jsonObj);
                            handler.sendMessage(msg);
                            UserInfo.promptLogin(RemoteSystemVersionActivity.this, code);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An empty response or an exception ends here, so the progress dialog is always
                // dismissed.
                handler.sendEmptyMessage(MSG_UPDATE_FAILED);
            }
        }.start();
    }

    /**
     * Makes listLayout measure and draw again after a header or row changes height when it is
     * expanded or collapsed. It is posted so that it runs after the current click has set the new
     * visibility.
     */
    private void refreshListLayout() {
        try {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listLayout != null) {
                            listLayout.requestLayout();
                            listLayout.forceLayout();
                            listLayout.invalidate();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showUpdateDialog(final FirmwareVersion version) {
        try {
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            // The content is inflated without a parent because it is installed into the dialog
            // window below.
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dlg_operate_device_fireware, null);
            TextView dlgTitle = (TextView) view.findViewById(R.id.dlg_title);
            TextView dlgMsg = (TextView) view.findViewById(R.id.dlg_msg);
            TextView dlgMsg2 = (TextView) view.findViewById(R.id.dlg_msg2);
            TextView dlgCancel = (TextView) view.findViewById(R.id.dlg_cancel);
            TextView dlgConfirm = (TextView) view.findViewById(R.id.dlg_confirm);
            View dlgClose = view.findViewById(R.id.dlg_close);

            dlgTitle.setText(R.string.tips);
            if (isDown) {
                dlgMsg.setText(R.string.operate_device_fireware_degrade_des);
            } else {
                dlgMsg.setText(R.string.operate_device_fireware_update_des);
            }
            dlgMsg2.setText(R.string.operate_device_fireware_des);
            // The close view is hidden but still gets a dismiss listener.
            dlgClose.setVisibility(View.INVISIBLE);

            dlgCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                }
            });

            dlgConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The update starts first, then the confirm dialog closes; from here the
                    // progress dialog takes over.
                    updateVersion(version);
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                }
            });

            dlgClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                }
            });

            // The content view is set after show(), because the dialog builds its own layout when
            // it is first shown and would replace a view set earlier.
            alertDialog.show();
            Window window = alertDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.setContentView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same extras as launch, but started for a result so that onActivityResult sees
     * REQUEST_CODE_DEVICE.
     */
    private static void startForResult(Activity context, String deviceId, boolean isDown) {
        if (context != null) {
            Intent intent = new Intent(context, RemoteSystemVersionActivity.class);
            intent.putExtra(DEVICE_ID_EXTRA, deviceId);
            intent.putExtra(IS_DOWN_EXTRA, isDown);
            context.startActivityForResult(intent, REQUEST_CODE_DEVICE);
        }
    }

    /**
     * The public entry point; it always opens up mode.
     */
    public static void start(Activity context, String deviceId) {
        launch(context, deviceId, false);
    }

    private static void launch(Activity context, String deviceId, boolean isDown) {
        if (context != null) {
            Intent intent = new Intent(context, RemoteSystemVersionActivity.class);
            intent.putExtra(DEVICE_ID_EXTRA, deviceId);
            intent.putExtra(IS_DOWN_EXTRA, isDown);
            context.startActivity(intent);
        }
    }

    /**
     * Null checks guard against findViewById having failed inside initViews' try block.
     */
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

    private void showVersionInfo() {
        try {
            if (curVersion != null) {
                headerView.setVisibility(View.VISIBLE);
                curVersionView.setText(String.format(getString(R.string.system_current_version_code), curVersion.versionCode));
                featureView.setText(curVersion.feature);
                versionCodeView.setText(String.format(getString(R.string.system_version_code2), curVersion.versionCode));
                dateView.setText(String.format(getString(R.string.system_version_date), curVersion.date));
                // The expanded flag lives on the FirmwareVersion object, so the toggle below both
                // reads it and flips it.
                if (curVersion.expanded) {
                    versionContentView.setVisibility(View.VISIBLE);
                    arrowView.setImageResource(R.drawable.remote_system_version_up_arrow);
                } else {
                    versionContentView.setVisibility(View.GONE);
                    arrowView.setImageResource(R.drawable.remote_system_version_down_arrow);
                }
                arrowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (curVersion.expanded) {
                            versionContentView.setVisibility(View.GONE);
                            arrowView.setImageResource(R.drawable.remote_system_version_down_arrow);
                            curVersion.expanded = false;
                        } else {
                            versionContentView.setVisibility(View.VISIBLE);
                            arrowView.setImageResource(R.drawable.remote_system_version_up_arrow);
                            curVersion.expanded = true;
                        }
                        refreshListLayout();
                    }
                });
            } else {
                headerView.setVisibility(View.GONE);
            }

            // A non-empty list gets a listener, so a row's update button opens the confirm dialog
            // for that version.
            if (versions != null && versions.size() > 0) {
                if (isDown) {
                    otherVersionView.setText(R.string.update_other_version2);
                } else {
                    otherVersionView.setText(R.string.update_other_version1);
                }
                RemoteVersionAdapter adapter = new RemoteVersionAdapter(getApplicationContext(), versions, isDown);
                adapter.setListener(new RemoteVersionAdapter.VersionActionListener() {
                    @Override
                    public void onFeatureToggled() {
                        refreshListLayout();
                    }

                    @Override
                    public void onUpdateClicked(View v, FirmwareVersion version) {
                        showUpdateDialog(version);
                    }
                });
                listView.setAdapter(adapter);
            } else {
                if (isDown) {
                    otherVersionView.setText(R.string.no_update_other_version2);
                } else {
                    otherVersionView.setText(R.string.no_update_other_version1);
                }
                // An empty list still gets an adapter, so the header and its "no other version"
                // text are shown.
                RemoteVersionAdapter adapter = new RemoteVersionAdapter(getApplicationContext(), versions, isDown);
                listView.setAdapter(adapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the down-mode copy closes this screen; a back press there leaves
        // it open.
        if (requestCode == REQUEST_CODE_DEVICE && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Returns early when NetUtil reports the activity finished, so late results from
            // worker threads do not touch its views.
            if (NetUtil.isActivityFinished(this)) {
                return;
            }

            switch (msg.what) {
                case MSG_LOAD_SUCCESS:
                    hideLoading();
                    showVersionInfo();
                    break;

                case MSG_LOAD_FAILED:
                    loadView.showFailView();
                    if (msg.obj != null && msg.obj instanceof String) {
                        Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    }
                    break;

                // Success always closes the screen. In down mode it first sets RESULT_OK so the
                // up-mode screen that opened it closes too.
                case MSG_UPDATE_SUCCESS:
                    DialogUtils.dismissDialog(progressDialog);
                    progressDialog = null;
                    if (isDown) {
                        Toast.makeText(getApplicationContext(), R.string.modify_device_remote_system_version_succ2, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.modify_device_remote_system_version_succ1, Toast.LENGTH_SHORT).show();
                    }
                    if (isDown) {
                        setResult(Activity.RESULT_OK);
                    }
                    finish();
                    break;

                case MSG_UPDATE_FAILED:
                    DialogUtils.dismissDialog(progressDialog);
                    progressDialog = null;
                    // The server's text comes first; the built-in failure text is used only when
                    // obj is not a String.
                    if (msg.obj != null && msg.obj instanceof String) {
                        Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    } else if (isDown) {
                        Toast.makeText(getApplicationContext(), R.string.modify_device_remote_system_version_fail2, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.modify_device_remote_system_version_fail1, Toast.LENGTH_SHORT).show();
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
        // The order matters: the intent is read before the views (the title uses isDown), and
        // loading starts last because it needs deviceId and loadView.
        setContentView(R.layout.activity_remote_system_version);

        readIntent();
        initViews();
        loadVersions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The analytics pause and resume calls are paired across the lifecycle.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

}
