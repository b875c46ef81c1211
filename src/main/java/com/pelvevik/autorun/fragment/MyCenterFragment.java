/*
 * Builds and drives the account centre screen: a header with avatar, nickname, score and VIP
 * status, and a list of rows that open other screens or external chat and browser targets.
 * initViews binds every view once in onCreateView, and onResume, onHiddenChanged and the EventBus
 * subscribers re-read the shared state in ApiConfig and AppConfig to refresh those views. Nickname
 * saves and score queries run off the main thread and report back through the handler field,
 * either as successWhat or failWhat messages to handleMessage or as a posted updateScoreView.
 * Logout paths clear the current term through logoutCleanup before opening the next screen.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.AccountManagerActivity;
import com.pelvevik.autorun.BackUpDeviceSystemActivity;
import com.pelvevik.autorun.DeviceExchangeActivity;
import com.pelvevik.autorun.DeviceTransferActivity;
import com.pelvevik.autorun.LoginActivity;
import com.pelvevik.autorun.MainActivity;
import com.pelvevik.autorun.MessageActivity;
import com.pelvevik.autorun.MyDeviceActivity;
import com.pelvevik.autorun.MyInviteActivity;
import com.pelvevik.autorun.MyOrderRecordActivity;
import com.pelvevik.autorun.MyScoreDetailActivity;
import com.pelvevik.autorun.MyWalletActivity;
import com.pelvevik.autorun.OneKeyPaySelectDeviceActivity;
import com.pelvevik.autorun.QQTempChatActivity;
import com.pelvevik.autorun.QuestionActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.ReceiveAuthDeviceActivity;
import com.pelvevik.autorun.SystemSettingActivity;
import com.pelvevik.autorun.WebViewActivity;
import com.pelvevik.autorun.accelerator.AcceleratorMainActivity;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.network.AppConfig;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorunmarket.HuangFileManagerActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushHelper;

import app.message.MessageCache;
import app.stats.StatReporter;
import app.core.bus.event.AppControlLoadedEvent;
import models.CancelAccountEvent;
import models.CancelAccountRequestEvent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the click listener for every row and as the MessageCallback given to its own
 * MessageHandler, so clicks and background results both come back through this object.
 */
public class MyCenterFragment extends Fragment implements View.OnClickListener, MessageCallback {

    /**
     * Used as the log tag and as the page name in the analytics start and end calls, so both calls
     * use the same name.
     */
    private final String logTag = MyCenterFragment.class.getSimpleName();
    /**
     * Set in onAttach and used by nearly every method for toasts, intents and dialogs, so none of
     * them may run before the fragment is attached.
     */
    private Activity activity;

    private View rootView;

    /**
     * Unread-message dot lives inside this row; updateMessageNoSeeView shows or hides it.
     */
    private View newestNoticeLayout;
    private ImageView messageNoSeeView;

    //用户信息布局
    private View changeAccountLayout;
    private ImageView headImage;
    private View nameLayout;
    private TextView nameView;
    private ImageView modifyNickImage;
    private View scoreLayout;
    private TextView scoreView;
    private View vipLayout;
    private TextView vipDesc1;
    private TextView vipDesc2;
    private View goVipButton;
    /**
     * Supplied by the host through setVipListener; when it is null the VIP button does nothing.
     */
    private VipClickListener vipListener;
    private TextView vipDesc3;


    private RelativeLayout orderLayout;
    private RelativeLayout historyDeviceLayout;

    private View walletLayout;
    private View onekeyRechargeLayout;
    private View exchangeLayout;
    private View deviceAuthLayout;
    private View deviceTransferLayout;
    private View inviteLayout;
    private View downloadLayout;
    private View questionLayout;
    private View settingLayout;
    private View backUpLayout;
    private View vpnPayLayout;
    private View vpnPayBottomLine;
    private View qqGroupLayout;
    private TextView qqGroupText;
    private View qqGroupBottomLine;
    private View agreementLayout;
    private View agreementLayout2;
    private View accountManagerLayout;//账号管理布局
    private View qqServiceLayout;
    private TextView qiyeQqText;


    /**
     * Appends the channel id as the spid query value to a fixed policy page address; opened by the
     * second agreement row.
     */
    public static String getPolicyUrl(Context context) {
        return "http://portal.example/others/get_policy.php?spid=" + ApiConfig.getChannelId(context);
    }

    /**
     * Store the callback before the user can tap the VIP button, since onClick reads it at tap
     * time.
     */
    public void setVipListener(VipClickListener vipListener) {
        this.vipListener = vipListener;
    }

