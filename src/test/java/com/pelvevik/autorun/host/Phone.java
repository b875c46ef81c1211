package com.pelvevik.autorun.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a phone under Robolectric: starts the launcher activity from the manifest,
 * starts every activity and service the app asks for, finishes activities and hands results back,
 * and lets a person (or a test) see and use the top screen.
 */
public class Phone {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /** The popup windows and dialogs showing, in the order they opened, each with its activity. */
    private final Map<Object, Activity> windows = new LinkedHashMap<>();
    private View shown;
    private List<View> shownOverlays = new ArrayList<>();
    private int screenshots, toasts;
    /** The outside activity (a picker) the app started for a result and still waits on, and who asked. */
    private IntentForResult outside;
    private Activity asker;
    /** The last permission request the system's dialog answered. */
    private PermissionsRequest answered;

    /** Starts the app as the launcher does: the MAIN/LAUNCHER activity of the manifest. */
    public void launch() throws Exception {
        // The user allows every permission the app asks for, as on a phone.
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        PackageManager pm = app.getPackageManager();
        for (ApplicationInfo a : pm.getInstalledApplications(0)) shadowOf(pm).setApplicationIcon(a.packageName, a.loadIcon(pm)); // every app has its icon
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        start(main.setClassName(app, info.activityInfo.name), -1);
        settle(0);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper for ms of clock time (letting background threads finish) and follows the app. */
    public void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            follow();
        }
    }

    private void follow() throws Exception {
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> c = Class.forName(s.getComponent().getClassName()).asSubclass(Service.class);
            services.add(Robolectric.buildService(c, s).create().startCommand(0, services.size() + 1));
        }
        for (Intent s; (s = shadowOf(app).getNextStoppedService()) != null; ) {
            for (int i = services.size() - 1; i >= 0; i--) {
                if (services.get(i).get().getClass().getName().equals(s.getComponent().getClassName())) {
                    services.remove(i).destroy();
                }
            }
        }
        IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            if (next.intent.getComponent() != null) start(next.intent, next.requestCode);
            else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) continue; // the system's dialog, below
            else if (next.requestCode < 0) System.out.println("  (outside the app: " + next.intent + ")");
            else {
                System.out.println("  (outside the app, waiting for a result: " + next.intent + "; answer with pick PATH)");
                outside = next;
                asker = top();
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (a.isFinishing() || a.isDestroyed()) finish(i);
        }
        PermissionsRequest asked = top() == null ? null : shadowOf(top()).getLastRequestedPermission();
        if (asked != null && asked != answered) { // the system's dialog, answered as the user set it (allow/deny)
            answered = asked;
            int[] results = new int[asked.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) results[i] = app.checkSelfPermission(asked.requestedPermissions[i]);
            System.out.println("  (the system asks for " + String.join(", ", asked.requestedPermissions) + ": "
                    + (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED ? "allowed" : "denied")
                    + "; the user's answer is set with allow|deny PERMISSION)");
            top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        }
        topWindow();
    }

    private void start(Intent intent, int requestCode) throws Exception {
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.add(Robolectric.buildActivity(c, new Intent(intent)));
        requestCodes.add(requestCode);
        stack.get(stack.size() - 1).setup();
    }

    private void finish(int i) {
        ActivityController<? extends Activity> c = stack.remove(i);
        int requestCode = requestCodes.remove(i);
        Activity done = c.get();
        if (!done.isDestroyed()) c.pause().stop().destroy();
        if (i == stack.size() && !stack.isEmpty()) {
            ActivityController<? extends Activity> under = stack.get(i - 1);
            if (requestCode >= 0) {
                shadowOf(under.get()).callOnActivityResult(requestCode, shadowOf(done).getResultCode(),
                        shadowOf(done).getResultIntent());
            }
            under.restart().resume();
        }
    }

    /** The window a user sees on top: the latest showing popup window or dialog of the top activity, else its content. */
    public View window() {
        Object w = topWindow();
        if (w instanceof PopupWindow) return ((PopupWindow) w).getContentView().getRootView();
        if (w instanceof Dialog) return ((Dialog) w).getWindow().getDecorView();
        return top() == null ? null : top().getWindow().getDecorView();
    }

    /** The latest showing popup window or dialog of the top activity (null when none shows). */
    private Object topWindow() {
        windows.keySet().removeIf(w -> w instanceof Dialog ? !((Dialog) w).isShowing() : !((PopupWindow) w).isShowing());
        PopupWindow p = shadowOf(app).getLatestPopupWindow();
        if (p != null && p.isShowing()) windows.putIfAbsent(p, top());
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) windows.putIfAbsent(d, owner(d));
        Object w = null;
        for (Map.Entry<Object, Activity> e : windows.entrySet()) if (e.getValue() == top()) w = e.getKey();
        return w;
    }

    /** The activity a dialog belongs to. */
    private static Activity owner(Dialog d) {
        Context c = d.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    /** The views the app added through the WindowManager as windows of their own (above every activity), newest first. */
    public List<View> overlays() {
        List<View> out = new ArrayList<>();
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            if (v.getLayoutParams() instanceof WindowManager.LayoutParams && v.isShown()
                    && ((WindowManager.LayoutParams) v.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) out.add(0, v);
        }
        return out;
    }

    /** The visible views a user sees, the overlay windows' first, then the window on top's. */
    private List<View> visible() {
        List<View> out = new ArrayList<>();
        for (View o : overlays()) visible(o, out);
        return visible(window(), out);
    }

    /** The visible view whose id name or text is the given word; NAME#N is the Nth of those named NAME. */
    public View find(String word) {
        List<View> views = visible(), found = named(views, word);
        Matcher nth = Pattern.compile("(.+)#(\\d+)").matcher(word);
        int n = 1;
        if (found.isEmpty() && nth.matches()) {
            found = named(views, nth.group(1));
            n = Integer.parseInt(nth.group(2));
        }
        if (n >= 1 && n <= found.size()) return found.get(n - 1);
        StringBuilder seen = new StringBuilder();
        for (View v : views) {
            if (v instanceof TextView) seen.append(" \"").append(((TextView) v).getText()).append('"');
        }
        throw new IllegalArgumentException("no visible view " + word + " among" + seen);
    }

    /** The visible views with this id name or text (none: the user sees no such view). */
    public List<View> visible(String word) {
        return named(visible(), word);
    }

    private static List<View> named(List<View> views, String word) {
        List<View> out = new ArrayList<>();
        for (View v : views) {
            if (word.equals(idName(v)) || (v instanceof TextView && word.contentEquals(((TextView) v).getText()))) out.add(v);
        }
        return out;
    }

    /** The top activity is made anew, as on a rotation: the old one is destroyed, the new one gets its saved state. */
    public void recreate() throws Exception {
        stack.get(stack.size() - 1).recreate();
        settle(0);
    }

    public void tap(String word) throws Exception {
        View v = find(word);
        View clickable = v;
        while (!clickable.isClickable() && clickable.getParent() instanceof View) {
            if (clickable.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) clickable.getParent();
                int pos = list.getPositionForView(clickable);
                list.performItemClick(clickable, pos, list.getItemIdAtPosition(pos));
                settle(0);
                return;
            }
            clickable = (View) clickable.getParent();
        }
        if (clickable.isClickable()) clickable.performClick();
        else finger(word, 0.5f, 0.5f, 0.5f, 0.5f, 0); // nothing to click: a finger touches it (a view that reacts to touches)
        settle(0);
    }

    public void type(String id, String text) throws Exception {
        ((EditText) find(id)).setText(text);
        settle(0);
    }

    /** A finger on the view's part on screen, from (x0,y0) to (x1,y1) as fractions of that part, held ms before it lifts. */
    private void finger(String word, float x0, float y0, float x1, float y1, long hold) throws Exception {
        View v = find(word), root = v.getRootView();
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.left + x0 * r.width(), r.top + y0 * r.height(), 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    r.left + (x0 + (x1 - x0) * i / 10) * r.width(), r.top + (y0 + (y1 - y0) * i / 10) * r.height(), 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 110 + hold, MotionEvent.ACTION_UP, r.left + x1 * r.width(), r.top + y1 * r.height(), 0));
        // The display draws frames of 16 ms, in which what the finger set off moves on (a pager settles, a view flings):
        // a second of them, then more while the app's own animation runs, 10 s at most. A task that posts itself again
        // waits for the next frame, as the clock moves on between frames.
        Canvas frame = new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888));
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        for (int i = 0; i < 625 && (i < 60 || !looper.isIdle()); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            for (int task = 0; task < 100 && !looper.isIdle(); task++) looper.runOneTask();
            root.draw(frame);
        }
        settle(300);
    }

    public void swipe(String word, boolean left) throws Exception {
        finger(word, left ? 0.8f : 0.2f, 0.5f, left ? 0.2f : 0.8f, 0.5f, 0);
    }

    public void longPress(String word) throws Exception {
        finger(word, 0.5f, 0.5f, 0.5f, 0.5f, 2L * ViewConfiguration.getLongPressTimeout());
    }

    /** Pulls the list down from its top (to refresh it). */
    public void pull(String word) throws Exception {
        finger(word, 0.5f, 0.05f, 0.5f, 0.95f, 0);
    }

    /** Moves the view's content up by most of its height (the finger rests before it lifts: no fling). */
    public void scroll(String word) throws Exception {
        finger(word, 0.5f, 0.8f, 0.5f, 0.2f, 100);
    }

    /** Flicks the view up until it is at its end (a list loads its next page there). */
    public void scrollEnd(String word) throws Exception {
        for (int i = 0; i < 30 && find(word).canScrollVertically(1); i++) finger(word, 0.5f, 0.8f, 0.5f, 0.2f, 0);
    }

    /** The user's answer to the system's permission dialog (every permission starts allowed), e.g. READ_PHONE_STATE. */
    public void permission(String name, boolean allow) throws Exception {
        String p = name.contains(".") ? name : "android.permission." + name;
        if (allow) shadowOf(app).grantPermissions(p);
        else shadowOf(app).denyPermissions(p);
        settle(0);
    }

    public void rate(String word, float stars) throws Exception {
        ((RatingBar) find(word)).setRating(stars);
        settle(0);
    }

    /** The user answers the outside picker with this machine's file; with none waiting, the file goes into the phone's Pictures. */
    public void pick(String path) throws Exception {
        File file = new File(path).getAbsoluteFile();
        if (!file.isFile()) throw new IllegalArgumentException("no file " + file);
        if (outside == null) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            System.out.println("  (put on the phone: " + Files.copy(file.toPath(), new File(dir, file.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING) + ")");
            return;
        }
        shadowOf(asker).callOnActivityResult(outside.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        outside = null;
        settle(0);
    }

    public void back() throws Exception {
        Object w = topWindow();
        if (w instanceof Dialog) ((Dialog) w).onBackPressed();
        else if (w instanceof PopupWindow && ((PopupWindow) w).isFocusable()) ((PopupWindow) w).dismiss(); // back closes a focusable popup
        else if (top() != null) top().onBackPressed();
        settle(0);
    }

    /** Prints the toasts shown since, then the screen once its top window changed (or when asked), and saves its PNG under target/screens. */
    public void show(boolean always) throws Exception {
        List<Toast> shownToasts = shadowOf(app).getShownToasts();
        for (; toasts < shownToasts.size(); toasts++) {
            System.out.println("-- toast: " + ReflectionHelpers.getField(shadowOf(shownToasts.get(toasts)), "text"));
        }
        Activity a = top();
        if (a == null) {
            System.out.println("== no screen (the app has ended)");
            return;
        }
        View root = window();
        List<View> overlays = overlays();
        if (!always && root == shown && overlays.equals(shownOverlays)) return;
        shown = root;
        shownOverlays = overlays;
        Object on = topWindow();
        System.out.println("== " + a.getClass().getName() + (on == null ? "" : on instanceof Dialog ? " (dialog)" : " (popup window)"));
        Map<String, Integer> seen = new HashMap<>();
        for (View v : visible()) {
            if (overlays.contains(v)) System.out.println("  (overlay window)");
            String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
            String id = idName(v);
            int n = id == null ? 1 : seen.merge(id, 1, Integer::sum);
            if (id != null || !text.isEmpty()) {
                System.out.println("  " + (id == null ? "-" : n > 1 ? id + "#" + n : id) + " " + v.getClass().getSimpleName() + text);
            }
        }
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, String.format("%03d-%s.png", ++screenshots, a.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (screenshot " + png.getPath() + ")");
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() < 0x7f000000) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static List<View> visible(View v, List<View> out) {
        if (v == null || !v.isShown() || v.isLaidOut() && v.getWidth() == 0) return out; // laid out with no width (a closed row's buttons): nothing shows
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) visible(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }
}
