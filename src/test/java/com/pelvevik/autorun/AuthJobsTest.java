package com.pelvevik.autorun;

import static com.pelvevik.autorun.BackupJobsTest.detail;
import static com.pelvevik.autorun.BackupJobsTest.home;
import static com.pelvevik.autorun.BackupJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import com.pelvevik.autorun.host.Accounts;
import com.pelvevik.autorun.host.AppTestRunner;
import com.pelvevik.autorun.host.Phone;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.NetUtil;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Authorizing a device to others, viewing and cancelling it, receiving one by code; the agreement and help pages. */
@RunWith(AppTestRunner.class)
public class AuthJobsTest {

    /** A term_auth_oper request as the auth screens send it. */
    static JSONObject authOper(String act, String data) throws Exception {
        Map<String, String> m = new HashMap<>();
        m.put("token", ApiConfig.getCurrentTermToken());
        m.put("_ts", String.valueOf(System.currentTimeMillis()));
        m.put("act", act);
        m.put("data", data);
        m.put("_sign", NetUtil.signParams(m, ApiConfig.ENCRYPT_KEY, "#"));
        return new JSONObject(ApiClient.postForm(ApiConfig.buildApiUrl(ApiConfig.PATH_TERM_AUTH_OPER), m));
    }

    @Test
    public void authorizeDeviceToPhoneNumber() throws Exception {
        String other = Accounts.newPhone();
        Accounts.register(other, "pass1234");
        Accounts.loggedIn();
        Accounts.redeemDevice("DEV-0001");
        Phone phone = home();
        detail(phone);
        phone.tap("授权管理");
        assertEquals("71小时", text(phone, "deviceTimeView")); // what is left of the 3 days
        phone.type("editText", other);
        phone.type("numView", "5");
        phone.tap("授权");
        assertEquals("请先同意授权协议", ShadowToast.getTextOfLatestToast());
        phone.tap("agreeView1");
        phone.tap("授权");
        phone.settle(1500); // back on the device: its authorization opens
        assertTrue(phone.top() instanceof CancelDeviceAuthActivity);
        assertEquals(other, text(phone, "userView"));
    }

    @Test
    public void viewCopyAndCancelAuthCode() throws Exception {
        Accounts.loggedIn();
        String id = Accounts.redeemDevice("DEV-0001").getString("data");
        authOper("get_auth_code", "{\"tid\":\"" + id + "\",\"utime\":\"5\"}");
        Phone phone = home();
        detail(phone);
        phone.tap("授权管理");
        phone.settle(800);
        String code = text(phone, "codeView");
        assertEquals(8, code.length());
        assertEquals("未使用", text(phone, "stateView"));
        phone.tap("复制");
        assertEquals("授权码已复制", ShadowToast.getTextOfLatestToast());
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clip.getPrimaryClip().getItemAt(0).getText().toString());
        phone.tap("取消授权");
        phone.settle(1000);
        assertEquals("取消授权成功", ShadowToast.getTextOfLatestToast());
        phone.tap("授权管理"); // the device is free again
        assertTrue(phone.top() instanceof GoAuthDeviceActivity);
    }

    @Test
    public void receiveDeviceByAuthCode() throws Exception {
        Accounts.loggedIn();
        String id = Accounts.redeemDevice("DEV-0001").getString("data");
        authOper("get_auth_code", "{\"tid\":\"" + id + "\",\"utime\":\"5\"}");
        String code = authOper("get_auth_info", "{\"tid\":\"" + id + "\"}").getJSONObject("data").getString("code");
        Accounts.loggedIn(); // someone else, with no device
        Phone phone = home();
        phone.tap("menuMe");
        phone.tap("deviceAuthLay");
        phone.type("editText", code);
        phone.tap("接收");
        assertEquals("请先同意授权协议", ShadowToast.getTextOfLatestToast());
        phone.tap("agreeView1");
        phone.tap("接收");
        phone.settle(1500);
        assertEquals("授权成功", ShadowToast.getTextOfLatestToast());
        phone.tap("menuDevice");
        assertTrue(text(phone, "deviceName").contains("云手机"));
    }

    @Test
    public void agreementAndHelpPages() throws Exception {
        Accounts.loggedIn();
        Accounts.redeemDevice("DEV-0001");
        Phone phone = home();
        detail(phone);
        phone.tap("授权管理");
        phone.tap("《授权协议》");
        assertTrue(phone.top() instanceof DeviceAuthAgreementActivity);
        phone.find("设备授权协议");
        phone.tap("确定");
        phone.tap("head_right_image");
        assertTrue(phone.top() instanceof DeviceAuthHelpActivity);
        phone.tap("关闭");
        assertTrue(phone.top() instanceof GoAuthDeviceActivity);
        phone.back();
        phone.back();
        phone.tap("menuMe");
        phone.tap("deviceTransferLay");
        phone.tap("《转移协议》");
        assertTrue(phone.top() instanceof DeviceTransferAgreementActivity);
        phone.find("设备转移协议");
        phone.tap("确定");
        assertTrue(phone.top() instanceof DeviceTransferActivity);
    }
}
