package com.pelvevik.autorun;

import static com.pelvevik.autorun.DeviceKit.api;
import static com.pelvevik.autorun.DeviceKit.pop;
import static com.pelvevik.autorun.DeviceKit.text;
import static com.pelvevik.autorun.DeviceKit.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListView;
import com.pelvevik.app.PlayerActivity;
import com.pelvevik.autorun.host.Accounts;
import com.pelvevik.autorun.host.AppTestRunner;
import com.pelvevik.autorun.host.Phone;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The my-devices tab and the device lists, groups and batch actions it leads to. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class DeviceJobsTest {

    @Test
    public void devicesTabShowsWhatTheServerSentInCardGridAndListModes() throws Exception {
        Phone phone = new Phone();
        String id = DeviceKit.startWithDevice(phone, "DEV-0001");
        JSONObject sent = new JSONObject(ApiClient.getMyDeviceList()).getJSONArray("data").getJSONObject(0);
        assertEquals("设备名：" + sent.getString("name"), text(phone, "deviceName"));
        assertTrue(text(phone, "remainTimeView").startsWith("2天23小时"));
        assertTrue(((ViewPager) phone.find("selfScrollViewPager")).getAdapter().getCount() > 0);

        phone.tap("menu3");
        pop(phone, "宫格模式");
        phone.tap("menu2");
        pop(phone, "三列");
        assertEquals("三列显示", text(phone, "menu2Text"));
        assertEquals("设备名：" + sent.getString("name"), text(phone, "deviceName"));

        phone.tap("menu3");
        pop(phone, "列表模式");
        assertEquals("1/1", text(phone, "groupNum"));
        phone.tap("未分组");
        assertEquals(sent.getString("name") + "[" + id + "]", text(phone, "deviceName"));
        phone.type("numberInput", id);
        phone.tap("search");
        phone.settle(500);
        assertEquals(DeviceDetailActivity.class, phone.top().getClass());
    }

    @Test
    public void anExpiringOfflineDeviceRaisesTheExpiryAlertLeadingToTheExpiringList() throws Exception {
        Accounts.loggedIn();
        String id = Accounts.redeemDevice("DEV-0001").getString("data");
        ApiClient.controlDevice("close_term", id, null);
        Phone phone = new Phone();
        DeviceKit.launch(phone);
        assertEquals("设备即将到期，请及时续费", text(phone, "dlg_msg"));
        phone.tap("remind_again");
        phone.tap("dlg_confirm");
        phone.settle(1500);
        assertEquals(MyDeviceActivity.class, phone.top().getClass());
        assertTrue(phone.find("menu2Text").isSelected());
        assertEquals("编号：" + id, text(phone, "idView"));
    }

    @Test
    public void connectWaitsInTheQueueWhileAnotherUserPlaysThenOpensThePlayer() throws Exception {
        String phoneB = Accounts.newPhone();
        UserInfo b = Accounts.register(phoneB, "pass1234");
        Accounts.loggedIn();
        String owner = ApiConfig.getCurrentTermToken();
        String id = Accounts.redeemDevice("DEV-0001").getString("data");
        api("term_auth_oper", owner, "act", "user_auth", "data", "{\"tid\":\"" + id + "\",\"utime\":2,\"uname\":\"" + phoneB + "\"}");
        api("user_control_term", owner, "act", "start", "pid", id);
        ApiConfig.saveUserSession(b, phoneB, "pass1234");
        UserInfo.saveCredentials(RuntimeEnvironment.getApplication(), phoneB, "pass1234");
        Phone phone = new Phone();
        DeviceKit.launch(phone);
        DeviceKit.await(phone, "deviceName");
        phone.tap("deviceName");
        phone.tap("dlg_confirm");
        phone.tap("确定");
        phone.settle(1000);
        assertTrue(text(phone, "dlg_msg").contains("1名"));
        api("user_control_term", owner, "act", "over", "pid", id);
        DeviceKit.pass(phone, 5);
        assertEquals(PlayerActivity.class, phone.top().getClass());
    }

    @Test
    public void batchRebootAndAutoStartAppsApplyToTheListedDevices() throws Exception {
        Phone phone = new Phone();
        String id = DeviceKit.startWithDevice(phone, "DEV-0001");
        phone.tap("batchOperateLay");
        pop(phone, "function1");
        phone.tap("确定");
        phone.settle(1000);
        assertEquals("批量操作成功", toast());
        assertEquals(4, new JSONObject(ApiClient.getDeviceDetail(id, "0")).getJSONObject("data").getInt("state"));

        phone.tap("batchOperateLay");
        pop(phone, "function3");
        phone.type("codeEditText", "com.example.a\ncom.example.b");
        assertEquals("共2条", text(phone, "numView"));
        phone.tap("jihuo");
        phone.settle(1000);
        assertEquals("保存成功", toast());
        assertEquals(MainActivity.class, phone.top().getClass());
    }

    /** A user with one device files it under a new group 工作组 and stays on the group management screen. */
    private static Phone managedGroupOfTheDevice() throws Exception {
        Phone phone = new Phone();
        DeviceKit.startWithDevice(phone, "DEV-0001");
        phone.tap("menu3");
        pop(phone, "列表模式");
        phone.tap("分组管理");
        phone.settle(500);
        phone.tap("+ 新建分组");
        phone.type("groupNameEdit", "工作组");
        phone.tap("selectAll");
        phone.tap("head_button");
        phone.settle(1000);
        return phone;
    }

    @Test
    public void groupManagementFilesTheTickedDevicesUnderANewGroupThenRenamesIt() throws Exception {
        Phone phone = managedGroupOfTheDevice();
        assertEquals(DeviceGroupManageActivity.class, phone.top().getClass());
        phone.find("工作组");
        phone.tap("edit"); // the ungrouped devices' row opens no 编辑/删除
        phone.settle(500);
        assertTrue(phone.visible("goEdit").isEmpty() && phone.visible("delete").isEmpty());
        phone.tap("edit#2");
        phone.settle(500);
        phone.tap("goEdit");
        phone.type("groupNameEdit", "游戏组");
        phone.tap("head_button");
        phone.settle(1000);
        assertEquals("游戏组", text(phone, "groupName#2"));
        phone.tap("head_button");
        phone.settle(1500);
        phone.tap("游戏组");
        assertEquals("1/1", ((android.widget.TextView) ((android.view.View) phone.find("游戏组").getParent()).findViewById(R.id.groupNum)).getText().toString());
    }

    @Test
    public void theGroupEditScreenKeepsTheGroupsWhenRecreated() throws Exception {
        Phone phone = managedGroupOfTheDevice();
        phone.tap("edit#2");
        phone.settle(500);
        phone.tap("goEdit");
        phone.recreate(); // as on a rotation
        phone.tap("head_button");
        phone.settle(1000);
        assertEquals("保存成功", toast());
    }

    @Test
    public void aDeletedGroupsDevicesGoBackToTheUngroupedOnesWhenSaved() throws Exception {
        Phone phone = managedGroupOfTheDevice();
        phone.tap("edit#2");
        phone.settle(500);
        phone.tap("delete");
        phone.tap("确定");
        assertTrue(phone.visible("工作组").isEmpty());
        phone.tap("head_button");
        phone.settle(1500);
        assertEquals("保存成功", toast());
        assertTrue(phone.visible("工作组").isEmpty());
        assertEquals("1/1", text(phone, "groupNum"));
    }

    @Test
    public void myDevicesListLoadsTheNextPageAtItsEnd() throws Exception {
        Accounts.loggedIn();
        JSONObject order = api("get_order_batch", ApiConfig.getCurrentTermToken(), "package", "11", "tnum", "11", "dev_type", "1");
        com.pelvevik.autorun.util.NetUtil.httpPost("http://api.example/standin/pay?order_id=" + order.getString("data"), new java.util.HashMap<String, String>());
        Phone phone = new Phone();
        DeviceKit.launch(phone);
        phone.tap("menuMe");
        phone.tap("look_history_device");
        phone.settle(1500);
        ListView list = (ListView) phone.find("listView");
        assertEquals(10, list.getAdapter().getCount() - 2);
        for (int i = 0; i < 4; i++) list.scrollListBy(list.getHeight());
        phone.tap("pull_to_load_text");
        phone.settle(1500);
        assertEquals(11, list.getAdapter().getCount() - 2);
    }

    @Test
    public void historyListsTheRecycledDevices() throws Exception {
        Accounts.loggedIn();
        String id = Accounts.redeemDevice("DEV-0001").getString("data");
        api("destroy_device", ApiConfig.getCurrentTermToken(), "tid", id);
        Phone phone = new Phone();
        DeviceKit.launch(phone);
        MyHistoryDeviceActivity.start(phone.top());
        phone.settle(1500);
        assertTrue(text(phone, "idView").contains(id));
    }

    @Test
    public void tryPlayCardOpensThePlayerOnAFreeDevice() throws Exception {
        Accounts.loggedIn();
        com.pelvevik.autorun.network.SettingsPrefs.setTryPlayShown(RuntimeEnvironment.getApplication(), true);
        Phone phone = new Phone();
        DeviceKit.launch(phone);
        phone.tap("试玩设备");
        phone.tap("确定");
        phone.settle(2000);
        assertEquals(PlayerActivity.class, phone.top().getClass());
    }
}
