/*
 * Full-screen video player screen: it reads a video path or a queue position from the launching
 * Intent, resolves the item from the shared ConstValue2.cache queue, and plays it in a VideoView,
 * preferring a finished download and appending an access token to online URLs. Playback runs
 * through the Handler: MSG_PLAY_START leads to MSG_PLAY_MAIN and playVideoUrl, whose onPrepared
 * callback restores the saved player-mode bits and position. Completion advances through the queue
 * or the episode range, errors open a quit-or-retry dialog, and savePlayHistory stores position
 * and mode on back navigation, completion, error and decoder change. Touch gestures on the overlay
 * adjust volume, window brightness or seek position. A background thread fetches the access token
 * and may raise a paywall overlay that pauses playback.
 */
package com.pelvevik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.download.manager.DownLoadTask;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.tiezi.TieZiCodes;
import com.pelvevik.autorun.tiezi.VideoHistoryStore;
import com.pelvevik.autorun.tiezi.WatchAliveManager;
import com.pelvevik.autorun.tiezi.config.BrightnessHelper;
import com.pelvevik.autorun.tiezi.config.ConstValue2;
import com.pelvevik.autorun.tiezi.model.PlayQueue;
import com.pelvevik.autorun.tiezi.model.PostDisplay;
import com.pelvevik.autorun.tiezi.model.PostState;
import com.pelvevik.autorun.tiezi.model.ScoreInfo;
import com.pelvevik.autorun.tiezi.model.VideoInfo;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.util.PrefUtils;
import com.pelvevik.media.player.IMediaPlayer;
import com.pelvevik.media.widget.MediaController;
import com.pelvevik.media.widget.VideoView;
import app.stats.StatReporter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The activity is its own OnClickListener; onClick dispatches on view id for the lock, resume
 * overlay, back, decoder, double-screen, VR and paywall buttons.
 */
public class VideoPlayerActivity extends Activity implements View.OnClickListener {

	private static final String TAG = VideoPlayerActivity.class.getSimpleName();

	private VideoView videoView;
	private MediaController mediaController;

	private ImageView lockImage;
	/**
	 * While true the touch layer consumes every event and only toggles the lock icon.
	 */
	private boolean isLocked = false;

	/**
	 * Local paths start with "/", which playVideoUrl and useSoftDecodeAndReload use to tell them
	 * from online URLs; playVideoUrl may replace the value with a finished download's file name.
	 */
	private String playUrl;
	private boolean isOnline = false;
	private boolean isRadarVideo = false;
	private String videoId;

	/**
	 * Created in onResume and set back to null in onPause.
	 */
	private OrientationListener orientationListener;
	/**
	 * Guards playMainVideo against starting twice; playNewVideo and onActivityResult clear it
	 * before starting again.
	 */
	private boolean isVideoStarted = false;
	/**
	 * Stop flag for the token worker loop, written by that thread, by the Handler on token results
	 * and by onDestroy.
	 */
	private boolean isTokenDone = false;
	/**
	 * Set by loadDownloadTask; non-null only for paid items that have a matching download task.
	 */
	private DownLoadTask downloadTask = null;
	private PostDisplay playItem = null;
	/**
	 * Position in ConstValue2.cache, NOT_SET (-1) when the Intent has no index; in TV play
	 * playNewVideo leaves it unchanged and the episode is tracked by playItem's max index instead.
	 */
	private int playIndex = -1;
	private boolean isTvPlay = false;
	private boolean isTvPlayNext = false;
	/**
	 * Comes only from EXTRA_NEED_SAVE_HISTORY; savePlayHistory does nothing while it is false.
	 */
	private boolean needSavePlayHistory = false;
	/**
	 * Set when the user pauses through the controller; onResume skips resuming while it is set,
	 * and playVideoUrl clears it.
	 */
	private boolean isPauseByClick = false;
	public static final String VIDEO_PREFIX = "video_";

	public static final String EXTRA_ONLINE = "online";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_INDEX = "index";
	public static final String EXTRA_VIDEO_PATH = "videoPath";
	public static final String EXTRA_ZHIBO = "zhibo";
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_IS_TV_PLAY = "is_tv_play";
	public static final String EXTRA_NEED_SAVE_HISTORY = "need_save_play_history";
	public static final String EXTRA_IS_RADAR_VIDEO = "is_radar_video";

	private static final String PLAY_TIME_FILE = "video_play_time.avi";
	/**
	 * Saved positions within this many milliseconds of the end are restored as 0 by seekSafely.
	 */
	public static final int END_THRESHOLD_MS = 5000;

	private RelativeLayout touchLayout;
	private LinearLayout forwardView;
	private ImageView forwardTypeView;
	private TextView forwardText;
	private LinearLayout voiceView;
	private ImageView voiceImage;
	private TextView voiceText;
	/**
	 * lastTouchX and lastTouchY hold -1 as "no anchor" between gestures; touchStartY keeps the
	 * ACTION_DOWN Y for the seek coefficient.
	 */
	private float lastTouchY = -1.0f, touchStartY;
	private AudioManager audioManager;
	private int maxVolume;
	/**
	 * Float accumulator, so fractional volume steps from small drags add up before being truncated
	 * to a stream level.
	 */
	private float currentVolume;

	private float lastTouchX = -1.0f;
	/**
	 * Which gesture (TOUCH_NONE, TOUCH_VOLUME, TOUCH_BRIGHT, TOUCH_SEEK) has claimed the current
	 * touch; once one is claimed the other gesture handlers return early until the next
	 * ACTION_DOWN resets it.
	 */
	private int touchAction = 0;

	private static final int HIDE_DELAY_MS = 3000;

	/**
	 * Created in onCreate on the main thread; the token worker thread posts its results here, so
	 * views are touched only in handleMessage.
	 */
	private Handler handler;
	private static final int MSG_PLAY_START = 1;
	private static final int MSG_PLAY_MAIN = 2;
	private static final int MSG_RESERVED_3 = 3;
	private static final int MSG_RESERVED_4 = 4;
	private static final int MSG_RESERVED_5 = 5;
	private static final int MSG_HIDE_SETTING_UI = 7;
	private static final int MSG_HIDE_LOCK = 8;
	private static final int MSG_TOKEN_OK = 62;
	private static final int MSG_TOKEN_FAIL = 63;
	private static final int MSG_VIP_SHOW = 64;
	private static final int MSG_VIP_SCORE = 65;
	private static final int MSG_VIP_TXT61 = 66;

	/**
	 * True while the clip from startCountdownPlay plays; history saving, video switching and
	 * decoder toggling are blocked, and the clip's end or error starts the main video.
	 */
	private boolean isPlayingCountdown = false;

	private ImageView vipBgView;
	private View vipView;
	private TextView vipTipText;
	private TextView openVipText;
	private TextView vipLoginText;
	private TextView vipOffText;
	/**
	 * Scratch copies of mode bits written by the toggle methods and onClick.
	 */
	private boolean isDoubleScreen = false;
	private boolean isVrEnabled = false;

	public static final String KEY_SAVE_PLAY_DOUBLE = "save_play_double";
	public static final int NOT_SET = -1;
	public static final int ONE = 1;
	public static final int ZERO = 0;

	/**
	 * Shorter screen side in pixels, computed on the first gesture; volume and brightness changes
	 * are scaled by it.
	 */
	private int screenSize = 0;
	/**
	 * Pref flag set when adjustSystemBrightness turned auto brightness off, telling
	 * restoreBrightnessSetting to turn it back on.
	 */
	public static final String KEY_NEED_RESTORE_BRIGHTNESS = "need_restore_brightiness";
	public static final String KEY_VIDEO_ROTATE_SETTING = "video_rotate_setting";
	public static final boolean DEFAULT_ENABLED = true;

	private RelativeLayout titleLayout;
	private LinearLayout backLayout;
	private TextView videoNameText;
	private TextView sysTimeText;
	private LinearLayout vrLayout;
	private ImageView vrImage;
	private boolean isVrMode = false;
	private LinearLayout doubleLayout;
	private ImageView doubleImage;
	private LinearLayout decodeLayout;
	private ImageView decodeImage;

	private View bufferingView;
	private TextView bufferingMsgView;

	private View midPlayView;

	private String videoTitle;

	/**
	 * Set by MSG_PLAY_START; before that, Back finishes at once instead of asking.
	 */
	private boolean isMainVideoReady = false;

	private AlertDialog exitDialog = null;

	/**
	 * Set by playVideoUrl; getSavedPlayState seeks to a saved position only when it is true.
	 */
	private boolean isSeekRestore = false;
	/**
	 * Wall-clock start used by countPlayTime; set in parseIntentData and reset in each onPrepared.
	 */
	private long playStartTime = 0L;
	/**
	 * Scratch values for the mode toggles: the mode before the change and the mode being built
	 * from it.
	 */
	private int savedPlayerMode = 0;
	private int playerMode = 0;

	public static final int KEY_CODE_19 = 19;
	public static final int KEY_CODE_20 = 20;
	public static final int KEY_CODE_21 = 21;
	public static final int KEY_CODE_22 = 22;
	public static final int KEY_CODE_96 = 96;
	public static final int KEY_CODE_99 = 99;
	public static final int KEY_CODE_100 = 100;
	public static final int KEY_CODE_97 = 97;

	/**
	 * Request codes whose results onActivityResult treats as a finished paywall login or payment.
	 */
	public static final int REQUEST_VIP_LOGIN = 100;
	public static final int REQUEST_VIP_PAY = 101;

