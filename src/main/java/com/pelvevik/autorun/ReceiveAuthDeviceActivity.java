/*
 * Collects a device authorization code and sends it to the server once the user has ticked the
 * agreement check. The request is a signed form post run through ApiClient.runInBackground.
 * Results come back as successWhat or failWhat messages on handler, a MessageHandler built with
 * this activity as its MessageCallback. handleMessage then dismisses the progress dialog and shows
 * a toast. On success it also sets RESULT_OK, posts an AuthSuccessEvent on EventBus and finishes.
 * progressDialog is shared state: requestAuth creates it and handleMessage dismisses and clears
 * it.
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
import android.widget.EditText;
import android.widget.ImageView;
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

import models.AuthSuccessEvent;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReceiveAuthDeviceActivity extends BaseSwipeBackActivity
        implements View.OnClickListener,
        MessageCallback {

    private final String TAG = ReceiveAuthDeviceActivity.class.getSimpleName();
    /**
     * Message codes: successWhat is 1 and failWhat is 2. A failWhat message carrying a String in
     * obj shows the server's text; one without obj shows the generic auth_fail text.
     */
    private final int successWhat = 1;
    private final int failWhat = 2;

    private TextView titleView;
    private View backView;
    private TextView rightButton;
    private EditText authCodeInput;
    private View receiveButton;
    private ImageView agreeCheck;
    private View agreeRow;
    private View agreementRow;

    /**
     * Built at field initialisation, so it exists before any click can start a request.
     */
    private Handler handler = new MessageHandler(this);
    private AlertDialog progressDialog;

    private void requestAuth(final String authCode) {
        // When offline, a toast is shown and no dialog or request is started.
        if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        // This dialog stays up until handleMessage runs for either outcome.
        progressDialog = DialogUtils.showProgressDialog(ReceiveAuthDeviceActivity.this, R.string.please_wait);

        ApiClient.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // The form carries token, _ts, act and data, where data is a JSON string
                    // holding auth_code. _sign is computed from those four entries with
                    // ENCRYPT_KEY and "#". It is put into the map only afterwards, so it is not
                    // part of its own input.
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("token", ApiConfig.getCurrentTermToken());
                    // The timestamp is the current time in milliseconds, as a decimal string.
                    String timeStamp = String.valueOf(System.currentTimeMillis());
                    map.put("_ts", timeStamp);
                    JSONObject json = new JSONObject();
                    map.put("act", "code_auth");
                    json.put("auth_code", authCode);
                    map.put("data", json.toString());
                    String param = NetUtil.signParams(map, ApiConfig.ENCRYPT_KEY, "#");
                    map.put("_sign", param);
                    String url = ApiConfig.buildApiUrl(ApiConfig.PATH_TERM_AUTH_OPER);
                    String ret = ApiClient.postForm(url, map);
                    Logger.e(TAG, "receive auth device data=" + ret);
                    if (ret != null) {
                        JSONObject jsonObject = new JSONObject(ret);
                        String code = JsonUtils.getString("code", jsonObject);
                        // The code is compared as a string, so only the exact text "200" counts as
                        // success.
                        if ("200".equals(code)) {
                            Logger.e(TAG, "receice auth device succ");
                            Message msg = handler.obtainMessage();
                            msg.what = successWhat;
                            handler.sendMessage(msg);
                            return;
                        } else {
                            // getString throws if "msg" is missing. The catch then falls through
                            // to the generic failWhat below, so the user still sees a failure
                            // toast.
                            String errorMsg = jsonObject.getString("msg");
                            Message msg = handler.obtainMessage();
                            msg.what = failWhat;
                            msg.obj = errorMsg;
                            handler.sendMessage(msg);

                            // check if prompt login
                            UserInfo.promptLogin(ReceiveAuthDeviceActivity.this, code);
                            // Each return here skips the fallback send at the end, so exactly one
                            // result message goes out per request.
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached when postForm returns null or anything throws. No obj is attached, so
                // handleMessage shows the generic auth_fail text.
                handler.sendEmptyMessage(failWhat);
            }
        });
    }

    private void checkIntent() {
        try {
            getIntent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initHeader() {
        try {
            titleView = (TextView) findViewById(R.id.head_title);
            backView = findViewById(R.id.head_back);
            rightButton = (TextView) findViewById(R.id.head_button);

            titleView.setText(R.string.device_auth_code);

            backView.setOnClickListener(this);
            // INVISIBLE hides the header button but keeps its space in the layout.
            rightButton.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        try {
            initHeader();

            authCodeInput = (EditText) findViewById(R.id.editText);
            receiveButton = findViewById(R.id.receiveView);
            agreeCheck = (ImageView) findViewById(R.id.agreeView1);
            agreeRow = findViewById(R.id.agreeView2);
            agreementRow = findViewById(R.id.agreeView3);

            // All clickable views share this activity's onClick, which dispatches by view id.
            agreeCheck.setOnClickListener(this);
            agreeRow.setOnClickListener(this);
            agreementRow.setOnClickListener(this);

            receiveButton.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void start(Activity activity) {
        try {
            Intent intent = new Intent(activity, ReceiveAuthDeviceActivity.class);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // A response can arrive after the user has left, and then the UI is left untouched.
            if (NetUtil.isActivityFinished(this)) {
                return;
            }
            // Dismissed before the switch so the dialog closes on both outcomes.
            DialogUtils.dismissDialog(progressDialog);
            progressDialog = null;

            switch (msg.what) {
                case successWhat:
                    // Set before finish so the launching activity receives RESULT_OK.
                    setResult(RESULT_OK);
                    Toast.makeText(getApplicationContext(), R.string.auth_succ, Toast.LENGTH_SHORT).show();
                    EventBus.getDefault().post(new AuthSuccessEvent());
                    ReceiveAuthDeviceActivity.this.finish();
                    break;
                case failWhat:
                    Object obj = msg.obj;
                    Toast toast;
                    // instanceof is false for a null obj, so a failWhat message without text falls
                    // to the auth_fail string.
                    if (obj instanceof String) {
                        String errorMsg = (String) obj;
                        toast = Toast.makeText(getApplicationContext(), errorMsg,
                                Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(getApplicationContext(), R.string.auth_fail,
                                Toast.LENGTH_SHORT);
                    }
                    toast.show();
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
                case R.id.agreeView1:
                // The check icon and its row both flip the selected state. That state is the
                // agreement flag tested by receiveView.
                case R.id.agreeView2:
                    if (agreeCheck.isSelected()) {
                        agreeCheck.setSelected(false);
                    } else {
                        agreeCheck.setSelected(true);
                    }
                    break;
                case R.id.agreeView3:
                    // Opens the agreement text without changing the check state.
                    DeviceAuthAgreementActivity.start(ReceiveAuthDeviceActivity.this);
                    break;
                case R.id.receiveView:
                    if (!agreeCheck.isSelected()) {
                        Toast.makeText(getApplicationContext(),
                                R.string.need_agree_blue_icloud_auth_agreement,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The input is trimmed first, so an entry of only spaces, such as "   ",
                    // becomes "" and gets the please_input_auth_code toast instead of a request.
                    String inputCode = authCodeInput.getText().toString().trim();
                    if (TextUtils.isEmpty(inputCode)) {
                        Toast.makeText(getApplicationContext(),
                                R.string.please_input_auth_code,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        requestAuth(inputCode);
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
        setContentView(R.layout.activity_receive_auth_device);

        // The views are wired only after setContentView has inflated activity_receive_auth_device.
        checkIntent();
        initViews();
    }
}
