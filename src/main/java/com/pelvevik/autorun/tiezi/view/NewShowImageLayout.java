/*
 * Shows the images picked for a post as a single row of at most four PostImageView tiles, each
 * sized from the screen width. setData stores the host Activity, the list to draw and the full
 * selection, removes old tiles and rebuilds them through addImages. A tile whose path is null or
 * empty starts PhotoSelectorActivity with the selection. Any other tile opens PhotoPreviewActivity
 * at its index through openPreview. Tile width is computed once during construction from
 * ConstValue2.screenWidth and two dimension resources, so later changes to screenWidth do not
 * resize tiles.
 */
package com.pelvevik.autorun.tiezi.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.tiezi.config.ConstValue2;
import com.photoselector.ui.PhotoPreviewActivity;
import com.photoselector.ui.PhotoSelectorActivity;

import lib.imagepicker.model.ImageItem;
import lib.imagepicker.util.IntentHelper;

import java.util.ArrayList;
import java.util.List;

// 帖子已经选择图片的显示layout
public class NewShowImageLayout extends LinearLayout {
	private Context context;
	private LayoutParams layoutParams;
	private List<ImageItem> images;
	private ArrayList<ImageItem> selectedImages;
	private PostImageView[] imageViews;
	/**
	 * Used for the width split; addImages separately stops at four tiles.
	 */
	private int columns=4;
	private int itemWidth;
	private int horizontalSpacing;
	/**
	 * Set by setData; both tile click paths start their activity from it, so it must be set before
	 * a tap.
	 */
	private Activity act;

	public NewShowImageLayout(final Context context) {
		super(context);
		init(context);
	}

	public NewShowImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(context);
	}
	
	/**
	 * selectedImages is passed as both the list and the selection. The result comes back under
	 * request code ConstValue2.previewRequestCode.
	 */
	private void openPreview(final int position)
	{
		Bundle b = new Bundle();
		b.putString("album", "");
		b.putSerializable("photoslist", selectedImages);
		b.putSerializable("selects", selectedImages);
		b.putSerializable("position",
				position);
		b.putSerializable("isNewworkImg",
				false);
		b.putSerializable("isDeletePhoto",
				true);
		IntentHelper.startForResult(act,
				PhotoPreviewActivity.class, b,ConstValue2.previewRequestCode);
	}

	private void init(Context context) {
		try {
			this.context = context;
			layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			setOrientation(VERTICAL);
			setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			setClipChildren(false);
			setClipToPadding(false);
			computeItemWidth();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void computeItemWidth(){
		horizontalSpacing=getResources()
				.getDimensionPixelSize(R.dimen.pic_item_horizontalSpacing);
		int left=getResources()
				.getDimensionPixelSize(R.dimen.left_item_horizontalSpacing);
		// Subtracts the left inset and three gaps between four columns. With screenWidth 1080,
		// left 30 and spacing 10: 1080 - 30 - 30 = 1020, and 1020 / 4 = 255 per tile, with integer
		// division dropping any remainder.
		int width=ConstValue2.screenWidth-left-horizontalSpacing*(columns-1);
		
		itemWidth=width/columns;
	}
	
	
	@SuppressLint("NewApi")
	private void addImages() {
		try {
			System.out.println("list.size() : " + images.size());
			if (images != null && images.size() > 0) {
				imageViews = new PostImageView[images.size()];
				LinearLayout linearLayout = null;
				int i = 0;
				for (final ImageItem item : images) {
					// Limits the row to the first four entries; shorter lists are drawn in full.
					if(images.size()>4){
						if(i==4){
							break;
						}
					}
					
					// Only one row is ever created, at index 0, and every tile joins it.
					if (i == 0) {
						linearLayout = new LinearLayout(context);
						linearLayout.setLayoutParams(new LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT));
						linearLayout.setOrientation(HORIZONTAL);
						linearLayout.setClipChildren(false);
						linearLayout.setClipToPadding(false);
					}

					PostImageView imageView = null;
					if (i == 0) {
						imageView = new PostImageView(context, true,horizontalSpacing,itemWidth);
					} else {
						imageView = new PostImageView(context, false,horizontalSpacing,itemWidth);
					}
					// When the selection holds exactly maxPostImages images, the fourth tile is passed
					// true with a count of size - 4. With 9 images that count is 5.
					if(selectedImages.size()==ConstValue2.maxPostImages&&i==3)
					{
						imageView.setImage(item.getPath(), true,selectedImages.size() - 4);
					}
					else
					{
						imageView.setImage(item.getPath(), false,selectedImages.size());
					}

					linearLayout.addView(imageView);
					final String path = item.getPath();
					// The tile's index in images is what openPreview receives as the preview
					// position.
					final int position = i;
					
					imageView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							try {
								// A null or empty path opens the selector with request code 0, not
								// the preview request code.
								if(path == null || "".compareTo(path)==0){
									Bundle bundle = new Bundle();
	    							bundle.putSerializable("selectphotoslist",selectedImages);
	    							IntentHelper.startForResult(act, PhotoSelectorActivity.class,bundle,0);
								}else{
									openPreview(position);
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					imageViews[i] = imageView;
					
					
					i++;
				}
				// The single row is attached only after all its tiles are built.
				if(linearLayout!=null){
					addView(linearLayout);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void clearImages() {
		removeAllViews();
	}

	/**
	 * act is stored before the rebuild so the new tiles' click handlers can use it.
	 */
	public void setData(List<ImageItem> list ,ArrayList<ImageItem> selectedImages,Activity act) {
		this.act=act;
		clearImages();
		this.images=list;
		this.selectedImages=selectedImages;
		addImages();
	}
}
