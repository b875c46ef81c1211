/*
 * Builds a vertical LinearLayout cell that inflates post_image_item and makes its image a square
 * of imageSize on each side. setImage loads a local file path with Universal Image Loader, or
 * shows the post_add drawable when the path is null or empty. When asked, it also shows a "+n"
 * label sized to the same square.
 */
package com.pelvevik.autorun.tiezi.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PostImageView extends LinearLayout {
	private ImageView imageView;
	private TextView showMoreView;
	private Context context;
	private View itemView;
	/**
	 * Used as both width and height of the image and of the "+n" label.
	 */
	private int imageSize;
	private LinearLayout.LayoutParams layoutParams;

	@SuppressLint("NewApi")
	public PostImageView(Context context, AttributeSet attrs, int defStyleAttr, boolean isFirst, int leftPadding, int imageSize) {
		super(context, attrs, defStyleAttr);
		init(context, isFirst, leftPadding, imageSize);
	}

	public PostImageView(Context context, AttributeSet attrs, boolean isFirst, int leftPadding, int imageSize) {
		super(context, attrs);
		init(context, isFirst, leftPadding, imageSize);
	}

	public PostImageView(Context context, boolean isFirst, int leftPadding, int imageSize) {
		super(context);
		init(context, isFirst, leftPadding, imageSize);
	}

	/**
	 * The first cell gets no padding. The others use leftPadding as their left padding only.
	 */
	private void init(Context context, boolean isFirst, int leftPadding, int imageSize) {
		this.context = context;
		this.imageSize = imageSize;
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setLayoutParams(layoutParams);
		if (isFirst) {
			this.setPadding(0, 0, 0, 0);
		} else {
			this.setPadding(leftPadding, 0, 0, 0);
		}

		initViews();
	}

	private void initViews() {
		try {
			itemView = LayoutInflater.from(this.context).inflate(R.layout.post_image_item, null);
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			this.addView(itemView, layoutParams);
			imageView = (ImageView) itemView.findViewById(R.id.post_image);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			setSquareSize(imageView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites both dimensions of the layout params the view already carries from
	 * post_image_item, so it needs the inflated view to have params.
	 */
	private void setSquareSize(View v) {
		ViewGroup.LayoutParams temp = v.getLayoutParams();
		temp.height = imageSize;
		temp.width = imageSize;
		v.setLayoutParams(temp);
	}

	public void setImage(String imagePath, boolean showMore, int more) {
		try {
			System.out.println("发帖用的已选择的图片路径： " + imagePath);
			if (imagePath == null || imagePath.compareTo("") == 0) {
				imageView.setImageResource(R.drawable.post_add);
			} else {
				ImageLoader.getInstance().displayImage("file://" + imagePath, imageView);
			}

			if (showMore) {
				// Looked up only on the first call that asks for it, so the hide branch acts only
				// after that. Example: more = 3 shows "+3".
				showMoreView = (TextView) itemView.findViewById(R.id.show_more);
				setSquareSize(showMoreView);
				showMoreView.setVisibility(View.VISIBLE);
				showMoreView.setText("+" + more);
			} else {
				if (showMoreView != null) {
					showMoreView.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
