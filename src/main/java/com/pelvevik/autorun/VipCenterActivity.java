/*
 * Shows the VIP center screen: onCreate binds every view, then loadVipInfo fetches the user's VIP
 * data on a background thread and reports back through the handler with msgSuccess or msgFailure.
 * The worker builds a signed GET URL, parses the JSON reply into vipInfo and the privilege,
 * service and voucher lists, and posts success only after all of them are filled; these fields are
 * the state shared between the worker and the main thread. On the main thread, handleMessage hides
 * the loader and either renders the header, privileges, vouchers and services, or shows the fail
 * view, whose retry button starts another fetch. A payment success seen in onActivityResult starts
 * the same fetch again, and the loading flag turns away a call made while a fetch is running.
 */
package com.pelvevik.autorun;

import android.support.annotation.Nullable;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.VoucherAdapter2;
import com.pelvevik.autorun.fragment.MyCenterFragment;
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
 * VIP中心，开通和权益
 */
public class VipCenterActivity extends BaseSwipeBackActivity implements MessageCallback {
    private final String logTag = VipCenterActivity.class.getSimpleName();
    /**
     * These are the what codes that the worker thread in loadVipInfo posts and that handleMessage
     * switches on. Any other what value falls through that switch and only hides the loader.
     */
    private final int msgSuccess = 1, msgFailure = 2;

    private View headBackView;
    private TextView headTitleView;
    private View vipPrivilegeLay;//开通特权布局
    private View myPrivilegeLay;//我的特权布局
    private ImageView topBg1ImageView;//顶部背景图
    private ImageView topBg2ImageView;//顶部背景图
    private ImageView headImage;//头像
    private TextView nickNameView;//昵称
    private ImageView vipLevelImage;//vip等级图
    private TextView topDes1View;//描述
    private TextView topDes2View;//描述
    private TextView expView;//经验值
    private ProgressBar progressBar;//进度条
    private ImageView levelImage1;//左边等级图
    private ImageView levelImage2;//右边等级图
    private TextView topBuyButton;//开通按钮
    private View moreDetailView;//查看更多特权详情

    private View moreDetail2View;
    private View myPrivilegeTitleView;
    private View voucherTitleView;
    private LinearLayout privilegeScrollLay;//我的特权
    private LinearLayout voucherLay;//代金券列表
    private View moreVoucherView;
    private ImageView buyServiceView;//购买增值服务
    private TextView myServiceTitleView;//我的服务标题
    private LinearLayout myServiceLay;//我的服务列表

    private TextView bottomBuyButton;//底部的我要开通
    private CommonLoadAnimView loadView;//通用加载动画view

    /**
     * Reassigned on every successful server reply from UserInfo.parseVipInfo, which can yield
     * null. refreshUserInfo reads its image URLs, growth values and percentages for active and
     * lapsed VIP users.
     */
    private UserInfo.VipInfo vipInfo = null;
    /**
     * The three lists are created on the first successful fetch and cleared and refilled in place
     * on later ones. The fill methods treat null or empty as nothing to show.
     */
    private List<PrivilegeItem> privilegeList;
    private List<ServiceItem> serviceList;
    private List<Rule> voucherList;

    /**
     * Built with this activity as its MessageCallback. The worker thread posts through it, so
     * rendering in handleMessage happens on the main thread.
     */
    private Handler handler = new MessageHandler(this);

