/*
 * Shows the user's devices in three tabs, each an AllDeviceListFragment whose "device_type"
 * argument is the tab index plus one. onCreate builds the header, menu and fragments through
 * initViews, then lets readIntentExtras override the selected index. It then highlights that tab
 * and places its fragment with replace. Menu taps go through selectTab and switchFragment, which
 * hide the current fragment and add or show the chosen one. A payment result with request code 105
 * sets ApiConfig.pendingReload and is forwarded to the first two tabs' fragments when they are
 * attached.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevik.autorun.fragment.AllDeviceListFragment;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.Logger;
import com.umeng.analytics.MobclickAgent;

/**
 * 我的设备
 */
public class MyDeviceActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private final String TAG = MyDeviceActivity.class.getSimpleName();

    /**
     * Written by start only when showIndex is above 0; otherwise tab 0 opens.
     */
    private static final String EXTRA_SHOW_INDEX = "show_index";

    private View headBackView;
    private TextView headTitleView;
    private TextView headButton;

    /**
     * 菜单组
     */
    private LinearLayout menuLayout;
    /**
     * 菜单数组
     */
    private View[] menuItems;
    /**
     * Parallel to menuItems: index i holds tab i's label and underline.
     */
    private TextView[] menuTexts;
    private View[] menuLines;

    private FragmentManager fragmentManager;
    /**
     * fragments[i] belongs to menu item i; the array is sized from menuItems.
     */
    private Fragment[] fragments;
    private Fragment currentFragment;
    private final int defaultIndex = 0;
    private int selectedIndex = defaultIndex;

    /**
     * Must run after initMenu, since it reads menuItems.length. Index 0, 1 and 2 get device_type
     * 1, 2 and 3; any further index falls back to 1.
     */
    private void initFragments() {
        try {
            int size = menuItems.length;
            fragments = new Fragment[size];
            for (int i = 0; i < size; i++) {
                fragments[i] = new AllDeviceListFragment();
                Bundle args = new Bundle();
                int deviceType;
                switch (i) {
                    case 0:
                        deviceType = 1;
                        break;
                    case 1:
                        deviceType = 2;
                        break;
                    case 2:
                        deviceType = 3;
                        break;
                    default:
                        deviceType = 1;
                        break;
                }
                args.putInt("device_type", deviceType);
                fragments[i].setArguments(args);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readIntentExtras() {
        try {
            Intent intent = getIntent();
            // The hasExtra check keeps defaultIndex when the launch carries no index.
            if (intent.hasExtra(EXTRA_SHOW_INDEX)) {
                selectedIndex = intent.getIntExtra(EXTRA_SHOW_INDEX, defaultIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initHeader() {
        try {
            headTitleView = (TextView) findViewById(R.id.head_title);
            headBackView = findViewById(R.id.head_back);
            headButton = (TextView) findViewById(R.id.head_button);
            headTitleView.setText(R.string.center_device);
            headButton.setText(R.string.onekey_recharge);
            headButton.setTextColor(getResources().getColor(R.color.manager_device_group_head_button_text_color));
            // The button gets text, colour and a listener but stays invisible, and onClick handles
            // only head_back.
            headButton.setVisibility(View.INVISIBLE);
            headBackView.setOnClickListener(this);
            headButton.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initMenu() {
        try {
            menuLayout = (LinearLayout) findViewById(R.id.menuLay);
            // The arrays are sized by menuLay's child count, but slots 0 to 2 are filled by fixed
            // ids, so the layout needs at least three children.
            int size = menuLayout.getChildCount();
            menuItems = new View[size];
            menuTexts = new TextView[size];
            menuLines = new View[size];
            menuItems[0] = findViewById(R.id.menu1);
            menuTexts[0] = (TextView) findViewById(R.id.menu1Text);
            menuLines[0] = findViewById(R.id.menu1Line);
            menuItems[1] = findViewById(R.id.menu2);
            menuTexts[1] = (TextView) findViewById(R.id.menu2Text);
            menuLines[1] = findViewById(R.id.menu2Line);
            menuItems[2] = findViewById(R.id.menu3);
            menuTexts[2] = (TextView) findViewById(R.id.menu3Text);
            menuLines[2] = findViewById(R.id.menu3Line);

            for (int i = 0; i < menuItems.length; i++) {
                // The boxed index is stored as the tag and unboxed by the listener's (int) cast to
                // pick the tab and fragment.
                menuItems[i].setTag(Integer.valueOf(i));
                menuItems[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int index = (int) v.getTag();
                            selectTab(index);
                            switchFragment(fragments[index], index);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * initMenu must precede initFragments, which sizes its array from menuItems.
     */
    private void initViews() {
        initHeader();
        initMenu();
        initFragments();
    }

    /**
     * Exactly one tab shows as selected and underlined when index is in range; an out-of-range
     * index clears them all.
     */
    private void selectTab(int index) {
        for (int i = 0; i < menuItems.length; i++) {
            if (i == index) {
                menuTexts[i].setSelected(true);
                menuLines[i].setVisibility(View.VISIBLE);
            } else {
                menuTexts[i].setSelected(false);
                menuLines[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 启动该界面（默认显示全部设备）
     *
     * @param activity 当前Activity
     */
    public static void start(Activity activity) {
        // -1 is not above 0, so no extra is written and the screen opens on tab 0.
        start(activity, -1);
    }

    /**
     * 启动该界面
     *
     * @param activity  当前Activity
     * @param showIndex 显示的Tab下标
     */
    public static void start(Activity activity, int showIndex) {
        if (activity != null) {
            Intent intent = new Intent(activity, MyDeviceActivity.class);
            if (showIndex > 0) {
                intent.putExtra(EXTRA_SHOW_INDEX, showIndex);
            }
            activity.startActivity(intent);
        }
    }

    /**
     * Does nothing if the target is already current. A target's first visit adds it to
     * fragmentContainer and later visits only show it, so each list keeps its loaded state.
     */
    private void switchFragment(Fragment fragmentTo, int index) {
        try {
            if (currentFragment != fragmentTo) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                if (!fragmentTo.isAdded()) { // 先判断是否被add过
                    // 隐藏当前的fragment，add下一个到Activity中
                    transaction.hide(currentFragment).add(R.id.fragmentContainer, fragmentTo).commit();
                } else {
                    // 隐藏当前的fragment，显示下一个
                    transaction.hide(currentFragment).show(fragmentTo).commit();
                }
                currentFragment = fragmentTo;
                selectedIndex = index;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.e(TAG, "onActivityResult");
        // Only a successful payment result for request code 105 is handled. The flag is set even
        // when neither fragment is attached, and the third tab's fragment is never forwarded the
        // result.
        if (requestCode == 105 && resultCode == BasePaymentActivity.RESULT_PAY_SUCCESS) {
            try {
                ApiConfig.pendingReload = true;
                // A fragment not yet added, because its tab was never opened, is skipped.
                if (fragments[0] != null && fragments[0].isAdded()) {
                    Logger.e(TAG, "刷新全部设备列表");
                    fragments[0].onActivityResult(requestCode, resultCode, data);
                }
                if (fragments[1] != null && fragments[1].isAdded()) {
                    Logger.e(TAG, "刷新即将到期设备列表");
                    fragments[1].onActivityResult(requestCode, resultCode, data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            switch (id) {
                case R.id.head_back:
                    this.finish();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_device);
        initViews();
        // Reads the extra after initViews, so the fragments already exist when selectedIndex
        // indexes them below.
        readIntentExtras();
        try {
            selectTab(selectedIndex);
            // fragmentManager is assigned here and first used by switchFragment on a tab click, so
            // onCreate must run before any tab switch.
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Recorded as current so the first switchFragment call has a fragment to hide.
            currentFragment = fragments[selectedIndex];
            transaction.replace(R.id.fragmentContainer, currentFragment);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

}
