/*
 * Shows one shared popup with a text box for posting a comment on a post, or a reply to a user,
 * and sends it on a background thread. createInstance builds the window once. showEditWindow posts
 * message 1 to the handler, which opens the popup, raises the keyboard and prefills a reply prefix
 * when replyTarget is set. Tapping send runs the checks in onClick, then sendComment calls
 * postComment off the main thread and stores the parsed list in commentList. Each outcome returns
 * as a handler message that clears sending, shows a toast and, on success, calls the callback's
 * refresh. release drops the context, popup, callback and instance.
 */
package com.pelvevik.autorun.tiezi.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.LoginActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.tiezi.TieZiCodes;
import com.pelvevik.autorun.tiezi.config.ConstValue2;
import com.pelvevik.autorun.tiezi.config.LoginApi;
import com.pelvevik.autorun.tiezi.model.CommentInfo;
import com.pelvevik.autorun.tiezi.model.ReplyGroup;
import com.pelvevik.autorun.tiezi.model.ScoreInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single popup with a text box, used to post a comment on a post or a reply to one.
 * createInstance makes the one shared instance, and release clears it.
 */
public class CommentEditWindow implements View.OnClickListener {
	private static final String TAG = CommentEditWindow.class.getName();
	private PopupWindow popupWindow;
	private RelativeLayout rootLayout;
	private TextView sendButton;
	private EditText commentEdit;

	/**
	 * 刷新和更新位置
	 */
	private CommentCallback callback;

	private Context context;

	private Handler handler;
	/**
	 * Set by onClick just before a send starts, and cleared by every handler case and by the
	 * worker's finally block. While it is true, onClick will not start a second send.
	 */
	private boolean sending;

	private String postId = "";

	/**
	 * Holds the list parsed from the "ret" data of the last successful send. It is null when that
	 * list was empty or could not be parsed.
	 */
	private ReplyGroup commentList;
	/**
	 * Sent to the server as "pindex". For a plain comment, onClick resets it from
	 * callback.getPindex() and stops when that returns -1.
	 */
	private int pindex;
	private String content;
	/**
	 * Sent as reply_pid only when it is not null. A successful send clears it.
	 */
	private String replyPid = null;
	/**
	 * Passed to sendComment only to choose the parser: null reads the "list" key with
	 * parseCommentList, and anything else reads "reply_data" with parseReplyList.
	 */
	private CommentInfo pendingReply = null;

	/**
	 * The user being replied to. Its nickname builds the prefilled prefix, and its userId and
	 * nickname become reply_id and reply_nick.
	 */
	private CommentInfo replyTarget;
	private static final int MSG_SEND_OK = 10;
	private static final int MSG_NO_NETWORK = 11;
	private static final int MSG_ERROR_TEXT = 12;
	private static final int MSG_SEND_FAIL = 14;
	private static final int MSG_NOT_LOGIN = 15;

	/**
	 * Volatile so that the double-checked locking in createInstance never hands another thread a
	 * half-built window.
	 */
	private static volatile CommentEditWindow instance = null;

	private CommentEditWindow(Context context, CommentCallback callback) {
		this.context = context;
		this.callback = callback;
		this.sending = false;
		initPopup();
		initHandler();
	}

	/**
	 * Returns null until createInstance has run, and again after release.
	 */
	public static CommentEditWindow getInstance() {
		if (instance != null) {
			return instance;
		}
		return null;
	}

