package com.pelvevik.autorun;

import static com.pelvevik.autorun.Pay.await;
import static com.pelvevik.autorun.Pay.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvevik.autorun.fragment.VipFragment;
import com.pelvevik.autorun.host.AppTestRunner;
import com.pelvevik.autorun.host.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The VIP tab and centre, buying VIP and a VIP service through the SDK. */
@RunWith(AppTestRunner.class)
public class VipJobsTest {

    @Test
    public void paidVipTurnsTheVipTabIntoTheMembersViewAndTheCentreShowsIt() throws Exception {
        Phone phone = Pay.start();
        phone.tap("menuVip");
        await(phone, "立即开通");
        assertFalse(phone.top().findViewById(R.id.voucherTitleView).isShown()); // the privilege and voucher block: VIP only
        phone.tap("topBuyButton");
        await(phone, "VIP月卡");
        phone.tap("VIP月卡");
        String order = Pay.openSdk(phone, "payView");
        assertEquals("30.0 元", text(phone, "payment_money"));
        Pay.payByQr(phone, order);
        assertEquals("VIP月卡购买成功", Pay.toast());

        await(phone, "每天领取20积分");
        phone.find("我的代金券");
        assertTrue(text(phone, "topDes1").startsWith("VIP到期时间："));
        assertEquals("再获得470成长值可升级到VIP2", text(phone, "topDes2"));
        VipFragment.startVipCenter(phone.top());
        phone.settle(300);
        await(phone, "续费享9折");
        assertEquals(VipCenterActivity.class, phone.top().getClass());
        assertEquals("30/500", text(phone, "expView"));
    }

    @Test
    public void growthPastALevelShowsTheNextLevelsGoal() throws Exception {
        Phone phone = Pay.start();
        for (int i = 0; i < 2; i++) {
            phone.tap("menuVip");
            await(phone, "topBuyButton");
            phone.tap("topBuyButton");
            await(phone, "VIP年卡");
            phone.tap("VIP年卡");
            Pay.payByQr(phone, Pay.openSdk(phone, "payView"));
            assertEquals("VIP年卡购买成功", Pay.toast());
        }
        await(phone, "每天领取20积分");
        assertEquals("再获得1404成长值可升级到VIP3", text(phone, "topDes2"));
        assertEquals("596/2000", text(phone, "expView"));
        phone.tap("menuMe");
        assertEquals("VIP2", text(phone, "vipDes1"));
    }

    @Test
    public void vipServiceEndsUnpaidAndTheCentreShowsItOncePaid() throws Exception {
        Phone phone = Pay.start();
        phone.tap("menuVip");
        await(phone, "buyService");
        phone.tap("buyService");
        await(phone, "极速线路月卡");
        phone.tap("极速线路月卡");
        assertEquals("15元", text(phone, "realPayView"));
        String order = Pay.openSdk(phone, "pay_now");
        phone.tap("payment_back");
        assertEquals("支付失败!", Pay.toast());
        assertEquals(VipServicePaymentActivity.class, phone.top().getClass());

        Pay.markPaid(order);
        VipFragment.startVipCenter(phone.top());
        phone.settle(300);
        await(phone, "极速线路");
        assertTrue(text(phone, "textView3").endsWith("到期"));
    }
}
