/*
 * Shows the signed-in user's devices in one of three layouts: an expandable list grouped by device
 * group, a horizontal gallery of device cards with an ad banner above it, or a grid whose header
 * holds the same banner. From these layouts the user can filter by group, choose the grid column
 * count, open device details, start remote play and run batch actions. Network calls run on
 * ApiClient.runInBackground workers, and each worker reports back by posting a Message to handler;
 * handleMessage then applies the result to the views and fields on the main thread. deviceList,
 * groupList, selectedGroup, previewType and currentDevice are shared by the popups, the workers
 * and handleMessage. onAttach must store the activity before onCreateView runs initData and then
 * initViews, because setPreviewType reads previewType and the lists that initData prepares.
 */
package com.pelvevik.autorun.fragment;

import android.support.annotation.Nullable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.app.PlayerActivity;
import com.pelvevik.autorun.DeviceDetailActivity;
import com.pelvevik.autorun.DeviceGroupManageActivity;
import com.pelvevik.autorun.FileUploadSelectActivity;
import com.pelvevik.autorun.LoginActivity;
import com.pelvevik.autorun.MessageActivity;
import com.pelvevik.autorun.MyDeviceActivity;
import com.pelvevik.autorun.MyInviteActivity;
import com.pelvevik.autorun.NewBuyPaymentActivity;
import com.pelvevik.autorun.OneKeyPaySelectDeviceActivity;
import com.pelvevik.autorun.PaymentActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.SetAppAutoRunActivity;
import com.pelvevik.autorun.SystemSettingActivity;
import com.pelvevik.autorun.adapter.DeviceGalleryAdapter;
import com.pelvevik.autorun.adapter.DeviceListAdapter;
import com.pelvevik.autorun.adapter.DeviceListAdapter2;
import com.pelvevik.autorun.model.DeviceGroup;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.network.SettingsPrefs;
import com.pelvevik.autorun.network.TryPlayEquipLoader;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.ad.AdInfo;
import com.pelvevik.autorun.ad.AdLoader;
import com.pelvevik.autorun.util.DensityUtils;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.ImageLoaderUtil;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.util.PrefUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorun.view.GridSpacingDecoration;
import com.pelvevik.autorun.view.SelfScrollViewPager;
import app.sdk.DeviceListCache;
import app.sdk.GroupStore;
import app.sdk.LocalGroup;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.superrecycleview.superlibrary.recycleview.SuperRecyclerView;
import com.umeng.analytics.MobclickAgent;

import models.AuthSuccessEvent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler field is built from this instance, and handleMessage is the MessageCallback method
 * that acts on every what code the workers post.
 */
public class MyDevicesFragmentGallery extends Fragment implements View.OnClickListener, MessageCallback {
    /**
     * Used as the log tag and also passed to DeviceInfo.fromJson and AdInfo.handleAdAction as a
     * source label.
     */
    private final static String TAG = "MyDevicesFragment";
    private Activity activity;
    private View rootView;
    private TextView titleView;
    private ImageView messageNoSeeImage;
    private View newestNoticeView;
    private View refreshView;
    /**
     * Ten seconds, in milliseconds: the gap between two MSG_SCREENSHOT_TICK messages in the
     * preview refresh loop.
     */
    private final static int MESSAGE_DELAY_MS = 1000 * 10;
    private SuperRecyclerView recyclerView;
    /**
     * Replaced on every setupRecyclerLayout call; autoScreenShot reads the first and last visible
     * positions from whichever instance is current.
     */
    private GridLayoutManager gridLayoutManager;

    public interface RefreshCallback {
        void onRefresh();
    }

    /**
     * Stored by setRefreshCallback.
     */
    private RefreshCallback refreshCallback;
    private LinearLayout batchOperateLayout;

    /**
     * Formats the queue position into line_up_index_msg with "名" appended and renders the result
     * as HTML; for example, index "5" is formatted as "5名". Does nothing when lineUpMsgView is
     * null, which is the state after the queue dialog's cancel button clears it.
     */
    private void updateLineUpText(String index) {
        if (lineUpMsgView != null) {
            String text = String.format(getString(R.string.line_up_index_msg), index + "名");
            lineUpMsgView.setText(Html.fromHtml(text));
        }
    }

    /**
     * Preference key under which the buy notice dialog saves whether its radio was ticked when
     * confirm was pressed.
     */
    private final static String SHOW_BUY_NOTICE_DIALOG_KEY = "show_buy_notice_dialog";

