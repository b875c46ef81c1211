package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.DeviceAttributeAdapter;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备属性(机型、IMEI等)列表. Each entry is one attribute set of the device; "one-key new" asks the
 * server for a fresh set, and an entry can be renamed, deleted or applied. Every action goes
 * through ApiClient.uploadAttribute with {"tid", "id", "name"} and answers with the whole list
 * (data: {cur_id, list:[{id, name, data}]}); the entry cur_id is the one in use.
 * ExtraData is written in full: support's SupportActivity.ExtraData would hide the import.
 */
public class MyDeviceAttributeListActivity extends BaseSwipeBackActivity implements View.OnClickListener,
        MessageCallback, DeviceAttributeAdapter.OnAttributeActionListener {

    private static final String TAG = MyDeviceAttributeListActivity.class.getSimpleName();
    private static final String EXTRA_DEVICE = "device";
    private final int MSG_LIST = 1;
    private final int MSG_FAILED = 2;

    private DeviceInfo device;
    private final List<com.pelvevik.autorun.model.ExtraData> attributes = new ArrayList<>();
    private DeviceAttributeAdapter adapter;
    private CommonLoadAnimView loadAnimView;
    private AlertDialog progressDialog = null;
    private Handler handler = new MessageHandler(this);

    public static void start(Activity activity, DeviceInfo device) {
        try {
            Intent intent = new Intent(activity, MyDeviceAttributeListActivity.class);
            intent.putExtra(EXTRA_DEVICE, device);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_attribute_list);
        device = (DeviceInfo) getIntent().getSerializableExtra(EXTRA_DEVICE);
        if (device == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.head_title)).setText(device.name);
        TextView addView = (TextView) findViewById(R.id.head_button);
        addView.setText(R.string.onekey_add_device_attributes);
        addView.setOnClickListener(this);
        findViewById(R.id.head_back).setOnClickListener(this);
        loadAnimView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
        loadAnimView.setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAnimView.hideFailView();
                loadAnimView.showLoading();
                request("list", null, null);
            }
        });
        adapter = new DeviceAttributeAdapter(this, attributes);
        adapter.setOnAttributeActionListener(this);
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);
        loadAnimView.showLoading();
        request("list", null, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_back:
                finish();
                break;
            case R.id.head_button:
                showProgress();
                request("add", null, null);
                break;
        }
    }

    @Override
    public void onEdit(final com.pelvevik.autorun.model.ExtraData data, View anchor) {
        if (data == null) {
            return;
        }
        DialogUtils.showInputDialog(this, R.string.attribute_rename, data.name, new DialogUtils.InputDialogListener() {
            @Override
            public void onConfirm(View view, AlertDialog dialog, String text) {
                if (TextUtils.isEmpty(text.trim())) {
                    return;
                }
                DialogUtils.dismissDialog(dialog);
                showProgress();
                request("rename", data.id, text.trim());
            }

            @Override
            public void onCancel(View view, AlertDialog dialog) {
                DialogUtils.dismissDialog(dialog);
            }
        });
    }

    @Override
    public void onApply(com.pelvevik.autorun.model.ExtraData data) {
        // The entry in use is applied already.
        if (data != null && !data.checked) {
            showProgress();
            request("apply", data.id, null);
        }
    }

    @Override
    public void onDelete(final com.pelvevik.autorun.model.ExtraData data) {
        if (data == null) {
            return;
        }
        DialogUtils.showConfirmDialog(this, R.string.notice, R.string.attribute_delete_tips, new DialogUtils.DialogCallback() {
            @Override
            public void onConfirm(View view, AlertDialog dialog) {
                DialogUtils.dismissDialog(dialog);
                showProgress();
                request("del", data.id, null);
            }

            @Override
            public void onCancel(View view, AlertDialog dialog) {
                DialogUtils.dismissDialog(dialog);
            }
        });
    }

    private void showProgress() {
        DialogUtils.dismissDialog(progressDialog);
        progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
    }

    /**
     * Runs one attribute action off the main thread; the new list or the server's msg comes back
     * through the handler.
     */
    private void request(final String act, final String id, final String name) {
        if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
            handler.sendMessage(handler.obtainMessage(MSG_FAILED, getString(R.string.no_network)));
            return;
        }
        ApiClient.runInBackground(new Runnable() {
            @Override
            public void run() {
                Message message = handler.obtainMessage(MSG_FAILED);
                try {
                    JSONObject body = new JSONObject().put("tid", device.deviceId);
                    if (id != null) {
                        body.put("id", id);
                    }
                    if (name != null) {
                        body.put("name", name);
                    }
                    String resp = ApiClient.uploadAttribute(act, body.toString());
                    Logger.e(TAG, act + " attribute data=" + resp);
                    if (resp != null) {
                        JSONObject json = new JSONObject(resp);
                        String code = json.optString("code");
                        if ("200".equals(code)) {
                            JSONObject data = json.getJSONObject("data");
                            JSONArray array = data.optJSONArray("list");
                            List<com.pelvevik.autorun.model.ExtraData> list = new ArrayList<>();
                            for (int i = 0; array != null && i < array.length(); i++) {
                                com.pelvevik.autorun.model.ExtraData item = com.pelvevik.autorun.model.ExtraData.fromJson(TAG, array.optJSONObject(i));
                                if (item != null) {
                                    item.checked = item.id.equals(data.optString("cur_id"));
                                    list.add(item);
                                }
                            }
                            message.what = MSG_LIST;
                            message.obj = list;
                        } else {
                            message.obj = json.optString("msg");
                            UserInfo.promptLogin(MyDeviceAttributeListActivity.this, code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendMessage(message);
            }
        });
    }

    @Override
    public void handleMessage(Message msg) {
        if (NetUtil.isActivityFinished(this)) {
            return;
        }
        DialogUtils.dismissDialog(progressDialog);
        if (msg.what == MSG_LIST) {
            attributes.clear();
            attributes.addAll((List<com.pelvevik.autorun.model.ExtraData>) msg.obj);
            adapter.notifyDataSetChanged();
            if (attributes.isEmpty()) {
                loadAnimView.showDataEmpty();
            } else {
                loadAnimView.stopLoading();
            }
        } else {
            if (attributes.isEmpty()) {
                loadAnimView.showFailView();
            }
            String err = (String) msg.obj;
            Toast.makeText(getApplicationContext(), TextUtils.isEmpty(err) ? getString(R.string.request_fail) : err,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
