/*
 * Shows two tabs of messages, public (index 0) and private (index 1), each backed by its own
 * MessageFragment in the contentLay container. The starting tab comes from a boolean intent extra,
 * so onCreate must call readIntentExtras before initFragments, and bindViews before initFragments
 * because the initial updateMenuSelection call needs the header views. Tab clicks go through
 * onClick, which calls switchFragment and then updateMenuSelection. Both fragments share one
 * RefreshListener, and refreshRedDots, which it calls, is also run on every onResume; it
 * recomputes each tab's unread dot from MessageCache.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.message.MessageCache;
import com.pelvevik.autorun.fragment.MessageFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * 消息列表
 */
public class MessageActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private static final String TAG = MessageActivity.class.getSimpleName();

    /**
     * Intent extra key written by launch and read by readIntentExtras; when it is absent the
     * public tab opens.
     */
    private static final String SHOW_PUBLIC_EXTRA = "show_public";
    private static final boolean DEFAULT_SHOW_PUBLIC = true;
    // 是否显示公告消息
    private boolean showPublic = DEFAULT_SHOW_PUBLIC;

    private View headBackView;
    private ImageView menuImageView;
    private View menu1Layout;
    private View menu2Layout;
    private TextView menu1Text;
    private TextView menu2Text;
    private View menu1Dot;
    private View menu2Dot;

    private FragmentManager fragmentManager;
    private MessageFragment publicFragment;
    private MessageFragment privateFragment;
    /**
     * Tracks the visible fragment so switchFragment knows what to hide; currentIndex mirrors it as
     * 0 for public and 1 for private.
     */
    private Fragment currentFragment;
    private int currentIndex;

    /**
     * Handed to both fragments; each call re-reads both unread flags, not only those of the
     * fragment that fired it.
     */
    private RefreshListener refreshListener = new RefreshListener() {
        @Override
        public void onRefresh() {
            refreshRedDots();
        }
    };

    /**
     * Both fragments are built up front, but only the starting one is attached here; the other is
     * added on its first switchFragment call.
     */
    private void initFragments() {
        try {
            publicFragment = new MessageFragment();
            Bundle args = new Bundle();
            // A true "message_type" marks the public fragment and false the private one.
            args.putBoolean("message_type", true);
            publicFragment.setListener(refreshListener);
            publicFragment.setArguments(args);
            privateFragment = new MessageFragment();
            Bundle args2 = new Bundle();
            args2.putBoolean("message_type", false);
            privateFragment.setListener(refreshListener);
            privateFragment.setArguments(args2);
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (showPublic) {
                currentFragment = publicFragment;
                currentIndex = 0;
            } else {
                currentFragment = privateFragment;
                currentIndex = 1;
            }
            updateMenuSelection(currentIndex);
            // replace clears whatever the container held; every later change uses hide/add/show so
            // neither fragment is recreated.
            transaction.replace(R.id.contentLay, currentFragment);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readIntentExtras() {
        try {
            Intent intent = getIntent();
            // A launch without the extra gets true, so the public tab shows.
            showPublic = intent.getBooleanExtra(SHOW_PUBLIC_EXTRA, DEFAULT_SHOW_PUBLIC);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindViews() {
        try {
            headBackView = findViewById(R.id.head_back);
            menuImageView = (ImageView) findViewById(R.id.menuImageView);
            menu1Layout = findViewById(R.id.menu1Lay);
            menu2Layout = findViewById(R.id.menu2Lay);
            menu1Text = (TextView) findViewById(R.id.menu1_text);
            menu2Text = (TextView) findViewById(R.id.menu2_text);
            menu1Dot = findViewById(R.id.menu1_dot);
            menu2Dot = findViewById(R.id.menu2_dot);
            headBackView.setOnClickListener(this);
            menu1Layout.setOnClickListener(this);
            menu2Layout.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only 0 and 1 are handled; any other index leaves the header image and text selection
     * unchanged.
     */
    private void updateMenuSelection(int index) {
        try {
            if (index == 0) {
                menuImageView.setImageResource(R.drawable.message_menu1);
                menu1Text.setSelected(true);
                menu2Text.setSelected(false);
            } else if (1 == index) {
                menuImageView.setImageResource(R.drawable.message_menu2);
                menu1Text.setSelected(false);
                menu2Text.setSelected(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each dot is VISIBLE when the cache reports an unseen message of that kind, otherwise
     * INVISIBLE, which keeps its layout space.
     */
    private void refreshRedDots() {
        try {
            boolean hasNoReadPublic = MessageCache.hasNoSawPublicMessage(getApplicationContext());
            if (hasNoReadPublic) {
                menu1Dot.setVisibility(View.VISIBLE);
            } else {
                menu1Dot.setVisibility(View.INVISIBLE);
            }
            boolean hasNoReadPrivate = MessageCache.hasNoSawPrivateMessage(getApplicationContext());
            if (hasNoReadPrivate) {
                menu2Dot.setVisibility(View.VISIBLE);
            } else {
                menu2Dot.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动该界面
     *
     * @param activity 当前Activity
     */
    public static void launch(Activity activity) {
        launch(activity, DEFAULT_SHOW_PUBLIC);
    }

    /**
     * 启动该界面
     *
     * @param activity   当前Activity
     * @param showPublic 显示公告
     */
    public static void launch(Activity activity, boolean showPublic) {
        // A null activity starts nothing and throws nothing.
        if (activity == null) {
            return;
        }
        try {
            Intent intent = new Intent(activity, MessageActivity.class);
            intent.putExtra(SHOW_PUBLIC_EXTRA, showPublic);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the target is already current. A target's first visit adds it and later
     * visits only show it, so each fragment keeps its state; synchronized makes calls on this
     * instance run one at a time.
     */
    private synchronized void switchFragment(Fragment targetFragment, int targetIndex) {
        try {
            if (currentFragment != targetFragment) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                if (!targetFragment.isAdded()) {
                    transaction.hide(currentFragment).add(R.id.contentLay, targetFragment).commit();
                } else {
                    transaction.hide(currentFragment).show(targetFragment).commit();
                }
                // The current fields change only after the transaction is committed, so a failure
                // inside the try leaves them pointing at the old fragment.
                currentFragment = targetFragment;
                currentIndex = targetIndex;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.head_back:
                    this.finish();
                    break;
                // The fragment is switched before the header is updated; either order gives the
                // same final state.
                case R.id.menu1Lay:
                    switchFragment(publicFragment, 0);
                    updateMenuSelection(0);
                    break;
                case R.id.menu2Lay:
                    switchFragment(privateFragment, 1);
                    updateMenuSelection(1);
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
        setContentView(R.layout.activity_message);
        // readIntentExtras must run before initFragments, which reads showPublic to choose the
        // first fragment.
        readIntentExtras();
        bindViews();
        initFragments();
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
        // Refreshing on resume makes the dots reflect messages marked seen on other screens, such
        // as MessageDialogActivity.
        refreshRedDots();
    }

    /**
     * 刷新红点监听器
     */
    public interface RefreshListener {

        /**
         * 刷新红点
         */
        void onRefresh();
    }
}
