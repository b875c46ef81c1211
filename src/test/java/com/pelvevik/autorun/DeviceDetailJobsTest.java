package com.pelvevik.autorun;

import static com.pelvevik.autorun.DeviceKit.api;
import static com.pelvevik.autorun.DeviceKit.text;
import static com.pelvevik.autorun.DeviceKit.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import com.pelvevik.autorun.host.Accounts;
import com.pelvevik.autorun.host.AppTestRunner;
import com.pelvevik.autorun.host.Phone;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.PrefUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The device detail page and the actions of its function grids. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class DeviceDetailJobsTest {

    private static JSONObject detail(String id) throws Exception {
        return new JSONObject(ApiClient.getDeviceDetail(id, "0")).getJSONObject("data");
    }

    /** The user's device detail, reached from the card's detail link. */
    private static String openDetail(Phone phone, String code) throws Exception {
        String id = DeviceKit.startWithDevice(phone, code);
        phone.tap("deviceDetail");
        phone.settle(1000);
        assertEquals(DeviceDetailActivity.class, phone.top().getClass());
        return id;
    }

    @Test
    public void detailShowsTheDeviceAndPullingDownReloadsIt() throws Exception {
        Phone phone = new Phone();
        String id = openDetail(phone, "DEV-0001");
        phone.find(RuntimeEnvironment.getApplication().getString(R.string.atime_not_enough));
        phone.tap("取消");
        assertEquals(detail(id).getString("name"), text(phone, "deviceName"));
        assertEquals("标准型", text(phone, "deviceType"));
        assertTrue(text(phone, "remainTimeView1").startsWith("2天23小时"));
        phone.find("重启设备");
        phone.find("自助换机");

        api("save_device_name", ApiConfig.getCurrentTermToken(), "pid", id, "name", "挂机一号");
        DeviceKit.drag(phone, phone.find("pull_refresh_view"), 50, 900);
        assertEquals("挂机一号", text(phone, "deviceName"));
    }

    @Test
    public void renameSavesTheNewName() throws Exception {
        Phone phone = new Phone();
        String id = openDetail(phone, "DEV-0003");
        phone.tap("head_button");
        ((EditText) DeviceKit.in(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "editName")).setText("工作机");
        DeviceKit.pop(phone, "save");
        phone.settle(1000);
        assertEquals("保存成功", toast());
        assertEquals("工作机", text(phone, "deviceName"));
        assertEquals("工作机", detail(id).getString("name"));
    }

    @Test
    public void rebootRestartsTheDeviceOnceUntilItIsBack() throws Exception {
        Phone phone = new Phone();
        String id = openDetail(phone, "DEV-0003");
        phone.tap("重启设备");
        phone.tap("确定");
        phone.settle(1000);
        assertEquals("重启成功", toast());
        assertEquals(4, detail(id).getInt("state"));
        phone.tap("重启设备");
        assertEquals("设备正在重启", toast());
    }

    @Test
    public void swapReplacesTheDeviceWithANewOne() throws Exception {
        Phone phone = new Phone();
        String id = openDetail(phone, "DEV-0003");
        phone.tap("自助换机");
        phone.tap("确定");
        phone.settle(1000);
        assertEquals("换机成功", toast());
        assertEquals(MainActivity.class, phone.top().getClass());
        JSONArray mine = new JSONObject(ApiClient.getMyDeviceList()).getJSONArray("data");
        assertEquals(1, mine.length());
        assertNotEquals(id, mine.getJSONObject(0).getString("id"));
    }

    @Test
    public void recycleGivesUpAnExpiredDevice() throws Exception {
        PrefUtils.putBoolean(RuntimeEnvironment.getApplication(), "need_show_outofdate_dialog_today", false);
        PrefUtils.putLong(RuntimeEnvironment.getApplication(), "upate_need_show_outofdate_dialog_toady", System.currentTimeMillis());
        Phone phone = new Phone();
        openDetail(phone, "DEV-0000");
        phone.tap("回收设备");
        phone.tap("确定");
        phone.settle(1000);
        assertEquals("回收设备成功", toast());
        assertEquals(0, new JSONObject(ApiClient.getMyDeviceList()).getJSONArray("data").length());
    }

    @Test
    public void firmwareUpgradeStartsOnTheChosenVersion() throws Exception {
        Phone phone = new Phone();
        String id = openDetail(phone, "DEV-0003");
        phone.tap("系统版本");
        phone.settle(1000);
        assertEquals(RemoteSystemVersionActivity.class, phone.top().getClass());
        phone.tap("tvUpdate");
        phone.tap("dlg_confirm");
        phone.settle(1000);
        assertEquals("已开始升级", toast());
        assertEquals(DeviceDetailActivity.class, phone.top().getClass());
        assertEquals("9.0", new JSONObject(ApiClient.getDeviceFirmware("list", id, null)).getJSONObject("data").getJSONObject("cur").getString("ver"));
    }

    @Test
    public void attributesAreAddedAppliedAndRenamedOnTheServer() throws Exception {
        Phone phone = new Phone();
        openDetail(phone, "DEV-0003");
        phone.tap("一键新增设备属性");
        phone.settle(1000);
        assertEquals(MyDeviceAttributeListActivity.class, phone.top().getClass());
        phone.tap("head_button");
        phone.settle(1000);
        assertEquals("属性1", text(phone, "nameView"));
        phone.tap("applyView");
        phone.settle(1000);
        assertEquals("应用中", text(phone, "applyView"));
        phone.tap("editNameView");
        phone.settle(0);
        ((EditText) DeviceKit.in(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "属性1")).setText("游戏机");
        phone.tap("确定");
        phone.settle(1000);
        assertEquals("游戏机", text(phone, "nameView"));
        phone.back();
        phone.tap("一键新增设备属性");
        phone.settle(1000);
        assertEquals("游戏机", text(phone, "nameView"));
        assertEquals("应用中", text(phone, "applyView"));
    }

    /** After the first-use overlay is touched away, a swipe shows the next device (off while it loads) and a swipe back the one before. */
    @Test
    public void swipeGoesAcrossTheDevicesAndBack() throws Exception {
        Phone phone = new Phone();
        Accounts.loggedIn();
        Accounts.redeemDevice("DEV-0001");
        Accounts.redeemDevice("DEV-0003");
        DeviceKit.launch(phone);
        DeviceKit.await(phone, "deviceDetail");
        phone.tap("deviceDetail");
        phone.settle(1000);
        phone.tap("取消");
        String first = text(phone, "deviceName");
        phone.tap("gestureSwitchDeviceHelp");
        phone.swipe("swipeLayout", true);
        phone.settle(1000);
        assertEquals("高配型", text(phone, "deviceType"));
        phone.swipe("swipeLayout", true);
        assertEquals("右边没有设备了", toast());
        phone.swipe("swipeLayout", false);
        phone.settle(1000);
        assertEquals(first, text(phone, "deviceName"));
    }
}
