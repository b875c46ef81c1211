/*
 * Shows a dialog that fetches and lists the platform variants of one game and reports the user's
 * pick. Calling show or showForGame resets the selection state, builds the dialog views through
 * showDialog, and then starts loadPlatInfo. loadPlatInfo sends a signed request on a worker
 * thread, parses the reply through parseGames and posts the list or a failure to the handler. The
 * handler fills the grid through a PlatAdapter, or shows a retry text that calls loadPlatInfo
 * again when tapped. A tap on a grid item works in one of two ways. In pick mode it marks the item
 * as the selection, and the confirm button then opens NewBuyPaymentActivity with it. Otherwise it
 * closes the dialog and passes the item to the OnPlatSelectedListener.
 */
package com.pelvevik.autorun.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.NewBuyPaymentActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.game.model.GameInfo;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.GifView;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GamePlatDialog {
	private static final String LOG_TAG = "i";

	/**
	 * Values for Message.what that travel from the worker thread in loadPlatInfo to the handler: a
	 * parsed list, or any failure, including having no network.
	 */
	private static final int MSG_LOAD_DATA = 1;
	private static final int MSG_LOAD_FAILED = 2;

	private LayoutInflater inflater;

	private AlertDialog dialog;

	private View dialogView;
	private OnPlatSelectedListener platListener;
	private Activity activity;
	/**
	 * In pick mode, item taps only mark a selection and the confirm button acts on it; otherwise a
	 * tap closes the dialog and notifies platListener at once.
	 */
	private boolean pickMode = false;
	/**
	 * Holds the item last marked in pick mode; showForGame clears it, and the confirm button
	 * refuses to proceed while it is null.
	 */
	private GameInfo selectedGame = null;
	private String gameName;

	private GridView gridView;
	private TextView resultText;
	private GifView loadingView;
	private View bottomLine;
	private View confirmButton;
	/**
	 * Passed unchanged to NewBuyPaymentActivity.startWithSubject as the subject when the pick-mode
	 * confirm button is pressed.
	 */
	private String extraData;

	public GamePlatDialog(Activity context) {
		this.activity = context;
		pickMode = false;
	}

	/**
	 * get platform info for specified game.
	 */
	private void loadPlatInfo(final String gameName) {
		// With no network the failure message is posted straight away, so the retry text appears
		// without any request being made.
		Logger.e(LOG_TAG, "getGamePlatInfo  gameName=" + gameName);
		boolean isNetOn = NetUtil.isNetworkAvailable(activity);
		if (isNetOn) {
			// loadingView is only set once showDialog has inflated the layout, so this call does
			// nothing if the dialog views were never built.
			if (loadingView != null) {
				loadingView.setVisibility(View.VISIBLE);
			}
			new Thread() {
				@Override
				public void run() {
					try {
						Map<String, String> paramMap = new HashMap<String, String>();
						paramMap.put("plat", ApiConfig.PLATFORM_TAG);
						paramMap.put("t", String.valueOf(System.currentTimeMillis()));
						String spid = ApiConfig.getChannelId(activity.getApplicationContext());
						paramMap.put("spid", spid);
						paramMap.put("sname", gameName);
						paramMap.put("client", "1");
						// 私钥
						String secretKey = "YOUR_SECRET_KEY";
						// 用私钥对整个参数进行加密
						String resultC = NetUtil.signParams(paramMap, secretKey, "#");
						// The signature is computed while sname still holds the raw game name; the
						// URL-encoded form replaces it only afterwards, so the query carries the
						// encoded name while c covers the unencoded one.
						String gameNamEncode = URLEncoder.encode(gameName, "UTF-8");
						paramMap.put("sname", gameNamEncode);
						// 用参数加密后得到的结果，拼接到请求url后面
						String url = ApiConfig.URL_VR_GLIST + NetUtil.buildQuery(paramMap, null) + "&c=" + resultC;
						Logger.e(LOG_TAG, "getGamePlat url=" + url);
						InputStream inputStream = NetUtil.openUrlStream(url);
						String data = NetUtil.streamToString(inputStream);
						Logger.e(LOG_TAG, "getGamePlat data:" + data);
						// Only an HTTP reply whose code field is "200" and whose data array parses
						// to a list returns early; every other outcome falls through to the
						// failure message below.
						if (!TextUtils.isEmpty(data)) {
							JSONObject json = new JSONObject(data);
							String resCode = json.getString("code");
							if ("200".equals(resCode)) {
								JSONArray array = JsonUtils.getJSONArray("data", json);
								List<GameInfo> list = parseGames(array);
								// parseGames returns null for a missing or empty data array, which
								// is reported as a failure; a non-empty array whose entries all
								// fail to parse gives an empty list, which the handler shows as
								// empty data.
								if (list != null) {
									Message msg = handler.obtainMessage();
									msg.what = MSG_LOAD_DATA;
									msg.obj = list;
									handler.sendMessage(msg);
									return;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(MSG_LOAD_FAILED);
				}
			}.start();

		} else {
			handler.sendEmptyMessage(MSG_LOAD_FAILED);
			Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Maps one JSON entry onto a GameInfo; if any field read throws, the whole entry is discarded
	 * by returning null. The is_sj key is read twice, once as an int into sortOrder with a default
	 * of 0 and once as a string into sjFlag.
	 */
	public static GameInfo parseGame(JSONObject json) {
		GameInfo game = new GameInfo();
		try {
			game.gameId = JsonUtils.getString("id", json);
			game.gameName = game.shortName = JsonUtils.getString("title", json);
			game.iconUrl = JsonUtils.getString("icon", json);
			game.downloadUrl = JsonUtils.getString("down_url", json);
			game.description = JsonUtils.getString("des", json);
			game.fileSize = JsonUtils.getString("bsize", json);
			game.alias = JsonUtils.getString("sname", json);
			game.downloadCount = JsonUtils.getString("down_num", json);
			game.score = JsonUtils.getString("g_score", json);
			game.handleFlag = JsonUtils.getString("is_handle", json, "0");
			game.localPackName = JsonUtils.getString("l_pack", json, "");
			game.sortOrder = JsonUtils.getInt("is_sj", json, 0);
			game.imageUrl = JsonUtils.getString("show_img", json);
			game.extraText = JsonUtils.getString("typename", json);
			game.sjFlag = JsonUtils.getString("is_sj", json);
		} catch (Exception e) {
			e.printStackTrace();
			game = null;
		}
		return game;
	}

	/**
	 * Returns null for a null or empty array, and also if an element is not a JSON object, because
	 * the list is only assigned after the loop finishes; entries are kept only when isValid
	 * accepts them.
	 */
	public static List<GameInfo> parseGameList(JSONArray array) {
		List<GameInfo> list = null;
		try {
			if (array != null && array.length() > 0) {
				List<GameInfo> games = new ArrayList<GameInfo>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = (JSONObject) array.opt(i);
					GameInfo game = parseGame(json);
					if (game != null && game.isValid()) {
						games.add(game);
					}
				}
				list = games;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Same as parseGameList, but keeps every entry that parseGame returns, without the isValid
	 * check.
	 */
	public static List<GameInfo> parseGames(JSONArray array) {
		List<GameInfo> list = null;
		try {
			if (array != null && array.length() > 0) {
				List<GameInfo> games = new ArrayList<GameInfo>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = (JSONObject) array.opt(i);
					GameInfo game = parseGame(json);
					if (game != null) {
						games.add(game);
					}
				}
				list = games;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Keeps only entries whose handleFlag equals handleType; parseGame defaults handleFlag to "0",
	 * so passing "0" also matches entries without is_handle.
	 */
	public static List<GameInfo> parseGamesByHandle(JSONArray array, String handleType) {
		List<GameInfo> list = null;
		try {
			if (array != null && array.length() > 0) {
				List<GameInfo> games = new ArrayList<GameInfo>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = (JSONObject) array.opt(i);
					GameInfo game = parseGame(json);
					// A null handleType throws here as soon as one entry parses, and the catch
					// then makes the whole call return null.
					if (game != null && handleType.equals(game.handleFlag)) {
						games.add(game);
					}
				}
				list = games;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Builds and shows the dialog before any data arrives, so the grid, result text and loading
	 * view exist by the time the handler touches them.
	 */
	private void showDialog() {
		Logger.e(LOG_TAG, "showDialog");
		try {
			if (inflater == null) {
				inflater = LayoutInflater.from(activity.getApplicationContext());
			}
			dialogView = (LinearLayout) inflater.inflate(R.layout.dlg_game_platinfo_layout,
					null);
			gridView = (GridView) dialogView.findViewById(R.id.gridview);
			resultText = (TextView) dialogView.findViewById(R.id.resultView);
			loadingView = (GifView) dialogView.findViewById(R.id.loading);
			bottomLine = dialogView.findViewById(R.id.bottomLine);
			confirmButton = dialogView.findViewById(R.id.dlg_confirm);

			// The result text also serves as the retry control: tapping it hides it and starts a
			// new fetch for the same gameName.
			resultText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					resultText.setVisibility(View.INVISIBLE);
					loadPlatInfo(gameName);
				}
			});

			// The confirm button and its divider are visible only in pick mode; without pick mode,
			// a grid tap alone completes the choice.
			if (pickMode) {
				bottomLine.setVisibility(View.VISIBLE);
				confirmButton.setVisibility(View.VISIBLE);
				confirmButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							if (selectedGame == null) {
								Toast.makeText(activity, R.string.please_choice_pre_install_game, Toast.LENGTH_SHORT).show();
								return;
							}
							if (dialog != null) {
								dialog.dismiss();
							}
							NewBuyPaymentActivity.startWithSubject(activity, extraData,
									selectedGame.gameId);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				confirmButton.setVisibility(View.GONE);
			}
			// The dialog is kept in a field so that both the confirm button and the adapter's item
			// clicks can dismiss it.
			dialog = new AlertDialog.Builder(activity).create();
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			Window window = dialog.getWindow();
			LayoutParams wlp = window.getAttributes();
			window.setAttributes(wlp);
			window.setGravity(Gravity.CENTER);
			// The custom view is set on the window after show(), because AlertDialog installs its
			// own layout when it is first shown and would otherwise replace this one.
			window.setContentView(dialogView);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setPlatListener(OnPlatSelectedListener listener) {
		this.platListener = listener;
	}

	public interface OnPlatSelectedListener {
		void onPlatSelected(View v, GameInfo platInfo);
	}

	/**
	 * Binds GameInfo items to grid cells and shows each item's extraText as its label. Its click
	 * handling reads and updates the outer dialog's pickMode, selectedGame, dialog and
	 * platListener.
	 */
	public class PlatAdapter extends BaseAdapter {
		private List<GameInfo> games;
		private Context context;

		public PlatAdapter(Context context, List<GameInfo> data) {
			this.context = context;
			this.games = data;
		}

		public int getCount() {
			return this.games == null ? 0 : games.size();
		}

		public Object getItem(int position) {
			if (this.games != null && position < games.size()) {
				return this.games.get(position);
			}
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			try {
				final ViewHolder holder;
				// A recycled view without a holder tag is treated like no view at all and inflated
				// again. The outer inflater is reused if showDialog has already created it.
				if (convertView == null || convertView.getTag() == null) {
					holder = new ViewHolder();
					if (inflater == null) {
						inflater = LayoutInflater.from(context);
					}
					itemView = inflater.inflate(R.layout.gridview_game_platinfo_item,
							parent, false);
					holder.nameView = (TextView) itemView.findViewById(R.id.textView);
					itemView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// The click listener is set again on every bind, so a recycled cell always reports
				// the item at its current position.
				final GameInfo info = this.games.get(position);
				holder.nameView.setText(info.extraText);
				if (info.selected) {
					holder.nameView.setSelected(true);
				} else {
					holder.nameView.setSelected(false);
				}

				final View gridItemView = itemView;
				itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// In pick mode the old selection's flag is cleared before the new one is
						// set, and notifyDataSetChanged redraws the cells so that only one label
						// shows as selected.
						if (pickMode) {
							if (selectedGame != null) {
								selectedGame.selected = false;
							}
							info.selected = true;
							selectedGame = info;
							PlatAdapter.this.notifyDataSetChanged();
						} else {
							if (dialog != null) {
								dialog.dismiss();
							}
							if (platListener != null) {
								platListener.onPlatSelected(gridItemView, info);
							}
						}
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
			return itemView;
		}

		private class ViewHolder {
			TextView nameView;
		}
	}

	/**
	 * Opens the dialog outside pick mode, so the first tap on an item closes it and goes to the
	 * listener.
	 */
	public void show(String gameName) {
		showForGame(gameName, false, null);
	}

	public void showForGame(String gameName, boolean pickMode, String extraData) {
		this.gameName = gameName;
		this.pickMode = pickMode;
		this.extraData = extraData;
		// Clears any earlier pick so that a reused dialog cannot confirm a game from a previous
		// session.
		this.selectedGame = null;
		// showDialog must run first so that loadPlatInfo can show the loading view it creates.
		showDialog();
		loadPlatInfo(gameName);
	}

	/**
	 * Created with the no-argument Handler constructor, so it runs on the looper of the thread
	 * that builds this object, and the worker thread's results reach the views from there.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				// Replies that arrive after the activity has finished are dropped without touching
				// views.
				if (NetUtil.isActivityFinished(activity)) {
					return;
				}
				PlatAdapter adapter = null;
				List<GameInfo> list = null;
				Logger.e(LOG_TAG, "msg.what=" + msg.what);
				switch (msg.what) {
				case MSG_LOAD_DATA:
					list = (List<GameInfo>) msg.obj;
					// A non-empty list replaces the grid's adapter. An empty list only changes the
					// result text to the empty-data message, hiding the grid and the loading view.
					if (list.size() > 0) {
						adapter = new PlatAdapter(activity.getApplicationContext(), list);
						gridView.setAdapter(adapter);
						gridView.setVisibility(View.VISIBLE);
						resultText.setVisibility(View.INVISIBLE);
						loadingView.setVisibility(View.INVISIBLE);
					} else {
						resultText.setText(R.string.data_is_empty);
						gridView.setVisibility(View.INVISIBLE);
						loadingView.setVisibility(View.INVISIBLE);
					}
					break;
				case MSG_LOAD_FAILED:
					gridView.setVisibility(View.INVISIBLE);
					loadingView.setVisibility(View.INVISIBLE);
					resultText.setVisibility(View.VISIBLE);
					resultText.setText(R.string.please_load_again);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

}
