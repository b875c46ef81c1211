/*
 * Lets the user enter one app package per line, shows a live line count, and on the activate
 * button sends the non-blank lines as a JSON array, together with the device ids handed over by
 * launch(), to the startup-app endpoint. launch() passes the id list through a static field that
 * onCreate reads once, and onSaveInstanceState keeps it in the bundle for re-created pages.
 * saveApps runs the request on a background thread. Its outcome comes back as MSG_SAVE_SUCCESS or
 * MSG_SAVE_FAIL through handler to handleMessage, which closes the progress dialog and shows a
 * toast, and also finishes the page on success.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设置应用自启动的页面
 */
public class SetAppAutoRunActivity extends BaseSwipeBackActivity implements View.OnClickListener, MessageCallback {
    private final String TAG = SetAppAutoRunActivity.class.getSimpleName();
    private TextView titleView;
    private View backButton;
    private EditText codeInput;
    private TextView countView;
    private TextView activateButton;
    /**
     * Shown by saveApps and dismissed by handleMessage, or by onDestroy if the page is destroyed
     * first.
     */
    private AlertDialog progressDialog = null;
    /**
     * Message codes that the background save posts through handler; MSG_SAVE_FAIL may carry the
     * server's msg text in obj.
     */
    public static final int MSG_SAVE_SUCCESS = 1;
    private static final int MSG_SAVE_FAIL = 2;
    private Handler handler = new MessageHandler(this);
    /**
     * Device ids the chosen apps are set for, sent as tidlist; null when the page was opened
     * without a list and nothing was restored.
     */
    private List<String> deviceIds;
    /**
     * Hand-over slot written by launch() just before startActivity and cleared by
     * loadPendingDeviceIds; a second launch() before the first page is created replaces the
     * earlier list.
     */
    private static List<String> pendingDeviceIds;

