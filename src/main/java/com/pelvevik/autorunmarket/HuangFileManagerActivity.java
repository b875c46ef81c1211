/*
 * Hosts three pages in a ViewPager, one download page and two upload lists, under a row of tabs
 * whose children line up with the pages by index. It also relays download progress and completion
 * events to whichever page is current. onCreate reads the starting page from the intent, then
 * builds the header, the menu and the pager in that order. The pager's listener keeps currentPage,
 * the tab highlight and the page's onPageVisible in step. Download events come from
 * ApiConfig.downloadManager, which the activity registers with in onResume and leaves in onPause,
 * and each event is passed on through pageCallbacks by index.
 */
package com.pelvevik.autorunmarket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.download.manager.DownloadManagerPro;
import com.pelvevik.autorun.BaseSwipeBackActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.game.fragment.GameDownloadFragment;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorunmarket.fragment.UploadFileListFragment;
import com.pelvevik.autorunmarket.fragment.UploadFileRecordListFragment;

import java.util.ArrayList;
import java.util.List;

public class HuangFileManagerActivity extends BaseSwipeBackActivity implements DownloadManagerPro.DownLoadUpdateProgressInterface, DownloadManagerPro.DownLoadCompleteUpdateUiInterface,
		View.OnClickListener, MessageCallback {

	private final String TAG = HuangFileManagerActivity.class.getSimpleName();

	private static final String PAGE_INDEX_KEY = "page_index";

	private TextView titleView;
	private View backButton;
	private ImageView rightImage;
	private TextView rightButton;
	private View rightImageContainer;

	private LinearLayout menuLayout;
	/**
	 * Taken from the menu layout's child count; while it is 0, updateMenuSelection does nothing.
	 */
	private int menuCount = 0;
	private View[] menuItems;
	private TextView[] menuTitles;
	private View[] menuIndicators;

	private List<Fragment> fragments;
	/**
	 * Kept in the same order as fragments, so pager index i maps to callback i; every page
	 * fragment must implement DownloadPageCallback.
	 */
	private ArrayList<DownloadPageCallback> pageCallbacks;
	private final int initialPage = 0;
	/**
	 * Set from the intent at start and from onPageSelected afterwards; it decides which page
	 * receives download events.
	 */
	private int currentPage = 0;
	private ViewPager viewPager;
	private FragmentManager fragmentManager;
	private UploadFileListFragment uploadListFragment;
	private UploadFileRecordListFragment uploadRecordFragment;
	private MyFragmentPagerAdapter pagerAdapter;

	private GameDownloadFragment downloadFragment;

	/**
	 * 消息处理器
	 */
	private Handler handler = new MessageHandler(this);

	/**
	 * Only the current page is told about progress; the other pages get no event.
	 */
	@Override
	public void updateProgressView(long downid) {
		Logger.e(TAG, "updateProgressView downid=" + downid);
		try{
			DownloadPageCallback callback = getPageCallback(currentPage);
			if(callback != null){
				callback.onDownloadProgress(downid);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void downloadCompleteUpdateUI(long downid) {
		try{
			DownloadPageCallback callback = getPageCallback(currentPage);
			if(callback != null){
				callback.onDownloadComplete(downid);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void handleMessage(Message msg) {
		try{
			// Returns early once NetUtil reports the activity finished, so no message is handled
			// after that.
			if (NetUtil.isActivityFinished(this)) {
				return;
			}
			int id = msg.what;

		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 根据索引获取对应的页面回调，没有则返回null
	 */
	private DownloadPageCallback getPageCallback(int index){
		// Returns null for a null or empty list or an index at or beyond its size; with three
		// callbacks, index 2 gives the upload record page and index 3 gives null.
		if (pageCallbacks == null || pageCallbacks.size() <= 0 || index >= pageCallbacks.size()) {
			return null;
		}
		return pageCallbacks.get(index);
	}

	private void readPageIndex(){
		try{
			Intent intent = getIntent();
			// currentPage changes only when the extra is present; otherwise it stays at
			// initialPage, 0.
			if(intent.hasExtra(PAGE_INDEX_KEY)){
				currentPage = intent.getIntExtra(PAGE_INDEX_KEY, initialPage);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void initMenu(){
		try{
			menuLayout = (LinearLayout) findViewById(R.id.menuLay);
			menuCount = menuLayout.getChildCount();
			Logger.e(TAG, "menu count=" + menuCount);
			menuItems = new RelativeLayout[menuCount];
			menuTitles = new TextView[menuCount];
			menuIndicators = new View[menuCount];
			for (int i = 0; i < menuCount; i++) {
				// Each tab must be a ViewGroup with the title TextView as child 0 and the
				// indicator as child 1. A cast failure lands in the outer catch and leaves the
				// arrays partly filled.
				ViewGroup viewGroup = (ViewGroup) menuLayout.getChildAt(i);
				menuItems[i] = viewGroup;
				// The tab stores its own index as its tag, and the click listener parses it back
				// from toString.
				menuItems[i].setTag(i);
				menuTitles[i] = (TextView) viewGroup.getChildAt(0);
				menuIndicators[i] = viewGroup.getChildAt(1);

				menuItems[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try{
							int index = Integer.parseInt(view.getTag().toString());
							Logger.e(TAG, "点击菜单按钮 index = " + index);
							// Tapping the tab that is already shown does nothing; otherwise the
							// pager's onPageSelected updates currentPage and the highlight.
							if(currentPage != index && viewPager != null){
								viewPager.setCurrentItem(index);
							}
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				});
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void initFragments() {
		try{
			// Both lists are reused and cleared, so a repeated call does not add the pages twice.
			if (fragments == null) {
				fragments = new ArrayList<Fragment>();
			} else {
				fragments.clear();
			}

			if (pageCallbacks == null) {
				pageCallbacks = new ArrayList<DownloadPageCallback>();
			} else {
				pageCallbacks.clear();
			}

			uploadListFragment = new UploadFileListFragment();
			uploadRecordFragment = new UploadFileRecordListFragment();
			downloadFragment = new GameDownloadFragment();
			Bundle downloadBundle = new Bundle();
			downloadBundle.putBoolean(GameDownloadFragment.FUZHU_KEY, false);
			downloadFragment.setArguments(downloadBundle);

			// This order fixes the page indices: 0 is the download page, 1 the upload list and 2
			// the upload record. It must match the tab order and the order of pageCallbacks below.
			fragments.add(downloadFragment);
			fragments.add(uploadListFragment);
			fragments.add(uploadRecordFragment);

			pageCallbacks.add(downloadFragment);
			pageCallbacks.add(uploadListFragment);
			pageCallbacks.add(uploadRecordFragment);

		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void initHeader() {
		try{
			titleView = (TextView) findViewById(R.id.head_title);
			backButton = findViewById(R.id.head_back);
			rightButton = (TextView) findViewById(R.id.head_button);
			rightImageContainer = findViewById(R.id.head_right_image);
			rightImage = (ImageView) findViewById(R.id.head_right_imageview);

			backButton.setOnClickListener(this);
			titleView.setText(R.string.center_my_download);
			rightButton.setVisibility(View.INVISIBLE);
			rightImageContainer.setVisibility(View.INVISIBLE);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void initViews(){
		try{
			initHeader();
			initMenu();
			initPager();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void initPager(){
		try{
			viewPager = (ViewPager) findViewById(R.id.viewPager);
			initFragments();
			fragmentManager = getSupportFragmentManager();

			if (pagerAdapter == null) {
				pagerAdapter = new MyFragmentPagerAdapter(fragmentManager, fragments);
			}else{
				pagerAdapter.updateFragments(fragments);
			}

			// The offscreen limit equals the page count, so all three pages stay created; together
			// with the empty destroyItem, no page is torn down on swipe.
			viewPager.setOffscreenPageLimit(fragments.size());
			viewPager.setAdapter(pagerAdapter);
			// The change listener is attached after this call and so misses the first page, which
			// is why the menu highlight is set by hand on the next line.
			viewPager.setCurrentItem(currentPage);

			updateMenuSelection(currentPage);

			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int selectedPage) {
					currentPage = selectedPage;
					updateMenuSelection(selectedPage);
					DownloadPageCallback callback = getPageCallback(currentPage);
					if(callback != null){
						Logger.e(TAG, "onPageSelected fragmentViewChange");
						callback.onPageVisible(true);
					}
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {

				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {

				}
			});
		}catch (Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * For position 1 with three tabs, tab 1 is selected with a visible indicator, and tabs 0 and 2
	 * are deselected with INVISIBLE indicators that still take up space.
	 */
	private void updateMenuSelection(int position) {
		try{
			for (int i = 0; i < menuCount; i++) {
				if (i == position) {
					menuTitles[i].setSelected(true);
					menuIndicators[i].setVisibility(View.VISIBLE);
				} else {
					menuTitles[i].setSelected(false);
					menuIndicators[i].setVisibility(View.INVISIBLE);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public static void start(Activity activity){
		startAtPage(activity, 0);
	}

	/**
	 * Passes the page through the extra that readPageIndex reads; a null activity starts nothing.
	 */
	public static void startAtPage(Activity activity, int page){
		if(activity != null){
			Intent intent = new Intent(activity, HuangFileManagerActivity.class);
			intent.putExtra(PAGE_INDEX_KEY, page);
			activity.startActivity(intent);
		}
	}

	@Override
	public void onClick(View view){
		try{
			int id = view.getId();
			if(id == R.id.head_back){
				finish();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			Logger.e(TAG, "HuangFileManagerActivity onCreate");

			setContentView(R.layout.activity_desk_uploadfilemanager);
			readPageIndex();
			initViews();

		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		try{
			Logger.e(TAG, "HuangFileManagerActivity onDestroy");
		}catch (Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Clears both download callbacks so a paused activity gets no updates; onResume registers them
	 * again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (ApiConfig.downloadManager != null) {
			ApiConfig.downloadManager.setProgressUpdateListenerCancel();
			ApiConfig.downloadManager.setDownLoadCompleteCallback(null);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (ApiConfig.downloadManager != null) {
			ApiConfig.downloadManager.setProgressUpdateListener(this);
			ApiConfig.downloadManager.setDownLoadCompleteCallback(this);
		}
	}

	/**
	 * Viewpager适配器
	 */
	public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

		private FragmentManager fragmentManager;
		private List<Fragment> fragments;

		/**
		 * Keeps the list reference it is given, so during setup it shares the activity's own
		 * fragments list.
		 */
		public MyFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
			this.fragmentManager = fm;

		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			// Returns 0 when the list is null.
			return fragments == null ? 0 : fragments.size();
		}

		// Pages are kept alive; nothing is destroyed here
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		/**
		 * Removes each old fragment in its own committed transaction, then replaces the list
		 * contents; a null argument changes nothing.
		 */
		public void updateFragments(List<Fragment> totalFragment) {
			if (totalFragment != null) {
				try {
					for (int i = 0; i < fragments.size(); i++) {
						fragmentManager.beginTransaction().remove(fragments.get(i)).commit();
					}

					fragments.clear();

					fragments.addAll(totalFragment);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

}
