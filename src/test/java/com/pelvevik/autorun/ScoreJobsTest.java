package com.pelvevik.autorun;

import static com.pelvevik.autorun.Pay.await;
import static com.pelvevik.autorun.Pay.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import com.example.standin.StandInServer;
import com.pelvevik.autorun.host.Accounts;
import com.pelvevik.autorun.host.AppTestRunner;
import com.pelvevik.autorun.host.Phone;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.NetUtil;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Scores, invites and rewards. */
@RunWith(AppTestRunner.class)
public class ScoreJobsTest {

    @Test
    public void scoreBuysADayOfDeviceTimeAndTheHistoryShowsTheSpending() throws Exception {
        Phone phone = Pay.start("DEV-0001");
        await(phone, "deviceDetail");
        phone.tap("deviceDetail");
        await(phone, "设备剩余时间不足，请续费");
        phone.tap("取消");
        phone.tap("积分兑换");
        await(phone, "10积分");
        assertEquals("积分：100", text(phone, "scoreView"));
        phone.tap("兑换");
        await(phone, "确定用10积分兑换1天吗？");
        phone.tap("确定");
        Pay.until(phone, () -> text(phone, "remainTimeView1").startsWith("3天"));
        assertEquals("兑换成功", Pay.toast());
        assertTrue(text(phone, "remainTimeView1").startsWith("3天"));

        phone.back();
        phone.tap("menuMe");
        phone.tap("score_lay");
        await(phone, "兑换设备时长1天");
        assertEquals("-10", text(phone, "changeValue"));
        assertEquals("90", text(phone, "scoreView"));
    }

    @Test
    public void vipDaysNeedEnoughScore() throws Exception {
        Phone phone = Pay.start();
        phone.tap("menuVip");
        await(phone, "立即开通");
        phone.tap("topBuyButton");
        await(phone, "exchangeVip");
        phone.tap("exchangeVip");
        await(phone, "200积分");
        phone.tap("兑换");
        phone.tap("确定");
        Pay.until(phone, () -> "积分不足".equals(Pay.toast()));
        assertEquals("积分不足", Pay.toast());
        assertEquals(ScoreExchangeActivity.class, phone.top().getClass());
    }

    @Test
    public void invitedFriendCountsOnTheInvitePageAndItsRewardDetail() throws Exception {
        Accounts.loggedIn();
        String code = new JSONObject(ApiClient.getScoreOrInvite()).getJSONObject("data").getString("inv_code");
        String friend = Accounts.newPhone();
        Map<String, String> kv = new HashMap<>();
        kv.put("phone", friend);
        kv.put("vkey", new JSONObject(ApiClient.getVerifyCode(friend)).getJSONObject("data").getString("vkey"));
        kv.put("vcode", StandInServer.smsCode(friend));
        kv.put("pwd", "pass1234");
        kv.put("inv_code", code);
        kv.put("_ts", String.valueOf(System.currentTimeMillis()));
        NetUtil.httpGet(ApiConfig.buildApiUrl(ApiConfig.PATH_REGISTER2) + NetUtil.buildQuery(kv, null)
                + "&_sign=" + NetUtil.signParams(kv, ApiConfig.ENCRYPT_KEY, "#"));

        Phone phone = Pay.launch();
        phone.tap("menuMe");
        phone.tap("centerInviteLay");
        await(phone, "我的邀请码：" + code);
        assertEquals("1", text(phone, "invitedPeopleNum"));
        assertEquals("50", text(phone, "shareScoreNum"));
        phone.tap("rewardDetail");
        assertEquals("1", text(phone, "invitedPeopleNum1"));
        assertEquals("5", text(phone, "scoreValue"));
    }

    @Test
    public void weChatShareClaimsTheDaysVoucherIntoTheWallet() throws Exception {
        Phone phone = Pay.start();
        phone.tap("menuMe");
        phone.tap("centerInviteLay");
        await(phone, "share");
        phone.tap("share");
        phone.tap("微信好友");
        assertEquals("成功", Pay.toast());
        await(phone, "成功领取1张代金券");
        phone.tap("去看看");
        await(phone, "新人代金券");
        assertEquals(MyWalletActivity.class, phone.top().getClass());
        assertEquals(3, ((ListView) phone.find("listview")).getAdapter().getCount()); // with the share voucher

        phone.back();
        phone.tap("share");
        phone.tap("微信好友");
        phone.settle(1000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // one voucher a day: nothing more to claim
    }

    @Test
    public void rewardPopupReportsTheChosenButtonOncePerDay() throws Exception {
        Phone phone = Pay.start();
        String data = new JSONObject().put("id", "r1").put("title", "每日奖励").put("content", "今天可领取积分")
                .put("option", "不再提醒").put("respons_url", "http://api.example/api/reward_resp.php")
                .put("btn", new JSONArray().put(new JSONObject().put("id", "get").put("text", "领取"))
                        .put(new JSONObject().put("id", "close").put("text", "关闭"))).toString();
        RewardActivity.start(phone.top(), data);
        await(phone, "每日奖励");
        phone.tap("领取");
        Pay.until(phone, () -> phone.top().getClass() == MainActivity.class);
        assertEquals("领取成功，获得20积分", Pay.toast());

        RewardActivity.start(phone.top(), data);
        await(phone, "领取");
        phone.tap("领取");
        Pay.until(phone, () -> phone.top().getClass() == MainActivity.class);
        assertEquals("今天已领取过奖励", Pay.toast());
    }
}