    /**
     * Maps levels 0 to 5 to the enabled or disabled bar drawable. Any other level returns -1,
     * which setImageResOrHide treats as a signal to hide the view. refreshUserInfo asks only for
     * level 0 for the left image and level 1 for the right.
     */
    private int getVipBarImageRes(int level, boolean isVip) {
        if (isVip) {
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
     * Uses the same scheme as getVipBarImageRes but covers levels 1 to 5 only. Level 0, or any
     * value outside that range, gets -1.
     */
    private int getVipLevelImageRes(int level, boolean isVip) {
        if (isVip) {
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

    //是否有线程在执行任务
    private boolean loading = false;

    /**
     * 加载vip中心数据
     */
    private void loadVipInfo() {
        // A second call while a fetch runs, for example a retry tap or a payment result, is logged
        // and dropped rather than queued.
        if (loading) {
            Logger.e(logTag, "has another thread running");
            return;
        }
        //无网络时不加载数据
        if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, android.widget.Toast.LENGTH_SHORT).show();
            // Failure is posted rather than returned quietly, so handleMessage still hides the
            // loader and shows the fail view, whose retry button calls loadVipInfo again once the
            // network is back.
            handler.sendEmptyMessage(msgFailure);
            return;
        }

        // The flag is set on the main thread before the thread starts, so a call that arrives
        // before the worker runs is already rejected. The finally block in the worker clears it.
        loading = true;
        showLoading();

        //启动一个线程去拉取数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //api接口参数列表
                    Map<String, String> params = new HashMap<>();
                    params.put("token", ApiConfig.getCurrentTermToken());
                    // The millisecond timestamp is one of the signed parameters, so each request
                    // gets a different URL and signature.
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));

                    //service + params + sign
                    String baseUrl = ApiConfig.buildApiUrl(ApiConfig.PATH_GET_VIP_INFO);
                    StringBuilder url = new StringBuilder();
                    url.append(baseUrl);
                    url.append(NetUtil.buildQuery(params, null));
                    // The signature covers exactly the entries in params, with "#" passed to
                    // signParams. A new query parameter must go into the map before both
                    // buildQuery and signParams, or it is sent unsigned.
                    url.append("&_sign=").append(NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY, "#"));

                    //请求数据接口，获取原始返回的json数据，日志中不输出token
                    Logger.e(logTag, "get user vip info url=" + baseUrl);
                    // httpGet blocks this worker thread until the reply arrives. A null decoded
                    // reply goes to the failure branch below instead of to the JSON parser.
                    String data = NetUtil.decodeResponse(NetUtil.httpGet(url.toString()));
                    Logger.e(logTag, "get user vip info data=" + data);

                    //解析json数据对象
                    if (data != null) {
                        JSONObject json = new JSONObject(data);
                        // The code is compared as a string, so only an exact "200" counts as
                        // success. Any other value, or a missing one, takes the else branch, which
                        // carries the server's msg.
                        String result = JsonUtils.getString("code", json);
                        if ("200".equals(result)) {
                            JSONObject dataJson = JsonUtils.getJSONObject("data", json);
                            // The two nested objects are parsed in this order: vip_info lives
                            // under data and supplies both vipInfo and the two lists below, while
                            // vip_goods is read from data itself.
                            JSONObject vipInfoJson = JsonUtils.getJSONObject("vip_info", dataJson);
                            // Written on the worker thread and read on the main thread after
                            // msgSuccess. When parseVipInfo returns null, failure is posted and
                            // the three lists keep their previous contents.
                            vipInfo = UserInfo.parseVipInfo(logTag, ApiConfig.currentTerm, vipInfoJson);
                            if (vipInfo != null) {
                                //vip特权列表
                                JSONArray jsonArray = JsonUtils.getJSONArray("vip_service", vipInfoJson);
                                if (privilegeList != null) {
                                    privilegeList.clear();
                                } else {
                                    privilegeList = new ArrayList<>();
                                }
                                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                                    PrivilegeItem item = PrivilegeItem.fromJson((JSONObject) jsonArray.opt(i));
                                    if (item != null) {
                                        privilegeList.add(item);
                                    }
                                }

                                //增值服务列表
                                jsonArray = JsonUtils.getJSONArray("service", vipInfoJson);
                                if (serviceList != null) {
                                    serviceList.clear();
                                } else {
                                    serviceList = new ArrayList<>();
                                }
                                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                                    ServiceItem item = ServiceItem.fromJson((JSONObject) jsonArray.opt(i));
                                    if (item != null) {
                                        serviceList.add(item);
                                    }
                                }

                                //代金券列表
                                jsonArray = JsonUtils.getJSONArray("vip_goods", dataJson);
                                if (voucherList == null) {
                                    voucherList = new ArrayList<>();
                                } else {
                                    voucherList.clear();
                                }
                                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                                    JSONObject item = (JSONObject) jsonArray.opt(i);
                                    Rule rule = Rule.fromJson(logTag, item);
                                    if (rule != null) {
                                        voucherList.add(rule);
                                    }
                                }

