package com.pelvevik.autorun.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: runs the app under Robolectric as a phone starts it (MyApplication, then the
 * launcher activity) with the stand-in servers up, prints each screen that opens and saves its screenshot, and reads commands
 * from standard input until it ends:
 *   tap ID|TEXT · type ID TEXT · back · wait MS · screen
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppHost.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        phone.launch();
        phone.show(true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "tap": phone.tap(line.trim().substring(4).trim()); break;
                    case "type": phone.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "back": phone.back(); break;
                    case "wait": phone.settle(Long.parseLong(w[1])); break;
                    case "screen": phone.show(true); continue;
                    case "": continue;
                    default: System.out.println("?? tap ID|TEXT, type ID TEXT, back, wait MS, screen"); continue;
                }
            } catch (RuntimeException e) {
                System.out.println("!! " + e);
            }
            phone.show(false);
        }
    }
}
