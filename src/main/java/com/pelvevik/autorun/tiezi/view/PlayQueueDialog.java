/*
 * Shows a modal queue dialog while a background thread asks the server for a play access token
 * every five seconds, then tells a listener to play, close or download. `showWindow` stores the
 * queue position, media id and type and posts message 1. The handler then builds or reshows the
 * dialog and starts polling. The polling thread posts each result back to the handler: success
 * stores the token and score data and calls `onPlay`, a queue code updates the position text,
 * another code calls `onClose`, and other codes toast the server message. `dismissDialog` raises
 * `stopRequested` so the loop ends. Each button reports an offline event on its own thread before
 * dismissing. The constructor registers the object as the static instance until `release` clears
 * it.
 */
package com.pelvevik.autorun.tiezi.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.tiezi.TieZiCodes;
import com.pelvevik.autorun.tiezi.config.ConstValue2;
import com.pelvevik.autorun.tiezi.model.PostState;
import com.pelvevik.autorun.tiezi.model.ScoreInfo;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;

import device.hardware.info.HardwareInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlayQueueDialog implements View.OnClickListener {
	private static final String TAG = PlayQueueDialog.class.getName();
	
	/**
	 * Created by the no-argument Handler constructor, so it runs on the looper of the thread that
	 * built this object; the polling thread's messages reach the dialog views through it.
	 */
	private Handler handler;
	private PlayQueueListener listener;
	private static final int MSG_PLAY_SUCCESS = 62;
	private static final int MSG_SHOW_ERROR = 63;
	private static final int MSG_UPDATE_QUEUE = 64;
	private static final int MSG_QUEUE_FINISHED = 65;
	
	private Context context;
	/**
	 * Volatile because the running loop compares itself to this field; assigning a new thread
	 * makes an older one leave its loop on its next check.
	 */
	private volatile Thread accessTokenThread = null;
	private String mediaId;
	/**
	 * Starts true so the first start request creates a thread; it is cleared when a thread starts
	 * and set again by `stopThread` and `release`.
	 */
	private volatile boolean stopRequested = true;
	/**
	 * Position shown when the dialog opens; later positions from the server go straight to the
	 * view and leave this field unchanged.
	 */
	private long queueNum = 0;
	/**
	 * Only "video" and "post" store the token; any other value skips storing it but a 200 reply
	 * still reports success.
	 */
	private String type = "video";

	private AlertDialog alertDialog;
	private TextView tipsView;
	private LinearLayout downloadLayout, buyLayout, backLayout;
	
	/**
	 * Holds the most recently constructed dialog; `release` clears it.
	 */
	private static PlayQueueDialog instance = null;
	
	public static PlayQueueDialog getInstance() {
		return instance;
	}

	public PlayQueueDialog(Context ctx, PlayQueueListener listener) {
		super();
		this.context = ctx;
		this.listener = listener;
		initHandler();
		instance = this;
	}

	private void initHandler() {
		try {
			handler = new Handler() {
				public void handleMessage(final Message msg) {
					try {
						switch (msg.what) {
						// Posted by `showWindow`.
						case 1:
							showDialog();
							break;
						case MSG_PLAY_SUCCESS:
							listener.onPlay();
							dismissDialog();
							break;
						case MSG_SHOW_ERROR:
							Object ret = msg.obj;
							// A null or empty server message falls back to the generic string
							// resource.
							if (ret == null) {
								Toast.makeText(context, R.string.queue_txt8, Toast.LENGTH_SHORT).show();
							} else {
								String errMinfo = (String) ret;
								if (TextUtils.isEmpty(errMinfo)) {
									Toast.makeText(context, R.string.queue_txt8, Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(context, errMinfo, Toast.LENGTH_SHORT).show();
								}
							}
							break;
						case MSG_UPDATE_QUEUE:
							int miNum = msg.arg1;
							Logger.error(TAG, "Get_Access_Token_QUEUE queuenum: " + miNum);
							updateQueueNum(miNum);
							break;
						// The server message in `msg.obj` is not shown here; the listener closes
						// and the dialog is dismissed.
						case MSG_QUEUE_FINISHED:
							listener.onClose();
							dismissDialog();
							break;
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void clearReferences() {
		if (context != null) {
			context = null;
		}
		if (alertDialog != null) {
			alertDialog = null;
		}
		if (listener != null) {
			listener = null;
		}
	}

	private void startGetAccessTokenThread(){
		try {
			Logger.error(TAG, "startGetAccessTokenThread");
			// A thread is made when none exists or the last one was asked to stop; while one runs,
			// a second call only logs. Example: `showDialog` after `dismissDialog` sees
			// `stopRequested` true, starts a fresh thread, and the old thread exits because the
			// field no longer points to it.
			if(accessTokenThread==null || stopRequested){
				stopRequested = false;
				accessTokenThread = new Thread(new Runnable() {
					@Override
					public void run() {
						// The first request goes out after a one second delay.
						try {
							Thread.sleep(1000);
						} catch (Exception e2) {
							e2.printStackTrace();
						}
						// errors are only printed; the loop ends when stopRequested is set or a
						// newer polling thread has replaced this one
						while (!stopRequested && accessTokenThread == Thread.currentThread()) {
							try {
								Logger.error(TAG, "startGetAccessTokenThread running");
								try {
									// Blocking network call; a null reply skips parsing and falls
									// through to the five-second sleep.
									String str = ApiClient.getAccessToken(mediaId, "play", context);
									Logger.info(TAG, "playQueue getAccess_Token dataStr received: " + (str != null));
									if (str != null) {
										JSONObject jsonObject = new JSONObject(str);
										String code = JsonUtils.getString("code", jsonObject);
										if ("200".equals(code)) {
											JSONObject ret = new JSONObject(
													JsonUtils.getString("ret", jsonObject));
											if (type.equals("video")) {
												PostState.currentUrl = JsonUtils.getString(
														"access_token", ret);
												String log = "UserInfo.video_access_token updated";
												Logger.info("", log);
											} else if (type.equals("post")) {
												PostState.currentUrl = JsonUtils.getString(
														"access_token", ret);
												String log = "UserInfo.video_access_token updated";
												Logger.info("", log);
											}
											// The `att` block is parsed only when it is non-empty
											// and not "[]"; a missing `extime` becomes 0, and the
											// score is stored both as text and as an int.
											String attstr = JsonUtils.getString("att", jsonObject);
											if (!TextUtils.isEmpty(attstr)) {
												if (attstr.compareTo("[]") != 0) {
													JSONObject attobj = new JSONObject(attstr);
													String zanval = JsonUtils.getString("zanval", attobj);
													String exp = JsonUtils.getString("exp", attobj);
													String score = JsonUtils.getString("score", attobj);
													String level = JsonUtils.getString("level", attobj);
													String ltitle = JsonUtils.getString("ltitle", attobj);
													long extime = JsonUtils.getLong("extime", attobj, 0L);
													ScoreInfo.setScoreInfo(zanval, score, exp, level,
															ltitle, extime);
													ApiConfig.setCurrentTermScore(JsonUtils.getInt("score", attobj));
												}
											}
											// Returning ends this thread without touching
											// `stopRequested`; the success handler's
											// `dismissDialog` then sets it.
											handler.sendEmptyMessage(MSG_PLAY_SUCCESS);
											return;
										}
										String errmsg = JsonUtils.getString("msg", jsonObject);
										String log = "getAccess_Token errmsg: " + errmsg
												+ "code: " + code;
										Logger.info(TAG, log);

										if (code.equals(TieZiCodes.code3047)) {
											JSONObject ret = new JSONObject(
													JsonUtils.getString("ret", jsonObject));
											// Queue position comes from `sort_pos`, defaulting to
											// 0; polling continues after the update is posted.
											int miNum = JsonUtils.getInt("sort_pos", ret, 0);
											Logger.info(TAG, "3047排队操作1 queuenum第: " + miNum);

											Message msg = new Message();
											msg.what = MSG_UPDATE_QUEUE;
											msg.arg1 = miNum;

											handler.sendMessage(msg);
											Logger.info(TAG, "3047排队操作2 queuenum第: " + miNum);

										} else if (code.equals(TieZiCodes.code3048)) {
											Message msg = new Message();
											msg.what = MSG_QUEUE_FINISHED;
											msg.obj = errmsg;
											handler.sendMessage(msg);
											// This code ends polling and closes through the
											// listener.
											return;
										} else {
											Message msg = new Message();
											msg.what = MSG_SHOW_ERROR;
											msg.obj = errmsg;
											// Any other code toasts the message and keeps polling.
											handler.sendMessage(msg);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								// With the one-second start delay, requests go out at roughly 1 s,
								// 6 s, 11 s and so on, plus each request's own time; an interrupt
								// is printed and the loop condition is checked again.
								Thread.sleep(5000);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
						Logger.error(TAG, "getAccessTokenThread end");
						return;
					}
				});
				accessTokenThread.start();
			}else{
				Logger.error(TAG, "startGetAccessTokenThread running already");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The flag is read only at the top of each loop pass, so a request already in flight still
	 * completes and may still post its message.
	 */
	private void stopThread(){
		stopRequested = true;
	}
	/**
	 * 更新排队队列中前面的视频数量
	 */
	private void updateQueueNum(long num) {
		try {
			Spanned text = Html.fromHtml("<font color=\""
					+ "#626262" + "\">"
					+ context.getString(R.string.queue_txt3)
					+ "</font>"
					+ "<font color=\"" + "#ff4a19" + "\">"
					+ " " + num + " " + "</font>");
			tipsView.setText(text);
			Logger.error(TAG, "updataQueuenum num: "+num);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean isShowing(){
		if(alertDialog != null && alertDialog.isShowing()){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * `dismissDialog` nulls `alertDialog`, so each show after a dismiss rebuilds the window and
	 * rebinds `tipsView`. The else branch only runs when the dialog is shown again without being
	 * dismissed. The window is shown first; its content view and attributes are set afterwards,
	 * and the views are looked up from it.
	 */
	protected void showDialog() {
		if (alertDialog == null) {
			Logger.error(TAG, "dialog 为空，初始化");
			alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
			Window window = alertDialog.getWindow();
			window.setContentView(R.layout.dialog_playqueue);

			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
			// Replaces all window flags with dim-behind alone, at 70% dim.
			lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			lp.dimAmount = 0.7f;
			window.setAttributes(lp);

			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					int repeatCount = event.getRepeatCount();
					// The first back press is consumed; together with outside touches being off,
					// the dialog closes only through its buttons or handler messages.
					if (keyCode == KeyEvent.KEYCODE_BACK && repeatCount == 0) {
						Logger.info(TAG, "屏蔽返回键");
						return true;
					}
					return false;
				}
			});
			
			tipsView = (TextView) window.findViewById(R.id.queue_tips2);
			downloadLayout = (LinearLayout) window.findViewById(R.id.lay_queue_download);
			buyLayout = (LinearLayout) window.findViewById(R.id.lay_queue_buy);
			backLayout = (LinearLayout) window.findViewById(R.id.lay_queue_back);
			
			downloadLayout.setOnClickListener(this);
			buyLayout.setOnClickListener(this);
			backLayout.setOnClickListener(this);
		} else {
			alertDialog.show();
			Logger.error(TAG, "dialog 不为空，显示");
		}
		// Shows the stored position before polling begins, so the text is correct even before the
		// first server reply.
		Spanned text = Html.fromHtml("<font color=\""
				+ "#626262" + "\">"
				+ context.getString(R.string.queue_txt3) + "</font>"
				+ "<font color=\"" + "#ff4a19" + "\">" + " " + queueNum + " "
				+ "</font>");
		tipsView.setText(text);
		startGetAccessTokenThread();

	}

	/**
	 * Stops polling and drops the dialog so the next show builds a new one.
	 */
	public void dismissDialog() {
		stopThread();
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	@Override
	public void onClick(View v) {
		try {
			// All three buttons report offline and dismiss; only download calls the listener, and
			// neither buy nor back calls `onClose`.
			switch (v.getId()) {
			case R.id.lay_queue_download:
				listener.onDownload();
				reportOutAlive(context);
				dismissDialog();
				break;
			case R.id.lay_queue_buy:
				Logger.error(TAG, "跳转到MyVipActivity");
				reportOutAlive(context);
				dismissDialog();
				break;
			case R.id.lay_queue_back:
				reportOutAlive(context);
				dismissDialog();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 【排队播放】 退出 排队 汇报 outAlive
	 */
	public void reportOutAlive(final Context ctx) {
		new Thread() {
			@Override
			public void run() {
				try {
					String devid = HardwareInfo.imei;
					String mid = mediaId;
					String act = "offline";
					String spid = ApiConfig.getChannelId(ctx);
					String plat = ApiConfig.PLATFORM_TAG;
					String ts = "" + System.currentTimeMillis();

					Map<String, String> params = new HashMap<String, String>();
					params.put("devid", devid);
					params.put("mid", mid);
					params.put("act", act);
					params.put("token", ApiConfig.getCurrentTermToken());
					params.put("spid", spid);
					params.put("plat", plat);
					params.put("_ts", ts);
					
					String url = ConstValue2.watchAliveUrl;
					url = url + NetUtil.buildQuery(params, null);
					String sign = NetUtil.signParams(params,
							ConstValue2.signKey, "#");
					url = url + "&_sign=" + sign;

					// Logs the base URL only, without the signed query.
					Logger.info(TAG, "退出排队汇报outAlive url:" + ConstValue2.watchAliveUrl);

					String data = NetUtil.decodeResponse(NetUtil.httpGet(url));
					Logger.error(TAG, "退出排队汇报outAlive data=" + data);
					if (data != null) {
						JSONObject resObj = new JSONObject(data);
						String code = JsonUtils.getString("code", resObj);
						if ("200".equals(code)) {
							Logger.error(TAG, "退出排队汇报outAlive code=200");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}
	
	public void setListener(PlayQueueListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Stops polling and clears the static instance; an open dialog is left as it is.
	 */
	public void release(){
		stopRequested = true;
		instance = null;
	}

	/**
	 * Fields are set on the calling thread, then the dialog work runs on the handler's thread; if
	 * the handler could not be created nothing is shown.
	 */
	public void showWindow(long queueNum, String id, String type) {
		try {
			this.queueNum = queueNum;
			this.mediaId = id;
			this.type = type;
			Logger.error(TAG, "showWindow queuenum: "+this.queueNum+" id: "+mediaId+" type: "+type);
			if(handler != null){
				Logger.error(TAG, "showWindow");
				handler.sendEmptyMessage(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callbacks are invoked from the handler, on its thread.
	 */
	public interface PlayQueueListener {
		public void onDownload(); // 下载

		public void onClose(); // 关闭

		public void onPlay(); // 播放
	}
}
