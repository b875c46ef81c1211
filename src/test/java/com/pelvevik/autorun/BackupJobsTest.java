package com.pelvevik.autorun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;
import com.pelvevik.autorun.host.Accounts;
import com.pelvevik.autorun.host.AppTestRunner;
import com.pelvevik.autorun.host.Phone;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.PrefUtils;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Device backups: create on a picked device, rename, delete; restore a shared backup; re-create; restore records. */
@RunWith(AppTestRunner.class)
public class BackupJobsTest {

    /** The app started from its launcher on the main screen (agreed; today's notice and expiry reminder seen). */
    static Phone home() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PrefUtils.putBoolean(ctx, "agree_user_agreenment", true);
        PrefUtils.putInt(ctx, "public_notice_show_day", Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date())));
        PrefUtils.putBoolean(ctx, "need_show_outofdate_dialog_today", false);
        PrefUtils.putLong(ctx, "upate_need_show_outofdate_dialog_toady", System.currentTimeMillis());
        Phone phone = new Phone();
        phone.launch();
        for (int i = 0; i < 100 && !(phone.top() instanceof MainActivity); i++) {
            phone.settle(100);
            if (ApiConfig.hasActiveTerm()) { // logged in: the rest of the splash need not be waited for
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            }
        }
        phone.settle(500);
        return phone;
    }

    /** Lets s seconds of the app's timers pass, then the answers arrive. */
    static void later(Phone phone, int s) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
        phone.settle(800);
    }

    static boolean shown(Phone phone, String word) {
        try {
            return phone.find(word) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    static String text(Phone phone, String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    @Test
    public void createOnPickedDeviceRenameAndDelete() throws Exception {
        Accounts.loggedIn();
        Accounts.redeemDevice("DEV-0001");
        String name = DeviceInfo.fromJson("test", new JSONObject(ApiClient.getMyDeviceList()).getJSONArray("data").getJSONObject(0)).name;
        Phone phone = home();
        phone.tap("menuMe");
        phone.tap("myBackUpLay");
        phone.settle(1000);
        phone.tap("ll_add_backup");
        phone.settle(1000);
        phone.tap("head_button"); // nothing picked yet
        assertEquals("请选择设备", ShadowToast.getTextOfLatestToast());
        phone.tap("deviceName");
        phone.tap("head_button");
        phone.type(name, "周末备份"); // the backup name starts as the device name
        phone.tap("确定");
        phone.settle(1000);
        phone.tap("确定"); // "backup started"
        assertEquals("周末备份", text(phone, "tv_name"));
        assertEquals("创建中", text(phone, "tv_backup_create_state"));

        phone.settle(3000); // created on the server; the screen asks again after 30 s
        later(phone, 30);
        phone.tap("tv_edit");
        phone.type("周末备份", "新系统");
        phone.tap("确定");
        phone.settle(1000);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("新系统", text(phone, "tv_name"));

        phone.tap("tv_delete");
        phone.tap("确定");
        phone.settle(800);
        later(phone, 10); // the screen waits 10 s before it tells
        assertEquals("删除备份成功", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(phone, "tv_name"));
    }

    /** The device's detail screen from the devices tab (its renewal reminder, if any, closed). */
    static void detail(Phone phone) throws Exception {
        phone.tap("deviceDetail");
        phone.settle(1000);
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            phone.back();
        }
    }

    @Test
    public void restoreSharedBackupThenBackupFailsWhileRestoringAndIsRecreated() throws Exception {
        Accounts.loggedIn();
        Accounts.redeemDevice("DEV-0001");
        Phone phone = home();
        detail(phone);
        phone.tap("备份系统");
        phone.settle(1000);
        phone.tap("共享备份");
        assertEquals("纯净系统", text(phone, "tv_name"));
        phone.tap("tv_use");
        phone.tap("确定");
        phone.settle(800);
        assertEquals("已开始恢复", ShadowToast.getTextOfLatestToast());

        phone.tap("个人备份");
        phone.tap("新建备份");
        phone.tap("确定"); // the device's name
        phone.settle(800);
        phone.tap("确定");
        phone.settle(800);
        assertEquals("创建失败", text(phone, "tv_backup_create_state"));
        phone.settle(2500); // the restore ends
        phone.tap("tv_recreate");
        phone.settle(1000);
        assertEquals("已重新创建备份", ShadowToast.getTextOfLatestToast());
        assertEquals("创建中", text(phone, "tv_backup_create_state"));
    }

    @Test
    public void restoreRecordsByState() throws Exception {
        Accounts.loggedIn();
        String id = Accounts.redeemDevice("DEV-0001").getString("data");
        ApiClient.backupDevice("restore_img", "{\"task_id\":\"S1\",\"tid\":\"" + id + "\"}");
        long restored = System.currentTimeMillis();
        Phone phone = home();
        phone.tap("menuMe");
        phone.tap("myBackUpLay");
        phone.settle(800);
        phone.tap("恢复记录");
        phone.settle(800);
        assertEquals("纯净系统", text(phone, "tv_name"));
        phone.settle(Math.max(0, restored + 3200 - System.currentTimeMillis())); // the restore ends
        phone.tap("恢复失败");
        phone.settle(800);
        assertFalse(shown(phone, "tv_name"));
        phone.tap("恢复成功");
        phone.settle(800);
        assertEquals("纯净系统", text(phone, "tv_name"));
        assertEquals("恢复成功", text(phone, "tv_backup_create_state"));
    }
}
