package com.pelvevik.autorun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.example.standin.StandInServer;
import com.pelvevik.autorun.host.Accounts;
import com.pelvevik.autorun.host.AppTestRunner;
import com.pelvevik.autorun.host.Phone;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.network.SettingsPrefs;
import com.pelvevik.autorun.util.PrefUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Account jobs from the launcher: splash, agreement, guide, login, register, find password, the "me" tab. */
@RunWith(AppTestRunner.class)
public class AccountJobsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void noticeAlreadyShownToday() {
        MainActivity.shouldShowNoticeToday(ctx);
    }

    /** Main screen after the splash, with the agreement accepted (and a user when one was saved). */
    private Phone main() throws Exception {
        PrefUtils.putBoolean(ctx, "agree_user_agreenment", true);
        Phone phone = new Phone();
        phone.launch();
        phone.settle(3000);
        assertEquals(MainActivity.class, phone.top().getClass());
        return phone;
    }

    private Phone loginScreen() throws Exception {
        Phone phone = main();
        LoginActivity.launchLoginWithOptions(phone.top(), false, false, false);
        phone.settle(200);
        return phone;
    }

    private static String login(String phone, String pwd) throws Exception {
        return new JSONObject(ApiClient.login(phone, pwd, "", "", RuntimeEnvironment.getApplication())).getString("code");
    }

    @Test
    public void freshInstallShowsAgreementThenGuideThenLogin() throws Exception {
        Phone phone = new Phone();
        phone.launch();
        phone.settle(3000);
        assertEquals(UserAgreementActivity.class, phone.top().getClass());
        phone.tap("agree");
        assertTrue(PrefUtils.getBoolean(ctx, "agree_user_agreenment", false));
        assertEquals(WelcomeGuideActivity.class, phone.top().getClass());
        phone.tap("goLogin");
        assertEquals(LoginActivity.class, phone.top().getClass());
        assertFalse(SettingsPrefs.isFirstRunGuide(ctx));
    }

    /** The guide's last page sends a new user to the help pages; only a swipe left on the last of them opens the main screen. */
    @Test
    public void newUserHelpPagesEndWithASwipeLeftOnTheLastPage() throws Exception {
        Phone phone = new Phone();
        phone.launch();
        phone.settle(3000);
        phone.tap("agree");
        ViewPager guide = (ViewPager) phone.find("viewPager");
        guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
        phone.settle(0);
        phone.tap("newUser");
        assertEquals(WelcomeNewUserHelpActivity.class, phone.top().getClass());
        ViewPager help = (ViewPager) phone.find("viewPager");
        swipe(phone, help, 600, 300);
        assertEquals(WelcomeNewUserHelpActivity.class, phone.top().getClass());
        help.setCurrentItem(help.getAdapter().getCount() - 1, false);
        phone.settle(0);
        swipe(phone, help, 600, 300);
        assertEquals(MainActivity.class, phone.top().getClass());
    }

    private static void swipe(Phone phone, View v, int x0, int x1) throws Exception {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 100, 0));
        for (int x = x0 - 50; x >= x1; x -= 50) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, 100, 0));
        phone.settle(500);
    }

    @Test
    public void refusingTheAgreementEndsTheApp() throws Exception {
        Phone phone = new Phone();
        phone.launch();
        phone.settle(3000);
        phone.tap("refuse");
        assertNull(phone.top());
        assertFalse(PrefUtils.getBoolean(ctx, "agree_user_agreenment", false));
    }

    /** The saved password was changed elsewhere: the silent login is refused and the splash opens the login screen. */
    @Test
    public void refusedSilentLoginOpensTheLoginScreen() throws Exception {
        String number = Accounts.newPhone();
        Accounts.register(number, "pass12345");
        UserInfo.saveCredentials(ctx, number, "old-pass");
        PrefUtils.putBoolean(ctx, "agree_user_agreenment", true);
        Phone phone = new Phone();
        phone.launch();
        phone.settle(3000);
        assertEquals(LoginActivity.class, phone.top().getClass());
        assertTrue(phone.find("codeLay").isShown());
        assertNull(ApiConfig.currentTerm);
    }

    @Test
    public void loginShowsTheServersMessageThenTakesOnlyTheSentSmsCode() throws Exception {
        String number = Accounts.newPhone();
        Accounts.register(number, "pass12345");
        ApiConfig.resetSession(ctx, false);
        Phone phone = loginScreen();
        phone.tap("showAccounts");
        phone.tap(number);
        assertEquals("pass12345", ((TextView) phone.find("pwdInput")).getText().toString());
        phone.type("pwdInput", "wrong-pwd");
        phone.tap("login");
        phone.settle(1000);
        assertEquals("帐号或密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class, phone.top().getClass());
        phone.tap("sendCode");
        phone.settle(1000);
        phone.type("codeInput", StandInServer.smsCode(number).equals("000000") ? "111111" : "000000");
        phone.type("pwdInput", "pass12345");
        phone.tap("login");
        phone.settle(1000);
        assertEquals("验证码错误或已过期", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class, phone.top().getClass());
        phone.type("codeInput", StandInServer.smsCode(number));
        phone.tap("login");
        phone.settle(2000);
        assertEquals(MainActivity.class, phone.top().getClass());
        assertTrue(ApiConfig.hasActiveTerm());
        assertEquals(number, UserInfo.getSavedAccount(ctx));
    }

    @Test
    public void registerFromTheLoginScreen() throws Exception {
        String number = Accounts.newPhone();
        Phone phone = loginScreen();
        phone.tap("register");
        phone.type("numberInput", number);
        phone.tap("sendCode");
        phone.settle(1000);
        phone.type("codeInput", StandInServer.smsCode(number));
        phone.type("nickInput", "小明");
        phone.type("pwdInput", "pass12345");
        phone.type("pwdInputAgain", "pass12345");
        phone.tap("register");
        assertEquals(getString(R.string.need_agree_register_agreement), ShadowToast.getTextOfLatestToast());
        phone.tap("agreeLay1");
        phone.tap("register");
        phone.settle(2000);
        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals("小明", ApiConfig.currentTerm.nick);
        assertEquals("200", login(number, "pass12345"));
    }

    @Test
    public void findPasswordSetsANewPassword() throws Exception {
        String number = Accounts.newPhone();
        Accounts.register(number, "pass12345");
        ApiConfig.resetSession(ctx, false);
        Phone phone = loginScreen();
        phone.tap("findPwd");
        assertEquals(FindPasswordActivity.class, phone.top().getClass());
        phone.type("numberInput", number);
        phone.tap("sendCode");
        phone.settle(1000);
        phone.type("codeInput", StandInServer.smsCode(number));
        phone.type("pwdInput", "newpass123");
        phone.type("pwdInputAgain", "newpass123");
        phone.tap("find_pwd");
        phone.settle(1000);
        assertEquals(getString(R.string.find_pwd_succ), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class, phone.top().getClass());
        assertEquals("200", login(number, "newpass123"));
    }

    /** A logged-in user on the "me" tab. */
    private Phone meTab() throws Exception {
        Accounts.loggedIn();
        Phone phone = main();
        phone.tap("menuMe");
        phone.settle(500);
        return phone;
    }

    @Test
    public void meTabShowsTheUserAndEditsTheNickname() throws Exception {
        Phone phone = meTab();
        assertEquals("tester", ((TextView) phone.find("nameView")).getText().toString());
        assertEquals("积分：100", ((TextView) phone.find("scoreView")).getText().toString());
        phone.tap("name_lay");
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.editName)).setText("新的 昵称&1");
        popup.findViewById(R.id.save).performClick();
        phone.settle(1000);
        assertEquals("新的 昵称&1", ((TextView) phone.find("nameView")).getText().toString());
        JSONObject user = new JSONObject(ApiClient.login(UserInfo.getSavedAccount(ctx), "pass1234", "", "", ctx));
        assertEquals("新的 昵称&1", user.getJSONObject("data").getString("nick"));
    }

    @Test
    public void switchAccountLogsOut() throws Exception {
        Phone phone = meTab();
        phone.tap("change_account");
        assertEquals(LoginActivity.class, phone.top().getClass());
        assertNull(ApiConfig.currentTerm);
        assertFalse(UserInfo.hasSavedCredentials(ctx));
    }

    @Test
    public void accountManagerLogsOut() throws Exception {
        Phone phone = meTab();
        phone.tap("accountManager");
        assertEquals(AccountManagerActivity.class, phone.top().getClass());
        phone.tap("function1");
        assertEquals(LoginActivity.class, phone.top().getClass());
        assertNull(ApiConfig.currentTerm);
    }

    @Test
    public void cancelAccountDeletesTheUser() throws Exception {
        Phone phone = meTab();
        String number = UserInfo.getSavedAccount(ctx);
        phone.tap("accountManager");
        phone.tap("function2");
        assertEquals(CancelAccountActivity.class, phone.top().getClass());
        phone.type("numberInput", number);
        phone.tap("sendCode");
        phone.settle(1000);
        phone.type("codeInput", StandInServer.smsCode(number));
        phone.tap("button");
        phone.tap(getString(R.string.dlg_confirm));
        phone.settle(1000);
        assertEquals(getString(R.string.cancel_account_succ), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class, phone.top().getClass());
        assertNull(ApiConfig.currentTerm);
        assertEquals("2011", login(number, "pass1234"));
    }

    /** A login elsewhere ends this session: the next request is refused and the login screen opens. */
    @Test
    public void aSessionEndedElsewhereSendsTheUserToLogin() throws Exception {
        Phone phone = meTab();
        assertEquals("200", login(UserInfo.getSavedAccount(ctx), "pass1234"));
        phone.tap("name_lay");
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.editName)).setText("other");
        popup.findViewById(R.id.save).performClick();
        phone.settle(1000);
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class, phone.top().getClass());
        assertFalse(ApiConfig.hasActiveTerm());
    }

    private String getString(int id) {
        return ctx.getString(id);
    }
}
