/*
 * Shows the VIP center screen: a header with avatar, VIP badge, status text and progress bar, then
 * either a general privilege section or the user's own privileges and vouchers, then a list of
 * bought services. onCreateView inflates the layout, wires the views through the init methods, and
 * calls loadVipInfo. loadVipInfo fetches data on a background thread, fills vipInfo and the three
 * item lists, and posts msgSuccess or msgFail to handler. handleMessage then calls refreshAll,
 * which redraws each section from those fields and ApiConfig.currentTerm. The loading flag blocks
 * overlapping fetches, and payment results trigger a reload.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.LoginActivity;
import com.pelvevik.autorun.MyWalletActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.VipCenterActivity;
import com.pelvevik.autorun.VipPaymenyActivity;
import com.pelvevik.autorun.VipServicePaymentActivity;
import com.pelvevik.autorun.WebViewActivity;
import com.pelvevik.autorun.adapter.VoucherAdapter2;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.PrivilegeItem;
import com.pelvevik.autorun.model.Rule;
import com.pelvevik.autorun.model.ServiceItem;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DensityUtils;
import com.pelvevik.autorun.util.ImageLoaderUtil;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the MessageCallback for its own handler, so the codes posted by the loading thread come
 * back through handleMessage.
 */
public class VipFragment extends Fragment implements MessageCallback {
    /**
     * Used for Logger output, and also passed to UserInfo.parseVipInfo and Rule.fromJson.
     */
    private final String TAG = VipFragment.class.getSimpleName();

    /**
     * msgSuccess and msgFail are the only message codes the fetch thread posts. handleMessage
     * refreshes the screen for both, and only the failure case shows a toast.
     */
    private final int msgSuccess = 1;
    private final int msgFail = 2;
    private View rootView;
    private View headBackView;
    private TextView headTitleView;

    /**
     * Set in onAttach. It is the context for every launch, toast and dip conversion here, so it is
     * null until the fragment is attached.
     */
    private Activity activity;

    /**
     * vip头像和等级信息
     */
    private ImageView topBg1View, topBg2View;
    private ImageView headImage;
    private TextView nickNameView;
    private ImageView vipLevelView;
    private TextView topDes1View, topDes2View;
    private TextView expView;
    private ProgressBar progressBar;
    private ImageView levelImage1View, levelImage2View;
    private TextView topBuyButton;

    /**
     * vip特权部分
     */
    private View vipPrivilegeLay;
    private View moreDetailView;

    /**
     * 我的特权部分
     */
    private View myPrivilegeLay;
    private View myPrivilegeTitleView;
    private View moreDetail2View;
    private LinearLayout privilegeScrollLay;
    private View voucherTitleView;
    private View moreVoucherView;
    private LinearLayout voucherLay;

    /**
     * 跑腿服务部分
     */
    private ImageView buyServiceView;
    private TextView myServiceTitleView;
    private LinearLayout myServiceLay;

    /**
     * 底部购买部分
     */
    private TextView bottomBuyButton;

    private CommonLoadAnimView loadAnimView;

