package com.pelvevik.autorun.tiezi.image;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.pelvevik.autorun.tiezi.view.ProgressWheel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.WeakHashMap;

import pl.droidsonroids.gif.GifImageView;

/**
 * 帖子图片的显示：普通图片交给ImageLoader，gif先下载到ImageLoader2的缓存(显示下载进度)再显示
 */
public class Downloader_img {

    // the latest displayGif request for each view, touched on the main thread only
    private static final Map<GifImageView, Object> sViewTokens = new WeakHashMap<GifImageView, Object>();

    public static void displayImage(String url, GifImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView);
    }

    /**
     * isrecycle: drop the image shown before. width is already applied to the view by GifItemView.
     */
    public static void displayGif(final String url, final GifImageView gifView, final ProgressWheel progressWheel,
                                  final TextView progressText, int width, boolean isrecycle) {
        if (isrecycle) {
            gifView.setImageDrawable(null);
        }
        final Object token = new Object();
        sViewTokens.put(gifView, token);
        final File file = new File(ImageLoader2.cacheDir + ImageLoader2.getCacheKey(url));
        if (file.exists()) {
            showGif(file, gifView, progressWheel, progressText, true);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean loaded = false;
                File tmp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
                InputStream in = null;
                OutputStream out = null;
                try {
                    file.getParentFile().mkdirs();
                    in = new BaseImageDownloader(gifView.getContext()).getStream(url, null);
                    out = new FileOutputStream(tmp);
                    loaded = IoUtils.copyStream(in, out, new IoUtils.CopyListener() {
                        @Override
                        public boolean onBytesCopied(final int current, final int total) {
                            progressText.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (sViewTokens.get(gifView) != token) return;
                                    progressText.setText(total > 0 ? current * 100L / total + "%" : "");
                                }
                            });
                            return true;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    IoUtils.closeSilently(in);
                    IoUtils.closeSilently(out);
                }
                final boolean ok = loaded && tmp.renameTo(file);
                gifView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (sViewTokens.get(gifView) != token) return;
                        showGif(file, gifView, progressWheel, progressText, ok);
                    }
                });
            }
        }).start();
    }

    private static void showGif(File file, GifImageView gifView, ProgressWheel progressWheel, TextView progressText, boolean loaded) {
        progressWheel.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        if (loaded) {
            gifView.setImageURI(Uri.fromFile(file));
        }
    }
}
