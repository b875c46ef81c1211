package app.stats;

import com.pelvevik.autorun.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 统计上报: hands each app event (login, reg, req_order, pay_order, game_*, ...) with its value to
 * the analytics SDK.
 */
public class StatReporter {
    private static final StatReporter instance = new StatReporter();

    public static StatReporter getInstance() {
        return instance;
    }

    public void enqueue(String event, String value) {
        MyApplication context = MyApplication.getInstance();
        if (context == null) {
            return;
        }
        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("value", value);
        MobclickAgent.onEvent(context, event, attrs);
    }
}
