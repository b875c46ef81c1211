package com.pelvevik.autorun;

import static com.pelvevik.autorun.BackupJobsTest.detail;
import static com.pelvevik.autorun.BackupJobsTest.home;
import static com.pelvevik.autorun.BackupJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvevik.autorun.host.Accounts;
import com.pelvevik.autorun.host.AppTestRunner;
import com.pelvevik.autorun.host.Phone;
import com.pelvevik.autorun.network.ApiClient;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Redeeming device codes (one or a batch) and a device-time code. */
@RunWith(AppTestRunner.class)
public class RedeemJobsTest {

    @Test
    public void redeemBatchWithABadCodeThenAllGoodCodes() throws Exception {
        Accounts.loggedIn();
        Phone phone = home();
        phone.tap("menuMe");
        phone.tap("exchange");
        phone.type("codeEditText", "DEV-0002\nDEV-9999");
        assertEquals("共2条", text(phone, "numView"));
        phone.tap("激活");
        phone.settle(800);
        assertTrue(text(phone, "messageView").contains("DEV-9999"));
        phone.tap("button");
        phone.type("codeEditText", "DEV-0003\nDEV-0001");
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            phone.tap("激活");
            phone.settle(800);
        } finally {
            System.setErr(stderr);
        }
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof MainActivity);
        assertEquals(3, new JSONObject(ApiClient.getMyDeviceList()).getJSONArray("data").length());
        assertFalse(err.toString(), err.toString().contains("NullPointerException")); // an all-good answer is read as the app expects it
    }

    @Test
    public void redeemDeviceTimeCode() throws Exception {
        Accounts.loggedIn();
        Accounts.redeemDevice("DEV-0001");
        Phone phone = home();
        detail(phone);
        phone.tap("激活码续时");
        phone.type("codeEditText", "TIME-0002");
        phone.tap("激活");
        phone.settle(1000);
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof DeviceDetailActivity);
        assertTrue(text(phone, "remainTimeView1").startsWith("9天23小时"));
    }
}
