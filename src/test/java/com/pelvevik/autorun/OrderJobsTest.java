package com.pelvevik.autorun;

import static com.pelvevik.autorun.Pay.await;
import static com.pelvevik.autorun.Pay.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import com.pelvevik.autorun.host.AppTestRunner;
import com.pelvevik.autorun.host.Phone;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The order list, an order's detail and the wallet. */
@RunWith(AppTestRunner.class)
public class OrderJobsTest {

    /** Orders the package on the buy screen and leaves the SDK screen unpaid; returns the order id. */
    private static String unpaidOrder(Phone phone, String pack) throws Exception {
        await(phone, pack);
        phone.tap(pack);
        String order = Pay.openSdk(phone, "pay_now");
        phone.tap("payment_back");
        return order;
    }

    @Test
    public void orderListCancelsOneOrderAndPaysTheOther() throws Exception {
        Phone phone = Pay.start();
        phone.tap("购买设备");
        String day = unpaidOrder(phone, "天卡");
        String month = unpaidOrder(phone, "月卡");
        phone.back();
        phone.tap("menuMe");
        phone.tap("look_order");
        await(phone, month);
        phone.tap("取消订单");
        Pay.until(phone, () -> text(phone, "state").equals("已取消"));
        assertEquals("已取消", text(phone, "state"));

        phone.tap("待支付");
        await(phone, day);
        phone.tap("继续支付");
        await(phone, "payment_money");
        assertEquals("天卡", text(phone, "payment_goods"));
        Pay.payByQr(phone, day);
        assertEquals("天卡购买成功", Pay.toast());
        assertEquals(MyOrderRecordActivity.class, phone.top().getClass());
        phone.tap("已完成");
        await(phone, day);
        assertEquals("已完成", text(phone, "state"));
        phone.tap("已取消");
        await(phone, month);
    }

    @Test
    public void orderDetailShowsWhatTheServerSentAndCancelsTheOrder() throws Exception {
        Phone phone = Pay.start();
        phone.tap("购买设备");
        String order = unpaidOrder(phone, "月卡");
        phone.back();
        phone.tap("menuMe");
        phone.tap("look_order");
        await(phone, order);
        phone.tap(order);
        await(phone, "未支付");
        assertEquals(MyOrderDetailInfoActivity.class, phone.top().getClass());
        assertEquals("月卡", text(phone, "orderPackage"));
        assertEquals("￥45.00", text(phone, "totalPrice"));
        assertEquals("￥40.00", text(phone, "realPrice"));
        assertEquals("代金券抵扣5.00元", text(phone, "minusView"));
        assertEquals("待支付", text(phone, "state"));
        assertTrue(text(phone, "deviceId").startsWith("编号：CP"));

        phone.tap("cancelPay");
        Pay.until(phone, () -> text(phone, "state").equals("已取消"));
        assertEquals("已取消", text(phone, "state"));
        phone.back();
        Pay.until(phone, () -> text(phone, "state").equals("已取消"));
        assertEquals("已取消", text(phone, "state"));
    }

    @Test
    public void walletListsTheVouchersAndLeadsToBuying() throws Exception {
        Phone phone = Pay.start();
        phone.tap("menuMe");
        phone.tap("myWallet");
        await(phone, "新人代金券");
        assertEquals("5", text(phone, "voucherMoney"));
        assertEquals("满10元可用", text(phone, "voucher_pricedes"));
        phone.tap("使用");
        assertEquals(NewBuyPaymentActivity.class, phone.top().getClass());
    }

    @Test
    public void walletDropsVouchersThatOrdersTook() throws Exception {
        Phone phone = Pay.start();
        phone.tap("menuMe");
        phone.tap("myWallet");
        await(phone, "新人代金券");
        phone.tap("使用");
        unpaidOrder(phone, "月卡"); // takes 新人代金券
        unpaidOrder(phone, "月卡"); // takes VIP代金券
        phone.back();
        Pay.until(phone, () -> phone.find("goShare").isShown());
        assertEquals(0, ((ListView) phone.find("listview")).getCount());
    }
}
