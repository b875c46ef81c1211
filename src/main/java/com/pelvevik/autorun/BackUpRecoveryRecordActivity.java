/*
 * Shows a record screen with a four-tab menu, where each tab owns an AllBackUpRecoveryListFragment
 * given a "recover_type" argument. onCreate builds the header, menu and fragments in that order,
 * because initFragments sizes its array from the menu views. It then highlights tab 0 and places
 * that tab's fragment with replace. Later menu taps highlight the tapped tab and switch with
 * hide/add or hide/show, so each fragment is created once and kept across switches.
 * currentFragment records the visible fragment and must match it for the hide step to target the
 * right one.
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

import com.pelvevik.autorun.fragment.AllBackUpRecoveryListFragment;
import com.umeng.analytics.MobclickAgent;

public class BackUpRecoveryRecordActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    private static final String TAG = BackUpRecoveryRecordActivity.class.getSimpleName();
    private View headBack;
    private TextView headTitle, headButton;
    private LinearLayout menuLayout;
    private View[] menuViews;
    private TextView[] menuTexts;
    private View[] menuLines;
    private FragmentManager manager;
    /**
     * Direct references to the four tab fragments, which are also held in fragments by index.
     */
    private AllBackUpRecoveryListFragment fragmentTab0, fragmentTab1, fragmentTab2, fragmentTab3;
    private Fragment[] fragments;
    private Fragment currentFragment;
    //默认选中的菜单
    private final int defaultTab = 0;
    //当前的Tab
    private int currentTab = defaultTab;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_recovery_record);
        initViews();
        try {
            selectMenu(defaultTab);
            // The manager is set here, before any menu tap can reach switchFragment, which relies
            // on it.
            manager = getSupportFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            currentFragment = fragments[defaultTab];
            // The first fragment goes in with replace; later switches only hide and show, so it
            // stays added.
            ft.replace(R.id.fragmentContent, currentFragment);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void initViews() {
        initHeader();
        initMenu();
        initFragments();
    }

    private void initHeader() {
        try {
            headTitle = (TextView) findViewById(R.id.head_title);
            headBack = findViewById(R.id.head_back);
            headButton = (TextView) findViewById(R.id.head_button);
            headTitle.setText(R.string.recover_record);
            headButton.setVisibility(View.INVISIBLE);
            headBack.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initMenu() {
        try {
            menuLayout = (LinearLayout) findViewById(R.id.menuLay);
            // The arrays are sized by the menu layout's child count, but exactly four entries are
            // filled below, so the layout is expected to have four children.
            int count = menuLayout.getChildCount();
            menuViews = new View[count];
            menuTexts = new TextView[count];
            menuLines = new View[count];
            menuViews[0] = findViewById(R.id.menu1);
            menuTexts[0] = (TextView) findViewById(R.id.menu1Text);
            menuLines[0] = findViewById(R.id.menu1Line);
            menuViews[1] = findViewById(R.id.menu2);
            menuTexts[1] = (TextView) findViewById(R.id.menu2Text);
            menuLines[1] = findViewById(R.id.menu2Line);
            menuViews[2] = findViewById(R.id.menu3);
            menuTexts[2] = (TextView) findViewById(R.id.menu3Text);
            menuLines[2] = findViewById(R.id.menu3Line);
            menuViews[3] = findViewById(R.id.menu4);
            menuTexts[3] = (TextView) findViewById(R.id.menu4Text);
            menuLines[3] = findViewById(R.id.menu4Line);
            for (int i = 0; i < menuViews.length; i++) {
                // The index stored as the tag is read back by the click listener to pick both the
                // menu highlight and the fragment.
                menuViews[i].setTag(i);
                menuViews[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            int index = (int) view.getTag();
                            selectMenu(index);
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
     * Highlights only selectIndex by selecting its text and showing its underline; all others are
     * deselected and their underlines made INVISIBLE, which keeps their space.
     */
    private void selectMenu(int selectIndex) {
        for (int i = 0; i < menuViews.length; i++) {
            if (i == selectIndex) {
                menuTexts[i].setSelected(true);
                menuLines[i].setVisibility(View.VISIBLE);
            } else {
                menuTexts[i].setSelected(false);
                menuLines[i].setVisibility(View.INVISIBLE);

            }
        }
    }

    /**
     * Creates one fragment per menu view; tab 0 keeps type -1, while tabs 1, 2 and 3 get 0, 2 and
     * 1, so the third menu (index 2) is given recover_type 2.
     */
    private void initFragments() {
        try {
            fragments = new Fragment[menuViews.length];
            for (int i = 0; i < menuViews.length; i++) {
                AllBackUpRecoveryListFragment fragment = new AllBackUpRecoveryListFragment();
                fragments[i] = fragment;
                Bundle bundle = new Bundle();
                int type = -1;
                if (i == 0) {
                    fragmentTab0 = fragment;
                } else if (i == 1) {
                    type = 0;
                    fragmentTab1 = fragment;
                } else if (i == 2) {
                    type = 2;
                    fragmentTab2 = fragment;
                } else if (i == 3) {
                    type = 1;
                    fragmentTab3 = fragment;
                }
                bundle.putInt("recover_type", type);
                fragments[i].setArguments(bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the target is already shown. Otherwise it hides the current fragment and
     * adds the target on first use, or shows it if already added, then records the new fragment
     * and tab.
     */
    private void switchFragment(Fragment targetFragment, int index) {
        try {
            if (currentFragment != targetFragment) {
                FragmentTransaction ft = manager.beginTransaction();// 开启一个Fragment事务
                if (!targetFragment.isAdded()) {
                    ft.hide(currentFragment).add(R.id.fragmentContent, targetFragment);
                } else {
                    ft.hide(currentFragment).show(targetFragment);
                }
                ft.commit();
                currentFragment = targetFragment; // 把想要展现的Fragment赋值给当前Fragment
                currentTab = index; // 保存展现的Tab号
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain launcher from another activity; unlike the account screen's start, it does not catch
     * exceptions.
     */
    public static void start(Activity context) {
        Intent intent = new Intent(context, BackUpRecoveryRecordActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause so the analytics library sees when this screen is in the foreground.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.head_back:
                    finish();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
