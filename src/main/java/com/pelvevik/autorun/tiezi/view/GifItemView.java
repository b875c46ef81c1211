/*
 * Shows one image URL at a square size, with a progress wheel and progress text for GIFs. All
 * three constructors go through init, which sets vertical orientation and inflates the content
 * layout; initViews finds the GifImageView, the text and the wheel, and hides both progress
 * widgets. setData sizes the image view to width by width, then picks a loader by the URL suffix.
 * ".gif" URLs show the progress widgets and hand them to Downloader_img.displayGif, while other
 * URLs hide them and use the Universal Image Loader singleton. If inflation failed, the view
 * fields stay null and setData's resulting exception is caught and printed.
 */
package com.pelvevik.autorun.tiezi.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.tiezi.image.Downloader_img;
import com.nostra13.universalimageloader.core.ImageLoader;

import pl.droidsonroids.gif.GifImageView;

/**
 * 主要用来显示gif时显示外侧的有下载进度控件的部分
 */
public class GifItemView extends LinearLayout{

    private Context context;
    private TextView progressText;
    private GifImageView gifImageView;
    private ProgressWheel progressWheel;
    private View contentView;
    private LinearLayout.LayoutParams layoutParams;
    /**
     * Side length in pixels for both width and height of the image view; set by setData before
     * resizeImage reads it.
     */
    private int imageSize;

    public GifItemView(Context context) {
        super(context);
        init(context);
    }

    public GifItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressLint("NewApi")
    public GifItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        this.layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setOrientation(VERTICAL);
        setLayoutParams(this.layoutParams);
        initViews();
    }

    private void initViews() {
        try {
            // Inflated with a null parent, so the layout root's own layout attributes are ignored;
            // the MATCH_PARENT params passed to addView size it instead.
            this.contentView = LayoutInflater.from(this.context).inflate(R.layout.gifview_item, null);
            addView(this.contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // GIF 图片
            this.gifImageView = (GifImageView) this.contentView.findViewById(R.id.gif_photo_view);
            //进度文字
            this.progressText = (TextView) this.contentView.findViewById(R.id.tv_progress);
            //加载动画
            this.progressWheel = (ProgressWheel) this.contentView.findViewById(R.id.progress_wheel);

            // Both widgets start hidden; only the ".gif" branch of setData makes them visible.
            this.progressText.setVisibility(View.GONE);
            this.progressWheel.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 更改图片的大小，根据传进来的width
    private void resizeImage(GifImageView imageView) {
        // Width and height both get imageSize, so the view is always square: setData(url, 300,
        // ...) gives a 300 by 300 view whose maximum size is also capped at 300.
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = this.imageSize;
        layoutParams.height = this.imageSize;

        imageView.setLayoutParams(layoutParams);
        imageView.setMaxWidth(this.imageSize);
        imageView.setMaxHeight(this.imageSize);
    }

    //不带进度的展示图片
    public void loadImage(String url){
        // Does not change imageSize or the progress widgets, so they keep whatever state the last
        // setData left.
        Downloader_img.displayImage(url, gifImageView);
    }

    public void setData(String url, int width, boolean isrecycle) {
        try {
            this.imageSize = width;
            resizeImage(this.gifImageView);
            System.out.println("GifItemView setData url: "+url);
            // String.endsWith is case-sensitive, so ".GIF" or a URL with a query string after
            // ".gif" takes the plain loader branch.
            if (url.endsWith(".gif")) {
                this.progressText.setVisibility(View.VISIBLE);
                this.progressWheel.setVisibility(View.VISIBLE);
                Downloader_img.displayGif(url, this.gifImageView, this.progressWheel, this.progressText, width,isrecycle);
            } else {
                // Hiding here matters when the view is reused: a view that last showed a GIF would
                // otherwise keep its progress wheel visible.
                this.progressText.setVisibility(View.GONE);
                this.progressWheel.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage(url, gifImageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
