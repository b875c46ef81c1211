/*
 * Shows a splash screen while a silent login and an ad request run on background threads, then
 * moves on to the login, user agreement or main screen. onCreate schedules MSG_CHECK_READY and
 * MSG_TIMEOUT, starts the login when credentials are saved and starts the ad request; the worker
 * threads report back only through handler messages. handleMessage acts as a small state machine:
 * any login result or the timeout sets loginDone, and MSG_CHECK_READY polls every 500 ms until
 * loginDone is set, then navigates once, guarded by navigated. A loaded ad replaces the pending
 * checks with its own display delay before the next check.
 */
package com.pelvevik.autorun;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelvevik.autorun.ad.AdInfo;
import com.pelvevik.autorun.ad.AdLoader;
import com.pelvevik.autorun.game.GameDetailActivity;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.tiezi.config.LoginApi;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.util.PrefUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

import app.sdk.GroupStore;
import app.stats.StatReporter;
import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

/**
 * 开机动画及广告页。
 * 1. 后台登录
 * 2. 跳转首页或用户协议页
 * 3. 开启异步加载广告数据
 * 4. 加载一张背景图
 */
@RuntimePermissions
public class WelcomeActivity extends Activity implements MessageCallback {
    /**
     * Login success, login failure and timeout all have the same effect in handleMessage: they set
     * loginDone.
     */
    private static final int MSG_LOGIN_SUCCESS = 1;
    private static final int MSG_LOGIN_FAILED = 2;
    private static final int MSG_CHECK_READY = 3;
    private static final int MSG_GO_MAIN = 4;
    private static final int MSG_TIMEOUT = 5;
    /**
     * Base splash time: the first readiness check comes after it; the timeout comes after it
     * without saved credentials and after twice it (6000 ms) with them; half of it (1500 ms) is
     * the least time before an ad is shown.
     */
    private static final int SPLASH_DURATION_MS = 3000;
    private static final String LOG_TAG = WelcomeActivity.class.getSimpleName();
    private ProgressBar progressBar;
    private Handler handler = new MessageHandler(this);
    /**
     * loginDone unblocks MSG_CHECK_READY; needRelogin, set when the login reply has code "2011",
     * sends navigation to the login screen instead of the main flow.
     */
    private boolean loginDone = false,
            needRelogin = false;
    private RelativeLayout splashLayout;
    private ImageView adImageView, skipView;
    private View adLogoLayout;
    private ImageView backgroundView;
    /**
     * Written by the ad worker thread before it posts MSG_AD_LOADED; null means no ad, and the
     * click handlers then ignore taps.
     */
    private AdInfo adInfo = null;
    /**
     * Set by goToNextScreen so that repeated readiness checks navigate only once.
     */
    private boolean navigated = false;
    /**
     * Time the ad request began, used to pad the wait before showing an ad up to 1500 ms.
     */
    private long startTime = 0;
    private final int MSG_AD_LOADED = 6;
    private final int MSG_AD_DELAY_DONE = 7;
    private final int MSG_PERMISSION = 8;
    private boolean firstResume = true;
    private String qqId = "YOUR_QQ_ID";
    /**
     * How long a loaded ad stays on screen before the next readiness check.
     */
    private static final int AD_WAIT_MS = 3000;
    private ImageView adLogoView;
    private boolean initialized = false;

