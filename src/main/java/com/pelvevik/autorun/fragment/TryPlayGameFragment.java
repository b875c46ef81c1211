/*
 * Hosts five tabbed child list fragments inside a nested-scroll container, and moves the tab bar
 * between its in-page slot and a floating slot at the top as the container scrolls. onCreateView
 * inflates the layout and runs initViews, which wires the scroll callbacks, builds the tabs and
 * children through initChildFragments and initMenu, measures the layout once, and commits the
 * first child. A tab click runs selectMenu and then switchFragment, which share selectedIndex and
 * currentFragment. handleMessage handles the load result messages: it dismisses the loading
 * dialog, then either rebuilds the children or shows the failure view and a toast.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorun.view.MyNestedScrollChild;
import com.pelvevik.autorun.view.MyNestedScrollParent;

import java.util.ArrayList;
import java.util.List;

/**
 * The handler field is built with this fragment as its MessageCallback, so handleMessage below is
 * the receiving end for the two message codes.
 */
public class TryPlayGameFragment extends Fragment implements MessageCallback, View.OnClickListener {
    private static final String TAG = TryPlayGameFragment.class.getSimpleName();
    /**
     * The tab selected and the child committed when the views are first built; it must be a valid
     * index into the five menu slots.
     */
    private static final int DEFAULT_INDEX = 0;

    private Activity activity;
    private View rootView;

    private MyNestedScrollParent nestScrollParent;
    private MyNestedScrollChild nestScrollChild;

    private LinearLayout subMenuLayout;

    private LinearLayout floatMenuLayout;
    private LinearLayout menuLayout;
    /**
     * menuLays, menuTexts and menuImages are parallel arrays indexed like typeFragments, so slot i
     * of each belongs to tab i.
     */
    private View[] menuLays;
    private TextView[] menuTexts;
    private View[] menuImages;

    private FragmentManager fragmentManager;
    private List<TryPlayGameTypeFragment> typeFragments;
    /**
     * The child now shown; the scroll callbacks query it, so it must be set before any scroll
     * event reaches them.
     */
    private TryPlayGameTypeFragment currentFragment;

    private CommonLoadAnimView loadAnimView;
    /**
     * Message codes read in handleMessage: success rebuilds the children, failure shows the
     * failure view and a toast.
     */
    private final int MSG_LOAD_SUCCESS = 1;
    private final int MSG_LOAD_FAILURE = 2;

    private int menuCount = 0;

    /**
     * Root height and tab bar top, captured once in onGlobalLayout after the first layout pass.
     */
    private int viewHeight;
    private int subMenuTop;
    /**
     * Read by selectMenu to clear the old tab's style, so it must always hold a valid slot index.
     */
    private int selectedIndex = DEFAULT_INDEX;

    private Handler handler = new MessageHandler(this);
    private AlertDialog loadingDialog = null;

