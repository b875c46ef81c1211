package com.pelvevik.autorun;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.pelvevik.autorun.host.Accounts;
import com.pelvevik.autorun.host.Phone;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.PrefUtils;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Shared steps of the device-area tests: a started app with the logged-in user's devices, popups, raw requests. */
public final class DeviceKit {

    /** A new user with a redeemed device; the app started from its launcher onto the devices tab. Returns the device id. */
    public static String startWithDevice(Phone phone, String code) throws Exception {
        Accounts.loggedIn();
        String id = Accounts.redeemDevice(code).getString("data");
        launch(phone);
        await(phone, "deviceName");
        return id;
    }

    /** Waits up to 5 s for the view with this id name or text (a list still loading). */
    public static void await(Phone phone, String word) throws Exception {
        for (int i = 0; i < 20 && in(phone.window(), word) == null; i++) phone.settle(250);
    }

    /** Starts the app for the saved user (agreement accepted, today's public notice and the help before the player already seen). */
    public static void launch(Phone phone) throws Exception {
        PrefUtils.putBoolean(RuntimeEnvironment.getApplication(), "agree_user_agreenment", true);
        DeviceDetailActivity.setHelpNeeded(RuntimeEnvironment.getApplication(), false);
        PrefUtils.putInt(RuntimeEnvironment.getApplication(), "public_notice_show_day",
                Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date())));
        phone.launch();
        phone.settle(2500);
    }

    /** A signed request of the main API with the given user token, as another phone would send it. */
    public static JSONObject api(String path, String token, String... kv) throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("_ts", String.valueOf(System.currentTimeMillis()));
        for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
        return new JSONObject(ApiClient.getSignedRequest(ApiConfig.buildApiUrl("api/" + path + ".php"), map));
    }

    /** Taps the view with this text in the popup window shown last. */
    public static void pop(Phone phone, String text) throws Exception {
        in(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), text).performClick();
        phone.settle(200);
    }

    /** The view under v whose id name or text is the given word. */
    public static View in(View v, String text) {
        if (v.getId() > 0 && text.equals(v.getResources().getResourceEntryName(v.getId()))
                || v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = in(((ViewGroup) v).getChildAt(i), text);
            if (r != null) return r;
        }
        return null;
    }

    /** Lets seconds of clock time pass on the main looper (delayed ticks and polls fire), then follows the app. */
    public static void pass(Phone phone, int seconds) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        phone.settle(300);
    }

    /** A finger drag down the view from y0 to y1. */
    public static void drag(Phone phone, View v, int y0, int y1) throws Exception {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y0, 0));
        for (int y = y0 + 50; y <= y1; y += 50) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y1, 0));
        phone.settle(500);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static String text(Phone phone, String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }
}