    /**
     * Shows the group row only when AppConfig has a non-empty QQ app key, and writes that key into
     * the row text; the row's click handler opens the chat with getQqAppId, not with this key.
     */
    private void updateQqGroupView() {
        try {
            String qqAppKey = AppConfig.getQqAppKey();
            // The row and its divider are hidden together so no stray divider is left when the row
            // is gone.
            if (TextUtils.isEmpty(qqAppKey)) {
                qqGroupLayout.setVisibility(View.GONE);
                qqGroupBottomLine.setVisibility(View.GONE);
            } else {
                qqGroupLayout.setVisibility(View.VISIBLE);
                qqGroupBottomLine.setVisibility(View.VISIBLE);
                qqGroupText.setText(qqAppKey);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Chooses the customer-service row text from AppConfig.limitCount when a limit is set; without
     * a limit the row is hidden.
     */
    private void updateQiyeQqView() {
        try {
            if (AppConfig.hasLimit()) {
                int limitCount = AppConfig.getInstance().limitCount;
                // Value 1 shows the qq_service label followed by AppConfig.getServiceQq(), for
                // example the label, a space, then the number.
                if (1 == limitCount) {
                    qqServiceLayout.setVisibility(View.VISIBLE);
                    qiyeQqText.setText(getString(R.string.qq_service) + " "
                            + AppConfig.getServiceQq());
                } else if (2 == limitCount || 3 == limitCount) {
                    qqServiceLayout.setVisibility(View.VISIBLE);
                    qiyeQqText.setText(AppConfig.getInstance().serviceQq);
                } else {
                    qqServiceLayout.setVisibility(View.GONE);
                }
            } else {
                qqServiceLayout.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Static so other screens can open the same support channel. Value 1 opens the temp chat, 2
     * opens a signed page in the in-app web view, 3 opens it in the external browser, other values
     * do nothing; with no limit it opens the chat directly.
     */
    public static void onQqServiceClick(Activity activity) {
        if (AppConfig.hasLimit()) {
            int limitCount = AppConfig.getInstance().limitCount;
            if (1 == limitCount) {
                //企鹅专属客服
                startQqTempChat(activity);
            } else if (2 == limitCount || 3 == limitCount) {
                //自定义服务链接
                String serviceUrl = AppConfig.getInstance().serviceUrl;
                // The timestamp, type and token are signed with SIGN_KEY, and the signature is
                // appended as _sign after the query built from the same map, so both use identical
                // parameters.
                Map<String, String> params = new HashMap<String, String>();
                params.put("_ts", "" + System.currentTimeMillis());
                params.put("type", "login");
                params.put("token", ApiConfig.getCurrentTermToken());
                String finalUrl = null;
                // A serviceUrl ending in "?" gets the query appended directly; otherwise a "?" is
                // inserted first, so exactly one separator sits before the first parameter.
                if (serviceUrl.endsWith("?")) {
                    finalUrl = serviceUrl + NetUtil.buildQuery(params, null) + "&_sign=" +
                            NetUtil.signParams(params, ApiConfig.SIGN_KEY, "#");
                } else {
                    finalUrl = serviceUrl + "?" + NetUtil
                            .buildQuery(params, null) + "&_sign=" +
                            NetUtil.signParams(params, ApiConfig.SIGN_KEY, "#");
                }
                // The same finalUrl feeds both targets; only the way it is opened differs by
                // limitCount.
                if (2 == limitCount) {
                    WebViewActivity.launchWithJs(activity, finalUrl,
                            activity.getString(R.string.blus_service), true);
                } else if (3 == limitCount) {
                    //用浏览器打开
                    try {
                        // The toast is shown before startActivity, so it still appears when no
                        // browser is installed and the catch below runs.
                        Toast.makeText(activity, R.string.will_start_browser,
                                Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(finalUrl));
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        ex.printStackTrace();
                        Logger.e("MyCenterFragment", "启动浏览器");
                    }
                }
            }
        } else {
            // Without a limit the chat key comes from AppConfig.getQqAppId(); a false result means
            // no app could take the intent, and the user sees request_fail.
            boolean succ = openQqChat(activity, AppConfig.getQqAppId());
            if (!succ) {
                Toast.makeText(activity, R.string.request_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds an intent whose data URI ends with the given key and returns whether startActivity
     * succeeded; any exception, such as no app for the URI scheme, yields false instead of
     * propagating.
     */
    private static boolean openQqChat(Activity activity, String key) {
        Intent intent = new Intent();
        intent.setData(Uri.parse(
                "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq" +
                        ".com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens QQTempChatActivity with the configured temp-chat URL only when the network is up;
     * otherwise only a no_network toast appears.
     */
    private static void startQqTempChat(Activity activity) {
        try {
            if (NetUtil.isNetworkAvailable(activity)) {
                QQTempChatActivity.startWebChat(activity, AppConfig.getTempChatUrl());
            } else {
                Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 显示用户名
     */
    public static void showUserName(TextView textView) {
        // No current term shows no_logined, and an empty nick shows user_name_empty. Otherwise
        // the nick is shown and the method returns early. The -1 initial value is therefore
        // never passed to setText.
        if (textView != null) {
            int res = -1;
            if (ApiConfig.currentTerm == null) {
                res = R.string.no_logined;
            } else {
                if (TextUtils.isEmpty(ApiConfig.getCurrentTermNick())) {
                    res = R.string.user_name_empty;
                } else {
                    textView.setText(ApiConfig.getCurrentTermNick());
                    return;
                }
            }
            textView.setText(res);
        }
    }

    /**
     * 加载头像
     */
    public static void loadHeadImage(ImageView headImage, String imageUrl) {
        // A null ImageView is ignored. An empty URL shows the bundled default head icon; any other
        // URL is loaded asynchronously.
        if (headImage != null) {
            if (TextUtils.isEmpty(imageUrl)) {
                headImage.setImageResource(R.drawable.head_icon_user);
            } else {
                // RGB_565 stores 2 bytes per pixel instead of 4, so a 200x200 avatar takes 80,000
                // bytes rather than 160,000; memory and disk caching avoid refetching it on every
                // resume.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true).cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565).build();
                ImageLoader.getInstance().displayImage(imageUrl, headImage, options);
            }
        }
    }

    /**
     * Runs once from onCreateView after rootView is inflated. Everything is in one try, so a
     * single missing view stops the remaining listener setup and the initial refresh calls.
     */
    private void initViews() {
        try {

            newestNoticeLayout = rootView.findViewById(R.id.newest_notice);
            messageNoSeeView = (ImageView) rootView.findViewById(R.id.messageNoSeeView);

            changeAccountLayout = rootView.findViewById(R.id.change_account);
            headImage = (ImageView) rootView.findViewById(R.id.headImage);
            nameLayout = rootView.findViewById(R.id.name_lay);
            modifyNickImage = (ImageView) rootView
                    .findViewById(R.id.modifyNickImageView);
            nameView = (TextView) rootView.findViewById(R.id.nameView);
            scoreLayout = rootView.findViewById(R.id.score_lay);
            scoreView = (TextView) rootView.findViewById(R.id.scoreView);
            vipLayout = rootView.findViewById(R.id.vipLay);
            vipDesc1 = (TextView) rootView.findViewById(R.id.vipDes1);
            vipDesc2 = (TextView) rootView.findViewById(R.id.vipDes2);
            goVipButton = rootView.findViewById(R.id.goVip);
            goVipButton.setOnClickListener(this);
            vipDesc3 = (TextView) rootView.findViewById(R.id.vipDes3);
            // For this one channel id the VIP block is made INVISIBLE, not GONE, so it keeps its
            // space in the layout.
            if ("200287".equals(ApiConfig.getChannelId(getContext()))) {
                //该渠道不显示vip布局
                vipLayout.setVisibility(View.INVISIBLE);
            }
            orderLayout = (RelativeLayout) rootView.findViewById(R.id.look_order);
            historyDeviceLayout = (RelativeLayout) rootView
                    .findViewById(R.id.look_history_device);
            walletLayout = rootView.findViewById(R.id.myWallet);
            onekeyRechargeLayout = rootView.findViewById(R.id.onekeyRecharge);
            exchangeLayout = rootView.findViewById(R.id.exchange);
            deviceAuthLayout = rootView.findViewById(R.id.deviceAuthLay);
            deviceTransferLayout = rootView.findViewById(R.id.deviceTransferLay);
            inviteLayout = rootView.findViewById(R.id.centerInviteLay);
            downloadLayout = rootView.findViewById(R.id.myDownloadLay);
            questionLayout = rootView.findViewById(R.id.look_question);
            settingLayout = rootView.findViewById(R.id.settingLay);
            backUpLayout = rootView.findViewById(R.id.myBackUpLay);
            vpnPayLayout = rootView.findViewById(R.id.vpnPayLay);
            vpnPayBottomLine = rootView.findViewById(R.id.vpnPayBottomLine);
            qqGroupLayout = rootView.findViewById(R.id.qqGroupLay);
            qqGroupText = (TextView) rootView.findViewById(R.id.qqGroup);
            qqGroupBottomLine = rootView.findViewById(R.id.qqGroupLayBottomLine);
            agreementLayout = rootView.findViewById(R.id.agreementLay);
            agreementLayout2 = rootView.findViewById(R.id.agreementLay2);
            accountManagerLayout = rootView.findViewById(R.id.accountManager);
            qqServiceLayout = rootView.findViewById(R.id.qq_service);
            qiyeQqText = (TextView) rootView.findViewById(R.id.qiyeQQ);


            // Every row routes to this fragment's onClick, which switches on the view id; a new
            // row needs both a listener here and a case there.
            newestNoticeLayout.setOnClickListener(this);
            changeAccountLayout.setOnClickListener(this);
            nameLayout.setOnClickListener(this);
            scoreLayout.setOnClickListener(this);
            orderLayout.setOnClickListener(this);
            historyDeviceLayout.setOnClickListener(this);
            walletLayout.setOnClickListener(this);
            onekeyRechargeLayout.setOnClickListener(this);
            exchangeLayout.setOnClickListener(this);
            deviceAuthLayout.setOnClickListener(this);
            deviceTransferLayout.setOnClickListener(this);
            inviteLayout.setOnClickListener(this);
            downloadLayout.setOnClickListener(this);
            questionLayout.setOnClickListener(this);
            settingLayout.setOnClickListener(this);
            backUpLayout.setOnClickListener(this);
            vpnPayLayout.setOnClickListener(this);
            qqGroupLayout.setOnClickListener(this);
            agreementLayout.setOnClickListener(this);
            agreementLayout2.setOnClickListener(this);
            accountManagerLayout.setOnClickListener(this);
            qqServiceLayout.setOnClickListener(this);
            // Fills the views from the current state immediately; onResume repeats these calls so
            // later state changes also appear.
            updateVipView();
            updateQqGroupView();
            updateQiyeQqView();
            updateVpnPayView();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true, so onResume and onHiddenChanged fetch the score from the network.
     */
    private boolean isScoreAutoUpdateEnabled() {
        return true;
    }

    /**
     * Implemented by the host to react to the VIP button, for example by switching to a VIP page.
     */
    public interface VipClickListener {
        public void onVipClick();
    }

    /**
     * Three states: logged out, logged in with VIP, and logged in without VIP. The score row is
     * refreshed at the end in every case.
     */
    private void updateVipView() {
        try {
            // Logged out hides the edit-nickname icon and the change-account row and shows the
            // default avatar and the open-VIP texts.
            if (ApiConfig.currentTerm == null) {
                loadHeadImage(headImage, null);
                nameView.setText(R.string.no_logined);
                modifyNickImage.setVisibility(View.INVISIBLE);
                changeAccountLayout.setVisibility(View.INVISIBLE);
                vipDesc1.setText(R.string.open_vip_service);
                vipDesc2.setText(R.string.open_vip_service_des);
                vipDesc3.setText(R.string.open_vip_now);
            } else {
                loadHeadImage(headImage, ApiConfig.currentTerm.icon);
                showUserName(nameView);
                modifyNickImage.setVisibility(View.VISIBLE);
                changeAccountLayout.setVisibility(View.VISIBLE);
                // A VIP term shows its current VIP name and its expiry time formatted into a fixed
                // expiry label; a non-VIP term gets the same open-VIP texts as the logged-out
                // state.
                if (ApiConfig.currentTerm.isVip()) {
                    vipDesc1.setText(ApiConfig.currentTerm.curVip);
                    vipDesc2.setText(String.format("%s日到期", ApiConfig.currentTerm.vipExpireTime));
                    vipDesc3.setText(R.string.vip_center);
                } else {
                    vipDesc1.setText(R.string.open_vip_service);
                    vipDesc2.setText(R.string.open_vip_service_des);
                    vipDesc3.setText(R.string.open_vip_now);
                }
            }
            updateScoreView();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keep the push-alias removal before currentTerm is cleared, because the alias comes from
     * getCurrentTermId. Each logout path runs this and then opens another screen.
     */
    private void logoutCleanup() {
        try {
            PushHelper.removeAliasUmengPush(activity.getApplicationContext(), ApiConfig.getCurrentTermId());
            ApiConfig.currentTerm = null;
            UserInfo.clearLastUser(activity);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private long lastScoreUpdateTime = 0;

    /**
     * With no current term the score row is hidden, not cleared. The score is formatted into the
     * user_score string resource.
     */
    private void updateScoreView() {
        Logger.e(logTag, "updateScoreView");
        try {
            if (ApiConfig.currentTerm == null) {
                scoreLayout.setVisibility(View.INVISIBLE);
            } else {
                scoreLayout.setVisibility(View.VISIBLE);
                String format = getString(R.string.user_score);
                scoreView.setText(String.format(format, String.valueOf(ApiConfig.getCurrentTermScore())));
            }
            lastScoreUpdateTime = System.currentTimeMillis();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public MyCenterFragment() {
    }


    /**
     * Message codes shared by saveUserName, which sends them, and handleMessage, which reads them.
     */
    private final int successWhat = 1;
    private final int failWhat = 2;
    /**
     * Created by saveUserName and dismissed in handleMessage once a result arrives.
     */
    private AlertDialog savingDialog = null;

    /**
     * Receives the results of saveUserName. If the activity has finished it returns before
     * touching any view or the dialog.
     */
    @Override
    public void handleMessage(final Message msg) {
        try {
            if (NetUtil.isActivityFinished(activity)) {
                return;
            }
            // The progress dialog is closed for either result before the toast is shown.
            DialogUtils.dismissDialog(savingDialog);
            if (msg.what == successWhat) {
                Toast.makeText(activity, R.string.save_succ, Toast.LENGTH_SHORT).show();
                //更新昵称
                nameView.setText(ApiConfig.getCurrentTermNick());
            } else if (msg.what == failWhat) {
                // A failure carries the server's msg text in obj when there is one; a null or
                // empty obj, as sent after an exception or a null response, falls back to
                // save_fail.
                String errorMsg = null;
                if (msg.obj != null) {
                    errorMsg = (String) msg.obj;
                }
                Toast toast = null;
                if (!TextUtils.isEmpty(errorMsg)) {
                    toast = Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT);
                } else {
                    toast = Toast.makeText(activity, R.string.save_fail, Toast.LENGTH_SHORT);
                }
                toast.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Built with this fragment as its callback; the background save and the score thread both send
     * their results through it.
     */
    private Handler handler = new MessageHandler(this);

    /**
     * 保存用户名
     */
    private void saveUserName(final String nick) {
        // Refuses the save without network, so no dialog is shown and no thread is started in that
        // case.
        if (!NetUtil.isNetworkAvailable(activity.getApplicationContext())) {
            Toast.makeText(activity.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog stays up until handleMessage runs, which every path of the background task
        // below triggers by sending one message.
        this.savingDialog = DialogUtils.showProgressDialog(activity, R.string.saving);

        ApiClient.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> prms = new HashMap<String, String>();
                    prms.put("token", ApiConfig.getCurrentTermToken());
                    // The nick is URL-encoded as UTF-8 before it goes into the signed map, so the
                    // signature covers the encoded value that is sent.
                    prms.put("new_nick", URLEncoder.encode(nick, "utf-8"));
                    prms.put("_ts", String.valueOf(System.currentTimeMillis()));
                    // The request is a GET to the modify-nick path with the token, the new nick, a
                    // timestamp and a _sign value computed over the same map.
                    final String url = ApiConfig.buildApiUrl(ApiConfig.modifyNickPath)
                            + NetUtil.buildQuery(prms, null) + "&_sign=" + NetUtil.signParams(prms, ApiConfig.SIGN_KEY, "#");
                    Logger.e(logTag, "save user name request");
                    String data = NetUtil.decodeResponse(NetUtil.httpGet(url));
                    Logger.e(logTag, "save user name data=" + data);
                    // A null response skips this block and reaches the final failWhat send below.
                    if (data != null) {
                        JSONObject job = new JSONObject(data);
                        String codeNum = job.getString("code");
                        // Only code "200" updates the in-memory nick before posting success, so
                        // handleMessage reads the new nick back from ApiConfig.
                        if ("200".equals(codeNum)) {
                            ApiConfig.currentTerm.nick = nick;
                            handler.sendEmptyMessage(successWhat);
                            return;
                        } else {
                            // Any other code sends failWhat with the server message and lets
                            // UserInfo.promptLogin react to the code; the return stops a second
                            // failure message.
                            Message msg = new Message();
                            msg.what = failWhat;
                            msg.obj = JsonUtils.getString("msg", job);
                            handler.sendMessage(msg);
                            UserInfo.promptLogin(activity, codeNum);
                            return;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Reached only after a null response or an exception, and it sends failWhat with
                // no text, so the user sees save_fail.
                handler.sendEmptyMessage(failWhat);
            }
        });
    }


    /**
     * Posted on the main thread when an account cancellation succeeds: clears the login and
     * relaunches MainActivity through launchWithFlags.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onCancelAccountEvent(CancelAccountEvent event) {
        try {
            Logger.e(logTag, "cancelAccountSucc");
            if (event != null) {
                logoutCleanup();
                MainActivity.launchWithFlags(activity, true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Handles a logout request: clears the login, opens the login screen and finishes the current
     * activity so the user cannot go back to the logged-in screen.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onLogoutEvent(CancelAccountRequestEvent event) {
        try {
            Logger.e(logTag, "click log out");
            if (event != null) {
                logoutCleanup();
                LoginActivity.launchLoginWithOptions(activity, false, false, false);
                activity.finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Keeps the host activity for later use; the deprecated Activity overload is the one this
     * fragment overrides.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Dispatches by view id. Rows that need an account open the login screen when no term is
     * active; account manager instead does nothing in that case.
     */
    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                // Without an active term this tap is ignored rather than redirected to login.
                case R.id.accountManager://账号管理
                    if (ApiConfig.hasActiveTerm()) {
                        AccountManagerActivity.start(activity);
                    }
                    break;

                case R.id.newest_notice:
                    MobclickAgent.onEvent(activity, "center_message");
                    if (ApiConfig.hasActiveTerm()) {
                        MessageActivity.launch(activity);
                    } else {
                        LoginActivity.launchLoginWithOptions(activity, false, false, false);
                    }
                    break;
                // Same sequence as onLogoutEvent, plus a quit stat, so changing account always
                // means logging out first.
                case R.id.change_account:
                    //相当于退出账号
                    StatReporter.getInstance().enqueue("quit", "1");
                    logoutCleanup();
                    LoginActivity.launchLoginWithOptions(activity, false, false, false);
                    activity.finish();
                    break;
                // The VIP button defers to the host's listener instead of opening a screen itself.
                case R.id.goVip:
                    if (vipListener != null) {
                        vipListener.onVipClick();
                    }
                    break;
                // Score, download, help and settings open without any login check.
                case R.id.score_lay:
                    MobclickAgent.onEvent(activity, "center_score");
                    MyScoreDetailActivity.start(activity);
                    break;
                case R.id.look_order:
                    if (ApiConfig.hasActiveTerm()) {
                        MyOrderRecordActivity.start(activity);
                    } else {
                        LoginActivity.launchLoginWithOptions(activity, false, false, false);
                    }
                    break;
                case R.id.look_history_device:
                    if (ApiConfig.hasActiveTerm()) {
                        MyDeviceActivity.start(activity);
                    } else {
                        LoginActivity.launchLoginWithOptions(activity, false, false, false);
                    }
                    break;
                case R.id.myWallet:
                    if (ApiConfig.hasActiveTerm()) {
                        MyWalletActivity.launch(activity);
                    } else {
                        LoginActivity.launchLoginWithOptions(activity, false, false, false);
                    }
                    break;
                case R.id.onekeyRecharge:
                    if (ApiConfig.hasActiveTerm()) {
                        OneKeyPaySelectDeviceActivity.start(activity);
                    } else {
                        LoginActivity.launchLoginWithOptions(activity, false, false, false);
                    }
                    break;
                case R.id.exchange:
                    if (ApiConfig.hasActiveTerm()) {
                        DeviceExchangeActivity.start(activity);
                    } else {
                        LoginActivity.launchLoginWithOptions(activity, false, false, false);
                    }
                    break;
                case R.id.deviceAuthLay:
                    if (ApiConfig.hasActiveTerm()) {
                        ReceiveAuthDeviceActivity.start(activity);
                    } else {
                        LoginActivity.launchLoginWithOptions(activity, false, false, false);
                    }
                    break;
                case R.id.deviceTransferLay:
                    if (ApiConfig.hasActiveTerm()) {
                        DeviceTransferActivity.start(activity);
                    } else {
                        LoginActivity.launchLoginWithOptions(activity, false, false, false);
                    }
                    break;
                case R.id.centerInviteLay:
                    //我要邀请
                    if (!ApiConfig.hasActiveTerm()) {
                        LoginActivity.launchLoginWithOptions(activity, false, false, false);
                    } else {
                        MyInviteActivity.start(activity);
                    }
                    break;
                // Opens the file manager at page index 2.
                case R.id.myDownloadLay:
                    HuangFileManagerActivity.startAtPage(activity, 2);
                    break;
                case R.id.look_question:
                    StatReporter.getInstance().enqueue("faq", "1");
                    MobclickAgent.onEvent(activity, "use_help");
                    QuestionActivity.start(activity);
                    break;
                case R.id.settingLay:
                    MobclickAgent.onEvent(activity, "center_setting");
                    SystemSettingActivity.start(activity);
                    break;
                case R.id.myBackUpLay:
                    if (ApiConfig.hasActiveTerm()) {
                        BackUpDeviceSystemActivity.start(activity);
                    } else {
                        LoginActivity.launchLoginWithOptions(activity, false, false, false);
                    }
                    break;
                case R.id.vpnPayLay:
                    if (ApiConfig.hasActiveTerm()) {
                        AcceleratorMainActivity.start(activity);
                    } else {
                        LoginActivity.launchLoginWithOptions(activity, false, false, false);
                    }
                    break;
                // Uses the app id from AppConfig, not the key shown in the row text; a failed
                // launch shows request_fail.
                case R.id.qqGroupLay:
                    if (!openQqChat(activity, AppConfig.getQqAppId())) {
                        Toast.makeText(activity, R.string.request_fail, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.agreementLay:
                    WebViewActivity.launch(activity, getAgreementUrl(activity), getString(R.string.user_agreement));
                    break;
                case R.id.agreementLay2:
                    //第二个协议
                    WebViewActivity.launch(activity, getPolicyUrl(activity), getString(R.string.user_agreement2));
                    break;
                case R.id.name_lay:
                    //点击用户昵称，修改用户昵称
                    if (ApiConfig.hasActiveTerm()) {
                        showModifyNameDialog();
                    } else {
                        LoginActivity.launchLoginWithOptions(activity, false, false, false);
                    }
                    break;
                // Records the tap and then runs the same routing as the static onQqServiceClick,
                // driven by limitCount.
                case R.id.qq_service:
                    StatReporter.getInstance().enqueue("c_service", "1");
                    onQqServiceClick(activity);

                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same pattern as getPolicyUrl for the first agreement page: a fixed address with the channel
     * id as spid.
     */
    public static String getAgreementUrl(Context context) {
        return "http://portal.example/others/get_agreement.php?spid=" + ApiConfig.getChannelId(context);
    }

    /**
     * 显示修改昵称对话框
     */
    public void showModifyNameDialog() {
        // Shows a popup just below the nickname view to edit the nickname, and saves only a
        // non-empty value that differs from the current nick.
        try {
            LayoutInflater inflater = LayoutInflater.from(activity.getApplicationContext());
            LinearLayout contentLayout = (LinearLayout) inflater.inflate(
                    R.layout.popupwindow_modify_device_name, null);
            final PopupWindow popupWindow = new PopupWindow(contentLayout,
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Focusable so the EditText can receive keyboard input inside the popup.
            popupWindow.setFocusable(true);
            //点击透明区域可以隐藏PopupWindow
            ColorDrawable dw = new ColorDrawable(0x00000000);
            popupWindow.setBackgroundDrawable(dw);
            popupWindow.setOutsideTouchable(true);
            final EditText nameEdit = (EditText) contentLayout
                    .findViewById(R.id.editName);
            final TextView saveView = (TextView) contentLayout.findViewById(R.id.save);
            // Prefills the current nick only when a term exists and its nick is non-empty;
            // otherwise the field starts blank.
            if (ApiConfig.currentTerm != null && !TextUtils.isEmpty(ApiConfig.getCurrentTermNick())) {
                nameEdit.setText(ApiConfig.getCurrentTermNick());
            }
            // Puts the cursor after the prefilled text so the user can edit from the end.
            nameEdit.setSelection(nameEdit.getText().length());
            saveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        String userName = nameEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(userName)) {
                            Toast.makeText(activity.getApplicationContext(),
                                    R.string.please_input_user_name, Toast.LENGTH_SHORT).show();
                        } else {
                            // An unchanged nick closes the popup without a request; a null current
                            // term also sends the save, though this dialog is opened only when a
                            // term is active.
                            if (ApiConfig.currentTerm == null
                                    || !userName.equals(ApiConfig.getCurrentTermNick())) {
                                saveUserName(userName);
                            }
                            // An empty input keeps the popup open with a prompt; any valid input
                            // closes it whether or not a save was started.
                            popupWindow.dismiss();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            // The popup's top-left is placed at the name view's screen position shifted down by
            // its height, for example a view at x 40, y 300 with height 60 places it at 40, 360.
            int[] topLeftLocation = new int[2];
            nameView.getLocationOnScreen(topLeftLocation);
            popupWindow.showAtLocation(nameView, Gravity.NO_GRAVITY, topLeftLocation[0],
                    topLeftLocation[1] + nameView.getHeight());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Registers for EventBus in onCreate and unregisters in onDestroy, so events can arrive before
     * onCreateView has bound the views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.e(logTag, "onCreate");
        // The isRegistered guard avoids registering twice when onCreate runs again on the same
        // instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Inflates without attaching to the container; initViews must follow so every field is bound
     * before onResume uses it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.rootView = inflater.inflate(R.layout.fragment_mycenter_layout,
                container, false);
        initViews();
        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.e(logTag, "onDestroy");
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }


    /**
     * With hide and show transactions onResume is not called again, so this refreshes the score
     * whenever the fragment becomes visible.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.e(logTag, "hidden=" + hidden);
        if (!hidden) {
            if (isScoreAutoUpdateEnabled()) {
                getMyScoreInfoFromNet();
            } else {
                updateScoreView();
            }
        }
    }

    /**
     * Volatile because the worker thread clears it while the main thread reads it to skip
     * overlapping score queries.
     */
    private volatile boolean queryScoreRunning = false;

    private void getMyScoreInfoFromNet() {
        Logger.e(logTag, "getMyScoreInfoFromNet");
        // A second call while a query is running is dropped rather than queued.
        if (queryScoreRunning) {
            Logger.e(logTag, "已经有一个线程正在请求积分, queryScoreThreadRuning=" + queryScoreRunning);
            return;
        }
        if (!NetUtil.isNetworkAvailable(activity)) {
            Logger.e(logTag, "没有网络，不更新积分");
            return;
        }
        // The flag is set before the thread starts, and the finally below always clears it,
        // including after a failed query or an exception.
        queryScoreRunning = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed query returns without touching the view, so the previously stored
                    // score stays on screen.
                    boolean succ = queryMyScoreFromNet(logTag);
                    if (!succ) {
                        return;
                    }
                    // The view refresh is posted through the handler so updateScoreView does not
                    // run on this worker thread.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateScoreView();
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    queryScoreRunning = false;
                }
            }
        });
        thread.start();
    }


    /**
     * Pairs with onPageStart in onResume under the same logTag page name.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(logTag);
    }

    /**
     * Refreshes the unread dot, the header, the service rows and the score each time the screen
     * returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(logTag);
        updateMessageNoSeeView(activity, messageNoSeeView);
        updateVipView();
        updateQqGroupView();
        updateQiyeQqView();
        //进入页面时刷新积分
        if (isScoreAutoUpdateEnabled()) {
            getMyScoreInfoFromNet();
        }
        updateVpnPayView();
    }

    /**
     * Static, so other screens can refresh the score with their own log tag. It returns true only
     * for code "200", and then stores the score, with 0 passed as the fallback when it is absent.
     * Empty data or any other code leaves the stored score untouched.
     */
    public static boolean queryMyScoreFromNet(String tag) {
        Logger.e(tag, "queryMyScoreFromNet");
        try {
            String data = ApiClient.getScoreOrInvite();
            Logger.e(tag, "get score data=" + data);
            if (!TextUtils.isEmpty(data)) {
                JSONObject obj = new JSONObject(data);
                String code = obj.getString("code");
                if ("200".equals(code)) {
                    JSONObject dataObj = JsonUtils.getJSONObject("data", obj);
                    int score = JsonUtils.getInt("score", dataObj, 0);
                    ApiConfig.setCurrentTermScore(score);
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * Static so other screens can drive their own unread dot: the dot is visible when either
     * public or private messages are unread, and hidden only when both are read.
     */
    public static void updateMessageNoSeeView(Context context, ImageView messageNoSeeView) {
        try {
            boolean lastPublicMessageNoSee = MessageCache.hasUnreadPublicMessage(context);
            boolean lastPrivateMessageNoSee = MessageCache.hasUnreadPrivateMessage(context);
            if (!lastPublicMessageNoSee && !lastPrivateMessageNoSee) {
                messageNoSeeView.setVisibility(View.INVISIBLE);
            } else {
                messageNoSeeView.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * When app control data finishes loading, the rows that depend on AppConfig are re-evaluated.
     * If this runs before onCreateView, the first two calls throw on null views inside their own
     * try blocks, while updateVpnPayView checks for null.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onAppControlLoaded(AppControlLoadedEvent event) {
        if (event != null) {
            Logger.e(logTag, "loadAppControlSucc，通知更新页面");
            updateQqGroupView();
            updateQiyeQqView();
            updateVpnPayView();
        }
    }

    /**
     * Shows the VPN pay row and its divider only when AppConfig.isPolicyEnabled() is true, and
     * hides both otherwise.
     */
    private void updateVpnPayView() {
        try {
            int visibility = View.GONE;
            if (AppConfig.isPolicyEnabled()) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            // Null checks let this run from onAppControlLoaded before the views have been bound.
            if (vpnPayLayout != null) {
                vpnPayLayout.setVisibility(visibility);
            }
            if (vpnPayBottomLine != null) {
                vpnPayBottomLine.setVisibility(visibility);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
