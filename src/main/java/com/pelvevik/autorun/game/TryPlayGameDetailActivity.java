/*
 * Shows one game's detail page and lets the user download or try the game. onCreate reads the game
 * id from the intent and wires the views, then loadGameDetail fetches JSON on a background
 * runnable. That runnable fills gameInfo and coverUrl and posts MSG_DATA_LOADED or MSG_DATA_FAILED
 * through handler, and handleMessage then binds the views or shows the retry view. bindGameInfo
 * fills the text fields, adds the screenshot strip and sets which buttons show, while scrolling
 * recolours the title bar. Clicks start a try-play request through TryPlayPresenter, start a
 * download through startDownload, or open the file manager page.
 */
package com.pelvevik.autorun.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.BaseSwipeBackActivity;
import com.pelvevik.autorun.ImageListDetailActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.fragment.GameFragment;
import com.pelvevik.autorun.game.adapter.GameListAdapter2;
import com.pelvevik.autorun.game.adapter.GameListAdapter2.DownloadCallback;
import com.pelvevik.autorun.game.model.GameInfo;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.network.AppConfig;
import com.pelvevik.autorun.network.TryPlayPresenter;
import com.pelvevik.autorun.util.DensityUtils;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorun.view.MyScrollView;
import com.pelvevik.autorunmarket.HuangFileManagerActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import app.stats.StatReporter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TryPlayGameDetailActivity extends BaseSwipeBackActivity
		implements View.OnClickListener, MessageCallback {
	/**
	 * Also passed to GameInfo.parse as its first argument when the response is parsed.
	 */
	private static final String TAG = TryPlayGameDetailActivity.class
			.getSimpleName();
	// 加载应用图标，应用截图的DisplayImageOptions
	private DisplayImageOptions iconOptions, imageOptions;
	// 标题栏
	private View titleLayout, backView;
	private TextView titleText;

	// 顶部右侧下载按钮
	private View headRightImageLayout;
	private ImageView headRightImageView;

	// 滚动容器
	private MyScrollView scrollView;

	// 上部分
	private View topLayout;
	private ImageView topImageView, gameIconView;
	private TextView gameNameText, subNameText, sizeText, scoreText,
			downNum1Text, downNum2Text;
	private RatingBar ratingBar;

	// 应用的截图
	private LinearLayout imageListLayout;
	// 游戏描述
	private TextView descriptionText;

	// 下载按钮
	private TextView downloadLayout, preInstallText;

	/**
	 * Written by parseGameInfo on the background runnable and read by the binding and click code
	 * after MSG_DATA_LOADED. It stays null until a load succeeds and is set back to null when
	 * parsing throws.
	 */
	private GameInfo gameInfo = null;
	/**
	 * First entry of the "imgs" array, shown as the large top image. It stays null when that array
	 * is missing or empty, and the image loader then shows the empty-URI default drawable.
	 */
	private String coverUrl = null;
	private String gameId;
	private TryPlayPresenter tryPlayHelper;
	/**
	 * Number of placeholder screenshot views that addScreenshots creates when the game has no
	 * screenshot URLs.
	 */
	private final int defaultImageCount = 4;
	private final String keyPrefix = "gamedetail_";

	// 进度框
	private AlertDialog loadingDialog;

	/**
	 * Built with this activity as its MessageCallback, so the messages posted by the load runnable
	 * arrive in handleMessage. It is also handed to GameFragment.requestTryPlay.
	 */
	private Handler handler = new MessageHandler(this);
	/**
	 * True between onResume and onPause.
	 */
	private boolean isResumed = false;
	// 显示加载进度条的view
	private CommonLoadAnimView loadView;

	/***
	 * 点击下载直接
	 * 
	 * @param context
	 * @param v
	 * @param info
	 */
	public static void downloadGame(Context context, View v, GameInfo info) {
		// A null callback means the loading view gets no start or finish updates for this
		// download.
		startDownload(context, v, info, null);
	}

	/***
	 * 点击下载直接开始下载
	 * 
	 * @param context
	 * @param v
	 * @param info
	 * @param callback
	 */
	private static void startDownload(Context context, View v, GameInfo info,
			DownloadCallback callback) {
		// A null game does nothing.
		if (info == null) {
			return;
		}
		try {
			// Looks for an existing download task under the game id with the package prefix added.
			// The result is stored on info.task, so the caller's GameInfo reflects it.
			info.task = GameFragment.getDownloadTaskByPack(context,
					GameInfo.addPackPrefix(info.gameId));
			// A new download starts only when no task exists. The clicked view's screen position
			// and size are passed on as the start point and size for downloadWithView. If a task
			// already exists, the user gets a "downloading" toast instead.
			if (info.task == null) {
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				int[] imageSize = { v.getWidth(), v.getHeight() };
				GameListAdapter2.downloadWithView(context, info, v, callback,
						true, location, imageSize);
			} else {
				Toast.makeText(context, R.string.downloading, Toast.LENGTH_SHORT)
						.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/***
	 * 开始下载
	 * 
	 * @param v
	 */
	private void onDownloadClicked(final View v) {
		try {
			if (gameInfo == null) {
				return;
			}
			// Passes downloadListener, so the loading overlay follows the download's start and
			// finish.
			startDownload(getApplicationContext(), v, gameInfo,
					downloadListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the loading overlay with a background when a download starts and stops it when the
	 * download finishes. Task creation is ignored.
	 */
	private DownloadCallback downloadListener = new DownloadCallback() {
		@Override
		public void onDownloadTaskCreated(GameInfo info, int[] fromLocation,
				int[] imageSize) {
		}

		@Override
		public void onDownloadStarted() {
			if (loadView != null) {
				loadView.showLoadingWithBackground(true);
			}
		}

		@Override
		public void onDownloadFinished() {
			if (loadView != null) {
				loadView.stopLoading();
			}
		}

	};

	private void loadGameDetail(final String id) {
		try {
			// Both outcomes of the runnable end in handleMessage, which calls hideLoading, so the
			// spinner is always cleared.
			showLoading();
			ApiClient.runInBackground(new Runnable() {

				@Override
				public void run() {
					try {
						// The single id is wrapped in a JSON array, so id "12" is sent as the
						// string ["12"].
						JSONArray array = new JSONArray();
						array.put(id);
						Logger.e(TAG, "search id=" + array.toString());
						String data = ApiClient.getGameInfo(array.toString(),
								getApplicationContext());
						Logger.e(TAG, "data=" + data);
						// Only a non-null response that leaves gameInfo non-null counts as
						// success. A null response, a null gameInfo or any exception falls through
						// to MSG_DATA_FAILED.
						if (data != null) {
							parseGameInfo(data);
							if (gameInfo != null) {
								Logger.e(TAG, "gameInfo != null");
								handler.sendEmptyMessage(MSG_DATA_LOADED);
								return;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(MSG_DATA_FAILED);

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/***
	 * 开始试玩
	 * 
	 * @param gi
	 * @param needProgress
	 */
	private void startTryPlay(final GameInfo gi, final boolean needProgress) {
		try {
			// With no network it only shows a toast. Otherwise it logs the try event, shows the
			// optional progress dialog, and sends the request with handler so the reply comes back
			// as a message.
			if (!NetUtil.isNetworkAvailable(getApplicationContext())) {
				Toast.makeText(getApplicationContext(), R.string.no_network,
						Toast.LENGTH_SHORT).show();
				return;
			}
			StatReporter.getInstance().enqueue("game_try", gi.gameId);
			if (needProgress) {
				loadingDialog = DialogUtils.showProgressDialog(this,
						R.string.please_wait);
			}
			GameFragment.requestTryPlay(gi, handler, getApplicationContext());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/***
	 * 根据滚动距离改变title alpha值
	 */
	private void updateTitleAlpha() {
		try {
			int scrollY = scrollView.getScrollY();

			Context ctx = getApplicationContext();
			// With d = dip2px(65), alpha = (scrollY + d - top) / d * 255, so it rises from 0 at
			// scrollY = top - d to 255 at scrollY = top. For example, d = 130 and top = 400 at
			// scrollY = 335 gives 65/130*255 = 127.5, which becomes 127.
			float alpha = (scrollY + DensityUtils.dip2px(ctx, 65) - topLayout
					.getTop()) * 1.0f / DensityUtils.dip2px(ctx, 65) * 255;
			int ialpha = (int) alpha;
			if (ialpha < 0) {
				ialpha = 0;
			} else if (ialpha > 255) {
				ialpha = 255;
			}
			titleLayout.setBackgroundColor(Color.argb(ialpha, 255, 255, 255));
			// The title's selected state works as a flag, so the name and the right icon state
			// change only when scrolling crosses the top of topLayout, not on every scroll event.
			if (scrollY >= topLayout.getTop()) {
				if (!titleText.isSelected()) {
					titleText.setSelected(true);
					titleText.setText(gameInfo.gameName);
					headRightImageLayout.setSelected(true);
				}
			} else {
				if (titleText.isSelected()) {
					titleText.setSelected(false);
					titleText.setText("");
					headRightImageLayout.setSelected(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/***
	 * 初始化数据
	 */
	private void initData() {
		try {
			// Icons are cached on disk only and decoded as RGB_565.
			iconOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.app_ico_default_img)
					.showImageForEmptyUri(R.drawable.app_ico_default_img)
					.showImageOnFail(R.drawable.app_ico_default_img)
					.showImageOnLoading(R.drawable.app_ico_default_img)
					.cacheInMemory(false).cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			// Screenshots use the same caching but are drawn with 17dp rounded corners.
			imageOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.app_image_default)
					.showImageForEmptyUri(R.drawable.app_image_default)
					.showImageOnFail(R.drawable.app_image_default)
					.displayer(
							new RoundedBitmapDisplayer(DensityUtils.dip2px(
									getApplicationContext(), 17)))
					.cacheInMemory(false).cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();

			// Read from the "gameId" extra that openDetail puts on the intent.
			gameId = getIntent().getStringExtra("gameId");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/***
	 * 初始化view
	 */
	private void initViews() {
		try {
			titleLayout = findViewById(R.id.titleLay);
			backView = findViewById(R.id.head_back);
			titleText = (TextView) findViewById(R.id.head_title);
			titleText.setSelected(false);

			headRightImageLayout = findViewById(R.id.head_right_image);
			headRightImageView = (ImageView) findViewById(R.id.head_right_imageview);

			topImageView = (ImageView) findViewById(R.id.topShowImage);
			topLayout = findViewById(R.id.top);
			gameIconView = (ImageView) findViewById(R.id.gameIcon);
			gameNameText = (TextView) findViewById(R.id.gameName);
			subNameText = (TextView) findViewById(R.id.sName);
			sizeText = (TextView) findViewById(R.id.gamedetail_size);
			scoreText = (TextView) findViewById(R.id.score);
			ratingBar = (RatingBar) findViewById(R.id.ratingBar);
			downNum1Text = (TextView) findViewById(R.id.gamedetail_downNum1);
			downNum2Text = (TextView) findViewById(R.id.gamedetail_downNum2);
			scrollView = (MyScrollView) findViewById(R.id.scrollView);

			imageListLayout = (LinearLayout) findViewById(R.id.imageList);
			descriptionText = (TextView) findViewById(R.id.gamedetail_text);
			downloadLayout = (TextView) findViewById(R.id.download_lay);
			preInstallText = (TextView) findViewById(R.id.preInstall);
			loadView = (CommonLoadAnimView) findViewById(R.id.common_loadview);

			// Retry reloads the same id that initData read.
			loadView.setRetryListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					loadGameDetail(gameId);
				}
			});

			backView.setOnClickListener(this);

			headRightImageView
					.setImageResource(R.drawable.game_detail_top_download_bg);
			// INVISIBLE, unlike GONE, keeps the header slot's space when downloads are not
			// allowed.
			if (AppConfig.canShowDownload()) {
				headRightImageLayout.setVisibility(View.VISIBLE);
				headRightImageLayout.setOnClickListener(this);
			} else {
				headRightImageLayout.setVisibility(View.INVISIBLE);
			}
			downloadLayout.setOnClickListener(this);
			preInstallText.setText(R.string.tryplay_now);
			preInstallText.setOnClickListener(this);

			// The title bar starts fully transparent white, and updateTitleAlpha takes over once
			// the user scrolls.
			int alpha = 0;
			titleLayout.setBackgroundColor(Color.argb(alpha, 255, 255, 255));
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

	/***
	 * 从json字符串数据中解析出应用信息
	 * 
	 * @param data
	 */
	private void parseGameInfo(String data) {
		try {
			JSONObject json = new JSONObject(data);
			// Only code "200" is parsed, and any other code leaves gameInfo as it was. A missing
			// "code" key throws, and the catch below sets gameInfo to null.
			String code = json.getString("code");
			if ("200".equals(code)) {
				JSONArray array = JsonUtils.getJSONArray("data", json);
				if (array == null) {
					return;
				}
				int count = array.length();
				// Exactly one item is expected because loadGameDetail asks for one id. Any other
				// count returns without touching gameInfo.
				if (count != 1) {
					return;
				}
				json = (JSONObject) array.opt(0);
				gameInfo = GameInfo.parse(TAG, json);

				// json now points at the single game item, so "imgs" is read from the game rather
				// than from the response.
				array = JsonUtils.getJSONArray("imgs", json);
				gameInfo.screenshotUrls = new ArrayList<String>();

				// The first image URL is the cover shown at the top. Only the remaining URLs
				// become screenshots in screenshotUrls.
				for (int i = 0; array != null && i < array.length(); i++) {
					String url = array.get(i).toString();
					if (i == 0) {
						coverUrl = url;
						continue;
					}
					gameInfo.screenshotUrls.add(url);
				}
			}

		} catch (Exception e) {
			gameInfo = null;
			e.printStackTrace();
		}
	}

	/***
	 * 动态添加游戏截图
	 */
	private void addScreenshots() {
		try {
			int nCount = defaultImageCount;
			// Uses the real screenshot count when there is at least one, otherwise
			// defaultImageCount placeholders.
			if (gameInfo != null && gameInfo.screenshotUrls.size() > 0) {
				nCount = gameInfo.screenshotUrls.size();
			}
			if (imageListLayout.getChildCount() > 0) {
				imageListLayout.removeAllViews();
			}
			int[] ps = DensityUtils.getScreenSize(getApplicationContext());
			int width = ps[0];
			// Sizes scale from a 720px-wide base. A 1080px screen gives mw = 1.5, so portrait
			// shots become 459x831. With tcFlag 1 the shot spans the width minus 32dp of margins
			// and is 306*mw tall. The dp fallbacks apply only when the screen width is 0.
			float mw = width * 1.0f / 720;
			int dp_4 = DensityUtils.dip2px(getApplicationContext(), 4);
			// 其他尺寸都是按手机720宽度为基本通过比例来得出
			int iWidth = 0, iHeight = 0;
			if (1 == gameInfo.tcFlag) {
				iWidth = width - dp_4 * 4 * 2;
				if (mw > 0) {
					iHeight = (int) (306 * mw);
				} else {
					iHeight = DensityUtils.dip2px(getApplicationContext(), 153);
				}
			} else {
				if (mw > 0) {
					iWidth = (int) (306 * mw);
					iHeight = (int) (554 * mw);
				} else {
					iWidth = DensityUtils.dip2px(getApplicationContext(), 153);
					iHeight = DensityUtils.dip2px(getApplicationContext(), 272);
				}
			}

			for (int i = 0; i < nCount; i++) {
				ImageView iv = new ImageView(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						iWidth, iHeight);

				// The first view gets a 16dp left margin, the last a 16dp right margin, and the
				// rest 4dp on each side. With a single view only the first branch runs, so its
				// right margin is 4dp.
				if (i == 0) {
					lp.setMargins(dp_4 * 4, 0, dp_4, 0);
				} else if (i == nCount - 1) {
					lp.setMargins(dp_4, 0, dp_4 * 4, 0);
				} else {
					lp.setMargins(dp_4, 0, dp_4, 0);
				}
				iv.setLayoutParams(lp);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				// Placeholders keep an empty URL, so imageOptions shows its empty-URI drawable.
				String imageUrl = "";
				// 没有截图时显示默认数量的占位图
				if (gameInfo.screenshotUrls != null && i < gameInfo.screenshotUrls.size()) {
					imageUrl = gameInfo.screenshotUrls.get(i);
				}
				ImageLoader.getInstance().displayImage(imageUrl, iv,
						imageOptions, new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
							}
						});
				// Captured so the click handler opens the viewer at this shot.
				final int position = i;
				iv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// Placeholders open nothing. For real shots, position is the same
							// index as in screenshotUrls.
							if (gameInfo.screenshotUrls != null
									&& gameInfo.screenshotUrls.size() > 0) {
								ImageListDetailActivity.start(
										TryPlayGameDetailActivity.this,
										gameInfo.screenshotUrls, position);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				imageListLayout.addView(iv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void open(Activity activity, GameInfo info) {
		// Forwards the game's id and short name.
		openDetail(activity, info.gameId, info.shortName);
	}

	/***
	 * 打开应用详情页面
	 * 
	 * @param activity
	 * @param gameId
	 * @param sName
	 */
	public static void openDetail(Activity activity, String gameId, String sName) {
		try {
			// Logs a detail view before launching. Request code 105 is the code that
			// onActivityResult in this class checks.
			StatReporter.getInstance().enqueue("game_detail", gameId);
			Intent intent = new Intent(activity,
					TryPlayGameDetailActivity.class);
			intent.putExtra("gameId", gameId);
			if (sName != null) {
				intent.putExtra("sName", sName);
			}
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

	/***
	 * 更新下载按钮相关的显示
	 */
	private void updateDownloadButtons() {
		try {
			// The download button shows only when there is a download URL and AppConfig allows
			// downloads. The try-play button is always made visible.
			if (gameInfo.hasSjFlag()) {
				//设置下载按钮是否显示
				if (!TextUtils.isEmpty(gameInfo.downloadUrl)
						&& AppConfig.canShowDownload()) {
					downloadLayout.setVisibility(View.VISIBLE);
				} else {
					downloadLayout.setVisibility(View.GONE);
				}
				//设置试玩按钮显示
				preInstallText.setVisibility(View.VISIBLE);
			} else {
				//设置下载按钮是否显示
				if (!TextUtils.isEmpty(gameInfo.downloadUrl)
						&& AppConfig.canShowDownload()) {
					downloadLayout.setVisibility(View.VISIBLE);
				} else {
					downloadLayout.setVisibility(View.GONE);
				}
				//设置试玩按钮显示
				preInstallText.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/***
	 * 显示数据图片
	 */
	private void bindGameInfo() {
		try {
			scrollView.setVisibility(View.VISIBLE);
			// The cover uses the default image without rounded corners.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.app_image_default)
					.showImageForEmptyUri(R.drawable.app_image_default)
					.showImageOnFail(R.drawable.app_image_default)
					.showImageOnLoading(R.drawable.app_image_default)
					.cacheInMemory(false).cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			ImageLoader.getInstance().displayImage(coverUrl, topImageView,
					options);
			gameNameText.setText(gameInfo.gameName);
			subNameText.setText(gameInfo.shortName);
			GameListAdapter2.showFileSize(getApplicationContext(), sizeText,
					gameInfo);

			// A count that is missing or not a number stays 0. So 999 shows "<1 千", 5600 shows "5
			// 千+", and 123456 shows "12 万+". Negative values also fall in the first branch.
			int download = 0;
			try {
				download = Integer.parseInt(gameInfo.downloadCount);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (download < 1000) {
				downNum1Text.setText("<1");
				downNum2Text.setText("千");
			} else if (download >= 1000 && download < 10000) {
				downNum1Text.setText(download / 1000 + "");
				downNum2Text.setText("千+");
			} else {
				downNum1Text.setText(download / 10000 + "");
				downNum2Text.setText("万+");
			}
			descriptionText.setText(gameInfo.description);
			if (!TextUtils.isEmpty(gameInfo.score)) {
				scoreText.setText(gameInfo.score);
				// The score is truncated to an int for the bar, so "4.7" sets progress 4. A score
				// that is not a number gives 0.
				int rating = 0;
				try {
					rating = (int) Float.parseFloat(gameInfo.score);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				ratingBar.setProgress(rating);
			} else {
				// An empty score shows "0" and an empty bar.
				scoreText.setText(0 + "");
				ratingBar.setProgress(0);
			}
			ImageLoader.getInstance().displayImage(gameInfo.iconUrl,
					gameIconView, iconOptions);
			// Runs after gameInfo is known to be non-null, because addScreenshots and
			// updateDownloadButtons dereference it.
			addScreenshots();
			updateDownloadButtons();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Message codes posted by the load runnable and handled in handleMessage.
	 */
	private static final int MSG_DATA_LOADED = 101;
	private static final int MSG_DATA_FAILED = 102;
	/**
	 * Result code that, for request 105, makes this activity pass the result up and finish.
	 */
	private static final int RESULT_DOWNLOAD_DONE = 103;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		// A transparent, translucent status bar lets the layout extend beneath it, behind the
		// title bar that starts transparent.
		window.setStatusBarColor(Color.TRANSPARENT);
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activtiy_tryplay_gamedetail);
		// initData must come first so gameId is set, and initViews must come before loadGameDetail
		// so loadView exists for showLoading.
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
		MobclickAgent.onPause(this);
		isResumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		isResumed = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 105) {
			// Forwards the child's result and data to this activity's own caller.
			if (resultCode == RESULT_DOWNLOAD_DONE) {
				try {
					setResult(resultCode, data);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.head_back:
				finish();
				break;
			case R.id.preInstall:
				try {
					// Someone who has tried a game before and has no active term gets a tip dialog
					// instead of a request. The presenter is created on first use and then reused.
					if (!TryPlayPresenter.isFirstTryPlay(getApplicationContext())
							&& !ApiConfig.hasActiveTerm()) {
						Logger.e(TAG, "非第一次玩且没有登录");
						DialogUtils
								.showTipDialog(this,
										getString(R.string.tryplay_more_times),
										null);
						return;
					}
					if (tryPlayHelper == null) {
						tryPlayHelper = new TryPlayPresenter(this);
					}
					tryPlayHelper.requestTryPlay(gameInfo);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.head_right_image:
				HuangFileManagerActivity.startAtPage(this, 0);
				break;
			case R.id.download_lay:
				// Download clicks are ignored until the detail has loaded.
				if (gameInfo == null) {
					return;
				}
				onDownloadClicked(downloadLayout);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handleMessage(android.os.Message msg) {
		try {
			switch (msg.what) {
			case MSG_DATA_LOADED:
				hideLoading();
				if (gameInfo != null) {
					bindGameInfo();
				} else {
					// A loaded message with no game is turned into the failure path.
					handler.sendEmptyMessage(MSG_DATA_FAILED);
				}
				break;
			case MSG_DATA_FAILED:
				hideLoading();
				// Shows the fail view, whose retry listener was set in initViews.
				loadView.showFailView();
				Toast.makeText(this, R.string.load_data_fail, Toast.LENGTH_SHORT)
						.show();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