	/**
	 * Only the first call's context and callback are used. Later calls return the existing window
	 * and ignore both arguments, so use setCallback to change the callback without calling
	 * release.
	 */
	public static CommentEditWindow createInstance(Context context, CommentCallback callback) {
		if (instance == null) {
			synchronized (CommentEditWindow.class) {
				if (instance == null) {
					instance = new CommentEditWindow(context, callback);
				}
			}
		}
		return instance;
	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		try {
			// Built without an explicit Looper, so messages run on the thread that created the
			// window. The worker thread relies on this to touch views and show toasts.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						switch (msg.what) {

						// Message 1 comes only from showEditWindow. The text is cleared first,
						// then for a reply it is set to comment_txt1 + nickname + separator, with
						// the cursor at the end so typing follows the prefix.
						case 1:
							sending = false;
							popupWindow.showAtLocation(rootLayout, Gravity.BOTTOM, 50, 0);
							Logger.e(TAG, "showEditWindow");

							if (commentEdit != null) {
								commentEdit.requestFocus();
								final InputMethodManager imm = (InputMethodManager) commentEdit.getContext()
										.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
								commentEdit.setText("");
								replyHint = "";
								if (replyTarget != null) {
									replyHint = context.getString(R.string.comment_txt1) + replyTarget.nickname + separator;
									commentEdit.setText(replyHint);
									commentEdit.setSelection(commentEdit.getText().length());
								}
							}
							break;

						// Posted both for a null response and for any exception in the worker.
						// Network state is checked again here to choose between the no-network
						// toast and the general failure toast.
						case MSG_NO_NETWORK:
							sending = false;
							Toast toast = null;
							if (!NetUtil.isNetworkAvailable(context)) {
								toast = Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT);
							} else {
								toast = Toast.makeText(context, R.string.postmsg_tips14, Toast.LENGTH_SHORT);
							}

							toast.show();
							break;

						case MSG_ERROR_TEXT:
							sending = false;
							String msgStr = (String) msg.obj;
							toast = Toast.makeText(context, msgStr + "!", Toast.LENGTH_SHORT);
							toast.show();
							break;

						// Clears the reply state so the next opening starts as a plain comment. It
						// then stamps lastCommentTime, which onClick uses for its 60-second gap.
						case MSG_SEND_OK:
							sending = false;
							replyTarget = null;
							replyPid = null;
							callback.refresh();
							dismissWindow();
							ConstValue2.lastCommentTime = System.currentTimeMillis();
							toast = Toast.makeText(context, R.string.postmsg_tips13, Toast.LENGTH_SHORT);
							toast.show();
							break;

						case MSG_SEND_FAIL:
							sending = false;
							toast = Toast.makeText(context, R.string.send_fail, Toast.LENGTH_SHORT);
							toast.show();
							break;
						// Only clears the flag. The worker thread has already started the login
						// prompt through UserInfo.loginIfNeeded.
						case MSG_NOT_LOGIN:
							sending = false;
							Logger.e(TAG, "未登录");
							break;
						default:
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

	@SuppressLint("InflateParams")
	private void initPopup() {
		try {

			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rootLayout = (RelativeLayout) layoutInflater.inflate(R.layout.detail_edit_window, null);

			// The inflated root fills the popup, so a tap that reaches the root layout itself
			// closes the window.
			rootLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dismissWindow();
				}
			});

			bindViews();

			// init popup
			popupWindow = new PopupWindow(rootLayout);
			popupWindow.setFocusable(true);
			// 设置允许在外点击消失
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setOutsideTouchable(true);
			// 设置弹出窗体的宽和高
			popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// 设置 setSoftInputMode 否则不会顶起键盘
			popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void bindViews() {
		commentEdit = (EditText) rootLayout.findViewById(R.id.detail_comment_edit);
		sendButton = (TextView) rootLayout.findViewById(R.id.detail_comment_send);
		sendButton.setOnClickListener(this);
	}

	private int totalCount;
	private int hindex;
	private int lindex;

