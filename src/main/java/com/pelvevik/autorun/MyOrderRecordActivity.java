/*
 * Shows an order history screen with four tabs, each an AllOrderListFragment given a different
 * order_state_type argument, and switches between them by hiding the current fragment and showing
 * or adding the chosen one. onCreate builds the header, then the tab menu, then the fragments, and
 * only then puts tab 0 into the fragmentContent container; the other tabs are added on their first
 * tap. Order changes arrive either as EventBus events (OrderDetailCancelEvent, LabelHolder) or as
 * callbacks from the fragments through OrderFragmentListener. Both paths refresh the lists that
 * are already added, and cancellations are passed on by posting OrderCancelEvent.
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

import com.pelvevik.autorun.fragment.AllOrderListFragment;
import com.pelvevik.autorun.util.Logger;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;
import models.LabelHolder;
import models.OrderCancelEvent;
import models.OrderDetailCancelEvent;

/**
 * Implements OrderFragmentListener so each tab fragment can report a payment or cancellation back
 * here; the activity is also the click listener for the header back view.
 */
public class MyOrderRecordActivity extends BaseSwipeBackActivity implements View.OnClickListener, AllOrderListFragment.OrderFragmentListener {

    private static final String TAG = MyOrderRecordActivity.class.getSimpleName();

    private View backView;
    private TextView titleText;
    private TextView headButton;

    private LinearLayout menuLayout;
    /**
     * Parallel arrays indexed by tab position 0 to 3 hold the clickable tab, its label and its
     * underline; index i in each also matches tabFragments[i].
     */
    private View[] menuViews;
    private TextView[] menuTexts;
    private View[] menuLines;

    // 默认选中全部订单
    private final int initialTab = 0;
    /**
     * Index of the tab on screen, changed only inside switchFragment when the shown fragment
     * actually changes.
     */
    private int currentTab = 0;

    private FragmentManager fragmentManager;
    /**
     * Typed references to the same objects held in tabFragments, kept so refreshOrderLists can
     * call refresh without casting; each stays null until initFragments runs.
     */
    private AllOrderListFragment allOrderFragment;
    private AllOrderListFragment cancelledOrderFragment;
    private AllOrderListFragment payingOrderFragment;
    private AllOrderListFragment doneOrderFragment;
    private Fragment[] tabFragments;
    /**
     * Fragment now visible in fragmentContent; switchFragment hides it before showing another, so
     * onCreate must set it before any tab can be tapped.
     */
    private Fragment currentFragment;

