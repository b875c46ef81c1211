package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvevik.autorun.adapter.AccountAdapter;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.network.UserAccountStore;
import com.pelvevik.autorun.tiezi.config.LoginApi;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushHelper;

import org.json.JSONObject;

import java.util.List;

import app.sdk.GroupStore;
import app.stats.StatReporter;

/**
 * 帐号密码登录. Logs in like WelcomeActivity's silent login (main API, then the forum's second
 * login) and saves the session. Code 2011 asks for an SMS code, which then goes with the login as
 * vkey/vcode. After success the main screen opens in a fresh task, as after register.
 */
public class LoginActivity extends Activity implements View.OnClickListener, MessageCallback,
        AccountAdapter.AccountListener {

    private static final String TAG = LoginActivity.class.getSimpleName();
    private static final String EXTRA_NEED_RELOGIN = "need_relogin";
    private static final String EXTRA_REQUEST_FOCUS = "request_focus";
    private static final String CODE_NEED_VCODE = "2011";

    private final int MSG_LOGIN_SUCCESS = 1;
    private final int MSG_LOGIN_FAILED = 2;
    private final int MSG_NEED_VCODE = 3;
    private final int MSG_CODE_SENT = 4;
    private final int MSG_CODE_FAILED = 5;
    private final int MSG_TICK = 6;

    private EditText accountInput, pwdInput, codeInput;
    private ImageView seePwdView;
    private View codeLayout;
    private TextView sendCodeView;
    private ListView accountListView;
    private List<UserInfo> accounts;
    private AccountAdapter accountAdapter;
    private AlertDialog progressDialog = null;
    private Handler handler = new MessageHandler(this);
    private String vkey = "";
    private int countdown = 0;

    /**
     * needRelogin: the saved login was refused with code 2011, so an SMS code is asked for.
     * clearTask: start in a fresh task, dropping the screens below. requestFocus: open with the
     * cursor in the first empty field and the keyboard up.
     */
    public static void launchLoginWithOptions(Context context, boolean needRelogin, boolean clearTask, boolean requestFocus) {
        try {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra(EXTRA_NEED_RELOGIN, needRelogin);
            intent.putExtra(EXTRA_REQUEST_FOCUS, requestFocus);
            if (clearTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearText(EditText editText) {
        if (editText != null) {
            editText.setText("");
        }
    }

    /**
     * The account screens share the splash picture as background; it is decoded as RGB_565 and not
     * cached.
     */
    public static void loadBackground(ImageView imageView) {
        try {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(false)
                    .cacheOnDisk(false)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            ImageLoader.getInstance().displayImage("drawable://" + R.drawable.welcome_bg, imageView, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows or masks the password; the cursor stays at the end.
     */
    public static void setPasswordVisible(EditText editText, boolean visible) {
        editText.setTransformationMethod(visible ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
        editText.setSelection(editText.getText().length());
    }

    /**
     * The eye icon is selected while the password is shown; callers read isSelected to toggle.
     */
    public static void setSeePasswordIcon(ImageView imageView, boolean visible) {
        imageView.setSelected(visible);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
        Intent intent = getIntent();
        if (intent.getBooleanExtra(EXTRA_NEED_RELOGIN, false)) {
            codeLayout.setVisibility(View.VISIBLE);
        }
        if (intent.getBooleanExtra(EXTRA_REQUEST_FOCUS, false)) {
            (TextUtils.isEmpty(accountInput.getText()) ? accountInput : pwdInput).requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    private void initViews() {
        loadBackground((ImageView) findViewById(R.id.background));
        accountInput = (EditText) findViewById(R.id.numberInput);
        pwdInput = (EditText) findViewById(R.id.pwdInput);
        codeInput = (EditText) findViewById(R.id.codeInput);
        seePwdView = (ImageView) findViewById(R.id.seePwdView);
        codeLayout = findViewById(R.id.codeLay);
        sendCodeView = (TextView) findViewById(R.id.sendCode);
        accountListView = (ListView) findViewById(R.id.accountList);
        int[] clickIds = {R.id.head_back, R.id.clearAccountView, R.id.showAccounts, R.id.clearPwdView, R.id.seePwdView,
                R.id.sendCode, R.id.login, R.id.register, R.id.findPwd};
        for (int id : clickIds) {
            findViewById(id).setOnClickListener(this);
        }
        accountInput.setText(UserInfo.getSavedAccount(getApplicationContext()));
        pwdInput.setText(UserInfo.getSavedPassword(getApplicationContext()));
        setPasswordVisible(pwdInput, false);
        accounts = UserAccountStore.getAllAccounts(getApplicationContext());
        accountAdapter = new AccountAdapter(this, accounts, this);
        accountListView.setAdapter(accountAdapter);
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.head_back:
                    finish();
                    break;
                case R.id.clearAccountView:
                    clearText(accountInput);
                    break;
                case R.id.clearPwdView:
                    clearText(pwdInput);
                    break;
                case R.id.showAccounts:
                    accountListView.setVisibility(accountListView.getVisibility() == View.VISIBLE || accounts.isEmpty()
                            ? View.GONE : View.VISIBLE);
                    break;
                case R.id.seePwdView: {
                    boolean visible = !seePwdView.isSelected();
                    setSeePasswordIcon(seePwdView, visible);
                    setPasswordVisible(pwdInput, visible);
                    break;
                }
                case R.id.sendCode: {
                    String phone = accountInput.getText().toString().trim();
                    if (RegisterActivity.checkPhoneNumber(getApplicationContext(), phone)) {
                        requestVerifyCode(phone);
                    }
                    break;
                }
                case R.id.login:
                    onLoginClick();
                    break;
                case R.id.register:
                    RegisterActivity.startForResult(this);
                    break;
                case R.id.findPwd:
                    FindPasswordActivity.launch(this);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onLoginClick() {
        String account = accountInput.getText().toString().trim();
        String pwd = pwdInput.getText().toString().trim();
        String vcode = "";
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(getApplicationContext(), R.string.input_phonenumber_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(getApplicationContext(), R.string.input_password_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        if (codeLayout.getVisibility() == View.VISIBLE) {
            vcode = codeInput.getText().toString().trim();
            if (!RegisterActivity.checkVkey(getApplicationContext(), vkey)
                    || !RegisterActivity.checkPhoneCode(getApplicationContext(), vcode)) {
                return;
            }
        }
        if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        accountListView.setVisibility(View.GONE);
        progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
        login(account, pwd, vcode);
    }

    /**
     * Same calls as WelcomeActivity's silent login: the session is saved before the forum login,
     * which reads the token from it. A refusal hands the server's msg to MSG_LOGIN_FAILED.
     */
    private void login(final String account, final String pwd, final String vcode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = handler.obtainMessage(MSG_LOGIN_FAILED);
                try {
                    String resp = ApiClient.login(account, pwd, vkey, vcode, getApplicationContext());
                    if (resp != null) {
                        JSONObject json = new JSONObject(resp);
                        String code = json.optString("code");
                        Logger.e(TAG, "login code=" + code);
                        UserInfo info = "200".equals(code) ? UserInfo.fromJson(json.optJSONObject("data")) : null;
                        if (info != null) {
                            ApiConfig.saveUserSession(info, account, pwd);
                            boolean loginSucc = new LoginApi().login(ApiConfig.getCurrentTermToken(), null);
                            Logger.e(TAG, "2次登录 loginSucc=" + loginSucc);
                            StatReporter.getInstance().enqueue("login", info.nick);
                            GroupStore.downloadGroups(getApplicationContext());
                            handler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
                            return;
                        }
                        message.what = CODE_NEED_VCODE.equals(code) ? MSG_NEED_VCODE : MSG_LOGIN_FAILED;
                        message.obj = json.optString("msg");
                    }
                } catch (Exception e) {
                    ApiConfig.currentTerm = null;
                    e.printStackTrace();
                }
                handler.sendMessage(message);
            }
        }).start();
    }

    private void requestVerifyCode(final String phone) {
        if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        sendCodeView.setEnabled(false);
        countdown = 60;
        handler.sendEmptyMessage(MSG_TICK);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = handler.obtainMessage(MSG_CODE_FAILED);
                try {
                    String data = ApiClient.getVerifyCode(phone);
                    if (data != null) {
                        JSONObject json = new JSONObject(data);
                        if ("200".equals(json.optString("code"))) {
                            message.what = MSG_CODE_SENT;
                            message.obj = json.getJSONObject("data").optString("vkey");
                        } else {
                            message.obj = json.optString("msg");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendMessage(message);
            }
        }).start();
    }

    @Override
    public void handleMessage(Message msg) {
        if (NetUtil.isActivityFinished(this)) {
            return;
        }
        switch (msg.what) {
            case MSG_LOGIN_SUCCESS:
                DialogUtils.dismissDialog(progressDialog);
                PushHelper.addAliasUmengPush(getApplicationContext(), ApiConfig.getCurrentTermId());
                MainActivity.launchWithFlags(this, true);
                finish();
                break;
            case MSG_NEED_VCODE:
                codeLayout.setVisibility(View.VISIBLE);
                // falls through: the server's msg says why the code is needed
            case MSG_LOGIN_FAILED:
                DialogUtils.dismissDialog(progressDialog);
                showError(msg.obj, R.string.login_fail);
                break;
            case MSG_CODE_SENT:
                vkey = (String) msg.obj;
                break;
            case MSG_CODE_FAILED:
                countdown = 0;
                showError(msg.obj, R.string.get_code_fail);
                break;
            case MSG_TICK:
                if (countdown > 0) {
                    sendCodeView.setText(countdown-- + "s");
                    handler.sendEmptyMessageDelayed(MSG_TICK, 1000);
                } else {
                    handler.removeMessages(MSG_TICK);
                    sendCodeView.setText(R.string.send_code);
                    sendCodeView.setEnabled(true);
                }
                break;
        }
    }

    private void showError(Object serverMsg, int defaultRes) {
        if (serverMsg instanceof String && !TextUtils.isEmpty((String) serverMsg)) {
            Toast.makeText(getApplicationContext(), (String) serverMsg, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), defaultRes, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemClick(UserInfo info) {
        // A saved entry carries the password in token.
        accountInput.setText(info.account);
        pwdInput.setText(info.token);
        accountListView.setVisibility(View.GONE);
    }

    @Override
    public void onDeleteClick(AccountAdapter adapter, UserInfo info) {
        UserAccountStore.removeAccount(getApplicationContext(), info.account);
        accounts.remove(info);
        adapter.notifyDataSetChanged();
        if (accounts.isEmpty()) {
            accountListView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A finished register has already opened the main screen.
        if (requestCode == RegisterActivity.REQUEST_REGISTER && resultCode == RegisterActivity.RESULT_REGISTER_SUCCESS) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeMessages(MSG_TICK);
    }
}
