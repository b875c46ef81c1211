/*
 * Lets the user report the item whose id arrives in the "Mid" extra, by picking one of four fixed
 * reasons and sending a signed GET request. onCreate reads the id, builds the main-thread handler
 * and the views, then fills the reason list. A submit tap is gated by a chosen reason, a 15-second
 * throttle, a ready term and the submitting flag. A background thread then sends the request and
 * posts one message code to the handler. The handler clears submitting and either shows a toast,
 * closes the screen or opens login.
 */
package com.pelvevik.autorun.tiezi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.BaseSwipeBackActivity;
import com.pelvevik.autorun.LoginActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.tiezi.adapter.ComplaintListAdapter;
import com.pelvevik.autorun.tiezi.config.ConstValue2;
import com.pelvevik.autorun.tiezi.model.SelectableItem;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.NetUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 举报界面
 */
public class ComplaintActivity extends BaseSwipeBackActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = ComplaintActivity.class.getName();

	/**
	 * Message codes posted by the worker thread in submitComplaint and handled by handler on the
	 * main thread; every case resets submitting.
	 */
	private static final int MSG_SEND_SUCCESS = 10;
	private static final int MSG_NETWORK_ERROR = 11;
	private static final int MSG_SERVER_TEXT = 12; // 服务器给的提示信息
	private static final int MSG_SEND_FAILED = 14;
	private static final int MSG_LOGIN_REQUIRED = 55;

	private RelativeLayout backLayout;
	private TextView overButton;

	private ListView listView;
	/**
	 * Filled once by initReasons with four entries; onItemClick keeps at most one of them
	 * selected.
	 */
	private List<SelectableItem> reasons = new ArrayList<SelectableItem>(); // 选择举报的理由列表
	private ComplaintListAdapter reasonAdapter;
	/**
	 * Stays null until the user taps a reason, and the submit button refuses to send while it is
	 * empty.
	 */
	private String selectedReason; // 当前选择的举报理由

	private String targetId;

	private Handler handler;

	/**
	 * Zero at start, so the 15-second throttle in onClick lets the first submit through.
	 */
	private long lastSubmitTime;
	/**
	 * Set true just before the worker thread starts and cleared in every handler case, so taps
	 * while a request is in flight are ignored.
	 */
	private boolean submitting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complaint);
		readTargetId();
		initHandler();
		initViews();
		// Must follow initViews: initReasons calls notifyDataSetChanged on reasonAdapter, which
		// initViews creates.
		initReasons();
	}


	// 初始化举报的理由
	private void initReasons() {
		SelectableItem item0 = new SelectableItem();
		item0.key = "色情";
		item0.selected = false;
		reasons.add(item0);

		SelectableItem item1 = new SelectableItem();
		item1.key = "政治谣言";
		item1.selected = false;
		reasons.add(item1);

		SelectableItem item2 = new SelectableItem();
		item2.key = "违法、违规";
		item2.selected = false;
		reasons.add(item2);

		SelectableItem item3 = new SelectableItem();
		item3.key = "其它";
		item3.selected = false;
		reasons.add(item3);

		// Refreshes the list view so the four reasons appear.
		reasonAdapter.notifyDataSetChanged();
	}

	/**
	 * targetId stays null when there is no "Mid" extra; start always passes one.
	 */
	private void readTargetId() {
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("Mid")) {
				targetId = intent.getStringExtra("Mid");
			}
		}
	}

	private void initHandler() {
		try {

			// Created on the main thread during onCreate, so handleMessage runs there and may show
			// toasts, finish the activity and start login.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						Toast toast = null;
						switch (msg.what) {
							case MSG_SEND_SUCCESS:
								submitting = false;
								toast = Toast.makeText(getApplicationContext(),
										R.string.send_complaint_suc,
										Toast.LENGTH_SHORT);
								toast.show();
								// Only the success path closes the screen; every failure case
								// leaves it open for another attempt after the throttle.
								finish();
								break;
							case MSG_NETWORK_ERROR:
								submitting = false;
								// Connectivity is checked when the message arrives, to tell a
								// missing network apart from a request that failed or got no
								// response.
								if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
									toast = Toast.makeText(getApplicationContext(),
											R.string.no_network, Toast.LENGTH_SHORT);
								} else {
									toast = Toast.makeText(getApplicationContext(),
											R.string.send_complaint_fail,
											Toast.LENGTH_SHORT);
								}
								toast.show();
								break;
							case MSG_SERVER_TEXT: // 服务器返回的提示信息
								submitting = false;
								String serverText = (String) msg.obj;
								toast = Toast.makeText(getApplicationContext(),
										serverText + "!", Toast.LENGTH_SHORT);
								toast.show();
								break;
							case MSG_SEND_FAILED:
								submitting = false;
								toast = Toast.makeText(getApplicationContext(),
										R.string.send_complaint_fail,
										Toast.LENGTH_SHORT);
								toast.show();
								break;
							case MSG_LOGIN_REQUIRED: {
								submitting = false;
								// Opens the login screen with the three flags as passed here.
								LoginActivity.launchLoginWithOptions(ComplaintActivity.this,false,false,true);
								break;
							}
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

	private void initViews() {
		backLayout = (RelativeLayout) findViewById(R.id.complaint_back);
		backLayout.setOnClickListener(this);
		overButton = (TextView) findViewById(R.id.complaint_over);
		overButton.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.complaint_listview);
		reasonAdapter = new ComplaintListAdapter(this, reasons);
		listView.setAdapter(reasonAdapter);
		listView.setOnItemClickListener(this);
	}

	public static void start(Context activity, String mid) {
		activity.startActivity((new Intent(activity, ComplaintActivity.class)).putExtra("Mid", mid));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.complaint_back:
				finish();
				break;
			case R.id.complaint_over:
				// Example: a submit at time t, then a tap at t+10000 ms gives 10000 < 15000, so
				// the postmsg_tips12 toast shows; a tap at t+15000 ms or later may send.
				if (TextUtils.isEmpty(selectedReason)) {
					Toast.makeText(getApplicationContext(),
							R.string.send_complaint_tips, Toast.LENGTH_SHORT)
							.show();
				} else if( System.currentTimeMillis()-lastSubmitTime >= 15 * 1000) {

					// When the current term is not ready or a request is already running, the tap
					// does nothing and shows no message.
					if(ApiConfig.isCurrentTermReady() && !submitting){
						submitting = true;
						// Stamped before the request starts, so the 15-second window counts from
						// the tap, not from the reply.
						lastSubmitTime = System.currentTimeMillis();
						submitComplaint();
					}

				} else {
					Toast.makeText(this, R.string.postmsg_tips12, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Single choice: only the tapped position is marked selected and its key stored, all
		// others are cleared; e.g. tapping position 2 selects the third reason and unselects the
		// rest.
		for (int i = 0; i < reasons.size(); i++) {
			SelectableItem item = reasons.get(i);
			if (i == position) {
				item.setSelected(true);
				selectedReason = reasons.get(i).key;
			} else {
				item.setSelected(false);
			}
		}
		reasonAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Back finishes the screen and the event is still passed on to super.
			case KeyEvent.KEYCODE_BACK:
				finish();
				break;
		}
		return super.onKeyDown(keyCode, event);
	}


	private void submitComplaint() {
		// Runs the network call off the main thread, reading targetId and selectedReason as they
		// are when it runs, and reports back only through handler messages.
		new Thread() {
			@Override
			public void run() {
				try {

					// One timestamp string goes into both maps, so the signature covers exactly
					// the value sent.
					String _ts=System.currentTimeMillis()+"";
					String reportMid=targetId;
					String txt=selectedReason;
					Map<String, String> paras = new HashMap<String, String>(); // 请求参数
					paras.put("mid", reportMid);
					paras.put("spid", ApiConfig.getChannelId(getApplicationContext()));
					paras.put("plat", ApiConfig.PLATFORM_TAG);
					paras.put("_ts", _ts);
					// The query carries the URL-encoded reason while sign_paras below holds the
					// raw text, so the signature is computed over unencoded values.
					paras.put("txt", URLEncoder.encode(txt, "UTF-8"));
					paras.put("token", ApiConfig.getCurrentTermToken());
					Map<String, String> sign_paras = new HashMap<String, String>(); // 参与签名的参数
					sign_paras.put("mid", reportMid);
					sign_paras.put("spid", ApiConfig.getChannelId(getApplicationContext()));
					sign_paras.put("plat", ApiConfig.PLATFORM_TAG);
					sign_paras.put("_ts", _ts);
					sign_paras.put("txt", txt);
					sign_paras.put("token", ApiConfig.getCurrentTermToken());
					// Final URL: the report address, the query built from paras, then _sign
					// computed from sign_paras with ConstValue2.signKey and "#".
					String url = ConstValue2.reportUrl+NetUtil.buildQuery(paras, null)+"&_sign="+ NetUtil.signParams(sign_paras, ConstValue2.signKey, "#");

					String jsonData = NetUtil.decodeResponse(NetUtil.httpGet(url));

					System.out.println("sendComplaintMsg dataStr " + jsonData);
					// A null response skips every branch and falls through to MSG_NETWORK_ERROR,
					// the same as a thrown exception.
					if (jsonData != null) {
						JSONObject jsonObject = new JSONObject(jsonData);
						String code = JsonUtils.getString("code", jsonObject);
						String msg = JsonUtils.getString("msg", jsonObject);
						// Code "200" with an empty msg counts as success; with a non-empty msg the
						// text is shown and the screen stays open.
						if ("200".equals(code)) {//成功
							if (msg.compareTo("") == 0) {
								// 操作成功
								handler.sendEmptyMessage(MSG_SEND_SUCCESS);
								return;
							} else if (msg.compareTo("") != 0) { // 服务器返回的提示信息
								Message message = new Message();
								message.what = MSG_SERVER_TEXT;
								message.obj = msg;
								handler.sendMessage(message);
							}
							return;
						}else if(code.equals(TieZiCodes.code3033)){//需要登陆
							handler.sendEmptyMessage(MSG_LOGIN_REQUIRED);
							return;
						}
						else if (msg.compareTo("")!=0) { // 服务器返回的提示信息
							Message message = new Message();
							message.what = MSG_SERVER_TEXT;
							message.obj = msg;
							handler.sendMessage(message);
							return;
						} else {
							handler.sendEmptyMessage(MSG_SEND_FAILED);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached only when jsonData is null or an exception was thrown, because every
				// parsed branch returns first.
				handler.sendEmptyMessage(MSG_NETWORK_ERROR);
			}
		}.start();
	}

}