    /**
     * Creates one AllOrderListFragment per tab and sizes the array from menuViews, so it depends
     * on initMenu having run. Tab 0 gets order_state_type -1, tab 1 gets 2, tab 2 gets 0 and tab 3
     * gets 1. If menuViews is null because initMenu failed, the exception is caught and
     * tabFragments stays null.
     */
    private void initFragments() {
        try {
            tabFragments = new Fragment[menuViews.length];
            Fragment fr;
            Bundle args;
            int stateType;
            for (int i = 0; i < menuViews.length; i++) {
                fr = new AllOrderListFragment();
                tabFragments[i] = fr;
                args = new Bundle();
                // Reset on each pass, so any index past 3 would get -1, the same value as tab 0.
                stateType = -1;
                if (i == 0) {
                    // 订单状态
                    stateType = -1;
                    allOrderFragment = (AllOrderListFragment) fr;
                } else if (i == 1) {
                    // 订单状态
                    stateType = 2;
                    cancelledOrderFragment = (AllOrderListFragment) fr;
                } else if (i == 2) {
                    // 订单状态
                    stateType = 0;
                    payingOrderFragment = (AllOrderListFragment) fr;
                } else if (i == 3) {
                    // 订单状态
                    stateType = 1;
                    doneOrderFragment = (AllOrderListFragment) fr;
                }
                args.putInt("order_state_type", stateType);
                tabFragments[i].setArguments(args);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets the title and hides the right-hand header button while keeping its space; back clicks
     * are routed to onClick in this class.
     */
    private void initHeader() {
        try {
            titleText = (TextView) findViewById(R.id.head_title);
            backView = findViewById(R.id.head_back);
            headButton = (TextView) findViewById(R.id.head_button);

            titleText.setText(R.string.center_order);
            headButton.setVisibility(View.INVISIBLE);

            backView.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the tabs by fixed ids. The arrays are sized from the child count of menuLay but
     * filled for indexes 0 to 3, so the layout is expected to hold four children.
     */
    private void initMenu() {
        try {
            menuLayout = (LinearLayout) findViewById(R.id.menuLay);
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
                final int index = i;
                // The tab index is stored as the view tag and read back in onClick, so the
                // listener does not depend on the loop variable.
                menuViews[i].setTag(index);
                menuViews[i].setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // 设置选择
                            int nextTabIndex = (Integer) v.getTag();
                            // Highlighting runs first. switchFragment then does nothing if the
                            // tapped tab is already current, so a repeat tap only re-applies the
                            // same selection.
                            updateMenuSelection(nextTabIndex);
                            // 显示相关的fragment
                            switchFragment(tabFragments[nextTabIndex], nextTabIndex);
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
     * Order matters: initFragments reads menuViews.length, which initMenu sets up.
     */
    private void initViews() {
        initHeader();
        initMenu();
        initFragments();
    }

    // 设置选择
    private void updateMenuSelection(int nextTabIndex) {
        for (int i = 0; i < menuViews.length; i++) {
            if (i == nextTabIndex) {
                menuTexts[i].setSelected(true);
                menuLines[i].setVisibility(View.VISIBLE);
            } else {
                menuTexts[i].setSelected(false);
                menuLines[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Launches the screen with no extras, so it opens on tab 0.
     */
    public static void start(Activity mActivity) {
        Intent intent = new Intent(mActivity, MyOrderRecordActivity.class);
        mActivity.startActivity(intent);
    }

    // 切换显示的fragment
    private void switchFragment(Fragment targetFr, int nextTabIndex) {
        try {
            if (currentFragment != targetFr) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                if (!targetFr.isAdded()) {
                    transaction.hide(currentFragment).add(R.id.fragmentContent, targetFr);
                } else {
                    transaction.hide(currentFragment).show(targetFr);
                }
                transaction.commit();
                currentFragment = targetFr;
                currentTab = nextTabIndex;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The all-orders tab and tab 2 (state 0) are refreshed whenever they are added. Tab 1 (state
     * 2) is refreshed only when refreshCancelled is true, as on payment. Tab 3 is never refreshed
     * here. Fragments that were never shown are not added and are skipped.
     */
    private void refreshOrderLists(boolean refreshCancelled) {
        try {
            // 刷新全部订单列表
            if (allOrderFragment != null && allOrderFragment.isAdded()) {
                Logger.error(TAG, "刷新全部订单列表");
                allOrderFragment.refresh();
            }
            if ( refreshCancelled && cancelledOrderFragment != null && cancelledOrderFragment.isAdded() ) {
                cancelledOrderFragment.refresh();
            }
            // 刷新正在支付订单列表
            if (payingOrderFragment != null && payingOrderFragment.isAdded()) {
                Logger.error(TAG, "刷新正在支付订单列表");
                payingOrderFragment.refresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread because the refresh touches fragment views; null events are ignored.
     * It refreshes without the cancelled tab, then posts OrderCancelEvent for other subscribers.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onOrderCancel(OrderDetailCancelEvent m) {
        if (m != null) {
            // 刷新订单列表
            Logger.error(TAG, "订单详情页取消订单，需刷新订单列表");
            refreshOrderLists(false);
            EventBus.getDefault().post(new OrderCancelEvent());
        }
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onOrderPaySuccess(LabelHolder m) {
        if (m != null) {
            // 刷新订单列表
            Logger.error(TAG, "订单详情页支付成功，需刷新订单列表");
            refreshOrderLists(true);
        }
    }

    // 支付成功
    @Override
    public void onPaySuccess() {
        // 刷新订单列表
        refreshOrderLists(true);
    }

    // 取消成功
    @Override
    public void onCancelSuccess() {
        // 刷新订单列表
        refreshOrderLists(false);
        // Same follow-up as onOrderCancel, so a cancel made inside a tab and one reported by event
        // both reach OrderCancelEvent subscribers.
        EventBus.getDefault().post(new OrderCancelEvent());
    }

    @Override
    public void onClick(View v) {
        try {
            // Only the header back view is registered with this listener, so other ids fall
            // through.
            switch (v.getId()) {
                case R.id.head_back:
                    finish();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order_record);

        // The check avoids registering the same subscriber twice; onDestroy undoes the
        // registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Must run before the transaction below, which reads tabFragments[initialTab].
        initViews();

        try {
            // 设置选择
            updateMenuSelection(initialTab);
            // Stored here, before any tab can be tapped, because switchFragment uses it.
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Set before the first switchFragment call, which hides this fragment; currentTab
            // already defaults to the same index 0.
            currentFragment = tabFragments[initialTab];
            transaction.replace(R.id.fragmentContent, currentFragment);// 在布局文件中添加fragment
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further events from reaching a destroyed activity whose views and fragments are
        // gone.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with MobclickAgent.onResume so the analytics library can time each visible period
        // of this screen.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counterpart of the onPause call above.
        MobclickAgent.onResume(this);
    }
}
