/*
 * Shows the first 12 images of an ImageItem list as square grid cells whose edge is the size given
 * to the constructor. Each cell loads its URL through ImageLoader: it starts with FIT_XY so the
 * placeholder fills the cell, then switches to CENTER_CROP once the image has loaded. When there
 * are more than 12 images, the twelfth cell also shows a "+N" count and an overlay. The needPay
 * flag starts true, can be changed with setNeedPay, and decides whether each cell shows a shadow
 * overlay the next time it is bound.
 */
package com.pelvevik.autorun.tiezi.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.util.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import lib.imagepicker.model.ImageItem;

import java.util.List;

public class PostImageGridAdapter extends BaseAdapter {

    private final String logTag = PostImageGridAdapter.class.getSimpleName();

    private Context context;
    private List<ImageItem> items;
    /**
     * Edge length used as both the width and the height of the picture, its overlay and, when
     * needPay is set, the shadow text.
     */
    private int size;
    private boolean needPay;
    private DisplayImageOptions displayOptions;

    public PostImageGridAdapter(Context context,
                                List<ImageItem> items, int size) {
        this.context = context;
        this.items = items;
        this.size = size;
        this.needPay = true;

        // Loading, empty-URL and failed images all show the default drawable. Images are cached on
        // disk only and decoded as RGB_565.
        displayOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.app_image_default) // 在ImageView加载过程中显示图片
                .showImageForEmptyUri(R.drawable.app_image_default)// image连接地址为空时
                .showImageOnFail(R.drawable.app_image_default) // image加载失败
                .cacheInMemory(false)
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Replaces the view's existing layout params with a size-by-size square.
     */
    private void resizeImage(ImageView v) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.width = size;
        params.height = size;
        v.setLayoutParams(params);
        v.setMaxWidth(size);
        v.setMaxHeight(size);
    }

    private void resizeText(TextView v) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.width = size;
        params.height = size;
        v.setLayoutParams(params);
        v.setMaxWidth(size);
        v.setMaxHeight(size);
    }

    public void setNeedPay(boolean b) {
        Logger.e("setNeedPay", "setNeedPay " + b);
        this.needPay = b;
    }

    @Override
    public int getCount() {
        // Capped at 12 cells; for example, 20 items give 12 cells.
        if (items.size() <= 12) {
            return items.size();
        } else {
            return 12;
        }
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        try {
            // getCount is 0 for an empty list, so the grid should not reach this branch.
            if (items.size() == 0) {
                return null;
            }
            ImageHolder holder;
            if (convertView == null || convertView.getTag() == null) {
                // A null root means the row's own XML layout params are not applied; the grid
                // gives it default params.
                convertView = (LinearLayout) LinearLayout.inflate(context,
                        R.layout.detailpicgriditem, null);

                holder = new ImageHolder();
                holder.picView = (ImageView) convertView
                        .findViewById(R.id.detail_pic_img);
                holder.showMoreView = (TextView) convertView.findViewById(R.id.detail_show_more);
                holder.zhaoView = (ImageView) convertView.findViewById(R.id.detail_pic_zhao);
                holder.gifLabel = (ImageView) convertView.findViewById(R.id.detail_gif_lable1);
                holder.shadowView = (TextView) convertView.findViewById(R.id.shadow);
                // Sizing happens only when a row is inflated; recycled rows keep the size they
                // already have.
                this.resizeImage(holder.picView);
                this.resizeImage(holder.zhaoView);
                convertView.setTag(holder);


            } else {
                holder = (ImageHolder) convertView.getTag();
            }
            // Reset on every bind so that a recycled cell shows the placeholder stretched to fill
            // it until the new image loads.
            holder.picView.setScaleType(ImageView.ScaleType.FIT_XY);
            final ImageHolder captured = holder;
            ImageLoader.getInstance().displayImage(items.get(position).getUrl(), holder.picView, displayOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    captured.picView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
            
            // The check is case-sensitive, so a URL ending in ".GIF" gets no label.
            if (items.get(position).getUrl().endsWith(".gif")) {
            	holder.gifLabel.setVisibility(View.VISIBLE);
            } else {
            	holder.gifLabel.setVisibility(View.GONE);
            }
            
            // Example: with 15 items, cell 11 shows "+3" for the images beyond the first 12, drawn
            // over its own image.
            if (items.size() > 12 && position == 11) {
            	holder.showMoreView.setVisibility(View.VISIBLE);
            	holder.showMoreView.setText("+" + (items.size()-12));
            	holder.zhaoView.setVisibility(View.VISIBLE);
            	// 设置空阴影  
            	holder.shadowView.setText("");
            } else {
            	holder.showMoreView.setVisibility(View.GONE);
            	holder.zhaoView.setVisibility(View.GONE);
            	// 设置点击可以查看的阴影  
            	holder.shadowView.setText(R.string.pay_score_look);
            }
            
            // INVISIBLE keeps the shadow's space in the layout, whereas GONE would remove it.
            if (this.needPay) {
                this.resizeText(holder.shadowView);
                holder.shadowView.setVisibility(View.VISIBLE);
            }else{
                holder.shadowView.setVisibility(View.INVISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    static class ImageHolder {
        ImageView picView;
        ImageView zhaoView;
        ImageView gifLabel;
        TextView shadowView;
        TextView showMoreView;
    }


}
