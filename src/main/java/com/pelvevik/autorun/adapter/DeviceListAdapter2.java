/*
 * Shows device entries in a RecyclerView grid whose column count selects the item layout,
 * placeholder image and corner radius. The constructor binds a copy of the given devices with one
 * empty DeviceInfo appended. Any entry with an empty deviceId counts as that extra entry, and both
 * T and N branch on isPlaceholder to give it the buy layout and binding. N keeps a
 * DeviceViewHolder in each device view's tag and the DeviceInfo in its screenshot view's tag, and
 * autoLoadImage later reads both back to reload the screenshot. Clicks go to the
 * OnDeviceListListener passed to setDeviceListListener.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvevik.autorun.DeviceDetailActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.adapter.DeviceViewBinder.BuyDeviceViewHolder;
import com.pelvevik.autorun.adapter.DeviceViewBinder.DeviceViewHolder;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.util.DensityUtils;
import com.pelvevik.autorun.util.ImageLoaderUtil;
import com.pelvevik.autorun.util.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.superrecycleview.superlibrary.b.c_2;
import com.superrecycleview.superlibrary.b.d_2;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter2 extends d_2<DeviceInfo>{

    private final String TAG = DeviceListAdapter2.class.getSimpleName();
    private Context context;

    /**
     * Pixel height given to each item's R.id.item view, computed once in the constructor from
     * screen width and spanCount.
     */
    private int itemHeight;

    /**
     * Holds the caller's list itself, without the appended entry, and is null if the constructor
     * got null; listener callbacks and getDevices hand out this list.
     */
    private List<DeviceInfo> devices = new ArrayList<DeviceInfo>();

    private DisplayImageOptions imageOptions;
    /**
     * Same settings as imageOptions except that no image is set for the loading phase.
     */
    private DisplayImageOptions autoLoadOptions;
    private LayoutInflater inflater;

    // 设备条目布局
    private int itemLayoutRes;
    // 购买条目布局
    private int buyLayoutRes;

    /**
     * Column count; only 2, 3 and 4 have cases in the constructor's switch.
     */
    private int spanCount;

    public DeviceListAdapter2(Context context, List<DeviceInfo> mDatas, int spanCount) {
        super(context);
        this.context = context;
        this.devices = mDatas;
        this.spanCount = spanCount;
        // Binding uses this copy with one empty DeviceInfo at the end, so the caller's list never
        // gets that entry; with null mDatas the copy holds only the empty entry.
        List<DeviceInfo> bingData = new ArrayList<DeviceInfo>();
        if(mDatas != null) {
            bingData.addAll(mDatas);
        }
        // 末尾追加购买条目
        bingData.add(new DeviceInfo());
        d0(bingData);
        inflater = LayoutInflater.from(context);

        Resources res = context.getResources();
        int defaultImage =  0;
        int corner = 0;
        int buyItemLayout = 0;
        int itemLayout = 0;

        // For any spanCount other than 2, 3 or 4, the default branch leaves layouts, image and
        // corner at 0, so T returns 0 as the layout resource.
        switch (spanCount) {
            case 2: {
                itemLayout = R.layout.gallery_device_item_num2;
                buyItemLayout = R.layout.gallery_device_buy_item2;
                defaultImage = R.drawable.gallery_device_list_device_shoot_default_img_2;
                corner = (int)res.getDimension(R.dimen.device_list_device_shot_corner2);
                break;
            }
            case 3: {
                itemLayout = R.layout.gallery_device_item_num3;
                buyItemLayout = R.layout.gallery_device_buy_item3;
                defaultImage = R.drawable.gallery_device_list_device_shoot_default_img_3;
                corner = (int)res.getDimension(R.dimen.device_list_device_shot_corner3);
                break;
            }
            case 4: {
                itemLayout = R.layout.gallery_device_item_num4;
                buyItemLayout = R.layout.gallery_device_buy_item4;
                defaultImage = R.drawable.gallery_device_list_device_shoot_default_img_4;
                corner = (int)res.getDimension(R.dimen.device_list_device_shot_corner4);
                break;
            }
            default: {
                break;
            }
        }

        itemLayoutRes = itemLayout;
        buyLayoutRes = buyItemLayout;

        // Both option sets turn off memory and disk caching, decode as RGB_565 and draw rounded
        // corners with the span-specific radius.
        imageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(defaultImage) // 设置图片在下载期间显示的图片
            .showImageForEmptyUri(defaultImage) // 设置图片Uri为空或是错误的时候显示的图片
            .showImageOnFail(defaultImage) // 设置图片加载/解码过程中错误时候显示的图片
            .cacheInMemory(false) // 设置下载的图片是否缓存在内存中
            .cacheOnDisk(false) // 设置下载的图片是否缓存在SD卡中
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new ImageLoaderUtil.RoundedBorderDisplayer(corner)) // 设置成圆角图片
            .build();

        autoLoadOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(defaultImage) // 设置图片Uri为空或是错误的时候显示的图片
            .showImageOnFail(defaultImage) // 设置图片加载/解码过程中错误时候显示的图片
            .cacheInMemory(false) // 设置下载的图片是否缓存在内存中
            .cacheOnDisk(false) // 设置下载的图片是否缓存在SD卡中
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new ImageLoaderUtil.RoundedBorderDisplayer(corner)) // 设置成圆角图片
            .build();

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int deviceWidth = dm.widthPixels;
        int deviceHeight = dm.heightPixels;
        Logger.e(TAG, "screen size=" + deviceWidth + "*" + deviceHeight);
        // Base screenshot size from resources; only the ratio between scaled column width and
        // shotWidth matters for the height.
        int shotWidth = (int)(context.getResources().getDimension(R.dimen.device_list_device_shot_width));
        int shotHeight = (int)(context.getResources().getDimension(R.dimen.device_list_device_shot_height));
        // 按屏幕宽度和列数缩放截图高度
        float scale = (deviceWidth - (spanCount + 1)*DensityUtils.dip2px(context, 8))*1.0f/spanCount/shotWidth;
        // Example: width 1080 px, spanCount 3 and dip2px(8) = 24 give (1080 - 4*24)/3 = 328 px per
        // column; with shotWidth 300 and shotHeight 500 the scale is about 1.093, and itemHeight
        // truncates to 546.
        itemHeight = (int)(scale*shotHeight);
        // Recomputes the ratio from the truncated itemHeight, so the logged value is the scale
        // actually applied.
        float rightScale = itemHeight*1.0f/shotHeight;
        Logger.e(TAG, "scale=" + rightScale);
    }

    /**
     * After the superclass call, sets the height of the child with id R.id.item to itemHeight so
     * all grid cells share the constructor's height; views without that id keep their layout
     * height.
     */
    @Override
    public c_2 u(ViewGroup v, int viewType) {
        c_2 holder = super.u(v, viewType);
        View itemView = holder.q.findViewById(R.id.item);
        if(itemView != null) {
            ViewGroup.LayoutParams p = itemView.getLayoutParams();
            p.height = itemHeight;
        }
        return holder;
    }

    @Override
    protected void N(c_2 holder, final DeviceInfo device, final int position) {
        Logger.e(TAG, "convert");
        try {
            if(isPlaceholder(device)) {
                BuyDeviceViewHolder buyDeviceViewHolder = new BuyDeviceViewHolder(holder.q);
                DeviceViewBinder.bindBuyDevice(buyDeviceViewHolder, position, imageOptions);
                holder.q.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(deviceListListener != null) {
                            deviceListListener.onAddClick();
                        }
                    }
                });
            } else {
                DeviceViewHolder deviceViewHolder = null;
                // The holder is cached in the item view's tag, so a recycled view skips the
                // findViewById lookups in the DeviceViewHolder constructor.
                if(holder.q.getTag() instanceof DeviceViewHolder) {
                    Logger.e(TAG, "is tag");
                    deviceViewHolder = (DeviceViewHolder)holder.q.getTag();
                } else {
                    deviceViewHolder = new DeviceViewHolder(holder.q);
                    holder.q.setTag(deviceViewHolder);
                }
                DeviceViewBinder.bindDeviceItem(context, deviceViewHolder, position, device, imageOptions, true);
                // autoLoadImage reads this DeviceInfo back to rebuild the screenshot URL for this
                // view.
                if(deviceViewHolder.shootView != null) {
                    deviceViewHolder.shootView.setTag(device);
                }

                // Listeners are set again on every bind, so the captured device always matches the
                // entry now shown; both callbacks also receive the full devices list.
                deviceViewHolder.detailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(deviceListListener != null) {
                            deviceListListener.onDetailClick(device, devices);
                        }
                    }
                });
                holder.q.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(deviceListListener != null) {
                            deviceListListener.onItemClick(device, devices);
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any exception while binding is only printed, and the view keeps whatever it showed
            // before.
            e.printStackTrace();
        }
    }

    public List<DeviceInfo> getDevices() {
        return devices;
    }

    @Override
    protected int T(int position, DeviceInfo deviceInfo) {
        if(isPlaceholder(deviceInfo)) {
            return buyLayoutRes;
        }
        return itemLayoutRes;
    }

    /**
     * TextUtils.isEmpty is true for null as well, so a real device whose deviceId is null or empty
     * is also shown as the buy entry.
     */
    public boolean isPlaceholder(DeviceInfo deviceInfo) {
        if(TextUtils.isEmpty(deviceInfo.deviceId)) {
            return true;
        }
        return false;
    }

    public void release() {
    }

    /**
     * startPosition indexes the RecyclerView's attached child views, not the data list; a negative
     * value does nothing, and an index past the last child gets null and is skipped. A view is
     * reloaded only if N left a DeviceViewHolder tag on it and a DeviceInfo tag on its screenshot
     * view, using the URL from DeviceDetailActivity.buildShotUrl.
     */
    public void autoLoadImage(RecyclerView recyclerView, int startPosition) {
        if(startPosition >= 0) {
            try {
                View itemView = recyclerView.getChildAt(startPosition);
                if(itemView != null) {
                    if(itemView.getTag() instanceof DeviceViewHolder ) {
                        ImageView shootView = ((DeviceViewHolder)itemView.getTag()).shootView;
                        if(shootView != null && shootView.getTag() instanceof DeviceInfo) {
                            DeviceInfo deviceInfo = (DeviceInfo)shootView.getTag();
                            String url = DeviceDetailActivity.buildShotUrl(deviceInfo, context);
                            Logger.e(TAG, "auto loading image");
                            ImageLoader.getInstance().displayImage(url, shootView, autoLoadOptions);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
      * 点击条目监听
     */
    private OnItemClickListener itemClickListener;
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
    public void setOnItemClickListener(OnItemClickListener listener){
        itemClickListener = listener;
    }

    /**
      *  设备列表监听
     */
    private OnDeviceListListener deviceListListener;
    /**
     * Called from N: onDetailClick from a device's detail view, onItemClick from a device row,
     * onAddClick from the appended entry; nothing happens while no listener is set.
     */
    public interface OnDeviceListListener{
        void onDetailClick(DeviceInfo deviceInfo, List<DeviceInfo> devices);
        void onItemClick(DeviceInfo deviceInfo, List<DeviceInfo> devices);
        void onAddClick();
    }
    public void setDeviceListListener(OnDeviceListListener listener){
        deviceListListener = listener;
    }

    /**
     * 点击条目下子控件监听
     */
    private OnItemChildClickListener childClickListener;
    public interface OnItemChildClickListener{
        void onItemChildClick(View view, int position);
    }
    public void setOnItemChildClickListener(OnItemChildClickListener listener){
        childClickListener = listener;
    }
}
