/*
 * Shows one of several load states inside a FrameLayout: init inflates load_data_view_layout into
 * this view and findViews keeps its loading image, fail view, empty text and empty image. Each
 * show method makes the container visible, switches on one of those children and hides the others,
 * while hideFailView, hideAll and stopLoading make the container itself invisible. The loading
 * image's background is cached as an AnimationDrawable on first use and started or stopped by the
 * loading methods.
 */
package com.pelvevik.autorun.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorun.R;

/**
 * 通用的3种状态的加载动画(加载中，加载完成但无数据，加载失败)
 */
public class CommonLoadAnimView extends FrameLayout {
    private Context context;
    private ImageView loadingImage;
    private View failView;
    private TextView emptyText;
    private ImageView emptyImage;
    private FrameLayout containerLayout;
    private OnClickListener retryListener;
    private AnimationDrawable loadingAnimation = null;

    public interface LoadAnimCallback {
    }

    public CommonLoadAnimView(Context context) {
        super(context);
        init(context);
    }

    public CommonLoadAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CommonLoadAnimView(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void inflateLayout() {
        try {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Attaching to this view makes the layout part of this FrameLayout, which is why
            // findViews can look its children up on this.
            inflater.inflate(R.layout.load_data_view_layout, this, true);
            findViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init(Context context) {
        this.context = context;
        inflateLayout();
    }

    private void findViews() {
        try {
            loadingImage = (ImageView) findViewById(R.id.common_loading);
            failView = findViewById(R.id.loadFailView);
            emptyText = (TextView) findViewById(R.id.common_loadnothingTextView);
            emptyImage = (ImageView) findViewById(R.id.common_loadnothingImageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener is set on failView only, so tapping the failure view calls it; retryListener
     * just keeps a reference.
     */
    public void setRetryListener(OnClickListener l) {
        try {
            retryListener = l;
            failView.setOnClickListener(l);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 隐藏失败按钮
     */
    public void hideFailView() {
        // Hiding the container as well as failView takes every child off the screen.
        setVisibility(View.INVISIBLE);
        if (failView != null) {
            failView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 隐藏所有视图
     */
    public void hideAll() {
        // The fail view and loading image keep their own visibility here, but they are not drawn
        // while the container is invisible, and each show method sets them again.
        setVisibility(View.INVISIBLE);
        if (emptyText != null) {
            emptyText.setVisibility(View.INVISIBLE);
        }
        if (emptyImage != null) {
            emptyImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 显示加载失败的提示
     */
    public void showFailView() {
        setVisibility(View.VISIBLE);
        // Only failView is checked; the other three children are expected to have been found by
        // findViews as well.
        if (failView != null) {
            failView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.INVISIBLE);
            emptyImage.setVisibility(View.INVISIBLE);
            loadingImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 显示加载完成没有数据的提示
     */
    public void showDefaultEmpty() {
        showEmptyImage(R.drawable.load_common_nothing_img);
    }

    /**
     * resourceId replaces the empty image's drawable on each call; showDefaultEmpty passes
     * load_common_nothing_img.
     */
    public void showEmptyImage(int resourceId) {
        setVisibility(View.VISIBLE);
        if (emptyImage != null) {
            failView.setVisibility(View.INVISIBLE);
            loadingImage.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.INVISIBLE);

            emptyImage.setImageResource(resourceId);
            emptyImage.setVisibility(View.VISIBLE);
        }
    }

    public void showDataEmpty() {
        showEmptyText(getResources().getString(R.string.data_is_empty));
    }

    /**
     * msg becomes the empty text; showDataEmpty passes the data_is_empty string.
     */
    public void showEmptyText(String msg) {
        setVisibility(View.VISIBLE);
        if (emptyText != null) {
            failView.setVisibility(View.INVISIBLE);
            loadingImage.setVisibility(View.INVISIBLE);
            emptyImage.setVisibility(View.INVISIBLE);
            emptyText.setText(msg);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    public void showLoading() {
        try {
            setVisibility(View.VISIBLE);
            // The cast assumes the loading image's background is an AnimationDrawable; if it is
            // not, the exception is caught and printed and nothing below runs.
            if (loadingAnimation == null) {
                loadingAnimation = (AnimationDrawable) loadingImage
                        .getBackground();
            }
            // If the background is null the cache stays null, the children are left as they were,
            // the white background is still applied, and the next call tries the lookup again.
            if (loadingAnimation != null) {
                failView.setVisibility(View.INVISIBLE);
                emptyText.setVisibility(View.INVISIBLE);
                emptyImage.setVisibility(View.INVISIBLE);
                loadingImage.setVisibility(View.VISIBLE);
                loadingAnimation.start();
            }
            // 设置背景色
            setBackgroundColor(getResources().getColor(R.color.white));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否透明背景
     *
     * @param transparent
     */
    public void showLoadingWithBackground(boolean transparent) {
        // Repeats showLoading's steps; only the container background differs, transparent_color
        // when transparent is true and white otherwise.
        try {
            setVisibility(View.VISIBLE);
            if (loadingAnimation == null) {
                loadingAnimation = (AnimationDrawable) loadingImage
                        .getBackground();
            }
            if (loadingAnimation != null) {
                failView.setVisibility(View.INVISIBLE);
                emptyText.setVisibility(View.INVISIBLE);
                emptyImage.setVisibility(View.INVISIBLE);
                loadingImage.setVisibility(View.VISIBLE);
                loadingAnimation.start();
            }
            // 设置背景色
            setBackgroundColor(transparent ? getResources().getColor(R.color.transparent_color)
                    : getResources().getColor(R.color.white));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopLoading() {
        // The container is hidden even when no animation was cached; the loading image itself is
        // hidden only when one was.
        setVisibility(View.INVISIBLE);
        if (loadingAnimation != null) {
            loadingAnimation.stop();
            loadingImage.setVisibility(View.INVISIBLE);
        }
    }
}