    //初始化子Fragment
    private synchronized void initChildFragments() {
        try {
            // The child manager scopes the tab fragments to this fragment, so their transactions
            // are kept apart from the activity's.
            fragmentManager = getChildFragmentManager();
            initMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs menuLayout to be found first, since every slot view is looked up inside it, which is
     * why initViews assigns menuLayout before calling initChildFragments.
     */
    private void initMenu() {
        try {
            // On a second call (from a load success message) the old list is emptied and five new
            // child instances are created, so typeFragments never holds more than five entries.
            if (typeFragments == null) {
                typeFragments = new ArrayList<>();
            } else {
                typeFragments.clear();
            }
            // The tab count is fixed at five and matches the five hard-coded menu ids below;
            // changing it means changing the ids and child setup too.
            menuCount = 5;
            if (menuCount > 0) {
                menuLays = new View[menuCount];
                menuTexts = new TextView[menuCount];
                menuImages = new View[menuCount];
                //初始化点击效果，保存控件，用于tab点击效果切换
                menuLays[0] = menuLayout.findViewById(R.id.menu1Lay);
                menuTexts[0] = (TextView) menuLayout.findViewById(R.id.menu1Text);
                menuImages[0] = menuLayout.findViewById(R.id.menu1Image);

                //初始化children fragment
                Fragment f = new TryPlayGameTypeFragment();
                Bundle bundle = new Bundle();
                // Each child reads its "tid" argument: the first tab passes "1" and the other four
                // pass "0".
                bundle.putString("tid", "1");
                f.setArguments(bundle);
                typeFragments.add((TryPlayGameTypeFragment) f);

                menuLays[1] = menuLayout.findViewById(R.id.menu2Lay);
                menuTexts[1] = (TextView) menuLayout.findViewById(R.id.menu2Text);
                menuImages[1] = menuLayout.findViewById(R.id.menu2Image);

                Fragment f2 = new TryPlayGameTypeFragment();
                Bundle bundle2 = new Bundle();
                bundle2.putString("tid", "0");
                f2.setArguments(bundle2);
                typeFragments.add((TryPlayGameTypeFragment) f2);

                menuLays[2] = menuLayout.findViewById(R.id.menu3Lay);
                menuTexts[2] = (TextView) menuLayout.findViewById(R.id.menu3Text);
                menuImages[2] = menuLayout.findViewById(R.id.menu3Image);

                Fragment f3 = new TryPlayGameTypeFragment();
                Bundle bundle3 = new Bundle();
                bundle3.putString("tid", "0");
                f3.setArguments(bundle3);
                typeFragments.add((TryPlayGameTypeFragment) f3);

                menuLays[3] = menuLayout.findViewById(R.id.menu4Lay);
                menuTexts[3] = (TextView) menuLayout.findViewById(R.id.menu4Text);
                menuImages[3] = menuLayout.findViewById(R.id.menu4Image);

                Fragment f4 = new TryPlayGameTypeFragment();
                Bundle bundle4 = new Bundle();
                bundle4.putString("tid", "0");
                f4.setArguments(bundle4);
                typeFragments.add((TryPlayGameTypeFragment) f4);

                menuLays[4] = menuLayout.findViewById(R.id.menu5Lay);
                menuTexts[4] = (TextView) menuLayout.findViewById(R.id.menu5Text);
                menuImages[4] = menuLayout.findViewById(R.id.menu5Image);

                Fragment f5 = new TryPlayGameTypeFragment();
                Bundle bundle5 = new Bundle();
                bundle5.putString("tid", "0");
                f5.setArguments(bundle5);
                typeFragments.add((TryPlayGameTypeFragment) f5);

                //设置tabhost的标签切换事件
                for (int i = 0; i < menuCount; i++) {
                    // The tag carries the slot index, so one shared listener shape can tell which
                    // tab was tapped.
                    menuTexts[i].setTag(i);
                    menuTexts[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Turns the tag back into the index, e.g. tag 3 gives "3" and then
                                // 3, which indexes both typeFragments and the menu arrays.
                                int index = Integer.parseInt(v.getTag().toString());
                                Logger.e(TAG, "点击菜单按钮 index = " + index);
                                // A tap on the tab already selected does nothing, so the current
                                // child is not hidden and shown again.
                                if (selectedIndex != index) {
                                    selectMenu(index, true);
                                    switchFragment(typeFragments.get(index), index);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on each onCreateView and needs rootView to be inflated already; every findViewById
     * below depends on it.
     */
    private void initViews() {
        try {
            nestScrollParent = (MyNestedScrollParent) rootView.findViewById(R.id.nestScrollParent);
            nestScrollChild = (MyNestedScrollChild) rootView.findViewById(R.id.nestScrollChild);

            //获取tabhost的两种状态
            subMenuLayout = (LinearLayout) rootView.findViewById(R.id.subMenuLay);

            //tabhost浮动到界面顶部或显示
            floatMenuLayout = (LinearLayout) rootView.findViewById(R.id.floatMenuLay);
            menuLayout = (LinearLayout) rootView.findViewById(R.id.menuLay);

            MyNestedScrollParent.ScrollCallback scrollCallback = new MyNestedScrollParent.ScrollCallback() {
                //判断当前子Fragment是否滑动到底部
                @Override
                public boolean isChildAtBottom() {
                    return currentFragment.isAtBottom();
                }

                //判断当前子Fragment是否滑动到顶部
                @Override
                public boolean isChildAtTop() {
                    return currentFragment.isAtTop();
                }

                //容器滑动时切换菜单的悬浮状态
                @Override
                public void onScrollChanged(int l, int t, boolean scrollUp) {
                    int childCount = floatMenuLayout.getChildCount();
                    if (scrollUp) {
                        // The empty-and-invisible check keeps menuLayout from being added to
                        // floatMenuLayout while it still has a parent, which Android would reject
                        // with an IllegalStateException.
                        if (childCount <= 0 && floatMenuLayout.getVisibility() == View.INVISIBLE) {
                            // The view must leave subMenuLayout before it joins floatMenuLayout,
                            // because a view can have only one parent.
                            subMenuLayout.removeView(menuLayout);
                            floatMenuLayout.addView(menuLayout);
                            floatMenuLayout.setVisibility(View.VISIBLE);
                            Logger.e(TAG, "onScrollChanged show");
                        }
                    } else {
                        // Only moves back when the floating slot actually holds the bar, so
                        // repeated downward scroll events do nothing after the first.
                        if (childCount > 0 && floatMenuLayout.getVisibility() == View.VISIBLE) {

                            floatMenuLayout.removeView(menuLayout);
                            floatMenuLayout.setVisibility(View.INVISIBLE);

                            subMenuLayout.addView(menuLayout);

                            Logger.e(TAG, "onScrollChanged hide");
                        }
                    }
                }
            };
            nestScrollParent.setScrollCallback(scrollCallback);
            nestScrollChild.setScrollCallback(scrollCallback);
            // Builds typeFragments before the layout listener and the first commit below use it.
            initChildFragments();

            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    try {
                        // Unregisters itself first so the measuring runs only on the first layout
                        // pass and not on every later one.
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        //对子view中宽高的改变进行重定位
                        viewHeight = rootView.getHeight();
                        //底部标签栏top最小值
                        int top = subMenuLayout.getTop();
                        //底部标签栏top初始值
                        subMenuTop = top;
                        Logger.e(TAG, "viewHeight=" + viewHeight + ",top=" + top);
                        for (int i = 0; i < typeFragments.size(); i++) {
                            // Each child gets the space below the tab bar slot; for example a 1920
                            // px root with the bar top at 600 gives every child 1320.
                            typeFragments.get(i).setViewHeight(viewHeight - top);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            selectedIndex = DEFAULT_INDEX;
            selectMenu(selectedIndex, true);
            // The first child is committed with replace; later switches use hide, add or show, so
            // this child stays attached while others are added.
            currentFragment = typeFragments.get(selectedIndex);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.fragmentContent, currentFragment);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLoadFailView() {
        if (loadAnimView != null) {
            loadAnimView.showFailView();
        }
    }

    //切换菜单选中状态
    private void selectMenu(int index, boolean forceChange) {
        // Restores the old tab to the smaller font, normal weight and hidden indicator, then gives
        // the new tab the larger font, bold text and visible indicator.
        try {
            // On the first call from initViews the old and new index are both 0, so slot 0 is
            // cleared and then styled as selected again.
            if (selectedIndex >= 0) {
                menuLays[selectedIndex].setSelected(false);
                menuTexts[selectedIndex].setSelected(false);
                menuTexts[selectedIndex].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_7));
                menuTexts[selectedIndex].getPaint().setFakeBoldText(false);
                menuImages[selectedIndex].setVisibility(View.INVISIBLE);
            }
            menuLays[index].setSelected(true);
            menuTexts[index].setSelected(true);
            menuTexts[index].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_8));
            menuTexts[index].getPaint().setFakeBoldText(true);
            menuImages[index].setVisibility(View.VISIBLE);
            selectedIndex = index;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //切换底部内容
    private synchronized void switchFragment(TryPlayGameTypeFragment f, int index) {
        try {
            // Compares by identity; selecting the child already shown commits no transaction.
            if (currentFragment != f) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // A child is added to the container the first time it is chosen and only shown
                // after that.
                if (!f.isAdded()) {
                    ft.hide(currentFragment).add(R.id.fragmentContent, f);
                } else {
                    ft.hide(currentFragment).show(f);
                }
                ft.commit();
                currentFragment = f;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Drops messages that arrive after the activity has finished, because the dialog,
            // views and toasts below all need a live activity.
            if (NetUtil.isActivityFinished(activity)) return;
            switch (msg.what) {
                case MSG_LOAD_SUCCESS:
                    DialogUtils.dismissDialog(loadingDialog);
                    loadingDialog = null;
                    if (loadAnimView != null) {
                        loadAnimView.hideFailView();
                    }
                    // Success rebuilds the child list and tab listeners from scratch through
                    // initChildFragments.
                    initChildFragments();
                    break;
                case MSG_LOAD_FAILURE:
                    DialogUtils.dismissDialog(loadingDialog);
                    loadingDialog = null;
                    stopLoadingAnim();
                    showLoadFailView();
                    // With no network the fixed no-network toast is shown and any text in the
                    // message is ignored.
                    if (!NetUtil.isNetworkAvailable(activity.getApplicationContext())) {
                        Toast.makeText(activity.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                    } else {
                        Object object = msg.obj;
                        String info = null;
                        if (object != null) {
                            // The message may carry a String reason in obj; when it is null or
                            // empty the generic load-failure text is shown.
                            info = (String) object;
                        }
                        if (TextUtils.isEmpty(info)) {
                            Toast.makeText(activity.getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), info, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for handleMessage, which uses it for the finished check and as the toast context.
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tryplay_game_layout, container, false);
        initViews();
        return rootView;
    }

    /**
     * The loading-animation calls do nothing while loadAnimView is null.
     */
    public void startLoadingAnim() {
        if (loadAnimView != null) {
            loadAnimView.showLoading();
        }
    }

    public void stopLoadingAnim() {
        Logger.e(TAG, "stopLoadingAnim");
        if (loadAnimView != null) {
            Logger.e(TAG, "stopLoadingAnim do");
            loadAnimView.stopLoading();
        }
    }

}
