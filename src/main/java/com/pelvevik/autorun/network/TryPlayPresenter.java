/*
 * Requests a trial device for a game and opens the player on it. requestTryPlay checks the
 * network, shows a progress dialog and, on a task started by ApiClient.runInBackground, posts a
 * signed "get_term" request. The result becomes one of four message codes sent to a MessageHandler
 * built with this presenter as its callback. handleMessage then dismisses the dialog and launches
 * the player, shows a toast or opens the game detail screen. The gameInfo, gameId and
 * loadingDialog fields are shared between request and callback, so a second request before the
 * first finishes replaces them.
 */
package com.pelvevik.autorun.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.pelvevik.app.PlayerActivity;
import com.pelvevik.autorun.DeviceDetailActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.game.TryPlayGameDetailActivity;
import com.pelvevik.autorun.game.model.GameInfo;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.util.PrefUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TryPlayPresenter implements  MessageCallback {

	private static final String logTag = TryPlayPresenter.class.getSimpleName();
	private static final  int MSG_SUCCESS = 1001;
	private static final  int MSG_FAIL = 1002;
	private static final  int MSG_NEED_LOGIN = 1003;
	private static final  int MSG_FAIL_FROM_SERVER = 1004;
	private GameInfo gameInfo;
	private String gameId;
	private AlertDialog loadingDialog = null;
	private  static final  String FIRST_TRY_PLAY_KEY="is_first_tryplay";
	private TryPlayListener listener;
	private Handler handler = new  MessageHandler(this);
	private Activity activity;

	public TryPlayPresenter(Activity activity) {
		super();
		this.activity = activity;
	}
	/**
	 * Reads true until markTryPlayShown stores false; unlike SettingsPrefs.isTryPlayShown, this
	 * key is not per user.
	 */
	public static boolean isFirstTryPlay(Context context) {
		return PrefUtils.getBoolean(context, FIRST_TRY_PLAY_KEY,true);
	}
	public static void markTryPlayShown(Context context){
		PrefUtils.putBoolean(context, FIRST_TRY_PLAY_KEY,false);
	}
	/**
	 * Runs a signed "get_downurl" post synchronously on the caller's thread. On code "200" it
	 * writes the returned url and a fileSize of "-1" into the given GameInfo and returns that same
	 * object. A null response, any other code or any exception (including a null gameInfo) gives
	 * null.
	 */
	public static GameInfo fetchTryPlayUrl(GameInfo gameInfo) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("act", "get_downurl");
			params.put("token", ApiConfig.getCurrentTermToken());
			params.put("gameid", gameInfo.gameId);
			params.put("_ts", String.valueOf(System.currentTimeMillis()));
			params.put("uid", ApiConfig.getCurrentTermId());
			String sign = NetUtil.signParams(params, ApiConfig.ENCRYPT_KEY,"#");
			params.put("_sign", sign);

			String str = ApiClient.postForm(
					ApiConfig.buildApiUrl(ApiConfig.PATH_REQUEST_CLOUD_GAME), params);
			Logger.e(logTag,"try play game data="+str);
			if (str != null) {
				JSONObject data = new JSONObject(str);
				String code = JsonUtils.getString("code", data);
				if ("200".equals(code)) {
					JSONObject object = data.getJSONObject("data");
					gameInfo.downloadUrl = JsonUtils.getString("url", object);
					gameInfo.fileSize = -1+"";
					return gameInfo ;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public interface TryPlayListener{
		void  onSuccess(DeviceInfo deviceInfo);
		void  onFailure(String msg);
		void  onDone();
	}
	public void setTryPlayListener(TryPlayListener listener) {
		this.listener = listener;
	}

	public void requestTryPlay(GameInfo gameInfo) {
		gameId = gameInfo.gameId;
		this.gameInfo = gameInfo;
		if (NetUtil.isNetworkAvailable(activity)) {
			// A dialog left from an earlier call is dismissed first, so repeated calls leave only
			// one on screen.
			DialogUtils.dismissDialog(loadingDialog);
			loadingDialog = DialogUtils.showProgressDialog(activity, R.string.please_wait);
			ApiClient.runInBackground(new Runnable() {
				@Override
				public void run() {
					try {
						Map<String, String> map = new HashMap<String, String>();
						map.put("act", "get_term");
						map.put("token", ApiConfig.getCurrentTermToken());
						map.put("gameid", gameId);
						map.put("_ts", String.valueOf(System.currentTimeMillis()));
						map.put("uid", ApiConfig.getCurrentTermId());
						String sign = NetUtil.signParams(map, ApiConfig.ENCRYPT_KEY, "#");
						map.put("_sign", sign);

						String str = ApiClient.postForm(
								ApiConfig.buildApiUrl(ApiConfig.PATH_REQUEST_CLOUD_GAME), map
								);
						Logger.e(logTag,"try play equip data="+str);
						Message msg = handler.obtainMessage();
						if (str != null) {
							JSONObject data = new JSONObject(str);
							String code = JsonUtils.getString("code", data);
							// This endpoint reports success as code "1", not the "200" used by
							// fetchTryPlayUrl. The device config comes from data.termcfg, timelen
							// sets timeLength, and type is forced to "5".
							if ("1".equals(code)) {
								JSONObject object = data.getJSONObject("data");
								JSONObject termcfg = JsonUtils.getJSONObject("termcfg", object);
								DeviceInfo deviceInfo = DeviceInfo.updateFromJson(new DeviceInfo(), termcfg);
								deviceInfo.timeLength = JsonUtils.getInt("timelen", object);
								deviceInfo.type = 5+"";
								msg.what = MSG_SUCCESS;
								msg.obj = deviceInfo;
								handler.sendMessage(msg);
								return;
							} else if (UserInfo.isLoginCode(code)) {
								msg.what = MSG_NEED_LOGIN;
								msg.obj = JsonUtils.getString("msg", data);
								handler.sendMessage(msg);
								return;
							}else {
								// Any other code sends the server message, and
								// UserInfo.promptLogin is also given the code from this background
								// thread.
								msg.what = MSG_FAIL_FROM_SERVER;
								msg.obj = JsonUtils.getString("msg", data);
								handler.sendMessage(msg);
								UserInfo.promptLogin(activity, code);
								return;
							}
						}
					}catch(Exception e) {
						e.printStackTrace();
					}
					// Reached only on a null response or a thrown exception, since every parsed
					// branch returns first; the toast then shows this fixed text.
					Message msg = new Message();
					msg.what = MSG_FAIL;
					msg.obj="请求试玩设备失败,请重试";
					handler.sendMessage(msg);
				}
			});
		} else {

			Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT)
					.show();
		}

	}
	@Override
	public void handleMessage(Message msg) {
		try {
			// Messages arriving after the activity has finished are dropped, so no toast or launch
			// happens on a dead activity.
			if (NetUtil.isActivityFinished(activity)) {
				Logger.e(logTag, "TryPlayGameFragment activity finished");
				return;
			}
			switch (msg.what) {
				case MSG_SUCCESS:
					Logger.e(logTag, "GET_TRY_PLAY_EQUIP_SUCC");
					DialogUtils.dismissDialog(loadingDialog);
					DeviceInfo deviceInfo = (DeviceInfo) msg.obj;
					// The game is handed to the player through the static
					// PlayerActivity.currentGame, which has to be set before the launch.
					PlayerActivity.currentGame = gameInfo;
					DeviceDetailActivity.launchPlayerWithOptions(activity, deviceInfo,true,gameId);
					break;
				case MSG_FAIL:
					Logger.e(logTag, "GET_TRY_PLAY_EQUIP_FAIL");
					DialogUtils.dismissDialog(loadingDialog);
					Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				case MSG_NEED_LOGIN:
					Logger.e(logTag, "GET_TRY_PLAY_EQUIP_FAIL_NEED_LOGIN");
					DialogUtils.dismissDialog(loadingDialog);
					Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				case MSG_FAIL_FROM_SERVER:
					Logger.e(logTag, "GET_TRY_PLAY_EQUIP_FAIL_FROM_SERVER");
					DialogUtils.dismissDialog(loadingDialog);
					// A server refusal shows a fixed string resource rather than the server
					// message, then opens the game's detail screen.
					Toast.makeText(activity, R.string.tryplay_no_device, Toast.LENGTH_SHORT).show();
					TryPlayGameDetailActivity.open(activity, gameInfo);
					return;
				default:
					break;
			}		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
