package com.zenvitra.sdk;

import static com.pelvevik.autorun.Pay.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import com.download.manager.DownLoadTask;
import com.example.standin.StandInServer;
import com.pelvevik.autorun.Pay;
import com.pelvevik.autorun.host.Accounts;
import com.pelvevik.autorun.host.AppTestRunner;
import com.pelvevik.autorun.host.Phone;
import com.pelvevik.autorun.network.ApiConfig;
import com.zenvitra.sdk.bean.GetOrderIDTask;
import com.zenvitra.sdk.bean.GetPhoneVCodeTask;
import com.zenvitra.sdk.bean.UserRegisterTask;
import com.zenvitra.sdk.common.ConstValue;
import com.zenvitra.sdk.common.SdkTool;
import com.zenvitra.sdk.main.ZenviTraSDKCommon;
import com.zenvitra.sdk.main.ZenviTraSDKLoginActivity;
import com.zenvitra.sdk.providers.downloads.DownloadManager;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** The payment/login SDK the app carries: init and update check, its login and register screens, keep-alive, role report, signing, downloads. */
@RunWith(AppTestRunner.class)
public class SdkJobsTest {
    private final String[] user = new String[1];
    private final ZenviTraSDKCommon.UserActionResultListener listener = new ZenviTraSDKCommon.UserActionResultListener() {
        @Override
        public void onActionSuccess(String uid, String unick, String token) {
            user[0] = uid;
        }

        @Override
        public void onActionFailed() {
        }
    };

    /** Logs out (ending the heartbeat) and leaves the SDK set up as the app's pay calls set it up. */
    @After
    public void logout() {
        ZenviTraSDKCommon.getInstance().doLogout();
        ConstValue.SCREEN_ORIENTATION = ZenviTraSDKCommon.SCREEN_ORIENTATION_PORTRAIT;
        ConstValue.INIT_MODE = ZenviTraSDKCommon.MODE_NORMAL;
    }

    @Test
    public void initChecksForAnUpdateAndFindsNone() throws Exception {
        Phone phone = Pay.launch();
        ZenviTraSDKCommon.getInstance().initSDK(phone.top(), "cloudphone", ZenviTraSDKCommon.SCREEN_ORIENTATION_PORTRAIT,
                ZenviTraSDKCommon.MODE_NORMAL);
        assertEquals(ApiConfig.getChannelId(phone.top()), ConstValue.SPID); // the SDK sends the app's channel id
        Dialog check = ShadowDialog.getLatestDialog();
        assertTrue(check.isShowing());
        Pay.until(phone, () -> !check.isShowing());
        assertFalse(check.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == check);
    }

    @Test
    public void registerScreenMakesAnAccountByPhoneLogsInAndKeepsAlive() throws Exception {
        Phone phone = Pay.launch();
        ZenviTraSDKCommon.getInstance().doLogin(phone.top(), listener);
        phone.settle(500);
        assertEquals(ZenviTraSDKLoginActivity.class, phone.top().getClass());
        phone.tap("register_login");
        await(phone, "edit_register_account_phone");
        String num = Accounts.newPhone();
        phone.type("edit_register_account_phone", num);
        phone.tap("request_vcode_phone");
        Pay.until(phone, () -> StandInServer.smsCode(num) != null);
        phone.type("edit_register_password_phone", "secret1");
        phone.type("edit_register_checkpassword_phone", "secret1");
        phone.type("edit_register_vcode_phone", StandInServer.smsCode(num));
        phone.tap("commit_register");
        Pay.until(phone, () -> user[0] != null);
        assertTrue(user[0].startsWith("S"));
        assertEquals("登陆成功！欢迎用户  " + num + " 回来！", Pay.toast());

        String loginTime = ConstValue.SERVER_TIME;
        Pay.until(phone, () -> !ConstValue.SERVER_TIME.equals(loginTime));
        assertNotEquals(loginTime, ConstValue.SERVER_TIME);
    }

    /** Opens the SDK's login, then its register screen's e-mail tab, and registers the account with password secret2. */
    private Phone registerOnTheEmailTab(String account) throws Exception {
        Phone phone = Pay.launch();
        ZenviTraSDKCommon.getInstance().doLogin(phone.top(), listener);
        phone.settle(500);
        phone.tap("register_login");
        await(phone, "edit_register_account_phone");
        String oldCaptcha = StandInServer.smsCode("captcha");
        phone.tap("tab_content#2");
        Pay.until(phone, () -> StandInServer.smsCode("captcha") != oldCaptcha);
        phone.type("edit_register_account_email", account);
        phone.type("edit_register_password_email", "secret2");
        phone.type("edit_register_checkpassword_email", "secret2");
        phone.type("edit_register_vcode_email", StandInServer.smsCode("captcha"));
        phone.tap("commit_register");
        Pay.until(phone, () -> user[0] != null);
        return phone;
    }

    /** The register screen's e-mail tab makes an account; its automatic login next time can be switched to another account. */
    @Test
    public void emailTabRegistersAndTheNextAutomaticLoginSwitchesAccount() throws Exception {
        Phone phone = registerOnTheEmailTab("player@mail.example");
        assertEquals("登陆成功！欢迎用户  player@mail.example 回来！", Pay.toast());

        user[0] = null;
        ZenviTraSDKCommon.getInstance().doLogin(phone.top(), listener);
        phone.settle(500);
        phone.tap("切换账号");
        assertEquals(ZenviTraSDKLoginActivity.class, phone.top().getClass());
        phone.settle(5000);
        assertEquals(null, user[0]); // the automatic login was called off
        assertTrue(phone.overlays().isEmpty());
    }

