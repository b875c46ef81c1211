package com.pelvevik.autorun;

import android.content.Context;
import android.widget.TextView;
import com.pelvevik.autorun.host.Accounts;
import com.pelvevik.autorun.host.Phone;
import com.pelvevik.autorun.util.PrefUtils;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Steps the purchase tests share: a new user at the main screen, the SDK's order, the admin pay route. */
public final class Pay {

    /** A new logged-in user with the given device codes redeemed; the app started. */
    public static Phone start(String... deviceCodes) throws Exception {
        Accounts.loggedIn();
        for (String code : deviceCodes) {
            Accounts.redeemDevice(code);
        }
        return launch();
    }

    /** Starts the app for the saved user, who has seen today's notice. */
    public static Phone launch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PrefUtils.putBoolean(ctx, "agree_user_agreenment", true);
        PrefUtils.putInt(ctx, "public_notice_show_day", Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date())));
        Phone phone = new Phone();
        phone.launch();
        phone.settle(2500);
        return phone;
    }

    /** Lets the app run until the view with this id or text shows (at most 10 s). */
    public static void await(Phone phone, String word) throws Exception {
        until(phone, () -> phone.find(word) != null);
        phone.find(word);
    }

    /** Lets the app run until the condition holds, a missing view counting as not yet (at most 10 s). */
    public static void until(Phone phone, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 40; i++) {
            try {
                if (done.getAsBoolean()) {
                    return;
                }
            } catch (IllegalArgumentException e) {
                // not shown yet
            }
            phone.settle(250);
        }
    }

    public static String text(Phone phone, String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    /** Opens the SDK pay screen with the button; returns the app's order id the screen was opened for. */
    public static String openSdk(Phone phone, String payButton) throws Exception {
        phone.tap(payButton);
        await(phone, "payment_money");
        return phone.top().getIntent().getStringExtra("cp_oid");
    }

    /** Marks the order paid through the stand-in's admin route, as only a test may. */
    public static void markPaid(String orderId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/standin/pay?order_id=" + orderId).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().close();
        if (!new String(c.getInputStream().readAllBytes(), "UTF-8").contains("\"200\"")) {
            throw new AssertionError("order " + orderId + " not payable");
        }
    }

    /** Picks WeChat QR on the SDK screen (unpaid until marked), marks the order paid and lets the SDK's query see it. */
    public static void payByQr(Phone phone, String orderId) throws Exception {
        phone.tap("two_dimension_code");
        phone.settle(500);
        markPaid(orderId);
        phone.settle(6500);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