                                //通知到主线程做数据的展示
                                handler.sendEmptyMessage(msgSuccess);
                            } else {
                                // A null vipInfo sends failure without an obj, so handleMessage
                                // shows the generic load_data_fail toast.
                                handler.sendEmptyMessage(msgFailure);
                            }
                        } else {
                            String msg = JsonUtils.getString("msg", json);
                            Message message = handler.obtainMessage();
                            message.what = msgFailure;
                            // The server's msg travels in obj so handleMessage can toast that
                            // text. If msg is null, the generic toast is used instead.
                            message.obj = msg;
                            handler.sendMessage(message);

                            // Called from the worker thread with the raw result code after the
                            // failure message is posted. How each code is handled is left to
                            // UserInfo.
                            UserInfo.promptLogin(VipCenterActivity.this, result);
                        }
                    } else {
                        handler.sendEmptyMessage(msgFailure);
                    }
                } catch (Exception e) {
                    // JSON errors, a failed cast of an array entry, and exceptions from the HTTP
                    // call all end here as a plain failure with no server text.
                    e.printStackTrace();
                    handler.sendEmptyMessage(msgFailure);
                } finally {
                    // The flag is cleared on every path, including exceptions, so a later retry or
                    // payment reload is not blocked for good.
                    loading = false;
                }
            }
        }).start();
    }

    //进入vip开通支付界面
    private void openVipPayment() {
        // Shared by the top and bottom buy buttons. When a RESULT_SUCCESS arrives with
        // VipPaymenyActivity.REQUEST_CODE, onActivityResult fetches the data again.
        VipPaymenyActivity.start(this);
    }

    private DisplayImageOptions memoryCacheOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * Used for icon and level image URLs that come from the server, which are cached both in
     * memory and on disk.
     */
    private DisplayImageOptions diskCacheOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    //初始化增值服务购买按钮和我的服务列表
    private void initBuyService() {
        // Each init method wraps its own lookups in try/catch. A missing view id makes a later
        // call throw, the stack trace is printed, and the fields not yet reached in that method
        // stay null.
        try {
            buyServiceView = findViewById(R.id.buyService);
            myServiceTitleView = findViewById(R.id.myServiceTitleView);
            myServiceLay = findViewById(R.id.myServiceLay);
            ImageLoader.getInstance().displayImage("drawable://" + R.drawable.vip_buy_service_img, buyServiceView, memoryCacheOptions);
            buyServiceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onActivityResult reloads the screen when a success comes back under
                    // VipServicePaymentActivity.REQUEST_CODE.
                    VipServicePaymentActivity.launch(VipCenterActivity.this);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the section that holds the user's privileges and vouchers. onVipInfoLoaded shows this
     * section only to active VIP users.
     */
    private void initPrivilegeViews() {
        try {
            myPrivilegeLay = findViewById(R.id.myPrivilegeLay);
            myPrivilegeTitleView = findViewById(R.id.myPrivilegeTitleView);
            moreDetail2View = findViewById(R.id.moreDetail2);
            privilegeScrollLay = findViewById(R.id.privilegeScrollLay);
            voucherTitleView = findViewById(R.id.voucherTitleView);
            moreVoucherView = findViewById(R.id.moreVoucher);
            voucherLay = findViewById(R.id.voucherLay);

            moreDetail2View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the same rule page, with the same title, as moreDetail in the
                    // promotional section.
                    WebViewActivity.launch(VipCenterActivity.this, ApiConfig.URL_USER_VIP, getString(R.string.vip_rule_detail));
                }
            });

            moreVoucherView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The wallet is where the full voucher list can be reached, because
                    // fillPrivilegeAndVoucher shows at most two vouchers inline.
                    MyWalletActivity.launch(VipCenterActivity.this);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //初始化头部
    private void initHeader() {
        try {
            headTitleView = findViewById(R.id.head_title);
            headBackView = findViewById(R.id.head_back);
            headBackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            headTitleView.setText(R.string.vip_center);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //初始化顶部
    private void initTopViews() {
        // Every view bound here is rewritten by refreshUserInfo on each successful load. Only the
        // two background images are set once here.
        try {
            topBg1ImageView = findViewById(R.id.topBg1);
            topBg2ImageView = findViewById(R.id.topBg2);
            headImage = findViewById(R.id.headImage);
            nickNameView = findViewById(R.id.nickName);
            vipLevelImage = findViewById(R.id.vipLevel);
            topDes1View = findViewById(R.id.topDes1);
            topDes2View = findViewById(R.id.topDes2);
            expView = findViewById(R.id.expView);
            progressBar = findViewById(R.id.progress_bar);
            levelImage1 = findViewById(R.id.levelImage1);
            levelImage2 = findViewById(R.id.levelImage2);
            topBuyButton = findViewById(R.id.topBuyButton);
            ImageLoader.getInstance().displayImage("drawable://" + R.drawable.vip_center_top_bg1, topBg1ImageView, memoryCacheOptions);
            ImageLoader.getInstance().displayImage("drawable://" + R.drawable.vip_center_top_bg2, topBg2ImageView, memoryCacheOptions);

            topBuyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openVipPayment();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //初始化所有view
    private void initViews() {
        // Each init catches its own exceptions, so a failure in one section still lets the later
        // sections bind. The fields assigned below are only guarded by this outer try.
        try {
            initHeader();//顶部标题栏
            initTopViews();//顶部背景和头像信息
            initPrivilegeMore();//VIP特权介绍
            initPrivilegeViews();//我的特权和代金券

            initBuyService();//增值服务购买和列表布局

            bottomBuyButton = findViewById(R.id.bottomBuyButton);
            bottomBuyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openVipPayment();
                }
            });


            loadView = findViewById(R.id.common_loadview);
            // Retry hides the fail view before fetching. If the fetch fails again, msgFailure
            // shows the fail view once more.
            loadView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadView.hideFailView();
                    loadVipInfo();
                }
            });
            // Starts hidden. showLoading makes it visible only when a fetch actually begins.
            loadView.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //初始化VIP特权介绍布局
    private void initPrivilegeMore() {
        try {
            vipPrivilegeLay = findViewById(R.id.vipPrivilegeLay);
            moreDetailView = findViewById(R.id.moreDetail);
            moreDetailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewActivity.launch(VipCenterActivity.this, ApiConfig.URL_USER_VIP, getString(R.string.vip_rule_detail));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置等级图片，资源无效时隐藏
     */
    private void setImageResOrHide(ImageView view, int res) {
        // -1 is the not-found value from getVipBarImageRes. INVISIBLE, not GONE, keeps the image's
        // space, so the progress bar between the two level images does not shift.
        if (view != null) {
            try {
                if (res != -1) {
                    view.setImageResource(res);
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null activity is ignored, so no launch happens.
     */
    public static void start(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, VipCenterActivity.class));
        }
    }

    private void showLoading() {
        if (loadView != null) {
            loadView.showLoadingWithBackground(false);
        }
    }

    private void hideLoading() {
        if (loadView != null) {
            loadView.stopLoading();
        }
    }

    /**
     * 填充我的服务列表
     */
    private void fillServiceList() {
        // The list is rebuilt from scratch on every load. When there are no services, a single
        // centered placeholder text 40dp high is shown instead of leaving the list blank.
        try {
            if (myServiceLay != null) {
                myServiceLay.removeAllViews();
                if (serviceList != null && serviceList.size() > 0) {
                    // SimpleDateFormat copies characters outside A–Z and a–z literally, so the
                    // suffix after the date needs no quoting. The pattern uses the device's
                    // default time zone.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd到期");
                    for (int i = 0; i < serviceList.size(); i++) {
                        // Inflating with the parent but attachToRoot false gives the row the
                        // parent's layout params without adding it yet. addView then attaches it
                        // once its fields are set.
                        View view = getLayoutInflater().inflate(R.layout.vip_center_myservice_item, myServiceLay, false);
                        ImageView imageView = view.findViewById(R.id.imageView);
                        TextView textView1 = view.findViewById(R.id.textView1);
                        TextView textView2 = view.findViewById(R.id.textView2);
                        TextView textView3 = view.findViewById(R.id.textView3);

                        ServiceItem serviceItem = serviceList.get(i);
                        ImageLoaderUtil.displayImage(serviceItem.iconUrl, imageView, diskCacheOptions);
                        textView1.setText(serviceItem.name);
                        // Before Html.fromHtml runs, every {val} in desc is swapped for the value
                        // in bold colored font and wrapped by the html_text_prefix resource. For
                        // example, a desc of "get {val} more" with value 5 becomes "get <font
                        // …><b>5</b></font> more". When isDescEmpty is true, the line is left
                        // blank.
                        textView2.setText(serviceItem.isDescEmpty() ? "" : Html.fromHtml(getString(R.string.html_text_prefix, serviceItem.desc.replace("{val}", "<font color=\"#ff5400\"><b>" + serviceItem.value + "</b></font>"))));
                        // expireTime is in seconds. The 1000L keeps the product in long, because
                        // 1,700,000,000 × 1000 does not fit in an int.
                        textView3.setText(simpleDateFormat.format(new Date(serviceItem.expireTime * 1000L)));

                        myServiceLay.addView(view);
                    }
                } else {
                    TextView textView = new TextView(this);
                    textView.setText(R.string.data_is_empty);
                    textView.setTextColor(getResources().getColor(R.color.menu_font_select_color_common));
                    textView.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(getApplicationContext(), 40));
                    myServiceLay.addView(textView, lp);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void fillPrivilegeAndVoucher() {
        try {
            //我的特权列表
            if (privilegeScrollLay != null) {
                // The privilege strip is rebuilt from scratch on every load. An empty or null list
                // hides both the strip and its title.
                privilegeScrollLay.removeAllViews();
                if (privilegeList != null && privilegeList.size() > 0) {
                    myPrivilegeTitleView.setVisibility(View.VISIBLE);
                    privilegeScrollLay.setVisibility(View.VISIBLE);
                    for (int i = 0; i < privilegeList.size(); i++) {
                        // privilegeScrollLay is a LinearLayout, so inflating with it as root makes
                        // getLayoutParams return LinearLayout.LayoutParams, and the cast a few
                        // steps later depends on that.
                        View view = getLayoutInflater().inflate(R.layout.vip_center_my_privilege_item, privilegeScrollLay, false);
                        ImageView imageView = view.findViewById(R.id.imageView);
                        TextView textView1 = view.findViewById(R.id.textView1);
                        TextView textView2 = view.findViewById(R.id.textView2);

                        PrivilegeItem item = privilegeList.get(i);
                        ImageLoaderUtil.displayImage(item.iconUrl, imageView, diskCacheOptions);
                        textView1.setText(item.name);
                        textView2.setText(item.isDescEmpty() ? "" : Html.fromHtml(getString(R.string.html_text_prefix, item.desc.replace("{val}", "<font color=\"#ff5400\"><b>" + item.value + "</b></font>"))));
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
                        // Every item gets an 11dp left margin, and only the last also gets 11dp on
                        // the right. The gaps between items and at both ends are therefore equal,
                        // for example 11|A|11|B|11|C|11 for three items.
                        lp.leftMargin = DensityUtils.dip2px(getApplicationContext(), 11);
                        if (i == privilegeList.size() - 1) {
                            lp.rightMargin = lp.leftMargin;
                        }
                        privilegeScrollLay.addView(view, lp);
                    }
                } else {
                    myPrivilegeTitleView.setVisibility(View.GONE);
                    privilegeScrollLay.setVisibility(View.GONE);
                }
            }

            //代金券列表，最多显示两张
            if (voucherLay != null) {
                voucherLay.removeAllViews();
                if (voucherList != null && voucherList.size() > 0) {
                    voucherLay.setVisibility(View.VISIBLE);
                    // One date format is created for the whole loop and passed to every
                    // bindVoucher call.
                    SimpleDateFormat sdf = VoucherAdapter2.createDateFormat();
                    // The i < 2 bound caps the inline list. With five vouchers, only indexes 0 and
                    // 1 are drawn, and moreVoucher leads to the rest.
                    for (int i = 0; i < voucherList.size() && i < 2; i++) {
                        View view = getLayoutInflater().inflate(R.layout.listview_my_voucher_item, voucherLay, false);

                        final VoucherAdapter2.VoucherViewHolder vh = new VoucherAdapter2.VoucherViewHolder(view);
                        Rule voucher = voucherList.get(i);
                        VoucherAdapter2.bindVoucher(vh, voucher, sdf);

                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
                        // The first card sits flush with the top of the container. The second is
                        // pushed down 10dp to separate the two.
                        if (i == 0) {
                            lp.topMargin = 0;
                        } else {
                            lp.topMargin = DensityUtils.dip2px(getApplicationContext(), 10);
                        }
                        voucherLay.addView(view, lp);
                    }
                } else {
                    voucherLay.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshUserInfo() {
        try {
            // Handles three states: an active VIP, a VIP user whose time has lapsed but who still
            // has days (hasVipDays), and everyone else. A VIP user who is neither isVip nor
            // hasVipDays gets only the avatar and name updated, and the other views keep their
            // previous content.
            final UserInfo userInfo = ApiConfig.currentTerm;
            if (userInfo != null && userInfo.isVipUser()) {
                //头像
                MyCenterFragment.loadHeadImage(headImage, userInfo.icon);
                //昵称
                MyCenterFragment.showUserName(nickNameView);

                if (userInfo.isVip()) {
                    //vip等级图片
                    if (TextUtils.isEmpty(vipInfo.limg)) {
                        vipLevelImage.setVisibility(View.INVISIBLE);
                    } else {
                        vipLevelImage.setVisibility(View.VISIBLE);
                        ImageLoader.getInstance().displayImage(vipInfo.limg, vipLevelImage, diskCacheOptions);
                    }

                    //顶部描述1
                    String addDaysWord = getString(R.string.vip_center_top_des1_is_vip, userInfo.vipExpireTime);
                    topDes1View.setText(Html.fromHtml(addDaysWord));

                    //顶部描述2
                    String des2 = getString(R.string.vip_center_top_des2_is_vip, vipInfo.getRemainGval(), vipInfo.upVip);
                    topDes2View.setText(des2);


                    //vip成长值已用/总数
                    expView.setVisibility(View.VISIBLE);
                    // This shows used against total growth. For example, usedGval 350 and
                    // totalGval 1000 display as "350/1000".
                    expView.setText(String.format("%d/%d", vipInfo.usedGval, vipInfo.totalGval));

                    //右上角按钮文字
                    topBuyButton.setText(R.string.open_vip_now1);
                    //底部按钮不显示
                    bottomBuyButton.setVisibility(View.GONE);

                    //vip用户的进度条样式
                    progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.vip_center_level_bar_is_vip));
                    progressBar.setProgress(vipInfo.getUsedPercent());

                    //左边等级图，没有下发时使用默认图
                    if (TextUtils.isEmpty(vipInfo.uimg)) {
                        // The bundled defaults are levels 0 and 1 in their enabled form. Server
                        // URLs, when present, take priority for each side independently.
                        setImageResOrHide(levelImage1, getVipBarImageRes(0, true));
                    } else {
                        ImageLoader.getInstance().displayImage(vipInfo.uimg, levelImage1, diskCacheOptions);
                    }
                    //右边等级图，没有下发时使用默认图
                    if (TextUtils.isEmpty(vipInfo.uimgTo)) {
                        setImageResOrHide(levelImage2, getVipBarImageRes(1, true));
                    } else {
                        ImageLoader.getInstance().displayImage(vipInfo.uimgTo, levelImage2, diskCacheOptions);
                    }
                } else {
                    if (userInfo.hasVipDays()) {
                        //vip等级图片
                        if (TextUtils.isEmpty(vipInfo.limg)) {
                            vipLevelImage.setVisibility(View.INVISIBLE);
                        } else {
                            vipLevelImage.setVisibility(View.VISIBLE);
                            ImageLoader.getInstance().displayImage(vipInfo.limg, vipLevelImage, diskCacheOptions);
                        }
                        //vip已过期的描述
                        String freezeDaysWord = getString(R.string.vip_center_top_des1_vip_time_out, String.valueOf(userInfo.vipDays));
                        topDes1View.setText(Html.fromHtml(freezeDaysWord));

                        topDes2View.setText(R.string.vip_center_top_des2_vip_time_out);

                        //经验值隐藏
                        expView.setVisibility(View.INVISIBLE);

                        //顶部开通按钮
                        topBuyButton.setText(R.string.open_vip_now1);

                        //底部开通按钮
                        bottomBuyButton.setVisibility(View.VISIBLE);
                        bottomBuyButton.setText(R.string.open_vip_now1);

                        //非vip的进度条样式
                        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.vip_center_level_bar_no_vip));
                        progressBar.setProgress(vipInfo.getUsedPercent());

                        //左边等级图，没有下发时使用默认图
                        if (TextUtils.isEmpty(vipInfo.uimg)) {
                            // This uses the same fallback as the active branch, but with the
                            // disabled drawables for levels 0 and 1.
                            setImageResOrHide(levelImage1, getVipBarImageRes(0, false));
                        } else {
                            ImageLoader.getInstance().displayImage(vipInfo.uimg, levelImage1, diskCacheOptions);
                        }
                        //右边等级图，没有下发时使用默认图
                        if (TextUtils.isEmpty(vipInfo.uimgTo)) {
                            setImageResOrHide(levelImage2, getVipBarImageRes(1, false));
                        } else {
                            ImageLoader.getInstance().displayImage(vipInfo.uimgTo, levelImage2, diskCacheOptions);
                        }
                    }
                }
            } else {
                //头像
                MyCenterFragment.loadHeadImage(headImage, null);
                //昵称
                MyCenterFragment.showUserName(nickNameView);
                //没有vip图标
                vipLevelImage.setVisibility(View.INVISIBLE);
                topDes1View.setText(R.string.vip_center_top_des1_no_vip);

                topDes2View.setText(R.string.vip_center_top_des2_no_vip);

                //经验值隐藏
                expView.setVisibility(View.INVISIBLE);

                //顶部开通按钮
                topBuyButton.setText(R.string.open_vip_now);

                //底部开通按钮
                bottomBuyButton.setVisibility(View.VISIBLE);
                bottomBuyButton.setText(R.string.open_vip_now);

                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.vip_center_level_bar_no_vip));
                // Non-VIP users always see an empty bar, whatever the server returned.
                progressBar.setProgress(0);

                //左右两边使用默认等级图
                setImageResOrHide(levelImage1, getVipBarImageRes(0, false));
                setImageResOrHide(levelImage2, getVipBarImageRes(1, false));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders the result of one successful fetch. Active VIPs get their privileges and vouchers
     * filled in, and the promotional layout is hidden. Everyone else sees only the promotional
     * layout, and the privilege and voucher containers are not rebuilt. The service list is
     * rebuilt in every case.
     */
    private void onVipInfoLoaded() {
        refreshUserInfo();
        if (ApiConfig.currentTerm.isVip()) {
            vipPrivilegeLay.setVisibility(View.GONE);
            myPrivilegeLay.setVisibility(View.VISIBLE);
            fillPrivilegeAndVoucher();
        } else {
            myPrivilegeLay.setVisibility(View.GONE);
            vipPrivilegeLay.setVisibility(View.VISIBLE);
        }

        fillServiceList();
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // The worker can post after the user has left the screen, so rendering stops once
            // NetUtil.isActivityFinished reports the activity finished.
            if (NetUtil.isActivityFinished(this)) {
                return;
            }
            // The loader is hidden before either branch runs, so a success and a failure both end
            // the loading state.
            hideLoading();

            switch (msg.what) {
                case msgSuccess:
                    onVipInfoLoaded();
                    break;

                case msgFailure:
                    loadView.showFailView();
                    // Only a String obj, which is the server's msg from the non-200 branch, is
                    // shown as is. Every other failure gets the generic load_data_fail text.
                    if (msg.obj != null && msg.obj instanceof String) {
                        Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        //支付成功后重新拉取数据
        if (resultCode == VipBasePaymentActivity.RESULT_SUCCESS) {
            if (requestCode == VipPaymenyActivity.REQUEST_CODE) {
                Logger.e(logTag, "onActivityResult, vip pay succ");
                loadVipInfo();
            } else {
                if (requestCode == VipServicePaymentActivity.REQUEST_CODE) {
                    Logger.e(logTag, "onActivityResult, vip service pay succ");
                    loadVipInfo();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_center);

        // Views are bound first so that showLoading, called from loadVipInfo, finds loadView and
        // the handler has views to fill when the reply arrives.
        initViews();
        loadVipInfo();
    }
}