    /**
     * 取出启动页面时传入的列表数据
     */
    private void loadPendingDeviceIds() {
        try {
            // The list is read and then nulled, so only the first page created after launch() gets
            // it; a re-created page restores it from its saved state instead.
            deviceIds = pendingDeviceIds;
            pendingDeviceIds = null;
            if (deviceIds != null) {
                Logger.e(TAG, "批量设置启动");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化页面控件
     */
    private void initViews() {
        try {
            titleView = (TextView) findViewById(R.id.head_title);
            backButton = findViewById(R.id.head_back);
            codeInput = (EditText) findViewById(R.id.codeEditText);
            countView = (TextView) findViewById(R.id.numView);
            countView.setText(getString(R.string.tiao1, 0));
            activateButton = (TextView) findViewById(R.id.jihuo);

            //监听输入框内容变化的监听器
            TextWatcher watcher = new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // Counts newline-separated lines after trimming the whole text, so blank lines in
                // the middle count too: "a\n\nb" shows 3, while onClick sends only 2 entries;
                // leading and trailing blank lines are removed by the trim.
                public void afterTextChanged(Editable s) {
                    try {
                        String content = s.toString().trim();
                        if (TextUtils.isEmpty(content)) {
                            countView.setText(getString(R.string.tiao1, 0));
                            return;
                        }
                        String[] lines = content.split("\n");
                        if (lines.length > 0) {
                            Logger.e(TAG, "code num=" + lines.length);
                            countView.setText(getString(R.string.tiao1, lines.length));
                        } else {
                            countView.setText(getString(R.string.tiao1, 0));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        countView.setText(getString(R.string.tiao1, 0));
                    }
                }
            };
            codeInput.addTextChangedListener(watcher);

            titleView.setText(R.string.auto_run_when_reboot);

            backButton.setOnClickListener(this);
            activateButton.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存到服务器
     */
    private void saveApps(final String apps) {
        //判断网络是否可用
        if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        //显示等待进度提示框
        progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
        //在子线程上执行网络请求,保存数据
        ApiClient.runInBackground(new Runnable() {

            @Override
            public void run() {
                try {
                    //构建参数
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", ApiConfig.getCurrentTermToken());
                    params.put("uid", ApiConfig.getCurrentTermId());
                    params.put("oper", "set");
                    params.put("app", apps);
                    params.put("tidlist", ApiClient.toJsonArray(deviceIds));
                    // The timestamp is one of the signed parameters.
                    long currTime = System.currentTimeMillis();
                    params.put("_ts", String.valueOf(currTime));
                    String signature = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
                    // The signature is added only after signParams has run over the other parameters,
                    // so it is not part of its own input.
                    params.put("_sign", signature);
                    String data = ApiClient.getRequest(ApiConfig.buildApiUrl(ApiConfig.PATH_TERM_STARTUP_APP), params);
                    Logger.e(TAG, "save data=" + data);
                    // A parsed reply ends here with one message: code "200" means success, and any
                    // other code sends MSG_SAVE_FAIL with the server msg and lets
                    // UserInfo.promptLogin react to the code. A null reply or an exception falls
                    // through to the plain MSG_SAVE_FAIL below, whose null obj gives the generic
                    // save_fail toast.
                    if (data != null) {
                        JSONObject json = new JSONObject(data);
                        String code = JsonUtils.getString("code", json);
                        if ("200".equals(code)) {
                            handler.sendEmptyMessage(MSG_SAVE_SUCCESS);
                        } else {
                            String msg = JsonUtils.getString("msg", json);
                            Message message = handler.obtainMessage();
                            message.what = MSG_SAVE_FAIL;
                            message.obj = msg;
                            handler.sendMessage(message);

                            //判断是否需要登录
                            UserInfo.promptLogin(SetAppAutoRunActivity.this, code);
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //保存失败
                handler.sendEmptyMessage(MSG_SAVE_FAIL);
            }
        });
    }

    /**
     * 启动页面显示
     */
    public static void launch(Activity activity, List<String> list) {
        try {
            Intent intent = new Intent(activity, SetAppAutoRunActivity.class);
            //保存传入的列表,供页面创建时取出
            pendingDeviceIds = list;
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleMessage(Message msg) {
        try {
            //判断页面是否还存活
            if (NetUtil.isActivityFinished(this)) {
                return;
            }

            switch (msg.what) {
                case MSG_SAVE_SUCCESS: {//保存成功
                    DialogUtils.dismissDialog(progressDialog);

                    //保存成功提示
                    Toast.makeText(getApplicationContext(), R.string.save_succ, Toast.LENGTH_SHORT).show();

                    // Clearing the input also resets the count through the text watcher before the
                    // page closes.
                    codeInput.setText("");
                    finish();
                    break;
                }
                case MSG_SAVE_FAIL:{//保存失败
                    DialogUtils.dismissDialog(progressDialog);
                    Toast toast;
                    // A null or empty server text falls back to the generic save_fail string;
                    // otherwise the server's own text is shown.
                    if (msg.obj == null) {
                        toast = Toast.makeText(getApplicationContext(), R.string.save_fail, Toast.LENGTH_SHORT);
                    } else {
                        String msg1 = (String) msg.obj;
                        if (TextUtils.isEmpty(msg1)) {
                            toast = Toast.makeText(getApplicationContext(), R.string.save_fail, Toast.LENGTH_SHORT);
                        } else {
                            toast = Toast.makeText(getApplicationContext(), msg1, Toast.LENGTH_SHORT);
                        }
                    }
                    toast.show();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.head_back: {
                    finish();
                    break;
                }
                case R.id.jihuo: {//保存到服务器上
                    // Turns the input into a JSON array of trimmed, non-blank lines, e.g. "com.a\n
                    // \n com.b" becomes ["com.a","com.b"]; the whole input is checked for
                    // emptiness first, so at least one entry always remains.
                    String code = codeInput.getText().toString().trim();
                    if (TextUtils.isEmpty(code)) {
                        Toast.makeText(getApplicationContext(), R.string.please_input_app_package, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String[] lines = code.split("\n");
                    Logger.e(TAG, "code num=" + lines.length);
                    JSONArray array = new JSONArray();
                    for (String line : lines) {
                        Logger.e(TAG, line.length() + "");
                        // Trimming each line also removes a trailing carriage return left behind
                        // by splitting on "\n".
                        line = line.trim();
                        if (TextUtils.isEmpty(line)) {
                            continue;
                        }
                        Logger.e(TAG, "put code=" + line);
                        array.put(line);
                    }
                    Logger.e(TAG, "array len=" + array.length());
                    saveApps(array.toString());
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_app_autorun);
        // The list passed by launch() takes priority; the saved bundle is used only when the
        // static slot was empty, as after re-creation.
        loadPendingDeviceIds();
        if (deviceIds == null && savedInstanceState != null) {
            deviceIds = savedInstanceState.getStringArrayList("appList");
        }
        initViews();
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (deviceIds != null) {
            // putStringArrayList needs an ArrayList, so the list is copied into one.
            outState.putStringArrayList("appList", new ArrayList<String>(deviceIds));
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // Closes a progress dialog that is still open when the page goes away, since handleMessage
        // skips finished pages.
        DialogUtils.dismissDialog(progressDialog);
    }

    protected void onPause() {
        super.onPause();
        // Page pause and resume are reported to the analytics agent in matching pairs.
        MobclickAgent.onPause(this);
    }

    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
