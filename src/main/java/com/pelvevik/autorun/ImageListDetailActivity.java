/*
 * Shows a list of image URLs as swipeable zoomable pages, opening at a given index, with a
 * "position/count" label. start copies the list into an ArrayList extra along with the index.
 * onCreate calls initViews, readIntentExtras and setupPager in that order, because setupPager
 * needs both the views and the extras. setupPager inflates every page at once, starts every load,
 * and gives the finished layouts to ImagePagerAdapter, which adds and removes those same views as
 * the pager asks.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvevik.autorun.view.ZoomImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ImageListDetailActivity extends BaseSwipeBackActivity
{
	private static final String TAG = ImageListDetailActivity.class.getName();

	private static final String IMAGE_URL_LIST_KEY = "intent_image_url";
	private static final String POSITION_KEY = "intent_image_pos";
	/**
	 * Null when the intent has no list extra; setupPager then builds an adapter with no pages.
	 */
	private List<String> imageUrls;
	private int startPosition = 0;

	private View headBackView;
	private ViewPager viewPager;
	private ProgressBar progressBar;
	private TextView posView;

	private DisplayImageOptions displayOptions = null;

	private void readIntentExtras()
	{
		try
		{
			Intent intent = getIntent();
			imageUrls = intent.getStringArrayListExtra(IMAGE_URL_LIST_KEY);

			startPosition = intent.getIntExtra(POSITION_KEY, 0);

			displayOptions = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.app_image_default)
					.showImageForEmptyUri(R.drawable.app_image_default)
					.showImageOnFail(R.drawable.app_image_default)
					.cacheInMemory(true)
					.cacheOnDisc(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViews()
	{
		try
		{
			headBackView = findViewById(R.id.head_back);
			viewPager = (ViewPager) findViewById(R.id.viewPager);
			progressBar = (ProgressBar) findViewById(R.id.progressBar);
			posView = (TextView) findViewById(R.id.posView);

			headBackView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns the zero-based index into a one-based label, so index 0 of 3 shows "1/3". An empty
	 * list leaves the label unchanged. Requires imageUrls to be set.
	 */
	private void updatePosition(int pos)
	{
		int count = imageUrls.size();
		if (count > 0)
		{
			posView.setText(pos + 1 + "/" + count);
		}
	}

	/** 启动 */
	public static void start(Activity activity, List<String> imageList, int pos)
	{
		try
		{
			// Copied because putStringArrayListExtra takes an ArrayList, and the caller may pass
			// any List.
			ArrayList<String> imageUrls = new ArrayList<String>();
			imageUrls.addAll(imageList);
			Intent intent = new Intent(activity, ImageListDetailActivity.class);
			intent.putStringArrayListExtra(IMAGE_URL_LIST_KEY, imageUrls);
			intent.putExtra(POSITION_KEY, pos);
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupPager()
	{
		try
		{
			List<LinearLayout> layouts = new ArrayList<LinearLayout>();

			if (imageUrls != null && imageUrls.size() > 0)
			{
				for (int i = 0; i < imageUrls.size(); i++)
				{
					LinearLayout layout = (LinearLayout) LayoutInflater.from(getApplicationContext())
							.inflate(R.layout.image_detail_viewpager_item, viewPager, false);
					ZoomImageView zoomImageView = (ZoomImageView) layout.findViewById(R.id.zoomImageView);

					// Every page's load starts here, before its page is shown, so all the images
					// are fetched at once.
					ImageLoader.getInstance().displayImage(imageUrls.get(i), zoomImageView, displayOptions,
							new ImageLoadingListener() {
								@Override
								public void onLoadingCancelled(String imageUri, View view)
								{
									progressBar.setVisibility(View.INVISIBLE);
								}

								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
								{
									// A completed, failed or cancelled load hides the shared progress
									// bar, so the first page to finish hides it for all of them.
									progressBar.setVisibility(View.INVISIBLE);
								}

								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason)
								{
									progressBar.setVisibility(View.INVISIBLE);
								}

								@Override
								public void onLoadingStarted(String imageUri, View view)
								{
								}
							});

					layouts.add(layout);
				}
			}

			ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(layouts);
			viewPager.setAdapter(pagerAdapter);
			viewPager.setPageMargin(10); // margin px
			// The label is set by hand because the page listener is attached only afterwards and
			// does not report this first selection.
			viewPager.setCurrentItem(startPosition);
			updatePosition(startPosition);

			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int arg0)
				{
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2)
				{
				}

				@Override
				public void onPageSelected(int pos)
				{
					updatePosition(pos);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_imagelist_detail);

		initViews();
		readIntentExtras();
		setupPager();
	}

	/**
	 * Serves the pre-built layouts; each page object is the layout itself, which is why
	 * isViewFromObject compares by identity.
	 */
	class ImagePagerAdapter extends PagerAdapter
	{
		private List<LinearLayout> images;

		public ImagePagerAdapter(List<LinearLayout> images)
		{
			super();
			this.images = images;
		}

		@Override
		public void finishUpdate(View container)
		{
		}

		@Override
		public int getCount()
		{
			return images.size();
		}

		@Override
		public int getItemPosition(Object object)
		{
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(View container, int position)
		{
			// The modulo keeps the index inside the list; with an empty list getCount is 0, so the
			// pager never asks for a page.
			position %= images.size();
			LinearLayout lay = images.get(position);
			((ViewPager) container).addView(lay);
			return lay;
		}

		@Override
		public boolean isViewFromObject(View container, Object object)
		{
			return container == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader)
		{
		}

		/**
		 * Returning null saves no adapter state; the pages are rebuilt from the intent in
		 * onCreate.
		 */
		@Override
		public Parcelable saveState()
		{
			return null;
		}

		@Override
		public void startUpdate(View container)
		{
		}

		@Override
		public void destroyItem(View container, int position, Object object)
		{
			// Detaches the same layout that instantiateItem added; it stays in the list, so
			// showing that page again reuses its loaded view.
			position %= images.size();
			LinearLayout lay = images.get(position);
			((ViewPager) container).removeView(lay);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Paired with onResume so the analytics agent can time this screen.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
