/*
 * Shows the help page in a WebView under a header with a title and a back button, overlaid by a
 * loading view that becomes a retryable failure view. initViews wires the views and calls
 * initWebView, which installs HelpWebViewClient and starts the first load; the client hides the
 * loading view when a page finishes. Back presses, from the header or from the host through
 * handleBack, step back through web history and finish the activity once no history is left.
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
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.view.CommonLoadAnimView;

public class QuestionFragment extends Fragment {

	private static final String TAG = QuestionFragment.class.getName();

	private View mRootView;
	private Activity mActivity;
	private WebView webView;
	/**
	 * Set when any page finishes and reset on each loadHelpPage, so errors after a finish leave
	 * the page in place instead of showing the fail view.
	 */
	private boolean pageFinished = false;
	private CommonLoadAnimView loadView;
	private View backButton;
	private TextView titleView;
	
	private void initViews() {
		try{
			backButton = mRootView.findViewById(R.id.head_back);
			titleView = (TextView) mRootView.findViewById(R.id.head_title);
			webView = (WebView) mRootView.findViewById(R.id.webview);
			loadView = (CommonLoadAnimView) mRootView
					.findViewById(R.id.common_loadview);
			loadView.setRetryListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					loadHelpPage();
				}
			});
			loadView.setVisibility(View.INVISIBLE);
			titleView.setText(R.string.center_question);
			initWebView();
			// The back button is always shown; handleBack decides between web history and
			// finishing the activity.
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					handleBack();
				}
			});
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initWebView() {
		try{
			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setBuiltInZoomControls(false);
			settings.setUseWideViewPort(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			settings.setDomStorageEnabled(true);
			settings.setSupportMultipleWindows(false);
			webView.setWebViewClient(new HelpWebViewClient());
			loadHelpPage();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadHelpPage() {
		try{
			showLoading();
			pageFinished = false;
			// The time parameter makes each load's URL differ.
			String url = ApiConfig.HELP_URL + "?time=" + System.currentTimeMillis();
			Logger.e(TAG, "help url=" + url);
			webView.loadUrl(url);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateBackButton() {
		try{
			if (webView.canGoBack()) {
				backButton.setVisibility(View.VISIBLE);
			} else {
				backButton.setVisibility(View.GONE);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showLoadError() {
		if (loadView != null) {
			loadView.showFailView();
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

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_question_layout,
				container, false);
		initViews();
		return mRootView;
	}

	private class HelpWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			pageFinished = true;
			hideLoading();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (!pageFinished) {
				showLoadError();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link is loaded in this same WebView, and returning true tells WebView the
			// navigation was handled here.
			view.loadUrl(url);
			return true;
		}
	}

	/**
	 * Returns false before onCreateView has found the WebView.
	 */
	public boolean canGoBack() {
		if (webView != null) {
			return webView.canGoBack();
		}
		return false;
	}

	public void goBack() {
		if (webView.canGoBack()) {
			webView.goBack();
		}
	}

	/**
	 * Falls back to finishing the host activity when the WebView is missing or has no history.
	 */
	public void handleBack() {
		try{
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
			} else {
				mActivity.finish();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
