/*
 * Loads a list of notice messages, either system-wide or personal depending on the fragment
 * argument, and shows them in a list. loadMessages signs and sends a GET request on a worker
 * thread. It parses the JSON reply into NoticeMessage objects while updating MessageCache's seen,
 * unseen and newest records, then posts the list or an error to a Handler on the main thread,
 * which swaps in the adapter, an empty image or a failure view. onAttach must create that handler
 * before onCreateView starts the first load, and onResume re-reads the read flag of the message
 * last opened in the dialog.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvevik.autorun.MessageActivity;
import com.pelvevik.autorun.MessageDialogActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.adapter.MessageListAdapter;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;

import app.message.MessageCache;
import app.message.NoticeMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageFragment extends Fragment {

	private static final String TAG = MessageFragment.class.getSimpleName();
	public static final String KEY_MESSAGE_TYPE = "message_type";
	/**
	 * Handler message codes: a finished list in obj, no messages, or failure with an optional
	 * toast text in obj.
	 */
	private static final int MSG_SUCCESS = 1;
	private static final int MSG_EMPTY = 2;
	private static final int MSG_ERROR = 3;

	private CommonLoadAnimView loadView;
	private ListView listView;
	private MessageListAdapter adapter;
	/**
	 * Written only by the handler on the main thread; the item click listener indexes into it.
	 */
	private List<NoticeMessage> messages;
	private View mRootView;
	private Activity mActivity;
	private Handler handler;
	// when false, the request carries the user's token and uid
	private boolean isGlobal = false;
	private MessageActivity.RefreshListener listener;
	/**
	 * The message last opened in MessageDialogActivity, whose read flag is re-read from the cache
	 * in onResume.
	 */
	private NoticeMessage dialogMsg = null;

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

	public void setListener(MessageActivity.RefreshListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		// Created here, before onCreateView, because loadMessages sends to the handler even on its
		// no-network early exit.
		initHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_message_layout,
				container, false);
		readArguments();
		initViews();
		loadMessages();
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshReadStatus();
	}
	
	/**
	 * The dialog activity may mark the message seen while this fragment is paused, so its flag is
	 * reloaded from the public or private seen set and the list is redrawn. This does nothing
	 * until a message has been opened.
	 */
	private void refreshReadStatus() {
		try{
			if (dialogMsg != null) {
				dialogMsg.read = isGlobal ? MessageCache.containsPublicSaw(getAppContext(),
						String.valueOf(dialogMsg.id)) : MessageCache.containsPrivateSaw(getAppContext(), String.valueOf(dialogMsg.id));
				if (adapter != null) {
					adapter.notifyDataSetInvalidated();
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Context getAppContext() {
		return mActivity.getApplicationContext();
	}

	private void loadMessages() {
		// Without a network a toast is shown and MSG_ERROR is sent with no text, so the handler
		// shows the fail view without a second toast.
		if (!NetUtil.isNetworkAvailable(getAppContext())) {
			Toast.makeText(getAppContext(), R.string.no_network,
					Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessage(MessageFragment.MSG_ERROR);
			return;
		}
		showLoading();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					// A millisecond timestamp parameter, included in the signed set along with the
					// others.
					params.put("_ts", System.currentTimeMillis() + "");
					if (!isGlobal) {
						params.put("token", ApiConfig.getCurrentTermToken());
						params.put("uid", ApiConfig.getCurrentTermId());
					}
					params.put("spid",
							ApiConfig.getChannelId(getAppContext()));
					// Both branches build the API path plus the query string plus a _sign value
					// computed from the same params map with ENCRYPT_KEY and a '#' separator; only
					// the path differs.
					String url = isGlobal ? ApiConfig.buildApiUrl(ApiConfig.PATH_GET_SYSTEM_MSG)
							+ NetUtil.buildQuery(params, null)
							+ "&_sign="
							+ NetUtil.signParams(params,
									ApiConfig.ENCRYPT_KEY, "#")
							: ApiConfig.buildApiUrl(ApiConfig.PATH_GET_PERSONAL_MSG)
									+ NetUtil.buildQuery(params, null)
									+ "&_sign="
									+ NetUtil.signParams(
											params,
											ApiConfig.ENCRYPT_KEY,
											"#");
					// the personal request carries the user's token, so its url is not logged
					Logger.e(TAG, "get msg url=" + (isGlobal ? url : "<hidden>"));
					String data = NetUtil.decodeResponse(NetUtil.httpGet(url));
					Logger.e(TAG, "get msg data=" + data);
					if (!TextUtils.isEmpty(data)) {
						JSONObject object = new JSONObject(data);
						String code = object.getString("code");
						if ("200".equals(code)) {
							// The list is replaced only on code 200, so other outcomes keep the
							// previous list. It is built here on the worker thread and handed to
							// the handler, which swaps it in on the main thread.
							List<NoticeMessage> messages = new ArrayList<NoticeMessage>();
							JSONArray jsonArray = JsonUtils.getJSONArray(
									"ret", object);
							if (jsonArray != null && jsonArray.length() > 0) {
								int noSawCount = 0;
								// The locally stored newest id, read once before the loop and
								// compared against the first and last entries below.
								int msgId = isGlobal ? MessageCache.getPublicNewestId(getAppContext()) : MessageCache.getPrivateNewestId(getAppContext(), ApiConfig.getCurrentTermId());
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject json = (JSONObject) jsonArray.opt(i);
									if (json != null) {
										NoticeMessage message = new NoticeMessage();
										message.id = JsonUtils.getInt("id", json);
										message.title = JsonUtils.getString("title", json);
										message.content = JsonUtils.getString("content", json);
										message.time = JsonUtils.getLong("stime", json, -1);
										if (isGlobal) {
											message.read = MessageCache.containsPublicSaw(getAppContext(), String.valueOf(message.id));
											if (!message.read) {
												noSawCount ++;
												MessageCache.addPublicNoSaw(getAppContext(), String.valueOf(message.id));
											}
											// Only the first entry is treated as a candidate
											// newest message, and it is saved only when its id
											// exceeds the stored one.
											if (i == 0) {
												if (message.id > msgId) {
													MessageCache.saveNewestPublicMessage(getAppContext(), message);
												}
											}
										} else {
											message.read = MessageCache.containsPrivateSaw(getAppContext(), String.valueOf(message.id));
											if (!message.read) {
												noSawCount ++;
												MessageCache.addPrivateNoSaw(getAppContext(), String.valueOf(message.id));
											}
											if (i == 0) {
												if (message.id > msgId) {
													MessageCache.saveNewestPrivateMessage(getAppContext(), message);
												}
											}
										}
										messages.add(message);
									}
								}
								if (messages.size() > 0) {
									// The unseen set is cleared only if nothing is unseen and no
									// null entry was skipped. Example: 3 entries, all seen and all
									// parsed, clear it; if one entry was null the set is kept.
									if ((noSawCount == 0 && messages.size() == jsonArray.length())) {
										if (isGlobal) {
											MessageCache
													.clearPublicNoSaw(getAppContext());
										} else {
											MessageCache
													.clearPrivateNoSaw(getAppContext());
										}
									}
									NoticeMessage message = messages.get(messages.size() - 1);
									Logger.e(TAG, "本地保存的最新公告id msgId=" + msgId +",最早的公告id=" + message.id);
									// Saves the newest time only when even the last entry is newer
									// than the stored id. Example: stored 10 with entries 15, 12,
									// 11 gives a last id of 11 > 10, so the time is saved; with
									// 15, 12, 9 it is not.
									if (message.id > msgId) {
										if (isGlobal) {
											MessageCache.savePublicNewestTime(getAppContext());
										} else {
											MessageCache.savePrivateNewestTime(getAppContext());
										}
									}
								}
							}
							// An empty list is also sent as success; the handler then turns it
							// into MSG_EMPTY.
							handler.sendMessage(handler.obtainMessage(MessageFragment.MSG_SUCCESS, messages));
							return;
						} else if (UserInfo.isLoginCode(code)) {
							Message msg = new Message();
							msg.what = MessageFragment.MSG_ERROR;
							msg.obj = getString(R.string.login_invalid);
							handler.sendMessage(msg);
							UserInfo.promptLogin(mActivity, code);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached on an empty response, any other code or any exception; sends MSG_ERROR
				// with no text.
				if (handler != null) {
					handler.sendEmptyMessage(MessageFragment.MSG_ERROR);
				}
			}
		}).start();
	}

	private void readArguments() {
		try {
			Bundle bundle = getArguments();
			// Defaults to system messages when the key is absent. With no arguments bundle the
			// exception is caught and isGlobal stays false.
			isGlobal = bundle.getBoolean(KEY_MESSAGE_TYPE, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try{
					// Results that arrive after the activity has finished are dropped.
					if (NetUtil.isActivityFinished(mActivity)) {
						return;
					}
					hideLoading();
					switch (msg.what) {
					case MSG_SUCCESS:
						messages = (List<NoticeMessage>) msg.obj;
						if (messages != null && messages.size() > 0) {
							adapter = new MessageListAdapter(messages,
									getAppContext(), isGlobal);
							listView.setAdapter(adapter);
							if (listener != null) {
								listener.onRefresh();
							}
							// In system mode the first message opens in the dialog automatically
							// unless it is already seen. It becomes dialogMsg either way, so
							// onResume refreshes its flag.
							if (isGlobal) {
								dialogMsg = messages.get(0);
								if (!MessageCache
										.containsPublicSaw(getAppContext(),
												String.valueOf(dialogMsg.id))) {
									MessageDialogActivity.startFromActivity(mActivity,
											messages.get(0), isGlobal, false);
								}
							}
						} else {
							// An empty success is re-posted as MSG_EMPTY rather than handled
							// inline.
							handler.sendEmptyMessage(MSG_EMPTY);
						}
						break;
					case MSG_EMPTY:
						loadView
								.showEmptyImage(R.drawable.load_message_nothing_img);
						break;
					case MSG_ERROR:
						loadView.showFailView();
						// Only the login-invalid path puts text in obj.
						if (msg.obj != null) {
							String text = (String) msg.obj;
							if (!TextUtils.isEmpty(text)) {
								Toast.makeText(getAppContext(), text,
										Toast.LENGTH_SHORT).show();
							}
						}
						break;
					default:
						break;
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	private void initViews() {
		try{
			loadView = (CommonLoadAnimView) mRootView
					.findViewById(R.id.common_loadview);
			listView = (ListView) mRootView.findViewById(R.id.listView);
			// Retry from the fail view repeats the whole load, including the network check.
			loadView.setRetryListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					loadMessages();
				}
			});
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try{
						// Bound check against the current list, which the handler may have
						// replaced since the rows were drawn.
						if (messages != null && position < messages.size()) {
							dialogMsg = messages.get(position);
							MessageDialogActivity.startFromActivity(mActivity, dialogMsg, isGlobal, false);
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

}
