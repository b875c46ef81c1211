/*
 * Shows a web page in a WebView, with the URL passed in through the launching Intent, under a
 * button bar that loads that page, copies AppConfig.getServiceQq() to the clipboard and closes.
 * The page is not loaded in onCreate; it loads only when the copy button is clicked.
 * ChatWebViewClient lets http and https requests load normally and hands any other URL to the
 * system as an ACTION_VIEW intent. The activity then finishes about 500 ms later through message 1
 * on the handler. onCreate sets webUrl before initViews so that initWebView and the copy button
 * can see it.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.network.AppConfig;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.umeng.analytics.MobclickAgent;

public class QQTempChatActivity extends BaseSwipeBackActivity {

    private static final String TAG = QQTempChatActivity.class.getName();

    /**
     * Intent extra key that links startWebChat, which writes it, with readUrlFromIntent, which
     * reads it.
     */
    private static final String EXTRA_WEB_URL = "intent_web_url";

    private WebView webView;
    private TextView copyButton;
    private View closeButton;
    private Handler handler;

    private String webUrl;
    /**
     * Portrait lock applied in onCreate on every SDK level except Build.VERSION_CODES.O.
     */
    private final int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    private long startTime = 0;

    private void initHandler() {
        // The no-argument Handler binds to the looper of the thread that builds it, the main
        // thread via onCreate. Messages sent from the WebView's request thread therefore run
        // finish() on the UI thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // A delayed message can arrive after the user has already closed the screen,
                    // so it is dropped in that case.
                    if (NetUtil.isActivityFinished(QQTempChatActivity.this)) {
                        // activity被finish,就不再处理此handler udpate
                        return;
                    }
                    switch (msg.what) {
                        // Code 1 is sent only by ChatWebViewClient after it hands a URL to another
                        // app.
                        case 1:
                            finish();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private void readUrlFromIntent() {
        try {
            Intent intent = getIntent();
            // getStringExtra returns null when the extra is absent, and webUrl then stays null.
            webUrl = intent.getStringExtra(EXTRA_WEB_URL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        startTime = System.currentTimeMillis();
    }

    private void initViews() {
        try {
            webView = (WebView) findViewById(R.id.webview);
            copyButton = (TextView) findViewById(R.id.button1);
            closeButton = findViewById(R.id.button2);

            // contact_qq3 is a format string, and the service number fills its placeholder to form
            // the button label.
            copyButton.setText(String.format(getString(R.string.contact_qq3), AppConfig.getServiceQq()));

            initWebView();

            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView != null) {
                        // Each click reloads webUrl and copies the number again, then confirms
                        // with the contact_qq5 toast.
                        webView.loadUrl(webUrl);
                        ClipboardManager clipboard = (ClipboardManager)
                                getSystemService(Context.CLIPBOARD_SERVICE);
                        //创建剪辑数据
                        ClipData clip = ClipData.newPlainText(null, AppConfig.getServiceQq());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getApplicationContext(), R.string.contact_qq5, Toast.LENGTH_LONG).show();
                    }
                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initWebView() {
        try {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setUseWideViewPort(true);
            //设置js能打开新窗口
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            //设置DOM Storage的开启状态
            webSettings.setDomStorageEnabled(true);
            webSettings.setSupportMultipleWindows(true);

            // Every request the page makes goes through this client, which is where external URLs
            // are detected.
            webView.setWebViewClient(new ChatWebViewClient());

            Logger.e(TAG, "notice web url=" + webUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for callers: it packs the URL under EXTRA_WEB_URL. Any failure to start is
     * printed and otherwise ignored.
     */
    public static void startWebChat(Activity activity, String contactWebUrl) {
        try {
            Intent intent = new Intent(activity, QQTempChatActivity.class);
            intent.putExtra(EXTRA_WEB_URL, contactWebUrl);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            // Requested before super.onCreate, so the orientation is set before the base class
            // initialises the window.
            setRequestedOrientation(orientation);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qq_temp_chat);

        initHandler();
        readUrlFromIntent();
        initViews();
    }

    /**
     * The first three overrides only delegate to WebViewClient, so routing happens only in
     * shouldInterceptRequest.
     */
    private class ChatWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Logger.e(TAG, "qq url=" + url);
            try {
                // 判断网页是否跳转到外部app
                if (url.startsWith("http") || url.startsWith("https")) {
                    return super.shouldInterceptRequest(view, url);
                } else {
                    // Uri.parse keeps the whole URL, so the receiving app gets the scheme and path
                    // unchanged.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    // finish qq chat web page
                    if (handler != null) {
                        // Message 1 finishes this activity 500 ms after the external app is
                        // launched.
                        handler.sendEmptyMessageDelayed(1, 500);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after a handoff or an exception, so the WebView still falls back to its
            // default handling for that URL.
            return super.shouldInterceptRequest(view, url);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // MobclickAgent pause and resume calls are paired per activity for session tracking.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
