package com.pelvevik.autorun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvevik.autorun.host.Accounts;
import com.pelvevik.autorun.host.AppTestRunner;
import com.pelvevik.autorun.host.Phone;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.util.PrefUtils;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The request signature as the server checks it, through the app's own requests (the token check runs through the
 * "me" tab in AccountJobsTest.aSessionEndedElsewhereSendsTheUserToLogin).
 */
@RunWith(AppTestRunner.class)
public class NetUtilRulesTest {

    private static String code(String response) throws Exception {
        return new JSONObject(response).getString("code");
    }

    /** The app's signed request passes; the same request with a value changed after signing is refused as a plain failure. */
    @Test
    public void changedRequestFailsTheSignatureCheck() throws Exception {
        Accounts.loggedIn();
        MainActivity.shouldShowNoticeToday(RuntimeEnvironment.getApplication());
        PrefUtils.putBoolean(RuntimeEnvironment.getApplication(), "agree_user_agreenment", true);
        Phone phone = new Phone();
        phone.launch();
        phone.settle(3000);
        assertEquals("200", code(ApiClient.getScoreOrInvite()));

        Map<String, String> p = new HashMap<>();
        p.put("_ts", String.valueOf(System.currentTimeMillis()));
        p.put("id", ApiConfig.getCurrentTermId());
        p.put("token", ApiConfig.getCurrentTermToken());
        p.put("tid", "");
        p.put("_sign", NetUtil.signParams(p, ApiConfig.ENCRYPT_KEY, "#"));
        p.put("tid", "1");
        String refused = code(ApiClient.getRequest(ApiConfig.buildApiUrl(ApiConfig.PATH_QUERY_USER_INFO), p));
        assertEquals("4001", refused);
        assertFalse(UserInfo.promptLogin(phone.top(), refused));
        phone.settle(200);
        assertEquals(MainActivity.class, phone.top().getClass());
        assertTrue(ApiConfig.hasActiveTerm());
    }
}
