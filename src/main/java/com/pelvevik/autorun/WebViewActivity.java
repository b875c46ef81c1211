/*
 * Shows a web page in a WebView and, for pages opened with needJs, lets the page's script open a
 * share popup whose shares earn an extra draw from the server. launch or launchWithJs packs the
 * URL, title and flag into intent extras, and onCreate reads them before building the views,
 * because setupWebView uses them to load the page and register the script bridge. A WeChat share
 * is counted from onResume through pendingWeChatShare and the static ApiConfig.shareFailed, while
 * a QQ share is counted by the ShareListener callback fed from onActivityResult. Both paths end in
 * requestExtraDraw, whose background reply returns through the handler to reload the page or show
 * a toast.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.tencent.tauth.Tencent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.share.QqShareHelper;
import app.share.ShareListener;
import app.share.SharePopup;
import app.share.WeChatShare;

/*
* 活动页。加载web content
*
* */
public class WebViewActivity extends Activity implements MessageCallback {
    private static final String LOG_TAG = WebViewActivity.class.getName();
    private WebView webView;
    private View backButton;
    private CommonLoadAnimView loadAnimView;
    private TextView titleView, rightButton;
    private String webUrl, pageTitle;
    private boolean needJs;
    private AlertDialog progressDialog;
    /**
     * Message codes for the handler: MSG_RELOAD after the server grants the draw, MSG_SHOW_ERROR
     * for any other outcome; both also dismiss progressDialog.
     */
    private final int MSG_RELOAD = 1;
    private final int MSG_SHOW_ERROR = 2;
    /**
     * Replies from the background request in requestExtraDraw are posted here and handled by
     * handleMessage, which touches the views and dialog.
     */
    private Handler handler = new MessageHandler(this);
    /**
     * Created lazily by initShareManager on the first QQ share and then reused; it stays null
     * until a QQ share action has been chosen, and onActivityResult passes it to the Tencent SDK.
     */
    private ShareListener shareManager = null;
    /**
     * Set when a WeChat share starts. onResume uses it with ApiConfig.shareFailed to request the
     * extra draw once when the user comes back.
     */
    private boolean pendingWeChatShare = false;
    /**
     * Extra keys written by launchWithJs and read by readIntentExtras; both sides must use the
     * same constants.
     */
    private static final String EXTRA_WEB_URL = "intent_web_url";
    private static final String EXTRA_TITLE = "intent_title";
    private static final String EXTRA_NEED_JS = "intent_need_js";
    /**
     * Used by the header back button: steps back in the page history when there is one, otherwise
     * closes the activity.
     */
    private void goBackOrFinish() {
        try {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for one extra draw after a share. It returns at once when the activity is
     * finished, and without network it only shows a toast. Otherwise it shows progressDialog and
     * runs the request off the main thread; each outcome posts one message, so handleMessage can
     * always dismiss that dialog.
     */
    private void requestExtraDraw() {
        if (NetUtil.isActivityFinished(this)) {
            return;
        }
        final Context ctx = getApplicationContext();
        if (NetUtil.isNetworkAvailable(ctx)) {
            Logger.log(LOG_TAG, "分享后请求增加抽奖次数");
            progressDialog = DialogUtils.showProgressDialog(this);
            ApiClient.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("plat", ApiConfig.PLATFORM_TAG);
                        map.put("act", "share");
                        // The timestamp is one of the signed fields, so it must be in the map
                        // before signParams runs.
                        map.put("_ts", String.valueOf(System.currentTimeMillis()));
                        map.put("spid", ApiConfig.getChannelId(ctx));
                        map.put("token", ApiConfig.getCurrentTermToken());
                        map.put("uid", ApiConfig.getCurrentTermId());
                        // The signature covers the fields added so far; _sign itself is added
                        // afterwards and is not part of what is signed.
                        String sign = NetUtil.signParams(map, ApiConfig.ENCRYPT_KEY, "#");
                        map.put("_sign", sign);
                        String url = ApiConfig.buildApiUrl(ApiConfig.PATH_POP_TURNTABLE_OPER);
                        String data = ApiClient.postForm(url, map);
                        Logger.log(LOG_TAG, "增加抽奖次数 data=" + data);
                        // An empty reply skips this block and falls through to the generic error
                        // message below, as does any exception from the request or from JSON
                        // parsing.
                        if (!TextUtils.isEmpty(data)) {
                            JSONObject jSONObject = new JSONObject(data);
                            String code = JsonUtils.getString("code", jSONObject);
                            // Only the string code "200" counts as success; a reply with code
                            // "500" and a msg text, for example, sends MSG_SHOW_ERROR carrying
                            // that msg text.
                            if ("200".equals(code)) {
                                handler.sendEmptyMessage(MSG_RELOAD);
                            } else {
                                Message m = handler.obtainMessage();
                                m.what = MSG_SHOW_ERROR;
                                m.obj = JsonUtils.getString("msg", jSONObject);
                                handler.sendMessage(m);
                            }

                            // Returning here keeps the generic error at the end from being sent as
                            // a second message.
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(MSG_SHOW_ERROR);
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    /*
    * 打开分享弹出菜单
    * */
    private void showShareDialog(final String appTitle, final String appDesc,
                                 final String url, String imgUrl) {
        // Builds the popup with four actions that capture the page's title, description, URL and
        // image. The WeChat actions mark a pending share for onResume; the QQ actions clear that
        // mark and rely on the ShareListener callback instead.
        try {
            SharePopup sharePopup = new SharePopup(this, null);
            SharePopup.ShareActions l = new SharePopup.ShareActions() {
                @Override
                public void onWeixinFriend() {
                    try {
                        Logger.log(LOG_TAG, "share_weixin_friend url=" + url);
                        // Marks a WeChat share in progress. shareFailed is cleared so the next
                        // onResume counts the share.
                        pendingWeChatShare = true;
                        ApiConfig.shareFailed = false;
                        WeChatShare wxShare = new WeChatShare(getApplicationContext());
                        // The two WeChat actions differ only in this int argument: 1 here, 0 in
                        // onWeixinQuan. The launcher icon is the thumbnail; imgUrl is passed only
                        // by the QQ actions.
                        wxShare.shareWebpageWithRecycle(url, wxShare.decodeResource(getApplicationContext(), R.drawable.ic_launcher),
                                1, appDesc, appTitle, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onQqQuan() {
                    try {
                        Logger.log(LOG_TAG, "share_qqquan url=" + url);
                        // The listener must exist before QqShareHelper is built, since the helper
                        // is given it to report the share result.
                        initShareManager();
                        pendingWeChatShare = false;
                        QqShareHelper qqShare = new QqShareHelper(
                                getApplicationContext(), shareManager);
                        // The two QQ actions differ only in the last argument: 1 here, 0 in
                        // onQqFriend.
                        qqShare.shareToQq(WebViewActivity.this, appTitle, appDesc, url, imgUrl,
                                WebViewActivity.this.getString(R.string.app_name),
                                1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onQqFriend() {
                    try {
                        Logger.log(LOG_TAG, "share_qqfriend url=" + url);
                        initShareManager();
                        pendingWeChatShare = false;
                        QqShareHelper qqShare = new QqShareHelper(
                                getApplicationContext(), shareManager);
                        qqShare.shareToQq(WebViewActivity.this, appTitle, appDesc, url, imgUrl,
                                WebViewActivity.this.getString(R.string.app_name),
                                0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onWeixinQuan() {
                    try {
                        Logger.log(LOG_TAG, "share_weixin_quan url=" + url);
                        pendingWeChatShare = true;
                        ApiConfig.shareFailed = false;
                        WeChatShare wxShare = new WeChatShare(getApplicationContext());
                        wxShare.shareWebpageWithRecycle(url, wxShare.decodeResource(getApplicationContext(), R.drawable.ic_launcher),
                                0, appDesc, appTitle, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            sharePopup.setShareActions(l);
            sharePopup.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*
    * 读取activity intent参数
    * */
    private void readIntentExtras() {
        // A missing title leaves pageTitle as it was, null on first creation, and a missing flag
        // reads as false; this must run before initViews.
        try {
            Intent intent = this.getIntent();
            webUrl = intent.getStringExtra(EXTRA_WEB_URL);
            if (intent.hasExtra(EXTRA_TITLE)) {
                pageTitle = intent.getStringExtra(EXTRA_TITLE);
            }
            this.needJs = intent.getBooleanExtra(EXTRA_NEED_JS, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    * 构造分享对象, 以便接收分享回调
    * */
    private void initShareManager() {
        // Only one listener is created per activity, so repeated QQ shares reuse it and
        // onActivityResult always hands the result to the same instance.
        if (shareManager == null) {
            shareManager = new ShareListener(this.getApplicationContext(), new ShareListener.ShareCallback() {
                @Override
                public void onShared() {
                    //分享成功后，请求handler加抽奖次数
                    requestExtraDraw();
                }
            });
        }
    }

    /*
    * 绑定视图，并设置事件监听
    * */
    private void initViews() {
        // Binds the header and web views, then calls setupWebView, which needs webView bound and
        // the extras already read. An empty or absent title falls back to R.string.detail; the
        // right header button is hidden with INVISIBLE, so it still takes up its space.
        try {
            backButton = findViewById(R.id.head_back);
            titleView = (TextView) findViewById(R.id.head_title);
            rightButton = (TextView) findViewById(R.id.head_button);
            webView = (WebView) findViewById(R.id.webview);
            loadAnimView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
            loadAnimView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            setupWebView();
            if (TextUtils.isEmpty(pageTitle)) {
                titleView.setText(R.string.detail);
            } else {
                titleView.setText(pageTitle);
            }
            rightButton.setVisibility(View.INVISIBLE);

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBackOrFinish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupWebView() {
        // Configures the WebView and starts loading webUrl; the loading animation started here is
        // stopped by WebPageClient when the page finishes or fails.
        try {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // The shareJava bridge is exposed to page script only when the activity was launched
            // with needJs true; other pages have no share entry point.
            if (needJs) {
                webView.addJavascriptInterface(new ShareJavaObject(getApplicationContext()), "shareJava");
            }
            webSettings.setBuiltInZoomControls(false);
            webSettings.setUseWideViewPort(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            // 开启DOM storage API 功能
            webSettings.setDomStorageEnabled(true);
            webSettings.setSupportMultipleWindows(true);
            webView.setWebViewClient(new WebPageClient());
            showLoading();
            Logger.log(LOG_TAG, "load web url=" + webUrl);
            webView.loadUrl(webUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /*
    * It will load using the given URL.
    * */
    public static void launch(Activity curActivity, String webUrl, String pageTitle) {
        // Same as launchWithJs with needJs false, so the page gets no shareJava bridge.
        launchWithJs(curActivity, webUrl, pageTitle, false);
    }

    /*
    * It will load using the given url.
    * */
    public static void launchWithJs(Activity curActivity, String webUrl, String pageTitle, boolean needJs) {
        // An empty or null title is not added, so for example launch(a, url, "") shows the
        // R.string.detail title.
        try {
            Intent intent = new Intent(curActivity, WebViewActivity.class);
            intent.putExtra(WebViewActivity.EXTRA_WEB_URL, webUrl);
            if (!TextUtils.isEmpty(pageTitle)) {
                intent.putExtra(WebViewActivity.EXTRA_TITLE, pageTitle);
            }
            intent.putExtra(WebViewActivity.EXTRA_NEED_JS, needJs);
            curActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLoading() {
        if (loadAnimView != null) {
            loadAnimView.showLoading();
        }
    }

    private void hideLoading() {
        if (loadAnimView != null) {
            loadAnimView.stopLoading();
        }
    }

    // 是否可以在WebView中返回上一层
    private boolean goBackInWebView() {
        // Used by onBackPressed: returns true after stepping back in the page history, false when
        // there is no history so the caller closes the activity.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /*
    * 消息处理
    * */
    @Override
    public void handleMessage(Message msg) {
        // Messages arriving after the activity has finished are ignored, so a late server reply
        // neither reloads nor toasts on a closed screen.
        try {
            if (NetUtil.isActivityFinished(this)) {
                Logger.log(LOG_TAG, "Activity finished");
                return;
            }
            switch (msg.what) {
                case MSG_RELOAD:
                    DialogUtils.dismissDialog(progressDialog);
                    if (webView != null) {
                        webView.reload();
                    }
                    break;
                case MSG_SHOW_ERROR:
                    DialogUtils.dismissDialog(progressDialog);
                    Toast toast;
                    // A server msg string is shown as is; a null obj, as sent from the generic
                    // failure path, shows R.string.request_fail instead.
                    if (msg.obj != null && msg.obj instanceof String) {
                        toast = Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(getApplicationContext(), R.string.request_fail, Toast.LENGTH_SHORT);
                    }
                    toast.show();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with this request code go to the Tencent SDK, which delivers the QQ share
        // result to shareManager and so may reach requestExtraDraw through onShared.
        if (requestCode == 10103) {
            // 将QQ分享结果交给分享回调
            Tencent.onActivityResultData(requestCode, resultCode, data, shareManager);
        }
    }

    /*
    *
    * 监听back button
    * */
    @Override
    public void onBackPressed() {
        // Back first walks the page history; the activity closes only when no history is left.
        if (!goBackInWebView()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        // The extras must be read before initViews, because setupWebView loads webUrl and checks
        // needJs.
        readIntentExtras();
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.log(LOG_TAG, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.log(LOG_TAG, "onResume");
        // A pending WeChat share is counted on the first resume while shareFailed is still false.
        // Both flags are reset so later resumes do not request again.
        if (pendingWeChatShare) {
            if (!ApiConfig.shareFailed) {
                ApiConfig.shareFailed = true;
                pendingWeChatShare = false;
                //增加分享抽奖次数
                requestExtraDraw();
            }
        }
    }

    /**
     * Hides the loading animation on both page finish and load error, so it stops whichever way
     * the load ends; returning false from shouldOverrideUrlLoading lets the WebView load each link
     * inside this same view.
     */
    private class WebPageClient extends WebViewClient {
        public WebPageClient() {
            super();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideLoading();
            Logger.log(LOG_TAG, "onPageFinished");
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            hideLoading();
            Logger.log(LOG_TAG, "onReceivedError");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.log(LOG_TAG, "shouldOverrideUrlLoading");
            return false;
        }
    }

    /**
     * Bridge object exposed to page script as shareJava; only methods marked with
     * JavascriptInterface, here share, can be called from the page.
     */
    public class ShareJavaObject {
        private final String logTag = ShareJavaObject.class.getSimpleName();
        private Context context;

        public ShareJavaObject(Context ctx) {
            this.context = ctx;
        }

        @JavascriptInterface
        public void share(String appTitle, String appDesc, String url, String thumbnailUrl) {
            // Called on the web view's bridge thread; the popup must be built on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showShareDialog(appTitle, appDesc, url, thumbnailUrl);
                }
            });
        }

    }

}
