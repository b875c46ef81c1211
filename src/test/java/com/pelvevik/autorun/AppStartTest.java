package com.pelvevik.autorun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;
import com.pelvevik.autorun.host.Accounts;
import com.pelvevik.autorun.host.AppTestRunner;
import com.pelvevik.autorun.host.Phone;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.PrefUtils;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The app started from its launcher logs the saved user in and shows the main screen with the user's devices. */
@RunWith(AppTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherLogsTheSavedUserInAndShowsTheirDevices() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Accounts.loggedIn();
        Accounts.redeemDevice("DEV-0001");
        String name = DeviceInfo.fromJson("test", new JSONObject(ApiClient.getMyDeviceList()).getJSONArray("data").getJSONObject(0)).name;
        PrefUtils.putBoolean(ctx, "agree_user_agreenment", true);
        MainActivity.shouldShowNoticeToday(ctx); // today's notice counts as seen
        ApiConfig.resetSession(ctx, true); // a new start: only the saved account is left

        Phone phone = new Phone();
        phone.launch();
        phone.settle(3000);

        assertEquals(MainActivity.class, phone.top().getClass());
        assertTrue(((TextView) phone.find("deviceName")).getText().toString().contains(name));
    }
}
