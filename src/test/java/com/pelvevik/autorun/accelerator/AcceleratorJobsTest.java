package com.pelvevik.autorun.accelerator;

import static com.pelvevik.autorun.fuzhu.FuZhuJobsTest.await;
import static com.pelvevik.autorun.fuzhu.FuZhuJobsTest.awaitTap;
import static com.pelvevik.autorun.fuzhu.FuZhuJobsTest.mainScreen;
import static com.pelvevik.autorun.fuzhu.FuZhuJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.example.standin.StandInServer;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.host.AppTestRunner;
import com.pelvevik.autorun.host.Phone;
import com.zenvitra.sdk.main.ZenviTraSDKPaymentActivity;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Accelerator jobs: the package list and buying a package (the pay screen ends unpaid). */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class AcceleratorJobsTest {

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static Phone acceleratorHome() throws Exception {
        Phone p = mainScreen();
        p.tap("menuMe");
        p.tap("vpnPayLay");
        assertEquals(AcceleratorMainActivity.class, p.top().getClass());
        await(p, "静态IP月卡");
        return p;
    }

    @Test
    public void homeListsStaticAndDynamicPackages() throws Exception {
        Phone p = acceleratorHome();
        assertFalse(AcceleratorUrls.getToken().isEmpty()); // logged in to the accelerator
        p.tap("goStaticBuy");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.please_choice_package),
                ShadowToast.getTextOfLatestToast());
        p.tap("menu2Text");
        await(p, "动态IP周卡");
    }

    @Test
    public void homeWithNoDynamicPackagesStillListsTheStaticOnes() throws Exception {
        Field instance = StandInServer.class.getDeclaredField("instance");
        Field seed = StandInServer.class.getDeclaredField("seed");
        instance.setAccessible(true);
        seed.setAccessible(true);
        Object json = seed.get(instance.get(null)); // the stand-in's seed lives outside the sandbox
        Object packages = json.getClass().getMethod("optJSONObject", String.class).invoke(json, "vpn_packages");
        Method put = packages.getClass().getMethod("put", String.class, Object.class);
        Object dynamic = packages.getClass().getMethod("opt", String.class).invoke(packages, "dongtai");
        put.invoke(packages, "dongtai", dynamic.getClass().getConstructor().newInstance());
        try {
            Phone p = acceleratorHome();
            assertTrue(p.visible(RuntimeEnvironment.getApplication().getString(R.string.data_is_empty)).isEmpty());
        } finally {
            put.invoke(packages, "dongtai", dynamic);
        }
    }

    @Test
    public void buyingTwoOnOneOperatorOpensThePayScreenAndEndsUnpaid() throws Exception {
        Phone p = acceleratorHome();
        p.tap("静态IP月卡");
        p.tap("goStaticBuy");
        assertEquals(AcceleratorPaymentActivity.class, p.top().getClass());
        p.tap("addNumView");
        assertEquals("￥40", text(p.find("realPayView")));
        p.tap("serviceProviderLay"); // loads the operators, then shows them
        until(p, () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow operators = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        for (View v : operators.getContentView().getTouchables()) {
            if (v instanceof TextView && text(v).equals("移动")) {
                v.performClick();
            }
        }
        p.settle(0);
        assertEquals("移动", text(p.find("serviceProviderName")));

        p.tap("pay_now");
        until(p, () -> p.top() instanceof ZenviTraSDKPaymentActivity);
        assertEquals("静态IP月卡", text(await(p, "payment_goods")));
        assertEquals("40.0 元", text(p.find("payment_money"))); // the order the server priced
        p.back();
        assertEquals(AcceleratorPaymentActivity.class, p.top().getClass()); // not paid: the order screen stays
    }
}
