/*
 * Shows one image from the URL given to start in a zoomable view, with a progress bar visible
 * while the image loader fetches it. onCreate sets the layout and calls initViews, which wires the
 * back button and calls loadImage. loadImage builds the display options once and hands the URL and
 * a listener to ImageLoader, and the listener's callbacks switch the progress bar. onPause and
 * onResume report the screen to the analytics agent.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.view.ZoomImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

public class ImageDetailActivity extends BaseSwipeBackActivity
{
	private static final String TAG = ImageDetailActivity.class.getName();

	private static final String IMAGE_URL_KEY = "image_url";

	private View headBackView;
	private TextView headTitleView;
	private TextView headButtonView;
	private ZoomImageView zoomImageView;
	private ProgressBar progressBar;

	private DisplayImageOptions displayOptions = null;

	private void initViews()
	{
		try
		{
			headBackView = findViewById(R.id.head_back);
			headTitleView = (TextView) findViewById(R.id.head_title);
			headButtonView = (TextView) findViewById(R.id.head_button);

			zoomImageView = (ZoomImageView) findViewById(R.id.zoomImageView);
			progressBar = (ProgressBar) findViewById(R.id.progressBar);

			headTitleView.setText(R.string.screen_shot_detail);
			headButtonView.setVisibility(View.INVISIBLE);
			headBackView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});

			loadImage();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 启动 */
	public static void start(Activity activity, String imageUrl)
	{
		try
		{
			Intent intent = new Intent(activity, ImageDetailActivity.class);
			intent.putExtra(IMAGE_URL_KEY, imageUrl);
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadImage()
	{
		try
		{
			if (displayOptions == null)
			{
				// Memory and disk caching are both off, so each opening fetches the image again.
				// The default corner image is shown both for an empty URL and for a failed load.
				displayOptions = new DisplayImageOptions.Builder()
						.showImageForEmptyUri(R.drawable.app_image_default_corner)
						.showImageOnFail(R.drawable.app_image_default_corner)
						.cacheInMemory(false)
						.cacheOnDisk(false)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.build();
			}

			Intent intent = getIntent();

			// A missing extra gives a null path, which the loader treats as an empty URI.
			String imagePath = intent.getStringExtra(IMAGE_URL_KEY);
			Logger.e(TAG, "image path=" + imagePath);
			ImageLoader.getInstance().displayImage(imagePath, zoomImageView, displayOptions,
					new ImageLoadingListener() {
						// Only onLoadingStarted shows the bar; the cancelled, completed and failed
						// callbacks all hide it.
						@Override
						public void onLoadingCancelled(String imageUri, View view)
						{
							progressBar.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
						{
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
							progressBar.setVisibility(View.VISIBLE);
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

		setContentView(R.layout.activity_image_detail);

		initViews();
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