    /**
     * Starts the ad request and ends with one MSG_AD_LOADED, sent at once when offline or from the
     * worker thread after the request; a failure leaves adInfo null, which handleMessage treats as
     * no ad.
     */
    private void loadAdInfo(final Context context) {
        startTime = System.currentTimeMillis();
        if (!NetUtil.isNetworkAvailable(context)) {
            Logger.log(LOG_TAG, "没网，不请求广告数据");
            adInfo = null;
            if (handler != null) {
                handler.sendEmptyMessage(MSG_AD_LOADED);
            }
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    adInfo = AdLoader.loadRandomAd("loading", false, getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                    adInfo = null;
                }
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_AD_LOADED);
                }

            }
        }).start();
    }

    /*
    * 后台静默登录。
    * */
    private void loginInBackground() {
        // Logs in with the saved account and password on a new thread and posts exactly one of
        // MSG_LOGIN_SUCCESS or MSG_LOGIN_FAILED. Both flags are reset first, so each call starts
        // from a clean state.
        needRelogin = false;
        loginDone = false;
        if (NetUtil.isNetworkAvailable(this)) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String mAccount = UserInfo.getSavedAccount(getApplicationContext());
                        String mPwd = UserInfo.getSavedPassword(getApplicationContext());
                        String resp = ApiClient.login(mAccount, mPwd, "", "", getApplicationContext());
                        Logger.log(LOG_TAG, "login data=" + resp);
                        if(resp != null){
                            JSONObject json = new JSONObject(resp);
                            // getString throws when code is absent, which lands in the catch below
                            // and reports failure.
                            String code = json.getString("code");
                            if ("200".equals(code)) {
                                JSONObject jsonData = JsonUtils.getJSONObject("data", json);
                                UserInfo info = UserInfo.fromJson(jsonData);
                                if (info != null) {
                                    // The session must be saved before the second login, which
                                    // reads the current term token from it.
                                    ApiConfig.saveUserSession(info, mAccount, mPwd);
                                    Logger.log(LOG_TAG, "uid=" + info.id + ", " + info.token);
                                    //兼容接口需要2次登录
                                    Logger.log(LOG_TAG, "需要2次登录");
                                    LoginApi loginApi = new LoginApi();
                                    // The result of the second login is only logged; success is
                                    // reported either way once the first login returned user data.
                                    boolean loginSucc = loginApi.login(ApiConfig.getCurrentTermToken(), null);
                                    Logger.log(LOG_TAG, "2次登录 loginSucc=" + loginSucc);
                                    StatReporter.getInstance().enqueue("login", info.nick);
                                    GroupStore.downloadGroups(getApplicationContext());
                                    // handle login success action
                                    handler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
                                    return;
                                } else {
                                    Logger.log(LOG_TAG, "userinfo is null, login fail");
                                }
                            } else if (code.equals("2011")) {
                                // Code "2011" still reports failure, but needRelogin makes
                                // goToNextScreen open the login screen.
                                needRelogin = true;
                            }
                        }
                    } catch (Exception e) {
                        // On any exception the current term is cleared before the failure message
                        // is sent.
                        ApiConfig.currentTerm = null;
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(MSG_LOGIN_FAILED);
                }
            });
            t.start();

        } else {
            Logger.log(LOG_TAG, "网络未连接");
            handler.sendEmptyMessage(MSG_LOGIN_FAILED);
        }
    }

    /**
     * Reached from MSG_CHECK_READY once login has settled; needRelogin picks the login screen,
     * otherwise the main flow.
     */
    private void goToNextScreen(boolean closeCurActivity) {
        navigated = true;
        if (needRelogin) {
            goToLogin(closeCurActivity);
        } else {
            goToMain(closeCurActivity);
        }
    }

    private void goToLogin(boolean bCloseWelcome) {
        try {
            LoginActivity.launchLoginWithOptions(this, needRelogin, false, false);
            if (bCloseWelcome) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void goToMain(boolean bCloseWelcome) {
        try {
            // The main screen opens only once the agreement preference has been stored as true; on
            // a first launch it is absent, reads false, and the user agreement screen opens
            // instead.
            if (PrefUtils.getBoolean(getApplicationContext(), "agree_user_agreenment", false)) {
                MainActivity.launchWithFlags(this, false);
            } else {
                UserAgreementActivity.start(this);
            }
            if (bCloseWelcome) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the ad by its stype: 3 opens the resolved URL with a VIEW intent when that URL is
     * non-empty, 1 opens the game detail screen by id, and other values do nothing. Callers check
     * adInfo for null first.
     */
    private void openAd() {
        try {
            Logger.log(LOG_TAG, "ad stype=" + adInfo.stype);
            Logger.log(LOG_TAG, "id=" + adInfo.id + " , name=" + adInfo.name + ", stype=" + adInfo.stype);
            if (3 == adInfo.stype) {
                if (!TextUtils.isEmpty(adInfo.getResolvedUrl())) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW"); // Action
                    intent.setData(Uri.parse(adInfo.getResolvedUrl())); // 赋予Url
                    startActivity(intent);
                }
            } else if (1 == adInfo.stype) { //游戏
                GameDetailActivity.launchWithIds(this, adInfo.id, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindViews() {
        try {
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            adImageView = (ImageView) findViewById(R.id.adImageView);
            skipView = (ImageView) findViewById(R.id.closeTextView);
            splashLayout = (RelativeLayout) findViewById(R.id.baiduSplash);
            splashLayout.setVisibility(View.VISIBLE);
            adLogoLayout = findViewById(R.id.adLogoLay);
            adLogoView = (ImageView) findViewById(R.id.adLogoView);

            // Skip disables itself to block a second tap, records a stat only for stype 4 ads, and
            // calls goToMain directly.
            skipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        skipView.setEnabled(false);
                        Logger.log(LOG_TAG, "click skip");
                        if (adInfo != null && 4 == adInfo.stype) {
                            StatReporter.getInstance().enqueue("adcloud_skip", "1");
                        }
                        goToMain(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Tapping the ad also disables skip, then opens the ad; taps before an ad has loaded
            // are ignored.
            adImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adInfo == null) {
                        return;
                    }
                    skipView.setEnabled(false);
                    openAd();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the bundled welcome background through the image loader with no caching and RGB_565,
     * which uses 2 bytes per pixel instead of 4. The same view later shows the ad image, so a tap
     * on it opens the ad once adInfo is set.
     */
    private void loadBackgroundImage() {
        try {
            backgroundView = (ImageView) findViewById(R.id.wele_background);
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(false)
                    .cacheOnDisk(false)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            ImageLoader.getInstance().displayImage("drawable://" + R.drawable.welcome_bg, backgroundView, options);
            backgroundView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adInfo == null) {
                        return;
                    }
                    openAd();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doNothing() {
    }

    private void showNotice(String msg) {
        ToastUtils.show(this, msg);
    }

    /**
     * Replaces the background with the ad image; the bundled background is shown while loading and
     * when the URL is empty or fails. Unlike the background, the ad image is cached on disk. Only
     * reached after adInfo was found non-null.
     */
    private void loadSplashImage() {
        try {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.welcome_bg)
                    .showImageForEmptyUri(R.drawable.welcome_bg)
                    .showImageOnFail(R.drawable.welcome_bg)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            ImageLoader.getInstance().displayImage(adInfo.img, backgroundView, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Messages after the activity finishes are ignored, so delayed checks cannot navigate
            // from a closed screen.
            if (NetUtil.isActivityFinished(this)) {
                return;
            }

            switch (msg.what) {
                case MSG_LOGIN_SUCCESS:
                case MSG_LOGIN_FAILED:
                case MSG_TIMEOUT:
                    loginDone = true;
                    break;
                case MSG_CHECK_READY:
                    if (NetUtil.isActivityFinished(this)) {
                        return;
                    }
                    // Without credentials both delayed messages are due at 3000 ms; this check was
                    // posted first and runs first, finds loginDone false and retries, and the
                    // timeout then sets loginDone, so navigation happens at about 3500 ms.
                    if (!loginDone) {
                        handler.sendEmptyMessageDelayed(MSG_CHECK_READY, 500);
                    } else if (!navigated) {
                        goToNextScreen(true);
                    }
                    break;
                case MSG_GO_MAIN:
                    goToMain(true);
                    break;
                case MSG_AD_LOADED: //广告加载完成
                    if (adInfo != null) {
                        // A loaded ad takes over timing: pending checks are removed and the next
                        // one is posted from MSG_AD_DELAY_DONE. An ad ready after 400 ms waits
                        // 1100 ms more; one ready after 2000 ms gives leftMs -500, clamped to 0.
                        handler.removeMessages(MSG_CHECK_READY);
                        long elapsedMs = System.currentTimeMillis() - startTime;
                        long waitMaxMs = SPLASH_DURATION_MS / 2;
                        long leftMs = waitMaxMs - elapsedMs;
                        if (leftMs < 0) {
                            leftMs = 0;
                        }
                        //加载过快时，补足到1.5秒再显示广告
                        handler.sendEmptyMessageDelayed(MSG_AD_DELAY_DONE, leftMs);
                    }
                    break;
                case MSG_AD_DELAY_DONE:
                    // The ad then stays for AD_WAIT_MS before the next check, so an ad loaded at
                    // 400 ms leads to a check at about 4500 ms.
                    handler.sendEmptyMessageDelayed(MSG_CHECK_READY, AD_WAIT_MS);
                    loadSplashImage();
                    break;
                case MSG_PERMISSION:
                    // The permission message only logs.
                    Logger.log(LOG_TAG, "permission request");
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(LOG_TAG, "onCreate");
        try {
            ApiConfig.resetSession(this.getApplicationContext(), true);
            setContentView(R.layout.activity_welcome);
            bindViews();
            loadBackgroundImage();
            // Without saved credentials no login runs and the timeout alone sets loginDone at 3000
            // ms; with credentials the login has until 6000 ms before the timeout marks it done.
            if (!UserInfo.hasSavedCredentials(getApplicationContext())) {
                handler.sendEmptyMessageDelayed(MSG_CHECK_READY, SPLASH_DURATION_MS);
                handler.sendEmptyMessageDelayed(MSG_TIMEOUT, SPLASH_DURATION_MS);
            } else {
                loginInBackground();
                handler.sendEmptyMessageDelayed(MSG_CHECK_READY, SPLASH_DURATION_MS);
                handler.sendEmptyMessageDelayed(MSG_TIMEOUT, SPLASH_DURATION_MS * 2);
            }
            // The ad request starts last and runs alongside the login; its MSG_AD_LOADED may
            // cancel the checks scheduled above.
            loadAdInfo(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go to the PermissionsDispatcher helper for this class, which calls
        // the matching NeedsPermission method when the permissions were granted.
        WelcomeActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the first resume of a screen that is not finishing posts MSG_PERMISSION after 1000
        // ms; firstResume is cleared on every resume, so later resumes post nothing.
        if (firstResume) {
            if (!isFinishing()) {
                firstResume = false;
                handler.sendEmptyMessageDelayed(MSG_PERMISSION, 1000);
            }
        }
        firstResume = false;
    }

    /**
     * Runs when the phone state permission is granted and only logs; accessStorage below does the
     * same for the storage permissions.
     */
    @NeedsPermission(Manifest.permission.READ_PHONE_STATE)
    void readPhoneState() {
        Logger.log(LOG_TAG, "allow read phone state");
    }

    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void accessStorage() {
        Logger.log(LOG_TAG, "allow storage");
    }
}
