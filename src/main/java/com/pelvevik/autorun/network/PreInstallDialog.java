/*
 * Shows a pre-install guide dialog with an auto-scrolling pager of three step images and captions,
 * position dots, a game choice field and a confirm button. Tapping the choice field opens
 * GamePlatDialog through ChoiceClickListener. PlatChoiceListener then stores the picked game in
 * this object's package-visible selectedGame and shows its name. Confirm requires that selection,
 * opens NewBuyPaymentActivity with the subject and the game id, and closes the dialog.
 */
package com.pelvevik.autorun.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.NewBuyPaymentActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.game.model.GameInfo;
import com.pelvevik.autorun.util.DensityUtils;
import com.pelvevik.autorun.view.SelfScrollViewPager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PreInstallDialog {
	private Context context;
	/**
	 * Package-visible so that ChoiceClickListener can pass it to GamePlatDialog.show.
	 */
	String gameName;
	private final static String TAG = PreInstallDialog.class.getSimpleName();
	/**
	 * Written by PlatChoiceListener from outside this class; the confirm button reads it, and its
	 * gameId becomes the payment subject's target.
	 */
	GameInfo selectedGame = null;

	public PreInstallDialog(Context context, String gameName) {
		this.context = context;
		this.gameName = gameName;
		this.selectedGame = null;
	}

	/**
	 * Builds one page per image id, paired by index with textIds, so textIds must be at least as
	 * long as imageIds. A shorter array throws, and the pages built before the throw are returned.
	 * The result is never null and is empty when imageIds is null or empty.
	 */
	private List<View> buildPages(final SelfScrollViewPager viewPager, int[] imageIds, int[] textIds) {
		List<View> pages = new ArrayList<View>();
		try {
			LayoutInflater inflater = LayoutInflater.from(context);
		if (imageIds != null && imageIds.length > 0) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.app_image_default_corner)
					.showImageForEmptyUri(R.drawable.app_image_default_corner)
					.showImageOnFail(R.drawable.app_image_default_corner)
					.cacheInMemory(false).cacheOnDisk(false)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
				for (int i = 0; i < imageIds.length; i++) {
					LinearLayout convertView = (LinearLayout) inflater.inflate(R.layout.viewpager_game_pre_install_item, viewPager, false);
					ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
					TextView textView = (TextView) convertView.findViewById(R.id.text);
					String imageUrl = "drawable://" + imageIds[i];
					ImageLoader.getInstance().displayImage(imageUrl, imageView, options);
					textView.setText(textIds[i]);
					pages.add(convertView);
				}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		return pages;
	}

	private void setupDots(final SelfScrollViewPager viewPager, LinearLayout linearLayout, final int count) {
		// Adds one 5dp dot per page and keeps the dots in step with the pager; it does nothing
		// when the layout is missing or count is not positive.
		if (linearLayout != null && count > 0) {
			// Clears earlier dots so that calling this again does not add a second row.
			linearLayout.removeAllViews();
			final ImageView dots[] = new ImageView[count];
			int dotSize = DensityUtils.dip2px(context, 5);
			for (int i = 0; i < dots.length; i++) {
				final ImageView dot = new ImageView(context);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				params.width = dotSize;
				params.height = dotSize;
				// These margins are raw pixels, unlike the dot size, which is converted from dp.
				params.setMargins(5, 0, 5, 0);
				dot.setLayoutParams(params);
				dot.setScaleType(ImageView.ScaleType.FIT_XY);
				dot.setImageResource(R.drawable.viewpager_dot_bg);
				linearLayout.addView(dot);
				dots[i] = dot;
			}
			// 设置viewpager页面滑动监听
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageSelected(int position) {
					// The position is reduced modulo count, so with 3 dots a position of 4 selects
					// the second dot.
					int index = position % count;
					for (int i = 0; i < dots.length; i++) {
						if (i == index) {
							dots[i].setSelected(true);
						} else {
							dots[i].setSelected(false);
						}
					}
				}
			});
			// 选中第一个小圆点
			dots[0].setSelected(true);
			// The first dot is marked by hand because moving to item 0 is not guaranteed to fire
			// onPageSelected when the pager is already there.
			viewPager.setCurrentItem(0);
		}
	}

	/**
	 * 初始ViewPager
	 *
	 * @param viewPager
	 * @param dotLayout
	 */
	private void initPager(SelfScrollViewPager viewPager,
			LinearLayout dotLayout) {
		try {
			int[] imageIds = new int[] {
					R.drawable.game_pre_install_image_step1,
					R.drawable.game_pre_install_image_step2,
					R.drawable.game_pre_install_image_step3};
			int[] textIds = new int[] {
					R.string.game_pre_install_des1,
					R.string.game_pre_install_des2,
					R.string.game_pre_install_des3};
			// Must match the three entries in imageIds and textIds, or the dots and the pages will
			// differ in number.
			int dotCount = 3;
			setupDots(viewPager, dotLayout, dotCount);
			List<View> pages = buildPages(viewPager, imageIds, textIds);
			// Dots are set up before the pages exist; the listener only reads the dots array, so
			// this order is fine.
			viewPager.setViews(pages, pages.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The subject is passed unchanged to NewBuyPaymentActivity when the user confirms with a
	 * selected game.
	 */
	public void showPreInstall(final Activity activity, final String subject) {
		try {
			final AlertDialog dialog = new AlertDialog.Builder(activity).create();
			LayoutInflater inflater = LayoutInflater.from(activity);
			LinearLayout dialogView = (LinearLayout) inflater.inflate(R.layout.dlg_game_pre_install_layout, null);
			SelfScrollViewPager viewPager = (SelfScrollViewPager) dialogView.findViewById(R.id.selfScrollViewPager);
			LinearLayout dotsLayout = (LinearLayout) dialogView.findViewById(R.id.viewPager_dot);
			final TextView choiceView = (TextView) dialogView.findViewById(R.id.choiceGamePlat);
			View confirmView = dialogView.findViewById(R.id.dlg_confirm);
			initPager(viewPager, dotsLayout);

			// The listener receives this object so that the platform picker can write selectedGame
			// back here and update choiceView.
			choiceView.setOnClickListener(new ChoiceClickListener(this, activity, choiceView));
			confirmView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Without a pick from the platform dialog, the dialog stays open and only
					// shows a hint.
					if (selectedGame == null) {
						Toast.makeText(context, R.string.please_choice_pre_install_game, Toast.LENGTH_SHORT).show();
						return;
					}
					NewBuyPaymentActivity.startWithSubject(activity, subject, selectedGame.gameId);
					dialog.dismiss();
				}
			});

			dialog.setCancelable(true);
			// Touches outside the dialog are ignored, unlike GamePlatDialog, so a tap outside the
			// pager cannot discard the guide; the back key can still cancel it.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			Window window = dialog.getWindow();
			window.setGravity(Gravity.NO_GRAVITY);
			// As in GamePlatDialog, the content view is set only after show() so that the
			// AlertDialog's own layout does not replace it.
			window.setContentView(dialogView);
			// Auto-scroll is started only once the dialog is showing and the pages are attached.
			viewPager.setAutoScroll(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