    @Test
    public void loginScreenAsksForTheCaptchaAfterAWrongPasswordThenLogsIn() throws Exception {
        Phone phone = Pay.launch();
        String num = Accounts.newPhone();
        String[] key = new String[1];
        GetPhoneVCodeTask.newInstance().doRequest("reg_sms", ConstValue.APP_KEY, num, (code, msg, vkey, times) -> key[0] = vkey);
        Pay.until(phone, () -> key[0] != null);
        UserRegisterTask.newInstance().doRequest("registry", num, ConstValue.SPID, SdkTool.MD5("secret1"), StandInServer.smsCode(num),
                key[0], ConstValue.APP_KEY, ConstValue.IMEI, (code, msg, token, uid, unick, time, alive) -> key[0] = code);
        Pay.until(phone, () -> "1".equals(key[0]));

        ZenviTraSDKCommon.getInstance().doLogin(phone.top(), listener);
        phone.settle(500);
        phone.type("edit_login_account", num);
        phone.type("edit_login_password", "wrong1");
        String oldCaptcha = StandInServer.smsCode("captcha");
        phone.tap("commit_login");
        Pay.until(phone, () -> StandInServer.smsCode("captcha") != oldCaptcha);
        assertEquals("登陆失败: 账号或密码错误！", Pay.toast());
        phone.type("edit_login_password", "secret1");
        phone.type("edit_login_vcode", StandInServer.smsCode("captcha"));
        phone.tap("commit_login");
        Pay.until(phone, () -> user[0] != null);
        assertTrue(phone.top() != null && phone.top().getClass() != ZenviTraSDKLoginActivity.class);

        // The game-role report goes out with the session and the gateway's time comes back.
        Thread.sleep(1100);
        String before = ConstValue.SERVER_TIME;
        ZenviTraSDKCommon.doReport("lv_up", "s1", "一区", "r1", "角色", "10", "", "", "1", "", "");
        Pay.until(phone, () -> !ConstValue.SERVER_TIME.equals(before));
        assertTrue(Long.parseLong(ConstValue.SERVER_TIME) > Long.parseLong(before));
    }

    /** A dotted e-mail registers and logs in on the login screen; after the captcha shows, 切换账号 hides it and the login needs none. */
    @Test
    public void dottedEmailRegistersAndLogsInWithoutTheCaptchaAfterSwitchingAccount() throws Exception {
        Phone phone = registerOnTheEmailTab("first.last@mail.example");

        user[0] = null;
        ZenviTraSDKCommon.getInstance().doLogin(phone.top(), listener);
        phone.settle(500);
        phone.tap("切换账号");
        phone.type("edit_login_account", "first.last@mail.example");
        phone.type("edit_login_password", "wrong1");
        String captcha = StandInServer.smsCode("captcha");
        phone.tap("commit_login");
        Pay.until(phone, () -> StandInServer.smsCode("captcha") != captcha);
        assertEquals("登陆失败: 账号或密码错误！", Pay.toast());
        phone.type("edit_login_password", "secret2");
        phone.type("edit_login_vcode", StandInServer.smsCode("captcha"));
        phone.tap("commit_login");
        phone.settle(500);
        phone.tap("切换账号"); // the captcha field hides
        phone.type("edit_login_account", "first.last@mail.example");
        phone.type("edit_login_password", "secret2");
        phone.tap("commit_login");
        Pay.until(phone, () -> user[0] != null);
        assertEquals("登陆成功！欢迎用户  first.last@mail.example 回来！", Pay.toast());
    }

    @Test
    public void getOrderRequestIsSignedAndATamperedSignatureIsRefused() throws Exception {
        Phone phone = Pay.launch();
        String[] answer = new String[2];
        for (String privateKey : new String[]{ConstValue.SDK_PRIVATE_KEY, ConstValue.SDK_PRIVATE_KEY + "x"}) {
            String kept = ConstValue.SDK_PRIVATE_KEY;
            ConstValue.SDK_PRIVATE_KEY = privateKey;
            answer[1] = null;
            GetOrderIDTask.newInstance().doRequest(phone.top(), "getoid", "102", ConstValue.APP_KEY, "O-none", "p_12", "月卡", "",
                    "u1", "1", "u1", "tester", "sh", "lg", "4500", "e30=", ConstValue.SERVER_TIME, (code, msg, oid) -> answer[1] = msg);
            ConstValue.SDK_PRIVATE_KEY = kept;
            Pay.until(phone, () -> answer[1] != null);
            answer[0] = answer[0] == null ? answer[1] : answer[0];
        }
        assertEquals("订单不存在或已失效", answer[0]);
        assertEquals("sign error", answer[1]);
    }

    @Test
    public void downloadRunsToCompletionFromTheServer() throws Exception {
        Phone phone = Pay.launch();
        DownLoadTask task = ApiConfig.downloadManager.addDownloadTask_Task("星际挂机", "pk_101", "", "http://app.example/download/g101.apk",
                "1024", DownLoadTask.DownLoad_Type.GAME_TYPE, "g101.apk");
        assertNotNull(task);
        Pay.until(phone, () -> ApiConfig.downloadManager.getStatusById(task.downid) == DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, ApiConfig.downloadManager.getStatusById(task.downid));
        assertEquals("stand-in file /download/g101.apk", new String(Files.readAllBytes(new File(task.fileName).toPath()), "UTF-8"));
    }
}
