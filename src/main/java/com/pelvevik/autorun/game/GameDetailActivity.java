/*
 * Shows the detail page for one game, identified by the "gameId" extra. onCreate builds the image
 * options and reads the extras, then wires the views, then calls loadGameDetail. That method
 * fetches JSON on a background thread, and parseGameDetail fills the shared gameInfo and
 * recommendList fields. The thread then posts MSG_DATA_LOADED or MSG_LOAD_FAILED to the handler,
 * whose handleMessage binds the views or shows the retry view. Scrolling fades the title bar in
 * through updateTitleAlpha, and the download and pre-install buttons open a GamePlatDialog. Pages
 * are started for result with request code 105, and a RESULT_FINISH coming back for that code is
 * passed on to the caller before this page finishes.
 */
package com.pelvevik.autorun.game;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.download.manager.DownLoadTask;
import com.pelvevik.autorun.BaseSwipeBackActivity;
import com.pelvevik.autorun.ImageListDetailActivity;
import com.pelvevik.autorun.LoginActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.fragment.GameFragment;
import com.pelvevik.autorun.game.adapter.GameListAdapter2;
import com.pelvevik.autorun.game.model.GameInfo;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.network.AppConfig;
import com.pelvevik.autorun.network.GamePlatDialog;
import com.pelvevik.autorun.util.DensityUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorun.view.MyScrollView;
import com.pelvevik.autorunmarket.HuangFileManagerActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.stats.StatReporter;

/**
 * 游戏详情
 */
