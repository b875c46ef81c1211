/*
 * Shows a help web page in a WebView, with a header back button that follows the page's history.
 * onCreateView inflates the layout, and initViews wires the views and starts the first load
 * through initWebView. HelpWebViewClient then stops the loading animation and updates the back
 * button when a page finishes, or shows the fail view when an error arrives before any page has
 * finished. The retry button reloads the page, and the public methods let the host step back
 * through the history.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.view.CommonLoadAnimView;

public class UserHelpFragment extends Fragment {

	private static final String TAG = UserHelpFragment.class.getSimpleName();

	/**Activity上下文*/
	private Activity activity;
	/**布局视图实例*/
	private View rootView;
	/**公用头部 - 返回按钮*/
	private LinearLayout headBackView;
	/**公用头部 - 标题*/
	private TextView titleView;
	/**帮助页面网页视图*/
	private WebView webView;
	/**视图数据加载动画*/
	private CommonLoadAnimView loadAnimView;
	
	/**
	 * Reset on every loadHelpUrl and set when any page finishes; an error that comes after that
	 * leaves the shown page in place.
	 */
	private boolean pageLoaded = false;

	/**
	 * WebViewClient
	 */
	private class HelpWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true after loadUrl keeps every clicked link inside this WebView instead of
			// handing it to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			pageLoaded = true;
			hideLoading();
			updateBackButton();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if(!pageLoaded){
				showErrorView();
			}
		}
	}
	
	/**
	 * 初始化视图数据
	 */
	private void initViews(){
		try {
			headBackView = (LinearLayout) rootView.findViewById(R.id.head_back);
			titleView = (TextView) rootView.findViewById(R.id.fragment_head_title);
			webView = (WebView) rootView.findViewById(R.id.webview);

			loadAnimView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
			loadAnimView.setRetryListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					loadHelpUrl();
				}
			});
			// The loading view starts hidden; the loadHelpUrl call in initWebView shows it again
			// right away.
			loadAnimView.setVisibility(View.INVISIBLE);

			titleView.setText(R.string.main_menu3_help);
			//初始化WebView
			initWebView();

			// The back button starts hidden until the first page finishes. After that,
			// updateBackButton shows it when there is history and sets it to GONE when there is
			// none.
			headBackView.setVisibility(View.INVISIBLE);
			headBackView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					navigateBack();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initWebView(){
		try {
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setBuiltInZoomControls(false);
			webSettings.setUseWideViewPort(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setDomStorageEnabled(true); // 启用DOM存储
			webSettings.setSupportMultipleWindows(false);	//多窗口
			webView.setWebViewClient(new HelpWebViewClient());
			//加载常见问题网页
			loadHelpUrl();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadHelpUrl(){
		try {
			showLoading();
			pageLoaded = false;
			// The time parameter makes each request URL unique, so every load and retry asks for a
			// fresh page.
			String url = ApiConfig.HELP_URL+"?time="+System.currentTimeMillis();
			Logger.e(TAG, "help url="+url);
			webView.loadUrl(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据页面是否可以返回更新顶部返回按钮的视图效果
	 */
	private void updateBackButton(){
		try {
			if(webView.canGoBack()){
				headBackView.setVisibility(View.VISIBLE);
			}else{
				headBackView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showErrorView(){
		if(loadAnimView != null){
			loadAnimView.showFailView();
		}
	}
	
	private void showLoading(){
		if(loadAnimView != null){
			loadAnimView.showLoading();
		}
	}
	
	private void hideLoading(){
		if(loadAnimView != null){
			loadAnimView.stopLoading();
		}
	}
	
	/**
	 * webview返回上一页
	 */
	public void navigateBack(){
		try {
			// With no WebView history, the header back button finishes the host activity instead.
			if(webView != null && webView.canGoBack()){
				webView.goBack();
			}else{
				activity.finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_question_layout, container, false);
		initViews();
		return rootView;
	}
	
	public boolean canGoBackInWebView(){
		return webView != null && webView.canGoBack();
	}

	/**
	 * Unlike navigateBack, this does nothing when there is no history instead of finishing the
	 * activity; canGoBackInWebView makes the same check beforehand.
	 */
	public void goBackInWebView(){
		if(webView != null && webView.canGoBack()){
			webView.goBack();
		}
	}
}
