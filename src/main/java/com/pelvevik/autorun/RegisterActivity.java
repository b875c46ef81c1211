/*
 * Drives a phone-number sign-up screen: the user asks for an SMS code, fills in a nickname, a
 * password twice and an optional invite code, ticks the agreement and submits. Network calls run
 * on plain background threads and report back through one main-thread Handler using the MSG_*
 * codes; that Handler updates the UI, runs the countdown on the send-code button and carries out
 * the success path. The vkey returned by the code request is kept in UserInfo.currentUser and must
 * be present before register is called. On success the session and credentials are saved, a second
 * login is attempted, the main screen is launched and RESULT_REGISTER_SUCCESS is returned to the
 * caller.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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

import app.stats.StatReporter;
import com.pelvevik.autorun.fragment.MyCenterFragment;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.tiezi.config.LoginApi;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushHelper;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Acts as its own click listener for every clickable view; onClick dispatches by view id.
 */
public class RegisterActivity extends Activity implements View.OnClickListener {

    private static final String TAG = RegisterActivity.class.getSimpleName();

    private TextView registerButton;
    private TextView sendCodeButton;
    private EditText accountInput;
    private View clearAccountView;
    private EditText codeInput;
    private View clearCodeView;

    private EditText nickInput;//昵称
    private View clearNickView;

    private EditText pwdInput;
    private View clearPwdView1;
    private ImageView seePwdView1;

    private EditText pwdAgainInput;
    private View clearPwdView2;
    private ImageView seePwdView2;
    private EditText inviteCodeInput;
    private View clearInviteCodeView;
    private View agreementView, agreement2View;
    private View agreeLayout;
    private ImageView agreeCheckView;

    /**
     * Posted after a successful code request, but handleMessage has no case for it, so the
     * countdown started in requestPhoneCode simply keeps running.
     */
    private final int MSG_CODE_SENT = 1;

    private final int MSG_CODE_FAILED = 2;

    /**
     * Posted once per second by startCountdown to move the send-code button's countdown down one
     * step.
     */
    private final int MSG_TICK = 3;

    private final int MSG_REGISTER_SUCCESS = 4;

    private final int MSG_REGISTER_FAILED = 5;

    /**
     * Created in onCreate on the main thread, so its messages are handled there; the background
     * threads in requestPhoneCode and register post to it instead of touching views themselves.
     */
    private Handler handler;

    /**
     * Request code passed by startForResult. It pairs with RESULT_REGISTER_SUCCESS, which the
     * success branch sets before finish, so the launching activity receives both.
     */
    public static final int REQUEST_REGISTER = 1001;

    public static final int RESULT_REGISTER_SUCCESS = 1002;
    /**
     * Shown by register and dismissed by both register outcomes in handleMessage; each register
     * call replaces it.
     */
    private AlertDialog progressDialog = null;

