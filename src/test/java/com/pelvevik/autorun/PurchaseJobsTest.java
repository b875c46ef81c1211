package com.pelvevik.autorun;

import static com.pelvevik.autorun.Pay.await;
import static com.pelvevik.autorun.Pay.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import com.pelvevik.autorun.host.AppTestRunner;
import com.pelvevik.autorun.host.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Buying devices and time: each order is made on the stand-in, the SDK pay screen ends unpaid, then the order is marked paid. */
@RunWith(AppTestRunner.class)
public class PurchaseJobsTest {

    @Test
    public void buyNewDeviceWithVoucherEndsUnpaidThenThePaidOrderBringsTheDevice() throws Exception {
        Phone phone = Pay.start();
        phone.tap("购买设备");
        await(phone, "月卡");
        phone.tap("月卡");
        assertEquals("-5元", text(phone, "minusVaule"));
        assertEquals("40元", text(phone, "realPayView"));
        Pay.openSdk(phone, "pay_now");
        assertEquals("月卡", text(phone, "payment_goods"));
        assertEquals("40.0 元", text(phone, "payment_money"));
        phone.tap("weixin_pay");
        phone.settle(500);
        assertEquals("取消支付!", Pay.toast());
        assertEquals(NewBuyPaymentActivity.class, phone.top().getClass());

        String order = Pay.openSdk(phone, "pay_now");
        Pay.payByQr(phone, order);
        assertEquals("月卡购买成功", Pay.toast());
        assertEquals(MainActivity.class, phone.top().getClass());
        await(phone, "deviceName");
        assertTrue(text(phone, "deviceName").startsWith("设备名：云手机"));
    }

    @Test
    public void paidOrderOfTheHighEndModelBringsAHighEndDevice() throws Exception {
        Phone phone = Pay.start();
        phone.tap("购买设备");
        await(phone, "高配型");
        ((ViewPager) phone.find("viewPager")).setCurrentItem(1); // the user swipes to the second model
        await(phone, "高配天卡");
        phone.tap("高配天卡");
        Pay.payByQr(phone, Pay.openSdk(phone, "pay_now"));
        assertEquals("高配天卡购买成功", Pay.toast());
        await(phone, "deviceDetail");
        phone.tap("deviceDetail");
        await(phone, "设备剩余时间不足，请续费");
        phone.tap("取消");
        await(phone, "高配型");
    }

    @Test
    public void specialTabOfTheBuyScreenListsTheSpecialTypeAndItsPackage() throws Exception {
        Phone phone = Pay.start();
        phone.tap("购买设备");
        await(phone, "月卡");
        phone.tap("自选配置");
        await(phone, "游戏专属");
        await(phone, "专属周卡");
        phone.tap("专属周卡");
        Pay.openSdk(phone, "pay_now");
        assertEquals("专属周卡", text(phone, "payment_goods"));
    }

    @Test
    public void exclusiveBuyWithVoucherEndsUnpaidAndThePaidOrderShowsOnReload() throws Exception {
        Phone phone = Pay.start();
        phone.tap("购买设备");
        await(phone, "新用户试玩");
        phone.tap("新用户试玩");
        await(phone, "专属周卡");
        phone.tap("专属周卡");
        assertEquals("15元", text(phone, "realPayView"));
        String order = Pay.openSdk(phone, "pay_now");
        assertEquals("专属周卡", text(phone, "payment_goods"));
        phone.tap("payment_type_alipay");
        phone.settle(500);
        assertEquals("支付失败!", Pay.toast());
        assertEquals(FreeBuyPaymentActivity.class, phone.top().getClass());

        Pay.markPaid(order);
        phone.back();
        phone.back();
        await(phone, "deviceName");
        assertTrue(text(phone, "deviceName").startsWith("设备名：云手机"));
    }

