/*
 * Shows one ad on a dialog-styled page. show() stores the ad in a static field and starts the
 * page, and onCreate takes a snapshot of it and picks one of three layouts from which of name, des
 * and img are filled. initViews scales the layout to the screen against a 720x1280 reference and
 * loads the image with the image loader; in the image-only layout, the final size is taken from
 * the loaded bitmap. Tapping the image or the text runs the ad action and finishes, while the
 * close view only finishes. onDestroy clears the static ad and pending handler messages.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorun.ad.AdInfo;
import com.pelvevik.autorun.util.ImageLoaderUtil;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

/**
 * 显示广告对话框的页面
 */
public class ShowAdDialogActivity extends Activity {
    private static final String TAG = ShowAdDialogActivity.class.getSimpleName();
    /**
     * Set by show() before starting the page and cleared in onDestroy unless a later show() has
     * replaced it; onCreate finishes at once if it is null.
     */
    private static AdInfo adInfo = null;
    // The ad this page was created with.
    private AdInfo pageAd;
    /**
     * Its messages dismiss dialog when it is set and are ignored once the page has finished; the
     * queue is emptied in onDestroy.
     */
    private Handler handler;
    private AlertDialog dialog;
    //广告图片所在的布局根视图
    private View rootLayout;
    //关闭按钮
    private View closeView, textLayout;
    //广告图像视图
    private ImageView headImage;
    private TextView titleView, descView;
    /**
     * Layout chosen by getLayoutId, on which initViews branches; it stays -1 when onCreate
     * finished early.
     */
    private int layoutId = -1;

    private int getLayoutId() {
        // Reads the static adInfo, so it must only run when that is non-null, as onCreate ensures.
        // A missing name or description gives the image-only layout ad1; both texts present
        // without an image gives ad3; all three gives ad2.
        if (TextUtils.isEmpty(adInfo.name) || TextUtils.isEmpty(adInfo.des)) {
            return R.layout.activity_show_ad1;
        } else if (TextUtils.isEmpty(adInfo.img)) {
            return R.layout.activity_show_ad3;
        } else {
            return R.layout.activity_show_ad2;
        }
    }

    private void onAdClick() {
        try {
            // Uses pageAd rather than the static field, so the action matches the ad on screen
            // even after another show() call.
            AdInfo.handleAdAction(TAG, this, pageAd);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initHandler() {
        handler = new Handler() {
            public void handleMessage(Message msg) {
                try {
                    //判断页面是否还存活
                    if (NetUtil.isActivityFinished(ShowAdDialogActivity.this)) {
                        Logger.e(TAG, "Activity finished");
                        return;
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private void initViews() {
        try {
            rootLayout = findViewById(R.id.rootLay);
            headImage = (ImageView) findViewById(R.id.headImage);
            // The text views exist only outside the image-only layout; in ad1 they stay null,
            // which scaleView tolerates.
            if (layoutId != R.layout.activity_show_ad1) {
                //不是只有图片的显示样式
                textLayout = findViewById(R.id.textLay);
                titleView = (TextView) findViewById(R.id.titleView);
                descView = (TextView) findViewById(R.id.desView);
                titleView.setText(adInfo.name);
                descView.setText(adInfo.des);
                descView.setMovementMethod(ScrollingMovementMethod.getInstance());

                textLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        onAdClick();
                    }
                });
            }
            closeView = findViewById(R.id.closeView);
            headImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onAdClick();
                }
            });
            closeView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    finish();
                }
            });

