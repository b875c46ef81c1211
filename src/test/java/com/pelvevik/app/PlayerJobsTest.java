package com.pelvevik.app;

import static com.pelvevik.autorun.DeviceKit.api;
import static com.pelvevik.autorun.DeviceKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import com.pelvevik.autorun.DeviceDetailActivity;
import com.pelvevik.autorun.DeviceKit;
import com.pelvevik.autorun.MainActivity;
import com.pelvevik.autorun.MyDeviceAttributeListActivity;
import com.pelvevik.autorun.OperateHelpActivity;
import com.pelvevik.autorun.host.Accounts;
import com.pelvevik.autorun.host.AppTestRunner;
import com.pelvevik.autorun.host.Phone;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.network.SettingsPrefs;
import com.pelvevik.lgplayer.LGPlayer;
import app.motion.ControlView;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The remote-control player: its menus, keys, quality, line switch, clipboard and the ways out of it. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class PlayerJobsTest {

    /** Connects to the user's first device from the devices tab (play and not-on-Wi-Fi confirmations). */
    private static void connect(Phone phone) throws Exception {
        DeviceKit.await(phone, "deviceName");
        phone.tap("deviceName");
        phone.tap("dlg_confirm");
        phone.tap("确定");
        phone.settle(1000);
        assertEquals(PlayerActivity.class, phone.top().getClass());
    }

    private static LGPlayer stream(View v) {
        if (v instanceof LGPlayer) return (LGPlayer) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            LGPlayer p = stream(((ViewGroup) v).getChildAt(i));
            if (p != null) return p;
        }
        return null;
    }

    /** What the native stream library reports when the picture starts (it calls LGPlayer.postEvent). */
    private static void streamStarts(Phone phone) throws Exception {
        streamReports(phone, stream(phone.top().getWindow().getDecorView()), 2);
    }

    /** What the native stream library reports for a player's stream: 2 started, 3 stopped. */
    private static void streamReports(Phone phone, LGPlayer player, int state) throws Exception {
        Method post = LGPlayer.class.getDeclaredMethod("postEvent", Object.class, int.class, int.class, int.class);
        post.setAccessible(true);
        post.invoke(null, new WeakReference<>(player), LGPlayer.LG_PLAY_STATE, state, 0);
        phone.settle(500);
    }

    @Test
    public void menusKeysAndQualityWorkOnThePlayer() throws Exception {
        Phone phone = new Phone();
        DeviceKit.startWithDevice(phone, "DEV-0003");
        connect(phone);
        phone.tap("qualityLay");
        DeviceKit.pop(phone, "高清");
        assertEquals("高清", text(phone, "qualityText"));
        assertEquals(1, SettingsPrefs.getVideoQuality(RuntimeEnvironment.getApplication()));
        assertTrue(phone.top().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        phone.tap("moreView");
        phone.find("clipBoardView");
        phone.tap("controlModeView2");
        assertEquals(View.GONE, phone.top().findViewById(com.pelvevik.autorun.R.id.functionContentLay).getVisibility());
        phone.back();
        assertEquals(MainActivity.class, phone.top().getClass());
    }

    @Test
    public void leavingThePlayerForAnotherScreenFreesTheDeviceForOthers() throws Exception {
        String me = Accounts.newPhone();
        UserInfo user = Accounts.register(me, "pass1234");
        Accounts.loggedIn();
        String owner = ApiConfig.getCurrentTermToken();
        String id = Accounts.redeemDevice("DEV-0003").getString("data");
        api("term_auth_oper", owner, "act", "user_auth", "data", "{\"tid\":\"" + id + "\",\"utime\":2,\"uname\":\"" + me + "\"}");
        ApiConfig.saveUserSession(user, me, "pass1234");
        UserInfo.saveCredentials(RuntimeEnvironment.getApplication(), me, "pass1234");
        Phone phone = new Phone();
        DeviceKit.launch(phone);
        connect(phone);
        streamStarts(phone);
        assertEquals("2023", api("get_equip_connect_info", owner, "id", id).getString("code"));
        phone.tap("moreView");
        phone.tap("deviceAttributeView");
        phone.settle(1000);
        assertEquals(MyDeviceAttributeListActivity.class, phone.top().getClass());
        assertEquals("200", api("get_equip_connect_info", owner, "id", id).getString("code"));
        phone.back();
        assertEquals(MainActivity.class, phone.top().getClass());
    }

    @Test
    public void exitDialogEndsAStartedSession() throws Exception {
        Phone phone = new Phone();
        DeviceKit.startWithDevice(phone, "DEV-0003");
        connect(phone);
        streamStarts(phone);
        phone.back();
        assertEquals("确定退出控制吗？", text(phone, "dlg_msg"));
        phone.tap("dlg_confirm");
        assertEquals(MainActivity.class, phone.top().getClass());
    }

    @Test
    public void serverLineSwitchRestartsThePlayOnTheChosenLine() throws Exception {
        Phone phone = new Phone();
        DeviceKit.startWithDevice(phone, "DEV-0003");
        connect(phone);
        streamStarts(phone);
        LGPlayer before = stream(phone.top().getWindow().getDecorView());
        phone.tap("serverLineView");
        phone.settle(500);
        phone.tap("线路1");
        assertNotSame(before, stream(phone.top().getWindow().getDecorView()));
        DeviceInfo device = (DeviceInfo) phone.top().getIntent().getSerializableExtra("device_info");
        assertEquals("127.0.0.1", ApiConfig.speedTestResult.getGroup(device.group).getPreferred().host);
        streamStarts(phone);
        streamReports(phone, before, 3); // the old line's stream ends
        DeviceKit.pass(phone, 2);
        assertEquals(PlayerActivity.class, phone.top().getClass());
    }

    @Test
    public void clipboardKeepsLocalTextsAndClosesOnAChoice() throws Exception {
        Phone phone = new Phone();
        DeviceKit.startWithDevice(phone, "DEV-0003");
        connect(phone);
        phone.tap("moreView");
        phone.tap("clipBoardView");
        ((EditText) phone.find("editText")).setText("账号abc");
        phone.tap("clip");
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        phone.tap("moreView");
        phone.tap("clipBoardView");
        assertEquals("账号abc", text(phone, "editText"));
    }

    @Test
    public void helpCountdownOpensThePlayerAndHandsItsResultBack() throws Exception {
        Phone phone = new Phone();
        DeviceKit.startWithDevice(phone, "DEV-0003");
        DeviceDetailActivity.setHelpNeeded(RuntimeEnvironment.getApplication(), true); // as on a fresh install
        phone.tap("deviceName");
        phone.tap("dlg_confirm");
        phone.tap("确定");
        phone.settle(1000);
        assertEquals(OperateHelpActivity.class, phone.top().getClass());
        DeviceKit.pass(phone, 61);
        assertEquals(PlayerActivity.class, phone.top().getClass());
        assertFalse(DeviceDetailActivity.isHelpNeeded(RuntimeEnvironment.getApplication()));
        phone.back();
        assertEquals(MainActivity.class, phone.top().getClass());
    }

    @Test
    public void touchesReachTheDeviceTurnedToItsCoordinatesInPortrait() throws Exception {
        final List<String> sent = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LGPlayer player = new LGPlayer(activity) {
            @Override
            public int mouseKey(boolean down, int which, float x, float y, float w, float h) {
                sent.add("key " + down + " " + x + "," + y + " in " + w + "x" + h);
                return 0;
            }

            @Override
            public int pointsEvent(int action, int n, int[] x, int[] y, float w, float h) {
                sent.add("points " + action + " " + x[0] + "," + y[0] + " in " + w + "x" + h);
                return 0;
            }
        };
        ControlView view = new ControlView(activity, player);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        view.setLandscape(false);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        view.setLandscape(true);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 300, 0));
        view.setMultiTouchSupported(DeviceInfo.isMultiTouchSupported("1"));
        view.setLandscape(false);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        assertEquals(Arrays.asList("key true 300.0,980.0 in 1920.0x1080.0", "key false 100.0,300.0 in 1080.0x1920.0",
                "points 0 300,980 in 1920.0x1080.0"), sent);
    }

    @Test
    public void floatBallStaysOnTheRightEdgeWhenThePhoneTurns() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FloatWindow window = new FloatWindow(activity);
        window.showFloatWindow();
        RuntimeEnvironment.setQualifiers("+land");
        window.onScreenChanged();
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        View ball = null;
        for (View v : wm.getViews()) if (v instanceof ImageView) ball = v;
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, ((WindowManager.LayoutParams) ball.getLayoutParams()).x);
    }
}