    /**
     * Accepts any non-empty code and leaves its format and correctness to the server; null or
     * empty shows a toast and returns false.
     */
    public static boolean checkPhoneCode(Context ctx, String phoneCode) {
        Logger.e(TAG, "checkPhoneCode");

        if (TextUtils.isEmpty(phoneCode)) {
            Toast.makeText(ctx, R.string.please_input_phone_code, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Accepts exactly 11 characters that are all digits: 13800000000 passes, while 1380000000 (10
     * digits) or 1380000000a fails with the phone_error toast. Null or empty input gives the
     * input-hint toast instead, and any exception yields false.
     */
    public static boolean checkPhoneNumber(Context ctx, String phoneNumber) {
        try {
            Logger.e(TAG, "checkPhoneNumber");

            if (TextUtils.isEmpty(phoneNumber)) {
                Toast.makeText(ctx, R.string.input_phonenumber_hint, Toast.LENGTH_SHORT).show();
                return false;
            }
            boolean pattern = phoneNumber.length() == 11 && TextUtils.isDigitsOnly(phoneNumber);
            if (!pattern) {
                Toast.makeText(ctx, R.string.phone_error, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;
    }

    /**
     * Checks in this order: both fields non-empty, both longer than 6, both at most 16, then
     * equal. The first failing check shows its toast and returns false, so a valid password has 7
     * to 16 characters: abcdef (6) is too short, abcdefg (7) passes.
     */
    public static boolean checkPassword(Context ctx, String pwd, String pwdAgain) {
        try {
            Logger.e(TAG, "checkPwd");

            if (TextUtils.isEmpty(pwd)) {
                Toast.makeText(ctx, R.string.input_password_hint, Toast.LENGTH_SHORT).show();
                return false;
            }
            if (TextUtils.isEmpty(pwdAgain)) {
                Toast.makeText(ctx, R.string.input_password_hint_again, Toast.LENGTH_SHORT).show();
                return false;
            }
            if (pwd.length() <= 6 ||
                    pwdAgain.length() <= 6) {
                Toast.makeText(ctx, R.string.password_too_short, Toast.LENGTH_SHORT).show();
                return false;
            }
            if (pwd.length() > 16 ||
                    pwdAgain.length() > 16) {
                Toast.makeText(ctx, R.string.password_too_long, Toast.LENGTH_SHORT).show();
                return false;
            }
            if (!pwd.equals(pwdAgain)) {
                Toast.makeText(ctx, R.string.password_no_same, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The vkey comes from a successful code request. An empty value means no code was obtained in
     * this process, so registration is refused with please_get_code.
     */
    public static boolean checkVkey(Context ctx, String vkey) {
        Logger.e(TAG, "checkVkey");

        if (TextUtils.isEmpty(vkey)) {
            Toast.makeText(ctx, R.string.please_get_code, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Starts the 60-second countdown on the UI thread before the request so the button is disabled
     * at once, then fetches the code on a new thread.
     */
    private void requestPhoneCode(final String phone) {
        if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        startCountdown(true);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String data = ApiClient.getVerifyCode(phone);
                    Logger.e(TAG, "get code data=" + data);
                    if (data != null) {
                        JSONObject jObject = new JSONObject(data);
                        // A code of "200" means success, and the vkey from data is stored for the
                        // later register call. Any other code forwards the server's msg, or an
                        // empty string when msg is absent, so the handler falls back to the
                        // generic failure text.
                        if (jObject.getString("code").equals("200")) {
                            JSONObject dataObj = jObject.getJSONObject("data");
                            UserInfo.currentUser = JsonUtils.getString("vkey", dataObj);
                            handler.sendEmptyMessage(MSG_CODE_SENT);
                            return;
                        } else {
                            Message message = handler.obtainMessage();
                            message.what = MSG_CODE_FAILED;
                            message.obj = JsonUtils.getString("msg", jObject, "");
                            handler.sendMessage(message);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached on null data or any exception. obj stays null, which the handler shows
                // as get_code_fail; that case also resets the button.
                handler.sendEmptyMessage(MSG_CODE_FAILED);
            }
        }).start();
    }

    private void initHandler() {
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                try {
                    // Drops any message that arrives once NetUtil.isActivityFinished reports this
                    // activity finished, including late replies from background threads, so views
                    // and dialogs are not touched then.
                    if (NetUtil.isActivityFinished(RegisterActivity.this)) {
                        return;
                    }
                    switch (msg.what) {
                        case MSG_TICK:
                            startCountdown(false);
                            break;
                        case MSG_REGISTER_SUCCESS:
                            DialogUtils.dismissDialog(progressDialog);
                            Toast.makeText(getApplicationContext(), R.string.register_succ, Toast.LENGTH_SHORT).show();

                            // setResult runs before finish so the caller started through
                            // startForResult receives RESULT_REGISTER_SUCCESS.
                            MainActivity.launchWithFlags(RegisterActivity.this, true);
                            setResult(RESULT_REGISTER_SUCCESS);
                            PushHelper.addAliasUmengPush(RegisterActivity.this.getApplicationContext(), ApiConfig.getCurrentTermId());
                            finish();
                            break;
                        case MSG_CODE_FAILED:
                            // Stops the countdown and re-enables the button so the user can
                            // request a code again right away.
                            resetSendCodeButton();
                            if (msg.obj == null) {
                                Toast.makeText(getApplicationContext(), R.string.get_code_fail, Toast.LENGTH_SHORT).show();
                            } else {
                                String errStr = (String) msg.obj;
                                if (TextUtils.isEmpty(errStr)) {
                                    Toast.makeText(getApplicationContext(), R.string.get_code_fail, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), errStr, Toast.LENGTH_SHORT).show();
                                }
                            }
                            break;
                        case MSG_REGISTER_FAILED: {

                            // A null obj (exception or no response) and an empty msg both fall
                            // back to register_fail; the dialog is dismissed after the toast
                            // either way.
                            if (msg.obj == null) {
                                Toast.makeText(getApplicationContext(), R.string.register_fail, Toast.LENGTH_SHORT).show();
                            } else {
                                String errStr = (String) msg.obj;
                                if (TextUtils.isEmpty(errStr)) {
                                    Toast.makeText(getApplicationContext(), R.string.register_fail, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), errStr, Toast.LENGTH_SHORT).show();
                                }
                            }
                            DialogUtils.dismissDialog(progressDialog);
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
     * Binds all inputs and sets this activity as their click listener. The agreement box starts
     * unselected, so register is blocked until the user taps agreeLay1.
     */
    private void initViews() {
        try {
            LoginActivity.loadBackground((ImageView) findViewById(R.id.background));
            accountInput = (EditText) findViewById(R.id.numberInput);
            clearAccountView = findViewById(R.id.clearAccountView);
            codeInput = (EditText) findViewById(R.id.codeInput);
            clearCodeView = findViewById(R.id.clearCodeView);
            sendCodeButton = (TextView) findViewById(R.id.sendCode);

            nickInput = (EditText) findViewById(R.id.nickInput);
            clearNickView = findViewById(R.id.clearNickView);

            pwdInput = (EditText) findViewById(R.id.pwdInput);
            clearPwdView1 = findViewById(R.id.clearPwdView1);
            seePwdView1 = (ImageView) findViewById(R.id.seePwdView1);

            pwdAgainInput = (EditText) findViewById(R.id.pwdInputAgain);
            clearPwdView2 = findViewById(R.id.clearPwdView2);
            seePwdView2 = (ImageView) findViewById(R.id.seePwdView2);

            inviteCodeInput = (EditText) findViewById(R.id.inviteCodeInput);
            clearInviteCodeView = findViewById(R.id.clearInviteCodeView);

            agreeLayout = findViewById(R.id.agreeLay1);
            agreeCheckView = (ImageView) findViewById(R.id.agreeView);
            agreementView = findViewById(R.id.agreement);
            agreement2View = findViewById(R.id.agreement2);

            registerButton = (TextView) findViewById(R.id.register);

            clearAccountView.setOnClickListener(this);
            clearCodeView.setOnClickListener(this);
            sendCodeButton.setOnClickListener(this);

            clearNickView.setOnClickListener(this);

            clearPwdView1.setOnClickListener(this);
            seePwdView1.setOnClickListener(this);
            clearPwdView2.setOnClickListener(this);
            seePwdView2.setOnClickListener(this);
            clearInviteCodeView.setOnClickListener(this);

            agreeCheckView.setSelected(false);
            agreeLayout.setOnClickListener(this);
            agreementView.setOnClickListener(this);
            agreement2View.setOnClickListener(this);

            registerButton.setOnClickListener(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the progress dialog on the UI thread, then posts a signed form to the register path on
     * a new thread and reports the outcome through handler.
     */
    private void register(final String phone, final String pwd, final String vkey, final String vcode, final String inviteCode, final String nick) {
        Logger.e(TAG, "register : phone=" + phone);
        if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog = DialogUtils.showProgressDialog(this, R.string.registering);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    HashMap<String, String> kv = new HashMap<>();
                    kv.put("phone", phone);
                    kv.put("pwd", pwd);
                    kv.put("vkey", vkey);
                    kv.put("vcode", vcode);
                    // The timestamp is in the same map that is signed, so it is covered by the
                    // _sign value.
                    kv.put("_ts", String.valueOf(System.currentTimeMillis()));
                    kv.put("inv_code", inviteCode);
                    //增加spid
                    kv.put("spid", ApiConfig.getChannelId(getApplicationContext()));
                    //用户昵称目前注册的时候直接处理
                    kv.put("nick", URLEncoder.encode(nick, "utf-8"));
                    // The body is the query built from kv plus an _sign computed over the same map
                    // with ApiConfig.ENCRYPT_KEY and the "#" argument. nick is already URL-encoded
                    // in the map, so the signature covers the encoded form.
                    final String url = ApiConfig.buildApiUrl(ApiConfig.PATH_REGISTER2);
                    String data = NetUtil.decodeResponse(NetUtil.httpPost(url, NetUtil.buildQuery(kv, null)
                            + "&_sign=" + NetUtil.signParams(kv, ApiConfig.ENCRYPT_KEY, "#")));
                    Logger.e(TAG, "get register data=" + data);
                    if (data != null) {
                        JSONObject jObject = new JSONObject(data);
                        // On "200" the user is parsed from data and the session is saved before
                        // the follow-up login, which is called with
                        // ApiConfig.getCurrentTermToken().
                        if (jObject.getString("code").equals("200")) {
                            JSONObject dataObj = jObject.getJSONObject("data");
                            UserInfo userInfo = UserInfo.fromJson(dataObj);
                            ApiConfig.saveUserSession(userInfo, phone, pwd);

                            //此类型的注册则需要尝试2次登录
                            try {
                                // The result of the second login is only logged and its exceptions
                                // are swallowed, so registration counts as successful whether or
                                // not that login works.
                                Logger.e(TAG, "需要2次登录");
                                LoginApi loginApi = new LoginApi();
                                boolean loginSucc = loginApi.login(ApiConfig.getCurrentTermToken(), null);
                                Logger.e(TAG, "2次登录 loginSucc=" + loginSucc);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The reg event is queued with the nickname parsed from the server
                            // response, not the one typed in nickInput.
                            UserInfo.saveCredentials(getApplicationContext(), phone, pwd);

                            StatReporter.getInstance().enqueue("reg", userInfo.nick);
                            handler.sendEmptyMessage(MSG_REGISTER_SUCCESS);
                            return;
                        }
                        // Non-"200" response: forward the server's msg, defaulting to an empty
                        // string.
                        Message message = handler.obtainMessage();
                        message.what = MSG_REGISTER_FAILED;
                        message.obj = JsonUtils.getString("msg", jObject, "");
                        handler.sendMessage(message);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Null response or any exception: obj stays null, so the handler shows
                // register_fail.
                handler.sendEmptyMessage(MSG_REGISTER_FAILED);
            }
        }).start();
    }

    /**
     * Launches this screen with REQUEST_REGISTER; launch failures are printed and ignored.
     */
    public static void startForResult(Activity activity) {
        try {
            activity.startActivityForResult(new Intent(activity, RegisterActivity.class), REQUEST_REGISTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // handler must exist before any click can start a request or countdown, so it is created
        // before the views are wired.
        initHandler();
        initViews();
    }

    /**
     * Also called when the countdown ends. Removing pending MSG_TICK messages keeps a queued tick
     * from overwriting the restored label.
     */
    private void resetSendCodeButton() {
        Handler localHandler = handler;
        if (localHandler != null) {
            localHandler.removeMessages(MSG_TICK);
        }
        sendCodeButton.setText(R.string.send_code);
        sendCodeButton.setEnabled(true);
        sendCodeButton.setSelected(false);
    }

    /**
     * The remaining seconds are kept in the button's tag. A new round shows 60s, stores 59 and
     * posts a tick; each tick reads the tag, shows it, stores one less and posts again. When a
     * tick reads 0 it shows 0s and resets at once, so the label runs from 60s to 1s over about 60
     * seconds before send_code returns.
     */
    private void startCountdown(boolean newRound) {
        try {
            int count;
            if (!newRound) {
                count = Integer.parseInt(sendCodeButton.getTag().toString());
            } else {
                count = 60;
                sendCodeButton.setEnabled(false);
                sendCodeButton.setSelected(true);
            }
            sendCodeButton.setText(count + "s");
            if (count > 0) {
                sendCodeButton.setTag(--count);
                handler.sendEmptyMessageDelayed(MSG_TICK, 1000);
            } else {
                resetSendCodeButton();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        try {

            switch (v.getId()) {
                case R.id.clearAccountView:
                    LoginActivity.clearText(accountInput);
                    break;
                case R.id.clearCodeView:
                    LoginActivity.clearText(codeInput);
                    break;
                // Only the phone number is validated before a code is requested; the countdown
                // then disables the button against repeat taps.
                case R.id.sendCode: {
                    String phone = accountInput.getText().toString().trim();
                    if (checkPhoneNumber(getApplicationContext(), phone)) {
                        requestPhoneCode(phone);
                    }
                    break;
                }
                case R.id.clearNickView:
                    LoginActivity.clearText(nickInput);
                    break;
                case R.id.clearPwdView1:
                    LoginActivity.clearText(pwdInput);
                    break;
                case R.id.clearPwdView2:
                    LoginActivity.clearText(pwdAgainInput);
                    break;
                case R.id.clearInviteCodeView:
                    LoginActivity.clearText(inviteCodeInput);
                    break;
                case R.id.register: {
                    // The agreement must be ticked first, and no other field is validated until it
                    // is.
                    if (!agreeCheckView.isSelected()) {
                        Toast.makeText(getApplicationContext(), R.string.need_agree_register_agreement, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    String phone = accountInput.getText().toString().trim();
                    String code = codeInput.getText().toString().trim();
                    String inviteCode = inviteCodeInput.getText().toString().trim();
                    // An empty invite code is sent as "0".
                    if (TextUtils.isEmpty(inviteCode)) {
                        inviteCode = "0";
                    }
                    String nick = nickInput.getText().toString().trim();
                    if (TextUtils.isEmpty(nick)) {
                        nick = "";
                    }
                    String pwd = pwdInput.getText().toString().trim();
                    String pwdAgain = pwdAgainInput.getText().toString().trim();

                    // && short-circuits, so only the first failing check shows its toast. The vkey
                    // check comes last, so field errors are reported before a missing code
                    // request.
                    if (checkPhoneNumber(getApplicationContext(), phone)
                            && checkPhoneCode(getApplicationContext(), code)
                            && checkPassword(getApplicationContext(), pwd, pwdAgain)
                            && checkVkey(getApplicationContext(), UserInfo.currentUser)) {
                        register(phone, pwd, UserInfo.currentUser, code, inviteCode, nick);
                    }
                    break;
                }
                case R.id.seePwdView1:
                    // The icon's selected state decides the direction: when selected the tap hides
                    // the password, otherwise it shows it.
                    if (seePwdView1.isSelected()) {
                        LoginActivity.setSeePasswordIcon(seePwdView1, false);
                        LoginActivity.setPasswordVisible(pwdInput, false);
                    } else {
                        LoginActivity.setSeePasswordIcon(seePwdView1, true);
                        LoginActivity.setPasswordVisible(pwdInput, true);
                    }
                    break;
                case R.id.seePwdView2:
                    if (seePwdView2.isSelected()) {
                        LoginActivity.setSeePasswordIcon(seePwdView2, false);
                        LoginActivity.setPasswordVisible(pwdAgainInput, false);
                    } else {
                        LoginActivity.setSeePasswordIcon(seePwdView2, true);
                        LoginActivity.setPasswordVisible(pwdAgainInput, true);
                    }
                    break;
                case R.id.agreeLay1: {
                    // Toggles the selected state that the register case reads as agreement.
                    if (agreeCheckView.isSelected()) {
                        agreeCheckView.setSelected(false);
                    } else {
                        agreeCheckView.setSelected(true);
                    }
                    break;
                }
                case R.id.agreement: {
                    // Opens the agreement page in WebViewActivity with the localized title.
                    WebViewActivity.launch(this, MyCenterFragment.getAgreementUrl(this), getString(R.string.user_agreement));
                    break;
                }
                case R.id.agreement2: {
                    WebViewActivity.launch(this, MyCenterFragment.getPolicyUrl(this), getString(R.string.user_agreement2));
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending ticks so the countdown stops with the activity; replies from background
        // threads are dropped in handleMessage once the activity is finished.
        Handler localHandler = handler;
        if (localHandler != null) {
            localHandler.removeMessages(MSG_TICK);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause in onPause so Umeng analytics records this page's
        // visible time.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