            Display defaultDisplay = getWindowManager().getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            defaultDisplay.getMetrics(displayMetrics);
            // Scale is the smaller of the width and height ratios to a 720x1280 reference, so
            // scaled views fit both ways; e.g. a 1080x2340 screen gives 1.5 and about 1.83, so 1.5
            // is used.
            float scalex = displayMetrics.widthPixels * 1.0f / 720;
            float scaley = displayMetrics.heightPixels * 1.0f / 1280;
            float scale = scalex > scaley ? scaley : scalex;
            //修改背景图片布局大小
            scaleView(rootLayout, scale);
            //修改广告图片高度
            ViewGroup.LayoutParams imageParams = headImage.getLayoutParams();
            Logger.e(TAG, "height=" + imageParams.height + "," + imageParams.width);
            // Only the image height is scaled here; in ad1, width and height are replaced again
            // once the bitmap loads.
            imageParams.height = (int) (imageParams.height * scale);
            Logger.e(TAG, "height=" + imageParams.height);
            headImage.setLayoutParams(imageParams);
            scaleView(descView, scale);
            if (layoutId == R.layout.activity_show_ad1) {
                // The downloaded image is cached on disk but not in memory, and
                // RoundedBitmapDisplayer rounds its corners.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.ad_dlg_default_img)
                        .showImageForEmptyUri(R.drawable.ad_dlg_default_img)
                        .showImageOnFail(R.drawable.ad_dlg_default_img)
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .displayer(new RoundedBitmapDisplayer(20))
                        .build();
                ImageLoader.getInstance().displayImage(adInfo.img, headImage, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        // Sizes the root width and the image to the bitmap's pixel size times
                        // scale, e.g. a 600x800 bitmap at scale 1.5 gives 900x1200, and FIT_XY
                        // then stretches the image to exactly that box; a failed load keeps the
                        // placeholder and the earlier sizes.
                        if (bitmap != null) {
                            ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
                            Logger.e(TAG, "bitmap height=" + bitmap.getWidth() + "," + bitmap.getHeight());
                            //用最小的作为基准计算宽度
                            params.width = (int) (bitmap.getWidth() * scale);
                            rootLayout.setLayoutParams(params);

                            params = headImage.getLayoutParams();
                            Logger.e(TAG, "bitmap height=" + bitmap.getWidth() + "," + bitmap.getHeight());
                            params.width = (int) (bitmap.getWidth() * scale);
                            params.height = (int) (bitmap.getHeight() * scale);
                            Logger.e(TAG, "height=" + params.height);
                            headImage.setLayoutParams(params);
                            headImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
            } else if (layoutId == R.layout.activity_show_ad2) {
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.ad_dlg_default_img)
                        .showImageForEmptyUri(R.drawable.ad_dlg_default_img)
                        .showImageOnFail(R.drawable.ad_dlg_default_img)
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .displayer(new ImageLoaderUtil.RoundedBorderDisplayer(20, 3))
                        .build();
                // Layout ad2 draws the image with ImageLoaderUtil's RoundedBorderDisplayer and
                // keeps the already scaled layout sizes.
                ImageLoader.getInstance().displayImage(adInfo.img, headImage, options);
            } else {
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.show_ad_top_image_default)
                        .showImageForEmptyUri(R.drawable.show_ad_top_image_default)
                        .showImageOnFail(R.drawable.show_ad_top_image_default)
                        .cacheInMemory(false)
                        .cacheOnDisk(false)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                ImageLoader.getInstance().displayImage("drawable://" + R.drawable.show_ad_top_image_default, headImage, options);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将指定的视图根据比例尺进行缩放
     */
    private void scaleView(View view, float scale) {
        // Null views, such as descView in layout ad1, are skipped.
        if (view == null) {
            return;
        }
        try {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            Logger.e(TAG, "height=" + params.height + "," + params.width);
            // Multiplies the width and height by scale and truncates to int, e.g. 300x200 at 1.5
            // gives 450x300.
            params.width = (int) (params.width * scale);
            params.height = (int) (params.height * scale);
            Logger.e(TAG, "height=" + params.height);
            view.setLayoutParams(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示指定广告信息的对话框
     */
    public static void show(Activity context, AdInfo info) {
        // A null context returns before the static ad is touched, so any earlier ad stays in
        // place.
        if (context == null) {
            return;
        }
        // Stored before startActivity so that onCreate can read it.
        adInfo = info;
        //启动页面
        Intent intent = new Intent(context, ShowAdDialogActivity.class);
        context.startActivity(intent);
    }

    public void onCreate(Bundle savedInstanceState) {
        // Portrait is requested on every SDK level except O, and before super.onCreate runs.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);

        // The handler is created before the null check, so onDestroy can clear it even on the
        // early finish path.
        initHandler();
        pageAd = adInfo;
        if (adInfo == null) {
            finish();
        } else {
            layoutId = getLayoutId();
            setContentView(layoutId);
            initViews();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Clearing the static ad, unless a later show() has replaced it, means a page re-created
        // without a new show() call finishes instead of showing a stale ad.
        if (adInfo == pageAd) {
            adInfo = null;
        }
        Logger.e(TAG, "onDestroy");
        if (handler != null) {
            // Drops queued messages so none of them run against the destroyed page.
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void onPause() {
        super.onPause();
        // Analytics pause and resume calls are kept in matching pairs with onResume.
        MobclickAgent.onPause(this);
        Logger.e(TAG, "onPause");
    }

    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        Logger.e(TAG, "onResume");
    }
}