    @Test
    public void renewOfADeviceEndsUnpaidAndTheDetailShowsTheAddedDayOnReload() throws Exception {
        Phone phone = Pay.start("DEV-0001");
        await(phone, "deviceDetail");
        phone.tap("deviceDetail");
        await(phone, "设备剩余时间不足，请续费");
        phone.tap("确定");
        await(phone, "天卡");
        phone.tap("天卡");
        String order = Pay.openSdk(phone, "pay_now");
        phone.tap("qq_pay");
        phone.settle(500);
        assertEquals("您没有安装手机QQ，请先安装!", Pay.toast());
        phone.tap("payment_back");
        assertEquals(PaymentActivity.class, phone.top().getClass());

        Pay.markPaid(order);
        phone.back();
        phone.back();
        phone.tap("deviceDetail");
        Pay.until(phone, () -> text(phone, "remainTimeView1").startsWith("3天"));
        assertTrue(text(phone, "remainTimeView1").startsWith("3天"));
    }

    @Test
    public void upgradePaysTheGapAndTheDeviceBecomesTheHigherModel() throws Exception {
        Phone phone = Pay.start("DEV-0001");
        await(phone, "deviceDetail");
        phone.tap("deviceDetail");
        await(phone, "设备剩余时间不足，请续费");
        phone.tap("取消");
        phone.tap("升级设备");
        phone.tap("升级设备");
        await(phone, "补差价：3元");
        String order = Pay.openSdk(phone, "pay_now");
        assertEquals("3.0 元", text(phone, "payment_money"));
        Pay.payByQr(phone, order);
        assertEquals("升级为高配型购买成功", Pay.toast());
        while (phone.top().getClass() != MainActivity.class) {
            phone.back();
        }
        phone.tap("deviceDetail");
        await(phone, "高配型");
    }

    @Test
    public void oneKeyRenewOfTwoDevicesEndsUnpaidAndRenewsBothOnReload() throws Exception {
        Phone phone = Pay.start("DEV-0001", "DEV-0002");
        phone.tap("menuMe");
        phone.tap("onekeyRecharge");
        await(phone, "已选0台");
        phone.tap("selectView");
        assertEquals("已选2台", text(phone, "selectNum"));
        phone.tap("selectPackage");
        await(phone, "月卡");
        phone.tap("月卡");
        phone.tap("pay_now");
        await(phone, "合计：85元");
        String order = Pay.openSdk(phone, "payView");
        assertEquals("85.0 元", text(phone, "payment_money"));
        phone.tap("weixin_pay");
        phone.settle(500);
        assertEquals("取消支付!", Pay.toast());

        Pay.markPaid(order);
        OneKeyPaySelectDeviceActivity.start(phone.top());
        await(phone, "deviceTime");
        assertTrue(text(phone, "deviceTime").startsWith("剩余时间 32天"));
    }

    @Test
    public void chosenVoucherReplacesTheMatchedOne() throws Exception {
        Phone phone = Pay.start();
        phone.tap("购买设备");
        await(phone, "月卡");
        phone.tap("月卡");
        phone.tap("selectVoucher");
        await(phone, "VIP代金券");
        assertEquals("可用代金券2张", text(phone, "usableNum"));
        phone.tap("VIP代金券");
        assertEquals("-3元", text(phone, "minusVaule"));
        assertEquals("42元", text(phone, "realPayView"));
        phone.tap("selectVoucher");
        await(phone, "noUse");
        phone.tap("noUse");
        assertEquals("45元", text(phone, "realPayView"));
    }

    @Test
    public void gameToolRechargeIsPaidThroughTheSdk() throws Exception {
        Phone phone = Pay.start();
        GameToolPaymentActivity.launch(phone.top(), "101");
        await(phone, "游戏充值10元");
        phone.tap("游戏充值10元");
        String order = Pay.openSdk(phone, "pay_now");
        assertEquals("10.0 元", text(phone, "payment_money"));
        Pay.payByQr(phone, order);
        assertEquals("游戏充值10元购买成功", Pay.toast());
        assertEquals(MainActivity.class, phone.top().getClass());
    }
}