public class GameDetailActivity extends BaseSwipeBackActivity implements
		View.OnClickListener, MessageCallback {
	/**
	 * Tag for the log lines; it is also passed to GameInfo.parse.
	 */
	private static final String TAG = GameDetailActivity.class
			.getSimpleName();

	/**
	 * Built from the "recom" array in parseGameDetail and set to null if reading that array
	 * throws.
	 */
	private List<GameInfo> recommendList;

	/**
	 * Number of screenshot slots drawn when gameInfo has no screenshot URLs; those slots get an
	 * empty URL and so show the default image.
	 */
	private final int defaultImageCount = 4;
	private String gameId;
	private Intent intent;
	private GameInfo gameInfo = null;
	/**
	 * Comes from the optional "sName" extra and, when non-empty, wins over gameInfo.shortName in
	 * getDisplayName.
	 */
	private String shortName;
	private DisplayImageOptions iconOptions;
	private DisplayImageOptions imageOptions;

	private View titleLayout;
	private View backButton;
	private TextView titleText;
	private View headRightLayout;
	private ImageView headRightImage;

	private LinearLayout topItemLayout;

	private static final int MSG_DATA_LOADED = 101;
	private static final int MSG_LOAD_FAILED = 102;
	/**
	 * Result code that onActivityResult forwards with setResult before finishing, so it climbs
	 * through a chain of detail pages that were each started with request code 105.
	 */
	private static final int RESULT_FINISH = 0x67;

	private MyScrollView scrollView;
	private ImageView gameIconView;
	private TextView gameNameView;
	private TextView downNumView;
	private TextView sizeView;
	private RatingBar ratingBar;

	private LinearLayout imageListLayout;

	private TextView descriptionView;

	private TextView downloadButton;
	private TextView preInstallButton;
	private CommonLoadAnimView loadView;
	/**
	 * Built with this activity as its MessageCallback; the worker thread in loadGameDetail only
	 * talks to the UI through the messages it sends here.
	 */
	private Handler handler = new MessageHandler(this);

	/**
	 * True between onResume and onPause.
	 */
	private boolean resumed = false;
	private final String statPrefix = "gamedetail_";

	/**
	 * Shows the loading overlay, with its background, while a download starts and hides it when
	 * the download finishes; the task-created event is ignored on this page.
	 */
	private GameListAdapter2.DownloadCallback downloadCallback = new GameListAdapter2.DownloadCallback() {

		@Override
		public void onDownloadStarted() {
			if (loadView != null) {
				loadView.showLoadingWithBackground(true);
			}
		}

		@Override
		public void onDownloadTaskCreated(GameInfo gameInfo, int[] location,
				int[] size) {

		}

		@Override
		public void onDownloadFinished() {
			if (loadView != null) {
				loadView.stopLoading();
			}
		}
	};

	/**
	 * Opens the platform dialog titled with the display name and acts on the chosen game. With no
	 * existing task it starts a download tied to the anchor view. With a task it launches the app
	 * if installed, installs it if the download succeeded, and otherwise shows a "downloading"
	 * toast.
	 */
	private void handleDownloadClick(final View anchor) {
		try {
			GamePlatDialog platDialog = new GamePlatDialog(GameDetailActivity.this);
			platDialog.setPlatListener(new GamePlatDialog.OnPlatSelectedListener() {

				@Override
				public void onPlatSelected(View view, GameInfo gameInfo) {
					try {
						// Existing tasks are looked up by the key that GameInfo.addPackPrefix
						// builds from the gameId.
						DownLoadTask task = GameFragment.getDownloadTaskByPack(
								getApplicationContext(),
								GameInfo.addPackPrefix(gameInfo.gameId));
						gameInfo.task = task;
						if (task == null) {
							// The anchor's screen rectangle goes to downloadWithView; for example,
							// a 300x120 px button at (40, 1800) gives location {40, 1800} and
							// bounds {300, 120}.
							int location[] = new int[2];
							anchor.getLocationOnScreen(location);
							int[] bounds = { anchor.getWidth(),
									anchor.getHeight() };
							GameListAdapter2.downloadWithView(
									getApplicationContext(), gameInfo, anchor,
									downloadCallback, true, location, bounds);
						} else {
							// Already installed: open it; downloaded: install it
							if (NetUtil.isAppInstalled(getApplicationContext(),
									task.gamepack)) {
								NetUtil.launchApp(getApplicationContext(), task.gamepack);
							} else {
								// task.state is compared with the DownloadManager status constant;
								// any state other than success counts as still downloading.
								if (DownloadManager.STATUS_SUCCESSFUL == task.state) {
									task.install(getApplicationContext());
								} else {
									Toast.makeText(getApplicationContext(),
											R.string.downloading,
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// getDisplayName needs gameInfo when no sName was passed; onClick returns early while
			// gameInfo is null, so the dialog only opens after data has loaded.
			platDialog.show(getDisplayName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from onCreate and from the retry view, and it starts a new thread on each call. Each
	 * run sends one message: MSG_DATA_LOADED when parsing left gameInfo non-null, otherwise
	 * MSG_LOAD_FAILED. gameInfo is written on the worker thread and only read by the UI after that
	 * message arrives.
	 */
	private void loadGameDetail(final String id) {
		try {
			showLoading();
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// The API takes a JSON array of ids, so the id "123" is sent as ["123"].
						JSONArray ids = new JSONArray();
						ids.put(id);

						Logger.e(TAG, "search id=" + ids.toString());
						String data = ApiClient.getGameInfo(ids.toString(),
								getApplicationContext());
						Logger.e(TAG, "data=" + data);
						if (data != null) {
							parseGameDetail(data);
							if (gameInfo != null) {
								Logger.e(TAG, "gameInfo != null");
								handler.sendEmptyMessage(MSG_DATA_LOADED);
								return;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Reached on a null response, when gameInfo is still null after parsing, or
					// when an exception was thrown.
					handler.sendEmptyMessage(MSG_LOAD_FAILED);
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Fades the title bar in and shows the title as the page scrolls down
	private void updateTitleAlpha() {
		try {
			int y = scrollView.getScrollY();
			// The offset is 80 dp in pixels; at density 2 it is 160 px.
			int verticalOffset = DensityUtils.dip2px(getApplicationContext(), 80);
			// Beyond twice the offset y is held at twice the offset; alpha is already clamped to 255
			// from one offset onward.
			if (y > verticalOffset * 2) {
				y = verticalOffset * 2;
			}
			// With an offset of 160 px, y = 80 gives factor 0.5 and alpha 127, and y = 160 or more
			// gives 255 (fully opaque white).
			float factor = y * 1.0f / verticalOffset;
			int alphas = (int) (255 * factor);
			if (alphas < 0) {
				alphas = 0;
			}
			if (alphas > 0xff) {
				alphas = 0xff;
			}
			int color = Color.argb(alphas, 0xff, 0xff, 0xff);
			titleLayout.setBackgroundColor(color);
			// The title text appears from half the offset onward; with a 160 px offset that is 80
			// px of scroll, the point where the bar is about half opaque.
			if (y >= verticalOffset / 2) {
				titleText.setText(getDisplayName());
			} else {
				titleText.setText("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initData() {
		// 初始化显示配置
		try {
			// Images are cached on disk but not in memory, and decoded as RGB_565 (2 bytes per
			// pixel, no alpha) to keep bitmaps small.
			iconOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.app_ico_default_img)
					.showImageForEmptyUri(R.drawable.app_ico_default_img)
					.showImageOnFail(R.drawable.app_ico_default_img)
					.showImageOnLoading(R.drawable.app_ico_default_img)
					.cacheInMemory(false).cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();

			imageOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.app_image_default)
					.showImageForEmptyUri(R.drawable.app_image_default)
					.showImageOnFail(R.drawable.app_image_default)
					.cacheInMemory(false).cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();

			// A missing "gameId" extra leaves gameId null, and that null value is what
			// loadGameDetail receives.
			intent = getIntent();
			gameId = intent.getStringExtra("gameId");
			// Without "sName", shortName stays null and getDisplayName falls back to the loaded
			// gameInfo.
			if (intent.hasExtra("sName")) {
				shortName = intent.getStringExtra("sName");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must run after setContentView because every lookup uses the layout set there; the retry
	 * listener reloads the same gameId.
	 */
	private void initViews() {
		try {
			titleLayout = findViewById(R.id.titleLay);
			backButton = findViewById(R.id.head_back);
			titleText = (TextView) findViewById(R.id.head_title);
			headRightLayout = findViewById(R.id.head_right_image);
			headRightImage = (ImageView) findViewById(R.id.head_right_imageview);

			topItemLayout = (LinearLayout) findViewById(R.id.top_item);
			gameIconView = (ImageView) findViewById(R.id.gameIcon);
			gameNameView = (TextView) findViewById(R.id.gameName);
			downNumView = (TextView) findViewById(R.id.gamedetail_downNum);
			sizeView = (TextView) findViewById(R.id.gamedetail_size);
			ratingBar = (RatingBar) findViewById(R.id.ratingBar);

			scrollView = (MyScrollView) findViewById(R.id.scrollView);

			imageListLayout = (LinearLayout) findViewById(R.id.imageList);

			descriptionView = (TextView) findViewById(R.id.gamedetail_text);

			downloadButton = (TextView) findViewById(R.id.download_lay);
			preInstallButton = (TextView) findViewById(R.id.preInstall);

			loadView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
			loadView.setRetryListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					loadGameDetail(gameId);
				}
			});
			backButton.setOnClickListener(this);

			headRightImage
					.setImageResource(R.drawable.fragment_game_top_head_download_img);
			// INVISIBLE, unlike GONE, keeps the space of the hidden download entry in the header.
			if (AppConfig.canShowDownload()) {
				headRightLayout.setVisibility(View.VISIBLE);
				headRightLayout.setOnClickListener(this);
			} else {
				headRightLayout.setVisibility(View.INVISIBLE);
			}
			downloadButton.setOnClickListener(this);
			preInstallButton.setOnClickListener(this);

			// The title starts fully transparent, which matches alpha 0 at scroll 0, until the
			// first scroll calls updateTitleAlpha.
			int color = Color.argb(0, 0xff, 0xff, 0xff);
			titleLayout.setBackgroundColor(color);

			scrollView
					.setScrollChangedListener(new MyScrollView.OnScrollChangedListener() {

						@Override
						public void onScrollChanged() {
							updateTitleAlpha();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the worker thread. It accepts only a response with code "200" whose "data" array
	 * holds exactly one object; any other response leaves gameInfo as it was. An exception while
	 * reading the recommended games only clears recommendList, while any other exception sets
	 * gameInfo to null.
	 */
	private void parseGameDetail(String data) {
		try {
			JSONObject jobj = new JSONObject(data);
			if ("200".equals(jobj.getString("code"))) {
				JSONArray arrayData = JsonUtils.getJSONArray("data", jobj);
				// One id was requested, so zero results or several results are both treated as no
				// result.
				if (arrayData != null && arrayData.length() == 1) {
					JSONObject jobject = (JSONObject) arrayData.opt(0);
					gameInfo = GameInfo.parse(TAG, jobject);
					JSONArray imgs = JsonUtils.getJSONArray("imgs", jobject);
					gameInfo.screenshotUrls = new ArrayList<String>();
					// The null check inside the loop condition turns a missing "imgs" array into
					// an empty list, which populateImageList then treats as no screenshots.
					for ( int i = 0 ; imgs != null && i < imgs.length(); i++) {
						String img = imgs.get(i).toString();
						gameInfo.screenshotUrls.add(img);
					}
					try {
						// recommended games
						JSONArray appsArray = jobject.getJSONArray("recom");
						recommendList = new ArrayList<GameInfo>();
						for (int i = 0; i < appsArray.length(); i++) {
							JSONObject appsObject = (JSONObject) appsArray
									.opt(i);
							GameInfo item = new GameInfo();
							item.gameId = JsonUtils.getString("id", appsObject);
							item.gameName = JsonUtils.getString("name", appsObject);
							item.shortName = JsonUtils.getString("sname", appsObject);
							item.iconUrl = JsonUtils.getString("icon", appsObject);
							item.downloadUrl = JsonUtils.getString("down_url", appsObject);
							item.description = JsonUtils.getString("des", appsObject);
							item.fileSize = JsonUtils.getString("bsize", appsObject);
							// alias and shortName are both read from the "sname" key.
							item.alias = JsonUtils.getString("sname", appsObject);
							item.downloadCount = JsonUtils.getString("down_num", appsObject);
							item.versionTag = JsonUtils.getString("v_tag", appsObject);
							item.score = JsonUtils.getString("g_score", appsObject);
							recommendList.add(item);
						}

					} catch (Exception e) {
						recommendList = null;
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			gameInfo = null;
			e.printStackTrace();
		}

	}

	/**
	 * Draws one 101x180 dp slot per screenshot URL, or defaultImageCount placeholders when there
	 * are none. The first slot has only a 5 dp right margin; later slots have 5 dp on both sides,
	 * so gaps after the first one are 10 dp. Existing children are removed first, so binding again
	 * does not duplicate the slots.
	 */
	private void populateImageList() {

		try {
			int len = defaultImageCount;
			if (gameInfo != null && gameInfo.screenshotUrls.size() > 0) {
				len = gameInfo.screenshotUrls.size();
			}
			if (imageListLayout.getChildCount() > 0) {
				imageListLayout.removeAllViews();
			}
			for (int i = 0; i < len; i++) {
				// The slot index is captured so a click opens the image viewer at that screenshot.
				final int index = i;
				final ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						DensityUtils.dip2px(this, 101), DensityUtils.dip2px(this, 180));
				if (i == 0) {
					param.setMargins(0, 0, DensityUtils.dip2px(this, 5), 0);
				} else {
					param.setMargins(DensityUtils.dip2px(this, 5), 0,
							DensityUtils.dip2px(this, 5), 0);
				}
				imageView.setLayoutParams(param);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				// Placeholder slots keep an empty URL, which makes the loader show the empty-URI
				// default image.
				String url = "";
				if (gameInfo.screenshotUrls != null && i < gameInfo.screenshotUrls.size()) {
					url = gameInfo.screenshotUrls.get(i);
				}
				ImageLoader.getInstance().displayImage(url, imageView, imageOptions, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String arg0, View arg1) {
						
					}
					
					@Override
					public void onLoadingFailed(String arg0, View arg1,
							FailReason arg2) {
						
					}
					
					@Override
					public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
						// After a load, the fixed slot size is replaced by wrap_content so the
						// view takes on the bitmap's own size.
						LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) imageView.getLayoutParams();
						param.width = LinearLayout.LayoutParams.WRAP_CONTENT;
						param.height = LinearLayout.LayoutParams.WRAP_CONTENT;
						imageView.setLayoutParams(param);
					}
					
					@Override
					public void onLoadingCancelled(String arg0, View arg1) {
						
					}
				});
				
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						try {
							// Placeholder slots do nothing on click because screenshotUrls is empty.
							if (gameInfo.screenshotUrls != null && gameInfo.screenshotUrls.size() > 0) {
								ImageListDetailActivity.start(GameDetailActivity.this,
										gameInfo.screenshotUrls, index);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				imageListLayout.addView(imageView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void launch(Activity activity, GameInfo appInfo) {
		// Uses the game's id and shortName; a null shortName simply omits the "sName" extra.
		launchWithIds(activity, appInfo.gameId, appInfo.shortName);
	}

	public static void launchWithIds(Activity activity, String gameId,
			String sName) {
		try {
			// Records a "game_detail" stat event with the id before the page starts.
			StatReporter.getInstance().enqueue("game_detail", gameId);
			Intent intent = new Intent(activity, GameDetailActivity.class);
			intent.putExtra("gameId", gameId);
			if (sName != null) {
				intent.putExtra("sName", sName);
			}
			// Request code 105 is the one onActivityResult checks, so a page opened from here can
			// pass RESULT_FINISH back up.
			activity.startActivityForResult(intent, 105);
		} catch (Exception e) {
			e.printStackTrace();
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

	private void updateInstallButtons() {
		try {
			// The pre-install button shows only for hasSjFlag games; the download button follows the
			// same rule in both branches: a non-empty URL and downloads allowed by config.
			if (gameInfo.hasSjFlag()) {
				if (!TextUtils.isEmpty(gameInfo.downloadUrl)
						&& AppConfig.canShowDownload()) {
					downloadButton.setVisibility(View.VISIBLE);
				} else {
					downloadButton.setVisibility(View.GONE);
				}
				preInstallButton.setVisibility(View.VISIBLE);
			} else {
				if (!TextUtils.isEmpty(gameInfo.downloadUrl)
						&& AppConfig.canShowDownload()) {
					downloadButton.setVisibility(View.VISIBLE);
				} else {
					downloadButton.setVisibility(View.GONE);
				}
				preInstallButton.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from handleMessage only after gameInfo is non-null. It fills the header, description,
	 * rating and icon, then the screenshots and buttons, which depend on the parsed fields.
	 */
	private void bindGameInfo() {
		try {
			scrollView.setVisibility(View.VISIBLE);
			gameNameView.setText(getDisplayName());
			// The download count string is put into the game_download_num_des format string as is.
			String numtext = String.format(
					getString(R.string.game_download_num_des),
					gameInfo.downloadCount);
			downNumView.setText(numtext);
			// 设置大小
			GameListAdapter2.showFileSize(getApplicationContext(), sizeView,
					gameInfo);
			descriptionView.setText(gameInfo.description);
			if (!TextUtils.isEmpty(gameInfo.score)) {
				// The score is parsed as a float and truncated, e.g. "4.7" gives progress 4. A
				// non-numeric score gives 0.
				int score = 0;
				try {
					score = (int) Float.parseFloat(gameInfo.score);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				ratingBar.setProgress(score);
			} else {
				ratingBar.setProgress(0);
			}
			ImageLoader.getInstance().displayImage(gameInfo.iconUrl,
					gameIconView, iconOptions);
			populateImageList();
			updateInstallButtons();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prefers the "sName" passed at launch and otherwise reads gameInfo.shortName, so it needs
	 * loaded data when no sName was given.
	 */
	public String getDisplayName() {
		if (!TextUtils.isEmpty(shortName)) {
			return shortName;
		}
		return gameInfo.shortName;
	}

	/**
	 * Runs on the handler's thread and is the only place where the loaded data reaches the views.
	 */
	@Override
	public void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case MSG_DATA_LOADED:
				hideLoading();
				if (gameInfo != null) {
					bindGameInfo();
				} else {
					// error
					handler.sendEmptyMessage(MSG_LOAD_FAILED);
				}
				break;
			case MSG_LOAD_FAILED:
				hideLoading();
				// The fail view retries through the listener set in initViews, which calls
				// loadGameDetail again.
				loadView.showFailView();
				Toast.makeText(this, R.string.load_data_fail,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results for request code 105 with RESULT_FINISH are forwarded; all others are
		// ignored.
		if (requestCode == 105 && resultCode == RESULT_FINISH) {
			try {
				setResult(resultCode, data);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.download_lay:
				// Download clicks are ignored until the detail data has loaded.
				if (gameInfo == null) {
					return;
				}
				handleDownloadClick(downloadButton);
				break;
			case R.id.preInstall:
				// Pre-install needs an active term; without one, the login screen opens with all
				// three options false and nothing else happens.
				if (!ApiConfig.hasActiveTerm()) {
					LoginActivity.launchLoginWithOptions(GameDetailActivity.this, false, false, false);
					return;
				}
				GamePlatDialog platDialog = new GamePlatDialog(GameDetailActivity.this);
				// The dialog gets the display name, the flag true, and the game's sjFlag.
				platDialog.showForGame(getDisplayName(), true,
						gameInfo.sjFlag);
				break;
			case R.id.head_back:
				finish();
				break;
			case R.id.head_right_image:
				HuangFileManagerActivity.startAtPage(this, 0);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The order matters: initData sets gameId and the options, initViews needs the layout, and
	 * loadGameDetail needs loadView for its loading state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gamedetail);
		initData();
		initViews();
		loadGameDetail(gameId);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The analytics pause call is paired with the resume call in onResume.
		MobclickAgent.onPause(this);
		resumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		resumed = true;
	}
}
