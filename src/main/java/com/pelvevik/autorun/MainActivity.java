package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.fragment.FuZhuFragment;
import com.pelvevik.autorun.fragment.GameFragment;
import com.pelvevik.autorun.fragment.MyCenterFragment;
import com.pelvevik.autorun.fragment.MyDevicesFragmentGallery;
import com.pelvevik.autorun.fragment.TryPlayGameFragment;
import com.pelvevik.autorun.fragment.VipFragment;
import com.pelvevik.autorun.server.task.TaskSevice;
import com.pelvevik.autorun.tiezi.SheQuFragment;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.PrefUtils;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.message.NoticeManager;
import app.update.UpdateManager;

/**
 * 首页: the bottom menu switches between the devices, scripts, games, try-play, forum, VIP and
 * my-center pages; one page is shown at a time. Tab i maps to fragments[i] and menuViews[i].
 * It also starts the notice service and the update check, and asks for storage and phone state.
 */
public class MainActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    private static final String KEY_NOTICE_DAY = "public_notice_show_day";
    /**
     * A second back press within this many milliseconds leaves the app.
     */
    private static final int EXIT_INTERVAL_MS = 2000;
    private static final int TAB_VIP = 5;
    private static final String TAB_TAG = "main_tab_";

    private final int[] menuIds = {R.id.menuDevice, R.id.menuFuZhu, R.id.menuGame, R.id.menuTryPlay,
            R.id.menuSheQu, R.id.menuVip, R.id.menuMe};
    private TextView[] menuViews;
    private Fragment[] fragments;
    private FragmentManager fragmentManager;
    private int currentIndex = -1;
    private long lastBackPressTime = 0;

    /**
     * clearTask starts the main screen in a fresh task, dropping every screen below it (after
     * register, account cancellation or login).
     */
    public static void launchWithFlags(Activity activity, boolean clearTask) {
        try {
            Intent intent = new Intent(activity, MainActivity.class);
            if (clearTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public notices pop up at most once a day: only the first call of each day returns true.
     */
    public static boolean shouldShowNoticeToday(Context context) {
        int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
        if (PrefUtils.getInt(context, KEY_NOTICE_DAY, 0) == today) {
            return false;
        }
        PrefUtils.putInt(context, KEY_NOTICE_DAY, today);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initTabs();
        switchTab(0);
        // NoticeManager forgets this on every recreation (after the service stopped it), so the
        // manager is rebuilt first and the flag set before the service starts it.
        NoticeManager.getInstance();
        NoticeManager.setPublicMessageAllowed(true);
        TaskSevice.start(getApplicationContext());
        UpdateManager.startCheck(this, null);
        // Phone state is asked for after the storage answer, so only one request runs at a time.
        MainActivityPermissions.requestStoragePermission(this);
    }

    private void initTabs() {
        MyCenterFragment centerFragment = new MyCenterFragment();
        centerFragment.setVipListener(new MyCenterFragment.VipClickListener() {
            @Override
            public void onVipClick() {
                switchTab(TAB_VIP);
            }
        });
        fragments = new Fragment[]{new MyDevicesFragmentGallery(), new FuZhuFragment(), new GameFragment(),
                new TryPlayGameFragment(), new SheQuFragment(), new VipFragment(), centerFragment};
        menuViews = new TextView[menuIds.length];
        for (int i = 0; i < menuIds.length; i++) {
            menuViews[i] = (TextView) findViewById(menuIds[i]);
            menuViews[i].setTag(i);
            menuViews[i].setOnClickListener(this);
        }
        fragmentManager = getSupportFragmentManager();
        // Pages brought back with the saved state are dropped; the fresh ones above take their place.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            Fragment restored = fragmentManager.findFragmentByTag(TAB_TAG + i);
            if (restored != null) {
                transaction.remove(restored);
            }
        }
        transaction.commit();
    }

    /**
     * Hides the current page and shows the chosen one; each page is added on its first show and
     * then kept. Tapping the current tab does nothing.
     */
    private void switchTab(int index) {
        try {
            if (index == currentIndex) {
                return;
            }
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (currentIndex >= 0) {
                transaction.hide(fragments[currentIndex]);
            }
            if (fragments[index].isAdded()) {
                transaction.show(fragments[index]);
            } else {
                transaction.add(R.id.contentLay, fragments[index], TAB_TAG + index);
            }
            transaction.commit();
            currentIndex = index;
            for (int i = 0; i < menuViews.length; i++) {
                menuViews[i].setSelected(i == index);
                menuViews[i].setTextColor(getResources().getColor(
                        i == index ? R.color.menu_font_select_color : R.color.common_text_color1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switchTab((Integer) v.getTag());
    }

    @Override
    public void onBackPressed() {
        long now = System.currentTimeMillis();
        if (now - lastBackPressTime > EXIT_INTERVAL_MS) {
            Toast.makeText(getApplicationContext(), R.string.main_back_down_tips, Toast.LENGTH_SHORT).show();
            lastBackPressTime = now;
        } else {
            TaskSevice.stop(getApplicationContext());
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MainActivityPermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    void onStorageAllowed() {
        Logger.e(TAG, "allow storage");
        MyApplication.initStoragePaths(getApplicationContext());
        MainActivityPermissions.requestPhoneStatePermission(this);
    }

    void onStorageDenied() {
        Logger.e(TAG, "storage denied");
        MainActivityPermissions.requestPhoneStatePermission(this);
    }

    void onStorageNeverAskAgain() {
        Logger.e(TAG, "storage never ask again");
        MainActivityPermissions.requestPhoneStatePermission(this);
    }

    /**
     * Push was skipped at app start without this permission, so it is set up now.
     */
    void onPhoneStateAllowed() {
        Logger.e(TAG, "allow read phone state");
        MyApplication.initPush(getApplicationContext(), true);
    }

    /**
     * Opens the phone-state gate in place of this screen (it opens the main screen again) until the
     * user has skipped it there, which it records as state_deny.
     */
    void onPhoneStateDenied() {
        Logger.e(TAG, "read phone state denied");
        if (!PrefUtils.getBoolean(getApplicationContext(), "state_deny", false)) {
            RequestPermissionActivity.start(this);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /** The pages start their screens through this activity, so their results are handed on to them. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment f : fragments) {
            if (f.isAdded()) {
                f.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
