/*
 * Static helpers that fill device-gallery card holders. One binder fills a real device card with a
 * screenshot or fixed image, a nickname, the remaining time, authorization labels and an
 * expired-time area. Others fill placeholder cards for buying a device, buying a PC device, or a
 * trial device. Each holder finds its child views once from an inflated card, and the binders then
 * only set text, images and visibility on them.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorun.DeviceDetailActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.fragment.MyDevicesFragmentGallery;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.util.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class DeviceViewBinder {

    /**
     * Common supertype so resetHolder can take either kind of holder.
     */
    public static class BaseViewHolder {
        private ImageView cover;
    }

    public static class DeviceViewHolder extends BaseViewHolder {
        View container;
        public View detailView;
        /**
         * 截图
         */
        public ImageView shootView;
        /**
         * 备注名
         */
        public TextView nameView;
        /**
         * 到期区域
         */
        public View timeView;
        /**
         * 到期时间
         */
        public TextView remainTimeView;
        /**
         * 授权覆盖view
         */
        public TextView authCoverView;
        /**
         * 授权标签
         */
        public TextView authStateView;

        /**
         * The inflated card must contain these ids; otherwise the fields stay null and the binders
         * throw on them.
         */
        public DeviceViewHolder(View convertView) {
            detailView = convertView.findViewById(R.id.deviceDetail);
            nameView = (TextView) convertView.findViewById(R.id.deviceName);
            remainTimeView = (TextView) convertView.findViewById(R.id.remainTimeView);
            timeView = convertView.findViewById(R.id.timeView);

            shootView = (ImageView) convertView.findViewById(R.id.deviceShoot);

            authCoverView = (TextView) convertView.findViewById(R.id.authDeviceCover);
            authStateView = (TextView) convertView.findViewById(R.id.authState);

        }
    }

    public static class BuyDeviceViewHolder extends BaseViewHolder {
        /**
         * 截图
         */
        public ImageView shootView;
        /**
         * 增加
         */
        public ImageView addButton;
        /**
         * 购买文字描述
         */
        public TextView addText;

        public BuyDeviceViewHolder(View convertView) {
            shootView = (ImageView) convertView.findViewById(R.id.deviceShoot);
            addButton = (ImageView) convertView.findViewById(R.id.add1);
            addText = (TextView) convertView.findViewById(R.id.add2);

        }
    }

    private static void resetHolder(BaseViewHolder holder, boolean isDeviceHolder) {
    }

    public interface OnDeviceClickListener {
        void onDeviceSelected(DeviceInfo info);
    }

    private Context context;
    private OnDeviceClickListener callback;

    private DeviceViewBinder(Context context, OnDeviceClickListener callback) {
        this.context = context;
        this.callback = callback;
    }

    private static final String TAG = "k";

    /**
     * When showScreenshot is true, the screenshot URL is loaded. Otherwise a fixed drawable URI is
     * shown through the same loader and options.
     */
    public static void bindDeviceItem(Context context, DeviceViewHolder holder, int position, DeviceInfo info, DisplayImageOptions options, boolean showScreenshot) {

        resetHolder(holder, true);


        if (showScreenshot) {
            // The URL is built from the device by DeviceDetailActivity.buildShotUrl. ImageLoader
            // loads it asynchronously into shootView using the caller's display options.
            String url = DeviceDetailActivity.buildShotUrl(info, context);
            ImageLoader.getInstance().displayImage(url, holder.shootView, options);
        } else {
            ImageLoader.getInstance().displayImage("drawable://2131165602", holder.shootView, options);
        }


        // The nickname is shown after the device_nick label text.
        holder.nameView.setText(context.getString(R.string.device_nick) + info.name);


        // 显示过期时间
        String countdown = DeviceInfo.formatRemainTime(context, "", "", info.remainSeconds);

        Logger.e(TAG, "time=" + countdown + info.remainSeconds);

        holder.remainTimeView.setText(countdown);

        // isAuthDevice is checked first, so it wins over isAuthorized. This branch needs authInfo to
        // be set whenever isAuthDevice() is true, or it throws here.
        if (info.isAuthDevice()) {
            holder.authCoverView.setVisibility(View.VISIBLE);

            DeviceInfo.AuthInfo authInfo = info.authInfo;
            holder.authCoverView.setText(authInfo.authDesc);
            holder.authStateView.setVisibility(View.VISIBLE);
            holder.authStateView.setText(R.string.is_auth_device);
            holder.authStateView.setBackgroundResource(R.drawable.gallery_device_item_auth_state_bg1);
        } else {
            // Authorized devices that are not auth devices show only the state label, with the
            // second background, and no cover.
            if (info.isAuthorized()) {
                holder.authCoverView.setVisibility(View.GONE);// 处于授权状态时
                holder.authStateView.setVisibility(View.VISIBLE);
                holder.authStateView.setText(R.string.is_authed_device);
                holder.authStateView.setBackgroundResource(R.drawable.gallery_device_item_auth_state_bg2);
            } else {
                // Both views are hidden here, so a recycled card does not keep labels from another
                // device.
                holder.authCoverView.setVisibility(View.GONE);
                holder.authStateView.setVisibility(View.GONE);
            }
        }

        // Both branches set visibility, so the expired area is reset on every bind; it shows only
        // when isOutOfDate(remainSeconds) returns true.
        if (MyDevicesFragmentGallery.isOutOfDate(info.remainSeconds)) {// 过期时的UI
            holder.timeView.setVisibility(View.VISIBLE);
        } else {
            holder.timeView.setVisibility(View.GONE);
        }
    }

    public static void bindBuyDevice(BuyDeviceViewHolder holder, int position, DisplayImageOptions options) {
        resetHolder(holder, false);

        // Only the label is set; the screenshot and add button keep their layout defaults.
        holder.addText.setText(R.string.buy_device);

    }

    public static void bindBuyPcDevice(BuyDeviceViewHolder holder, int position) {
        resetHolder(holder, false);

        holder.addText.setText(R.string.buy_pc_device);
    }

    /**
     * Hides the expiry area and sets a fixed name and a local image directly, without ImageLoader;
     * the auth views are not touched here.
     */
    public static void bindTryPlayDevice(DeviceViewHolder holder, int position) {
        resetHolder(holder, true);
        holder.timeView.setVisibility(View.GONE);
        holder.nameView.setText(R.string.try_play_device);
        holder.shootView.setImageResource(R.drawable.gallery_device_list_device_shoot_default_img_1);

    }
}