    /**
     * The background thread sends its result messages through this handler.
     */
    private Handler handler = new MessageHandler(this);
    /**
     * Memory-only caching is used for the bundled drawable images. RGB_565 stores 2 bytes per
     * pixel instead of the 4 of ARGB_8888, which halves bitmap memory.
     */
    private DisplayImageOptions memoryCacheOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565).build();
    /**
     * Used for server icon URLs, which are also cached on disk so they can be reused across
     * screens.
     */
    private DisplayImageOptions diskCacheOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    /**
     * Stays null until a fetch parses successfully. A failed parse leaves the previous value in
     * place.
     */
    private UserInfo.VipInfo vipInfo = null;
    /**
     * The three lists are created on the first successful fetch. Later fetches clear and refill
     * them in place, and the refresh methods read them.
     */
    private List<ServiceItem> serviceItems;
    private List<PrivilegeItem> privilegeItems;
    private List<Rule> voucherItems;
    /**
     * Set to true before the fetch thread starts and reset in that thread's finally block. While
     * it is true, any further loadVipInfo call returns at once.
     */
    private boolean loading = false;

    /**
     * If a lookup fails, the exception stops the rest of this method only. The remaining header
     * fields then stay null, and initViews goes on with the other sections.
     */
    private void initTopViews() {
        try {
            topBg1View = (ImageView) rootView.findViewById(R.id.topBg1);
            topBg2View = (ImageView) rootView.findViewById(R.id.topBg2);
            headImage = (ImageView) rootView.findViewById(R.id.headImage);
            nickNameView = (TextView) rootView.findViewById(R.id.nickName);
            vipLevelView = (ImageView) rootView.findViewById(R.id.vipLevel);
            topDes1View = (TextView) rootView.findViewById(R.id.topDes1);
            topDes2View = (TextView) rootView.findViewById(R.id.topDes2);
            expView = (TextView) rootView.findViewById(R.id.expView);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
            levelImage1View = (ImageView) rootView.findViewById(R.id.levelImage1);
            levelImage2View = (ImageView) rootView.findViewById(R.id.levelImage2);
            topBuyButton = (TextView) rootView.findViewById(R.id.topBuyButton);

            ImageLoader.getInstance().displayImage("drawable://2131166293", topBg1View,
                    memoryCacheOptions);
            ImageLoader.getInstance().displayImage("drawable://2131166294", topBg2View,
                    memoryCacheOptions);

            // The top button and the bottom button both lead to gotoBuyVip, so both apply the same
            // login check.
            topBuyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gotoBuyVip();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The sections are wired before the bottom button and the load view, and each init method has
     * its own try block. A failure in one section therefore leaves the other sections wired.
     */
    private void initViews() {
        try {
            initHeaderViews();
            initTopViews();
            initVipPrivilege();
            initMyPrivilegeViews();
            initServiceViews();

            bottomBuyButton = (TextView) rootView.findViewById(R.id.bottomBuyButton);
            bottomBuyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gotoBuyVip();
                }
            });

            loadAnimView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
            // The retry button hides the fail view and starts a new fetch. loadVipInfo ignores the
            // call if a fetch is already running.
            loadAnimView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadAnimView.hideFailView();
                    loadVipInfo();
                }
            });
            // The view stays INVISIBLE until showLoading is called, but it still holds its space
            // in the layout.
            loadAnimView.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is the general privilege section that non-VIP users see. Its more-detail link opens the
     * VIP rule page in WebViewActivity, using the vip_rule_detail string as the title.
     */
    private void initVipPrivilege() {
        try {
            vipPrivilegeLay = rootView.findViewById(R.id.vipPrivilegeLay);
            moreDetailView = rootView.findViewById(R.id.moreDetail);

            moreDetailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WebViewActivity.launch(activity, ApiConfig.URL_USER_VIP, getString(R.string.vip_rule_detail));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 is the marker getLevelBarDrawable returns for a level it has no image for. It makes the
     * view INVISIBLE, so the slot keeps its space. A null view is skipped.
     */
    private void setLevelImage(ImageView imageView, int imgRes) {
        if (imageView != null) {
            try {
                if (imgRes != -1) {
                    imageView.setImageResource(imgRes);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A static helper that opens VipCenterActivity. A null activity is ignored.
     */
    public static void startVipCenter(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, VipCenterActivity.class));
        }
    }

    /**
     * The null check covers calls made before initViews has set loadAnimView, or after that lookup
     * failed.
     */
    private void showLoading() {
        if (loadAnimView != null) {
            loadAnimView.showLoadingWithBackground(false);
        }
    }

    private void hideLoading() {
        if (loadAnimView != null) {
            loadAnimView.stopLoading();
        }
    }

    /**
     * Rebuilds myServiceLay from scratch on every call. removeAllViews runs first so that repeated
     * refreshes do not stack duplicate rows. A null or empty list shows a single centered
     * empty-data label instead.
     */
    private void refreshServiceList() {
        try {
            if (myServiceLay != null) {
                myServiceLay.removeAllViews();
                if (serviceItems != null && serviceItems.size() > 0) {
                    // The pattern ends with the literal suffix 到期, so each row reads as
                    // year.month.day followed by that suffix.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd到期");
                    for (int i = 0; i < serviceItems.size(); i++) {
                        // Inflating with the parent but attachToRoot false gives the row
                        // LinearLayout params without attaching it. addView attaches it at the end
                        // of the loop body.
                        View item = getLayoutInflater().inflate(R.layout.vip_center_myservice_item, myServiceLay, false);
                        ImageView imageView = (ImageView) item.findViewById(R.id.imageView);
                        TextView textView1 = (TextView) item.findViewById(R.id.textView1);
                        TextView textView2 = (TextView) item.findViewById(R.id.textView2);
                        TextView textView3 = (TextView) item.findViewById(R.id.textView3);

                        ServiceItem serviceItem = serviceItems.get(i);
                        ImageLoaderUtil.displayImage(serviceItem.iconUrl, imageView, diskCacheOptions);
                        textView1.setText(serviceItem.name);
                        // Each {val} in desc becomes the value wrapped in a bold orange font tag.
                        // For example, desc "省{val}元" with value 5 gives "省<font
                        // color=\"#ff5400\"><b>5</b></font>元". This is placed into the
                        // html_text_prefix format and parsed by Html.fromHtml. An empty desc gives
                        // empty text.
                        textView2.setText(serviceItem.isDescEmpty() ? "" : Html.fromHtml(getString(R.string.html_text_prefix,
                                serviceItem.desc.replace("{val}", "<font color=\"#ff5400\"><b>" + serviceItem.value + "</b></font>"))));
                        // 格式化timestamp为指定格式的字符串
                        String expireDateStr = dateFormat.format(new Date(serviceItem.expireTime * 1000L));
                        textView3.setText(expireDateStr);
                        myServiceLay.addView(item);
                    }
                } else {
                    // The label is 40dp tall, converted to pixels through DensityUtils.dip2px for
                    // the device density.
                    TextView emptyItem = new TextView(activity.getApplicationContext());
                    emptyItem.setText(R.string.data_is_empty);
                    emptyItem.setTextColor(getResources().getColor(R.color.menu_font_select_color_common));
                    emptyItem.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            DensityUtils.dip2px(activity.getApplicationContext(), 40));
                    myServiceLay.addView(emptyItem, layoutParams);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Handles two parts in turn: the horizontal privilege row and the voucher list. Each part is
     * cleared and rebuilt, and is hidden with GONE when its list is null or empty. refreshAll
     * calls this only for users whose current term isVip.
     */
    private void refreshPrivilegeAndVoucher() {
        try {
            if (privilegeScrollLay != null) {
                privilegeScrollLay.removeAllViews();
                if (privilegeItems != null && privilegeItems.size() > 0) {
                    myPrivilegeTitleView.setVisibility(View.VISIBLE);
                    privilegeScrollLay.setVisibility(View.VISIBLE);
                    // 遍历并添加每个dataList获得item
                    for (int i = 0; i < privilegeItems.size(); i++) {
                        // The cast of getLayoutParams below depends on this inflate call. Because
                        // privilegeScrollLay, a LinearLayout, is passed as the parent, the row
                        // gets LinearLayout params.
                        View item = getLayoutInflater().inflate(R.layout.vip_center_my_privilege_item, privilegeScrollLay, false);
                        ImageView imageView = (ImageView) item.findViewById(R.id.imageView);
                        TextView t1 = (TextView) item.findViewById(R.id.textView1);
                        TextView t2 = (TextView) item.findViewById(R.id.textView2);

                        PrivilegeItem privilegeItem = privilegeItems.get(i);
                        ImageLoaderUtil.displayImage(privilegeItem.iconUrl, imageView, diskCacheOptions);
                        t1.setText(privilegeItem.name);
                        t2.setText(privilegeItem.isDescEmpty() ? "" : Html.fromHtml(getString(R.string.html_text_prefix,
                                privilegeItem.desc.replace("{val}", "<font color=\"#ff5400\"><b>" + privilegeItem.value + "</b></font>"))));

                        LinearLayout.LayoutParams itemLP = (LinearLayout.LayoutParams) item.getLayoutParams();
                        // Every item gets an 11dp left margin, and the last item also gets 11dp on
                        // the right. With three items the row has 11dp before each item and 11dp
                        // after the last, so both ends are padded evenly.
                        itemLP.leftMargin = DensityUtils.dip2px(activity.getApplicationContext(), 11);
                        if(i == privilegeItems.size() - 1) {
                            itemLP.rightMargin = itemLP.leftMargin;
                        }
                        privilegeScrollLay.addView(item, itemLP);
                    }
                } else {
                    myPrivilegeTitleView.setVisibility(View.GONE);
                    privilegeScrollLay.setVisibility(View.GONE);
                }
            }

            if (voucherLay != null) {
                voucherLay.removeAllViews();
                if (voucherItems != null && voucherItems.size() > 0) {
                    voucherLay.setVisibility(View.VISIBLE);
                    VoucherAdapter2.VoucherViewHolder viewHolder;
                    // One date format is shared by every bindVoucher call in this loop.
                    SimpleDateFormat dateFormat = VoucherAdapter2.createDateFormat();
                    // Only the first two vouchers are shown. The moreVoucher link opens the
                    // wallet, where the full list is.
                    for (int i = 0; i < voucherItems.size() && i < 2; i++) {
                        View item = getLayoutInflater().inflate(R.layout.listview_my_voucher_item, voucherLay, false);
                        viewHolder = new VoucherAdapter2.VoucherViewHolder(item);
                        Rule rule = voucherItems.get(i);
                        VoucherAdapter2.bindVoucher(viewHolder, rule, dateFormat);
                        LinearLayout.LayoutParams itemLP = (LinearLayout.LayoutParams) item.getLayoutParams();
                        // The first card gets no top margin, and the second is spaced 10dp below
                        // it.
                        if (i == 0) {
                            itemLP.topMargin = 0;
                        } else {
                            itemLP.topMargin = DensityUtils.dip2px(activity.getApplicationContext(), 10);
                        }
                        voucherLay.addView(item, itemLP);
                    }
                } else {
                    voucherLay.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses one of three header states. No term, a non-VIP user or no active term gives the
     * no-VIP defaults and returns early. isVip gives the active state. hasVipDays gives the
     * expired state. If neither branch matches, only the avatar and name are updated, and the
     * other views keep what they showed before.
     */
    private void refreshVipInfo() {
        try {
            UserInfo currentTerm = ApiConfig.currentTerm;
            if (currentTerm == null || !currentTerm.isVipUser() || !ApiConfig.hasActiveTerm()) {
                // In the no-VIP state the head image is loaded with a null icon, and the bar shows
                // zero progress with the disabled icons for levels 0 and 1.
                MyCenterFragment.loadHeadImage(headImage, null);
                MyCenterFragment.showUserName(nickNameView);
                vipLevelView.setVisibility(View.INVISIBLE);
                topDes1View.setText(R.string.vip_center_top_des1_no_vip);
                topDes2View.setText(R.string.vip_center_top_des2_no_vip);
                expView.setVisibility(View.INVISIBLE);
                topBuyButton.setText(R.string.open_vip_now);
                bottomBuyButton.setVisibility(View.VISIBLE);
                bottomBuyButton.setText(R.string.open_vip_now);

                // The drawable is swapped before setProgress so that the new drawable shows the
                // progress value.
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.vip_center_level_bar_no_vip));
                Logger.e(TAG, "set cccccccccc");
                progressBar.setProgress(0);

                setLevelImage(levelImage1View, getLevelBarDrawable(0, false));
                setLevelImage(levelImage2View, getLevelBarDrawable(1, false));
                return;
            }

            MyCenterFragment.loadHeadImage(headImage, currentTerm.icon);
            MyCenterFragment.showUserName(nickNameView);
            // The limg badge image is shown only when the server gives one. Otherwise the badge
            // slot stays INVISIBLE.
            if (currentTerm.isVip()) {
                if (TextUtils.isEmpty(vipInfo.limg)) {
                    vipLevelView.setVisibility(View.INVISIBLE);
                } else {
                    vipLevelView.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(vipInfo.limg, vipLevelView, diskCacheOptions);
                }
                // The expire-time text holds HTML markup, so it is passed through Html.fromHtml
                // before being shown.
                String des = getString(R.string.vip_center_top_des1_is_vip, currentTerm.vipExpireTime);
                topDes1View.setText(Html.fromHtml(des));
                topDes2View.setText(getString(R.string.vip_center_top_des2_is_vip, vipInfo.getRemainGval(), vipInfo.upVip));

                expView.setVisibility(View.VISIBLE);
                // Shows the used value over the total. For example, usedGval 300 and totalGval
                // 1000 give "300/1000".
                expView.setText(String.format("%d/%d", vipInfo.usedGval, vipInfo.totalGval));
                topBuyButton.setText(R.string.open_vip_now1);
                // Active VIPs have the top button to renew, so the bottom buy button is removed
                // with GONE.
                bottomBuyButton.setVisibility(View.GONE);

                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.vip_center_level_bar_is_vip));
                progressBar.setProgress(vipInfo.getUsedPercent());

                // The server images uimg and uimgTo are used when present. Otherwise the bundled
                // enabled icons for levels 0 and 1 are used.
                if (!TextUtils.isEmpty(vipInfo.uimg)) {
                    ImageLoader.getInstance().displayImage(vipInfo.uimg, levelImage1View, diskCacheOptions);
                }  else {
                    setLevelImage(levelImage1View, getLevelBarDrawable(0, true));
                }

                if (!TextUtils.isEmpty(vipInfo.uimgTo)) {
                    ImageLoader.getInstance().displayImage(vipInfo.uimgTo, levelImage2View, diskCacheOptions);
                }  else {
                    setLevelImage(levelImage2View, getLevelBarDrawable(1, true));
                }
            } else if (currentTerm.hasVipDays()) {
                if (TextUtils.isEmpty(vipInfo.limg)) {
                    vipLevelView.setVisibility(View.INVISIBLE);
                } else {
                    vipLevelView.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(vipInfo.limg, vipLevelView, diskCacheOptions);
                }
                // vipDays is converted to a String for the format argument.
                String des = getString(R.string.vip_center_top_des1_vip_time_out, String.valueOf(currentTerm.vipDays));
                topDes1View.setText(Html.fromHtml(des));
                topDes2View.setText(R.string.vip_center_top_des2_vip_time_out);
                expView.setVisibility(View.INVISIBLE);
                topBuyButton.setText(R.string.open_vip_now1);
                bottomBuyButton.setVisibility(View.VISIBLE);
                bottomBuyButton.setText(R.string.open_vip_now1);

                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.vip_center_level_bar_no_vip));
                progressBar.setProgress(vipInfo.getUsedPercent());

                if (!TextUtils.isEmpty(vipInfo.uimg)) {
                    ImageLoader.getInstance().displayImage(vipInfo.uimg, levelImage1View, diskCacheOptions);
                }  else {
                    setLevelImage(levelImage1View, getLevelBarDrawable(0, false));
                }
                if (!TextUtils.isEmpty(vipInfo.uimgTo)) {
                    ImageLoader.getInstance().displayImage(vipInfo.uimgTo, levelImage2View, diskCacheOptions);
                } else {
                    setLevelImage(levelImage2View, getLevelBarDrawable(1, false));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The header is refreshed first. After that, exactly one of vipPrivilegeLay and myPrivilegeLay
     * is shown, and the service list is rebuilt in every case.
     */
    private void refreshAll() {
        refreshVipInfo();
        UserInfo currentTerm = ApiConfig.currentTerm;
        // This checks isVip, not isVipUser, so users in the expired hasVipDays state see the
        // general privilege section, not their own privileges.
        if (currentTerm != null && currentTerm.isVip()) {
            vipPrivilegeLay.setVisibility(View.GONE);
            myPrivilegeLay.setVisibility(View.VISIBLE);
            refreshPrivilegeAndVoucher();
        } else {
            myPrivilegeLay.setVisibility(View.GONE);
            vipPrivilegeLay.setVisibility(View.VISIBLE);
        }
        refreshServiceList();
    }


    /**
     * Maps a level from 0 to 5 and an enabled flag to a bar icon. Any other level returns -1,
     * which setLevelImage turns into a hidden view. This code asks only for levels 0 and 1.
     */
    private int getLevelBarDrawable(int level, boolean isOpen) {
        if (isOpen) {
            if (level == 0) {
                return R.drawable.vip_bar_level0_img_able;
            } else if (level == 1) {
                return R.drawable.vip_bar_level1_img_able;
            } else if (level == 2) {
                return R.drawable.vip_bar_level2_img_able;
            } else if (level == 3) {
                return R.drawable.vip_bar_level3_img_able;
            } else if (level == 4) {
                return R.drawable.vip_bar_level4_img_able;
            } else if (level == 5) {
                return R.drawable.vip_bar_level5_img_able;
            }
        } else {
            if (level == 0) {
                return R.drawable.vip_bar_level0_img_disable;
            } else if (level == 1) {
                return R.drawable.vip_bar_level1_img_disable;
            } else if (level == 2) {
                return R.drawable.vip_bar_level2_img_disable;
            } else if (level == 3) {
                return R.drawable.vip_bar_level3_img_disable;
            } else if (level == 4) {
                return R.drawable.vip_bar_level4_img_disable;
            } else if (level == 5) {
                return R.drawable.vip_bar_level5_img_disable;
            }
        }

        return -1;
    }

    /**
     * Covers levels 1 to 5 only. Level 0 or any other value returns -1.
     */
    private int getLevelDrawable(int level, boolean isActive) {
        if (isActive) {
            if (level == 1) {
                return R.drawable.vip_level1_img_able;
            } else if (level == 2) {
                return R.drawable.vip_level2_img_able;
            } else if (level == 3) {
                return R.drawable.vip_level3_img_able;
            } else if (level == 4) {
                return R.drawable.vip_level4_img_able;
            } else if (level == 5) {
                return R.drawable.vip_level5_img_able;
            }
        } else {
            if (level == 1) {
                return R.drawable.vip_level1_img_disable;
            } else if (level == 2) {
                return R.drawable.vip_level2_img_disable;
            } else if (level == 3) {
                return R.drawable.vip_level3_img_disable;
            } else if (level == 4) {
                return R.drawable.vip_level4_img_disable;
            } else if (level == 5) {
                return R.drawable.vip_level5_img_disable;
            }
        }

        return -1;
    }

    /**
     * A call made while a fetch runs is dropped. With no active term, the screen refreshes from
     * local state at once and no request is made.
     */
    private void loadVipInfo() {
        if (loading) {
            Logger.e(TAG, "has another thread running");
            return;
        }

        // refreshAll here draws the no-VIP layout, because refreshVipInfo also checks
        // hasActiveTerm.
        if (!ApiConfig.hasActiveTerm()) {
            refreshAll();
            return;
        }

        loading = true;
        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The request signs the token and a millisecond timestamp. _sign is computed
                    // over the same params map with ApiConfig.ENCRYPT_KEY and "#" and appended
                    // after the encoded query. Because _ts changes on every call, each URL is
                    // unique.
                    Map<String, Object> params = new HashMap<>();
                    params.put("token", ApiConfig.getCurrentTermToken());
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));

                    String encodeParams = NetUtil.buildQuery(params, null);
                    String url = ApiConfig.buildApiUrl(ApiConfig.PATH_GET_VIP_INFO) +
                            encodeParams + "&_sign=" + NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#");
                    // the full url carries the token, so only the base url is logged
                    Logger.e(TAG, "get user vip info url=" + ApiConfig.buildApiUrl(ApiConfig.PATH_GET_VIP_INFO));
                    String gResult = NetUtil.httpGet(url);
                    // A null decoded body posts msgFail. The return still runs the finally block,
                    // so loading is reset.
                    String data = NetUtil.decodeResponse(gResult);
                    Logger.e(TAG, "get user vip info data=" + data);
                    if (data == null) {
                        handler.sendEmptyMessage(msgFail);
                        return;
                    }

                    JSONObject jResult = new JSONObject(data);
                    String code = JsonUtils.getString("code", jResult);
                    // The code is compared as a string. Any other code posts msgFail with the
                    // server msg as obj, so the toast shows that text, and the code is then passed
                    // to UserInfo.promptLogin.
                    if ("200".equals(code)) {
                        JSONObject result = JsonUtils.getJSONObject("data", jResult);
                        JSONObject vip_info = JsonUtils.getJSONObject("vip_info", result);
                        UserInfo.VipInfo parsedVipInfo = UserInfo.parseVipInfo(TAG, ApiConfig.currentTerm, vip_info);
                        // If parsing fails, msgFail is posted and the three lists are left
                        // untouched, so the screen redraws the last loaded data.
                        if (parsedVipInfo == null) {
                            handler.sendEmptyMessage(msgFail);
                        } else {
                            // vip_service and service are read from inside vip_info, and vip_goods
                            // from data. A missing array skips its loop, which leaves that list
                            // empty. Entries whose fromJson returns null are dropped.
                            vipInfo = parsedVipInfo;
                            JSONArray jPrivileges = JsonUtils.getJSONArray("vip_service", vip_info);
                            if (privilegeItems != null) {
                                privilegeItems.clear();
                            } else {
                                privilegeItems = new ArrayList<>();
                            }

                            PrivilegeItem privilegeItem;
                            for (int i = 0; jPrivileges != null && i < jPrivileges.length(); i++) {
                                // opt returns null past the end of the array, and a null cast to
                                // JSONObject does not throw, so fromJson receives it.
                                privilegeItem = PrivilegeItem.fromJson((JSONObject) jPrivileges.opt(i));
                                if (privilegeItem != null) {
                                    privilegeItems.add(privilegeItem);
                                }
                            }

                            JSONArray jServices = JsonUtils.getJSONArray("service", vip_info);
                            if (serviceItems != null) {
                                serviceItems.clear();
                            } else {
                                serviceItems = new ArrayList<>();
                            }

                            ServiceItem serviceItem;
                            for (int i = 0; jServices != null && i < jServices.length(); i++) {
                                serviceItem = ServiceItem.fromJson((JSONObject) jServices.opt(i));
                                if (serviceItem != null) {
                                    serviceItems.add(serviceItem);
                                }
                            }

                            JSONArray jVouchers = JsonUtils.getJSONArray("vip_goods", result);
                            if (voucherItems == null) {
                                voucherItems = new ArrayList<>();
                            } else {
                                voucherItems.clear();
                            }
                            for (int i = 0; jVouchers != null && i < jVouchers.length(); i++) {
                                JSONObject voucherJSON = (JSONObject) jVouchers.opt(i);
                                Rule r = Rule.fromJson(TAG, voucherJSON);
                                if (r != null) {
                                    voucherItems.add(r);
                                }
                            }
                            // msgSuccess is posted only after all three lists are refilled.
                            handler.sendEmptyMessage(msgSuccess);
                        }
                    } else {
                        Message msg = handler.obtainMessage();
                        msg.what = msgFail;
                        String userTips = JsonUtils.getString("msg", jResult);
                        msg.obj = userTips;
                        handler.sendMessage(msg);
                        UserInfo.promptLogin(activity, code);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(msgFail);
                } finally {
                    // loading is reset on every exit path, including the early returns inside the
                    // try block.
                    loading = false;
                }
            }
        }).start();
    }

    /**
     * Without an active term, the login screen opens instead of the payment screen.
     */
    private void gotoBuyVip() {
        if (!ApiConfig.hasActiveTerm()) {
            LoginActivity.launchLoginWithOptions(activity, false, false, false);
            return;
        }

        VipPaymenyActivity.start(activity);
    }

    /**
     * 初始化那些跑腿服务订单部分
     */
    private void initServiceViews() {
        // The buy-service banner loads a bundled drawable through the memory-only options. Tapping
        // it goes to login first when there is no active term, and otherwise opens
        // VipServicePaymentActivity.
        try {
            buyServiceView = (ImageView) rootView.findViewById(R.id.buyService);
            myServiceTitleView = (TextView) rootView.findViewById(R.id.myServiceTitleView);
            myServiceLay = (LinearLayout) rootView.findViewById(R.id.myServiceLay);

            ImageLoader.getInstance().displayImage("drawable://2131166284",
                    buyServiceView, memoryCacheOptions);

            buyServiceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!ApiConfig.hasActiveTerm()) {
                        LoginActivity.launchLoginWithOptions(activity, false, false, false);
                        return;
                    }
                    VipServicePaymentActivity.launch(activity);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * moreDetail2 opens the same rule page as moreDetail. moreVoucher requires an active term, and
     * sends the user to login otherwise, before opening MyWalletActivity.
     */
    private void initMyPrivilegeViews() {
        try {
            myPrivilegeLay = rootView.findViewById(R.id.myPrivilegeLay);
            myPrivilegeTitleView = rootView.findViewById(R.id.myPrivilegeTitleView);
            moreDetail2View = rootView.findViewById(R.id.moreDetail2);
            privilegeScrollLay = (LinearLayout) rootView.findViewById(R.id.privilegeScrollLay);
            voucherTitleView = rootView.findViewById(R.id.voucherTitleView);
            moreVoucherView = rootView.findViewById(R.id.moreVoucher);
            voucherLay = (LinearLayout) rootView.findViewById(R.id.voucherLay);
            moreDetail2View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WebViewActivity.launch(activity, ApiConfig.URL_USER_VIP, getString(R.string.vip_rule_detail));
                }
            });

            moreVoucherView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!ApiConfig.hasActiveTerm()) {
                        LoginActivity.launchLoginWithOptions(activity, false, false, false);
                        return;
                    }
                    MyWalletActivity.launch(activity);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initHeaderViews() {
        try {
            headTitleView = (TextView) rootView.findViewById(R.id.head_title);
            headBackView = rootView.findViewById(R.id.head_back);
            // The back button is made INVISIBLE, not GONE, so it keeps its space and the title
            // stays where it is.
            headBackView.setVisibility(View.INVISIBLE);
            headTitleView.setText(R.string.vip_center);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing once NetUtil.isActivityFinished reports the activity finished. Otherwise it
     * stops the loading view and refreshes for both codes, so a failure still redraws whatever
     * data is loaded.
     */
    @Override
    public void handleMessage(Message msg) {
        try {
            if (NetUtil.isActivityFinished(activity)) {
                return;
            }

            hideLoading();
            switch (msg.what) {
                case msgSuccess:
                    refreshAll();
                    break;
                case msgFail:
                    // The toast shows the server message when the fetch thread attached a String.
                    // Otherwise it shows load_data_fail.
                    refreshAll();
                    (msg.obj != null && (msg.obj instanceof String)
                            ? Toast.makeText(activity.getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT)
                            : Toast.makeText(activity.getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT)).show();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Logger.e(TAG, "刷新vip支付");
        // resultCode 103 is the only result acted on. For it, request 100 (VIP payment) and
        // request 101 (service payment) both reload the VIP data, and every other combination is
        // ignored.
        if (resultCode == 103) {
            if (requestCode == 100) {
                // 支付vip
                Logger.e(TAG, "onActivityResult, vip pay succ");
                loadVipInfo();
            } else if (requestCode == 101) {
                // 支付service
                Logger.e(TAG, "onActivityResult, vip service pay succ");
                loadVipInfo();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the host activity, which every launch and toast in this class uses.
        this.activity = activity;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView must be set before initViews, because every lookup goes through it. The fetch
        // starts last so that its refresh finds the views wired. Each new view creation starts a
        // fetch.
        rootView = inflater.inflate(R.layout.fragment_vip_layout, container, false);
        initViews();
        loadVipInfo();
        return rootView;
    }
}
