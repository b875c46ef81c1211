/*
 * Shows the user's invite page: the invite code, the invited-people and voucher counts, and the
 * earned score. This data is fetched through ApiClient on a worker thread and posted to a
 * main-thread Handler as NET_SUCC or NET_ERROR. The share button builds a link with the invite
 * code appended and lets the user share it to WeChat or QQ through a popup. After a share,
 * receiveShareVoucher asks VoucherShareManager for a reward and reloads the page when it reports
 * success. QQ shares reach it through the ShareListener callback, and WeChat shares through the
 * sharePending and ApiConfig.shareFailed flags checked in onResume. Header and body buttons open
 * the rules page, copy the code to the clipboard and open the reward detail screen.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class MyInviteActivity extends BaseSwipeBackActivity   implements
        View.OnClickListener {
    private static final String TAG = MyInviteActivity.class.getSimpleName();

    // 消息类型
    private static final int NET_ERROR = 201;
    /**
     * These message codes only need to differ from each other within this activity's Handler.
     */
    private static final int NET_SUCC = 202;

    private View backView;
    private TextView titleView;
    private TextView rightButton;

    private ImageView backgroundView;
    private View shareView;
    private TextView inviteCodeView;
    private TextView rewardDetailView;
    private TextView invitedNumView;
    private TextView voucherNumView;
    private TextView shareScoreView;
    private com.pelvevik.autorun.view.CommonLoadAnimView loadView;

    private Handler handler;
    /**
     * inviteCode and inviteInfo are written by the loader thread before it posts NET_SUCC, then
     * read on the main thread by refreshViews, share and onClick.
     */
    private String inviteCode;
    /**
     * Selects which share content ShareContentTool returns; share advances it through 0 to 98 and
     * then wraps.
     */
    private int shareIndex = 0;

    /**
     * Created lazily by initShareHelper on the first QQ share and reused afterwards;
     * onActivityResult hands it to the Tencent SDK.
     */
    private app.share.ShareListener shareHelper = null;
    /**
     * Set when a WeChat share starts. onResume uses it together with ApiConfig.shareFailed to run the
     * voucher check once the user comes back.
     */
    private boolean sharePending = false;

    /**
     * Shows my_invite_bg when the URI is empty or loading fails. It does no memory or disk caching
     * and decodes as RGB_565, at two bytes per pixel.
     */
    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.my_invite_bg)
            .showImageOnFail(R.drawable.my_invite_bg)
            .cacheInMemory(false)
            .cacheOnDisk(false)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
    /**
     * Null until the first successful load; until then refreshViews shows zeros and the reward
     * detail screen receives null.
     */
    private com.pelvevik.autorun.model.PageInfo inviteInfo = null;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_invite);

        // The Handler is created before loadInviteInfo, which posts NET_ERROR straight away when
        // offline.
        initHandler();
        initViews();

        loadInviteInfo();
    }

    /**
     * Asks for the share reward unless the screen has finished. A true result reloads the page so
     * the voucher and score counts update; false changes nothing.
     */
    private void receiveShareVoucher() {
        if (NetUtil.isActivityFinished(this)) {
            return;
        }
        com.pelvevik.autorun.network.VoucherShareManager voucherShareManager = new com.pelvevik.autorun.network.VoucherShareManager(
                MyInviteActivity.this,
                new com.pelvevik.autorun.network.VoucherShareManager.VoucherResultListener() {

                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            loadInviteInfo();
                        }
                    }
                });
        voucherShareManager.receiveVoucher();
    }

    /**
     * Offline, this toasts and posts NET_ERROR without a message, so no request is sent and the
     * Handler shows the fail view without a second toast.
     */
    private void loadInviteInfo() {
        if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network,
                    Toast.LENGTH_SHORT
            ).show();
            handler.sendEmptyMessage(NET_ERROR);
            return;
        }
        showLoading();

        new Thread(new Runnable() {

            @Override
            public void run() {
                //http请求
                try {
                    // ApiClient performs the whole request; a null or empty result falls through
                    // to NET_ERROR.
                    String result = com.pelvevik.autorun.network.ApiClient.getScoreOrInvite();
                    Logger.error(TAG, "get invite data=" + result);

                    if (!TextUtils.isEmpty(result)) {
                        JSONObject object = new JSONObject(result);
                        String code = object.getString("code");

                        // Besides filling this screen, success stores the user's score globally
                        // through setCurrentTermScore.
                        if ("200".equals(code)) {
                            JSONObject dataObj = JsonUtils.getJSONObject("data", object);

                            // 当前用户的积分
                            com.pelvevik.autorun.network.ApiConfig.setCurrentTermScore(
                                    JsonUtils.getInt("score", dataObj, 0)
                            );
                            int invitedNum = JsonUtils.getInt("inv_num", dataObj, 0);
                            inviteCode = JsonUtils.getString("inv_code", dataObj);

                            // PageInfo is used as a holder with reused fields. id is the invite
                            // code, pageNo the invited count, title invnum_pay, total the total
                            // invite score, pageSize the hourly score, url the voucher count and
                            // sort the cash amount. refreshViews reads pageNo, url and total, and
                            // the whole object goes to MyRewardDetailActivity.
                            inviteInfo = new com.pelvevik.autorun.model.PageInfo();
                            // 邀请码
                            inviteInfo.id = inviteCode;
                            // 邀请的人数
                            inviteInfo.pageNo = invitedNum;
                            inviteInfo.title = JsonUtils.getString("invnum_pay", dataObj, "0");
                            // 累计奖励积分
                            inviteInfo.total = JsonUtils.getString("total_invscore", dataObj, "0");

                            // 每小时可获得的积分
                            inviteInfo.pageSize = JsonUtils.getInt("score_onehour", dataObj, 0);

                            // The voucher fields come from the goods object nested inside data,
                            // with the string "0" as their default.
                            JSONObject goodsObj = JsonUtils.getJSONObject("goods", dataObj);

                            // 抵扣券数量
                            inviteInfo.url = JsonUtils.getString("all_nums", goodsObj, "0");
                            // 累计抵扣现金
                            inviteInfo.sort = JsonUtils.getString("all_money", goodsObj, "0");

                            // Returning here skips the NET_ERROR that every other path reaches.
                            handler.sendEmptyMessage(NET_SUCC);
                            return;
                        } else if (UserInfo.isLoginCode(code)) {
                            // 重新登录
                            Message msg = new Message();
                            msg.what = NET_ERROR;
                            msg.obj = getString(R.string.login_invalid);
                            handler.sendMessage(msg);

                            UserInfo.promptLogin(MyInviteActivity.this, code);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (handler != null) {
                    handler.sendEmptyMessage(NET_ERROR);
                }
            }
        }).start();
    }

    /**
     * Static so that any activity can open the rules page; a null or empty configured URL falls
     * back to the fixed page address.
     */
    public static void openRule(Activity activity) {
        try {
            String url = com.pelvevik.autorun.network.ApiConfig.URL_REWARD_INDEX;
            if (TextUtils.isEmpty(url)) {
                url = "http://app.example/app_page/reward_index.php";
            }
            WebViewActivity.launch(activity, url, activity.getString(R.string.invite_rule));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread. Every message first stops the loading animation, and messages
     * arriving after finish are ignored.
     */
    private void initHandler() {
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                try {
                    if (NetUtil.isActivityFinished(MyInviteActivity.this)) {
                        return;
                    }
                    hideLoading();
                    switch (msg.what) {
                        case NET_ERROR:
                            // The fail view appears for both offline and server failures; a
                            // message string is attached only for login codes.
                            loadView.showFailView();
                            if (msg.obj != null) {
                                Toast.makeText(getApplicationContext(), (String) msg.obj,
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                            break;
                        case NET_SUCC:
                            refreshViews();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Creates the QQ share listener only once. Its onShared callback triggers the voucher request,
     * so a completed QQ share needs no onResume check.
     */
    private void initShareHelper() {
        if (shareHelper == null) {
            shareHelper = new app.share.ShareListener(
                    getApplicationContext(),
                    new app.share.ShareListener.ShareCallback() {

                        @Override
                        public void onShared() {
                            receiveShareVoucher();
                        }
                    }
            );
        }
    }

    /**
     * Sets up the header with a visible rules button and routes share, copy-code and reward-detail
     * taps to onClick. The background goes through ImageLoader with imageOptions, so a load
     * failure still shows the same drawable.
     */
    private void initViews() {
        try {
            backView = findViewById(R.id.head_back);
            titleView = (TextView) findViewById(R.id.head_title);
            rightButton = (TextView) findViewById(R.id.head_button);

            backgroundView = (ImageView) findViewById(R.id.background);
            shareView = findViewById(R.id.share);
            inviteCodeView = (TextView) findViewById(R.id.copyInviteCode);
            rewardDetailView = (TextView) findViewById(R.id.rewardDetail);
            invitedNumView = (TextView) findViewById(R.id.invitedPeopleNum);
            voucherNumView = (TextView) findViewById(R.id.voucherNum);
            shareScoreView = (TextView) findViewById(R.id.shareScoreNum);

            //加载/失败视图
            loadView = (com.pelvevik.autorun.view.CommonLoadAnimView) findViewById(R.id.common_loadview);
            // Retry re-runs the whole load, including the offline check.
            loadView.setRetryListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    loadInviteInfo();
                }
            });

            titleView.setText(R.string.center_invite);
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setText(R.string.invite_rule);
            rightButton.setTextColor(this.getResources().getColor(R.color.menu_font_select_color));
            backView.setOnClickListener(this);
            rightButton.setOnClickListener(this);

            shareView.setOnClickListener(this);
            inviteCodeView.setOnClickListener(this);
            rewardDetailView.setOnClickListener(this);

            ImageLoader.getInstance().displayImage(
                    "drawable://" + R.drawable.my_invite_bg,
                    backgroundView,
                    imageOptions
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Takes the share content for the current shareIndex and then advances it, so successive
     * shares use 0, 1 and so on up to 98, then 0 again. For example, 98 gives 98 + 1 = 99, which
     * is not below 99, so the next index is 0.
     */
    private void share() {
        try {
            com.pelvevik.autorun.network.AppConfig.ConfigEntry shareInfo = app.share.ShareContentTool.getShareInfo(
                    getApplicationContext(), shareIndex
            );
            final app.share.SharePopup sharePopup = new app.share.SharePopup(this, null);
            if (shareIndex + 1 >= 99) {
                shareIndex = 0;
            } else {
                shareIndex += 1;
            }
            final String title = shareInfo.title;
            final String text = shareInfo.text;
            final String imageUrl = shareInfo.imageUrl;
            String url = shareInfo.url;
            // Appends the invite code as a query parameter: a URL already holding ? gets
            // &code=ABC, and one without gets ?code=ABC. With no code loaded, the URL is shared
            // unchanged.
            if (!TextUtils.isEmpty(inviteCode)) {
                if (url != null && url.contains("?")) {
                    url += "&code=" + inviteCode;
                } else {
                    url += "?code=" + inviteCode;
                }
            }

            // link is final so the anonymous share actions can capture it.
            final String link = url;
            sharePopup.setShareActions(new app.share.SharePopup.ShareActions() {
                @Override
                public void onWeixinFriend() {
                    try {
                        Logger.error(TAG, "share_weixin_friend url=" + link);
                        // WeChat gives no callback here. The pending flag and the cleared shareFailed
                        // flag let onResume run the voucher check when the user returns.
                        sharePending = true;
                        com.pelvevik.autorun.network.ApiConfig.shareFailed = false;
                        app.share.WeChatShare weChatShare = new app.share.WeChatShare(getApplicationContext());
                        android.graphics.Bitmap thumb = app.share.WeChatShare.decodeResource(getApplicationContext(), R.drawable.ic_launcher);
                        weChatShare.shareWebpageWithRecycle(link, thumb, 1, text, title, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Same as onWeixinFriend except for the int argument, 0 here instead of 1.
                @Override
                public void onWeixinQuan() {
                    try {
                        Logger.error(TAG, "share_weixin_quan url=" + link);
                        sharePending = true;
                        com.pelvevik.autorun.network.ApiConfig.shareFailed = false;
                        app.share.WeChatShare weChatShare = new app.share.WeChatShare(getApplicationContext());
                        android.graphics.Bitmap thumb = app.share.WeChatShare.decodeResource(getApplicationContext(), R.drawable.ic_launcher);
                        weChatShare.shareWebpageWithRecycle(link, thumb, 0, text, title, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // QQ shares clear sharePending so onResume does not also request a voucher.
                // initShareHelper runs first because QqShareHelper receives shareHelper, whose
                // onShared grants the voucher.
                @Override
                public void onQqFriend() {
                    try {
                        Logger.error(TAG, "share_qqfriend url=" + link);
                        initShareHelper();
                        sharePending = false;
                        app.share.QqShareHelper qqShareHelper = new app.share.QqShareHelper(getApplicationContext(), shareHelper);
                        String appName = getString(R.string.app_name);
                        qqShareHelper.shareToQq(MyInviteActivity.this, title, text, link, imageUrl, appName, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Same as onQqFriend except that the last argument is 1.
                @Override
                public void onQqQuan() {
                    try {
                        Logger.error(TAG, "share_qqquan url=" + link);
                        initShareHelper();
                        sharePending = false;
                        app.share.QqShareHelper qqShareHelper = new app.share.QqShareHelper(getApplicationContext(), shareHelper);
                        String appName = getString(R.string.app_name);
                        qqShareHelper.shareToQq(MyInviteActivity.this, title, text, link, imageUrl, appName, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            sharePopup.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the center_invite Umeng event and then launches the screen; failures are printed,
     * not thrown.
     */
    public static void start(Activity activity) {
        try {
            MobclickAgent.onEvent(activity, "center_invite");
            Intent intent = new Intent(activity, MyInviteActivity.class);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLoading() {
        if (loadView != null) {
            loadView.showLoading();
        }
    }

    private void hideLoading() {
        if (loadView != null) {
            loadView.stopLoading();
        }
    }

    /**
     * Fills the views from inviteCode and inviteInfo. A null inviteInfo makes the three counters
     * read "0", and an empty code formats the label with an empty string.
     */
    private void refreshViews() {
        try {
            if (TextUtils.isEmpty(inviteCode)) {
                inviteCodeView.setText(String.format(getString(R.string.my_invite_code), ""));
            } else {
                inviteCodeView.setText(String.format(getString(R.string.my_invite_code), inviteCode));
            }

            if (inviteInfo != null) {
                // 邀请人数
                invitedNumView.setText(String.valueOf(inviteInfo.pageNo));
                // 累计抵扣券的数量
                voucherNumView.setText(inviteInfo.url);
                // 累计获得的积分
                shareScoreView.setText(inviteInfo.total);
            } else {
                invitedNumView.setText("0");
                voucherNumView.setText("0");
                shareScoreView.setText("0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Only request code 10103 is passed to the Tencent SDK, so that the QQ share result reaches
     * shareHelper; other codes go only to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10103) {
            Tencent.onActivityResultData(requestCode, resultCode, data, shareHelper);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.head_back:
                    finish();
                    break;
                case R.id.head_button:
                    openRule(this);
                    break;
                case R.id.share:
                    // 友盟
                    MobclickAgent.onEvent(this, "share_out");
                    share();
                    break;
                // Copies the code as plain text with no label. The success toast needs both a
                // loaded code and a primary clip present afterwards; otherwise the failure toast
                // shows.
                case R.id.copyInviteCode:
                    Toast toast;
                    if (!TextUtils.isEmpty(inviteCode)) {
                        android.content.ClipboardManager clipboardMan =
                                (android.content.ClipboardManager)
                                getSystemService(Context.CLIPBOARD_SERVICE);
                        android.content.ClipData clipData = android.content.ClipData.newPlainText(
                                null, inviteCode
                        );
                        clipboardMan.setPrimaryClip(clipData);

                        if (clipboardMan.hasPrimaryClip()) {
                            toast = Toast.makeText(getApplicationContext(), R.string.copy_code_succ,
                                    Toast.LENGTH_SHORT
                            );
                        } else {
                            toast = Toast.makeText(getApplicationContext(), R.string.copy_code_fail,
                                    Toast.LENGTH_SHORT
                            );
                        }
                    } else {
                        toast = Toast.makeText(getApplicationContext(), R.string.copy_code_fail,
                                Toast.LENGTH_SHORT
                        );
                    }
                    toast.show();
                    break;
                // inviteInfo is passed as it is, so before a successful load the detail screen
                // receives null.
                case R.id.rewardDetail://查看奖励详情
                    MyRewardDetailActivity.start(this, inviteInfo);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Umeng analytics page tracking, paired with MobclickAgent.onResume in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Runs the voucher check once per WeChat share, because both flags are reset here and a
        // later resume does nothing. If shareFailed was set back to true elsewhere first, no check
        // runs.
        if (sharePending && !com.pelvevik.autorun.network.ApiConfig.shareFailed) {
            sharePending = false;
            com.pelvevik.autorun.network.ApiConfig.shareFailed = true;
            receiveShareVoucher();
        }
    }

}
