/*
 * Feeds a horizontal Gallery with one card per device, followed by trailer cards for trying or
 * buying. The adapter owns a private copy of the device list, filled by setDevices. computeCount
 * and getView both read that list, and the try-play setting through showBuyItem, so the count and
 * the position-to-view mapping stay in step. Device cards are reused through a view holder stored
 * as the view's tag, while trailer cards are inflated fresh each time. autoScreenShoot finds the
 * selected card's screenshot view and hands it to loadScreenshot, which checks device state,
 * network and the Wi-Fi-only setting before asking ImageLoader for the image.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelvevik.autorun.DeviceDetailActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.SystemSettingActivity;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.network.SettingsPrefs;
import com.pelvevik.autorun.util.ImageLoaderUtil;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class DeviceGalleryAdapter extends BaseAdapter {

    private final String TAG = DeviceGalleryAdapter.class.getSimpleName();

    /**
     * Receives the tapped device together with the adapter's own list, not a copy, so a listener
     * that changes that list changes the adapter's data.
     */
    public interface OnDeviceClickListener {
        void onDeviceClick(DeviceInfo dev, List<DeviceInfo> devices);
    }

    private OnDeviceClickListener clickListener;
    private Context context;
    private List<DeviceInfo> devices;
    /**
     * Uses the same fallback image and rounded border as the set below, and turns off both memory
     * and disk caching, so each screenshot request goes back to the network instead of showing a
     * stored copy.
     */
    private DisplayImageOptions shotOptions;
    private DisplayImageOptions shotOptionsNoLoading;
    private LayoutInflater inflater;
    private Resources resources;
    /**
     * Pixel size of a screenshot card after scaling; zero means not yet computed, which makes
     * calculateScale do its full calculation.
     */
    private int itemWidth;
    private int itemHeight;
    private float fitScale = 0f;
    private boolean wifiOnly = false;

    private int screenWidth;
    private int screenHeight;

    public DeviceGalleryAdapter(Context context, List<DeviceInfo> devices) {
        this.context = context;
        resources = context.getResources();
        inflater = LayoutInflater.from(this.context);
        // The list is created before setDevices so that setDevices takes its clear-and-copy path
        // and the adapter never holds the caller's list.
        this.devices = new ArrayList<DeviceInfo>();
        setDevices(devices);
        wifiOnly = SettingsPrefs.isTryPlayShown(context);
        // 加载时显示的图片
        shotOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(
                        R.drawable.gallery_device_list_device_shoot_default_img_1)
                .showImageForEmptyUri(R.drawable.gallery_device_list_device_shoot_default_img_1)
                .showImageOnFail(
                        R.drawable.gallery_device_list_device_shoot_default_img_1)
                .cacheInMemory(false).cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(
                        new ImageLoaderUtil.RoundedBorderDisplayer((int) resources
                                .getDimension(R.dimen.device_list_device_shot_corner1)))
                .build();

        // Built like shotOptions but without a loading image; loadScreenshot picks it when
        // noDefImg is true.
        shotOptionsNoLoading = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.gallery_device_list_device_shoot_default_img_1)
                .showImageOnFail(
                        R.drawable.gallery_device_list_device_shoot_default_img_1)
                .cacheInMemory(false).cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(
                        new ImageLoaderUtil.RoundedBorderDisplayer((int) resources
                                .getDimension(R.dimen.device_list_device_shot_corner1)))
                .build();

        // Zeroing the item size right before calculateScale forces the calculation, since
        // calculateScale returns early once both dimensions are nonzero.
        itemWidth = 0;
        itemHeight = 0;
        calculateScale();
    }

    private boolean isPlayable() {
        return true;
    }

    /**
     * Scales the designed card size to the screen against a 720 by 1280 baseline, taking the
     * smaller of the two ratios so the card fits both ways. Example: a 1080 by 2340 screen gives
     * scaleW 1.5 and scaleH about 1.83, so fitScale is 1.5 and a 300 px dimension becomes 450 px.
     * If anything throws before the final assignments, itemWidth and itemHeight stay zero and the
     * next call tries again.
     */
    private void calculateScale() {
        try {
            if (itemWidth * itemHeight != 0) {
                return;
            }

            // 720,1280
            if (screenWidth * screenHeight <= 0) {
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                screenWidth = dm.widthPixels;
                screenHeight = dm.heightPixels;
                Logger.e(TAG, "screen size=" + screenWidth + "*" + screenHeight);
            }

            float scaleW = 1.0f * screenWidth / 720;
            float scaleH = 1.0f * screenHeight / 1280;
            fitScale = scaleW > scaleH ? scaleH : scaleW;
            Logger.e(TAG, "fitScale=" + fitScale);

            int tempWidth = (int) resources
                    .getDimension(R.dimen.device_list_device_shot_width);
            // The cast truncates after multiplying, so a 301 px dimension at scale 1.5 becomes
            // 451, not 451.5.
            tempWidth = (int) (tempWidth * fitScale);

            int tempHeight = (int) resources
                    .getDimension(R.dimen.device_list_device_shot_height);
            tempHeight = (int) (tempHeight * fitScale);

            itemWidth = tempWidth;
            itemHeight = tempHeight;

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reuses convertView only when it carries a view holder tag. Trailer cards never set a tag, so
     * a recycled trailer is never mistaken for a device card; a fresh layout is inflated instead.
     */
    private View getDeviceView(View convertView, int position) {
        DeviceViewBinder.DeviceViewHolder holder;
        if (convertView != null && convertView.getTag() != null) {
            holder = (DeviceViewBinder.DeviceViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.gallery_device_item, null);
            holder = new DeviceViewBinder.DeviceViewHolder(convertView);
            convertView.setTag(holder);
        }

        final DeviceInfo dev = devices.get(position);
        DeviceViewBinder.bindDeviceItem(context, holder, position, dev, shotOptions,
                true);
        // The listener is replaced on every bind, so a recycled card reports the device now at
        // this position rather than the one it first showed.
        holder.detailView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (clickListener != null) {
                    clickListener.onDeviceClick(dev, devices);
                }
            }
        });

        return convertView;
    }

    /**
     * Ignores convertView and inflates a new layout on every call, so these cards are never
     * recycled and carry no tag.
     */
    private View getBuyView(View convertView, int position) {
        convertView = inflater.inflate(R.layout.gallery_device_buy_item, null);
        DeviceViewBinder.BuyDeviceViewHolder holder = new DeviceViewBinder.BuyDeviceViewHolder(convertView);
        DeviceViewBinder.bindBuyDevice(holder, position, shotOptions);
        return convertView;
    }

    private View getBuyTipView(View convertView, int position) {
        convertView = inflater.inflate(R.layout.gallery_device_buy_item, null);
        DeviceViewBinder.BuyDeviceViewHolder holder = new DeviceViewBinder.BuyDeviceViewHolder(convertView);
        DeviceViewBinder.bindBuyPcDevice(holder, position);
        return convertView;
    }

    private View getTryPlayView(View convertView, int position) {
        convertView = inflater.inflate(R.layout.gallery_device_try_play_item, null);
        return convertView;
    }

    private void loadScreenshot(Context context, boolean silent, boolean noDefImg,
                                DeviceInfo dev, ImageView view) {
        try {
            // Checks run in order: device offline, no network, then the wifi-only setting. Toasts
            // appear only when silent is false; the wifi-only skip is silent either way. A null
            // dev passes the first check.
            if (dev != null && !dev.isOnline()) {// 设备不在线就不截图
                Logger.e(TAG, "设备不在线，不截图");
                if (!silent) {
                    Toast.makeText(context, R.string.device_is_offline,
                            Toast.LENGTH_SHORT).show();
                }
                return;
            }

            if (!NetUtil.isNetworkAvailable(context)) {
                if (!silent) {
                    Toast.makeText(context, R.string.no_network,
                            Toast.LENGTH_SHORT).show();
                }
                return;
            }
            if (SystemSettingActivity.isShotOnlyInWifi(context)){
                if(!NetUtil.isWifi(context)) {
                    Logger.e(TAG,"当前不处于wifi下，不截图(因设置了仅wifi下截图)");
                    return;
                }
            }

            // Each callback only logs its stage; ImageLoader itself puts the bitmap or fallback
            // image into the view.
            ImageLoadingListener l = new ImageLoadingListener(){

                @Override
                public void onLoadingCancelled(String arg0, View arg1) {
                    Logger.e(TAG,"加载截屏取消");
                }

                @Override
                public void onLoadingComplete(String arg0, View arg1,
                                              Bitmap arg2) {
                    Logger.e(TAG,"加载截屏成功");
                }

                @Override
                public void onLoadingFailed(String arg0, View arg1,
                                            FailReason arg2) {
                    Logger.e(TAG,"加载截屏失败");
                }

                @Override
                public void onLoadingStarted(String arg0, View arg1) {
                    Logger.e(TAG,"开始加载截屏");
                }
            };

            String url = DeviceDetailActivity.buildShotUrl(dev, context);
            if (noDefImg) {
                ImageLoader.getInstance().displayImage(url, view,
                        shotOptionsNoLoading, l);
            } else {
                // Without an options argument, ImageLoader applies its configured default options
                // here rather than shotOptions.
                ImageLoader.getInstance().displayImage(url, view,l);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearLayout(LinearLayout lay) {
    }

    private void resizeImageView(ImageView view) {
        try {
            calculateScale();
            ViewGroup.LayoutParams params = view.getLayoutParams();

            params.width = itemWidth;
            params.height = itemHeight;
            view.setLayoutParams(params);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * True only when the try-play setting is on and the list is empty; with devices present it is
     * always false. That choice decides the trailer layout in both getView and computeCount.
     */
    public boolean showBuyItem() {
        return SettingsPrefs.isTryPlayShown(context)&&!hasDevices();
    }

    /* public getter methods */
    public List<DeviceInfo> getDevices() {
        return devices;
    }

    public int getDeviceCount() {
        if (devices == null) {
            return 0;
        }
        return devices.size();
    }

    public DeviceInfo getDevice(int arg0) {
        return devices.get(arg0);
    }

    @Override
    public int getCount() {
        return computeCount();
    }

    @Override
    public Object getItem(int arg0) {
        // Returns null for every position, and getItemId returns 0 for every position; callers
        // reach devices through getDevice or getDevices instead.
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int arg0, View convertView, ViewGroup arg2) {
        // Positions below the device count are device cards. With 3 devices, showBuyItem is false
        // and position 3 gets the buy card. With no devices and showBuyItem true, position 0 is
        // the try-play card and position 1 the buy card. With no devices and showBuyItem false,
        // position 0 is the buy card. Any other trailing position either returns convertView
        // unchanged or falls through to the buy-tip card.
        if (arg0 >= getDeviceCount()){
            if (showBuyItem()){
                if(arg0 == getDeviceCount()) {
                    return getTryPlayView(convertView, arg0);
                }else if(arg0 == getDeviceCount()+1) {
                    return getBuyView(convertView, arg0);
                }
            }else{
                if(arg0==getDeviceCount()) {
                    return getBuyView(convertView, arg0);
                }else if(arg0!=getDeviceCount()+1) {
                    return convertView;
                }
            }
            return getBuyTipView(convertView, arg0);
        } else {
            return getDeviceView(convertView, arg0);
        }
    }

    /**
     * isPlayable returns true, so with devices the count is the device count plus one trailer
     * card. With no devices the count is two when showBuyItem holds, otherwise one, matching the
     * positions getView handles.
     */
    public int computeCount() {
        if (hasDevices()) {
             if (isPlayable()){
                 return getDeviceCount()+1;
             }else{
                 return getDeviceCount()+2;
             }
        } else {
            if(showBuyItem()) {
                return 2;
            }
        }
        return 1;
    }
    public boolean hasDevices() {
        return devices != null && devices.size() > 0;
    }

    public void autoScreenShoot(Gallery gallery) {
        try {
            if (gallery == null || !hasDevices()) {
                return;
            }
            // Only a selected device card with time remaining and a deviceShoot view is captured.
            // silent=true suppresses toasts, and noDefImg=true keeps the current image while
            // loading.
            int curIndex = gallery.getSelectedItemPosition();
            Logger.e(TAG, "autoScreenShoot curIndex="+curIndex);
            // Positions at or past the device count are trailer cards and get no screenshot.
            if (curIndex < devices.size()) {

                DeviceInfo dev = devices.get(curIndex);
                // getChildAt indexes only the children currently laid out, so the adapter position
                // is shifted by the first visible position: selected position 5 with first visible
                // 4 gives child 1. A null child would throw in findViewById, and the catch below
                // absorbs that.
                View view = gallery.getChildAt(curIndex-gallery.getFirstVisiblePosition());
                Logger.e(TAG, "autoScreenShoot FirstVisiblePosition="+gallery.getFirstVisiblePosition());
                ImageView deviceShoot = (ImageView) view
                        .findViewById(R.id.deviceShoot);
                if (dev != null && dev.remainSeconds > 0 && deviceShoot != null) {
                    loadScreenshot(context, true, true, dev, deviceShoot);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* public setter methods */

    public void setDevices(List<DeviceInfo> devices) {
        // Clears the adapter's own list and copies into it rather than keeping the caller's
        // reference; a null argument leaves the adapter empty. No notifyDataSetChanged is called
        // here, so the caller refreshes the gallery itself.
        if (this.devices != null) {
            this.devices.clear();
        } else {
            this.devices = new ArrayList<DeviceInfo>();
        }
        if (devices != null) {
            this.devices.addAll(devices);
        }
    }

    public void setOnDeviceClickListener(OnDeviceClickListener l) {
        this.clickListener = l;
    }

}