	/**
	 * Stores count, hindex and lindex in the shared fields before anything else. Items under
	 * "reply_data" are read only when count > 0 and neither index is -1; otherwise the result is
	 * an empty list. Returns null for null input or on any parse error. Example: count 0 gives an
	 * empty list, and sendComment then sets commentList to null.
	 */
	private List<CommentInfo> parseReplyList(String dataStr) {
		Logger.e(TAG, "praseReplyStringToList");
		if (dataStr != null) {
			try {
				List<CommentInfo> list = new ArrayList<CommentInfo>();
				JSONObject object = new JSONObject(dataStr);
				totalCount = JsonUtils.getInt("count", object);
				hindex = JsonUtils.getInt("hindex", object);
				lindex = JsonUtils.getInt("lindex", object);
				Logger.e(TAG, "praseStringToList totalCount:" + totalCount + " hindex: " + hindex + " lindex: " + lindex);
				if (totalCount > 0 && hindex != -1 && lindex != -1) {
					JSONArray array = new JSONArray(JsonUtils.getString("reply_data", object));
					for (int i = 0; i < array.length(); i++) {
						JSONObject temp = (JSONObject) array.opt(i);
						if (temp != null) {
							CommentInfo info = CommentInfo.fromJson(temp, true);
							list.add(info);
						}
					}
				}

				return list;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

		} else {
			return null;
		}
	}

	/**
	 * Same flow as parseReplyList, except items are read from "list" and CommentInfo.fromJson gets
	 * false.
	 */
	private List<CommentInfo> parseCommentList(String dataStr) {
		Logger.e(TAG, "praseStringToList");
		if (dataStr != null) {
			try {
				List<CommentInfo> list = new ArrayList<CommentInfo>();
				JSONObject object = new JSONObject(dataStr);
				totalCount = JsonUtils.getInt("count", object);
				hindex = JsonUtils.getInt("hindex", object);
				lindex = JsonUtils.getInt("lindex", object);
				Logger.e(TAG, "praseStringToList totalCount:" + totalCount + " hindex: " + hindex + " lindex: " + lindex);
				if (totalCount > 0 && hindex != -1 && lindex != -1) {
					JSONArray array = new JSONArray(JsonUtils.getString("list", object));
					for (int i = 0; i < array.length(); i++) {
						JSONObject temp = (JSONObject) array.opt(i);
						if (temp != null) {
							CommentInfo info = CommentInfo.fromJson(temp, false);
							list.add(info);
						}
					}
				}

				return list;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

		} else {
			return null;
		}
	}

	/**
	 * The thread reads postId, pindex, content, replyTarget and replyPid from the fields when it
	 * runs, not when this is called. Code "200" with an empty msg counts as success. A non-empty
	 * msg goes to MSG_ERROR_TEXT, and code3033 means not logged in. Any other code with an empty
	 * msg posts no message, and only the finally block clears sending.
	 */
	private void sendComment(CommentInfo reply, Context context) {
		new Thread() {
			@Override
			public void run() {
				try {
					String dataStr = CommentEditWindow.postComment(postId, pindex, content, replyTarget, replyPid, context);
					Logger.e(TAG, "sendPingLun dataStr " + dataStr);
					if (dataStr != null) {
						JSONObject obj = new JSONObject(dataStr);

						String code = JsonUtils.getString("code", obj);
						String msg = JsonUtils.getString("msg", obj);

						if ("200".equals(code)) {
							if (msg.compareTo("") == 0) {

								String retData = JsonUtils.getString("ret", obj);
								List<CommentInfo> list = null;
								if (reply == null) {
									list = parseCommentList(retData);
								} else {
									list = parseReplyList(retData);
								}

								if ((list != null) && (list.size() > 0)) {
									Logger.e(TAG, "网络获取自己评论数据list.size()： " + list.size());
									commentList = new ReplyGroup(list);
									commentList.count = totalCount;
									commentList.hIndex = hindex;
									commentList.lIndex = lindex;
								} else {
									commentList = null;
								}

								// Posted before "att" is read, so the handler may refresh the
								// caller before the score fields below are stored.
								handler.sendEmptyMessage(MSG_SEND_OK);
								String att = JsonUtils.getString("att", obj);
								Logger.e(TAG, "发布评论的的att: " + att);
								// "att" is skipped when empty or "[]". Otherwise its score, level
								// and expiry fields go to ScoreInfo, and the integer score goes to
								// ApiConfig.
								if (!TextUtils.isEmpty(att) && att.compareTo("[]") != 0) {
									JSONObject attobj = new JSONObject(att);
									String zanVal = JsonUtils.getString("zanval", attobj);
									String score = JsonUtils.getString("score", attobj);
									String exp = JsonUtils.getString("exp", attobj);
									String level = JsonUtils.getString("level", attobj);
									String lTitle = JsonUtils.getString("ltitle", attobj);
									long expires = JsonUtils.getLong("extime", attobj, 0L);
									ScoreInfo.setScoreInfo(zanVal, score, exp, level, lTitle, expires);
									ApiConfig.setCurrentTermScore(JsonUtils.getInt("score", attobj));
								}

							} else if (msg.compareTo("") != 0) {
								Message msgObj = new Message();
								msgObj.what = MSG_ERROR_TEXT;
								msgObj.obj = msg;
								handler.sendMessage(msgObj);
							}
						} else {
							if (code.equals(TieZiCodes.code3033)) {
								handler.sendEmptyMessage(MSG_NOT_LOGIN);
								if (CommentEditWindow.this.context instanceof Activity) {
									UserInfo.loginIfNeeded((Activity) CommentEditWindow.this.context, code, true);
								}
							} else if (msg.compareTo("") != 0) {
								Message msgObj = new Message();
								msgObj.what = MSG_ERROR_TEXT;
								msgObj.obj = msg;
								handler.sendMessage(msgObj);
							}
						}
					} else {
						handler.sendEmptyMessage(MSG_NO_NETWORK);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(MSG_NO_NETWORK);
				} finally {
					// Runs on every path, including those that post no handler message.
					sending = false;
				}
			}
		}.start();
	}

	/**
	 * Blocking and static, so it must not run on the main thread. First it triggers a login when
	 * the current term is not ready, ignoring any error. It then builds two maps with the same
	 * keys: map URL-encodes txt and reply_nick for the query string, and map2 keeps raw values for
	 * signParams. Both use one _ts value. Returns the decoded body, or null on any exception.
	 */
	public static String postComment(String postId, int pindex, String content, CommentInfo replyTarget, String replyPid, Context context) {
		try {
			if (!ApiConfig.isCurrentTermReady()) {
				new LoginApi().login(ApiConfig.getCurrentTermToken(), null);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {

			String _ts = String.valueOf(System.currentTimeMillis());
			String txt = URLEncoder.encode(content, "UTF-8");
			Logger.e(TAG, "sendPingLunMsg _ts :" + _ts + " mid: " + postId + " pindex: " + pindex + " content: " + content);

			Map<String, String> map = new HashMap<String, String>();
			map.put("mid", postId);
			map.put("spid", ApiConfig.getChannelId(context));
			map.put("plat", ApiConfig.PLATFORM_TAG);
			map.put("_ts", _ts);
			map.put("pindex", String.valueOf(pindex));
			map.put("token", ApiConfig.getCurrentTermToken());
			map.put("txt", txt);

			// reply_id and reply_nick are added only for a reply, while reply_pid depends on
			// replyPid alone.
			if (replyTarget != null) {
				map.put("reply_id", replyTarget.userId);
				String nick = replyTarget.nickname;
				map.put("reply_nick", URLEncoder.encode(nick, "UTF-8"));
			}
			if (replyPid != null) {
				map.put("reply_pid", replyPid);
			}

			Map<String, String> map2 = new HashMap<String, String>();
			map2.put("mid", postId);
			map2.put("spid", ApiConfig.getChannelId(context));
			map2.put("plat", ApiConfig.PLATFORM_TAG);
			map2.put("_ts", _ts);
			map2.put("pindex", String.valueOf(pindex));
			map2.put("token", ApiConfig.getCurrentTermToken());
			map2.put("txt", content);

			if (replyTarget != null) {
				map2.put("reply_id", replyTarget.userId);
				String nick = replyTarget.nickname;
				map2.put("reply_nick", nick);
			}
			if (replyPid != null) {
				map2.put("reply_pid", replyPid);
			}
			String url = ConstValue2.commentUrl + NetUtil.buildQuery(map, null) + "&_sign="
					+ NetUtil.signParams(map2, ConstValue2.signKey, "#");
			// 只记录接口地址，不记录带 token 的完整参数
			Logger.e(TAG, "sendPingLun url :" + ConstValue2.commentUrl);
			String dataStr = NetUtil.decodeResponse(NetUtil.httpGet(url));
			Logger.e(TAG, "sendPingLun dataStr " + dataStr);
			return dataStr;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	public ReplyGroup getCommentList() {
		return commentList;
	}

	public int getPindex() {
		return pindex;
	}

	public CommentInfo getPendingReply() {
		return pendingReply;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public int getHindex() {
		return hindex;
	}

	public int getLindex() {
		return lindex;
	}

	public void dismissWindow() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}

	public boolean isSending() {
		if (sending) {
			return true;
		}
		return false;
	}

	/**
	 * Once this runs, getInstance returns null and the next createInstance builds a new window;
	 * this object is not meant to be shown again.
	 */
	public void release() {
		Logger.e(TAG, "ShowEditWindow release()");
		context = null;
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		callback = null;
		instance = null;
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}

	public void setCallback(CommentCallback callback) {
		this.callback = callback;
	}

	public void setPindex(int pindex) {
		this.pindex = pindex;
	}

	public void setReplyTarget(CommentInfo replyTarget) {
		this.replyTarget = replyTarget;
	}

	/**
	 * Only stores the reply fields and posts message 1, so the popup opens on the handler's
	 * thread. Call setReplyTarget before this to get a prefilled reply.
	 */
	public void showEditWindow(String replyPid, CommentInfo pendingReply) {
		try {
			Logger.e(TAG, "showEditWindow开始进入");
			this.replyPid = replyPid;
			this.pendingReply = pendingReply;
			if (handler != null) {
				Logger.e(TAG, "showEditWindow2");
				handler.sendEmptyMessage(1);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		try {
			if (v.getId() == R.id.detail_comment_send) {
				content = commentEdit.getText().toString().trim();
				// 回复时去掉输入框中的回复前缀，否则按普通评论处理
				if (replyTarget != null && !TextUtils.isEmpty(replyHint) && content.contains(replyHint)) {
					// Keeps the text after the first separator. Example: a prefix ending in "Bob："
					// followed by "hi" leaves "hi".
					int index = content.indexOf(separator);
					content = content.substring(index + 1, content.length());
				} else {
					replyTarget = null;
					replyPid = null;
					pendingReply = null;
					replyHint = "";
					pindex = -1;

					if (callback != null) {
						pindex = callback.getPindex();
					}
					if (-1 == pindex) {
						Toast.makeText(context, R.string.postmsg_tips19, Toast.LENGTH_SHORT).show();
						dismissWindow();
						return;
					}

				}

				if (TextUtils.isEmpty(content)) {
					Toast.makeText(context, R.string.postmsg_tips16, Toast.LENGTH_SHORT).show();
					return;
				}

				// The limit applies after trimming and after the reply prefix is removed.
				if (content.length() > 100) {
					Toast.makeText(context, R.string.postmsg_tips19, Toast.LENGTH_SHORT).show();
					return;
				}

				// Example: a success 30 s ago gives 30000 < 60000, so the send is refused.
				if (System.currentTimeMillis() - ConstValue2.lastCommentTime < 60 * 1000) {
					Toast.makeText(context, R.string.postmsg_tips12, Toast.LENGTH_SHORT).show();
					return;
				}

				// Without an active term, this opens the login screen and sends nothing.
				if (!ApiConfig.hasActiveTerm()) {
					LoginActivity.launchLoginWithOptions(context, false, false, true);
					return;
				}

				if (!sending) {
					sending = true;
					sendComment(pendingReply, context);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * refresh runs on the handler thread after a successful send. getPindex supplies pindex for
	 * plain comments, and -1 blocks the send.
	 */
	public interface CommentCallback {
		void refresh();

		int getPindex();
	}

	/**
	 * A full-width colon that ends the reply prefix. replyHint holds the current prefix, or "" for
	 * a plain comment.
	 */
	private String separator = "：";
	private String replyHint;
}
