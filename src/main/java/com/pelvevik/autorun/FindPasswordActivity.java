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

import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FindPasswordActivity extends Activity implements View.OnClickListener {
  
  private static final String TAG = FindPasswordActivity.class.getSimpleName();
  
  private final int MSG_CODE_SUCCESS = 1;
  private final int MSG_CODE_FAILED = 2;
  private final int MSG_COUNTDOWN = 3;
  private final int MSG_FIND_SUCCESS = 4;
  private final int MSG_FIND_FAILED = 5;
  
  private EditText phoneInput, codeInput, passwordInput, confirmPasswordInput;
  private View clearPhoneView, clearCodeView, clearPassword1View, clearPassword2View;
  private TextView sendCodeView, findPasswordButton;
  private ImageView seePassword1View, seePassword2View;
  
  private Handler handler;
  
  private AlertDialog progressDialog = null;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.activity_find_password);
    
    initHandler();
    initViews();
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
    if (handler != null) {
      handler.removeMessages(MSG_COUNTDOWN);
    }
  }
  
  public static void launch(Context context) {
    try {
      Intent intent = new Intent(context, FindPasswordActivity.class);
      context.startActivity(intent);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  private void initViews() {
    try{
      ImageView background = (ImageView) findViewById(R.id.background);
      LoginActivity.loadBackground(background);
      
      phoneInput = (EditText) findViewById(R.id.numberInput);
      clearPhoneView = findViewById(R.id.clearAccountView);
      codeInput = (EditText) findViewById(R.id.codeInput);
      clearCodeView = findViewById(R.id.clearCodeView);
      sendCodeView = (TextView) findViewById(R.id.sendCode);
      passwordInput = (EditText) findViewById(R.id.pwdInput);
      clearPassword1View = findViewById(R.id.clearPwdView1);
      seePassword1View = (ImageView) findViewById(R.id.seePwdView1);
      confirmPasswordInput = (EditText) findViewById(R.id.pwdInputAgain);
      clearPassword2View = findViewById(R.id.clearPwdView2);
      seePassword2View = (ImageView) findViewById(R.id.seePwdView2);
      findPasswordButton = (TextView) findViewById(R.id.find_pwd);
      
      clearPhoneView.setOnClickListener(this);
      clearCodeView.setOnClickListener(this);
      sendCodeView.setOnClickListener(this);
      clearPassword1View.setOnClickListener(this);
      seePassword1View.setOnClickListener(this);
      clearPassword2View.setOnClickListener(this);
      seePassword2View.setOnClickListener(this);
      findPasswordButton.setOnClickListener(this);
    }catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  private void initHandler() {
    handler = new Handler() {
      public void handleMessage(Message msg) {
        try {
          if(NetUtil.isActivityFinished(FindPasswordActivity.this)) {
            return;
          }
          
          switch(msg.what) {
          case MSG_COUNTDOWN:
            startCountdown(false);
            break;
          case MSG_CODE_SUCCESS:
            break;
          case MSG_CODE_FAILED:
            resetSendCodeButton();
            Toast toast = null;
            if(msg.obj == null) {
              toast = Toast.makeText(getApplicationContext(), R.string.get_code_fail, Toast.LENGTH_SHORT);
            } else {
              String message = (String) msg.obj;
              if(TextUtils.isEmpty(message)) {
                toast = Toast.makeText(getApplicationContext(), R.string.get_code_fail, Toast.LENGTH_SHORT);
              } else {
                toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
              }
            }
            toast.show();
            break;
          case MSG_FIND_SUCCESS:
            DialogUtils.dismissDialog(progressDialog);
            Toast.makeText(getApplicationContext(), R.string.find_pwd_succ, Toast.LENGTH_SHORT).show();
            FindPasswordActivity.this.finish();
            break;
          case MSG_FIND_FAILED:
            Toast t = null;
            if(msg.obj == null) {
              t = Toast.makeText(getApplicationContext(), R.string.find_pwd_fail, Toast.LENGTH_SHORT);
            } else {
              String message = (String) msg.obj;
              if(TextUtils.isEmpty(message)) {
                t = Toast.makeText(getApplicationContext(), R.string.find_pwd_fail, Toast.LENGTH_SHORT);
              } else {
                t = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
              }
            }
            t.show();
            DialogUtils.dismissDialog(progressDialog);
            break;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
  }

  @Override
  public void onClick(View v) {
    String phoneNumber, verifyCode, password, confirmPassword;
    
    try {
      switch(v.getId()) {
      case R.id.clearAccountView:
        LoginActivity.clearText(phoneInput);
        break;
      case R.id.clearCodeView:
        LoginActivity.clearText(codeInput);
        break;
      case R.id.sendCode:
        phoneNumber = phoneInput.getText().toString().trim();
        if(RegisterActivity.checkPhoneNumber(getApplicationContext(), phoneNumber)) {
          requestVerifyCode(phoneNumber);
        }
        break;
      case R.id.clearPwdView1:
        LoginActivity.clearText(passwordInput);
        break;
      case R.id.seePwdView1:
        if(seePassword1View.isSelected()) {
          LoginActivity.setSeePasswordIcon(seePassword1View, false);
          LoginActivity.setPasswordVisible(passwordInput, false);
        } else {
          LoginActivity.setSeePasswordIcon(seePassword1View, true);
          LoginActivity.setPasswordVisible(passwordInput, true);
        }
        break;
      case R.id.clearPwdView2:
        LoginActivity.clearText(confirmPasswordInput);
        break;
      case R.id.seePwdView2:
        if(seePassword2View.isSelected()) {
          LoginActivity.setSeePasswordIcon(seePassword2View, false);
          LoginActivity.setPasswordVisible(confirmPasswordInput, false);
        } else {
          LoginActivity.setSeePasswordIcon(seePassword2View, true);
          LoginActivity.setPasswordVisible(confirmPasswordInput, true);
        }
        break;
      case R.id.find_pwd:
        Logger.log(TAG, "click find pwd");
        phoneNumber = phoneInput.getText().toString().trim();
        verifyCode = codeInput.getText().toString().trim();
        password = passwordInput.getText().toString().trim();
        confirmPassword = confirmPasswordInput.getText().toString().trim();
        if(RegisterActivity.checkPhoneNumber(getApplicationContext(), phoneNumber) &&
            RegisterActivity.checkPhoneCode(getApplicationContext(), verifyCode) &&
            RegisterActivity.checkPassword(getApplicationContext(), password, confirmPassword) &&
            RegisterActivity.checkVkey(getApplicationContext(), UserInfo.currentUser)) {
          findPassword(phoneNumber, password, UserInfo.currentUser, verifyCode);
        }
        break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  private void startCountdown(boolean isStart) {
    try {
      int secondLeft = 60;
      
      if(!isStart) {
        secondLeft = Integer.parseInt(sendCodeView.getTag().toString());
      } else {
        sendCodeView.setEnabled(false);
        sendCodeView.setSelected(true);
      }
      
      sendCodeView.setText(secondLeft + "s");
      
      if(secondLeft > 0) {
        sendCodeView.setTag(--secondLeft);
        handler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
      } else {
        resetSendCodeButton();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  private void resetSendCodeButton() {
    if (handler != null) {
      handler.removeMessages(MSG_COUNTDOWN);
    }
    sendCodeView.setText(R.string.send_code);
    sendCodeView.setEnabled(true);
    sendCodeView.setSelected(false);
  }
  
  /**
   * 请求短信验证码
   */
  private void requestVerifyCode(final String phoneNumber) {
    if(!NetUtil.isNetworkAvailable(getApplicationContext())) {
      Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
      return;
    }
    
    startCountdown(true);

    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          String jsonData = ApiClient.getVerifyCode(phoneNumber);
          Logger.log(TAG, "get code data=" + jsonData);
          if(jsonData != null) {
            JSONObject json = new JSONObject(jsonData);
            String code = json.getString("code");
            if(code.equals("200")) {
              UserInfo.currentUser = JsonUtils.getString("vkey", json.getJSONObject("data"));
              handler.sendEmptyMessage(MSG_CODE_SUCCESS);
            } else {
              Message msg = handler.obtainMessage();
              msg.what = MSG_CODE_FAILED;
              msg.obj = JsonUtils.getString("msg", json, "");
              handler.sendMessage(msg);
            }
          } else {
            handler.sendEmptyMessage(MSG_CODE_FAILED);
          }
        } catch (Exception e) {
          e.printStackTrace();
          handler.sendEmptyMessage(MSG_CODE_FAILED);
        }
      }
    }).start();
  }
  
  private void findPassword(final String phoneNumber, final String pwd, final String vkey, final String vcode) {
    Logger.log(TAG, "findpwd : phone=" + phoneNumber);
    if(!NetUtil.isNetworkAvailable(getApplicationContext())) {
      Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
      return;
    }
    progressDialog = DialogUtils.showProgressDialog(this);
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Map<String, String> argMap = new HashMap<String, String>();
          argMap.put("account", phoneNumber);
          argMap.put("pwd", pwd);
          argMap.put("vkey", vkey);
          argMap.put("vcode", vcode);
          argMap.put("_ts", String.valueOf(System.currentTimeMillis()));
          
          String path = ApiConfig.buildApiUrl(ApiConfig.PATH_FIND_PASSWORD);
          String query = NetUtil.buildQuery(argMap, null);
          String sign = NetUtil.signParams(argMap, ApiConfig.ENCRYPT_KEY, "#");
          String body = query + "&_sign=" + sign;
          
          // the password goes in the POST body, so only the path is logged
          Logger.log(TAG, "url=" + path);
          String jsonData = NetUtil.httpPost(path, body);
          Logger.log(TAG, "get find password data=" + jsonData);
          if(jsonData != null) {
            JSONObject json = new JSONObject(jsonData);
            String code = json.getString("code");
            if(code.equals("200")) {
              UserInfo.saveCredentials(getApplicationContext(), phoneNumber, pwd);
              handler.sendEmptyMessage(MSG_FIND_SUCCESS);
            } else {
              Message msg = handler.obtainMessage();
              msg.what = MSG_FIND_FAILED;
              msg.obj = JsonUtils.getString("msg", json, "");
              handler.sendMessage(msg);
            }
          } else {
            handler.sendEmptyMessage(MSG_FIND_FAILED);
          }
        } catch (Exception e) {
          e.printStackTrace();
          handler.sendEmptyMessage(MSG_FIND_FAILED);
        }
      }
    }).start();
  }
}
