package com.pelvevik.autorun;

import static com.pelvevik.autorun.BackupJobsTest.home;
import static com.pelvevik.autorun.BackupJobsTest.shown;
import static com.pelvevik.autorun.BackupJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.standin.StandInServer;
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
import org.robolectric.shadows.ShadowToast;

/** Moving devices to another phone number, and the transfer records. */
@RunWith(AppTestRunner.class)
public class TransferJobsTest {

    @Test
    public void transferDeviceToAnotherNumber() throws Exception {
        String other = Accounts.newPhone(), me = Accounts.newPhone();
        Accounts.register(other, "pass1234");
        Accounts.register(me, "pass1234");
        Accounts.redeemDevice("DEV-0001");
        Phone phone = home();
        phone.tap("menuMe");
        phone.tap("deviceTransferLay");
        phone.settle(800);
        assertEquals(me, text(phone, "myAccount"));
        phone.tap("deviceName");
        assertEquals("已选1台", text(phone, "selectNum"));
        phone.type("numberInput", other);
        phone.tap("sendCode"); // the code goes to my own number
        phone.settle(800);
        phone.type("codeInput", StandInServer.smsCode(me));
        phone.tap("确认转移");
        assertEquals("请先同意转移协议", ShadowToast.getTextOfLatestToast());
        phone.tap("agreeView");
        phone.settle(600); // the button takes one tap in 500 ms
        phone.tap("确认转移");
        phone.settle(1000);
        assertEquals("转移成功", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof MainActivity);
        assertEquals(0, new JSONObject(ApiClient.getMyDeviceList()).getJSONArray("data").length());
    }

    @Test
    public void transferRecordsOutAndIn() throws Exception {
        String other = Accounts.newPhone(), me = Accounts.newPhone();
        Accounts.register(other, "pass1234");
        Accounts.register(me, "pass1234");
        String id = Accounts.redeemDevice("DEV-0001").getString("data");
        // A transfer made before, with the request DeviceTransferActivity sends.
        Map<String, String> p = new HashMap<>();
        p.put("token", ApiConfig.getCurrentTermToken());
        p.put("_ts", String.valueOf(System.currentTimeMillis()));
        p.put("vkey", new JSONObject(ApiClient.getVerifyCode(me)).getJSONObject("data").getString("vkey"));
        p.put("vcode", StandInServer.smsCode(me));
        p.put("uname", other);
        p.put("tlist", "[\"" + id + "\"]");
        p.put("_sign", NetUtil.signParams(p, ApiConfig.SIGN_KEY, "#"));
        assertEquals("200", new JSONObject(ApiClient.postForm(ApiConfig.buildApiUrl(ApiConfig.PATH_USER_TRANSFER_TERM), p)).getString("code"));

        Phone phone = home();
        phone.tap("menuMe");
        phone.tap("deviceTransferLay");
        phone.settle(800);
        phone.tap("转移记录");
        phone.settle(800);
        assertTrue(text(phone, "menu1Text").contains("转出"));
        assertTrue(text(phone, "idView").contains(id));
        assertEquals(other, text(phone, "account"));
        phone.tap("转入记录");
        phone.settle(800);
        assertFalse(shown(phone, id));
    }
}
