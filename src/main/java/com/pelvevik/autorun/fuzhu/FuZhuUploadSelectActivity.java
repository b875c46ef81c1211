/*
 * Lets the user pick one app item from two tabs, an installed-apps fragment and an
 * uninstalled-apps fragment, and upload it using the FuZhuApp that start() packs into the
 * launching intent. onCreate reads that extra, builds the header, tab bar and fragments, shows the
 * first tab, and registers on EventBus. Fragments report picks through onItemSelected, which
 * remembers the item. The header button then calls upload(), which merges the app info into the
 * item and opens the uploading screen, or first asks for confirmation off Wi-Fi. A posted
 * FlagHolder whose enabled flag is set closes the screen.
 */
package com.pelvevik.autorun.fuzhu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.BaseSwipeBackActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.fragment.AppInstalledFragment;
import com.pelvevik.autorun.fragment.AppUninstalledFragment;
import com.pelvevik.autorun.fuzhu.model.FuZhuApp;
import com.pelvevik.autorun.model.ListItem;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.umeng.analytics.MobclickAgent;

import models.FlagHolder;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

public class FuZhuUploadSelectActivity extends BaseSwipeBackActivity implements
		View.OnClickListener, ListItem.OnItemSelectListener {

	private static final String TAG = FuZhuUploadSelectActivity.class
			.getSimpleName();
	/**
	 * Extra key shared by start(), which writes the FuZhuApp, and readIntentExtras(), which reads
	 * it back.
	 */
	private static final String KEY_UPLOAD_INFO = "upload_fuzhu_info";

	private View headBackView;

	private TextView headTitle, headButton;

	private View menuLayout;

	private FragmentManager fragmentManager;
	/**
	 * Tab arrays are parallel: menuViews[i], menuTexts[i] and menuLines[i] describe tab i, and tab
	 * i shows fragments[i].
	 */
	private View[] menuViews;

	private TextView[] menuTexts;
	private View[] menuLines;
	private AppInstalledFragment installedFragment;
	private AppUninstalledFragment uninstalledFragment;

	private Fragment[] fragments;

	/**
	 * The fragment now visible in R.id.contentLay; switchFragment hides it before showing another.
	 */
	private Fragment currentFragment;

	private final int TAB_COUNT = 2;

	private int selectedIndex = 0;

	private FuZhuApp uploadInfo = null; // 上传时的应用信息

	/**
	 * Last item reported by onItemSelected; it stays null until the user picks something, and
	 * upload() then only shows a toast.
	 */
	private ListItem selectedItem = null;

	/**
	 * Reuses the generic ListItem fields to carry the upload info: path gets the id, summary the
	 * name, category and extra the two descriptions, sortOrder the free flag. The uploading screen
	 * therefore receives everything in one object.
	 */
	private void upload(ListItem listItem) {
		if (listItem == null) {
			Toast.makeText(getApplicationContext(), R.string.please_select_upload_file,
					Toast.LENGTH_SHORT).show();
			return;
		}
		Logger.e(TAG, "goUpload :" + listItem.version);

		listItem.path = uploadInfo.id;
		listItem.summary = uploadInfo.name;

		listItem.category = uploadInfo.des;
		listItem.extra = uploadInfo.fdes;
		listItem.sortOrder = uploadInfo.isFree;

		// Wi-Fi launches the upload at once; any other connection goes through a confirm dialog;
		// no connection only shows a toast.
		if (NetUtil.isNetworkAvailable(getApplicationContext())) {
			if (NetUtil.isWifi(getApplicationContext())) {
				FuZhuUploadingActivity.launch(FuZhuUploadSelectActivity.this,
						listItem);
			} else {
				confirmUploadOnMobile(FuZhuUploadSelectActivity.this, listItem);
			}
		} else {
			Toast.makeText(getApplicationContext(), R.string.no_network,
					Toast.LENGTH_SHORT).show();
		}
	}

	private void initFragments() {
		installedFragment = new AppInstalledFragment();
		uninstalledFragment = new AppUninstalledFragment();

		// Sized from menuViews, so initMenu must run first; only slots 0 and 1 are filled,
		// matching TAB_COUNT of 2.
		fragments = new Fragment[menuViews.length];
		fragments[0] = installedFragment;
		fragments[1] = uninstalledFragment;
	}

	private void readIntentExtras() {
		try {
			Intent intent = getIntent();
			// Without the extra, uploadInfo stays null.
			if (intent.hasExtra(KEY_UPLOAD_INFO)) {
				uploadInfo = (FuZhuApp) intent
						.getSerializableExtra(KEY_UPLOAD_INFO);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initHeader() {
		try {
			headBackView = findViewById(R.id.head_back);
			headTitle = (TextView) findViewById(R.id.head_title);
			headButton = (TextView) findViewById(R.id.head_button);

			headBackView.setOnClickListener(this);

			headTitle.setText(R.string.upload_app);
			headButton.setVisibility(View.VISIBLE);
			headButton.setTextColor(getResources().getColor(
					R.color.main_fuzhu_top_head_right_button_text_color));
			headButton.setText(R.string.upload);
			headButton.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initMenu() {
		try {
			menuLayout = findViewById(R.id.menuLay);
			menuViews = new View[TAB_COUNT];
			menuTexts = new TextView[TAB_COUNT];
			menuLines = new View[TAB_COUNT];

			menuViews[0] = findViewById(R.id.menu1);
			menuTexts[0] = (TextView) findViewById(R.id.menu1Text);
			menuLines[0] = findViewById(R.id.menu1Line);

			menuViews[1] = findViewById(R.id.menu2);
			menuTexts[1] = (TextView) findViewById(R.id.menu2Text);
			menuLines[1] = findViewById(R.id.menu2Line);

			menuTexts[0].setText(R.string.installed);
			menuTexts[1].setText(R.string.uninstalled);

			for (int i = 0; i < menuViews.length; i++) {
				// The tag carries the tab index so the shared click handler knows which tab was
				// hit; the handler casts it back to Integer.
				menuViews[i].setTag(i);
				menuViews[i].setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							int clickIndex = (Integer) v.getTag();
							Logger.e(TAG, "index=" + clickIndex);
							selectMenu(clickIndex);
							// The tab styling is updated before the fragment swap, so the
							// highlight changes even if the swap is a no-op.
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
		initHeader();

		try {
			initMenu();
			initFragments();

			// The first tab, installed apps, is always the one shown on open.
			selectedIndex = 0;
			selectMenu(0);

			fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			currentFragment = fragments[selectedIndex];
			// replace puts only this fragment in the container at start; later switches use
			// hide/show instead, so each fragment keeps its state.
			transaction.replace(R.id.contentLay, currentFragment);
			transaction.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 选中菜单
	 */
	private void selectMenu(int selectedIndex) {
		// The chosen tab gets selected text and a visible underline. The others are set INVISIBLE
		// rather than GONE, so the tab bar layout does not shift.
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

	/**
	 * 移动网络提示
	 */
	private void confirmUploadOnMobile(final Activity activity,
			final ListItem listItem) {
		// Confirm dismisses the dialog and launches the upload with the same item; cancel only
		// dismisses it, so the selection is kept for another try.
		DialogUtils.showConfirmDialog(activity, R.string.notice,
				R.string.upload_not_in_wifi, new DialogUtils.DialogCallback() {

					@Override
					public void onConfirm(View v, AlertDialog dialog) {
						if (dialog != null) {
							dialog.dismiss();
						}
						FuZhuUploadingActivity.launch(
								FuZhuUploadSelectActivity.this, listItem);
					}

					@Override
					public void onCancel(View v, AlertDialog dialog) {
						if (dialog != null) {
							dialog.dismiss();
						}

					}
				});
	}

	/**
	 * 启动
	 */
	public static void start(Activity activity, FuZhuApp fuZhuApp) {
		try {
			Intent intent = new Intent(activity,
					FuZhuUploadSelectActivity.class);
			intent.putExtra(KEY_UPLOAD_INFO, fuZhuApp);
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 切换页面
	 */
	private void switchFragment(Fragment targetFragment, int index) {
		try {
			// Clicking the tab that is already showing does nothing.
			if (currentFragment != targetFragment) {
				FragmentTransaction transaction = fragmentManager
						.beginTransaction();
				// On the first visit the fragment is added; after that the hidden instance is
				// shown again. Each fragment is therefore created once per activity.
				if (!targetFragment.isAdded()) {
					transaction
							.hide(currentFragment)
							.add(R.id.contentLay, targetFragment);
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

	/**
	 * Runs on the main thread, so finish() is called from the UI thread whichever thread posted
	 * the event.
	 */
	@Subscribe(threadMode = ThreadMode.MainThread)
	public void onFinishEvent(FlagHolder finish) {
		if (finish != null && finish.enabled) {
			finish();
		}
	}

	@Override
	public void onItemSelected(ListItem listItem) {
		// The reported item is kept and passed to resetSelection on both fragments, whichever tab
		// reported it.
		selectedItem = listItem;
		if (installedFragment != null) {
			installedFragment.resetSelection(listItem);
		}
		if (uninstalledFragment != null) {
			uninstalledFragment.resetSelection(listItem);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.head_back: {
				finish();
				break;
			}
			case R.id.head_button: {
				// Uploads whatever selectedItem holds at click time; null leads to the "please
				// select" toast.
				upload(selectedItem);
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
		setContentView(R.layout.activity_fuzhu_upload_select);
		readIntentExtras();
		initViews();
		// The check keeps the activity from registering with EventBus twice.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with the registration in onCreate, so a destroyed activity no longer receives
		// finish events.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// MobclickAgent onPause and onResume are called in matching pairs from these two lifecycle
		// methods.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