    /**
     * Builds the buy notice dialog from dlg_buy_device_notice. Confirm saves the radio state and
     * then sends the user to login when no term is active, otherwise to the buy payment screen.
     * The dialog is created before the listeners so they can capture it as dialogRef, and its
     * content view is set only after show().
     */
    private static void showBuyNoticeDialog(final Activity activity, ViewGroup rootView) {
        try {
            // 创建一个AlertDialog 构建器
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            final Dialog dialogRef = builder.create();
            LinearLayout contentLayout = (LinearLayout) LayoutInflater.from(activity).inflate(
                    R.layout.dlg_buy_device_notice, rootView, false);
            LinearLayout remindAgainLayout = (LinearLayout)
                    contentLayout.findViewById(R.id.remind_again);
            final ImageView radio = (ImageView) contentLayout.findViewById(R.id.image_radio);
            View confirmView = contentLayout.findViewById(R.id.dlg_confirm);
            // Starts unticked; each tap on the remind_again row flips the state.
            radio.setSelected(false);
            remindAgainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    radio.setSelected(!radio.isSelected());
                }
            });
            confirmView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialogRef != null) {
                        dialogRef.dismiss();
                    }
                    // Saves true only when the user ticked the radio before confirming; otherwise
                    // false is written.
                    boolean flag = radio.isSelected();
                    PrefUtils.putBoolean(activity, SHOW_BUY_NOTICE_DIALOG_KEY,
                            flag);
                    // Without an active term, the user is sent to login instead of the payment
                    // screen, and the saved flag is kept.
                    if (!ApiConfig.hasActiveTerm()) {
                        LoginActivity.launchLoginWithOptions(activity, false, false, false);
                        return;
                    }
                    openBuyPayment(activity);
                }
            });
            dialogRef.setCanceledOnTouchOutside(false);
            dialogRef.show();
            // 注意：该方法一定要放在 dialog.show()后面
            Window dialogWindow = dialogRef.getWindow();
            // WRAP_CONTENT height sizes the window to the inflated layout, and setContentView
            // replaces the dialog's default content once the window exists after show().
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            dialogWindow.setAttributes(lp);
            dialogWindow.setGravity(Gravity.NO_GRAVITY);
            dialogWindow.setContentView(contentLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Column count menu for the grid layout. Each child of the content row is tagged with its
     * index, and only indices 0, 2 and 4 change the layout, to 2, 3 and 4 columns. A tap on any
     * other child just dismisses the popup.
     */
    private void showDeviceNumPopup() {
        try {
            View view = getLayoutInflater().inflate(
                    R.layout.popup_window_device_show_num_layout, null);
            final PopupWindow popupWindow = new PopupWindow(view,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            // A transparent background together with setFocusable lets the back key and outside
            // taps close the popup.
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            //允许点击外部消失
            popupWindow.setOutsideTouchable(true);
            LinearLayout contentLay = (LinearLayout) view.findViewById(R
                    .id.content);
            int childCount = contentLay.getChildCount();
            Logger.log(TAG, "initPopupWindow: child count=" + childCount);
            for (int i = 0; i < childCount; i++) {
                View childView = contentLay.getChildAt(i);
                // The index stored as a tag lets one kind of listener recover which child was
                // tapped, through parseInt in onClick.
                childView.setTag(i);
                childView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int index = Integer.parseInt(v.getTag().toString());
                            switch (index) {
                                case 0:
                                    showNum = 2;
                                    menu2Text.setText(R.string.device_list_preview_show_num1);
                                    // Rebuilds the GridLayoutManager with the new showNum and
                                    // recreates the grid adapter.
                                    setupRecyclerLayout();
                                    break;
                                case 2:
                                    showNum = 3;
                                    menu2Text.setText(R.string.device_list_preview_show_num2);
                                    setupRecyclerLayout();
                                    break;
                                case 4:
                                    showNum = 4;
                                    menu2Text.setText(R.string.device_list_preview_show_num3);
                                    setupRecyclerLayout();
                                    break;
                            }
                            popupWindow.dismiss();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // Clears the selected look that menu2Layout receives when the popup opens.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (menu2Layout != null) {
                        menu2Layout.dispatchSetSelected(false);
                    }
                }
            });
            int[] location = new int[2];
            menu2Layout.getLocationOnScreen(location);
            // Centres a 132 dp popup under the anchor. For example, with 132 dp = 264 px and a 100
            // px wide anchor, width is 164 and xOffset is -82, which moves the popup 82 px left.
            int width = DensityUtils.dip2px(menu2Layout.getContext(),
                    132) - menu2Layout.getWidth();
            int xOffset = -width / 2;
            popupWindow.showAsDropDown(menu2Layout, xOffset, 0);
            menu2Layout.dispatchSetSelected(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Number of grid columns: 2, 3 or 4. initMenus resets it to 2, so the choice does not survive
     * a new view.
     */
    private int showNum = 2;
    // 3 天（秒）
    private static final int OUT_OF_DATE_THRESHOLD_SECONDS = 3 * 24 * 60 * 60;
    /**
     * Preference pair for the daily out-of-date prompt: a show flag, plus the time it was last
     * written. shouldShowOutOfDate compares the day of that time with today.
     */
    private final static String KEY_NEED_SHOW_OUTOFDATE_DIALOG = "need_show_outofdate_dialog_today";
    private final static String KEY_UPDATE_OUTOFDATE_DIALOG_TIME = "upate_need_show_outofdate_dialog_toady";

    /**
     * Non-null while the out-of-date dialog is on screen, so a second request returns early
     * instead of stacking dialogs.
     */
    private AlertDialog outOfDateDialog;
    /**
     * Kept in memory only; checkOutOfDateDevices uses it to show the dialog at most once per hour
     * for each fragment instance.
     */
    private long lastOutOfDateShownTime = 0;

    /**
     * Shows the out-of-date notice at most once at a time. Confirm closes it, clears the field,
     * saves "not today" if the radio was ticked, and then opens MyDeviceActivity with 1. If
     * building fails, the field is reset so a later call can try again.
     */
    private void showOutOfDateDialog(final Activity activity) {
        if (outOfDateDialog != null) {
            return;
        }
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            outOfDateDialog = builder.create();
            LinearLayout contentLayout = (LinearLayout) LayoutInflater.from(activity).inflate(
                    R.layout.dlg_device_out_of_date_layout, null);
            TextView titleView = (TextView) contentLayout.findViewById(R.id.dlg_title);
            TextView msgView = (TextView) contentLayout.findViewById(R.id.dlg_msg);
            LinearLayout layout = (LinearLayout)
                    contentLayout.findViewById(R.id.remind_again);
            final ImageView radio = (ImageView) contentLayout.findViewById(R.id.image_radio);
            TextView confirmView = (TextView) contentLayout.findViewById(R.id.dlg_confirm);
            titleView.setText(R.string.notice);
            msgView.setText(R.string.out_of_date3);
            radio.setSelected(false);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    radio.setSelected(!radio.isSelected());
                }
            });
            confirmView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (outOfDateDialog != null) {
                        outOfDateDialog.dismiss();
                        outOfDateDialog = null;
                    }
                    // flag is the inverse of the radio, so false is saved only when the user
                    // ticked it. An unticked radio writes nothing, and the true value that
                    // shouldShowOutOfDate stored for today stays in place.
                    boolean flag = !radio.isSelected();
                    if (!flag) {
                        Logger.log(TAG, "今天不在提示 OutOfDateDialog");
                        saveOutOfDateDialogFlag(flag);
                    }
                    MyDeviceActivity.start(activity, 1);
                }
            });
            // show() must come before the window is changed, because getWindow().setContentView
            // needs the window that show() creates.
            outOfDateDialog.show();
            outOfDateDialog.setCancelable(false);
            outOfDateDialog.setCanceledOnTouchOutside(false);
            // 注意：该方法一定要放在 dialog.show()后面
            Window dialogWindow = outOfDateDialog.getWindow();
            dialogWindow.setGravity(Gravity.NO_GRAVITY);
            dialogWindow.setContentView(contentLayout);
        } catch (Exception e) {
            outOfDateDialog = null;
            e.printStackTrace();
        }
    }

    /**
     * Writes the show flag together with the current time. The timestamp lets shouldShowOutOfDate
     * tell whether the flag was set today.
     */
    private void saveOutOfDateDialogFlag(boolean checked) {
        try {
            PrefUtils
                    .putBoolean(activity, KEY_NEED_SHOW_OUTOFDATE_DIALOG,
                            checked);
            PrefUtils.putLong(activity,
                    KEY_UPDATE_OUTOFDATE_DIALOG_TIME,
                    System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final static String KEY_NEED_SHOW_PLAY_DIALOG = "need_show_play_dialog_today";
    private final static String KEY_UPDATE_PLAY_DIALOG_TIME = "upate_need_show_play_dialog_toady";

    /**
     * Same daily flag and timestamp pair as the out-of-date prompt, but for the play confirmation
     * dialog; shouldShowPlayDialog reads it.
     */
    private void savePlayDialogFlag(boolean checked) {
        try {
            PrefUtils.putBoolean(activity,
                    KEY_NEED_SHOW_PLAY_DIALOG, checked);
            PrefUtils.putLong(activity,
                    KEY_UPDATE_PLAY_DIALOG_TIME,
                    System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Layout chooser. Index 0 selects the grouped list, 2 the card gallery, and 4 the grid. Each
     * choice is applied at once and saved under PREVIEW_TYPE_KEY, so initData restores it the next
     * time the view is created.
     */
    private void showPreviewTypePopup() {
        try {
            View view = getLayoutInflater().inflate(
                    R.layout.popup_window_deivce_list_preview_layout, null);
            final PopupWindow popupWindow = new PopupWindow(view,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            //允许点击外部消失
            popupWindow.setOutsideTouchable(true);
            LinearLayout contentLay = (LinearLayout) view.findViewById(R
                    .id.content);
            int childCount = contentLay.getChildCount();
            Logger.log(TAG, "initPopupWindow: child count=" + childCount);
            for (int i = 0; i < childCount; i++) {
                View childView = contentLay.getChildAt(i);
                childView.setTag(i);
                childView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int index = Integer.parseInt(v.getTag().toString());
                            switch (index) {
                                case 0:
                                    setPreviewType(PREVIEW_TYPE_LIST);
                                    PrefUtils.putInt(activity,
                                            PREVIEW_TYPE_KEY,
                                            PREVIEW_TYPE_LIST);
                                    break;
                                case 2:
                                    setPreviewType(PREVIEW_TYPE_CARD);
                                    PrefUtils.putInt(activity,
                                            PREVIEW_TYPE_KEY,
                                            PREVIEW_TYPE_CARD);
                                    break;
                                case 4:
                                    setPreviewType(PREVIEW_TYPE_RECYCLER);
                                    PrefUtils.putInt(activity,
                                            PREVIEW_TYPE_KEY,
                                            PREVIEW_TYPE_RECYCLER);
                                    break;
                            }
                            popupWindow.dismiss();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (menu3Layout != null) {
                        menu3Layout.dispatchSetSelected(false);
                    }
                }
            });
            int[] location = new int[2];
            menu3Layout.getLocationOnScreen(location);
            // Unlike the column menu, this popup drops down without an offset, aligned to the
            // anchor's left edge.
            popupWindow.showAsDropDown(menu3Layout);
            menu3Layout.dispatchSetSelected(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows for the group filter popup. Row 0 is "all devices" and row n is groups[n - 1], so
     * getCount is the group count plus one. The list is copied from groupList when the adapter is
     * created, and showGroupFilterPopup creates a new adapter each time it opens.
     */
    class GroupFilterAdapter extends BaseAdapter {
        private List<DeviceGroup> groups = new ArrayList<>();

        public GroupFilterAdapter() {
            if (groupList != null) {
                groups.addAll(groupList);
            }
        }

        @Override
        public int getCount() {
            return groups != null ? groups.size() + 1 : 1;
        }

        @Override
        public Object getItem(int position) {
            if (groups != null) {
                return groups.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            try {
                // A convertView that carries a ViewHolder tag is reused; anything else is inflated
                // afresh.
                if (convertView != null && convertView.getTag() != null) {
                    holder = (ViewHolder) convertView.getTag();
                }
                if (holder == null) {
                    holder = new ViewHolder();
                    convertView = getLayoutInflater().inflate(
                            R.layout.list_item_popup_window_device_group_name,
                            parent, false);
                    holder.label = (TextView) convertView.findViewById(R.id
                            .textView);
                    convertView.setTag(holder);
                }
                if (holder != null) {
                    // Row 0 selects no group, so the gallery or grid shows deviceList. It is
                    // highlighted when selectedGroup is null.
                    if (position == 0) {
                        holder.label.setText(R.string.all_device);
                        convertView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismissGroupPopup();
                                selectGroup(null, true);
                            }
                        });
                        if (selectedGroup == null) {
                            holder.label.setSelected(true);
                        } else {
                            holder.label.setSelected(false);
                        }
                    } else {
                        // The offset of one skips the "all devices" row; for example, position 3
                        // shows groups[2].
                        final DeviceGroup group = groups.get(position - 1);
                        holder.label.setText(group.groupName);
                        if (selectedGroup == null) {
                            holder.label.setSelected(false);
                        } else {
                            // Groups are matched by name rather than by reference, because every
                            // device load replaces the contents of groupList with newly built
                            // DeviceGroup objects.
                            if (selectedGroup.groupName.equals(group
                                    .groupName)) {
                                holder.label.setSelected(true);
                            } else {
                                holder.label.setSelected(false);
                            }
                        }
                        convertView.setOnClickListener(new OnClickListener
                                () {
                            @Override
                            public void onClick(View v) {
                                // The popup is dismissed before the group is applied, so its
                                // dismiss listener restores the window alpha first.
                                dismissGroupPopup();
                                selectGroup(group, true);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        class ViewHolder {
            TextView label;
        }
    }

    /**
     * Sets selectedGroup and the menu1 label. When updateUI is true, it also rebuilds the adapter
     * of the current grid or card layout from that group's devices. List mode rebuilds nothing,
     * because it always shows every group. initMenus passes false because it runs before the
     * gallery and recycler views are looked up.
     */
    private void selectGroup(DeviceGroup group, boolean updateUI) {
        try {
            if (group == null) {
                selectedGroup = null;
                menu1Text.setText(R.string.all_device);
            } else {
                selectedGroup = group;
                menu1Text.setText(selectedGroup.groupName);
            }
            if (updateUI) {
                if (previewType == PREVIEW_TYPE_RECYCLER) {
                    setupRecyclerLayout();
                } else if (previewType == PREVIEW_TYPE_CARD) {
                    setupGalleryAdapter();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the out-of-date dialog only when at least one device has remainSeconds at or below the
     * three-day threshold and isOnline() returns false for it. Even then, the dialog appears at
     * most once an hour; for example, if it was last shown 30 minutes ago, the check does nothing.
     */
    private void checkOutOfDateDevices() {
        Logger.log(TAG, "checkHasDeviceOutOfDate");
        boolean needShow = false;
        if (deviceList != null) {
            for (int i = 0; i < deviceList.size(); i++) {
                DeviceInfo deviceInfo = deviceList.get(i);
                if (isOutOfDate(deviceInfo.remainSeconds)) {
                    if (!deviceInfo.isOnline()) {
                        needShow = true;
                        break;
                    }
                }
            }
        }
        if (needShow) {
            long now = System.currentTimeMillis();
            // 60 × 60 × 1000 = 3,600,000 ms, one hour since the last time the dialog was shown.
            if (now - lastOutOfDateShownTime > 60 * 60 * 1000) {
                lastOutOfDateShownTime = now;
                showOutOfDateDialog(activity);
            }
        }
    }


    /**
     * Built once in initGroupList and passed again when handleMessage has to create groupAdapter.
     */
    private DeviceListAdapter.OnDeviceActionListener deviceListener = null;

    /**
     * Opens detail paging over list at the device's position. indexOf compares with equals, so a
     * device that is not in the list is passed on with index -1.
     */
    private void openDeviceDetail(DeviceInfo device, ArrayList<DeviceInfo>
            list) {
        if (device != null) {
            //设备详情
            MobclickAgent.onEvent(activity, "device_detail");
            int index = list.indexOf(device);
            DeviceDetailActivity.start(activity, device, list, index);
        } else {
            Logger.log(TAG, "go device detail info is null");
        }
    }

    /**
     * Stores the device and its list in fields, because loadDeviceQueue's worker and the
     * MSG_DEVICE_DETAIL_OK branch read them later. With no network, a toast is shown. When the
     * non-Wi-Fi reminder is on and the phone is not on Wi-Fi, a confirm dialog is shown first.
     * Otherwise the queue request starts at once, with a progress dialog.
     */
    private void startDeviceControl(DeviceInfo deviceInfo, List<DeviceInfo>
            deviceList) {
        try {
            currentDevice = deviceInfo;
            currentDeviceList = deviceList;
            if (NetUtil.isNetworkAvailable(activity)) {
                if (SystemSettingActivity.isNonWifiRemind(activity)
                        && !NetUtil.isWifi(activity)) {
                    showNotInWifiDialog(activity);
                } else {
                    loadDeviceQueue(true, true, false);
                }
            } else {
                Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String PREVIEW_TYPE_KEY = "preview_type";
    /**
     * Stays 0 until initData reads the saved value, which defaults to card mode.
     */
    private int previewType = 0;
    private final static int PREVIEW_TYPE_LIST = 1;
    private final static int PREVIEW_TYPE_CARD = 2;
    private final static int PREVIEW_TYPE_RECYCLER = 3;
    /**
     * Gallery position to restore after the adapter is rebuilt. It starts at -1, and
     * setupGalleryAdapter resets anything out of range to 0.
     */
    private int selectedPosition = -1;

    /**
     * Switches between the three layouts and decides which header menus respond. List mode
     * disables both the group filter and the column menu. Card mode enables only the group filter
     * and moves the banner above the gallery. Grid mode enables both menus and lets
     * setupRecyclerLayout place the banner as the grid header.
     */
    private void setPreviewType(int type) {
        previewType = type;
        if (PREVIEW_TYPE_LIST == previewType) {
            galleryLayout.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.GONE);
            groupListView.setVisibility(View.VISIBLE);
            //禁用popupwindow
            menu1Text.setEnabled(false);
            menu1Layout.setOnClickListener(null);
            menu2Text.setEnabled(false);
            menu2Layout.setOnClickListener(null);
            menu3Layout.dispatchSetSelected(false);
            menu3Text.setText(R.string.device_list_preview_type1);
        } else if (PREVIEW_TYPE_CARD == previewType) {
            groupListView.setVisibility(View.INVISIBLE);
            galleryLayout.setVisibility(View.VISIBLE);
            setupGalleryAdapter();
            recyclerView.setVisibility(View.GONE);
            menu1Text.setEnabled(true);
            menu1Layout.setOnClickListener(MyDevicesFragmentGallery.this);
            menu2Text.setEnabled(false);
            menu2Layout.setOnClickListener(null);
            menu3Layout.dispatchSetSelected(false);
            menu3Text.setText(R.string.device_list_preview_type2);
            //设置广告页
            ViewParent viewParent = bannerPager.getParent();
            if (viewParent != null) {
                ((ViewGroup) viewParent).removeView(bannerPager);
            }
            scrollContentLayout.addView(bannerPager, 0);
            // Clearing pagerLoaded lets updatePagerVisibility restart auto-scroll in the banner's
            // new place.
            pagerLoaded = false;
            updatePagerVisibility();
        } else if (PREVIEW_TYPE_RECYCLER == previewType) {
            galleryLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            setupRecyclerLayout();

            groupListView.setVisibility(View.INVISIBLE);
            menu1Layout.setOnClickListener
                    (MyDevicesFragmentGallery.this);
            menu1Text.setEnabled(true);
            menu2Layout.setOnClickListener(MyDevicesFragmentGallery.this);
            menu2Text.setEnabled(true);
            menu3Layout.dispatchSetSelected(false);
            menu3Text.setText(R.string.device_list_preview_type3);
        }
    }

    /**
     * Refreshes device previews. Card mode delegates to the gallery adapter. Grid mode works only
     * while scrolling is idle and walks the visible positions, starting no lower than 2. For
     * example, with positions 0 to 7 visible, images load for 2 to 7, which skips the two header
     * positions set on GridSpacingDecoration.
     */
    private void autoScreenShot() {
        Logger.log(TAG, "autoScreenShoot");
        if (previewType == PREVIEW_TYPE_CARD) {
            if (deviceAdapter != null) {
                deviceAdapter.autoScreenShoot(gallery);
            }
        } else if (previewType == PREVIEW_TYPE_RECYCLER) {
            if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                if (gridLayoutManager != null) {
                    int firstPos = gridLayoutManager.findFirstVisibleItemPosition();
                    int lastPos = gridLayoutManager.findLastVisibleItemPosition();
                    if (firstPos < 2) {
                        firstPos = 2;
                    }
                    for (int i = firstPos; i <= lastPos; i++) {
                        if (recycleAdapter != null) {
                            recycleAdapter.autoLoadImage(recyclerView, i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides the left arrow on the first card and the right arrow on the last one. For example,
     * with computeCount 5, position 0 hides indicator1 and position 4 hides indicator3. indicator2
     * is never changed here.
     */
    private void updateIndicators(int position) {
        try {
            if (deviceAdapter != null) {
                if (position < 1) {
                    indicator1.setVisibility(View.INVISIBLE);
                } else {
                    indicator1.setVisibility(View.VISIBLE);
                }
                if (position >= deviceAdapter.computeCount()
                        - 1) {
                    indicator3.setVisibility(View.INVISIBLE);
                } else {
                    indicator3.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes any pending tick first, so only one tick chain exists at a time. Then it posts a
     * tick either at once or after ten seconds; each handled tick posts the next one.
     */
    private void schedulePeriodicRefresh(boolean delayed) {
        cancelPeriodicRefresh();
        if (handler != null) {
            if (delayed) {
                handler.sendEmptyMessageDelayed(MSG_SCREENSHOT_TICK,
                        MESSAGE_DELAY_MS);
            } else {
                handler.sendEmptyMessage(MSG_SCREENSHOT_TICK);
            }
        }
    }

    /**
     * Stops the tick chain by removing the queued tick; no other message kinds are touched.
     */
    private void cancelPeriodicRefresh() {
        if (handler != null) {
            handler.removeMessages(MSG_SCREENSHOT_TICK);
        }
    }

    /**
     * Does nothing until initViews has looked up loadAnimView.
     */
    private void showLoadAnim() {
        if (loadAnimView != null) {
            loadAnimView.showLoading();
        }
    }

    private void hideLoadAnim() {
        if (loadAnimView != null) {
            loadAnimView.stopLoading();
        }
    }

    /**
     * 旧版分组列表
     */

    private ExpandableListView groupListView;
    /**
     * The same instance is passed to DeviceListAdapter and copied by GroupFilterAdapter. It is
     * cleared and refilled only in the MSG_REFRESH_DEVICE_INFO branch on the main thread.
     */
    private List<DeviceGroup> groupList;

    /**
     * 旧版分组列表适配器
     */
    private DeviceListAdapter groupAdapter;

    /**
     * Sets up the grouped list. Clicks on the buy, one-key-pay and group-management rows, which
     * the static DeviceListAdapter checks identify by group position, go to login when no term is
     * active and otherwise to the matching screen. Device rows report through deviceListener.
     */
    private void initGroupList() {
        try {
            groupListView = (ExpandableListView)
                    rootView.findViewById(R.id.groupList);
            groupListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    if (DeviceListAdapter.isBuyGroup(groupPosition)) {
                        checkLoginAndBuy(activity, null);
                    } else if (DeviceListAdapter.isOneKeyPayGroup(groupPosition)) {
                        if (ApiConfig.hasActiveTerm()) {
                            OneKeyPaySelectDeviceActivity.start(activity);
                        } else {
                            LoginActivity.launchLoginWithOptions(activity, false, false, false);
                        }
                    } else if (DeviceListAdapter.isManageGroup(groupPosition)) {
                        if (ApiConfig.hasActiveTerm()) {
                            DeviceGroupManageActivity.start(activity, groupList);
                        } else {
                            LoginActivity.launchLoginWithOptions(activity, false, false, false);
                        }
                    }
                    // Returning false keeps the list's default expand and collapse handling, even
                    // for the action rows.
                    return false;
                }
            });
            // Detail taps page over the devices of every group; connect taps are refused with a
            // toast for authorized devices, and otherwise go through the daily play dialog or
            // straight to startDeviceControl.
            deviceListener = new DeviceListAdapter.OnDeviceActionListener() {
                @Override
                public void onItemClick(DeviceInfo deviceInfo) {
                    // Devices are concatenated in group order, so the detail screen pages group
                    // after group.
                    List<DeviceInfo> list = new ArrayList<>();
                    if (groupList != null) {
                        for (DeviceGroup group : groupList) {
                            list.addAll(group.devices);
                        }
                    }
                    // The cast holds because list was created as an ArrayList just above.
                    openDeviceDetail(deviceInfo, (ArrayList<DeviceInfo>) list);
                }

                @Override
                public void onConnectClick(DeviceInfo deviceInfo, List<DeviceInfo> deviceList) {
                    try {
                        if (deviceInfo.isAuthorized()) {
                            Toast.makeText(activity.getApplicationContext(), R.string.auth_device_limit_function, Toast.LENGTH_SHORT).show();
                        } else {
                            if (shouldShowPlayDialog()) {
                                showPlayDialog(activity,
                                        deviceInfo, deviceList);
                            } else {
                                startDeviceControl(deviceInfo, deviceList);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSearch(String deviceId) {
                    // Looks only in the locally loaded deviceList; see searchDevice.
                    searchDevice(deviceId);
                }
            };
            groupAdapter = new DeviceListAdapter(activity.getApplicationContext(),
                    groupList, deviceListener);
            groupListView.setAdapter(groupAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the grid view and adds 8 dp spacing, with two header positions and no footer
     * positions excluded from the item grid.
     */
    private void initRecycler() {
        try {
            recyclerView = (SuperRecyclerView) rootView.findViewById(R.id.recyclerView);
            recyclerView.M2(false);
            recyclerView.H2(false);

            Context context = recyclerView.getContext();
            GridSpacingDecoration decoration = new GridSpacingDecoration(DensityUtils.dip2px
                    (context, 8), true);
            decoration.setHeaderCount(2);
            decoration.setFooterCount(0);
            recyclerView.addItemDecoration(decoration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each what code below is matched by one branch of handleMessage; MSG_REFRESH_DEVICE_INFO,
     * which is 202, is declared further down.
     */
    private final static int MSG_START = 100;
    private final static int MSG_DEVICE_DETAIL_OK = 101;
    private final static int MSG_DEVICE_DETAIL_FAIL = 102;
    private final static int MSG_DEVICE_DETAIL_DONE = 103;
    private final static int MSG_RESET_FLAG = 104;
    private final static int MSG_SCREENSHOT_TICK = 105;
    //显示排队信息
    private final static int MSG_LINEUP_SHOW = 106;
    private final static int MSG_LINEUP_POLL = 107;
    private final static int MSG_LINEUP_RETRY = 108;
    private final static int MSG_DEVICE_ERROR = 109;
    private final static int MSG_REFRESH_DEVICE_DETAIL_INFO = 111;
    private final static int MSG_REFRESH_PAGER = 112;
    private final static int MSG_OPEN_DETAIL = 113;
    private final static int MSG_SEARCH_FAIL_ALIAS = 114;
    private final static int MSG_SEARCH_FAIL = 114;
    private final static int MSG_DEVICE_LIST_FAIL = 201;
    private final static int MSG_BATCH_SUCCESS = 301;
    private final static int MSG_BATCH_FAIL = 402;
    /**
     * Set by startDeviceControl, replaced by the worker's updateFromJson result, and set to null
     * after MSG_DEVICE_DETAIL_DONE. onActivityResult reloads details only while it is non-null.
     */
    private DeviceInfo currentDevice;
    private List<DeviceInfo> currentDeviceList;
    /**
     * Holds the most recent progress dialog; handleMessage dismisses it on every incoming message,
     * whatever the code.
     */
    private AlertDialog progressDialog;
    /**
     * Set to true when the user returns from the player. MSG_DEVICE_DETAIL_DONE uses it to decide
     * whether to toast about low play time, and MSG_RESET_FLAG clears it.
     */
    private boolean needReload;
    private TextView lineUpMsgView;
    private View lineUpDialogLayout;

    /**
     * Creates the non-cancelable queue dialog and keeps the screen on while it is shown. Its
     * cancel button stops polling by removing the queued POLL and RETRY messages and sets
     * lineUpMsgView to null, so later updateLineUpText calls do nothing. On success,
     * MSG_DEVICE_DETAIL_OK dismisses it.
     */
    private void showLineUpDialog(Context context, String index) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            lineUpDialog = builder.create();
            lineUpDialogLayout = LayoutInflater.from(context).inflate(R.layout
                    .dlg_lineup_layout, null);
            TextView titleView = (TextView) lineUpDialogLayout.findViewById(R.id.dlg_title);
            lineUpMsgView = (TextView) lineUpDialogLayout.findViewById(R.id.dlg_msg);
            ImageView btnView = (ImageView) lineUpDialogLayout.findViewById(R.id.cancel);
            titleView.setText(Html.fromHtml(getString(R.string.line_up_msg)));
            updateLineUpText(index);
            // Screen-on is tied to the message view, so the screen stays awake while the user
            // waits in the queue.
            lineUpMsgView.setKeepScreenOn(true);
            btnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lineUpMsgView.setKeepScreenOn(false);
                    lineUpMsgView = null;
                    if (handler != null) {
                        handler.removeMessages(MSG_LINEUP_POLL);
                        handler.removeMessages(MSG_LINEUP_RETRY);
                    }
                    if (lineUpDialog != null) {
                        lineUpDialog.dismiss();
                        lineUpDialog = null;
                    }
                }
            });
            // Also clears keep-screen-on when the dialog is closed from elsewhere, for example by
            // DialogUtils in the MSG_DEVICE_DETAIL_OK branch.
            lineUpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (lineUpMsgView != null) {
                        lineUpMsgView.setKeepScreenOn(false);
                    }
                }
            });
            lineUpDialog.setCancelable(false);
            lineUpDialog.setCanceledOnTouchOutside(false);
            lineUpDialog.show();

            Window dialogWindow = lineUpDialog.getWindow();
            dialogWindow.setGravity(Gravity.NO_GRAVITY);
            dialogWindow.setContentView(lineUpDialogLayout);
        } catch (Exception e) {
            lineUpDialog = null;
            e.printStackTrace();
        }
    }


    /**
     * Prevents a second device list load while one is in progress; loadDevices sets it and the
     * worker's finally clears it.
     */
    private boolean isLoading = false;

    /**
     * Asks the server whether currentDevice can be controlled now. direct shows a progress dialog,
     * showNetWorkTips toasts when there is no network, and isPoll turns failures into a retry
     * instead of an error toast. Code 200 posts MSG_DEVICE_DETAIL_OK, code 2023 posts the queue
     * position, and any other code posts the server's message and calls promptLogin.
     */
    private void loadDeviceQueue(final boolean direct, boolean showNetWorkTips, final boolean isPoll) {
        if (!NetUtil.isNetworkAvailable(activity)) {
            if (showNetWorkTips) {
                Toast.makeText(activity, R.string.no_network,
                        Toast.LENGTH_SHORT).show();
            }
            if (isPoll) {
                // A poll with no network schedules the next attempt through MSG_LINEUP_RETRY, so a
                // queue wait survives a short loss of connection.
                handler.sendEmptyMessage(MSG_LINEUP_RETRY);
            }
            return;
        }
        if (direct) {
            progressDialog = DialogUtils.showProgressDialog(activity, R.string.please_wait);
        }
        ApiClient.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    //先获取一次设备信息缓存起来
                    DeviceInfo.CameraInfo cameraInfo = ApiClient.getCameraInfo(currentDevice.deviceId);
                    String data = ApiClient.getDeviceQueue(currentDevice
                            .deviceId, currentDevice.isAuth);
                    Logger.log(TAG, "device queue data=" + data);
                    if (data != null) {
                        JSONObject jsonObject = new JSONObject(data);
                        String code = jsonObject.getString("code");
                        if ("200".equals(code)) {
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            currentDevice = DeviceInfo.updateFromJson(currentDevice,
                                    dataObject);
                            // queueInfo is cleared because the device is no longer waiting.
                            currentDevice.queueInfo = null;
                            currentDevice.cameraInfo = cameraInfo;
                            handler.sendEmptyMessage(MSG_DEVICE_DETAIL_OK);
                        } else if ("2023".equals(code)) {
                            //排队
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            String index = JsonUtils.getString("index", dataObject);
                            int pollTime = JsonUtils.getInt("time", dataObject);
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_LINEUP_SHOW;
                            msg.obj = index;
                            // arg1 carries the server's poll interval in seconds; handleMessage
                            // multiplies it by 1000. For example, time 5 means the next poll comes
                            // after 5000 ms.
                            msg.arg1 = pollTime;
                            msg.sendToTarget();
                        } else {
                            String errMsg = JsonUtils.getString("msg", jsonObject);
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_DEVICE_ERROR;
                            msg.obj = errMsg;
                            handler.sendMessage(msg);
                            UserInfo.promptLogin(activity, code);
                        }
                        // Any parsed reply ends here, so only null data or an exception reaches
                        // the retry or failure message below.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (isPoll) {
                    handler.sendEmptyMessage(MSG_LINEUP_RETRY);
                } else {
                    handler.sendEmptyMessage(MSG_DEVICE_DETAIL_FAIL);
                }
            }
        });
    }

    private AlertDialog lineUpDialog;

    /**
     * Refreshes currentDevice from the detail endpoint. Success posts MSG_DEVICE_DETAIL_OK when
     * direct is true, which launches the player, and otherwise MSG_DEVICE_DETAIL_DONE, which
     * checks the remaining play time. Failure posts MSG_DEVICE_DETAIL_FAIL when direct is true,
     * and otherwise MSG_RESET_FLAG.
     */
    private void loadDeviceDetail(final boolean direct, final boolean showProgress) {
        if (!NetUtil.isNetworkAvailable(activity)) {
            Toast.makeText(activity, R.string.no_network,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (showProgress) {
            progressDialog = DialogUtils.showProgressDialog(activity, R.string.please_wait);
        }
        ApiClient.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String data = ApiClient.getDeviceDetail(currentDevice
                            .deviceId, currentDevice.isAuth);
                    Logger.log(TAG, "device detail data=" + data);
                    if (data != null) {
                        JSONObject jsonObject = new JSONObject(data);
                        String code = JsonUtils.getString("code", jsonObject);
                        if ("200".equals(code)) {
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            currentDevice = DeviceInfo.updateFromJson(currentDevice,
                                    dataObject);
                            if (direct) {
                                handler.sendEmptyMessage(MSG_DEVICE_DETAIL_OK);
                            } else {
                                handler.sendEmptyMessage(MSG_DEVICE_DETAIL_DONE);
                            }
                            return;
                        }
                        // A non-200 code goes through promptLogin and then falls through to the
                        // failure message below.
                        UserInfo.promptLogin(activity, code);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (direct) {
                    handler.sendEmptyMessage(MSG_DEVICE_DETAIL_FAIL);
                } else {
                    Message msg = new Message();
                    msg.what = MSG_RESET_FLAG;
                    msg.arg1 = showProgress ? 1 : 0;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Inclusive: 259200 seconds left counts as out of date and 259201 does not; zero and negative
     * values always count.
     */
    public static boolean isOutOfDate(long remainSeconds) {
        return remainSeconds <= OUT_OF_DATE_THRESHOLD_SECONDS;
    }

    /**
     * Reloads devices and groups. loadDetail true resets the gallery to position 0, shows the load
     * animation and lets failures toast. false keeps the gallery's current position. The worker
     * downloads the groups, fetches the device list, caches the raw array, assigns each device to
     * a group by name, sorts both lists, and posts MSG_REFRESH_DEVICE_INFO.
     */
    private void loadDevices(final boolean loadDetail, final boolean checkOutOfDate) {
        final boolean hasNet = NetUtil.isNetworkAvailable(activity);
        if (!hasNet) {
            Toast.makeText(activity, R.string.no_network,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (loadDetail) {
            selectedPosition = 0;
            showLoadAnim();
        } else {
            if (gallery != null) {
                selectedPosition = gallery.getSelectedItemPosition();
            } else {
                selectedPosition = 0;
            }
        }
        // The check comes after selectedPosition is updated, so a skipped call still moves the
        // remembered position. isLoading is set here before the worker starts and cleared in
        // finally, which also runs after the early returns inside try.
        if (isLoading) {
            Logger.log(TAG, "has a running Thread loading");
            return;
        }
        isLoading = true;
        //加载我的设备
        ApiClient.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    isLoading = true;
                    //这里需要重新下载设备分组
                    GroupStore.downloadGroups(activity.getApplicationContext());
                    String data = ApiClient.getMyDeviceList();
                    Logger.log(TAG, "devices data=" + data);
                    if (data != null) {
                        JSONObject jsonObject = new JSONObject(data);
                        String code = jsonObject.getString("code");
                        if ("200".equals(code)) {
                            JSONArray dataArray = jsonObject.getJSONArray("data");
                            // The raw JSON array is cached before any parsing, so the cache holds
                            // entries that fromJson may reject.
                            DeviceListCache.saveDevices(activity, dataArray);
                            List<DeviceInfo> deviceList = new ArrayList<>();
                            List<LocalGroup> serverGroups =
                                    GroupStore.loadGroups(activity.getApplicationContext());
                            int groupCount = serverGroups == null ? 0 : serverGroups.size();
                            Logger.log(TAG, "localList size=" + groupCount);
                            Map<String, DeviceGroup> groupMap = new HashMap<>();
                            for (int i = 0; i < dataArray.length(); i++) {
                                DeviceInfo device = DeviceInfo.fromJson(TAG,
                                        (JSONObject) dataArray.opt(i));
                                // Entries that fromJson rejects are left out of both deviceList
                                // and the groups.
                                if (device != null) {
                                    // The group is looked up in the locally stored groups by
                                    // deviceId. A device found in none of them is filed under the
                                    // no_group_device string.
                                    String groupName = LocalGroup.findGroupName(serverGroups, device.deviceId);
                                    if (groupName == null) {
                                        groupName = getString(R.string.no_group_device);
                                    }
                                    device.groupName = groupName;
                                    Logger.log(TAG, "device groupName=" + groupName);
                                    // Devices are bucketed by group name, so devices with the same
                                    // name share one DeviceGroup; the map's values are then
                                    // ordered by GroupStore.sortGroups.
                                    if (groupMap.containsKey(groupName)) {
                                        groupMap.get(groupName).addDevice(device);
                                    } else {
                                        DeviceGroup g = new DeviceGroup(groupName);
                                        g.addDevice(device);
                                        groupMap.put(groupName, g);
                                    }
                                    deviceList.add(device);
                                }
                            }
                            List<DeviceGroup> list = GroupStore.sortGroups
                                    (activity.getApplicationContext(), serverGroups, groupMap);
                            Logger.log(TAG, "list size=" + (list == null ? 0 : list.size()) + ",groupMap.size=" + groupMap.size());
                            // A new tmpGroupList is built on the worker thread for each load and
                            // copied into groupList only on the main thread, so the adapter's
                            // list changes only there.
                            List<DeviceGroup> newGroupList = new ArrayList<>();
                            if (list != null) {
                                newGroupList.addAll(list);
                            }
                            Logger.log(TAG, "tmpGroupList size=" + newGroupList.size());
                            //所有分组重新计算
                            GroupStore.refreshAll(newGroupList);
                            // Written on the worker thread and read by handleMessage after the
                            // message below is posted.
                            tmpGroupList = newGroupList;
                            // Only the flat device list is sorted, by the sort mode saved in
                            // SettingsPrefs.
                            DeviceInfo.sortDevices(deviceList, SettingsPrefs.getSortMode(activity));
                            //这里判断一下是否有设备过期了
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_REFRESH_DEVICE_INFO;
                            msg.obj = deviceList;
                            // shouldShowOutOfDate runs here on the worker thread and may write its
                            // preferences. arg1 is 1 only when the caller asked for the check and
                            // today's flag allows it.
                            if (checkOutOfDate && shouldShowOutOfDate()) {
                                msg.arg1 = 1;
                            }
                            handler.sendMessage(msg);
                            return;
                        } else if (UserInfo.isLoginCode(code)) {
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_DEVICE_LIST_FAIL;
                            msg.obj = getString(R.string.login_invalid);
                            if (loadDetail) {
                                msg.arg1 = 1;
                                //需要提示登录
                                UserInfo.promptLogin(activity, code);
                            }
                            handler.sendMessage(msg);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    isLoading = false;
                }
                // Reached on null data, on a code that is neither 200 nor a login code, or on an
                // exception. obj stays null, so the toast uses load_data_fail.
                Message msg = handler.obtainMessage();
                msg.what = MSG_DEVICE_LIST_FAIL;
                if (loadDetail) {
                    msg.arg1 = 1;
                }
                handler.sendMessage(msg);
            }
        });
    }

    private final static int MSG_REFRESH_DEVICE_INFO = 202;

    /**
     * initialLoad makes the first onResume load devices even before the fragment is visible. The
     * preview type comes from preferences and defaults to card mode.
     */
    private void initData() {
        try {
            initialLoad = true;
            deviceList = new ArrayList<>();
            groupList = new ArrayList<>();
            previewType = PrefUtils.getInt(activity, PREVIEW_TYPE_KEY,
                    PREVIEW_TYPE_CARD);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private LinearLayout menu1Layout, menu2Layout, menu3Layout;
    private TextView menu1Text, menu2Text, menu3Text;
    private PopupWindow groupPopup;
    private DeviceGroup selectedGroup;

    /**
     * Opens the group filter as a full-height popup just below the status bar and dims the
     * activity window to 0.6 alpha; the dismiss listener restores full alpha. The status bar
     * height is taken as the top of the decor view's visible display frame.
     */
    public void showGroupFilterPopup() {
        try {
            final Rect statusBar = new Rect();
            Window window = activity.getWindow();
            View view = window.getDecorView();
            view.buildDrawingCache();
            view.getWindowVisibleDisplayFrame(statusBar);
            int statusBarHeights = statusBar.top;
            DisplayMetrics metric = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay
                    ().getMetrics(metric);
            screenHeight = metric.heightPixels;   //屏幕高度（像素）
            screenWidth = metric.widthPixels;     //屏幕宽度（像素）
            Logger.log(TAG, "screenHeight=" + screenHeight + " ,screenWidth=" + screenWidth
                    + ",statusBarHeights=" + statusBarHeights);
            View filterView = getLayoutInflater().inflate(R.layout
                    .popup_window_device_group_select_layout, null);
            groupPopup = new PopupWindow(filterView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            groupPopup.setFocusable(true);
            ListView listView = (ListView) filterView.findViewById(R.id.listView);
            filterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissGroupPopup();
                }
            });
            filterView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            // A new adapter is built each time, so the popup reflects groupList as it stands when
            // opened.
            GroupFilterAdapter groupFilterAdapter = new GroupFilterAdapter();
            listView.setAdapter(groupFilterAdapter);
            ColorDrawable dw = new ColorDrawable(0);
            groupPopup.setBackgroundDrawable(dw);
            //允许点击外部消失
            groupPopup.setOutsideTouchable(true);
            groupPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    Window window = activity.getWindow();
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.alpha = 1f;
                    window.setAttributes(lp);
                }
            });
            Window window1 = activity.getWindow();
            WindowManager.LayoutParams lp = window1.getAttributes();
            lp.alpha = 0.6f;
            window1.setAttributes(lp);

            groupPopup.setAnimationStyle(R.style.Main_Page_Group_Filter_PopupAnimation);
            // Using the status bar height as the y offset keeps the popup's top edge below the
            // status bar.
            groupPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, statusBarHeights);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In card mode, the banner pager is inserted here at index 0, above the gallery.
     */
    private LinearLayout scrollContentLayout;
    private View galleryLayout;
    private Gallery gallery;
    private DeviceGalleryAdapter deviceAdapter;
    //主界面推荐广告
    private SelfScrollViewPager bannerPager;
    /**
     * Filled on a worker thread by loadBanners and read on the main thread by updateBannerPager
     * and updatePagerVisibility.
     */
    private List<AdInfo> bannerList = new ArrayList<>();
    /**
     * True while banner auto-scroll has been started. updatePagerVisibility sets it; stopPager and
     * every layout switch clear it.
     */
    private boolean pagerLoaded = false;
    /**
     * Built once, on the first banner update, and reused for every banner image after that.
     */
    private DisplayImageOptions imageOptions;

    /**
     * 分屏布局
     */
    private void initGallery() {
        // Finds the gallery views and wires selection to the arrow indicators. Clicks on device
        // cards start control; clicks past the devices open the extra cards. It ends by starting
        // the screenshot tick chain right away.
        try {
            galleryLayout = rootView.findViewById(R.id.galleryLay);
            scrollContentLayout = (LinearLayout) rootView.findViewById(R
                    .id.scrollContentLay);
            gallery = (Gallery) rootView.findViewById(R.id.gallery);
            bannerPager = (SelfScrollViewPager) rootView.findViewById
                    (R.id.selfScrollViewPager);
            gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent,
                                           View view, int position, long id) {
                    Logger.log(TAG, "onItemSelected position=" + position);
                    updateIndicators(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    try {
                        int deviceSize = deviceAdapter.getDeviceCount();
                        // Positions past the devices are action cards. When showBuyItem is true,
                        // position deviceSize opens try-play, deviceSize + 1 opens buy, and
                        // anything later opens payment. For example, with 3 devices, positions 3,
                        // 4 and 5 map to try-play, buy and payment. Otherwise, 3 opens buy and 4
                        // opens payment.
                        if (position >= deviceSize) {
                            //超出设备数量，显示的其它按钮
                            if (deviceAdapter.showBuyItem()) {
                                if (position == deviceSize) {
                                    //试玩
                                    showTryPlayDialog(activity);
                                } else {
                                    // deviceSize is reused as the index of the next action card,
                                    // so each comparison checks one slot further along.
                                    deviceSize++;
                                    if (position == deviceSize) {
                                        checkLoginAndBuy(activity,
                                                (ViewGroup) view);
                                    } else {
                                        //充值
                                        openPayment();
                                    }
                                }
                            } else {
                                if (position == deviceSize) {
                                    checkLoginAndBuy(activity,
                                            (ViewGroup) view);
                                } else {
                                    deviceSize++;
                                    if (position == deviceSize) {
                                        //充值
                                        openPayment();
                                    }
                                }
                            }
                        } else {
                            //设备
                            DeviceInfo deviceInfo = deviceAdapter
                                    .getDevice(position);
                            // Authorized devices are refused here with the same toast the grouped
                            // list uses.
                            if (deviceInfo.isAuthorized()) {
                                Toast.makeText(activity.getApplicationContext(), R.string.auth_device_limit_function, Toast.LENGTH_SHORT).show();
                            } else {
                                if (shouldShowPlayDialog()) {
                                    showPlayDialog(activity,
                                            deviceInfo, deviceAdapter.getDevices());
                                } else {
                                    startDeviceControl(deviceInfo,
                                            deviceAdapter.getDevices());
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            indicator1 = rootView.findViewById(R.id.indicatorView1);
            indicator2 = rootView.findViewById(R.id.indicatorView2);
            indicator3 = rootView.findViewById(R.id.indicatorView3);
            //开启截图
            schedulePeriodicRefresh(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the gallery with the selected group's devices, or with every device. The adapter is
     * created only once and given new data on later calls. selectedPosition is reset to 0 when it
     * falls outside 0 to computeCount - 1; for example, 6 with a count of 4 becomes 0.
     */
    private void setupGalleryAdapter() {
        try {
            List<DeviceInfo> dataList = new ArrayList<>();
            if (selectedGroup != null) {
                dataList.addAll(selectedGroup.devices);
            } else {
                dataList.addAll(deviceList);
            }
            if (deviceAdapter == null) {
                deviceAdapter = new DeviceGalleryAdapter(activity.getApplicationContext(), dataList);
                deviceAdapter.setOnDeviceClickListener(new DeviceGalleryAdapter.OnDeviceClickListener() {
                    @Override
                    public void onDeviceClick(DeviceInfo deviceInfo, List<DeviceInfo> deviceList) {
                        openDeviceDetail(deviceInfo, (ArrayList<DeviceInfo>) deviceList);
                    }
                });
                gallery.setAdapter(deviceAdapter);
            } else {
                deviceAdapter.setDevices(dataList);
                deviceAdapter.notifyDataSetChanged();
            }
            // computeCount is used rather than the device count, so the action cards after the
            // devices stay valid positions.
            if (selectedPosition < 0 || selectedPosition >= deviceAdapter.computeCount()) {
                selectedPosition = 0;
            }
            gallery.setSelection(selectedPosition);
            updateIndicators(selectedPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the banner only when ads are loaded; otherwise the pager is hidden. The side padding
     * is half of the screen width minus the card width, so neighbouring pages peek in. For
     * example, 1080 - 800 = 280 gives 140 px on each side. Two ads are repeated three times and
     * three or four ads twice, giving 6 or 8 pages; one ad, or five or more, is used as is.
     */
    private void updateBannerPager() {
        try {
            Logger.log(TAG, "updateViewPager");
            if (bannerList != null && bannerList.size() > 0) {
                Logger.log(TAG, "updateViewPager 11111");
                bannerPager.setVisibility(View.VISIBLE);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int w = displayMetrics.widthPixels;
                bannerPager.setPageMargin(DensityUtils.dip2px(activity.getApplicationContext(), 22));
                w -= getResources().getDimensionPixelOffset(R.dimen.device_list_device_shot_width);
                Logger.log(TAG, "viewpager padding=" + w);
                bannerPager.setPadding(w / 2, 0, w / 2, 0);

                int size = bannerList.size();
                final List<AdInfo> adList = new ArrayList<>();
                if (2 == size) {
                    adList.addAll(bannerList);
                    adList.addAll(bannerList);
                    adList.addAll(bannerList);
                } else if (3 == size || 4 == size) {
                    adList.addAll(bannerList);
                    adList.addAll(bannerList);
                } else if (1 == size) {
                    //暂时不做处理
                    adList.addAll(bannerList);
                } else {
                    adList.addAll(bannerList);
                }
                Logger.log(TAG, "size=" + adList.size());
                if (imageOptions == null) {
                    imageOptions = new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.app_image_default_corner)
                            .showImageForEmptyUri(R.drawable.app_image_default_corner)
                            .showImageOnFail(R.drawable.app_image_default_corner)
                            .displayer(new RoundedBitmapDisplayer(DensityUtils.dip2px(activity.getApplicationContext(), 6)))
                            .cacheInMemory(false)
                            .cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565).build();
                }
                LayoutInflater inflater = LayoutInflater.from(activity);
                final List<View> viewsList = new ArrayList<>();
                for (int i = 0; i < adList.size(); i++) {
                    View contentLay = inflater.inflate(R.layout.viewpager_device_list_top_ad_item,
                            bannerPager, false);
                    ImageView backgroundImage = (ImageView) contentLay.findViewById(R
                            .id.viewpager_item_image);
                    final AdInfo ad = adList.get(i);
                    ImageLoaderUtil.displayImage(ad.img, backgroundImage, imageOptions);
                    contentLay.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                AdInfo.handleAdAction(TAG, activity, ad);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    viewsList.add(contentLay);
                }
                bannerPager.setViews(viewsList, viewsList.size());
                bannerPager.setCurrentItem(0);
                // Stopping first resets pagerLoaded, so updatePagerVisibility can restart
                // auto-scroll on the new page views.
                stopPager();
                updatePagerVisibility();
            } else {
                bannerPager.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopPager() {
        if (bannerPager != null) {
            pagerLoaded = false;
            bannerPager.setAutoScroll(false);
        }
    }

    /**
     * Starts auto-scroll once, and only while the pager is visible and has ads. Further calls do
     * nothing until stopPager or a layout change clears pagerLoaded.
     */
    private void updatePagerVisibility() {
        //可见的时候，才做开始播放
        if (!pagerLoaded) {
            if (bannerPager != null) {
                if (bannerPager.getVisibility() == View.VISIBLE) {
                    if (bannerList != null && bannerList.size() > 0) {
                        pagerLoaded = true;
                        bannerPager.setAutoScroll(true);
                    }
                }
            }
        }
    }

    /**
     * Filled from the display metrics in showGroupFilterPopup.
     */
    private int screenWidth = 0, screenHeight = 0;

    /**
     * Asks before starting play and closes any dialog already held in playDialog. Confirm starts
     * control; cancel does not. Both save "not today" when the radio is ticked.
     */
    private void showPlayDialog(Activity activity, final DeviceInfo deviceInfo, final List<DeviceInfo> deviceInfoList) {
        if (playDialog != null) {
            playDialog.dismiss();
        }
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            playDialog = builder.create();
            LinearLayout contentLayout = (LinearLayout) LayoutInflater.from(activity).inflate(
                    R.layout.dlg_go_control_device_layout, null);
            TextView titleView = (TextView) contentLayout.findViewById(R.id.dlg_title);
            TextView msgView = (TextView) contentLayout.findViewById(R.id.dlg_msg);
            LinearLayout layout = (LinearLayout)
                    contentLayout.findViewById(R.id.remind_again);
            final ImageView radio = (ImageView) contentLayout.findViewById(R
                    .id.image_radio);
            TextView confirmView = (TextView) contentLayout
                    .findViewById(R.id.dlg_confirm);
            TextView cancelView = (TextView) contentLayout
                    .findViewById(R.id.dlg_cancel);
            titleView.setText(R.string.notice);
            msgView.setText(R.string.whether_to_play);
            radio.setSelected(false);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    radio.setSelected(!radio.isSelected());
                }
            });
            confirmView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (playDialog != null) {
                        playDialog.dismiss();
                        playDialog = null;
                    }
                    boolean flag = !radio.isSelected();
                    if (!flag) {
                        Logger.log(TAG, "今天不在提示传屏Dialog");
                        savePlayDialogFlag(flag);
                    }
                    startDeviceControl(deviceInfo, deviceInfoList);
                }
            });
            cancelView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (playDialog != null) {
                        playDialog.dismiss();
                        playDialog = null;
                    }
                    boolean flag = !radio.isSelected();
                    if (!flag) {
                        Logger.log(TAG, "今天不在提示传屏Dialog");
                        savePlayDialogFlag(flag);
                    }
                }
            });
            playDialog.show();

            //注意：该方法一定要放在 dialog.show()后面
            Window dialogWindow = playDialog.getWindow();
            dialogWindow.setGravity(Gravity.NO_GRAVITY);
            dialogWindow.setContentView(contentLayout);
        } catch (Exception e) {
            playDialog = null;
            e.printStackTrace();
        }
    }

    /**
     * Warns about mobile data; confirm goes on with the same queue request that startDeviceControl
     * makes on Wi-Fi.
     */
    private void showNotInWifiDialog(Activity activity) {
        DialogUtils.showConfirmDialog(activity, getString(R.string.not_in_wifi), getString(R.string.not_in_wifi2), new DialogUtils.DialogCallback() {
            @Override
            public void onCancel(View button, AlertDialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onConfirm(View button, AlertDialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                loadDeviceQueue(true, true, false);
            }
        });
    }

    /**
     * Shared by the play confirmation and the try-play dialog, so opening either one dismisses the
     * other.
     */
    private AlertDialog playDialog;

    /**
     * Pattern "D" is the day of the year, so day is 0 only when the saved time falls on today's
     * day number. With no saved time, or a different day, the flag is reset to true and the
     * timestamp to now. For example, if false was saved on day 100 and today is day 101, then day
     * is 1 and the method returns true. On day 100 itself it would return false.
     */
    private boolean shouldShowOutOfDate() {
        long lastUpdateTime = PrefUtils.getLong(activity, KEY_UPDATE_OUTOFDATE_DIALOG_TIME, -1L);
        int day = -1;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("D");
            Date today = new Date(System.currentTimeMillis());
            Date last = new Date(lastUpdateTime);
            int todayNumber = Integer.parseInt(sdf.format(today));
            int changeNumber = Integer.parseInt(sdf.format(last));
            day = todayNumber - changeNumber;
            Logger.log(TAG, "today=" + sdf.format(today) + " ,last day=" + sdf.format(last));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.log(TAG, "day=" + day);
        // The reset also writes the current time, so a prompt turned off later today compares
        // against today's date.
        if (lastUpdateTime <= 0 || day != 0) {
            saveOutOfDateDialogFlag(true);
        }
        return PrefUtils.getBoolean(activity, KEY_NEED_SHOW_OUTOFDATE_DIALOG, true);
    }

    /**
     * Same daily reset as shouldShowOutOfDate, applied to the play dialog's flag and timestamp.
     */
    private boolean shouldShowPlayDialog() {
        long lastUpdateTime = PrefUtils.getLong(activity, KEY_UPDATE_PLAY_DIALOG_TIME, -1L);
        int day = -1;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("D");
            Date today = new Date(System.currentTimeMillis());
            Date last = new Date(lastUpdateTime);
            int todayNumber = Integer.parseInt(sdf.format(today));
            int changeNumber = Integer.parseInt(sdf.format(last));
            day = todayNumber - changeNumber;
            Logger.log(TAG, "today=" + sdf.format(today) + " ,last day=" + sdf.format(last));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.log(TAG, "day=" + day);
        if (lastUpdateTime <= 0 || day != 0) {
            savePlayDialogFlag(true);
        }
        return PrefUtils.getBoolean(activity, KEY_NEED_SHOW_PLAY_DIALOG, true);
    }

    /**
     * Try-play confirmation; confirm starts TryPlayEquipLoader in the background, and cancel only
     * closes the dialog.
     */
    private void showTryPlayDialog(final Activity activity) {
        if (playDialog != null) {
            playDialog.dismiss();
        }
        playDialog = DialogUtils.showConfirmDialog(activity, R.string
                .notice, R.string.whether_to_tryplay, new DialogUtils
                .DialogCallback() {
            @Override
            public void onCancel(View button, AlertDialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onConfirm(View button, AlertDialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                new TryPlayEquipLoader(activity).fetchInBackground();
            }
        });
    }

    /**
     * Setting the field to null after dismiss makes a second call do nothing.
     */
    private void dismissGroupPopup() {
        if (groupPopup != null) {
            groupPopup.dismiss();
            groupPopup = null;
        }
    }

    /**
     * Returns at once when the activity has finished. Every other message first hides the load
     * animation and dismisses the progress dialog, then is handled by the branch for its what
     * code.
     */
    @Override
    public void handleMessage(Message msg) {
        try {
            if (NetUtil.isActivityFinished(activity)) {
                return;
            }
            hideLoadAnim();
            DialogUtils.dismissDialog(progressDialog);
            int what = msg.what;
            // The toast appears only when the load was started with loadDetail, which set arg1 to
            // 1. Either way the screenshot tick chain is restarted at once.
            if (what == MSG_DEVICE_LIST_FAIL) {
                if (msg.arg1 == 1) {
                    Toast toast;
                    if (msg.obj == null) {
                        toast = Toast.makeText(activity, R.string.load_data_fail, Toast.LENGTH_SHORT);
                    } else {
                        String result = (String) msg.obj;
                        toast = Toast.makeText(activity, result, Toast.LENGTH_SHORT);
                    }
                    toast.show();
                }
                Logger.log(TAG, "获取失败");
                schedulePeriodicRefresh(false);
            } else if (what == MSG_DEVICE_ERROR) {
                String result = (String) msg.obj;
                Toast toast;
                if (TextUtils.isEmpty(result)) {
                    toast = Toast.makeText(activity, R.string.get_device_state_fail, Toast.LENGTH_SHORT);
                } else {
                    toast = Toast.makeText(activity, result, Toast.LENGTH_SHORT);
                }
                toast.show();
            } else if (what == MSG_LINEUP_SHOW) {
                String index = msg.obj.toString();
                int time = msg.arg1;
                if (lineUpDialog != null && lineUpDialog.isShowing()) {
                    updateLineUpText(index);
                } else {
                    showLineUpDialog(activity, index);
                }
                //下一次轮询开启
                handler.sendEmptyMessageDelayed(MSG_LINEUP_POLL,
                        time * 1000);
            } else if (what == MSG_DEVICE_DETAIL_OK) {
                DialogUtils.dismissDialog(lineUpDialog);
                PlayerActivity.deviceList = currentDeviceList;
                DeviceDetailActivity.launchPlayer(activity, currentDevice);
            } else if (what == MSG_DEVICE_DETAIL_FAIL) {
                Toast.makeText(activity, R
                        .string.get_device_state_fail, Toast
                        .LENGTH_SHORT).show();
            } else if (what == MSG_RESET_FLAG) {
                needReload = false;
            } else if (what == MSG_DEVICE_DETAIL_DONE) {
                if (currentDevice != null) {
                    if (currentDevice.optSeconds < 0) {
                        if (needReload) {
                            Toast.makeText(activity,
                                    R.string.no_enough_opt_time,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                needReload = false;
                currentDevice = null;
            } else if (what == MSG_LINEUP_RETRY) {
                //等待几秒钟再轮询，降低对服务器的压力
                handler.sendEmptyMessageDelayed(MSG_LINEUP_POLL,
                        1000);
            } else if (what == MSG_LINEUP_POLL) {
                // A poll shows no progress dialog and no network toast, and a failed poll
                // schedules a retry instead of showing an error.
                loadDeviceQueue(false, false, true);
            } else if (what == MSG_REFRESH_DEVICE_INFO) {
                List<DeviceInfo> dList = (List<DeviceInfo>) msg.obj;
                if (dList != null && dList.size() > 0) {
                    deviceList.clear();
                    deviceList.addAll(dList);
                    if (1 == msg.arg1) {
                        checkOutOfDateDevices();
                    }
                } else {
                    deviceList.clear();
                }
                // Creates the list adapter when it is still missing, reusing deviceListener.
                if (groupAdapter == null) {
                    groupAdapter = new DeviceListAdapter(activity.getApplicationContext(),
                            groupList, deviceListener);
                    groupListView.setAdapter(groupAdapter);
                }
                if (tmpGroupList != null) {
                    groupList.clear();
                    groupList.addAll(tmpGroupList);
                    groupAdapter.notifyDataSetChanged();
                }
                if (previewType == PREVIEW_TYPE_RECYCLER || previewType == PREVIEW_TYPE_CARD) {
                    //设置
                    if (selectedGroup != null) {
                        DeviceGroup selectedG = null;
                        for (DeviceGroup group : groupList) {
                            if (group.groupName.equals(selectedGroup.groupName)) {
                                selectedG = group;
                                break;
                            }
                        }
                        if (selectedG != null) {
                            selectGroup(selectedG, true);
                        } else {
                            selectGroup(null, true);
                        }
                    } else {
                        selectGroup(null, true);
                    }
                }
            } else if (what == MSG_SCREENSHOT_TICK) {
                autoScreenShot();
                handler.sendEmptyMessageDelayed(MSG_SCREENSHOT_TICK, MESSAGE_DELAY_MS);
            } else if (what == MSG_REFRESH_PAGER) {
                updateBannerPager();
            } else if (what == MSG_OPEN_DETAIL) {
                //直接拿详情
                Object obj = msg.obj;
                // A found device opens its detail screen with no paging list and index 0.
                if (obj instanceof DeviceInfo) {
                    DeviceInfo deviceInfo = (DeviceInfo) obj;
                    DeviceDetailActivity.start(activity, deviceInfo, null, 0);
                }
            } else if (what == MSG_BATCH_SUCCESS) {
                Toast.makeText(activity, R.string.batch_operate_succ,
                        Toast.LENGTH_SHORT).show();
            } else if (what == MSG_BATCH_FAIL) {
                if (msg.obj == null) {
                    Toast.makeText(activity, R.string.batch_operate_fail, Toast.LENGTH_SHORT).show();
                } else {
                    String msgString = (String) msg.obj;
                    Toast.makeText(activity, msgString, Toast.LENGTH_SHORT).show();
                }
            } else if (what == MSG_SEARCH_FAIL) {
                Toast.makeText(activity.getApplicationContext(),
                        R.string.search_device_fail, Toast
                                .LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private DeviceListAdapter2 recycleAdapter;

    /**
     * Builds a new layout manager and a new adapter on every call, whether the column count
     * changes, the group changes or a reload happens. The banner is detached first because it
     * becomes the adapter's header view, and pagerLoaded is reset so auto-scroll can start again
     * there.
     */
    private void setupRecyclerLayout() {
        try {
            ViewParent viewParent = bannerPager.getParent();
            if (viewParent != null) {
                ((ViewGroup) viewParent).removeView(bannerPager);
            }
            gridLayoutManager = new GridLayoutManager(activity, showNum);
            gridLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(gridLayoutManager);

            List<DeviceInfo> dataList = new ArrayList<>();
            if (selectedGroup != null) {
                dataList.addAll(selectedGroup.devices);
            } else {
                dataList.addAll(deviceList);
            }
            recycleAdapter = new DeviceListAdapter2(recyclerView
                    .getContext(), dataList, showNum);
            //设置广告栏
            recycleAdapter.setHeaderView(bannerPager);
            pagerLoaded = false;
            updatePagerVisibility();
            recycleAdapter.setDeviceListListener(new DeviceListAdapter2.
                    OnDeviceListListener() {
                @Override
                public void onDetailClick(DeviceInfo deviceInfo, List<DeviceInfo> deviceList) {
                    openDeviceDetail(deviceInfo, (ArrayList<DeviceInfo>) deviceList);
                }

                @Override
                public void onItemClick(DeviceInfo deviceInfo,
                                        List<DeviceInfo> deviceList) {
                    // A grid item tap goes directly to startDeviceControl.
                    startDeviceControl(deviceInfo, deviceList);
                }

                @Override
                public void onAddClick() {
                    // The add tile goes to login or to the buy screen, the same way the gallery's
                    // buy card does.
                    checkLoginAndBuy(activity, null);
                }
            });
            recyclerView.setAdapter(recycleAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Bitmap cachedBitmap = null;

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.isRecycled();
        }
    }

    /**
     * Only menu3 gets a click listener here; setPreviewType attaches or removes the listeners for
     * menu1 and menu2 according to the layout.
     */
    private void initMenus() {
        try {
            menu1Layout = (LinearLayout) rootView.findViewById(R.id.menu1);
            menu1Text = (TextView) rootView.findViewById(R.id.menu1Text);
            menu2Layout = (LinearLayout) rootView.findViewById(R.id.menu2);
            menu2Text = (TextView) rootView.findViewById(R.id.menu2Text);
            menu3Layout = (LinearLayout) rootView.findViewById(R.id.menu3);
            menu3Text = (TextView) rootView.findViewById(R.id.menu3Text);
            selectGroup(null, false);
            showNum = 2;
            menu2Text.setText(R.string.device_list_preview_show_num1);

            menu3Layout.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * initMenus runs first because setPreviewType changes the menu views. The gallery, the grouped
     * list and the grid are all looked up before setPreviewType decides which one to show.
     * loadAnimView is found last, so showLoadAnim does nothing before that point.
     */
    private void initViews() {
        try {
            batchOperateLayout = (LinearLayout) rootView.findViewById(R.id.batchOperateLay);
            titleView = (TextView) rootView.findViewById(R.id.fragment_head_title);
            refreshView = rootView.findViewById(R.id.refresh);
            refreshView.setOnClickListener(this);
            newestNoticeView = rootView.findViewById(R.id.newest_notice);
            messageNoSeeImage = (ImageView) rootView.findViewById(R.id.messageNoSeeView);
            titleView.setText(R.string.batch_operate);
            batchOperateLayout.setOnClickListener(this);
            newestNoticeView.setOnClickListener(this);
            initMenus();
            initGallery();
            initGroupList();
            initRecycler();
            setPreviewType(previewType);
            loadAnimView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
            loadAnimView.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads ads only while none are held. MSG_REFRESH_PAGER is posted even after an exception, so
     * the pager is still updated and hidden when the list is empty.
     */
    private void loadBanners() {
        if (bannerList == null || bannerList.size() <= 0) {
            ApiClient.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<AdInfo> localList = AdLoader.loadAdList("index", false, activity.getApplicationContext());
                        bannerList.clear();
                        if (localList != null && localList.size() > 0) {
                            bannerList.addAll(localList);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(MSG_REFRESH_PAGER);
                }
            });
        }
    }

    /**
     * Created with the fragment, before any view exists, so workers can post to it at any time;
     * onDestroyView and onDestroy remove its queued messages.
     */
    private Handler handler = new MessageHandler(this);

    /**
     * True from initData until the end of the first onResume. It is passed as loadDetail, so only
     * the first load resets the position and shows the animation.
     */
    private boolean initialLoad = false;

    /**
     * Batch menu acting on getSelectedDevices. Reboot and reset ask for confirmation first. Upload
     * opens the file picker with the first device for which isOnline() returns false preselected,
     * or the first device when there is none. Auto-run opens its settings screen for all the IDs.
     */
    private void showBatchOperatePopup() {
        try {
            //获取popupwindow的view
            View popupView = getLayoutInflater().inflate(R.layout.popup_window_main_page_device_batch_operate_layout, null);
            //构建popupwindow
            final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            //设置popupwindow背景，使其点击返回键可以消失
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            //允许点击外部消失
            popupWindow.setOutsideTouchable(true);
            View rebootTermView = popupView.findViewById(R.id.function1);
            View uploadFileView = popupView.findViewById(R.id.function2);
            View setAutoRunView = popupView.findViewById(R.id.function3);
            View resetTermView = popupView.findViewById(R.id.function4);
            rebootTermView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (popupWindow != null) {
                            popupWindow.dismiss();
                        }
                        List<DeviceInfo> list = getSelectedDevices();
                        final List<String> deviceIds = toIdList(list);
                        if (deviceIds == null || deviceIds.size() <= 0) {
                            Toast.makeText(activity,
                                    R.string.please_select_device, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String msg;
                        if (previewType == PREVIEW_TYPE_LIST
                                || selectedGroup == null) {
                            // When a group filter applies outside list mode, the confirmation
                            // names that group inside 【】.
                            msg = getString(R.string.will_batch_reboot_devices, "");
                        } else {
                            msg = getString(R.string.will_batch_reboot_devices,
                                    "【" + selectedGroup.groupName + "】分组");
                        }
                        // Uses the is_auth flag of the first online device in the selection. If none is
                        // online, null is sent.
                        String isAuth = null;
                        for (DeviceInfo deviceInfo : list) {
                            if (deviceInfo.isOnline()) {
                                isAuth = deviceInfo.isAuth;
                                break;
                            }
                        }
                        final String selectedIsAuth = isAuth;
                        DialogUtils.showConfirmDialog(activity, msg, new DialogUtils.DialogCallback() {
                            @Override
                            public void onCancel(View button, AlertDialog dialog) {
                                DialogUtils.dismissDialog(dialog);
                            }

                            @Override
                            public void onConfirm(View button, AlertDialog dialog) {
                                DialogUtils.dismissDialog(dialog);
                                // The device IDs are serialized as a JSON array string for the
                                // batch request.
                                String ids = ApiClient.toJsonArray(deviceIds);
                                batchControlDevices("reboot_term",
                                        ids, selectedIsAuth);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            uploadFileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (popupWindow != null) {
                            popupWindow.dismiss();
                        }
                        List<DeviceInfo> list = getSelectedDevices();
                        List<String> idList = new ArrayList<>();
                        if (list != null) {
                            for (int i = 0; i < list.size(); i++) {
                                idList.add(list.get(i).deviceId);
                            }
                        }
                        if (idList.size() <= 0) {
                            Toast.makeText(activity, R.string.please_select_device, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String preSelectId = null;
                        for (DeviceInfo deviceInfo : list) {
                            if (!deviceInfo.isOnline()) {
                                preSelectId = deviceInfo.deviceId;
                                break;
                            }
                        }
                        // An empty preSelectId falls back to the first selected ID, which the size
                        // check above guarantees exists.
                        String selected = TextUtils.isEmpty(preSelectId) ? idList.get(0) : preSelectId;

                        FileUploadSelectActivity.launch(activity,
                                selected, idList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            setAutoRunView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (popupWindow != null) {
                            popupWindow.dismiss();
                        }
                        List<DeviceInfo> list = getSelectedDevices();
                        List<String> idList = toIdList(list);
                        if (idList == null || idList.size() <= 0) {
                            Toast.makeText(activity, R.string.please_select_device, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        SetAppAutoRunActivity.launch(activity, idList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            resetTermView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (popupWindow != null) {
                            popupWindow.dismiss();
                        }
                        List<DeviceInfo> list = getSelectedDevices();
                        final List<String> deviceIds = toIdList(list);
                        if (deviceIds == null || deviceIds.size() <= 0) {
                            Toast.makeText(activity,
                                    R.string.please_select_device, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String msg;
                        // The reset confirmation and the is_auth choice follow the same rules as
                        // the reboot action.
                        if (previewType == PREVIEW_TYPE_LIST || selectedGroup == null) {
                            msg = getString(R.string.will_batch_reset_devices, "");
                        } else {
                            msg = getString(R.string.will_batch_reset_devices,
                                    "【" + selectedGroup.groupName + "】分组");
                        }
                        String isAuth = null;
                        for (DeviceInfo deviceInfo : list) {
                            if (deviceInfo.isOnline()) {
                                isAuth = deviceInfo.isAuth;
                                break;
                            }
                        }
                        final String selectedIsAuth = isAuth;
                        DialogUtils.showConfirmDialog(activity, msg, new DialogUtils.DialogCallback() {
                            @Override
                            public void onCancel(View button, AlertDialog dialog) {
                                DialogUtils.dismissDialog(dialog);
                            }

                            @Override
                            public void onConfirm(View button, AlertDialog dialog) {
                                DialogUtils.dismissDialog(dialog);
                                String ids = ApiClient.toJsonArray(deviceIds);
                                batchControlDevices("reset_term",
                                        ids, selectedIsAuth);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (batchOperateLayout != null) {
                        batchOperateLayout.dispatchSetSelected(false);
                    }
                }
            });
            int[] location = new int[2];
            // The popup is offset by the same arithmetic as the column menu, centring a 132 dp
            // popup under batchOperateLayout.
            batchOperateLayout.getLocationOnScreen(location);
            int width = DensityUtils.dip2px(batchOperateLayout.getContext(),
                    132) - batchOperateLayout.getWidth();
            int xOffset = -width / 2;
            popupWindow.showAsDropDown(batchOperateLayout, xOffset, 0);
            batchOperateLayout.dispatchSetSelected(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Never returns null; a null input gives an empty list. The IDs keep the order of the devices.
     */
    private List<String> toIdList(List<DeviceInfo> list) {
        List<String> ids = new ArrayList<>();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                ids.add(list.get(i).deviceId);
            }
        }
        return ids;
    }

    // 列表模式下取全部设备，否则取当前选中分组的设备
    private List<DeviceInfo> getSelectedDevices() {
        // Returns the live list from selectedGroup or deviceList, so a reload that refills
        // deviceList also changes what a later read sees.
        if (previewType != PREVIEW_TYPE_LIST) {
            if (selectedGroup != null) {
                return selectedGroup.devices;
            }
        }
        return deviceList;
    }

    /**
     * Sends one batch command for all the IDs. Code 200 posts success; any other code posts the
     * server's msg, defaulting to an empty string. Null data or an exception posts a failure with
     * no text, so the toast falls back to batch_operate_fail.
     */
    private void batchControlDevices(final String action, final String deviceIds, final String isAuth) {
        Context context = activity.getApplicationContext();
        final boolean hasNet = NetUtil.isNetworkAvailable(context);
        if (!hasNet) {
            Toast.makeText(context, R.string.no_network,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog = DialogUtils.showProgressDialog(activity, R.string.please_wait);
        ApiClient.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String data = ApiClient.sendTermListAction(action, deviceIds, isAuth);
                    Logger.log(TAG, "batch control device data=" + data);
                    if (data != null) {
                        JSONObject jsonObject = new JSONObject(data);
                        String code = JsonUtils.getString("code", jsonObject);
                        if ("200".equals(code)) {
                            handler.sendEmptyMessage(MSG_BATCH_SUCCESS);
                            return;
                        }
                        Message msg = handler.obtainMessage();
                        msg.what = MSG_BATCH_FAIL;
                        msg.obj = JsonUtils.getString("msg", jsonObject, "");
                        handler.sendMessage(msg);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(MSG_BATCH_FAIL);
            }
        });
    }

    private CommonLoadAnimView loadAnimView;
    /**
     * Created once in initData and refilled in place by handleMessage; the gallery and grid
     * adapters receive copies.
     */
    private ArrayList<DeviceInfo> deviceList;
    /**
     * indicator1 and indicator3 are the arrows that updateIndicators toggles.
     */
    private View indicator1, indicator2, indicator3;
    /**
     * Written by the loadDevices worker and copied into groupList by handleMessage.
     */
    private List<DeviceGroup> tmpGroupList;

    /**
     * Searches only the devices already loaded, by exact deviceId. A match opens its detail screen
     * through MSG_OPEN_DETAIL, and no match posts MSG_SEARCH_FAIL. With nothing loaded, a toast is
     * shown at once and no worker starts.
     */
    private void searchDevice(final String deviceId) {
        if (deviceList != null && deviceList.size() > 0) {
            progressDialog = DialogUtils.showProgressDialog(activity, R.string.please_wait);
            ApiClient.runInBackground(new Runnable() {
                @Override
                public void run() {
                    DeviceInfo deviceInfo = null;
                    try {
                        if (deviceList != null && deviceList.size() > 0) {
                            for (DeviceInfo d : deviceList) {
                                if (d.deviceId.equals(deviceId)) {
                                    deviceInfo = d;
                                    Message msg = handler.obtainMessage(MSG_OPEN_DETAIL);
                                    msg.obj = deviceInfo;
                                    msg.sendToTarget();
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(MSG_SEARCH_FAIL);
                }
            });
        } else {
            Logger.log(TAG, "本地没有设备可以查询");
            Toast.makeText(activity.getApplicationContext(), R.string.search_device_fail_no_list,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAttach(Activity mainActivity) {
        super.onAttach(mainActivity);
        // Every method here reads this field, so it must be set before onCreateView.
        activity = mainActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            // initData must run before initViews, because setPreviewType inside it reads
            // previewType and the lists that initData creates.
            rootView = inflater.inflate(R.layout.fragment_new_mydevice_gallery,
                    container, false);
            initData();
            initViews();
            //加载广告图片
            loadBanners();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            cancelPeriodicRefresh();
            stopPager();
        } else {
            schedulePeriodicRefresh(false);
            updatePagerVisibility();
            if (ApiConfig.pendingReload) {
                ApiConfig.pendingReload = false;
                Logger.log(TAG, "refresh deviceList, onHiddenChanged hidden=" + hidden);
                loadDevices(initialLoad, true);
            } else {
                Logger.log(TAG, "not need refresh deviceList, onHiddenChanged hidden=" + hidden);
            }
        }
        Logger.log(TAG, "onHiddenChanged:" + hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log(TAG, "MyDeviceFragment onResume");
        MobclickAgent.onPageStart("MyDeviceFragment");
        if (!initialLoad && !isVisible()) {
            Logger.log(TAG, "MyDeviceFragment Visible false");
        } else {
            Logger.log(TAG, "MyDeviceFragment Visible true");
            if (ApiConfig.hasActiveTerm()) {
                loadDevices(initialLoad, true);
            } else {
                Logger.log(TAG, "MyDeviceFragment no login");
            }
        }
        MyCenterFragment.updateMessageNoSeeView(activity, messageNoSeeImage);
        initialLoad = false;
        updatePagerVisibility();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.log(TAG, "setUserVisibleHint:" + isVisibleToUser);
        if (isVisibleToUser) {
            updatePagerVisibility();
        } else {
            stopPager();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log(TAG, "onPause");
        MobclickAgent.onPageEnd("MyDeviceFragment");
        cancelPeriodicRefresh();
        stopPager();
    }

    @Override
    public void onClick(View view) {
        try {
            // The refresh button does nothing without an active term. Otherwise it loads banners,
            // but only when none are held, and reloads devices with the animation and without the
            // out-of-date check.
            switch (view.getId()) {
                case R.id.menu1:
                    showGroupFilterPopup();
                    break;
                case R.id.menu2:
                    showDeviceNumPopup();
                    break;
                case R.id.menu3:
                    showPreviewTypePopup();
                    break;
                case R.id.fragment_head_button:
                    if (!ApiConfig.hasActiveTerm()) {
                        LoginActivity.launchLoginWithOptions(activity, false, false, false);
                        return;
                    }
                    MyInviteActivity.start(activity);
                    break;
                case R.id.refresh:
                    if (!ApiConfig.hasActiveTerm()) {
                        return;
                    }
                    loadBanners();
                    loadDevices(true, false);
                    break;
                case R.id.newest_notice:
                    MobclickAgent.onEvent(activity, "center_message");
                    if (!ApiConfig.hasActiveTerm()) {
                        LoginActivity.launchLoginWithOptions(activity, false, false, false);
                        return;
                    }
                    MessageActivity.launch(activity);
                    break;
                case R.id.batchOperateLay:
                    showBatchOperatePopup();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent
            data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log(TAG, "MyDeviceFragmentGallery onActivityResult: requestCode=" +
                requestCode + " ,resultCode=" + resultCode);
        if (currentDevice != null) {
            if (requestCode == 1 && resultCode == 2) {
                //从传屏界面回来
                needReload = true;
                Logger.log(TAG, "MyDeviceFragmentGallery onActivityResult: 从传屏界面回来");
                loadDeviceDetail(false, true);
            }
        }
    }

    public void setRefreshCallback(RefreshCallback callback) {
        this.refreshCallback = callback;
    }

    /**
     * Static, so the dialogs and adapters here can use it without the fragment.
     */
    public static void checkLoginAndBuy(Activity activity, ViewGroup layout) {
        try {
            if (!ApiConfig.hasActiveTerm()) {
                LoginActivity.launchLoginWithOptions(activity, false, false, false);
            } else {
                openBuyPayment(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openBuyPayment(Activity activity) {
        NewBuyPaymentActivity.startFromActivity(activity);
    }

    /**
     * Does nothing while the fragment is not attached to an activity.
     */
    private void openPayment() {
        if (activity != null) {
            PaymentActivity.startWithIntent(activity,
                    String.valueOf(3),
                    "0", null);
        }
    }

    /**
     * Removing every queued message stops the tick chain and any queue polling once the views are
     * gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        recycleBitmap(cachedBitmap);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Registers for events only when not already registered; onDestroy unregisters.
        super.onCreate(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Runs on the main thread and reloads the device list whenever an AuthSuccessEvent arrives.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onRefreshEvent(AuthSuccessEvent event) {
        if (event != null) {
            try {
                Logger.log(TAG, "refreshDeviceList");
                loadDevices(initialLoad, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
