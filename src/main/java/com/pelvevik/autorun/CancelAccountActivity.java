/*
 * Lets a signed-in user cancel their account after proving control of the phone number with a
 * verification code. The number is prefilled from the saved account. The send-code button starts a
 * 60-second countdown and requests a code in the background, which stores the returned vkey in
 * UserInfo.currentUser. The main button validates the inputs, asks for confirmation, then sends a
 * signed cancel request on a worker thread. Worker threads only post "what" codes through handler,
 * and handleMessage makes every view, toast and dialog change.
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

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import models.CancelAccountEvent;

import org.json.JSONObject;

public class CancelAccountActivity extends Activity implements View.OnClickListener, MessageCallback {
    private static final String TAG = CancelAccountActivity.class.getSimpleName();

    /**
     * These "what" codes link the worker threads, the countdown and handleMessage. They must stay
     * distinct, because handleMessage switches on them and resetCodeButton and onDestroy remove
     * pending ticks by countdownWhat alone.
     */
    private final int codeSentWhat = 1;
    private final int getCodeFailWhat = 2;
    private final int countdownWhat = 3;

    private final int cancelSuccessWhat = 4;
    private final int cancelFailWhat = 5;

    private View headBackView;
    private TextView headTitleView;
    private TextView headButtonView;
    private EditText numberInput;
    private View clearAccountView;
    private EditText codeInput;
    private View clearCodeView;
    private TextView sendCodeView;
    private TextView buttonView;

    /**
     * Built with this activity as its MessageCallback, so messages sent here reach handleMessage
     * rather than being handled on the worker threads.
     */
    private Handler handler = new MessageHandler(this);

    /**
     * Shown when a cancel request starts. It is dismissed in handleMessage for both
     * cancelSuccessWhat and cancelFailWhat.
     */
    private android.app.AlertDialog progressDialog = null;

    /**
     * The phone argument is only logged. The request itself is identified by the current term
     * token plus the vkey and vcode pair from the earlier code request.
     */
    private void cancelAccount(final String phone, final String vkey, final String vcode) {
        Logger.e(TAG, "findpwd : phone=" + phone);

        if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        // Shown on the calling thread before the worker starts, so it is already up when the
        // result message arrives.
        progressDialog = DialogUtils.showProgressDialog(this);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", ApiConfig.getCurrentTermToken());
                    params.put("vkey", vkey);
                    params.put("vcode", vcode);
                    // A fresh millisecond timestamp makes each request's parameters, and so its
                    // signature, differ between calls.
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));
                    String baseUrl = ApiConfig.buildApiUrl(ApiConfig.CANCEL_ACCOUNT_API);
                    String paramStr = NetUtil.buildQuery(params, null);
                    // The signature covers the same map that built the query string, so any
                    // parameter added after these lines would be missing from both.
                    String sign = NetUtil.signParams(params, ApiConfig.SIGN_KEY, "#");
                    String requestUrl = baseUrl + paramStr + "&_sign=" + sign;

                    // the query carries the token, so only the base address is logged
                    Logger.e(TAG, "url=" + baseUrl);
                    String data = NetUtil.httpGet(requestUrl);
                    data = NetUtil.decodeResponse(data);

                    Logger.e(TAG, "get find password data=" + data);
                    // A null response skips the parsing and ends at the generic failure message
                    // below.
                    if (null != data) {
                        JSONObject jsonObject = new JSONObject(data);
                        // getString throws if "code" is absent. The catch block then routes to the
                        // generic failure.
                        String code = jsonObject.getString("code");
                        if ("200".equals(code)) {
                            CancelAccountEvent event = new CancelAccountEvent();
                            // The event is posted from this worker thread before the success
                            // message is sent to the handler.
                            EventBus.getDefault().post(event);
                            handler.sendEmptyMessage(cancelSuccessWhat);
                            return;
                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = cancelFailWhat;
                            // Falls back to "" when the server sends no "msg"; handleMessage then
                            // shows the default failure text.
                            msg.obj = JsonUtils.getString("msg", jsonObject, "");
                            handler.sendMessage(msg);
                            return;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached after a null response or any exception. With no obj attached, the
                // default failure text is shown.
                handler.sendEmptyMessage(cancelFailWhat);
            }
        }).start();
    }

    private void requestVerifyCode(final String phone) {
        if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        // The countdown starts before the request, so the button is disabled at once and repeated
        // taps cannot start parallel requests.
        startCountdown(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String data = ApiClient.getVerifyCode(phone);

                    Logger.e(TAG, "get code data=" + data);
                    if (null != data) {
                        JSONObject jsonObject = new JSONObject(data);
                        String code = jsonObject.getString("code");
                        if (code.equals("200")) {
                            // The vkey from the nested "data" object is kept for the later cancel
                            // request. If "data" is missing, the exception leaves the previous
                            // value in place and reports a generic failure.
                            UserInfo.currentUser = JsonUtils.getString("vkey", jsonObject.getJSONObject("data"));

                            handler.sendEmptyMessage(codeSentWhat);
                            return;
                        }

                        Message msg = handler.obtainMessage();
                        msg.what = getCodeFailWhat;
                        msg.obj = JsonUtils.getString("msg", jsonObject, "");
                        handler.sendMessage(msg);
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(getCodeFailWhat);
            }
        }).start();
    }

    private void initHeader() {
        try {
            headBackView = findViewById(R.id.head_back);
            headTitleView = (TextView) findViewById(R.id.head_title);
            headButtonView = (TextView) findViewById(R.id.head_button);

            // Closing through the back control ends the activity without any request.
            headBackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            headTitleView.setText(R.string.cancel_account);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        try {
            initHeader();

            numberInput = (EditText) findViewById(R.id.numberInput);
            clearAccountView = findViewById(R.id.clearAccountView);
            codeInput = (EditText) findViewById(R.id.codeInput);
            clearCodeView = findViewById(R.id.clearCodeView);
            sendCodeView = (TextView) findViewById(R.id.sendCode);
            buttonView = (TextView) findViewById(R.id.button);

            clearCodeView.setOnClickListener(this);
            sendCodeView.setOnClickListener(this);
            buttonView.setOnClickListener(this);

            // Without a saved account the screen cannot work, so it shows a toast and finishes.
            // onCreate still returns normally after this.
            String savedphone = UserInfo.getSavedAccount(getApplicationContext());
            if (TextUtils.isEmpty(savedphone)) {
                Toast.makeText(getApplicationContext(), R.string.login_invalid, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                numberInput.setText(savedphone);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A static entry point so callers need not build the Intent themselves.
     */
    public static void start(Activity activity) {
        try {
            Intent intent = new Intent(activity, CancelAccountActivity.class);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removing pending countdownWhat messages is what stops the ticking. Without it, a queued tick
     * would overwrite the restored label.
     */
    private void resetCodeButton() {
        if (null != handler) {
            handler.removeMessages(countdownWhat);
        }
        sendCodeView.setText(R.string.send_code);
        sendCodeView.setEnabled(true);
        sendCodeView.setSelected(false);
    }

    // the remaining seconds are kept in the send button's tag between ticks
    private void startCountdown(boolean init) {
        // Example: init=true shows "60s", stores 59 and schedules a tick one second later. Each
        // tick shows the stored value and stores one less, until a tick shows "0s" and resets the
        // button.
        try {
            int countdown = 60;
            if (!init) {
                // Ticks read the value stored by the previous call, so a tick needs an earlier
                // call with init=true to have set the tag first.
                countdown = Integer.parseInt(sendCodeView.getTag().toString());
            } else {
                sendCodeView.setEnabled(false);
                sendCodeView.setSelected(true);
            }
            sendCodeView.setText(countdown + "s");

            // The value shown is the one just read. Only after showing 0 does the button reset.
            if (countdown > 0) {
                sendCodeView.setTag(countdown - 1);
                handler.sendEmptyMessageDelayed(countdownWhat, 1000);
            } else {
                resetCodeButton();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Messages that arrive after the activity has finished are dropped, so no views or
            // toasts are touched then.
            if (NetUtil.isActivityFinished(this)) {
                return;
            }

            switch (msg.what) {
                case countdownWhat:
                    startCountdown(false);
                    break;

                case getCodeFailWhat:
                    // A failed code request re-enables the button at once instead of waiting for
                    // the countdown to end.
                    resetCodeButton();

                    // obj is null on the generic failure path and holds server text otherwise.
                    // Both null and empty text fall back to the built-in message.
                    if (null == msg.obj) {
                        Toast.makeText(getApplicationContext(), R.string.get_code_fail, Toast.LENGTH_SHORT).show();
                    } else {
                        String jsonMessage = (String) msg.obj;
                        if (TextUtils.isEmpty(jsonMessage)) {
                            Toast.makeText(getApplicationContext(), R.string.get_code_fail, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                case cancelSuccessWhat:
                    // On success the dialog is dismissed before the toast, and the activity
                    // closes.
                    DialogUtils.dismissDialog(progressDialog);

                    Toast.makeText(getApplicationContext(), R.string.cancel_account_succ, Toast.LENGTH_SHORT).show();
                    finish();
                    break;

                case cancelFailWhat:
                    // Same fallback as the code failure: server text is shown only when it is
                    // non-empty.
                    if (null == msg.obj) {
                        Toast.makeText(getApplicationContext(), R.string.cancel_account_fail, Toast.LENGTH_SHORT).show();
                    } else {
                        String jsonMessage = (String) msg.obj;
                        if (TextUtils.isEmpty(jsonMessage)) {
                            Toast.makeText(getApplicationContext(), R.string.cancel_account_fail, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                        }
                    }
                    DialogUtils.dismissDialog(progressDialog);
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
                case R.id.clearCodeView: {
                    // Only the code field has a clear action wired up here.
                    LoginActivity.clearText(codeInput);
                }
                break;

                case R.id.sendCode: {
                    final String phoneNumber = numberInput.getText().toString().trim();
                    // The send-code request runs only if the trimmed number passes the shared
                    // phone check.
                    if (!RegisterActivity.checkPhoneNumber(getApplicationContext(), phoneNumber)) {
                        return;
                    }

                    requestVerifyCode(phoneNumber);
                }
                break;

                case R.id.button: {
                    final String phone = numberInput.getText().toString().trim();
                    final String vcode = codeInput.getText().toString().trim();

                    // All three checks must pass, including the vkey stored by a successful code
                    // request. The first failing check stops the click.
                    if (!RegisterActivity.checkPhoneNumber(getApplicationContext(), phone)
                            || !RegisterActivity.checkPhoneCode(getApplicationContext(), vcode)
                            || !RegisterActivity.checkVkey(getApplicationContext(), UserInfo.currentUser)) {
                        return;
                    }

                    // The cancel request waits for explicit confirmation. Dismissing the dialog
                    // does nothing else.
                    DialogUtils.showConfirmDialog(this, R.string.cancel_account_tips,
                            new DialogUtils.DialogCallback() {
                                @Override
                                public void onCancel(View v, AlertDialog alertDialog) {
                                    DialogUtils.dismissDialog(alertDialog);
                                }

                                @Override
                                public void onConfirm(View v, AlertDialog alertDialog) {
                                    DialogUtils.dismissDialog(alertDialog);
                                    // Phone and code are captured at click time, while the vkey is
                                    // read when confirm is pressed.
                                    cancelAccount(phone, UserInfo.currentUser, vcode);
                                }
                            });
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
        // The layout must be set before initViews, because that method looks up views by id.
        setContentView(R.layout.activity_cancel_account);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pending ticks are removed so no countdown message runs after destruction.
        if (null != handler) {
            handler.removeMessages(countdownWhat);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The analytics pause and resume calls are paired with the activity lifecycle callbacks.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
