package com.pelvevik.autorun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;
import com.example.standin.StandInServer;
import com.pelvevik.autorun.ad.AdLoader;
import com.pelvevik.autorun.game.GameDetailActivity;
import com.pelvevik.autorun.host.Accounts;
import com.pelvevik.autorun.host.AppTestRunner;
import com.pelvevik.autorun.host.Phone;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.PrefUtils;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, web pages, customer service, update check, ads and the permission gate. */
@RunWith(AppTestRunner.class)
public class SettingsJobsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void noticeAlreadyShownToday() {
        MainActivity.shouldShowNoticeToday(ctx);
    }

    private Phone main() throws Exception {
        PrefUtils.putBoolean(ctx, "agree_user_agreenment", true);
        Phone phone = new Phone();
        phone.launch();
        phone.settle(3000);
        assertEquals(MainActivity.class, phone.top().getClass());
        return phone;
    }

    private Phone meTab() throws Exception {
        Phone phone = main();
        phone.tap("menuMe");
        return phone;
    }

    private static String loadedUrl(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** A switch turned off on the settings screen stays off when the screen is opened again and for the screens that read it. */
    @Test
    public void settingIsKeptAcrossScreens() throws Exception {
        Phone phone = meTab();
        phone.tap("settingLay");
        assertTrue(((CheckBox) phone.find("nonWifiRemind")).isChecked());
        phone.tap("nonWifiRemind");
        phone.tap("shotOnlyInWifi");
        phone.tap("head_back");
        phone.tap("settingLay");
        assertFalse(((CheckBox) phone.find("nonWifiRemind")).isChecked());
        assertTrue(((CheckBox) phone.find("shotOnlyInWifi")).isChecked());
        assertFalse(SystemSettingActivity.isNonWifiRemind(ctx));
        assertTrue(SystemSettingActivity.isShotOnlyInWifi(ctx));
    }

    @Test
    public void agreementAndHelpPagesOpen() throws Exception {
        Phone phone = meTab();
        phone.tap("agreementLay");
        assertEquals(WebViewActivity.class, phone.top().getClass());
        assertEquals("http://portal.example/others/get_agreement.php?spid=200001", loadedUrl(phone.top()));
        assertEquals(ctx.getString(R.string.user_agreement), ((TextView) phone.find("head_title")).getText().toString());
        phone.back();
        phone.tap("look_question");
        assertEquals(QuestionActivity.class, phone.top().getClass());
        assertTrue(loadedUrl(phone.top()).startsWith(ApiConfig.HELP_URL + "?time="));
        assertThrows(IllegalArgumentException.class, () -> phone.find("标题")); // one header row
    }

    /** A page opened with the share bridge calls share on the web view's bridge thread: the share menu shows. */
    @Test
    public void pageShareBridgeOpensTheShareMenu() throws Exception {
        Phone phone = main();
        WebViewActivity.launchWithJs(phone.top(), "http://app.example/app_page/service.php", "客服", true);
        phone.settle(200);
        WebViewActivity.ShareJavaObject bridge = (WebViewActivity.ShareJavaObject)
                shadowOf((WebView) phone.top().findViewById(R.id.webview)).getJavascriptInterface("shareJava");
        Thread page = new Thread(() -> bridge.share("云手机", "邀请好友", "http://app.example/app_page/service.php", ""));
        page.start();
        page.join();
        phone.settle(200);
        phone.find("微信好友");
    }

    /** The app control loaded at the start shows the service rows: QQ temp chat copies the service number and opens the chat page. */
    @Test
    public void customerServiceOpensTheQqChat() throws Exception {
        Phone phone = meTab();
        assertEquals("客服QQ： 800001", ((TextView) phone.find("qiyeQQ")).getText().toString());
        assertEquals("800002", ((TextView) phone.find("qqGroup")).getText().toString());
        phone.tap("qq_service");
        assertEquals(QQTempChatActivity.class, phone.top().getClass());
        phone.tap("button1");
        ClipboardManager clip = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("800001", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("http://app.example/app_page/qq_chat.php", loadedUrl(phone.top()));
    }

    /** A newer version on the server: the main screen offers it with its log; an optional update can be closed. */
    @Test
    public void updateCheckOffersTheNewVersion() throws Exception {
        String line = serverVersionLine(null);
        serverVersionLine(line.replaceFirst("^\\S+", "9.9"));
        try {
            Phone phone = main();
            assertEquals("当前版本", ((TextView) phone.find("titleView")).getText().toString());
            assertEquals("修复已知问题\n", ((TextView) phone.find("logView")).getText().toString());
            phone.tap("closeView");
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            serverVersionLine(line);
        }
    }

    @Test
    public void splashAdOpensTheGame() throws Exception {
        PrefUtils.putBoolean(ctx, "agree_user_agreenment", true);
        Phone phone = new Phone();
        phone.launch();
        phone.settle(500);
        phone.tap("wele_background");
        assertEquals(GameDetailActivity.class, phone.top().getClass());
        assertEquals("101", phone.top().getIntent().getStringExtra("gameId"));
    }

    @Test
    public void adDialogOpensTheAdsPage() throws Exception {
        Phone phone = main();
        ShowAdDialogActivity.show(phone.top(), AdLoader.loadRandomAd("index", false, ctx));
        phone.settle(200);
        assertEquals("VIP规则", ((TextView) phone.find("titleView")).getText().toString());
        phone.tap("headImage");
        assertEquals(WebViewActivity.class, phone.top().getClass());
        assertEquals("http://app.example/app_page/vip_rule.php", loadedUrl(phone.top()));
    }

    /** The phone-state gate: skipping remembers the refusal, allowing goes on; both open the main screen. */
    @Test
    public void permissionGateLeadsToMain() throws Exception {
        Phone phone = main();
        RequestPermissionActivity.start(phone.top());
        phone.settle(200);
        phone.back();
        assertEquals(RequestPermissionActivity.class, phone.top().getClass());
        phone.tap("授权");
        assertEquals(MainActivity.class, phone.top().getClass());
        assertFalse(PrefUtils.getBoolean(ctx, "state_deny", false));
        RequestPermissionActivity.start(phone.top());
        phone.settle(200);
        phone.tap("跳过");
        assertEquals(MainActivity.class, phone.top().getClass());
        assertTrue(PrefUtils.getBoolean(ctx, "state_deny", false));
    }

    /** Phone state denied on the way to the main screen opens the gate; once skipped there, a denial keeps the main screen. */
    @Test
    public void deniedPhoneStateOpensTheGateUntilSkipped() throws Exception {
        PrefUtils.putBoolean(ctx, "agree_user_agreenment", true);
        Phone phone = new Phone();
        phone.launch();
        phone.permission("READ_PHONE_STATE", false); // the user answers the main screen's request with "deny"
        phone.settle(3000);
        assertEquals(RequestPermissionActivity.class, phone.top().getClass());
        phone.tap("跳过");
        assertTrue(PrefUtils.getBoolean(ctx, "state_deny", false));
        assertEquals(MainActivity.class, phone.top().getClass()); // asked and denied again: no gate
    }

    /** The stand-in's version line (its seed lives outside the sandbox); a non-null line replaces it. */
    private static String serverVersionLine(String line) throws Exception {
        Field instance = StandInServer.class.getDeclaredField("instance");
        Field seed = StandInServer.class.getDeclaredField("seed");
        instance.setAccessible(true);
        seed.setAccessible(true);
        Object json = seed.get(instance.get(null));
        if (line != null) {
            json.getClass().getMethod("put", String.class, Object.class).invoke(json, "version", line);
        }
        return (String) json.getClass().getMethod("optString", String.class).invoke(json, "version");
    }
}
