/*
 * Shows a two-tab screen whose tabs switch between a MyTieZiFragment, created with DATA_TYPE set
 * to true, and a ReplyMeFragment. onCreate builds the header and tab views first, then the
 * fragments, since the fragment array is sized from the tab views. A tab tap reads its position
 * from the view tag, highlights that tab and switches the content. The first fragment is placed
 * with replace; others are added on first visit and later hidden or shown. Pause and resume are
 * reported to an analytics agent.
 */
package com.pelvevik.autorun.tiezi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.pelvevik.autorun.BaseSwipeBackActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.tiezi.fragment.MyTieZiFragment;
import com.pelvevik.autorun.tiezi.fragment.ReplyMeFragment;
import com.umeng.analytics.MobclickAgent;

public class MyTieZiActivity extends BaseSwipeBackActivity implements View.OnClickListener {

	private static final String TAG = MyTieZiActivity.class.getSimpleName();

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

	public static
	void start( Activity activity ) {
		if( activity == null ) {
			return;
		}
		try {
			Intent i = new Intent(activity, MyTieZiActivity.class);
			activity.startActivity(i);
		} catch ( Exception exp ) {
			exp.printStackTrace();
		}
	}

	// fragments
	private MyTieZiFragment myTieZiFragment;
	private ReplyMeFragment replyMeFragment;
	/**
	 * Indexed like the tab arrays: slot 0 holds MyTieZiFragment, slot 1 ReplyMeFragment, and a
	 * tab's tag is used directly as the index.
	 */
	private Fragment[] fragments;
	private FragmentManager fragmentManager;
	/**
	 * The fragment now on screen; switchFragment hides it before showing the next one.
	 */
	private Fragment currentFragment;

	private int currentIndex; // 记录当前选中项

	// header
	private View headBackView;

	// menu
	private final int TAB_COUNT = 2;
	private View[] menuViews;
	private TextView[] menuTexts; // 菜单文字
	private View[] menuLines; // 菜单下方的线段

	public interface Callback {
		void execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_tiezi);

		// initHeader must run first: it builds menuViews through initMenu, and initFragments sizes
		// its array from menuViews.length.
		initHeader();
		initFragments();
	}

	private void initFragments() {
		try {
			// Sized from menuViews.length, which is TAB_COUNT (2), so every tab tag indexes a
			// slot.
			fragments = new Fragment[menuViews.length];

			myTieZiFragment = new MyTieZiFragment();
			Bundle bundle = new Bundle();
			// Only MyTieZiFragment gets arguments, with DATA_TYPE set to true; ReplyMeFragment is
			// created without any.
			bundle.putBoolean(MyTieZiFragment.DATA_TYPE, true);
			myTieZiFragment.setArguments(bundle);
			fragments[0] = myTieZiFragment;

			replyMeFragment = new ReplyMeFragment();
			fragments[1] = replyMeFragment;

			fragmentManager = this.getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			currentFragment = myTieZiFragment;
			currentIndex = 0;
			updateMenuSelection(currentIndex);
			// The first fragment goes in with replace; later tabs are added by switchFragment on
			// their first visit.
			transaction.replace(R.id.contentLay, currentFragment);
			transaction.commit();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void initMenu() {
		try {

			menuViews = new View[TAB_COUNT];
			menuTexts = new TextView[TAB_COUNT];

			menuLines = new View[TAB_COUNT];
			menuViews[0] = findViewById(R.id.menu1);
			menuTexts[0] = (TextView) findViewById(R.id.menu1Text);
			menuLines[0] = findViewById(R.id.menu1Line);
			menuViews[1] = findViewById(R.id.menu2);
			menuTexts[1] = (TextView) findViewById(R.id.menu2Text);
			menuLines[1] = findViewById(R.id.menu2Line);
			menuTexts[0].setText(R.string.my_tiezi);
			menuTexts[1].setText(R.string.my_new);
			for (int i = 0; i < menuViews.length; i++) {
				// The tag stores the tab position, which the shared click listener below reads
				// back as the fragment index.
				menuViews[i].setTag(i);
				menuViews[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Integer index = (Integer) v.getTag();
							updateMenuSelection(index);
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


	private void initHeader() {
		try {
			headBackView = findViewById(R.id.head_back);
			headBackView.setOnClickListener(this);
			initMenu();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Example: index 1 marks tab 1's text selected and shows its underline, while tab 0's text is
	 * unselected and its underline hidden.
	 */
	private void updateMenuSelection(int index) {
		for (int i = 0; i < menuViews.length; i++) {
			if (i == index) {
				menuTexts[i].setSelected(true);
				menuLines[i].setVisibility(View.VISIBLE);
			} else {
				menuTexts[i].setSelected(false);
				// INVISIBLE rather than GONE keeps the underline's space, so the tab layout does
				// not shift.
				menuLines[i].setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * 切换fragment
	 */
	private synchronized void switchFragment(Fragment toFragment, int toIndex) {
		try {
			// Tapping the tab already shown changes nothing.
			if (currentFragment != toFragment) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				// A fragment is added only on its first visit; afterwards it is hidden and shown,
				// so the manager keeps it instead of recreating it.
				if (!toFragment.isAdded()) { // 先判断是否被add过
					transaction.hide(currentFragment).add(R.id.contentLay, toFragment).commit(); // 隐藏当前的fragment，add下一个到Activity中
				} else {
					transaction.hide(currentFragment).show(toFragment).commit(); // 隐藏当前的fragment，显示下一个
				}
				currentFragment = toFragment;
				currentIndex = toIndex;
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
					finish();
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
