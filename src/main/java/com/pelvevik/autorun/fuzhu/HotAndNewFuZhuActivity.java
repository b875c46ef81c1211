/*
 * Shows two ranking lists, hot and new, as tabs. Each tab is a FuZhuTypeFragment set up through an
 * argument bundle holding a ranking type key and a ranking flag. start() passes the two tab titles
 * and which tab to open first. onCreate reads them, builds the header, tabs and fragments, and
 * commits the first fragment. Tab clicks swap fragments with hide/show. While the screen is
 * resumed it is the progress listener of the shared download manager in ApiConfig, and it forwards
 * each download id to the fragments that are added.
 */
package com.pelvevik.autorun.fuzhu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.download.manager.DownloadManagerPro;
import com.pelvevik.autorun.BaseSwipeBackActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.fuzhu.fragment.FuZhuTypeFragment;
import com.pelvevik.autorun.fuzhu.model.RankingGroup;
import com.pelvevik.autorun.network.ApiConfig;
import com.umeng.analytics.MobclickAgent;

public class HotAndNewFuZhuActivity extends BaseSwipeBackActivity implements
		View.OnClickListener, DownloadManagerPro.DownLoadUpdateProgressInterface {

	private final String TAG = HotAndNewFuZhuActivity.class.getSimpleName();

	/**
	 * Extra keys written by start() and read by readIntentExtras().
	 */
	private static final String KEY_SHOW_HOT = "show_hot", KEY_HOT_NAME = "hot_name",
			KEY_NEW_NAME = "new_name";

	private View headBackView;

	private TextView headTitle, headButton;

	private View menuLayout;

	private FragmentManager fragmentManager;
	private View[] menuViews;

	private TextView[] menuTexts;
	private View[] menuLines;
	private Fragment[] fragments;

	private Fragment currentFragment;

	// 最热和最新切换的fragment
	private FuZhuTypeFragment hotFragment;
	private FuZhuTypeFragment newFragment;

	private final int TAB_COUNT = 2;

	private int selectedIndex = 0;

	/**
	 * Picks the tab opened first: true gives index 0 (hot), false gives index 1 (new).
	 */
	private boolean showHot = true;

	private String hotName, newName;

	/**
	 * Index 0 becomes the hot-ranking fragment and index 1 the new-recommendation fragment; both
	 * are also kept in named fields so updateProgressView can reach them.
	 */
	private void initFragments() {
		try {
			fragments = new Fragment[menuViews.length];
			for (int i = 0; i < menuViews.length; i++) {
				FuZhuTypeFragment typeFragment = new FuZhuTypeFragment();
				Bundle bundle = new Bundle();
				String typeKey = "";
				switch (i) {
				case 0: {
					typeKey = RankingGroup.HOT_RANKING;
					hotFragment = typeFragment;
					break;
				}
				case 1: {
					typeKey = RankingGroup.NEW_RECOM;
					newFragment = typeFragment;
					break;
				}
				}

				bundle.putString(FuZhuTypeFragment.fuzhuTypeKey, typeKey);
				// Both fragments are flagged as ranking lists; only the type key differs.
				bundle.putBoolean(FuZhuTypeFragment.isRankingKey, true);
				typeFragment.setArguments(bundle);
				fragments[i] = typeFragment;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void readIntentExtras() {
		try {
			Intent intent = getIntent();
			// When the extra is missing, the default of true opens the hot tab.
			showHot = intent.getBooleanExtra(KEY_SHOW_HOT, true);
			hotName = intent.getStringExtra(KEY_HOT_NAME);
			newName = intent.getStringExtra(KEY_NEW_NAME);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initHeader() {
		try {
			headTitle = (TextView) findViewById(R.id.head_title);
			headBackView = findViewById(R.id.head_back);
			headButton = (TextView) findViewById(R.id.head_button);

			headBackView.setOnClickListener(this);

			// The header button is hidden; onClick reacts only to head_back.
			headButton.setVisibility(View.INVISIBLE);
			headButton.setOnClickListener(this);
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
			// Tab titles come from the intent; if an extra is missing, the title is null.
			menuTexts[0].setText(hotName);
			menuTexts[1].setText(newName);

			for (int i = 0; i < menuViews.length; i++) {
				menuViews[i].setTag(i);
				menuViews[i].setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							int clickIndex = (Integer) v.getTag();

							selectMenu(clickIndex);
							switchFragment(fragments[clickIndex], clickIndex);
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
	 * 初始化视图
	 */
	private void initViews() {
		// initMenu must precede initFragments, because the fragments array is sized from
		// menuViews.
		initHeader();
		initMenu();
		initFragments();
	}

	/**
	 * 选中菜单
	 */
	private void selectMenu(int selectedIndex) {
		for (int i = 0; i < menuViews.length; i++) {
			if (i == selectedIndex) {
				menuTexts[i].setSelected(true);
				menuLines[i].setVisibility(View.VISIBLE);
			} else {
				menuTexts[i].setSelected(false);
				menuLines[i].setVisibility(View.INVISIBLE);
			}
		}
	}

	public static void start(Activity activity, RankingGroup hotGroup,
			RankingGroup newGroup, boolean showHot) {
		if (activity != null) {
			Intent intent = new Intent(activity, HotAndNewFuZhuActivity.class);
			intent.putExtra(KEY_SHOW_HOT, showHot);
			// Only the group titles travel in the intent; the ranking type keys are fixed in
			// initFragments.
			intent.putExtra(KEY_HOT_NAME, hotGroup.title);
			intent.putExtra(KEY_NEW_NAME, newGroup.title);
			activity.startActivity(intent);
		}
	}

	/**
	 * 切换页面
	 */
	private void switchFragment(Fragment targetFragment, int index) {
		try {
			if (currentFragment != targetFragment) {
				FragmentTransaction transaction = fragmentManager
						.beginTransaction();
				if (!targetFragment.isAdded()) {
					// Same add-once-then-show scheme as the first commit, in the
					// R.id.fragmentContent container.
					transaction.hide(currentFragment).add(R.id.fragmentContent, targetFragment);
				} else {
					transaction.hide(currentFragment).show(targetFragment);
				}
				transaction.commit();
				currentFragment = targetFragment;
				selectedIndex = index;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.head_back: {
				finish();
				break;
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hot_and_new_fuzhu);
		readIntentExtras();
		initViews();

		try {
			// Example: with showHot false, selectedIndex becomes 1, tab 1 is highlighted and the
			// new-recommendation fragment is committed.
			if (showHot) {
				selectedIndex = 0;
			} else {
				selectedIndex = 1;
			}

			selectMenu(selectedIndex);

			// fragmentManager is assigned only here, after initViews; switchFragment depends on
			// it, and it runs only on tab clicks after onCreate.
			fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			currentFragment = fragments[selectedIndex];
			transaction.replace(R.id.fragmentContent, currentFragment);
			transaction.commit();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// The listener is cleared on pause and set again on resume, so progress updates arrive
		// only while this screen is in front.
		if (ApiConfig.downloadManager != null) {
			ApiConfig.downloadManager.setProgressUpdateListenerCancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (ApiConfig.downloadManager != null) {
			ApiConfig.downloadManager.setProgressUpdateListener(this);
		}
	}

	@Override
	public void updateProgressView(long downloadId) {
		// A tab that was never opened has not been added and is skipped; an added but hidden
		// fragment is still refreshed.
		if (hotFragment != null && hotFragment.isAdded()) {
			hotFragment.refreshItem(downloadId);
		}

		if (newFragment != null && newFragment.isAdded()) {
			newFragment.refreshItem(downloadId);
		}
	}
}
