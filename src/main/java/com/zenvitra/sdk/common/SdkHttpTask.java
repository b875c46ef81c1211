package com.zenvitra.sdk.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 异步 HTTP 请求：在后台线程执行 GET/POST，结果在主线程回调 SdkHttpListener。
 * 取消后不再回调 onResponse，而是回调一次 onCancelled。
 */
public class SdkHttpTask {
	private static final String TAG = "SdkHttpTask";
	private static final int TIMEOUT = 15000;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	private volatile boolean mCancelled;
	private volatile boolean mFinished;
	private SdkHttpListener mListener;
	private Thread mThread;
	private HttpURLConnection mConn;

	/** retry：失败后再尝试的次数 */
	public void doGet(SdkHttpListener listener, final String url, final int retry) {
		start(listener, url, null, null, retry);
	}

	public void doPost(SdkHttpListener listener, String url, Map<String, String> params, String charset) {
		start(listener, url, params, charset, 0);
	}

	public synchronized boolean cancel(boolean mayInterrupt) {
		if (mCancelled || mFinished) {
			return false;
		}
		mCancelled = true;
		if (mayInterrupt && mThread != null) {
			mThread.interrupt();
			if (mConn != null) {
				mConn.disconnect();
			}
		}
		final SdkHttpListener listener = mListener;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onCancelled();
			}
		});
		return true;
	}

	private void start(SdkHttpListener listener, final String url, final Map<String, String> params,
			final String charset, final int retry) {
		mListener = listener;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String res = null;
				for (int i = 0; i <= retry && res == null && !mCancelled; i++) {
					res = request(url, params, charset);
				}
				final String result = res;
				synchronized (SdkHttpTask.this) {
					if (mCancelled) {
						return;
					}
					mFinished = true;
				}
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						mListener.onResponse(result);
					}
				});
			}
		}, TAG);
		mThread.start();
	}

	private String request(String url, Map<String, String> params, String charset) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			mConn = conn;
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (params != null) {
				StringBuilder body = new StringBuilder();
				for (Map.Entry<String, String> e : params.entrySet()) {
					if (body.length() > 0) {
						body.append('&');
					}
					body.append(URLEncoder.encode(e.getKey(), charset)).append('=')
							.append(URLEncoder.encode(e.getValue(), charset));
				}
				byte[] data = body.toString().getBytes(charset);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "http " + conn.getResponseCode() + " " + url);
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			in.close();
			return bos.toString(charset != null ? charset : "UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "request failed " + url + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