	/**
	 * The MediaController's bridge into this activity for title bar visibility, pause state,
	 * stereo toggle and previous/next switching.
	 */
	private PlayerControlListener controlListener = new PlayerControlListener() {

		@Override
		public void showTitleView() {
			try {
				Logger.log(TAG, "showTitleView");
				setLockIconVisible(true);

				if (titleLayout != null) {
					updateClockText();
					titleLayout.bringToFront();

					// Bit 1 of the player mode marks double screen and bit 4 VR; the icons are set
					// from the current state each time the title shows.
					int mode = videoView.getPlayerMode();
					boolean doubleScreen = (mode & 1) != 0;
					boolean vrMode = (mode & 4) != 0;

					if (doubleScreen) {
						doubleImage.setImageResource(R.drawable.video_go_doublescreen_bg);
					} else {
						doubleImage.setImageResource(R.drawable.video_exit_doublescreen_bg);
					}

					if (vrMode) {
						vrImage.setImageResource(R.drawable.video_exit_vr_bg);
					} else {
						vrImage.setImageResource(R.drawable.video_go_vr_bg);
					}

					titleLayout.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public boolean isPlayingCountdown() {
			return isPlayingCountdown;
		}

		@Override
		public int getPlayIndex() {
			return playIndex;
		}

		@Override
		public void hideMidPlayView() {
			try {
				// While paused the resume overlay stays up.
				if (videoView.isPlaying()) {
					midPlayView.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void hideTitleView() {
			try {
				Logger.log(TAG, "hideTitleView");
				setLockIconVisible(false);
				if (titleLayout != null) {
					titleLayout.bringToFront();
					titleLayout.setVisibility(View.INVISIBLE);
				}
				setFullScreenUi(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public boolean isVipViewShowing() {
			if (vipView != null && vipView.getVisibility() == View.VISIBLE) {
				Logger.log(TAG, "vip view showing");
				return true;
			}
			return false;
		}

		@Override
		public void toggleStereoMode() {
			toggleVrMode();
		}

		@Override
		public void setPauseByClick(boolean b) {
			try {
				isPauseByClick = b;
				// Suppressing auto start keeps the VideoView from starting again by itself while
				// the user has paused.
				videoView.setSuppressAutoStart(b);
				if (b) {
					midPlayView.setVisibility(View.VISIBLE);
				} else {
					midPlayView.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void playNewVideo(boolean isNext) {
			try {
				// Ignored while the countdown clip plays.
				if (isPlayingCountdown) {
					Logger.log(TAG, "正在播放倒计时,不能切换视频");
					return;
				}
				// TV play moves playItem's max index by one within 1..getMaxCount; e.g. at episode
				// 1, previous gives 0 and only shows the no-more toast.
				if (isTvPlay) {
					isTvPlayNext = true;
					int index = playItem.getMaxIndex();
					if (isNext) {
						index = index + 1;
					} else {
						index = index - 1;
					}
					Logger.log(TAG, "isTvPlay playNewVideo: index=" + index);
					if (index <= 0 || index > playItem.getMaxCount()) {
						Toast.makeText(getApplicationContext(), R.string.no_more_play_task, Toast.LENGTH_SHORT).show();
						return;
					}
					VideoPlayerActivity.this.playNewVideo(playItem, index);
				} else {
					// Queue mode moves playIndex by one within ConstValue2.cache; an index the
					// queue rejects shows the toast and keeps the current video.
					int index = playIndex;
					if (isNext) {
						index = index + 1;
					} else {
						index = index - 1;
					}
					Logger.log(TAG, "playNewVideo: index=" + index);
					PlayQueue playQueue = ConstValue2.cache;
					if (playQueue == null || !playQueue.isValidIndex(index)) {
						Toast.makeText(getApplicationContext(), R.string.no_more_play_task, Toast.LENGTH_SHORT).show();
						return;
					}
					Logger.log(TAG, "index=" + index);
					PostDisplay videoInfo = ConstValue2.cache.getItem(index);
					VideoPlayerActivity.this.playNewVideo(videoInfo, index);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Stores 1 or 0; getSavedPlayState forces bit 1 from it, while the unset value NOT_SET leaves
	 * each saved mode as it is.
	 */
	private void saveDoubleScreenState(Context context, int value) {
		PrefUtils.putInt(context, KEY_SAVE_PLAY_DOUBLE, value);
	}

	/**
	 * Applies one of two fixed system UI flag sets; every call in this class passes false.
	 */
	private void setFullScreenUi(boolean isFull) {
		try {
			if (isFull) {
				getWindow().getDecorView().setSystemUiVisibility(1792);
			} else {
				getWindow().getDecorView().setSystemUiVisibility(3846);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the icon and isLocked in step; setLockIconVisible(true) calls it with the current
	 * state to refresh the icon.
	 */
	private void setLockState(boolean locked) {
		if (locked) {
			lockImage.setImageResource(R.drawable.lock);
		} else {
			lockImage.setImageResource(R.drawable.unlock);
		}
		isLocked = locked;
	}

	/**
	 * Non-cancelable tip dialog whose single button dismisses it and finishes the activity.
	 */
	private void showNoNetworkDialog(String msg) {
		AlertDialog dialog = DialogUtils.showTipDialog(this, msg, getString(R.string.no_network), new DialogUtils.DialogClickListener() {
			@Override
			public void onClick(View v, AlertDialog alertDialog) {
				try {
					if (alertDialog != null) {
						alertDialog.dismiss();
					}
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		if (dialog != null) {
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
		}
	}

	/**
	 * Non-cancelable dialog: confirm (dlg_quit_play) finishes, cancel (dlg_play_again) retries
	 * through useSoftDecodeAndReload.
	 */
	private void showPlayFailDialog(String message) {
		try {
			AlertDialog dialog = DialogUtils.showConfirmDialog(this, null, message, R.string.dlg_quit_play, R.string.dlg_play_again, new DialogUtils.DialogCallback() {

				@Override
				public void onConfirm(View v, AlertDialog dialog) {
					try {
						if (dialog != null) {
							dialog.dismiss();
						}
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onCancel(View v, AlertDialog dialog) {
					try {
						if (dialog != null) {
							dialog.dismiss();
						}
						useSoftDecodeAndReload();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			if (dialog != null) {
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restarts the current item with seek restore; a selectable item is first replaced by its
	 * stored history record, so getSavedPlayState seeks to the stored position.
	 */
	private void reloadPlayState() {
		try {
			if (videoView != null) {
				videoView.stopPlayback();
			}
			
			if (playItem.isSelectable() && VideoHistoryStore.hasHistory(this, playItem.getTextWithSuffix(false))) {
				playItem = VideoHistoryStore.getHistory(this, playItem.getTextWithSuffix(false));
			}
			playVideoUrl(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only local files (paths starting with "/") switch to player type 0 and mark the decode icon
	 * selected; online URLs reload with the current type.
	 */
	private void useSoftDecodeAndReload() {
		try {
			if (playUrl.startsWith("/")) {
				decodeImage.setImageResource(R.drawable.soft_decode_bg);
				videoView.setPlayerType(0);
				decodeImage.setSelected(true);
			}
			reloadPlayState();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets player type -1 with the icon unselected; initTitleViews and playNewVideo call it, so
	 * each newly opened video starts this way, while toggleDecodeMode uses type 1 for the same
	 * icon.
	 */
	private void useHardDecode() {
		try {
			if (decodeImage != null) {
				decodeImage.setSelected(false);
				decodeImage.setImageResource(R.drawable.hard_decode_bg);
				videoView.setPlayerType(-1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts main playback once; isVideoStarted must be cleared to start again. With isPlayNow it
	 * goes through MSG_PLAY_START and seek restore; otherwise it shows the loading view and calls
	 * playVideoUrl(false), which does not restore a position.
	 */
	public void playMainVideo(boolean isPlayNow) {
		try {
			Logger.log(TAG, "playMainVideo");
			if (!isVideoStarted) {
				Logger.log(TAG, "Ad Starting main video");
				isVideoStarted = true;
				setFullScreenUi(false);
				if (isPlayNow) {
					handler.sendEmptyMessage(MSG_PLAY_START);
				} else {
					showLoadingAnim();
					playVideoUrl(false);
				}

			} else {
				Logger.log(TAG, "playMainVideo videoStart is true");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Calls start or pausePlayback only when the current state differs.
	 */
	private void setPlaying(boolean isPlaying) {
		if (isPlaying) {
			if (!videoView.isPlaying()) {
				videoView.start();
			}

		} else {
			if (videoView.isPlaying()) {
				videoView.pausePlayback();
			}
		}
	}

	/**
	 * Saves nothing during the countdown clip, when needSavePlayHistory is false, or at a position
	 * of 0 or less. Paid items also report play time and play mode.
	 */
	private void savePlayHistory() {
		try {
			if (isPlayingCountdown) {
				Logger.log(TAG, "正在播放倒计时，不保存播放记录");
				return;
			}
			if (videoView != null && needSavePlayHistory) {
				int playTime = videoView.getCurrentPosition();
				Logger.log(TAG, "save play time=" + playTime);
				if (playTime <= 0) {
					Logger.log(TAG, "save play time <= 0, don't save");
					return;
				}
				// getSavedPlayState later reads a record's getCount as the player mode and
				// getIndex as the seek position.
				VideoHistoryStore.saveHistory(getApplicationContext(), playItem, playTime, videoView.getPlayerMode());

				if (playItem != null && playItem.isPaid()) {
					countPlayTime(playTime, playItem.getTextWithSuffix(true));
					sendPlayModeEvent(playItem.getTextWithSuffix(false), videoView.getPlayerMode());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Falls back to DEFAULT_ENABLED when the pref is unset.
	 */
	public static boolean isRotateEnabled(Context context) {
		return PrefUtils.getBoolean(context, KEY_VIDEO_ROTATE_SETTING, DEFAULT_ENABLED);
	}

	public static void setRotateSetting(Context context, boolean value) {
		PrefUtils.putBoolean(context, KEY_VIDEO_ROTATE_SETTING, value);
	}

	private void parseIntentData() {
		try {
			playStartTime = System.currentTimeMillis();
			Intent intent = getIntent();
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action) && action.equals(Intent.ACTION_VIEW)) {
				playUrl = intent.getDataString();
				Logger.log(TAG, "from sdcard url=" + playUrl);
				try {
					playUrl = URLDecoder.decode(playUrl, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				Logger.log(TAG, "from sdcard play url=" + playUrl);

				if (!TextUtils.isEmpty(playUrl)) {
					if (playUrl.startsWith("file://")) {
						playUrl = playUrl.replace("file://", "");
					}
					videoTitle = playUrl.substring(playUrl.lastIndexOf("/") + 1);
				}
				// Data URI launches are treated as local and leave playIndex at NOT_SET and
				// needSavePlayHistory false.
				isOnline = false;
			} else {
				playUrl = intent.getStringExtra(EXTRA_VIDEO_PATH);
				Logger.log(TAG, "player getIntent url =" + playUrl);

				videoTitle = intent.getStringExtra(EXTRA_TITLE);
				Logger.log(TAG, "getIntent title =" + videoTitle);

				playIndex = intent.getIntExtra(EXTRA_INDEX, NOT_SET);
				Logger.log(TAG, "getIntent play index =" + playIndex);

				isOnline = intent.getBooleanExtra(EXTRA_ONLINE, false);
				Logger.log(TAG, "getIntent play online =" + isOnline);
				
				isTvPlay = intent.getBooleanExtra(EXTRA_IS_TV_PLAY, false);
				Logger.log(TAG, "getIntent play isTvPlay =" + EXTRA_IS_TV_PLAY);
				
				needSavePlayHistory = intent.getBooleanExtra(EXTRA_NEED_SAVE_HISTORY, false);
				Logger.log(TAG, "getIntent play needSavePlayHistory =" + needSavePlayHistory);
				
				isRadarVideo = intent.getBooleanExtra(EXTRA_IS_RADAR_VIDEO, false);
				Logger.log(TAG, "getIntent play is_radar_video =" + isRadarVideo);

				// A missing id becomes an empty string rather than null.
				if (intent.hasExtra(EXTRA_ID)) {
					videoId = intent.getStringExtra(EXTRA_ID);
				} else {
					videoId = "";
				}
				Logger.log(TAG, "getIntent id =" + videoId);
			}
			Logger.log(TAG, "initData play url=" + playUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every message is dropped once the activity is finishing, so delayed play or hide messages
	 * cannot act on a closing screen.
	 */
	private void createPlayerHandler() {
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					if (NetUtil.isActivityFinished(VideoPlayerActivity.this)) {
						return;
					}
					switch (msg.what) {
					// Online playback shows the loading view and waits 300 ms before
					// MSG_PLAY_MAIN; local files start at once. Both paths replay with seek
					// restore.
					case MSG_PLAY_START:
						isMainVideoReady = true;
						isPlayingCountdown = false;
						if (isOnline) {
							showLoadingAnim();
						}
						if (isOnline) {
							handler.sendEmptyMessageDelayed(MSG_PLAY_MAIN, 300);
						} else {
							handler.sendEmptyMessage(MSG_PLAY_MAIN);
						}
						break;
					case MSG_PLAY_MAIN:
						playVideoUrl(true);
						break;
					// Hides both the volume/brightness indicator and the seek indicator.
					case MSG_HIDE_SETTING_UI:
						Logger.log(TAG, "HIDE_SETTING_UI");
						showVoiceUi(false, false, 0);
						showSeekUi(false, 0, null);
						break;
					case MSG_HIDE_LOCK:
						setLockIconVisible(false);
						break;
					// Token success: the score toast shows only when the current level is
					// available and the server flagged real_cost; arg1 carries score_n, e.g. 5
					// shows post_txt7 + "5" + post_txt8.
					case MSG_TOKEN_OK:
						isTokenDone = true;
						if (playItem.isAvailable(playItem.getMaxIndex())) {
							boolean realCost = (Boolean) msg.obj;
							if (realCost) {
								String scoreStr = getString(R.string.post_txt7) + msg.arg1 + getString(R.string.post_txt8);
								Toast.makeText(getApplicationContext(), scoreStr, Toast.LENGTH_SHORT).show();
							}
						}
						break;
					// Each of the three VIP results ends the token loop and shows the paywall;
					// MSG_VIP_SCORE and MSG_VIP_TXT61 also set its tip text.
					case MSG_VIP_SHOW:
						isTokenDone = true;
						showVipView();
						break;
					case MSG_VIP_SCORE:
						isTokenDone = true;
						if (playItem.isAvailable(playItem.getMaxIndex())) {
							vipTipText.setText(getString(R.string.vip_txt62));
						}
						showVipView();
						break;
					case MSG_VIP_TXT61:
						vipTipText.setText(getString(R.string.vip_txt61));
						showVipView();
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

	/**
	 * Clears the task first, so a free item or a failed lookup leaves none. Normal items use
	 * "video_" plus the suffixed text, e.g. "abc" gives "video_abc"; radar videos use the
	 * unsuffixed text as it is.
	 */
	private void loadDownloadTask(PostDisplay videoInfo) {
		downloadTask = null;

		if (videoInfo != null) {
			try {
				if (videoInfo.isPaid()) {
					String fileName = videoInfo.getTextWithSuffix(false);
					String packName = !isRadarVideo ? VIDEO_PREFIX + videoInfo.getTextWithSuffix(true) : fileName;
					downloadTask = ApiConfig.downloadManager.getDownLoadTaskInfoByPack(packName);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void initOverlayViews() {
	}

	/**
	 * A null cache leaves playItem unchanged; otherwise the item at index replaces it after its
	 * download task is looked up.
	 */
	private void loadPlayItem(int index) {
		try {
			PlayQueue playList = ConstValue2.cache;
			if (playList == null) {
				Logger.log(TAG, "playList is null");
				return;
			}

			PostDisplay item = playList.getItem(index);
			loadDownloadTask(item);

			playItem = item;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wires the controller and loading view to the VideoView and installs the prepare, completion
	 * and error callbacks that drive the play sequence.
	 */
	private void initVideoViews() {
		try {
			bufferingView = findViewById(R.id.buffering_indicator);
			bufferingMsgView = (TextView) findViewById(R.id.buffering_msg);

			mediaController = new MediaController(this, controlListener);
			videoView = (VideoView) findViewById(R.id.video_view);
			videoView.setMediaController(mediaController);
			videoView.setLoadingView(bufferingView);

			videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(IMediaPlayer arg0) {
					Logger.log(TAG, "onPrepared");

					hideLoadingAnim();
					// playStartTime restarts here, so countPlayTime measures from the moment the
					// stream became ready.
					playStartTime = System.currentTimeMillis();

					getSavedPlayState();
				}
			});

			// After the countdown clip it starts the main video; after the main video it saves
			// history and plays the next episode or queue item, or shows a completion toast at the
			// end.
			videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(IMediaPlayer arg0, int arg1, int arg2) {
					try {
						Logger.log(TAG, "播放完成");
						if (isPlayingCountdown) {
							Logger.log(TAG, "倒计时播放完成，开始正式播放视频");
							isPlayingCountdown = false;
							videoView.stopPlayback();

							handler.sendEmptyMessage(MSG_PLAY_START);
						} else {
							savePlayHistory();
							if (isTvPlay) {
								isTvPlayNext = true;
								// Episodes run 1..getMaxCount; e.g. max count 10 at episode 10
								// gives 11, so playback stops with the completion toast.
								int index = playItem.getMaxIndex();
								index = index + 1;
								if ((index <= 0) || (index > playItem.getMaxCount())) {
									Toast.makeText(VideoPlayerActivity.this, R.string.video_play_complteion, Toast.LENGTH_SHORT).show();
									isTvPlayNext = false;
								} else {
									if (videoView == null || playItem == null) {
										return;
									}
									playItem.setMaxIndex(index);
									playNewVideo(playItem, index);
								}

							} else {
								int index = playIndex;
								index = index + 1;
								PlayQueue playList = ConstValue2.cache;
								if ((playList == null) || (!playList.isValidIndex(index))) {
									Toast.makeText(VideoPlayerActivity.this, R.string.video_play_complteion, Toast.LENGTH_SHORT).show();
								} else {
									PostDisplay videoInfo = ConstValue2.cache.getItem(index);
									if (videoView == null || videoInfo == null) {
										return;
									}

									playNewVideo(videoInfo, index);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// Returns true in every case, so the player treats the error as handled. A failed
			// countdown clip moves on to the main video; otherwise history is saved and a dialog
			// shows the two codes, e.g. 3 and 7 fill the message as "3,7".
			videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(IMediaPlayer mp, int framework_err, int i1) {
					Logger.log(TAG, "play onError:framework_err=" + framework_err + " , i1=" + i1);
					try {
						if (isPlayingCountdown) {
							Logger.log(TAG, "倒计时播放失败，开始正式播放视频");
							isPlayingCountdown = false;
							videoView.stopPlayback();

							handler.sendEmptyMessage(MSG_PLAY_START);
						} else {
							savePlayHistory();
							if (NetUtil.isNetworkAvailable(getApplicationContext())) {
								String playErrorMsg = getString(R.string.video_play_fail_msg);
								String errMsg = String.format(playErrorMsg, framework_err + "," + i1);
								showPlayFailDialog(errMsg);
							} else {
								String errMsg = getString(R.string.video_play_fail_error_no_network);
								showNoNetworkDialog(errMsg);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs from onPrepared; takes the player mode from the selectable item itself, from its stored
	 * history, or from the item's own count, lets the saved double-screen pref override bit 1,
	 * then seeks if isSeekRestore. Example: history mode 4 with pref ONE gives 5, which
	 * applyPlayerMode turns into 7.
	 */
	private void getSavedPlayState() {
		try {
			Logger.log(TAG, "during:" + videoView.getDuration());
			if (playItem != null) {
				int savedDoubleScreen = PrefUtils.getInt(getApplicationContext(), KEY_SAVE_PLAY_DOUBLE, NOT_SET);

				if (playItem.isSelectable()) {
					Logger.log(TAG, "从播放记录中跳转过来");
					int playMode = playItem.getCount();
					if (savedDoubleScreen == ONE) {
						playMode |= 1;
					} else if (savedDoubleScreen == ZERO) {
						playMode &= ~1;
					}
					
					applyPlayerMode(playMode);

					if (isSeekRestore) {
						seekSafely(false, playItem.getIndex(), videoView.getDuration());
					}
				} else {
					PostDisplay history = null;
					// History key: the suffixed text for paid items, the display text otherwise.
					String vid = playItem.isPaid() ? playItem.getTextWithSuffix(true) : playItem.getDisplayText(false);
					if (VideoHistoryStore.hasHistory(this, vid)) {
						Logger.log(TAG, "存在播放记录：vid=" + vid);
						history = VideoHistoryStore.getHistory(this, vid);
					}
					int playMode = 0;
					if (history != null) {
						playMode = history.getCount();
						Logger.log(TAG, "history playMode=" + playMode);
						if (savedDoubleScreen == ONE) {
							playMode |= 1;
						} else if (savedDoubleScreen == ZERO) {
							playMode &= ~1;
						}
						applyPlayerMode(playMode);
					} else {
						// No history: items whose tid isFlagOne are kept single-screen here, and
						// bit 0x10 follows isDeleted.
						playMode = playItem.getCount();
						if (!VideoInfo.isFlagOne(playItem.getTid())) {
							if (savedDoubleScreen == ONE) {
								playMode |= 1;
							} else if (savedDoubleScreen == ZERO) {
								playMode &= ~1;
							}
						} else {
							playMode &= ~1;
						}
						
						if (playItem.isDeleted()) {
							playMode |= 0x10;
							Logger.log(TAG, "setPlayState 上下播放视频");
						} else {
							playMode &= ~0x10;
							Logger.log(TAG, "setPlayState 非上下播放视频");
						}
						applyPlayerMode(playMode);
					}

					// Without a history record the position is not restored.
					if (isSeekRestore && history != null) {
						seekSafely(false, history.getIndex(), videoView.getDuration());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Bit 2 is set whenever bit 1 is set or the tid isFlagOne, and cleared otherwise; e.g. mode 1
	 * gives 3, and mode 0 with another tid stays 0.
	 */
	private void applyPlayerMode(int playMode) {
		try {
			// the countdown clip never plays in VR mode (bit 4)
			if (isPlayingCountdown) {
				playMode &= ~4;
			}
			if ((playMode & 1) == 0 && !VideoInfo.isFlagOne(playItem.getTid())) {
				playMode &= ~2;
			} else {
				playMode |= 2;
			}
			videoView.setPlayerMode(playMode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ignoreEnd skips the near-end rule for gesture seeks, and negative times clamp to 0. Example:
	 * duration 60000 and time 57000 leave 3000 < 5000, so it seeks to 0; time 50000 seeks to
	 * 50000.
	 */
	private void seekSafely(boolean ignoreEnd, int time, int duration) {
		try {
			if (videoView != null) {
				if (time < 0) {
					time = 0;
				}
				// restoring a position that is close to the end starts from the beginning
				int seekTime = (ignoreEnd || (time <= 0) || ((duration - time) >= END_THRESHOLD_MS)) ? time : 0;

				videoView.seekTo(seekTime);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 24-hour clock, e.g. "14:05".
	 */
	private void updateClockText() {
		try {
			final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			sysTimeText.setText(sdf.format(new Date()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Flips bit 0x10; turning it on also clears 0x20, so the two bits exclude each other. Bit 2
	 * then follows the same rule as applyPlayerMode, and the controller refreshes its view of the
	 * mode.
	 */
	private void toggleVrMode() {
		try {
			int mode = videoView.getPlayerMode();
			savedPlayerMode = mode;
			playerMode = mode;
			boolean isOriVRMode = (mode & 0x10) != 0;
			if (isOriVRMode) {
				playerMode = mode & ~0x10;
			} else {
				playerMode = mode | 0x10;
				playerMode &= ~0x20;
			}
			isDoubleScreen = (playerMode & 1) != 0;

			if (!isDoubleScreen) {
				if (playItem != null && VideoInfo.isFlagOne(playItem.getTid())) {
					playerMode |= 2;
				} else {
					playerMode &= ~2;
				}
			} else {
				playerMode |= 2;
			}
			videoView.setPlayerMode(playerMode);
			if (null != mediaController) {
				mediaController.refreshPlayerMode();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Mirror of toggleVrMode for bit 0x20: turning it on clears 0x10, then bit 2 is recomputed;
	 * the controller is not refreshed here.
	 */
	private void toggleDoubleScreenMode() {
		try {
			int mode = videoView.getPlayerMode();
			savedPlayerMode = mode;
			playerMode = mode;

			boolean isOriDoubleScreen = (mode & 0x20) != 0;
			if (isOriDoubleScreen) {
				playerMode = mode & ~0x20;
			} else {
				playerMode = mode | 0x20;
				playerMode &= ~0x10;
			}
			isDoubleScreen = (playerMode & 1) != 0;

			if (!isDoubleScreen) {
				if (playItem != null && VideoInfo.isFlagOne(playItem.getTid())) {
					playerMode |= 2;
				} else {
					playerMode &= ~2;
				}
			} else {
				playerMode |= 2;
			}
			videoView.setPlayerMode(playerMode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If the stream does not read back the requested level, it is set again with FLAG_SHOW_UI so
	 * the system volume panel appears.
	 */
	private void setAudioVolume(int value) {
		try {
			Logger.log(TAG, "setAudioVolume");
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
			if (value != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, AudioManager.FLAG_SHOW_UI);
			}
			// Setting a volume also claims the current gesture.
			touchAction = TOUCH_VOLUME;
		} catch (Exception e) {
			Logger.log(TAG, "setAudioVolume 异常:" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * gesturesize is horizontal travel in centimeters and coef divides the step. The step grows
	 * with the fourth power of travel plus a 3000 ms base: 2 cm at coef 1 gives 0.25^4 × 600000 +
	 * 3000 ≈ 5343 ms, and 8 cm gives 603000 ms. The step is then clamped to the stream ends, e.g.
	 * with 4000 ms left a 5343 ms step becomes 4000.
	 */
	private void doSeekTouch(int coef, float gesturesize, boolean seek) {
		if (coef == 0)
			coef = 1;
		try {
			// Under 1 cm of travel, or a video that is not playing, does nothing and leaves the
			// gesture unclaimed.
			if (Math.abs(gesturesize) < 1 || !videoView.isPlaying()) {
				return;
			}
			if (touchAction != TOUCH_NONE && touchAction != TOUCH_SEEK) {
				return;
			}
			touchAction = TOUCH_SEEK;
			int totalDuration = videoView.getDuration();
			int progress = videoView.getCurrentPosition();
			int duration = (int) (Math.signum(gesturesize) * (Math.pow(gesturesize / 8.0f, 4.0) * 600000.0 + 3000.0) / coef);
			if (duration > 0 && progress + duration > totalDuration) {
				duration = totalDuration - progress;
			}
			if (duration < 0 && progress + duration < 0) {
				duration = -progress;
			}
			// MOVE events pass seek=false and only preview the target time; the real seek happens
			// on ACTION_UP.
			if (seek && totalDuration > 0 && duration != 0) {
				seekSafely(true, progress + duration, totalDuration);
			}
			showSeekUi(true, duration, MediaController.formatTime(progress + duration) + "/" + MediaController.formatTime(totalDuration));
		} catch (Exception e) {
			Logger.log(TAG, "doSeekTouch 异常:" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Dragging up raises brightness by the fraction of the shorter screen side travelled, e.g. 108
	 * px up on a 1080 px side adds 0.1.
	 */
	private void doBrightnessTouch(float ychange) {
		try {
			Logger.log(TAG, "doBrightnessTouch");
			if (touchAction != TOUCH_NONE && touchAction != TOUCH_BRIGHT) {
				return;
			}
			touchAction = TOUCH_BRIGHT;
			float percent = -ychange / screenSize;
			changeBrightness(percent);
		} catch (Exception e) {
			Logger.log(TAG, "doBrightnessTouch 异常:" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Dragging up raises volume in proportion: on a 1080 px side with max volume 15, 108 px up
	 * adds 1.5 steps to currentVolume. The clamped value is truncated to set the stream, and the
	 * indicator shows it as a percent, e.g. 9 of 15 shows 60%.
	 */
	private void doVolumeTouch(float ychange) {
		try {
			Logger.log(TAG, "doVolumeTouch");
			if (touchAction != TOUCH_NONE && touchAction != TOUCH_VOLUME) {
				return;
			}
			if (audioManager == null) {
				audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			}

			float ratio = ychange / screenSize;
			float ratio2 = -(ratio * maxVolume);

			Logger.log(TAG, "voice delta=" + ratio2 + " , ychange=" + ychange);
			currentVolume += ratio2;
			float newVolume = Math.min(Math.max(currentVolume, 0), maxVolume);

			Logger.log(TAG, "new voice=" + currentVolume + " , max voice=" + maxVolume);

			if (ratio2 != 0) {
				setAudioVolume((int) newVolume);
				showVoiceUi(true, true, (int) (newVolume * 100 / maxVolume));
			}
		} catch (Exception e) {
			Logger.log(TAG, "doVolumeTouch 异常:" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Gesture types held in touchAction.
	 */
	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_VOLUME = 1;
	private static final int TOUCH_BRIGHT = 2;
	private static final int TOUCH_SEEK = 3;

	
	/**
	 * The sign of ammount picks the fast-forward or rewind icon; zero shows rewind.
	 */
	private void showSeekUi(boolean show, int ammount, String seekTime) {
		Logger.log(TAG, "showSeekUI show=" + show);
		if (show) {
			(forwardTypeView).setImageResource((ammount > 0) ? R.drawable.fast_forward : R.drawable.rewind);
			forwardText.setText(seekTime);
			forwardView.setVisibility(View.VISIBLE);
			forwardView.bringToFront();
		} else {
			forwardView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * isVolumeMode picks the voice icons (muted at 0) and otherwise the brightness icon; voice is
	 * shown as a percent.
	 */
	private void showVoiceUi(boolean show, boolean isVolumeMode, int voice) {
		Logger.log(TAG, "showVoiceUI show=" + show);
		if (show) {
			(voiceImage).setImageResource((isVolumeMode ? (voice > 0 ? R.drawable.voice : R.drawable.voice_none) : R.drawable.brightness));
			voiceText.setText(Integer.toString(voice) + "%");
			voiceView.setVisibility(View.VISIBLE);
			voiceView.bringToFront();
		} else {
			voiceView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Installs the gesture handler and sets the window brightness from the system value before any
	 * drag.
	 */
	private void initTouchViews() {
		try {
			touchLayout = ((RelativeLayout) findViewById(R.id.touchLay));
			forwardView = ((LinearLayout) findViewById(R.id.showForwardView));
			forwardTypeView = ((ImageView) findViewById(R.id.forwardTypeView));
			forwardText = ((TextView) findViewById(R.id.forwardText));
			voiceView = ((LinearLayout) findViewById(R.id.showVoiceView));
			voiceImage = ((ImageView) findViewById(R.id.voiceImage));
			voiceText = ((TextView) findViewById(R.id.voiceText));

			touchLayout.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					try {
						// While locked every touch is consumed; ACTION_DOWN toggles the lock icon
						// and, when showing it, schedules MSG_HIDE_LOCK after 3000 ms.
						if (isLocked) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								handler.removeMessages(MSG_HIDE_LOCK);
								if (lockImage.getVisibility() == View.VISIBLE) {
									setLockIconVisible(false);
								} else {
									setLockIconVisible(true);
									handler.sendEmptyMessageDelayed(MSG_HIDE_LOCK, HIDE_DELAY_MS);
								}
							}
							return true;
						}

						// gestures are only handled outside VR mode
						boolean outsideVrMode = ((videoView.getPlayerMode() & 4) == 0);
						if (outsideVrMode) {
							DisplayMetrics metrics = new DisplayMetrics();
							getWindowManager().getDefaultDisplay().getMetrics(metrics);
							// Computed once; later rotations keep the first value.
							if (screenSize == 0) {
								screenSize = Math.min(metrics.widthPixels, metrics.heightPixels);
							}
							float spanY = 0.0f;
							float spanX;
							if (lastTouchX != -1.0f && lastTouchY != -1.0f) {
								// spanY is the vertical travel since the last anchor.
								spanY = event.getRawY() - lastTouchY;
								spanX = event.getRawX() - lastTouchX;
							} else {
								spanX = 0.0f;
							}
							// With spanX 0 the float division gives infinity for a nonzero spanY,
							// which counts as vertical; 0/0 gives NaN, which fails the > 2 test
							// and goes to the seek path.
							float slope = Math.abs(spanY / spanX);
							// coefficientX converts horizontal pixels to centimeters using xdpi;
							// coefficientY is at least 1 and grows as the finger rises above its
							// start, e.g. one inch up gives (1 + 0.5) × 2 = 3, a third of the seek
							// step.
							float coefficientX = spanX / metrics.xdpi * 2.54f;
							float coefficientY = Math.max(1.0f, ((touchStartY - event.getRawY()) / metrics.xdpi + 0.5f) * 2.0f);
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								// Both Y fields take the raw Y. Resetting touchAction lets the
								// new gesture pick its own type, and the volume is re-read so
								// drags start from the real stream level.
								touchStartY = lastTouchY = event.getRawY();
								lastTouchX = event.getRawX();
								touchAction = TOUCH_NONE;
								currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
								showVoiceUi(false, true, 0);
								showSeekUi(false, 0, null);
								break;
							// A touch that claimed no gesture is a tap and toggles the controller;
							// a seek gesture commits here using travel since ACTION_DOWN, because
							// the seek branch never moves the anchors.
							case MotionEvent.ACTION_UP:
								if (touchAction == TOUCH_NONE) {
									if (mediaController.isShowing()) {
										mediaController.hide();
									} else {
										mediaController.show();
									}
								}
								if (touchAction == TOUCH_SEEK) {
									doSeekTouch(Math.round(coefficientY), coefficientX, true);
								}
								lastTouchX = -1.0f;
								lastTouchY = -1.0f;
								showVoiceUi(false, true, 0);
								showSeekUi(false, 0, null);
								break;
							case MotionEvent.ACTION_MOVE:
								// Mostly vertical moves (slope over 2) change volume on the right
								// two fifths of the width and brightness on the left two fifths;
								// the middle fifth does neither. E.g. at width 1920, x > 1152 is
								// volume and x < 768 brightness.
								if (touchAction != TOUCH_SEEK && slope > 2.0f) {
									// Moves under 1% of the screen side return before the anchors
									// move, so slow drags accumulate until they pass the
									// threshold.
									if (Math.abs(spanY / screenSize) < 0.01) {
										return false;
									}
									lastTouchY = event.getRawY();
									lastTouchX = event.getRawX();
									int touchX = (int) lastTouchX;

									if (touchX > metrics.widthPixels * 3 / 5)
									{
										doVolumeTouch(spanY);
									}
									if (touchX < metrics.widthPixels * 2 / 5)
									{
										doBrightnessTouch(spanY);
									}
								} else {
									// Once volume or brightness has claimed the touch, doSeekTouch
									// returns early here.
									doSeekTouch(Math.round(coefficientY), coefficientX, false);
								}
								break;
							}
							return true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Reached in VR mode or after an exception; the event is left unconsumed.
					return false;
				}
			});
			// Needed before the first ACTION_DOWN, which reads the stream volume.
			if (audioManager == null) {
				audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			}

			int systemBrightness = BrightnessHelper.getScreenBrightness(this);
			Logger.log(TAG, "系统亮度:" + systemBrightness);
			WindowManager.LayoutParams lpa = getWindow().getAttributes();
			// Divides by 255 to map onto the window's 0..1 range, with a floor of 0.01; e.g. 128
			// gives about 0.502.
			float localBrightness = systemBrightness * 1.0f / 255.0f;
			Logger.log(TAG, "系统亮度转换成屏幕亮度:" + localBrightness);
			lpa.screenBrightness = Math.min(Math.max(localBrightness, 0.01f), 1.0f);
			getWindow().setAttributes(lpa);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds the title bar and starts playback; it must run after parseIntentData and
	 * initVideoViews because loadPlayItem needs playIndex, updateMediaTitle the controller, and
	 * useHardDecode the VideoView.
	 */
	private void initTitleViews() {
		try {
			titleLayout = ((RelativeLayout) findViewById(R.id.headLay));
			backLayout = ((LinearLayout) findViewById(R.id.video_back));
			videoNameText = (TextView) findViewById(R.id.video_name);
			sysTimeText = (TextView) findViewById(R.id.sys_time);
			vrLayout = ((LinearLayout) findViewById(R.id.video_vr_lay));
			doubleLayout = ((LinearLayout) findViewById(R.id.video_double_lay));
			decodeLayout = ((LinearLayout) findViewById(R.id.video_decode_lay));
			vrImage = ((ImageView) findViewById(R.id.video_vr));
			doubleImage = ((ImageView) findViewById(R.id.video_double));
			decodeImage = ((ImageView) findViewById(R.id.video_decode));
			lockImage = (ImageView) findViewById(R.id.lock);
			midPlayView = findViewById(R.id.midPlayView);

			updateVideoTitle();
			loadPlayItem(playIndex);
			updateMediaTitle();
			initOverlayViews();
			useHardDecode();

			backLayout.setOnClickListener(this);
			vrLayout.setOnClickListener(this);
			doubleLayout.setOnClickListener(this);
			decodeLayout.setOnClickListener(this);
			lockImage.setOnClickListener(this);
			midPlayView.setOnClickListener(this);
			// Consumes touches on the title bar so they do not reach the gesture layer.
			titleLayout.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			// Goes through MSG_PLAY_START, so the first play restores the saved position.
			playMainVideo(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateVideoTitle() {
		try {
			if (videoNameText != null) {
				String text = videoTitle;
				// TV play appends the video_level string to the title.
				if (!isTvPlay) {
					videoNameText.setText(text);
				} else {
					videoNameText.setText(text + getString(R.string.video_level));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateMediaTitle() {
		if (mediaController == null || playItem == null) {
			return;
		}
		// A null controller or item leaves the title as it is.
		mediaController.setTitle(playItem.getExtra());
	}

	/**
	 * Showing re-applies the icon for the current isLocked.
	 */
	private void setLockIconVisible(boolean isShow) {
		if (isShow) {
			setLockState(isLocked);
			lockImage.setVisibility(View.VISIBLE);
		} else {
			lockImage.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The paywall overlay starts GONE; while visible its touch listener consumes touches so
	 * gestures do not reach the player.
	 */
	private void initVipViews() {
		try {
			vipView = findViewById(R.id.lay_videoplayer_vip);
			vipBgView = (ImageView) findViewById(R.id.vipPasueBgView);
			vipTipText = (TextView) findViewById(R.id.title_tiptxt);
			openVipText = (TextView) findViewById(R.id.open_vip);
			vipLoginText = (TextView) findViewById(R.id.vip_login);
			vipOffText = (TextView) findViewById(R.id.vip_off);
			openVipText.setOnClickListener(this);
			vipLoginText.setOnClickListener(this);
			// The off text joins three strings coloured white, orange and white.
			Spanned text = Html.fromHtml(	"<font color=\"#ffffff\">" + getString(R.string.vip_txt44)  + "</font>"
											+ "<font color=\"#ec952e\">" + getString(R.string.vip_txt45) + "</font>"
											+ "<font color=\"#ffffff\">" + getString(R.string.vip_txt46) + "</font>");
			vipOffText.setText(text);

			vipLoginText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			vipLoginText.getPaint().setAntiAlias(true);

			vipView.setVisibility(View.GONE);
			vipView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (vipView.getVisibility() == View.VISIBLE) {
						Logger.log(TAG, "显示会员购买界面关闭touch事件");
						return true;
					} else {
						return false;
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Worker thread making up to 6 attempts 5 seconds apart; the loop also ends once isTokenDone
	 * turns true, which the Handler and onDestroy set. Each outcome is posted to the Handler
	 * instead of touching views here.
	 */
	private void fetchAccessTokenAsync() {
		try {
			new Thread() {
				@Override
				public void run() {
					String dataStr;
					String errmsg;
					String msgStr;
					byte videoPlayAPITry = 6;
					isTokenDone = false;
					while (!isTokenDone && videoPlayAPITry > 0) {
						videoPlayAPITry--;
						try {
							Logger.log(TAG, "getAccessTokenCount: " + videoPlayAPITry);
							String gid = playItem.getSubtitle(true);
							dataStr = ApiClient.getAccessToken(gid, "play", getApplicationContext());
							Logger.log(TAG, "getAccess_Token dataStr received: " + (null != dataStr));
							if (null != dataStr) {
								JSONObject json = new JSONObject(dataStr);
								String code = JsonUtils.getString("code", json);
								// Code "200": the token from ret.access_token goes into
								// PostState.currentUrl, which playVideoUrl and appendAccessToken
								// read; the att, cost and vip fields fill score and VIP state when
								// present.
								if ("200".equals(code)) {
									PostState.currentUrl = JsonUtils.getString("access_token", new JSONObject(JsonUtils.getString("ret", json)));
									Logger.log("", "UserInfo.video_access_token received: " + !TextUtils.isEmpty(PostState.currentUrl));
									msgStr = JsonUtils.getString("att", json);
									// An empty value or "[]" is skipped.
									if (!TextUtils.isEmpty(msgStr) && msgStr.compareTo("[]") != 0) {
										JSONObject jsonscore = new JSONObject(msgStr);
										ScoreInfo.setScoreInfo(JsonUtils.getString("zanval", jsonscore), 
												               JsonUtils.getString("score", jsonscore), 
												               JsonUtils.getString("exp", jsonscore),
												               JsonUtils.getString("level", jsonscore),
												               JsonUtils.getString("ltitle", jsonscore), 
												               JsonUtils.getLong("extime", jsonscore, 0L));
										int score = JsonUtils.getInt("score", jsonscore);
										ApiConfig.setCurrentTermScore(score);
									}
									int scoreN = 0;

									msgStr = JsonUtils.getString("cost", json);
									if (msgStr.compareTo("") != 0 && msgStr.compareTo("[]") != 0) {
										JSONObject jsonss = new JSONObject(msgStr);
										scoreN = JsonUtils.getInt("score_n", jsonss);
										Logger.log(TAG, "getCostScoreToken score_n: " + scoreN);
									}

									String vipFlag = JsonUtils.getString("vip", json);
									Logger.log(TAG, "getCostScoreToken vip: " + vipFlag);
									if (!TextUtils.isEmpty(vipFlag)) {
										JSONObject qiehuan = new JSONObject(vipFlag);
										PostState.pageNum = JsonUtils.getInt("flag", qiehuan, 0);
										PostState.lastTime = JsonUtils.getLong("stime", qiehuan, 0L);
										// startTime records the wall-clock moment the vip flag
										// arrived.
										PostState.startTime = System.currentTimeMillis();
										Logger.log(TAG, "getCostScoreToken vipflag: " + PostState.pageNum + " stime:" + PostState.lastTime);
									}

									boolean real_cost = JsonUtils.getBoolean("real_cost", json, false);
									Message videoMsg = new Message();
									videoMsg.what = MSG_TOKEN_OK;
									videoMsg.obj = real_cost;
									videoMsg.arg1 = scoreN;
									// Success ends the thread through the return below, without
									// sleeping.
									handler.sendMessage(videoMsg);

									return;
								} else {
									errmsg = JsonUtils.getString("msg", json);
									Logger.log(TAG, "VideoDetailActivity getAccess_Token errmsg: " + errmsg + " code: " + code);
									// Three error codes map to paywall messages and end the
									// thread; any other failure posts MSG_TOKEN_FAIL, which the
									// Handler's switch does not handle, and retries after 5
									// seconds.
									if (code.equals(TieZiCodes.code3040)) {
										handler.sendEmptyMessage(MSG_VIP_SHOW);
										return;
									} else if (code.equals(TieZiCodes.code3033)) {
										handler.sendEmptyMessage(MSG_VIP_SCORE);
										return;
									} else if (code.equals(TieZiCodes.code3041)) {
										handler.sendEmptyMessage(MSG_VIP_TXT61);
										return;
									}
								}
							}

							handler.sendEmptyMessage(MSG_TOKEN_FAIL);

						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							Thread.sleep(5000);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the paywall over the player with its background image, hides the controller and pauses
	 * playback; the image falls back to videoplayer_vip_bg on failure and is not kept in the
	 * memory cache.
	 */
	private void showVipView() {
		try {
			vipView.setVisibility(View.VISIBLE);
			vipView.bringToFront();
			DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.videoplayer_vip_bg).cacheInMemory(false)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			ImageLoader.getInstance().displayImage("drawable://2131166268", vipBgView, options);

			updateVipLoginVisibility();
			if (mediaController != null) {
				mediaController.hide();
			}
			setPlaying(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides the paywall and resumes playback.
	 */
	private void hideVipView() {
		try {
			vipView.setVisibility(View.GONE);
			setPlaying(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The login link shows only while the paywall is visible and ApiConfig reports no current
	 * term.
	 */
	private void updateVipLoginVisibility() {
		try {
			if (vipView != null && vipView.getVisibility() == View.VISIBLE) {
				if (ApiConfig.isCurrentTermReady()) {
					vipLoginText.setVisibility(View.GONE);
				} else {
					vipLoginText.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches a token only when the current level is available; exceptions are swallowed.
	 */
	private void checkNextVideoToken() {
		try {
			int curLevel = playItem.getMaxIndex();
			Logger.log(TAG, "nextVideoGetToken index = " + curLevel + " UserInfo.stime: " + PostState.lastTime);

			if (playItem.isAvailable(curLevel)) {
				Logger.log(TAG, "nextVideoGetToken 本集在积分视频范围 getCurLevel: " + curLevel);
				fetchAccessTokenAsync();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Adds the token only when isAdd is true and a token exists, using videoId as mid; radar
	 * videos pass false.
	 */
	private String getAccessTokenUrl(String url, boolean isAdd) {
		Logger.log(TAG, "getAccess_tokenUrl 添加access_token前url: " + url);
		if (isAdd && !TextUtils.isEmpty(PostState.currentUrl)) {
			url = appendAccessToken(url, videoId);
		}
		return url;
	}

	/**
	 * Appends access_token and mid with "&" when the URL already has "?", else starts the query:
	 * "v.mp4" becomes "v.mp4?access_token=T&mid=G". With no token the URL comes back unchanged,
	 * and the log masks the token as ***.
	 */
	public static String appendAccessToken(String url, String gid) {
		Logger.log(TAG, "appendAccessTokenToUrl 添加access_token前url: " + url);
		if (!TextUtils.isEmpty(PostState.currentUrl)) {
			if (url.contains("?")) {
				url += "&access_token=" + PostState.currentUrl + "&mid=" + gid;
			} else {
				url += "?access_token=" + PostState.currentUrl + "&mid=" + gid;
			}
			Logger.log(TAG, "视频appendAccessTokenToUrl 添加access_token后url: " + url.replace(PostState.currentUrl, "***"));
		}
		return url;
	}

	/**
	 * Needs the write-settings permission; turns off system auto brightness and records that in
	 * KEY_NEED_RESTORE_BRIGHTNESS for restoreBrightnessSetting.
	 */
	private void adjustSystemBrightness() {
		try {
			if (BrightnessHelper.hasWriteSettingsPermission(this)) {
				if (BrightnessHelper.isAutoBrightness(getContentResolver())) {
					Logger.log(TAG, "自动调节亮度");
					if (BrightnessHelper.disableAutoBrightness(this)) {
						Logger.log(TAG, "成功关闭系统自动调节亮度设置");
						PrefUtils.putBoolean(getApplicationContext(), KEY_NEED_RESTORE_BRIGHTNESS, true);
					} else {
						Logger.log(TAG, "关闭系统自动调节亮度设置失败");
					}
				} else {
					Logger.log(TAG, "不自动调节亮度");
				}
			} else {
				Logger.log(TAG, "没有被授予权限");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds percent to the window brightness, clamped to 0.01..1.0, and shows the result as a
	 * percent; the system setting is not changed.
	 */
	private void changeBrightness(float percent) {
		try {
			Logger.log(TAG, "changeBrightness");
			WindowManager.LayoutParams lpa = getWindow().getAttributes();
			lpa.screenBrightness = Math.min(Math.max(lpa.screenBrightness + percent, 0.01f), 1.0f);
			getWindow().setAttributes(lpa);
			showVoiceUi(true, false, Math.round(lpa.screenBrightness * 100));
		} catch (Exception e) {
			Logger.log(TAG, "changeBrightness 异常：" + e.toString());
			e.printStackTrace();
		}
	}

	private void hideLoadingAnim() {
		if (bufferingView != null) {
			bufferingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Order matters: createPlayerHandler precedes initTitleViews, which posts MSG_PLAY_START;
	 * parseIntentData precedes the views that read its fields; initVipViews precedes any token
	 * result that sets vipTipText.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.log(TAG, "VideoPlayerActivity onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);
		try {
			adjustSystemBrightness();
			setFullScreenUi(false);
			createPlayerHandler();
			parseIntentData();
			initVideoViews();
			initTouchViews();
			initVipViews();
			initTitleViews();
			// Only online playback starts WatchAliveManager; onDestroy stops it through
			// getInstance.
			if (isOnline) {
				new WatchAliveManager().start(videoId, getApplicationContext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.log(TAG, "Play onConfigurationChanged");
	}

	/**
	 * Setting isTokenDone ends the token loop at its next check; removing queued messages keeps a
	 * delayed MSG_PLAY_MAIN or MSG_HIDE_LOCK from running after destroy.
	 */
	@Override
	protected void onDestroy() {
		Logger.log(TAG, "VideoPlayerActivity onDestroy()");
		isTokenDone = true;
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		restoreBrightnessSetting();
		if (WatchAliveManager.getInstance() != null) {
			WatchAliveManager.getInstance().stop(getApplicationContext());
		}
		super.onDestroy();
	}

	/**
	 * Back dismisses an open exit dialog first; once the main video is ready it pauses and asks;
	 * before that it finishes at once. Other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (exitDialog != null && exitDialog.isShowing()) {
				exitDialog.dismiss();
				exitDialog = null;
			} else if(isMainVideoReady) {
				setPlaying(false);
				showPlayAgainDialog(getString(R.string.dlg_msg_quit_play_video));
			} else {
				finish();
			}
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Confirm saves history and finishes; cancel dismisses. The dismiss listener resumes playback
	 * unless finishing, and confirm calls finish before dismiss, so playback stays stopped.
	 */
	private void showPlayAgainDialog(String msg) {
		try {
			exitDialog = DialogUtils.showConfirmDialog(this, getString(R.string.notice), msg, R.string.dlg_quit_play, R.string.dlg_play_again, new DialogUtils.DialogCallback() {

				@Override
				public void onConfirm(View v, AlertDialog dialog) {
					try {
						savePlayHistory();
						finish();
						if (exitDialog != null) {
							exitDialog.dismiss();
							exitDialog = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onCancel(View v, AlertDialog dialog) {
					try {
						if (exitDialog != null) {
							exitDialog.dismiss();
							exitDialog = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (!VideoPlayerActivity.this.isFinishing()) {
						setPlaying(true);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays the countdown clip from ApiConfig.storageDir when the file exists, setting
	 * isPlayingCountdown; otherwise it posts MSG_PLAY_START at once. The clip's completion or
	 * error also posts MSG_PLAY_START.
	 */
	private void startCountdownPlay() {
		try {
			File file = new File(ApiConfig.storageDir + PLAY_TIME_FILE);
			if (file.exists()) {
				isPlayingCountdown = true;
				videoView.setVideoPath(file.getAbsolutePath());
				videoView.start();
			} else {
				isPlayingCountdown = false;
				handler.sendEmptyMessage(MSG_PLAY_START);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops orientation tracking and keep-screen-on, then pauses the video.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
			Logger.log(TAG, "onPause");
			setOrientationListening(false);

			if (videoView != null) {
				videoView.setKeepScreenOn(false);
			}
			videoView.pause();

			MobclickAgent.onPause(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resumes only when the user did not pause and no exit dialog is showing.
	 */
	@Override
	public void onResume() {
		super.onResume();
		try {
			Logger.log(TAG, "onResume");
			setOrientationListening(true);
			if (videoView != null) {
				videoView.setKeepScreenOn(true);
			}
			Logger.log(TAG, "pauseByClick=" + isPauseByClick);
			if (!isPauseByClick && (exitDialog == null || !exitDialog.isShowing())) {
				Logger.log(TAG, "OnResume pauseByClick=" + isPauseByClick + " ,mVideoView.resume()");
				videoView.resume();
			}
			MobclickAgent.onResume(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * After login or payment: for an available level, no current term sets vip_txt62; a term with
	 * score <= 0 compares the score to the item's sort order, e.g. score 0 and order 5 give -5 and
	 * keep the paywall with vip_txt61, while 0 and 0 hide it, resume or restart, and fetch a new
	 * token; a positive score sets vip_txt61. For other levels a positive PostState.lastTime hides
	 * the paywall and resumes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.log(TAG, "VideoPlayer onActivityResult requestCode" + requestCode + " resultCode: " + resultCode);
		if (requestCode == REQUEST_VIP_LOGIN || REQUEST_VIP_PAY == requestCode) {
			try {
				int level = playItem.getMaxIndex();
				if (playItem.isAvailable(level)) {
					Logger.log(TAG, "onActivityResult当前集是积分视频getCurLevel()： " + level);
					if (!ApiConfig.isCurrentTermReady()) {
						vipTipText.setText(getString(R.string.vip_txt62));
					} else {
						if (ApiConfig.getCurrentTermScore() <= 0) {
							int myscore = ApiConfig.getCurrentTermScore();
							Logger.log(TAG, "onActivityResult\u3000myscore\uff1a\u3000" + myscore);
							if (myscore - playItem.getSortOrder() < 0) {
								vipTipText.setText(getString(R.string.vip_txt61));
							} else {
								vipView.setVisibility(View.GONE);
								// Resumes in place when playback had begun; otherwise restarts
								// through playMainVideo(false), which does not restore a position.
								if (isVideoStarted && videoView.getCurrentPosition() > 0) {
									hideVipView();
									Logger.log(TAG, "onActivityResult 恢复播放");
								}  else {
									isVideoStarted = false;
									playMainVideo(false);
									Logger.log(TAG, "onActivityResult 从头开始播放");
								}
								fetchAccessTokenAsync();
								return;
							}
						} else {
							vipTipText.setText(getString(R.string.vip_txt61));
						}
					}
					updateVipLoginVisibility();
				} else {
					if (PostState.lastTime > 0) {
						vipView.setVisibility(View.GONE);
						if (isVideoStarted && videoView.getCurrentPosition() > 0) {
							hideVipView();
							Logger.log(TAG, "onActivityResult 恢复播放");
						} else {
							isVideoStarted = false;
							playMainVideo(false);
							Logger.log(TAG, "onActivityResult 从头开始播放");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			// The lock toggle hides or shows the controller, and the icon auto-hides after
			// HIDE_DELAY_MS; any earlier hide message is removed first.
			case R.id.lock:
				if (isLocked) {
					setLockState(false);
					showLockToast(false);
					mediaController.show();
				} else {
					setLockState(true);
					showLockToast(true);
					mediaController.hide();
					setLockIconVisible(true);
				}
				handler.removeMessages(MSG_HIDE_LOCK);
				handler.sendEmptyMessageDelayed(MSG_HIDE_LOCK, HIDE_DELAY_MS);
				break;
			case R.id.midPlayView:
				setPlaying(true);
				midPlayView.setVisibility(View.INVISIBLE);
				break;
			case R.id.video_back:
				savePlayHistory();
				finish();
				break;
			case R.id.video_decode_lay:
				if (isPlayingCountdown) {
					Logger.log(TAG, "正在播放倒计时，不响应解码事件");
					break;
				}
				toggleDecodeMode();
				break;
			// Flips bit 1, keeps bits 4 and 2 from before, then recomputes bit 2 as
			// applyPlayerMode does; the new state goes to the pref that getSavedPlayState reads.
			// E.g. mode 0 for an item without a flag-one tid gives 1, then 3.
			case R.id.video_double_lay: {
				savedPlayerMode = videoView.getPlayerMode();
				playerMode = savedPlayerMode;
				isVrEnabled = (savedPlayerMode & 2) != 0;
				isDoubleScreen = (savedPlayerMode & 1) != 0;
				isVrMode = (savedPlayerMode & 4) != 0;

				if (isDoubleScreen) {
					playerMode = savedPlayerMode & ~1;
				} else {
					playerMode = savedPlayerMode | 1;
				}
				if (isVrMode) {
					playerMode |= 4;
				}
				if (isVrEnabled) {
					playerMode |= 2;
				}

				boolean doubleScreen = (playerMode & 1) != 0;
				if (!doubleScreen) {
					if (playItem != null && VideoInfo.isFlagOne(playItem.getTid())) {
						playerMode |= 2;
					} else {
						playerMode &= ~2;
					}
				} else {
					playerMode |= 2;
				}
				videoView.setPlayerMode(playerMode);
				
				if (doubleScreen) {
					doubleImage.setImageResource(R.drawable.video_go_doublescreen_bg);
					saveDoubleScreenState(getApplicationContext(), 1);
				} else {
					doubleImage.setImageResource(R.drawable.video_exit_doublescreen_bg);
					saveDoubleScreenState(getApplicationContext(), 0);
				}
				break;
			}

			// Flips bit 4 and keeps bits 1 and 2; bit 2 is not recomputed here. The icon and the
			// controller get the new VR state.
			case R.id.video_vr_lay: {
				savedPlayerMode = videoView.getPlayerMode();
				playerMode = savedPlayerMode;
				isVrEnabled = (savedPlayerMode & 2) != 0;
				boolean doubleScreen = (savedPlayerMode & 1) != 0;
				isVrMode = (savedPlayerMode & 4) != 0;
				if (isVrMode) {
					playerMode = savedPlayerMode & ~4;
				} else {
					playerMode = savedPlayerMode | 4;
				}
				if (doubleScreen) {
					playerMode |= 1;
				}
				if (isVrEnabled) {
					playerMode |= 2;
				}

				videoView.setPlayerMode(playerMode);
				if (isVrMode) {
					vrImage.setImageResource(R.drawable.video_go_vr_bg);
				} else {
					vrImage.setImageResource(R.drawable.video_exit_vr_bg);
				}
				mediaController.setVrMode(!isVrMode);
				break;
			}
			case R.id.open_vip:
				Logger.log(TAG, "vip open");
				break;
			case R.id.vip_login:
				Logger.log(TAG, "vip login");
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The selected state of decodeImage marks player type 0; toggling saves history and reloads,
	 * so the reload can pick up the saved position.
	 */
	private void toggleDecodeMode() {
		try {
			if (videoView != null) {
				if (decodeImage.isSelected()) {
					decodeImage.setImageResource(R.drawable.hard_decode_bg);
					videoView.setPlayerType(1);
					decodeImage.setSelected(false);
				} else {
					decodeImage.setImageResource(R.drawable.soft_decode_bg);
					videoView.setPlayerType(0);
					decodeImage.setSelected(true);
				}
				savePlayHistory();
				reloadPlayState();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps device orientation angles to VideoView.setRightSideUp while enabled.
	 */
	public class OrientationListener extends OrientationEventListener {

		public OrientationListener(Context context) {
			super(context);
		}

		/**
		 * Only the 80..100 and 260..280 degree windows change setRightSideUp. Angles in between keep
		 * the last value, so small tilts do not flicker it.
		 */
		@Override
		public void onOrientationChanged(int orientation) {
			try {
				if (orientation > 80 && orientation < 100) {
					if (videoView != null) {
						videoView.setRightSideUp(false);
					}

				} else if (orientation > 260 && orientation < 280) {
					if (videoView != null) {
						videoView.setRightSideUp(true);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Created lazily when enabled and discarded when disabled, so each resume starts with a fresh
	 * listener.
	 */
	private void setOrientationListening(boolean isListen) {
		if (isListen) {
			if (null == orientationListener) {
				orientationListener = new OrientationListener(VideoPlayerActivity.this);
			}
			orientationListener.enable();
		} else {
			if (null != orientationListener) {
				orientationListener.disable();
				orientationListener = null;
			}
		}
	}
	
	private void showLoadingAnim() {
		Logger.log(TAG, "startLoadAnim");
		if (bufferingView != null) {
			bufferingView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Prefers a finished download whose file exists; online non-local URLs get the token unless
	 * the video is a radar video. isSeekRestore is stored for getSavedPlayState, which runs from
	 * onPrepared, and isPauseByClick is cleared so onResume resumes again.
	 */
	private void playVideoUrl(boolean isSeek) {
		try {
			Logger.log(TAG, "play url=" + playUrl);
			if (downloadTask != null && DownLoadTask.isSuccess(downloadTask.state)) {
				if (DownLoadTask.fileIsExists(downloadTask.fileName)) {
					playUrl = downloadTask.fileName;
				}
			}

			String urlString = playUrl;
			if (isOnline && !playUrl.startsWith("/")) {
				if (isRadarVideo) {
					urlString = getAccessTokenUrl(playUrl, false);
				} else {
					urlString = getAccessTokenUrl(playUrl, true);
				}
			}
			byte[] bytes = urlString.getBytes();
			urlString = new String(bytes, "utf-8");
			// The token is masked in the log.
			Logger.log(TAG, "set play url=" + (TextUtils.isEmpty(PostState.currentUrl) ? urlString : urlString.replace(PostState.currentUrl, "***")));
			videoView.setVideoPath(urlString);
			videoView.requestFocus();
			videoView.start();
			isSeekRestore = isSeek;
			isPauseByClick = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showLockToast(boolean isLock) {
		try {
			Toast mToast = new Toast(this);
			mToast.setGravity(Gravity.CENTER, 0, 0);
			LinearLayout v = (LinearLayout) getLayoutInflater().inflate(R.layout.toast_self, null);
			TextView t = (TextView) v.findViewById(R.id.text);
			if (isLock) {
				t.setText(R.string.locked);
			} else {
				t.setText(R.string.unlocked);
			}
			mToast.setView(v);
			mToast.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Playback is stopped as the activity finishes.
	 */
	@Override
	public void finish() {
		super.finish();
		if (videoView != null) {
			videoView.stopPlayback();
		}
	}

	/**
	 * usedTime is the playback position in seconds and realUsedTime the wall time since
	 * playStartTime; both are reported only when the wall time is 1..86400 s. E.g. position 125000
	 * ms and 130 s elapsed enqueue "cnid|125|130".
	 */
	private void countPlayTime(int usedTimeMs, String cnid) {
		try {
			Logger.log(TAG, "countPlayTime");
			if (!TextUtils.isEmpty(cnid)) {
				int usedTime = usedTimeMs / 1000;
				long now = System.currentTimeMillis();
				int realUsedTime = (int)((now - playStartTime) / 1000L);
				if (playStartTime > 0 && realUsedTime > 0 && (realUsedTime <= 86400)) {
					StatReporter.getInstance().enqueue("video_playtime", cnid + "|" + usedTime + "|" + realUsedTime);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("videoId", cnid);
					map.put("videoName", playItem.getFileNameByIndex(false));
					MobclickAgent.onEventValue(this, "video_playtime", map, usedTime);
					MobclickAgent.onEventValue(this, "video_real_playtime", map, realUsedTime);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Bit 1 picks the event: "shuang" with value 1 for double screen, "dan" with 0 otherwise, sent
	 * to StatReporter and MobclickAgent.
	 */
	private void sendPlayModeEvent(String cntid, int mode) {
		try {
			Logger.log(TAG, "sendPlayMode");
			if (!TextUtils.isEmpty(cntid)) {
				boolean isDouble = (mode & 1) != 0;
				String eventName = "";
				String keyStr = cntid;
				String valueStr = "";
				if (isDouble) {
					eventName = "shuang";
					valueStr = "1";
				} else {
					eventName = "dan";
					valueStr = "0";
				}
				if (!TextUtils.isEmpty(eventName)) {
					StatReporter.getInstance().enqueue(eventName, keyStr + "|" + valueStr);
					
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("videoId", keyStr);
					map.put("videoName", playItem.getFileNameByIndex(false));
					MobclickAgent.onEvent(this, eventName, map);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the list into the shared ConstValue2.cache before starting, because the new activity
	 * reads its item from there by EXTRA_INDEX. TV play follows vipFlag; history saving is on and
	 * radar is off.
	 */
	public static void startNetPlayActivity(Context context, VideoInfo videoInfo, int index, List<VideoInfo> list) {
		try {
			Logger.log(TAG, "startPlayActivity_Net");
			ConstValue2.cache.load(list, true);

			Intent intent = new Intent(context, VideoPlayerActivity.class);
			intent.putExtra(EXTRA_ONLINE, true);
			intent.putExtra(EXTRA_TITLE, videoInfo.getFileNameByIndex(true));

			intent.putExtra(EXTRA_INDEX, index);
			intent.putExtra(EXTRA_VIDEO_PATH, videoInfo.getDisplayText(true));
			intent.putExtra(EXTRA_ZHIBO, false);
			intent.putExtra(EXTRA_ID, videoInfo.videoId);
			intent.putExtra(EXTRA_IS_TV_PLAY, VideoInfo.isOneValue(videoInfo.vipFlag));
			intent.putExtra(EXTRA_NEED_SAVE_HISTORY, true);
			intent.putExtra(EXTRA_IS_RADAR_VIDEO, false);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears playItem and downloadTask first, so a null argument leaves no stale item. Paid items
	 * go through playMainVideo(false) with the loading view, others call playVideoUrl(false)
	 * directly; neither restores a position. TV play keeps playIndex and tracks the episode
	 * through setMaxIndex.
	 */
	private void playNewVideo(PostDisplay videoInfo, int index) {
		try {
			playItem = null;
			downloadTask = null;

			if (videoView == null || videoInfo == null) {
				return;
			}
			playItem = videoInfo;

			videoInfo.setMaxIndex(index);
			videoTitle = videoInfo.getFileNameByIndex(true);
			playUrl = playItem.getDisplayText(true);
			if (!isTvPlay) {
				playIndex = index;
			}
			videoView.stopPlayback();
			
			loadDownloadTask(videoInfo);
			
			if (videoInfo.isPaid()) {
				isVideoStarted = false;
				playMainVideo(false);
			} else {
				playVideoUrl(false);
			}
			updateVideoTitle();
			updateMediaTitle();
			initOverlayViews();
			useHardDecode();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static final boolean ENABLE_FLAG = true;

	/**
	 * Turns system auto brightness back on only when adjustSystemBrightness recorded turning it
	 * off; the flag clears only on success, so a failed restore is tried again on a later destroy.
	 */
	private void restoreBrightnessSetting() {
		try {
			if (!BrightnessHelper.hasWriteSettingsPermission(this)) {
				Logger.log(TAG, "没有被授予权限");
				return;
			}
			if (PrefUtils.getBoolean(getApplicationContext(), KEY_NEED_RESTORE_BRIGHTNESS, false)) {
				Logger.log(TAG, "需要还原自动调节亮度设置");
				if (BrightnessHelper.enableAutoBrightness(this)) {
					Logger.log(TAG, "成功还原自动调节亮度设置");
					PrefUtils.putBoolean(getApplicationContext(), KEY_NEED_RESTORE_BRIGHTNESS, false);
				} else {
					Logger.log(TAG, "还原自动调节亮度设置失败");
				}
			} else {
				Logger.log(TAG, "不需要还原自动调节亮度设置");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callbacks the MediaController uses to reach this activity; controlListener implements them.
	 */
	public interface PlayerControlListener {
		void showTitleView();

		boolean isPlayingCountdown();

		int getPlayIndex();

		void hideMidPlayView();

		void hideTitleView();

		boolean isVipViewShowing();

		void setPauseByClick(boolean pause);

		void toggleStereoMode();

		void playNewVideo(boolean isNext);
	}
}
