package com.pelvevik.autorun.host;

import android.os.Environment;
import com.zenvitra.sdk.common.ConstValue;
import com.zenvitra.sdk.main.ZenviTraSDKCommon;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command: runs the app under Robolectric as a phone starts it (MyApplication, then the
 * launcher activity) with the stand-in servers up, prints each screen that opens and saves its screenshot, and reads commands
 * from standard input until it ends:
 *   tap ID|TEXT (ID#N: the Nth of them) · type ID TEXT · back · wait MS · screen · swipe ID left|right · longpress ID|TEXT · pull ID ·
 *   scroll ID · scrollend ID · rate ID N · pick PATH · allow|deny PERMISSION · sdk login|bind KEY|report KEY
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private static final String USAGE = "?? tap ID|TEXT (ID#N: the Nth), type ID TEXT, back, wait MS, screen, swipe ID left|right, longpress ID|TEXT,"
            + " pull ID, scroll ID, scrollend ID, rate ID N, pick PATH, allow|deny PERMISSION, sdk login|bind KEY|report KEY";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppHost.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // As on a phone: the storage is mounted and every video plays.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        Phone phone = new Phone();
        phone.launch();
        phone.show(true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 3);
            String rest = line.trim().substring(w[0].length()).trim();
            try {
                switch (w[0]) {
                    case "tap": phone.tap(rest); break;
                    case "type": phone.type(w[1], w.length > 2 ? w[2].replace("\\n", "\n") : ""); break;
                    case "back": phone.back(); break;
                    case "wait": phone.settle(Long.parseLong(w[1])); break;
                    case "screen": phone.show(true); continue;
                    case "swipe": phone.swipe(w[1], !"right".equals(w[2])); break;
                    case "longpress": phone.longPress(rest); break;
                    case "pull": phone.pull(w[1]); break;
                    case "scroll": phone.scroll(w[1]); break;
                    case "scrollend": phone.scrollEnd(w[1]); break;
                    case "rate": phone.rate(w[1], Float.parseFloat(w[2])); break;
                    case "pick": phone.pick(rest); break;
                    case "allow": case "deny": phone.permission(w[1], w[0].equals("allow")); break;
                    case "sdk": sdk(phone, w[1], w.length > 2 ? w[2] : ""); break;
                    case "": continue;
                    default: System.out.println(USAGE); continue;
                }
            } catch (RuntimeException e) {
                System.out.println("!! " + e);
            }
            phone.show(false);
        }
    }

    /** Calls the SDK's entry points on the top screen as a game does, and prints what comes back. */
    private static void sdk(Phone phone, String call, String key) throws Exception {
        if (!ZenviTraSDKCommon.inited()) {
            ZenviTraSDKCommon.getInstance().initSDK(phone.top(), "cloudphone", ZenviTraSDKCommon.SCREEN_ORIENTATION_PORTRAIT,
                    ZenviTraSDKCommon.MODE_NORMAL);
        }
        String time = ConstValue.SERVER_TIME;
        if (call.equals("login")) {
            ZenviTraSDKCommon.getInstance().doLogin(phone.top(), new ZenviTraSDKCommon.UserActionResultListener() {
                public void onActionSuccess(String uid, String unick, String token) {
                    System.out.println("-- sdk login: uid " + uid + ", nick " + unick + ", token " + token);
                }

                public void onActionFailed() {
                    System.out.println("-- sdk login failed");
                }
            });
        } else if (call.equals("bind") || call.equals("report")) {
            if (call.equals("bind")) ZenviTraSDKCommon.doBind(key, "s1", "一区", "r1", "角色", "10", "", "", "1", "", "");
            else ZenviTraSDKCommon.doReport(key, "s1", "一区", "r1", "角色", "10", "", "", "1", "", "");
            for (int i = 0; i < 20 && time.equals(ConstValue.SERVER_TIME); i++) phone.settle(250);
            System.out.println("-- sdk " + call + ": " + (time.equals(ConstValue.SERVER_TIME) ? "no answer" : "gateway time " + ConstValue.SERVER_TIME));
            return;
        } else {
            System.out.println(USAGE);
        }
        phone.settle(500);
    }
}
