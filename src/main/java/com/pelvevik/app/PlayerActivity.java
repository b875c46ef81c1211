/*
 * Runs one remote-control session. An LGPlayer streams a remote device's screen into
 * videoContainer, a ControlView layered on top turns touches into remote input, and buttons, the
 * float window and the volume keys send commands through player.sendCmd. onCreate reads the
 * DeviceInfo from the intent, attaches the orientation-specific function panel and calls
 * startPlay. From then on the player's listeners drive the shared session flags, arm or cancel the
 * connect timeout, and start the heartbeat, the idle timer and the try-play countdown. Background
 * threads report back through handler into handleMessage or through runOnUiThread. Camera and
 * microphone sharing go through RtcLib, whose open callbacks wait on volatile flags that the ask
 * dialog sets, and exits go through finishPlayer, which reports the end, sets the result and
 * releases the player.
 */
package com.pelvevik.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.BackUpDeviceSystemActivity;
import com.pelvevik.autorun.FileUploadSelectActivity;
import com.pelvevik.autorun.MyDeviceAttributeListActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.SystemSettingActivity;
import com.pelvevik.autorun.game.TryPlayGameDetailActivity;
import com.pelvevik.autorun.game.model.GameInfo;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.DeviceInfo;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.network.AppConfig;
import com.pelvevik.autorun.network.ServerManager;
import com.pelvevik.autorun.network.SettingsPrefs;
import com.pelvevik.autorun.network.TryPlayPresenter;
import com.pelvevik.autorun.util.DensityUtils;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.util.ParseUtils;
import com.pelvevik.autorun.util.PrefUtils;
import com.pelvevik.lgplayer.ILGPlayer;
import com.pelvevik.lgplayer.LGPlayer;
import com.pelvevik.rtc.RtcLib;
import com.umeng.analytics.MobclickAgent;

import app.motion.ControlView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

/**
 * The permissions dispatcher annotations mark the camera and microphone callbacks near the end of
 * the class. MessageCallback lets the handler deliver messages to handleMessage, and
 * OnClickListener receives the clicks of every panel button bound in initViews and
 * resetFunctionLayout.
 */
@RuntimePermissions
public class PlayerActivity extends Activity implements MessageCallback, View.OnClickListener {
    /**
     * Preference key read by onBackPressed. While it is true (the default), a back press during a
     * started session shows the exit dialog. Ticking the dialog's checkbox stores false, so later
     * back presses finish the session at once.
     */
    private final String KEY_NEED_SHOW_EXIT_DIALOG = "need_show_exit_dialog";
    /**
     * Preference key read by the RTC open callbacks. While it is true (the default), each camera
     * or audio open asks the user first. The ask dialog stores false when its checkbox is ticked,
     * after which opens are granted without asking.
     */
    private final String KEY_NEED_SHOW_ASK_CAMERA_DIALOG = "need_show_ask_camera_dialog";
    /**
     * Intent extra keys read in initIntentData. The DeviceInfo under EXTRA_DEVICE_INFO must be
     * present, because initIntentData, resetFunctionLayout and startPlay all dereference it.
     */
    public static final String EXTRA_DEVICE_INFO = "device_info";
    public static final String EXTRA_DEVICE_ID = "device_id";
    public static final String EXTRA_DEVICE_TYPE = "device_type";
    public static final String EXTRA_IS_TRY_PLAY = "is_trypaly";
    public static final String EXTRA_GAME_ID = "game_id";
    /**
     * First argument of every player.sendCmd call in sendCommand. The small command codes below
     * are passed unchanged as the second argument.
     */
    public final int CMD_CONTROL = 0x0101;
    public final int CMD_SWITCH_MODE = 0x0100;
    public final int CMD_HIDE_INPUT = 5;
    public final int CMD_HOME = 6;
    public final int CMD_KILL_APP = 7;
    public final int CMD_VOLUME_UP = 8;
    public final int CMD_VOLUME_DOWN = 9;
    public final int CMD_RESTART_DEVICE = 10;
    public final int CMD_MENU = 11;
    /**
     * Values sent as the "act" parameter by sendPlayState. "start" is sent when playback begins,
     * "alive" every ALIVE_INTERVAL_MS while playing, and "over" from resetState and the
     * idle-timeout path.
     */
    private final String STATE_START = "start";
    private final String STATE_ALIVE = "alive";
    private final String STATE_OVER = "over";
    /**
     * Message codes handled by the switch in handleMessage. The delayed ones (connect timeout,
     * retry, heartbeat, blink) are removed in onDestroy by removeCallbacksAndMessages.
     */
    private final int MSG_CONNECT_TIMEOUT = 1;
    private final int MSG_PLAY_RETRY = 2;
    /**
     * startPlay arms MSG_CONNECT_TIMEOUT this many milliseconds after player.start. onPlayStart
     * removes it, so only a connection that never starts within 8 seconds reaches the timeout
     * branch, which finishes the player.
     */
    private final int CONNECT_TIMEOUT_MS = 8000;
    private final int MSG_ALIVE = 13;
    /**
     * Heartbeat period. Each alive request reschedules the next one only while isPlaying holds, so
     * clearing isPlaying ends the chain.
     */
    private final int ALIVE_INTERVAL_MS = 10000;
    private final int MSG_RESTART_OK = 14;
    private final int MSG_RESTART_FAIL = 15;
    private final int MSG_LOGIN_INVALID = 16;
    /**
     * MSG_BLINK_ICONS toggles the selected state of the camera and audio icons every 500 ms. The
     * message reschedules itself while either device is open.
     */
    private final int MSG_BLINK_ICONS = 17;
    private final int BLINK_INTERVAL_MS = 500;
    private final int MSG_LOAD_ROUTES = 18;
    private final int MSG_DEVICE_LOADED = 19;
    private final int MSG_DEVICE_LOAD_FAIL = 20;
    /**
     * Preference flag that stays true until the first camera or audio request. That first request
     * flips it, launches the runtime permission request and refuses the open.
     */
    private static final String FIRST_REQUEST_CAMERA_KEY = "first_request_camera";
    /**
     * Result codes. finishPlayer sets RESULT_TRY_END_CODE when the stream stopped on its own and
     * RESULT_CANCEL_CODE otherwise, and it sets no result at all if playback never started.
     */
    public static final int RESULT_OK_CODE = 1;
    public static final int RESULT_TRY_END_CODE = 2;
    public static final int RESULT_CANCEL_CODE = 3;
    private static final String TAG = PlayerActivity.class.getSimpleName();
    /**
     * Static game used by the download button and the try-play end dialog. downloadTryPlayGame may
     * replace it with a refreshed copy, and onDestroy clears it.
     */
    public static GameInfo currentGame;
    /**
     * Static list that prev/next switching walks through. finishPlayer sets it to null, so whoever
     * starts this activity must assign it again before each launch for switching to find
     * neighbours.
     */
    public static List<DeviceInfo> deviceList = null;
    /**
     * Created in initIntentData with the SCREEN_DIM flag.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * The current player. startPlay creates a new one each time, and stopPlayer(true) releases it
     * and sets it to null. Listener callbacks compare their player argument against this field to
     * ignore a replaced instance.
     */
    private ILGPlayer player = null;
    /**
     * Touch overlay created with the player. Besides forwarding input, it keeps the last-touch
     * time that the idle timer reads and that markUserActivity refreshes.
     */
    private ControlView touchController = null;
    /**
     * Counts play errors since the last prepare. onPlayPrepare resets it to 0.
     */
    private int playErrorCount = 0;
    /**
     * Either -1 or an absolute epoch time in milliseconds at which the try-play time runs out.
     * initIntentData converts remainSeconds into this time, and startCountdown measures against
     * it.
     */
    private long deadlineMillis = -1;

    private DeviceInfo device;
    /**
     * The stream address from the device. startPlay may rewrite its host for a chosen route, and
     * the route adapter searches it for a node's host.
     */
    private String streamAddress = null;
    private String deviceId;
    private String deviceType;
    private String gameId;
    //true表示试玩参数
    private boolean isTryPlay = false;
    //对话框和popup
    private AlertDialog exitDialog = null, askDialog, waitDialog;
    private PopupWindow downloadHelpWindow;
    //控件
    private ViewGroup rootLayout;
    /**
     * videoContentFrame comes from the layout. videoContainer is created in initViews and holds
     * the player view and the touch overlay. functionContent holds whichever orientation panel is
     * attached.
     */
    private FrameLayout videoContentFrame, videoContainer, functionContent;
    private RelativeLayout connectView;
    private TextView remainTimeView, deviceNameView;
    private View moreFunctionView;
    private View moreFunctionView1;
    private View moreFunctionView2;
    /**
     * Buttons of the "more" panel. initViews binds them once, and they all click through onClick.
     */
    private View clipBoardView, uploadView, rebootView, deviceAttributeView,backupView;
    //横屏功能布局
    private View landscapeFunctionView;
    //竖屏功能布局
    private View portraitFunctionView;
    //控制模式布局
    private View mouseModeView, touchModeView;
    private ImageView qualityArrow;
    //画质
    private View qualityLayout;
    private TextView qualityText;
    private View voiceAddView, voiceMinusView, switchCameraView, audioView, moreView, preDeviceView, nextDeviceView;
    private FrameLayout downloadView;
    private View exitView, serverLineView;
    //当前已附加的功能布局
    private View functionView;
    private View phoneBackView, phoneHomeView, phoneMenuView;
    /**
     * Receives messages posted from background threads and timers. The activity implements
     * MessageCallback, so handleMessage receives them.
     */
    private Handler handler = new MessageHandler(this);
    private boolean exitOnBack = false;
    //是否正在播放
    private boolean isPlaying = false;
    //是否已经开始
    private boolean hasStarted = false;
    //是否正在开始连接
    private boolean isConnecting = false;
    //是否已经停止
    private boolean playStopped = false;
    //是否已经结束
    private boolean isFinishing = false;
    //是否已经超时
    private boolean timedOut = false;
    //是否正在切换画质
    private boolean qualityChanging = false;
    private ClipboardHelper clipboardHelper;
    private com.pelvevik.app.ClipboardHelper.OnClipSelectListener clipboardListener = null;
    //软键盘显示隐藏监听
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
    //是否已经重连
    private boolean isReconnecting = false;
    //画质参数
    private int quality = 0;
    //长时间未操作检测
    private Timer noTouchTimer = null;
    //试玩剩余时间
    private CountDownTimer tryPlayTimer = null;
    //服务器线路选择
    private AlertDialog serverRouteDialog;
    /**
     * Set to true while the RTC open callback waits for the ask dialog. The dialog buttons and
     * stopPlayer set it to false. It is volatile because the waiting thread spins on it while the
     * UI thread writes it.
     */
    private volatile boolean waitingDialogResponse = false;
    private final boolean isCaptureEnabled = true;
    private final boolean isAudioEnabled = true;
    //是否允许打开摄像头或语音
    private volatile boolean permissionGranted = false;
    //是否正在请求运行时权限
    private volatile boolean requestingPermission = false;
    //是否开启摄像头
    private boolean isCameraOpened = false, isAudioOpened = false;
    /**
     * Floating ball and control window used in touch mode. initFunctionController creates it
     * lazily, and finishPlayer destroys it and sets the field to null.
     */
    private FloatWindow functionController;
    private FloatWindow.FloatWindowListener controlListener;
    private zhy.com.highlight.b_2 highlightGuide;
    //屏幕宽高
    private int screenWidth, screenHeight;
    //屏幕方向
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    //控制连接回调
    private ILGPlayer.OnControlListener controlStateListener = new ILGPlayer.OnControlListener() {
        @Override
        public void onControlError(ILGPlayer player, int code) {
            Logger.log(TAG, "控制错误,错误代码:" + code);
            if (isActive()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String message = PlayerActivity.this.getString(R.string.connect_control_fail);
                        Toast.makeText(getApplicationContext(), String.format(message, code + ""), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        @Override
        public void onControlStart(ILGPlayer player) {
            Logger.log(TAG, "控制连接成功");
        }

        @Override
        public void onControlStop(ILGPlayer player) {
            Logger.log(TAG, "控制结束");
        }
    };
    /**
     * Playback lifecycle listener. It moves the session flags between connecting, playing,
     * reconnecting and stopped, and it starts or schedules the follow-up work for each state.
     */
    private ILGPlayer.OnPlayListener playListener = new ILGPlayer.OnPlayListener() {

        @Override
        public void onNotifyNetBusy() {
            // The player reports congestion. When no reconnect is running and quality is below 4,
            // quality goes up one step and the player reconnects at that level. At level 4, or
            // while a reconnect is in flight, the report is ignored.
            if (!isReconnecting && null != player && quality < 4) {
                isReconnecting = true;
                quality++;
                if (quality > 4) quality = 4;
                player.setReconnect(quality);

                if (isActive()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.play_reconnect, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }

        @Override
        public void onPlayError(ILGPlayer player, int code) {
            try {
                // Every play error clears the connecting and reconnecting flags and shows the
                // code. After 1 second MSG_PLAY_RETRY fires, and handleMessage answers it with
                // finishPlayer, so an error ends the session.
                playErrorCount++;
                isReconnecting = false;
                isConnecting = false;
                Logger.log(TAG, "onPlayError 播放失败,错误代码:" + code);
                if (isActive()) {
                    String message = PlayerActivity.this.getString(R.string.play_fail);
                    Toast.makeText(getApplicationContext(), String.format(message, code + ""), Toast.LENGTH_SHORT).show();
                    if (handler != null) {
                        handler.sendEmptyMessageDelayed(MSG_PLAY_RETRY, 1000);
                    }
                } else {
                    if (null != PlayerActivity.this.player) {
                        PlayerActivity.this.player.setReconnect(quality);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPlayPrepare(ILGPlayer player, int stage, int extra) {
            // A prepare report means the connection is progressing, so the error count is reset.
            playErrorCount = 0;
            Logger.log(TAG, "onPlayPrepare 播放准备中 pos=" + stage);
            // Stage 2 starts camera sharing and pushes the local clipboard text to the remote
            // device. Any other stage shows the connecting overlay, unless a quality change is
            // reconnecting in the background.
            if (2 != stage) {
                if (!qualityChanging) {
                    connectView.setVisibility(View.VISIBLE);
                }
            } else {
                initCameraRtc();
                sendClipboardToServer();
            }
        }

        @Override
        public void onPlayStart(ILGPlayer player) {
            try {
                Logger.log(TAG, "onPlayStart 开始播放");
                // Playback is live. The connect timeout is cancelled so it cannot finish a session
                // that has already started.
                connectView.setVisibility(View.INVISIBLE);
                if (handler != null)
                    handler.removeMessages(MSG_CONNECT_TIMEOUT);

                hasStarted = true;
                timedOut = false;
                isPlaying = true;
                isConnecting = false;
                qualityChanging = false;
                // isReconnecting is copied before it is cleared, so the branch below can tell a
                // quality reconnect from a fresh start.
                final boolean isReconnect = isReconnecting;
                isReconnecting = false;
                sendPlayState(STATE_START);
                // Any pending heartbeat is removed before scheduling so that repeated starts, such
                // as after reconnects, never run two heartbeat chains.
                handler.removeMessages(MSG_ALIVE);
                handler.sendEmptyMessageDelayed(MSG_ALIVE, ALIVE_INTERVAL_MS);
                if (isReconnect) {
                    if (isActive()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.set_play_quality_succ, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    // On a fresh start the idle timer makes its first check after 30 seconds. A
                    // reconnect keeps the idle timer that is already running.
                    startNoTouchTimer(30 * 1000);
                }
                // Passing false makes applyImageClarity re-read the saved preference. A level
                // raised by onNotifyNetBusy is therefore replaced by the user's chosen level once
                // playback resumes.
                applyImageClarity(false);
                startCountdown();
                if (isTryPlay) {
                    TryPlayPresenter.markTryPlayShown(getApplicationContext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPlayStop(ILGPlayer player) {
            Logger.log(TAG, "onPlayStop");
            // Stops from a player that has already been replaced or released are ignored.
            if (player != PlayerActivity.this.player) {
                return;
            }
            // The idle-timeout dialog sets timedOut before it stops the player, so the stop that
            // follows is expected and must not schedule the exit message.
            if (timedOut) {
                Logger.log(TAG, "由于长时间未控制，断开连接");
                return;
            }
            final int errorCount = playErrorCount;
            // Marks that the stream ended by itself. finishPlayer then reports
            // RESULT_TRY_END_CODE, and the delayed message below triggers that finish.
            playStopped = true;
            isReconnecting = false;
            isConnecting = false;
            if (handler != null) {
                handler.sendEmptyMessageDelayed(MSG_PLAY_RETRY, 1000);
            }
        }

        @Override
        public void onSetImageClarityRet(boolean bSucc) {
            // A failed clarity change is retried at once with the saved level. Each further
            // failure retries again.
            if (!bSucc) {
                Logger.log(TAG, "设置画质失败，重新设置");
                applyImageClarity(false);
            } else {
                Logger.log(TAG, "设置画质成功");
            }
        }
    };
    private ILGPlayer.OnNotifyVideoSizeListener videoSizeListener = new ILGPlayer.OnNotifyVideoSizeListener() {

        @Override
        public void onVideoSize(ILGPlayer player, int width, int height) {
            try {
                Logger.log(TAG, "videoSize:" + width + ";" + height + ", fullscreen=true" );
                // The reported width and height are only logged. The player view always fills its
                // container, anchored to the top.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP);
                lp.setMargins(0, 0, 0, 0);
                if (PlayerActivity.this.player != null) {
                    PlayerActivity.this.player.setLayoutParams(lp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private ILGPlayer.OnNotifyRemoteListener remoteListener = new ILGPlayer.OnNotifyRemoteListener() {

        @Override
        public void onImePopup(ILGPlayer player, boolean show) {
            Logger.log(TAG, "onImePopup show=" + show);
            // Keyboard changes are applied 100 ms later on the handler. Showing installs the
            // layout listener that reports the local keyboard closing, hiding removes it, and the
            // overlay is told either way.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (touchController != null) {
                        if (show) {
                            addSoftInputListener();
                        } else {
                            removeLayoutListener();
                        }
                        touchController.showKeyboard(show);
                    }
                }
            }, 100);
        }

        @Override
        public void onVideoRotate(ILGPlayer player, int rotate) {
            Logger.log(TAG, "旋转 r=" + rotate);
            // Rotation 0 asks for portrait, returning early if portrait is already requested. Any
            // other value asks for landscape. The new value is kept in orientation for placing
            // popups.
            if (rotate == 0) {
                if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    return;
                }
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
            //设置旋转角度
            setRequestedOrientation(orientation);
        }
    };
    /**
     * Position of the playing device in deviceList. It stays at its old value when
     * setCurrentDevice finds no match, and it starts at 0.
     */
    private int currentDeviceIndex = 0;


    /**
     * Shows the label for the saved quality index. Index 0 maps to video_quality4 and index 3 to
     * video_quality1, so the labels run in reverse order to the index. Any other value shows the
     * generic set_video_quality label.
     */
    private void updateQualityText() {
        try {
            if (null == qualityText) return;
            final int qualityIndex = SettingsPrefs.getVideoQuality(getApplicationContext());
            switch (qualityIndex) {
                case 0:
                    qualityText.setText(R.string.video_quality4);
                    break;
                case 1:
                    qualityText.setText(R.string.video_quality3);
                    break;
                case 2:
                    qualityText.setText(R.string.video_quality2);
                    break;
                case 3:
                    qualityText.setText(R.string.video_quality1);
                    break;
                default:
                    qualityText.setText(R.string.set_video_quality);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isActive() {
        return true;
    }

    /**
     * Watches global layout passes on the content view while the remote keyboard is up. The
     * listener is created once and reused. It is removed before it is added so that repeated
     * keyboard popups never register it twice. Each pass where the local keyboard is no longer
     * shown sends CMD_HIDE_INPUT to the remote device.
     */
    private void addSoftInputListener() {
        try {
            final View content = getWindow().getDecorView().findViewById(android.R.id.content);
            if (layoutListener == null) {
                layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        boolean show = isSoftInputShown(content, getApplicationContext());
                        Logger.log(TAG, "softInput show=" + show);
                        if (!show) {
                            Logger.log(TAG, "软键盘隐藏");
                            sendCommand(CMD_HIDE_INPUT);
                        } else {
                            Logger.log(TAG, "软键盘显示中");
                        }
                    }
                };
            }
            content.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            content.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search of deviceList by id. A missing id leaves currentDeviceIndex unchanged, and a
     * null id throws inside the try and is only logged.
     */
    private void setCurrentDevice(String deviceId) {
        try {
            if (null != deviceList) {
                for (int i = 0; i < deviceList.size(); i++) {
                    DeviceInfo curInfo = deviceList.get(i);
                    if (deviceId.equals(curInfo.deviceId)) {
                        currentDeviceIndex = i;
                        break;
                    }
                }
                Logger.log(TAG, "curPlayIndex=" + currentDeviceIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a download URL already present, the download starts at once. Otherwise the URL is
     * fetched on a background thread behind a wait dialog, and the result is applied on the
     * handler: the refreshed game replaces currentGame and downloads, while a null result shows
     * load_data_fail. currentGame must be set, or the call fails inside the try.
     */
    private void downloadTryPlayGame() {
        try {
            if (!TextUtils.isEmpty(currentGame.downloadUrl)) {
                TryPlayGameDetailActivity.downloadGame(getApplicationContext(), downloadView, currentGame);
            } else {
                final AlertDialog waitingDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
                ApiClient.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        final GameInfo refreshed = TryPlayPresenter.fetchTryPlayUrl(currentGame);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (waitingDialog != null) {
                                    waitingDialog.dismiss();
                                }
                                if (refreshed == null) {
                                    Toast.makeText(getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT).show();
                                } else {
                                    currentGame = refreshed;
                                    TryPlayGameDetailActivity.downloadGame(getApplicationContext(), downloadView, currentGame);
                                }
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void toggleControlPanel() {
        try {
            if (null != exitDialog && exitDialog.isShowing()) return;
            if (null != functionController) {
                if (functionController.isControlShowing()) {
                    functionController.hideControlView(true);
                } else {
                    functionController.showBallOrControl();
                }
            }
            markUserActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the default input method's component string from secure settings. It returns null if
     * the read throws.
     */
    public static String getCurrentInputMethod(Context context) {
        String className = null;
        try {
            className = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return className;
    }

    /**
     * Loads the neighbour device before switching. getAdjacentDevice has already shown a toast
     * when there is no neighbour. The background thread fetches the camera info and then the
     * device queue. A "200" code sends MSG_DEVICE_LOADED with a fresh DeviceInfo that carries that
     * camera info, and any other code sends MSG_DEVICE_LOAD_FAIL with the server's message. A null
     * reply or any exception sends an empty failure, which shows the default text.
     */
    private void switchDevice(final boolean showWait, final boolean isRightMode) {
        final DeviceInfo target = getAdjacentDevice(isRightMode);
        if (null == target) {
            Logger.log(TAG, "device is null");
            return;
        }
        if (showWait) {
            waitDialog = DialogUtils.showProgressDialog(PlayerActivity.this, R.string.please_wait);
        }
        ApiClient.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    DeviceInfo.CameraInfo cameraInfo = ApiClient.getCameraInfo(target.deviceId);
                    String result = ApiClient.getDeviceQueue(target.deviceId, target.isAuth);
                    Logger.log(TAG, "device queue data=" + result);
                    if (null != result) {
                        JSONObject jsonObj = new JSONObject(result);
                        Message msg;
                        if ("200".equals(jsonObj.getString("code"))) {
                            final DeviceInfo newest = DeviceInfo.fromJson(null, jsonObj.getJSONObject("data"));
                            newest.cameraInfo = cameraInfo;
                            msg = handler.obtainMessage();
                            msg.obj = newest;
                            msg.what = MSG_DEVICE_LOADED;
                        } else {
                            msg = handler.obtainMessage();
                            msg.what = MSG_DEVICE_LOAD_FAIL;
                            msg.obj = JsonUtils.getString("msg", jsonObj);
                        }
                        handler.sendMessage(msg);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(MSG_DEVICE_LOAD_FAIL);
            }
        });
    }

    /**
     * isRight picks index + 1, otherwise index - 1. For example, with 3 devices and
     * currentDeviceIndex 2, going right tries index 3, which is not below 3, so the "no device"
     * toast is shown and null is returned. A null list returns null with no toast.
     */
    private DeviceInfo getAdjacentDevice(boolean isRight) {
        try {
            if (null == deviceList) return null;
            Toast toast;
            if (isRight) {
                int index = currentDeviceIndex + 1;
                if (index < deviceList.size()) {
                    return deviceList.get(index);
                }
                toast = Toast.makeText(getApplicationContext(), R.string.right_no_device, Toast.LENGTH_SHORT);
            } else {
                int index = currentDeviceIndex - 1;
                if (index >= 0) {
                    return deviceList.get(index);
                }
                toast = Toast.makeText(getApplicationContext(), R.string.left_no_device, Toast.LENGTH_SHORT);
            }
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps the saved quality index 0 to 3 onto player levels 1 to 4, so index 2 gives level 3. An
     * index outside that range, such as -1, or a read that throws, gives level 4.
     */
    private int getQualityLevel() {
        try {
            int qualityIndex = SettingsPrefs.getVideoQuality(getApplicationContext());
            Logger.log(TAG, "设置画质:qualityIndex=" + qualityIndex);
            if (qualityIndex >= 0 && qualityIndex <= 3) {
                return qualityIndex + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 4;
    }

    private void dismissAskDialog() {
        if (null != askDialog) {
            askDialog.dismiss();
            askDialog = null;
        }
    }

    /**
     * Clears the download button's selected look together with the popup, so the button is not
     * left highlighted.
     */
    private void dismissDownloadHelp() {
        if (null != downloadView) {
            downloadView.dispatchSetSelected(false);
        }
        if (null != downloadHelpWindow) {
            downloadHelpWindow.dismiss();
            downloadHelpWindow = null;
        }
    }

    private void dismissServerRouteDialog() {
        if (null != serverRouteDialog) {
            serverRouteDialog.dismiss();
            serverRouteDialog = null;
        }
    }

    /**
     * Builds the one listener shared by the float window and by onClick. Several onClick branches
     * call into it directly, so onClick creates it first if it is missing.
     */
    private synchronized void initControlListener() {
        if (controlListener == null) {
            controlListener = new FloatWindow.FloatWindowListener() {

                @Override
                public void onBack() {
                    markUserActivity();
                    //后退
                    sendCommand(CMD_HIDE_INPUT);
                }

                @Override
                public void onSwitchMode() {
                    // Leaves touch mode for the panel layout. The panel is shown again, the mode
                    // buttons are reselected and the video margins are reapplied.
                    Logger.log(TAG, "switchMode to professionally");
                    markUserActivity();
                    //切换到专业模式
                    functionContent.setVisibility(View.VISIBLE);
                    mouseModeView.setSelected(true);
                    touchModeView.setSelected(false);
                    updateFunctionLayout();
                }

                @Override
                public void onQuit() {
                    markUserActivity();
                    finishPlayer();
                }

                @Override
                public boolean isVoiceActive() {
                    return isAudioOpened;
                }

                @Override
                public boolean isCameraOpen() {
                    return isCameraOpened;
                }

                @Override
                public void onReboot() {
                    markUserActivity();
                    // The confirmation is kept in exitDialog. Confirming sends CMD_RESTART_DEVICE,
                    // and sendCommand finishes the player when that send succeeds.
                    exitDialog = DialogUtils.showConfirmDialog(PlayerActivity.this, R.string.device_detail_reboot_title, R.string.device_detail_reboot_msg, new DialogUtils.DialogCallback() {
                        @Override
                        public void onCancel(View view, AlertDialog dialog) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }

                        @Override
                        public void onConfirm(View view, AlertDialog dialog) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            sendCommand(CMD_RESTART_DEVICE);
                        }
                    });
                }

                @Override
                public void onHome() {
                    markUserActivity();
                    //主屏幕键
                    sendCommand(CMD_HOME);
                }

                @Override
                public void onClearMenu() {
                    markUserActivity();
                    //电话菜单键
                    sendCommand(CMD_KILL_APP);
                }

                @Override
                public void onQualityChanged() {
                    markUserActivity();
                    // quality becomes the newly saved level, and the player reconnects with it.
                    // qualityChanging stays true until onPlayStart clears it, which keeps the
                    // connecting overlay hidden during the reconnect.
                    qualityChanging = false;
                    if (null != player) {
                        quality = getQualityLevel();
                        Logger.log(TAG, "设置画质: realQuality=" + quality);
                        qualityChanging = true;
                        int ret = player.setReconnect(quality);
                        Logger.log(TAG, "reconnectResult reconnectResult=" + ret);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.set_play_quality_fail, Toast.LENGTH_SHORT).show();
                    }
                    // The label is refreshed in both cases. The float window's own quality display
                    // is refreshed only when isMouseMode holds.
                    if (isMouseMode()) {
                        updateQualityText();
                        if (functionController != null) {
                            functionController.refreshQuality();
                        }
                    } else {
                        updateQualityText();
                    }
                }

                @Override
                public void onSwitchCamera() {
                    markUserActivity();
                    RtcLib.switchCam();
                }
            };
        }
    }

    /**
     * Reads the session inputs from the intent and the screen size. The DeviceInfo extra must be
     * present, because its fields are read here and again later.
     */
    @SuppressLint("NewApi")
    private void initIntentData() {
        try {
            final Intent intent = getIntent();
            device = (DeviceInfo) intent.getSerializableExtra(EXTRA_DEVICE_INFO);
            deviceId = intent.getStringExtra(EXTRA_DEVICE_ID);
            deviceType = intent.getStringExtra(EXTRA_DEVICE_TYPE);
            // A positive remainSeconds becomes an absolute deadline. For example, 300 seconds read
            // at 1,000,000 ms gives 1,300,000 ms. A value of zero or below is kept as is, and
            // startCountdown then shows 00:00.
            deadlineMillis = device.remainSeconds;
            if (deadlineMillis > 0) {
                deadlineMillis = System.currentTimeMillis() + deadlineMillis * 1000;
            }
            if (intent.hasExtra(EXTRA_IS_TRY_PLAY)) {
                isTryPlay = intent.getBooleanExtra(EXTRA_IS_TRY_PLAY, false);
            }
            if (intent.hasExtra(EXTRA_GAME_ID)) {
                gameId = intent.getStringExtra(EXTRA_GAME_ID);
            }
            // Aligns the prev/next position with the device being opened.
            setCurrentDevice(deviceId);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;

            Logger.log(TAG, String.format("screen dimension = %dx%d", screenWidth, screenHeight));
            // 屏幕唤醒锁
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "LGPlayer");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (device.cameraInfo != null) {
            Logger.log(TAG, "camera info:" + device.cameraInfo.address + "," + device.cameraInfo.width + "," + device.cameraInfo.height);
        }
    }

    /**
     * Runs at prepare stage 2. It does nothing when the camera switch is off in settings or when
     * the device lacks a camera address or positive dimensions. Otherwise it initialises RtcLib,
     * registers the open and stop callbacks and starts the camera stream. The open callbacks block
     * their calling thread until the UI answers, so they must not run on the main thread.
     */
    private void initCameraRtc() {
        String rtpAddress = null;
        int camWidth = 0, camHeight = 0;
        try {
            if (device.cameraInfo != null) {
                rtpAddress = device.cameraInfo.address;
                camWidth = device.cameraInfo.width;
                camHeight = device.cameraInfo.height;
            }
            if (!SystemSettingActivity.isCameraSwitchOn(getApplicationContext())) {
                Logger.log(TAG, "设置中禁止使用摄像头");
                return;
            }
            if (TextUtils.isEmpty(rtpAddress) || camWidth <= 0 || camHeight <= 0) {
                Logger.log(TAG, "camera 信息不全");
                return;
            }
            Logger.log(TAG, "init camera rtc");
            boolean initResult = RtcLib.init();
            Logger.log(TAG, "init camera rtc result=" + initResult);
            permissionGranted = false;
            RtcLib.setRtcLister(new RtcLib.RtcListener() {
                @Override
                public boolean onOpenAudio() {
                    Logger.log(TAG, "onOpenAudio");
                    // The very first open request flips the preference, starts the runtime
                    // permission request through PlayerPermissions and refuses this open.
                    // requestingPermission keeps onPause from ending the session while the system
                    // dialog is shown.
                    if (PrefUtils.getBoolean(getApplicationContext(), FIRST_REQUEST_CAMERA_KEY, true)) {
                        PrefUtils.putBoolean(getApplicationContext(), FIRST_REQUEST_CAMERA_KEY, false);
                        requestingPermission = true;
                        PlayerPermissions.startWithPermission(PlayerActivity.this);
                        permissionGranted = false;
                        return false;
                    }
                    // Without microphone permission the open is refused and a toast explains why.
                    if (ContextCompat.checkSelfPermission(PlayerActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        Logger.log(TAG, "无录音权限, deny open audio");
                        permissionGranted = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.audio_permission_deny, Toast.LENGTH_SHORT).show();
                            }
                        });
                        return false;
                    }

                    // With the camera already shared, audio opens without asking, and the UI state
                    // is updated on the main thread.
                    if (isCameraOpened) {
                        Logger.log(TAG, "摄像头已开启，默认开启语音");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openAudio();
                            }
                        });
                        RtcLib.openAudioDevice();
                        MobclickAgent.onEvent(getApplicationContext(), "use_audio");
                        return true;
                    }
                    // When asking is enabled, the dialog is posted and this thread waits for it.
                    // When asking is off, the grant is set at once, so the loop below falls
                    // straight through.
                    if (PrefUtils.getBoolean(getApplicationContext(), KEY_NEED_SHOW_ASK_CAMERA_DIALOG, true)) {
                        waitingDialogResponse = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showAskCameraDialog(PlayerActivity.this, false, true);
                            }
                        });
                    } else {
                        waitingDialogResponse = false;
                        permissionGranted = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openAudio();
                            }
                        });
                    }
                    // Polls every 100 ms until a dialog button or stopPlayer clears
                    // waitingDialogResponse.
                    while (waitingDialogResponse) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reads the decision and resets it for the next request. Only a granted
                    // request opens the device and logs the analytics event.
                    boolean canOpen = permissionGranted;
                    permissionGranted = false;
                    Logger.log(TAG, "audio canOpen:" + canOpen);
                    if (canOpen) {
                        RtcLib.openAudioDevice();
                        MobclickAgent.onEvent(getApplicationContext(), "use_audio");
                    }
                    return canOpen;
                }

                @Override
                public boolean onOpenCam() {
                    Logger.log(TAG, "onOpenCam");
                    // Same first-request handling as for audio. isCameraOpened is also cleared so
                    // the UI does not show the camera as shared.
                    if (PrefUtils.getBoolean(getApplicationContext(), FIRST_REQUEST_CAMERA_KEY, true)) {
                        PrefUtils.putBoolean(getApplicationContext(), FIRST_REQUEST_CAMERA_KEY, false);
                        requestingPermission = true;
                        PlayerPermissions.startWithPermission(PlayerActivity.this);
                        permissionGranted = false;
                        isCameraOpened = false;
                        return false;
                    }
                    // Without camera permission the open is refused and a toast explains why.
                    if (ContextCompat.checkSelfPermission(PlayerActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        Logger.log(TAG, "无相机权限, deny open camera");
                        permissionGranted = false;
                        isCameraOpened = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.camera_permission_deny, Toast.LENGTH_SHORT).show();
                            }
                        });
                        return false;
                    }
                    // Same ask-or-grant split as for audio. Here the dialog asks only about the
                    // camera.
                    if (PrefUtils.getBoolean(getApplicationContext(), KEY_NEED_SHOW_ASK_CAMERA_DIALOG, true)) {
                        waitingDialogResponse = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showAskCameraDialog(PlayerActivity.this, true, false);
                            }
                        });
                    } else {
                        waitingDialogResponse = false;
                        permissionGranted = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openCamera();
                            }
                        });
                    }
                    while (waitingDialogResponse) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // isCameraOpened follows the outcome, so a refused open also clears it.
                    boolean canOpen = permissionGranted;
                    permissionGranted = false;
                    isCameraOpened = canOpen;
                    Logger.log(TAG, "camera canOpen:" + canOpen);
                    if (canOpen) {
                        RtcLib.openCameraDevice();
                        MobclickAgent.onEvent(getApplicationContext(), "use_camera");
                    }
                    return canOpen;
                }

                @Override
                public void onStopAudio() {
                    Logger.log(TAG, "onStopAudio");
                    isAudioOpened = false;
                    RtcLib.closeAudioDevice();
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissAskDialog();
                                if (!isCameraOpened) {
                                    startNoTouchTimer(3000);
                                    handler.removeMessages(MSG_BLINK_ICONS);
                                }
                                if (null != functionController) {
                                    functionController.resetBallState();
                                }
                                if (null != audioView) {
                                    audioView.setVisibility(View.GONE);
                                    audioView.setSelected(false);
                                }
                            }
                        });
                }

                @Override
                public void onStopCam() {
                    Logger.log(TAG, "onStopCam");
                    isCameraOpened = false;
                    RtcLib.closeCameraDevice();
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissAskDialog();
                                startNoTouchTimer(3000);
                                if (null != functionController) {
                                    functionController.showBallNormal();
                                }
                                if (null != switchCameraView) {
                                    switchCameraView.setVisibility(View.GONE);
                                    switchCameraView.setSelected(false);
                                }
                                handler.removeMessages(MSG_BLINK_ICONS);
                            }
                        });
                }
            });
            boolean startResult = RtcLib.startCam(this, rtpAddress, camWidth, camHeight);
            Logger.log(TAG, "rtc startResult=" + startResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the fixed views. videoContainer is created here with a black background and filled
     * later by startPlay. resetFunctionLayout attaches the orientation panel and sets the video
     * margins. The backup entry is hidden when the device does not support backup.
     */
    private void initViews() {
        try {
            rootLayout = (ViewGroup) (findViewById(R.id.rootLay));
            videoContentFrame = (FrameLayout) findViewById(R.id.video_content);
            functionContent = (FrameLayout) findViewById(R.id.functionContentLay);
            connectView = (RelativeLayout) findViewById(R.id.connectView);
            remainTimeView = (TextView) findViewById(R.id.aTimeShowView);
            videoContainer = new FrameLayout(this);
            videoContainer.setBackgroundColor(Color.BLACK);
            FrameLayout.LayoutParams videoLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            videoContentFrame.addView(videoContainer, videoLp);
            //重设功能布局
            resetFunctionLayout();
            //更多界面
            moreFunctionView = findViewById(R.id.moreFunctionContentLay);
            moreFunctionView1 = findViewById(R.id.moreFunctionContentLay1);
            moreFunctionView2 = findViewById(R.id.moreFunctionContentLay2);
            clipBoardView = findViewById(R.id.clipBoardView);
            uploadView = findViewById(R.id.uploadView);
            rebootView = findViewById(R.id.rebootView);
            deviceAttributeView = findViewById(R.id.deviceAttributeView);
            backupView = findViewById(R.id.backupView);
            if (device != null && !device.isBackupSupported()) {
                backupView.setVisibility(View.GONE);
            }
            moreFunctionView.setOnClickListener(this);
            moreFunctionView1.setOnClickListener(this);
            moreFunctionView2.setOnClickListener(this);
            clipBoardView.setOnClickListener(this);
            uploadView.setOnClickListener(this);
            rebootView.setOnClickListener(this);
            backupView.setOnClickListener(this);
            deviceAttributeView.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the content view's bottom with the bottom of the visible display frame. One input
     * method, matched by its component name, counts as shown on any positive difference. Any other
     * input method needs more than 100 dp, for example more than 300 px at density 3.
     */
    private static boolean isSoftInputShown(View content, Context context) {
        final String inputMethod = getCurrentInputMethod(context);
        Logger.log(TAG, "getCurInputMethodClassName=" + inputMethod);
        Rect r = new Rect();
        content.getWindowVisibleDisplayFrame(r);
        DisplayMetrics dm = content.getResources().getDisplayMetrics();
        int heightDifference = content.getBottom() - r.bottom;
        Logger.log(TAG, "left=" + r.left + ",right=" + r.right + ",top=" + r.top + ",bottom=" + r.bottom);
        Logger.log(TAG, "softInput heightDiff=" + heightDifference);
        if ("com.tencent.qqpinyin/.QQPYInputMethodService".equals(inputMethod)) {
            return heightDifference > 0;
        }
        return heightDifference > 100 * dm.density;
    }

    /**
     * Mouse mode is the default. It holds until the touch-mode button is selected, and it also
     * holds before any panel has been bound.
     */
    private boolean isMouseMode() {
        return touchModeView == null || !touchModeView.isSelected();
    }

    private boolean isTryPlayType() {
        return DeviceInfo.isTryPlayType(deviceType);
    }

    /**
     * Fetches the server list on a background thread behind a wait dialog. MSG_LOAD_ROUTES is sent
     * after the fetch attempt, whether it succeeded or failed.
     */
    private void downloadServerRoute(final Context context) {
        waitDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
        ApiClient.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // The second argument is passed as given; its meaning belongs to
                    // ServerManager.
                    ServerManager.fetchServersWithRetry(context, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Logger.log(TAG, "end111");
                }
                handler.sendEmptyMessage(MSG_LOAD_ROUTES);
                Logger.log(TAG, "end222");
            }
        });
    }

    /**
     * Switches the session to a new device or route. resetState ends timers and the heartbeat and
     * reports "over", stopPlayer(true) releases the old player, and startPlay builds a new one for
     * the given device.
     */
    private void restartPlay(DeviceInfo device) {
        try {
            Logger.log(TAG, "reStartPlay");
            resetState();
            stopPlayer(true);
            startPlay(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void rebootDevice() {
        waitDialog = DialogUtils.showProgressDialog(PlayerActivity.this, R.string.please_wait);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = PlayerActivity.this.handler.obtainMessage();
                try {
                    String result = ApiClient.controlDevice("reboot_term", deviceId, null);
                    Logger.log(TAG, "control device data=" + result);
                    if (null != result) {
                        JSONObject jsonObj = new JSONObject(result);
                        String code = JsonUtils.getString("code", jsonObj);
                        if ("200".equals(code)) {
                            PlayerActivity.this.handler.sendEmptyMessage(MSG_RESTART_OK);
                            return;
                        } else if (UserInfo.isLoginCode(code)) {
                            PlayerActivity.this.handler.sendEmptyMessage(MSG_LOGIN_INVALID);
                            return;
                        }
                        msg.obj = JsonUtils.getString("msg", jsonObj, "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                msg.what = MSG_RESTART_FAIL;
                PlayerActivity.this.handler.sendMessage(msg);
            }
        }).start();
    }

    //横竖屏切换，需要重新设置功能布局
    private void resetFunctionLayout() {
        // Picks the landscape or portrait panel from the requested orientation, inflating each
        // panel once and caching it.
        try {
            Logger.log(TAG, "resetFunctionLayout");
            View functionView;
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                //横屏
                if (landscapeFunctionView == null) {
                    landscapeFunctionView = getLayoutInflater().inflate(R.layout.player_professionally_function_l_layout, functionContent, false);
                }
                functionView = landscapeFunctionView;
            } else {
                //竖屏
                if (portraitFunctionView == null) {
                    portraitFunctionView = getLayoutInflater().inflate(R.layout.player_professionally_function_p_layout, functionContent, false);
                }
                functionView = portraitFunctionView;
            }

            // The video margins are reapplied before the early return, so an orientation change
            // relayouts the video even when the panel is unchanged.
            updateFunctionLayout();

            //主要功能界面
            if (functionView == this.functionView) {
                Logger.log(TAG, "已被附加");
                return;
            }
            if (null != this.functionView) {
                Logger.log(TAG, "resetFunctionLayout remove ");
                functionContent.removeView(this.functionView);
            }
            // 设备名称
            deviceNameView = (TextView) functionView.findViewById(R.id.deviceNameView);
            qualityLayout = functionView.findViewById(R.id.qualityLay);
            qualityArrow = (ImageView) functionView.findViewById(R.id.qualityArrow);
            qualityText = (TextView) functionView.findViewById(R.id.qualityText);
            mouseModeView = functionView.findViewById(R.id.controlModeView1);
            touchModeView = functionView.findViewById(R.id.controlModeView2);
            // A rebound panel always starts in mouse mode.
            mouseModeView.setSelected(true);
            touchModeView.setSelected(false);
            updateQualityText();
            deviceNameView.setText(device.name);
            qualityLayout.setOnClickListener(this);
            mouseModeView.setOnClickListener(this);
            touchModeView.setOnClickListener(this);

            //音量加
            voiceAddView = functionView.findViewById(R.id.voiceAddView);
            //音量减
            voiceMinusView = functionView.findViewById(R.id.voiceMinusView);
            //摄像头
            switchCameraView = functionView.findViewById(R.id.switchCamera);
            //语音
            audioView = functionView.findViewById(R.id.audioView);
            //更多
            moreView = functionView.findViewById(R.id.moreView);
            downloadView = (FrameLayout) functionView.findViewById(R.id.download);
            //退出
            exitView = functionView.findViewById(R.id.exitView);
            //服务器线路视图
            serverLineView = functionView.findViewById(R.id.serverLineView);
            preDeviceView = functionView.findViewById(R.id.preDevice);
            nextDeviceView = functionView.findViewById(R.id.nextDevice);
            voiceAddView.setOnClickListener(this);
            voiceMinusView.setOnClickListener(this);
            moreView.setOnClickListener(this);
            switchCameraView.setOnClickListener(this);
            downloadView.setOnClickListener(this);
            exitView.setOnClickListener(this);
            serverLineView.setOnClickListener(this);
            preDeviceView.setOnClickListener(this);
            nextDeviceView.setOnClickListener(this);
            //返回键
            phoneBackView = functionView.findViewById(R.id.phone_back);
            //主屏幕键
            phoneHomeView = functionView.findViewById(R.id.phone_home);
            //菜单键
            phoneMenuView = functionView.findViewById(R.id.phone_menu);
            phoneBackView.setOnClickListener(this);
            phoneHomeView.setOnClickListener(this);
            phoneMenuView.setOnClickListener(this);
            // Records the attached panel before replacing functionContent's children with it.
            this.functionView = functionView;
            functionContent.removeAllViews();
            functionContent.addView(functionView);
            // The download button appears only when a game is set and the launch carried a game
            // id.
            if (null != currentGame && !TextUtils.isEmpty(gameId)) {
                downloadView.setVisibility(View.VISIBLE);
            } else {
                downloadView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the live part of a session. It stops the idle timer, clears isPlaying so the heartbeat
     * chain ends, drops any queued heartbeat, reports "over" and cancels the try-play countdown.
     */
    private void resetState() {
        try {
            Logger.log(TAG, "resetState");
            stopNoTouchTimer();
            isPlaying = false;
            handler.removeMessages(MSG_ALIVE);
            sendPlayState(STATE_OVER);
            cancelCountdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * From API level 29 the clipboard is read only when READ_EXTERNAL_STORAGE is granted. The
     * first item's text is sent to the remote device. A first item with no text throws inside the
     * try and is only logged.
     */
    private void sendClipboardToServer() {
        try {
            Logger.log(TAG, "sendClipDataToServer");
            if (Build.VERSION.SDK_INT >= 29) {
                if (ContextCompat.checkSelfPermission(PlayerActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    //无权限
                    Logger.log(TAG, "无权限，不读取剪切板");
                    return;
                }
            }
            if (null != player) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = clipboard.getPrimaryClip();
                if (clipData != null && clipData.getItemCount() > 0) {
                    String data = clipData.getItemAt(0).getText().toString();
                    Logger.log(TAG, "get clipboard text=" + data);
                    sendClipText(data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null or empty text is not sent. Otherwise the text goes to the player's clipboard channel
     * and the return code is logged.
     */
    private void sendClipText(String data) {
        try {
            Logger.log(TAG, "sendClipDataToServer data=" + data);
            if (null != player && !TextUtils.isEmpty(data)) {
                int ret = player.clipText(data);
                Logger.log(TAG, "clipData send result=" + ret);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A result of -1 means the send failed. A successful CMD_RESTART_DEVICE ends the session,
     * because the remote device is going down. A failure, or a missing player, shows a
     * restart-specific toast for the restart command and a generic send_fail toast for every other
     * command.
     */
    private void sendCommand(int cmd) {
        Logger.log(TAG, "sendCommandToServer cmd=" + cmd);
        try {
            Toast toast;
            if (null != player) {
                Logger.log(TAG, "sendCommandToServer cmd=" + cmd);
                int result = player.sendCmd(CMD_CONTROL, cmd);
                Logger.log(TAG, "command send result=" + result);
                if (-1 != result) {
                    if (cmd == CMD_RESTART_DEVICE) {
                        finishPlayer();
                    }
                    return;
                } else {
                    if (cmd == CMD_RESTART_DEVICE) {
                        toast = Toast.makeText(getApplicationContext(), R.string.device_restart_fail, Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(getApplicationContext(), R.string.send_fail, Toast.LENGTH_SHORT);
                    }
                }
            } else {
                Logger.log(TAG, "sendCommandToServer mPlayer = null");
                if (cmd == CMD_RESTART_DEVICE) {
                    toast = Toast.makeText(getApplicationContext(), R.string.device_restart_fail, Toast.LENGTH_SHORT);
                } else {
                    toast = Toast.makeText(getApplicationContext(), R.string.send_fail, Toast.LENGTH_SHORT);
                }
            }
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, e);
        }
    }

    /**
     * Reports the session state on a new thread when the network is available. The request is a
     * signed GET built from the term token, the state, the device id and a timestamp.
     */
    private void sendPlayState(final String state) {
        if (NetUtil.isNetworkAvailable(getApplicationContext())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, String> mapParams = new HashMap<>();
                        mapParams.put("token", ApiConfig.getCurrentTermToken());
                        mapParams.put("act", state);
                        mapParams.put("pid", deviceId);
                        mapParams.put("_ts", String.valueOf(System.currentTimeMillis()));
                        //生成url
                        String url = ApiConfig.buildApiUrl(ApiConfig.PATH_USER_CONTROL_TERM) + NetUtil.buildQuery(mapParams, null) +
                                "&_sign=" + NetUtil.signParams(mapParams, ApiConfig.ENCRYPT_KEY, "#");
                        Logger.log(TAG, "send play state act=" + state);
                        //获取数据
                        String strResult = NetUtil.decodeResponse(NetUtil.httpGet(url));
                        Logger.log(TAG, "send play state data=" + strResult);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only "alive" reschedules itself, and only while isPlaying holds. It
                    // reschedules whether the request succeeded or not, and with no network it
                    // reschedules at once, so a brief outage does not end the heartbeat.
                    if (isPlaying && STATE_ALIVE.equals(state)) {
                        handler.sendEmptyMessageDelayed(MSG_ALIVE, ALIVE_INTERVAL_MS);
                    }
                }
            }).start();
        } else {
            Logger.log(TAG, "send play state fail, no network: state=" + state);
            if (isPlaying && STATE_ALIVE.equals(state)) {
                handler.sendEmptyMessageDelayed(MSG_ALIVE, ALIVE_INTERVAL_MS);
            }
        }
    }

    /**
     * Prefixes the formatted time with the device_remain_time label. The call does nothing before
     * initViews has bound the view.
     */
    private void showRemainTime(String remainTime) {
        if (null != remainTimeView) {
            String msg = getString(R.string.device_remain_time) + remainTime;
            remainTimeView.setText(msg);
        }
    }

    /**
     * Tells the overlay the requested orientation and screen size so that touches are mapped to
     * the right axes.
     */
    private void updateOrientationMode() {
        try {
            if (null != touchController) {
                if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    Logger.log(TAG, "处于竖屏");
                    touchController.setLandscape(false);
                } else {
                    Logger.log(TAG, "处于横屏");
                    touchController.setLandscape(true);
                }
                touchController.setViewDimension(screenWidth, screenHeight);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With true while a reconnect is running, the level steps up by one, capped at 4. Otherwise
     * the saved preference level is used. The result is sent to the player as the image clarity.
     */
    private void applyImageClarity(boolean increaseReconnect) {
        if (null != player) {
            if (increaseReconnect && isReconnecting) {
                quality = quality + 1;
                if (quality > 4) quality = 4;
            } else {
                quality = getQualityLevel();
            }
            Logger.log(TAG, "设置画质: realQuality=" + quality);
            player.setImageClarity(quality);
        }
    }

    /**
     * Leaves room around the video for the panel strips. Each margin adds 1 px to some of the
     * dimension values.
     */
    private void updateFunctionLayout() {
        try {
            FrameLayout.LayoutParams lp = null;
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                // 横屏
                lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                // In landscape the top, left and right margins take the dimensions named for the
                // right, top and bottom strips, and the bottom margin is 0.
                Resources resouces = getResources();
                //右边界面宽度 + 1
                lp.topMargin = resouces.getDimensionPixelOffset(R.dimen.player_professionally_right_funtion_lay_width) + 1;
                //顶部界面高度 + 1
                lp.leftMargin = resouces.getDimensionPixelOffset(R.dimen.player_professionally_top_funtion_lay_height) + 1;
                //底部界面高度
                lp.rightMargin = resouces.getDimensionPixelOffset(R.dimen.player_professionally_bottom_funtion_lay_height);
                lp.bottomMargin = 0;
                Logger.log(TAG, "resetFunctionLayout l");
                videoContainer.setLayoutParams(lp);
            } else {
                // 竖屏
                lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                // In portrait the margins are top, right and bottom, and the left margin is 0.
                Resources resouces = getResources();
                //顶部界面高度 + 1
                lp.topMargin = resouces.getDimensionPixelOffset(R.dimen.player_professionally_top_funtion_lay_height) + 1;
                lp.leftMargin = 0;
                //右边界面宽度 + 1
                lp.rightMargin = resouces.getDimensionPixelOffset(R.dimen.player_professionally_right_funtion_lay_width) + 1;
                //底部界面高度
                lp.bottomMargin = resouces.getDimensionPixelOffset(R.dimen.player_professionally_bottom_funtion_lay_height);
                videoContainer.setLayoutParams(lp);
                Logger.log(TAG, "resetFunctionLayout p" + lp.topMargin + "," + lp.rightMargin);
            }
            // A visible countdown label follows the video's top-right corner, 5 px further in. For
            // example, a right margin of 60 puts the label at 65.
            if (null != remainTimeView && remainTimeView.getVisibility() == View.VISIBLE) {
                FrameLayout.LayoutParams remainTimeLp = (FrameLayout.LayoutParams) remainTimeView.getLayoutParams();
                remainTimeLp.topMargin = lp.topMargin;
                remainTimeLp.rightMargin = lp.rightMargin + 5;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the consent dialog that the waiting RTC callback depends on. It cannot be cancelled
     * by back or by an outside touch, so only its buttons, or stopPlayer, release the waiting
     * thread. A previous dialog is dismissed first.
     */
    private void showAskCameraDialog(final Activity activity, final boolean openCamera, final boolean openAudio) {
        if (null != askDialog) {
            askDialog.dismiss();
        }
        try {
            askDialog = new AlertDialog.Builder(activity).create();
            LayoutInflater layoutInflater = LayoutInflater.from(activity);
            LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.dlg_ask_open_camera_layout, null);
            TextView dlg_title = (TextView) layout.findViewById(R.id.dlg_title);
            TextView dlg_msg = (TextView) layout.findViewById(R.id.dlg_msg);
            LinearLayout popLay = (LinearLayout) layout.findViewById(R.id.remind_again);
            final ImageView radioView = (ImageView) layout.findViewById(R.id.image_radio);
            TextView dlg_confirm = (TextView) layout.findViewById(R.id.dlg_confirm);
            TextView dlg_cancel = (TextView) layout.findViewById(R.id.dlg_cancel);

            dlg_title.setText(R.string.notice);
            dlg_msg.setText(R.string.whether_to_open_camera_or_audio);
            radioView.setSelected(false);

            // 勾选
            popLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    radioView.setSelected(!radioView.isSelected());
                }
            });
            // 确定
            dlg_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming grants the request and releases the waiting thread. If the box is
                    // ticked, the preference stops future prompts. The UI state of each requested
                    // device is then turned on.
                    dismissAskDialog();
                    boolean askAgain = !radioView.isSelected();
                    if (!askAgain) {
                        Logger.log(TAG, "不再提示开启摄像头对话框");
                        PrefUtils.putBoolean(getApplicationContext(), KEY_NEED_SHOW_ASK_CAMERA_DIALOG, askAgain);
                    }
                    permissionGranted = true;
                    waitingDialogResponse = false;
                    if (openCamera) {
                        openCamera();
                    }
                    if (openAudio) {
                        openAudio();
                    }
                }
            });
            // 取消
            dlg_cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cancelling refuses the request and releases the waiting thread.
                    dismissAskDialog();
                    permissionGranted = false;
                    waitingDialogResponse = false;
                }
            });

            // The custom layout is installed on the dialog's window after show(). If building the
            // dialog throws, askDialog is set to null so that dismissAskDialog does not touch a
            // broken dialog.
            askDialog.show();

            Window window = askDialog.getWindow();
            window.setGravity(Gravity.NO_GRAVITY);
            window.setContentView(layout);
            askDialog.setCancelable(false);
            askDialog.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            askDialog = null;
            e.printStackTrace();
        }
    }

    /**
     * Non-focusable popup pointing at the download button, opened once a minute into try play. Its
     * dismiss listener and its button both clear the button's selected look.
     */
    private void showDownloadHelp() {
        try {
            Logger.log(TAG, "showDownloadHelpWindow");
            LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
            LinearLayout msgLay = (LinearLayout) layoutInflater.inflate(R.layout.popupwindow_player_download_help_layout, null);
            downloadHelpWindow = new PopupWindow(msgLay, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            downloadHelpWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            downloadHelpWindow.setFocusable(false);
            downloadHelpWindow.setOutsideTouchable(false);
            downloadHelpWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (null != downloadView) {
                        downloadView.dispatchSetSelected(false);
                    }
                    downloadHelpWindow = null;
                }
            });
            TextView msg = (TextView) msgLay.findViewById(R.id.msg);
            msg.setText(Html.fromHtml(getString(R.string.player_download_help_des)));
            msgLay.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != downloadView) {
                        downloadView.dispatchSetSelected(false);
                    }
                    downloadHelpWindow.dismiss();
                    downloadHelpWindow = null;
                }
            });
            downloadView.dispatchSetSelected(true);
            // In portrait it sits 253 dp left of the button and is centred vertically against a
            // 220 dp height. At density 2 with a 100 px button, y = top - (440 - 100) / 2 = top -
            // 170.
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                final int[] location = new int[2];
                downloadView.getLocationOnScreen(location);
                int x = location[0] - DensityUtils.dip2px(getApplicationContext(), 253);
                int y = location[1] - (DensityUtils.dip2px(getApplicationContext(), 220) - downloadView.getHeight()) / 2;
                downloadHelpWindow.showAtLocation(downloadView, Gravity.NO_GRAVITY, x, y);
            } else {
                final int[] location = new int[2];
                downloadView.getLocationOnScreen(location);
                // In landscape it drops 13 dp below the button, shifted left to centre a 240 dp
                // width. At density 2 with a 100 px button, it shifts left by (480 - 100) / 2 =
                // 190 px.
                int x = (DensityUtils.dip2px(getApplicationContext(), 240) - downloadView.getWidth()) / 2;
                downloadHelpWindow.showAsDropDown(downloadView, -x, DensityUtils.dip2px(getApplicationContext(), 13));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks before leaving a started session. A previously showing exit dialog is dismissed first.
     */
    private void showExitDialog() {
        if (null != exitDialog && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
        try {
            exitDialog = new AlertDialog.Builder(this).create();
            LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
            View layout = layoutInflater.inflate(R.layout.dlg_common_two_button_layout_with_radiobutton, null);
            TextView dlg_title = (TextView) layout.findViewById(R.id.dlg_title);
            TextView dlg_msg = (TextView) layout.findViewById(R.id.dlg_msg);
            LinearLayout popLay = (LinearLayout) layout.findViewById(R.id.remind_again);
            final ImageView radio_image = (ImageView) layout.findViewById(R.id.image_radio);
            TextView radio_text = (TextView) layout.findViewById(R.id.radioText);
            TextView dlg_confirm = (TextView) layout.findViewById(R.id.dlg_confirm);
            TextView dlg_cancel = (TextView) layout.findViewById(R.id.dlg_cancel);

            dlg_title.setText(R.string.notice);
            dlg_msg.setText(R.string.exit_control);
            radio_text.setText(R.string.no_remind_again);
            radio_image.setSelected(false);

            // 勾选
            popLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    radio_image.setSelected(!radio_image.isSelected());
                }
            });
            // 确定
            dlg_confirm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (null != exitDialog) {
                        exitDialog.dismiss();
                        exitDialog = null;
                    }

                    // A ticked box stores false under KEY_NEED_SHOW_EXIT_DIALOG, so onBackPressed
                    // will finish at once next time.
                    final boolean isChecked = radio_image.isSelected();

                    if (isChecked) {
                        Logger.log(TAG, "不在提示Dialog");
                        PrefUtils.putBoolean(getApplicationContext(), KEY_NEED_SHOW_EXIT_DIALOG, false);
                    }
                    finishPlayer();
                }
            });
            // 取消
            dlg_cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (null != exitDialog) {
                        exitDialog.dismiss();
                        exitDialog = null;
                    }
                }
            });

            exitDialog.show();

            Window window = exitDialog.getWindow();
            window.setGravity(Gravity.NO_GRAVITY);
            window.setContentView(layout);
        } catch (Exception e) {
            e.printStackTrace();
            exitDialog = null;
        }
    }

    /**
     * Creates and shows the float window only once. It uses controlListener, so that listener must
     * exist first, which onClick ensures.
     */
    private void initFunctionController() {
        if (functionController == null) {
            functionController = new FloatWindow(this);
            functionController.setListener(controlListener);
            functionController.showFloatWindow();
        }
    }

    private void showKillAppDialog() {
        exitDialog = DialogUtils.showConfirmDialog(this, R.string.notice, R.string.kill_application, new DialogUtils.DialogCallback() {
            @Override
            public void onCancel(View view, AlertDialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onConfirm(View view, AlertDialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                sendCommand(CMD_KILL_APP);
            }
        });
    }

    /**
     * Shown on the UI thread by the idle timer. The dialog cannot be cancelled, and its button
     * finishes the player.
     */
    private void showLongTimeNoTouchDialog() {
        Logger.log(TAG, "showLongTimeNoTouchDialog");
        dismissAskDialog();
        final AlertDialog tipDialog = DialogUtils.showTipDialog(this, R.string.notice, R.string.long_time_no_touch_tips, new DialogUtils.DialogClickListener() {
            @Override
            public void onClick(View view, AlertDialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                finishPlayer();
            }
        });
        // The session winds down only if the dialog was created. timedOut is set before
        // stopPlayer, so the resulting onPlayStop is ignored. stopPlayer(false) keeps the player
        // instance, so that callback still matches the current player.
        if (tipDialog != null) {
            tipDialog.setCancelable(false);
            tipDialog.setCanceledOnTouchOutside(false);
            stopNoTouchTimer();
            isPlaying = false;
            handler.removeMessages(MSG_ALIVE);
            sendPlayState(STATE_OVER);
            timedOut = true;
            stopPlayer(false);
        }
    }

    /**
     * Popup menu of four quality rows, sized to the quality button's width in portrait or its
     * height in landscape, plus 2 px.
     */
    private void showQualityMenu() {
        try {
            LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
            LinearLayout popupLay = (LinearLayout) layoutInflater.inflate(R.layout.popupwindow_select_player_quality_layout, null);
            int width = 0;
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                width = qualityLayout.getWidth();
            } else {
                width = qualityLayout.getHeight();
            }
            final PopupWindow popupWindow = new PopupWindow(popupLay, width + 2, LinearLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setOutsideTouchable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    if (null != qualityArrow) {
                        qualityArrow.setImageResource(R.drawable.player_professionally_mode_quality_arrow_closed);
                    }
                }
            });
            final LinearLayout content = (LinearLayout) popupLay.findViewById(R.id.popupwindow_content);
            int childCount = 4;
            final TextView children[] = new TextView[childCount];
            Logger.log(TAG, "child count=" + childCount);
            children[0] = (TextView) popupLay.findViewById(R.id.quality_child1);
            children[1] = (TextView) popupLay.findViewById(R.id.quality_child2);
            children[2] = (TextView) popupLay.findViewById(R.id.quality_child3);
            children[3] = (TextView) popupLay.findViewById(R.id.quality_child4);

            // Each row's tag is its index. Tapping the third row stores index 2, so
            // onQualityChanged reconnects at level 3.
            for (int i = 0; i < childCount; i++) {
                final TextView child = children[i];
                int tag = i;
                child.setTag(tag);
                child.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            int flag = Integer.parseInt(v.getTag().toString());
                            SettingsPrefs.setVideoQuality(getApplicationContext(), flag);
                            if (null != controlListener) {
                                controlListener.onQualityChanged();
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        popupWindow.dismiss();
                    }
                });
            }

            // In portrait the menu drops 1 px below the button. In landscape it opens to the right
            // of the button, at the button's screen height.
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                popupWindow.showAsDropDown(qualityLayout, 0, 1);
            } else {
                final int[] location = new int[2];
                qualityLayout.getLocationOnScreen(location);
                popupWindow.showAtLocation(qualityLayout, Gravity.NO_GRAVITY, qualityLayout.getWidth() + 1, location[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows one grid cell per server node of the group. With 12 or more nodes the grid height is
     * fixed at 128 dp, which the log names as four lines. The dialog can be cancelled, and picking
     * a node restarts the stream on it.
     */
    private void showServerRouteDialog(final ServerManager.ServerGroup serverGroup) {
        try {
            dismissServerRouteDialog();
            LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
            LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.dlg_player_select_server_route, null);
            GridView gridView = (GridView) layout.findViewById(R.id.gridview);
            ServerRouteAdapter adapter = new ServerRouteAdapter(getApplicationContext(), serverGroup);
            gridView.setAdapter(adapter);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (adapter.getCount() >= 12) {
                Logger.log(TAG, "line=4");
                lp.height = DensityUtils.dip2px(getApplicationContext(), 128);
            }
            gridView.setLayoutParams(lp);
            serverRouteDialog = new AlertDialog.Builder(this).create();
            serverRouteDialog.setCancelable(true);
            serverRouteDialog.setCanceledOnTouchOutside(true);
            serverRouteDialog.show();
            Window dialogWindow = serverRouteDialog.getWindow();
            dialogWindow.setAttributes(dialogWindow.getAttributes());
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setContentView(layout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSwitchDeviceTips() {
        try {
            Logger.log(TAG, "showSwitchDeviceTips");
            if (null != highlightGuide && highlightGuide.m()) return;
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                // 竖屏
                Logger.log(TAG, "处于竖屏");
                highlightGuide = new zhy.com.highlight.b_2(this).i(false).k(true).u(new zhy.com.highlight.c.a_2.a_3() {
                    @Override
                    public void a() {
                    }
                }).f(R.id.switchDevice, R.layout.player_switch_device_tips_p, new zhy.com.highlight.d.c_2(40.0f) {
                    @Override
                    public void b(float right, float bottom, RectF rectF, zhy.com.highlight.b_2.d_2 marginInfo) {
                        marginInfo.c = right + rectF.width() + a;
                        Logger.log(TAG, "rectF.top=" + rectF.top);
                        Logger.log(TAG, "rectF.top=" + rectF.height());
                        marginInfo.a = rectF.top - (280.0f - rectF.height()) / 2.0f;
                    }
                }, new zhy.com.highlight.e.d_2(0.0f, 0.0f, 0.0f, 0.0f, 0.0f));
            } else {
                // 横屏
                Logger.log(TAG, "处于横屏");
                highlightGuide = new zhy.com.highlight.b_2(this).i(false).k(true).u(new zhy.com.highlight.c.a_2.a_3() {
                    @Override
                    public void a() {
                    }
                }).f(R.id.switchDevice, R.layout.player_switch_device_tips_l, new zhy.com.highlight.d.b_2(40.0f) {
                    @Override
                    public void b(float right, float bottom, RectF rectF, zhy.com.highlight.b_2.d_2 marginInfo) {
                        Logger.log(TAG, "rectF.top=" + rectF.top);
                        Logger.log(TAG, "rectF.top=" + rectF.width());
                        marginInfo.a = rectF.top + rectF.height() + a;
                        marginInfo.b = rectF.left - (392.0f - rectF.width()) / 2.0f;
                    }
                }, new zhy.com.highlight.e.d_2(0.0f, 0.0f, 0.0f, 0.0f, 0.0f));
            }
            Logger.log(TAG, "show");
            highlightGuide.a();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The countdown runs only for try-play device types. The time left is measured against
     * deadlineMillis and shown every second. When no time is left, for example with a deadline of
     * -1, the label shows 00:00 and no timer starts.
     */
    private void startCountdown() {
        if (isTryPlayType()) {
            remainTimeView.setVisibility(View.VISIBLE);
            cancelCountdown();
            final long remaining = deadlineMillis - System.currentTimeMillis();
            if (remaining > 0) {
                showRemainTime(ParseUtils.formatDuration(remaining));
                tryPlayTimer = new CountDownTimer(remaining, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        showRemainTime(ParseUtils.formatDuration(millisUntilFinished));
                        // Opens the download help once 60 whole seconds have passed. For example,
                        // remaining 300000 ms and millisUntilFinished 239500 ms give 60500 ms
                        // elapsed, and integer division makes that 60.
                        if (60 == (remaining - millisUntilFinished) / 1000) {
                            showDownloadHelp();
                        }
                    }

                    @Override
                    public void onFinish() {
                        showRemainTime("00:00");
                        // At the end the user picks between downloading the game and leaving.
                        // Cancel finishes the player, and touching outside the dialog does
                        // nothing.
                        AlertDialog dialog = DialogUtils.showConfirmDialog(PlayerActivity.this, null, R.string.tryplay_timeout, R.string.download, R.string.cancel, new DialogUtils.DialogCallback() {
                            @Override
                            public void onCancel(View view, AlertDialog dialog) {
                                dialog.dismiss();
                                finishPlayer();
                            }

                            @Override
                            public void onConfirm(View view, AlertDialog dialog) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                downloadTryPlayGame();
                            }
                        });
                        if (dialog != null) {
                            dialog.setCanceledOnTouchOutside(false);
                        }
                    }

                }.start();
            } else {
                showRemainTime("00:00");
            }
        } else {
            remainTimeView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Replaces any running idle timer and counts idle time from now. The first check runs after
     * delay ms, then one every 10 seconds.
     */
    private void startNoTouchTimer(int delay) {
        try {
            Logger.log(TAG, "startNoTouchTimer");
            stopNoTouchTimer();
            if (null != touchController) {
                touchController.setLastTouchTime(System.currentTimeMillis());
            }
            noTouchTimer = new Timer();
            noTouchTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (null != touchController) {
                            final long lastTouchTime = touchController.getLastTouchTime();
                            final long diff = System.currentTimeMillis() - lastTouchTime;
                            Logger.log(TAG, "no touch time=" + diff + " ," + AppConfig.getRefreshIntervalMillis());
                            // Prompts when a touch time exists and the idle time is at least the
                            // refresh interval and below 6,000,000 ms (100 minutes). For example,
                            // with a 300000 ms interval, 310000 ms of idle time prompts. Try-play
                            // types are never prompted.
                            if (lastTouchTime > 0 && diff >= AppConfig.getRefreshIntervalMillis() && diff < 6000000L) {
                                Logger.log(TAG, "需要提示长时间不操作");
                                if (isTryPlayType()) {
                                    Logger.log(TAG, "试玩提示长时间不操作");
                                    return;
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showLongTimeNoTouchDialog();
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, delay, 10000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Camera and microphone granted through the generated dispatcher. This only ends the in-flight
     * state; the next open request re-checks permission itself.
     */
    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    void onPermissionGranted() {
        requestingPermission = false;
        Logger.log(TAG, "已授权");
    }

    /**
     * Some permission was refused. The toast appears only when the camera permission is the one
     * missing.
     */
    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    void onPermissionDenied() {
        Logger.log(TAG, "禁止1");
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getApplicationContext(), R.string.camera_permission_deny, Toast.LENGTH_SHORT).show();
        }
    }

    @OnNeverAskAgain({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    void onPermissionNeverAskAgain() {
        Logger.log(TAG, "禁止2");
    }

    /**
     * Also nulls the field when no timer exists, so startCountdown always starts from a clean
     * state.
     */
    private void cancelCountdown() {
        if (null != tryPlayTimer) {
            tryPlayTimer.cancel();
        }
        tryPlayTimer = null;

    }

    private void stopNoTouchTimer() {
        Logger.log(TAG, "stopNoTouchTimer");
        if (null != noTouchTimer) {
            Logger.log(TAG, "stopNoTouchTimer 2");
            noTouchTimer.cancel();
            noTouchTimer = null;
        }
    }

    /**
     * Nulls the listener even if removal throws, so the next addSoftInputListener creates a fresh
     * one.
     */
    private void removeLayoutListener() {
        try {
            if (layoutListener != null) {
                View content = getWindow().getDecorView().findViewById(android.R.id.content);
                content.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
            layoutListener = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts any button or float-window action as user activity, which keeps the idle prompt from
     * firing during use.
     */
    private void markUserActivity() {
        if (touchController != null) touchController.setLastTouchTime(System.currentTimeMillis());
    }

    /**
     * Shows audio sharing as active and stops the idle timer while the microphone is shared. The
     * audio icon and the blink loop start only when the camera is not shared, since the camera
     * already blinks.
     */
    private void openAudio() {
        try {
            stopNoTouchTimer();
            isAudioOpened = true;
            if (null != functionController) {
                functionController.showAudioState();
            }
            if (!isCameraOpened) {
                if (null != audioView) {
                    audioView.setVisibility(View.VISIBLE);
                }
                handler.removeMessages(MSG_BLINK_ICONS);
                handler.sendEmptyMessageDelayed(MSG_BLINK_ICONS, BLINK_INTERVAL_MS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows camera sharing as active. It stops the idle timer, shows the switch-camera icon and
     * restarts the blink loop.
     */
    private void openCamera() {
        try {
            Toast.makeText(getApplicationContext(), R.string.camera_opened, Toast.LENGTH_SHORT).show();
            stopNoTouchTimer();
            if (null != functionController) {
                functionController.showCameraState();
            }
            if (null != switchCameraView) {
                switchCameraView.setVisibility(View.VISIBLE);
            }
            handler.removeMessages(MSG_BLINK_ICONS);
            handler.sendEmptyMessageDelayed(MSG_BLINK_ICONS, BLINK_INTERVAL_MS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single exit path for the session. A second call, or a call after the activity is finishing,
     * returns at once. Order: report "over", clear the static device list, set the result only if
     * playback had started, release the player, destroy the float window, then finish.
     */
    public void finishPlayer() {
        try {
            if (isFinishing || NetUtil.isActivityFinished(this)) {
                Logger.log(TAG, "gofinish return ,避免多次finish");
                return;
            }
            resetState();
            deviceList = null;
            Logger.log(TAG, "gofinish");
            if (hasStarted) {
                Intent intent = null;
                if (playStopped) {
                    intent = getIntent();
                    setResult(RESULT_TRY_END_CODE, intent);
                } else {
                    intent = getIntent();
                    setResult(RESULT_CANCEL_CODE, intent);
                }
            }
            stopPlayer(true);
            isFinishing = true;
            if (null != functionController) {
                functionController.destroy();
            }
            functionController = null;
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the results of background work and delayed events. Messages that arrive after the
     * activity has finished are dropped.
     */
    @Override
    public void handleMessage(Message msg) {
        try {
            if (NetUtil.isActivityFinished(this)) {
                Logger.log(TAG, "Activity finished");
                return;
            }
            switch (msg.what) {
                // No onPlayStart within CONNECT_TIMEOUT_MS, so the session ends.
                case MSG_CONNECT_TIMEOUT:
                    Logger.log(TAG, "连接超时");
                    if (isActive()) {
                        Toast.makeText(getApplicationContext(), R.string.connect_timeout, Toast.LENGTH_SHORT).show();
                        finishPlayer();
                    } else {
                        Logger.log(TAG, "不做处理，optHelpView 正在显示");
                    }
                    if (handler != null) {
                        handler.removeMessages(MSG_CONNECT_TIMEOUT);
                    }
                    break;
                // Posted one second after a play error or an unexpected stop, and handled by
                // ending the session.
                case MSG_PLAY_RETRY:
                    finishPlayer();
                    break;
                // One heartbeat. sendPlayState schedules the next one itself.
                case MSG_ALIVE:
                    sendPlayState(STATE_ALIVE);
                    break;
                case MSG_RESTART_OK: {
                    DialogUtils.dismissDialog(waitDialog);
                    Toast.makeText(getApplicationContext(), R.string.device_restart_succ, Toast.LENGTH_SHORT).show();
                    finishPlayer();
                }
                break;
                case MSG_LOGIN_INVALID: {
                    DialogUtils.dismissDialog(waitDialog);
                    Toast.makeText(getApplicationContext(), R.string.login_invalid, Toast.LENGTH_SHORT).show();
                    finishPlayer();
                }
                break;
                case MSG_RESTART_FAIL: {
                    DialogUtils.dismissDialog(waitDialog);
                    Toast toast;
                    // Shows the server's message when one was passed, and the default
                    // restart-failure text otherwise.
                    String msgStr = (msg.obj != null && msg.obj instanceof String) ? (String) msg.obj : null;
                    if (TextUtils.isEmpty(msgStr)) {
                        toast = Toast.makeText(getApplicationContext(), R.string.device_restart_fail, Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(getApplicationContext(), msgStr, Toast.LENGTH_SHORT);
                    }
                    toast.show();
                }
                break;
                // Each tick flips both icons' selected state. The loop stops on its own once
                // neither device is shared.
                case MSG_BLINK_ICONS: {
                    if (null != switchCameraView) {
                        switchCameraView.setSelected(!switchCameraView.isSelected());
                    }
                    if (null != audioView) {
                        audioView.setSelected(!audioView.isSelected());
                    }
                    if (isCameraOpened || isAudioOpened) {
                        handler.sendEmptyMessageDelayed(MSG_BLINK_ICONS, BLINK_INTERVAL_MS);
                    }
                }
                break;
                case MSG_LOAD_ROUTES:
                    // The route list is taken from ApiConfig.speedTestResult whether or not the fetch
                    // worked; a missing group shows load_data_fail.
                    DialogUtils.dismissDialog(waitDialog);
                    // With no cached result, or no group for the device, the user sees
                    // load_data_fail.
                    ServerManager.ServerGroup serverGroup = null;
                    if (ApiConfig.speedTestResult != null) {
                        serverGroup = ApiConfig.speedTestResult.getGroup(device.group);
                    }
                    if (serverGroup != null) {
                        showServerRouteDialog(serverGroup);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case MSG_DEVICE_LOADED: {
                    DialogUtils.dismissDialog(waitDialog);
                    if (msg.obj instanceof DeviceInfo) {
                        // Picks a server route for the new device, moves the prev/next position to
                        // it and restarts the stream on it.
                        DeviceInfo temp = (DeviceInfo) msg.obj;
                        temp.selectedRoute = ServerManager.pickServer(temp);
                        setCurrentDevice(temp.deviceId);
                        restartPlay(temp);
                    }
                }
                break;
                case MSG_DEVICE_LOAD_FAIL: {
                    DialogUtils.dismissDialog(waitDialog);
                    Toast toast;
                    // A server message is shown when present. Otherwise get_device_state_fail is
                    // shown.
                    String msgStr = msg.obj instanceof String ? (String) msg.obj : null;
                    if (TextUtils.isEmpty(msgStr)) {
                        toast = Toast.makeText(getApplicationContext(), R.string.get_device_state_fail, Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(getApplicationContext(), msgStr, Toast.LENGTH_SHORT);
                    }
                    toast.show();
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back handling by mode. A session that never started finishes at once. A started mouse-mode
     * session shows the exit dialog while asking is enabled. A started touch-mode session first
     * opens the float control, then asks. A started try-play session always asks with its own
     * dialog. Every path that does not return early ends in finishPlayer.
     */
    @Override
    public void onBackPressed() {
        Logger.log(TAG, "onBackPressed");
        markUserActivity();
        if (!isTryPlayType()) {
            if (isMouseMode()) {
                if (!hasStarted) {
                    exitOnBack = false;
                } else {
                    if (PrefUtils.getBoolean(getApplicationContext(), KEY_NEED_SHOW_EXIT_DIALOG, true)) {
                        showExitDialog();
                        return;
                    }
                }
            } else {
                if (!hasStarted) {
                    exitOnBack = false;
                } else {
                    if (functionController == null) {
                        exitOnBack = false;
                    } else {
                        if (!functionController.isControlShowing()) {
                            functionController.showBallOrControl();
                            return;
                        }
                        if (PrefUtils.getBoolean(getApplicationContext(), KEY_NEED_SHOW_EXIT_DIALOG, true)) {
                            showExitDialog();
                            return;
                        }
                    }
                }
            }
        } else {
            if (hasStarted) {
                DialogUtils.showConfirmDialog(this, R.string.exit_tryplay, new DialogUtils.DialogCallback() {
                    @Override
                    public void onCancel(View view, AlertDialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onConfirm(View view, AlertDialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        finishPlayer();
                    }
                });
                return;
            } else {
                exitOnBack = false;
            }
        }
        finishPlayer();
    }

    /**
     * Dispatches every panel button. The shared listener is created first because several branches
     * call it directly, and each click counts as user activity for the idle timer.
     */
    @Override
    public void onClick(View v) {
        try {
            //初始化点击事件
            if (controlListener == null)
                initControlListener();
            //标识用户的操作
            markUserActivity();
            switch (v.getId()) {
                //更多功能
                case R.id.moreFunctionContentLay: {
                    moreFunctionView.setVisibility(View.INVISIBLE);
                }
                break;
                case R.id.backupView: {
                    // The entry is only hidden for unsupported devices, so the check is repeated
                    // here before opening backup.
                    if (device.isBackupSupported()) {
                        BackUpDeviceSystemActivity.startWithDevice(this, deviceId, device.name);
                    }
                }
                break;
                case R.id.deviceAttributeView: {
                    MyDeviceAttributeListActivity.start(this, device);
                }
                break;
                case R.id.rebootView: {
                    controlListener.onReboot();
                }
                break;
                case R.id.uploadView: {
                    FileUploadSelectActivity.launch(this, deviceId, null);
                }
                break;
                case R.id.clipBoardView: {
                    // The clipboard helper is created once and reused. A picked entry is sent to
                    // the remote clipboard.
                    if (clipboardHelper == null) {
                        clipboardListener = new com.pelvevik.app.ClipboardHelper.OnClipSelectListener() {
                            @Override
                            public void onSelect(String text) {
                                sendClipText(text);
                            }
                        };
                        clipboardHelper = new com.pelvevik.app.ClipboardHelper(getApplicationContext(), clipboardListener);
                    }
                    clipboardHelper.show(this);
                    moreFunctionView.setVisibility(View.INVISIBLE);
                }
                break;
                //模式切换
                case R.id.controlModeView1: {
                    //鼠标模式
                    if (isTryPlayType()) {
                        Toast.makeText(getApplicationContext(), R.string.tryplay_no_open, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                break;
                case R.id.controlModeView2: {
                    //手势模式，需要屏蔽试玩
                    if (isTryPlayType()) {
                        Toast.makeText(getApplicationContext(), R.string.tryplay_no_open, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Touch mode hides the panel, lets the video fill the whole frame, moves a
                    // visible countdown label to the top-right corner, and switches to the float
                    // window.
                    functionContent.setVisibility(View.GONE);
                    mouseModeView.setSelected(false);
                    touchModeView.setSelected(true);
                    FrameLayout.LayoutParams lp;
                    //重新设置播放器的大小
                    lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    videoContainer.setLayoutParams(lp);
                    if (null != remainTimeView && remainTimeView.getVisibility() == View.VISIBLE) {
                        FrameLayout.LayoutParams remainTimeLp = (FrameLayout.LayoutParams) remainTimeView.getLayoutParams();
                        remainTimeLp.topMargin = 0;
                        remainTimeLp.rightMargin = 20;
                    }

                    //加载悬浮控制窗口
                    if (functionController != null) {
                        functionController.showBallOrControl();
                        return;
                    }
                    initFunctionController();
                    if (isCameraOpened) {
                        functionController.showCameraState();
                    }
                    //音频
                    if (isAudioOpened) {
                        functionController.showAudioState();
                    }
                }
                break;
                //画质设置
                case R.id.qualityLay: {
                    // The arrow shows as open until the menu's dismiss listener turns it back.
                    qualityArrow.setImageResource(R.drawable.player_professionally_mode_quality_arrow_opened);
                    showQualityMenu();
                    return;
                }
                case R.id.serverLineView: {
                    // Uses cached speed-test routes when they exist. Otherwise it fetches them,
                    // and MSG_LOAD_ROUTES opens the dialog.
                    ServerManager.ServerGroup serverGroup = null;
                    if (ApiConfig.speedTestResult != null && device != null) {
                        serverGroup = ApiConfig.speedTestResult.getGroup(device.group);
                    }
                    if (serverGroup != null) {
                        showServerRouteDialog(serverGroup);
                    } else {
                        downloadServerRoute(getApplicationContext());
                    }
                    return;
                }
                //音量加
                case R.id.voiceAddView:
                    sendCommand(CMD_VOLUME_UP);
                    break;
                //音量减
                case R.id.voiceMinusView:
                    sendCommand(CMD_VOLUME_DOWN);
                    break;
                //摄像头
                case R.id.switchCamera: {
                    try {
                        // Taps are ignored while the camera is not shared.
                        if (!isCameraOpened) {
                            Logger.log(TAG, "camera not open, click not do");
                            return;
                        }
                        // Debounce: the last switch time is kept in the view's tag. A tap at 5600
                        // ms after one at 5000 ms is only 600 ms later, so it shows click_wait
                        // instead of switching.
                        long oldTime = 0;
                        if (null != v.getTag()) {
                            oldTime = Long.parseLong(v.getTag().toString());
                        }
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - oldTime < 1000 && oldTime > 0) {
                            Toast.makeText(getApplicationContext(), R.string.click_wait, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        switchCameraView.setTag(currentTime);
                        FloatWindow.FloatWindowListener listener = this.controlListener;
                        if (null != listener) {
                            listener.onSwitchCamera();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                //上一台设备
                case R.id.preDevice:
                    // Both directions show a wait dialog while the neighbour loads.
                    switchDevice(true, false);
                    return;
                case R.id.nextDevice:
                    switchDevice(true, true);
                    return;
                case R.id.download:
                    dismissDownloadHelp();
                    this.downloadTryPlayGame();
                    return;
                //返回键
                case R.id.phone_back: {
                    // Remote back, home and menu keys are blocked for try-play types.
                    if (isTryPlayType()) {
                        return;
                    }
                    controlListener.onBack();
                }
                break;
                //主屏幕键
                case R.id.phone_home: {
                    if (isTryPlayType()) {
                        return;
                    }
                    controlListener.onHome();
                }
                break;
                //菜单键
                case R.id.phone_menu: {
                    if (isTryPlayType()) {
                        return;
                    }
                    controlListener.onClearMenu();
                }
                break;
                //控制更多
                case R.id.moreView: {
                    // The "more" panel is closed to try-play types.
                    if (isTryPlayType()) {
                        Toast.makeText(getApplicationContext(), R.string.tryplay_no_open, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    moreFunctionView.setVisibility(View.VISIBLE);
                }
                break;
                //退出连接
                case R.id.exitView:
                    controlListener.onQuit();
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only mouse mode rebuilds the panel, because touch mode keeps the video full-screen. The
     * screen size is re-read and passed to the overlay along with the new orientation. The float
     * window is told to adapt, and an open clipboard helper is closed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            Logger.log(TAG, "onConfigurationChanged=" + isMouseMode());
            if (isMouseMode()) {
                resetFunctionLayout();
            }

            DisplayMetrics dm = getResources().getDisplayMetrics();
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;

            Logger.log(TAG, "onConfigurationChanged screenWidth=" + screenWidth + ",screenHeight=" + screenHeight);
            if (null != touchController) {
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Logger.log(TAG, "处于竖屏");
                    touchController.setLandscape(false);
                } else {
                    Logger.log(TAG, "处于横屏");
                    touchController.setLandscape(true);
                }
                touchController.setViewDimension(screenWidth, screenHeight);
            }
            if (null != functionController) {
                functionController.onScreenChanged();
            }
            if (null != clipboardHelper) {
                clipboardHelper.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: initIntentData sets device, resetFunctionLayout inside initViews reads
     * device.name, and startPlay needs the videoContainer that initViews creates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_player);
        initIntentData();
        initViews();
        startPlay(device);
    }

    /**
     * Pending messages are removed so that a queued timeout, heartbeat or blink cannot run after
     * destruction. The keyboard layout listener is detached as well.
     */
    @Override
    protected void onDestroy() {
        try {
            Logger.log(TAG, "onDestory");
            currentGame = null;
            System.gc();
            super.onDestroy();
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            removeLayoutListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The volume keys control the remote device's volume. They are consumed here, so the local
     * volume is left unchanged.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Logger.log(TAG, "volume dwon key down");
                sendCommand(CMD_VOLUME_DOWN);
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                Logger.log(TAG, "volume up key down");
                sendCommand(CMD_VOLUME_UP);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.log(TAG, "onPause");
        // Leaving the screen ends the session, except while the runtime permission dialog is
        // shown; nothing resumes the stream later.
        if (!requestingPermission) {
            // This applies to any pause, including going to the background or opening one of the
            // pages started from the "more" panel.
            finishPlayer();
        }
        MobclickAgent.onPause(this);
        // A finishing activity requests portrait when another orientation was requested.
        if (isFinishing()) {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Clears the in-flight flag before handing the result to the dispatcher, which then calls one
     * of the annotated permission callbacks.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        requestingPermission = false;
        PlayerPermissions.onRequestResult(this, requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Starts a fresh player for the device. The credentials must split on "#" into exactly two
     * parts, login and password. "abc#xyz" works, but "abc#" splits to one part and "a#b#c" to
     * three, and in both cases the method returns without playing.
     */
    private void startPlay(DeviceInfo device) {
        try {
            this.device = device;
            this.deviceId = device.deviceId;
            this.streamAddress = device.address;
            String[] tokens = device.credentials.split("#");
            if (null == tokens || tokens.length != 2) {
                Logger.log(TAG, "device token is valid");
                return;
            }
            String login = tokens[0];
            String pwd = tokens[1];
            if (null != deviceNameView) {
                deviceNameView.setText(device.name);
            }
            // Removes the old player view and overlay before adding the new ones.
            videoContainer.removeAllViews();
            //创建播放器
            player = new LGPlayer(this);
            if (isCaptureEnabled) {
                videoContainer.addView((LGPlayer) player);
            }
            //创建触控视图
            touchController = new ControlView(this, player);
            updateOrientationMode();
            //初始化手势滑动View
            touchController.setMode(ControlView.ControlMode.MouseMode);
            touchController.setInterceptEnabled(true);
            touchController.setMultiTouchSupported(DeviceInfo.isMultiTouchSupported(device.modeFlag));
            // The overlay can ask whether the float control is open and close it, so a touch on
            // the video can dismiss that control.
            touchController.setInterceptor(new ControlView.TouchInterceptor() {
                @Override
                public void dismiss() {
                    if (null != functionController) {
                        functionController.hideControlView(true);
                    }
                }

                @Override
                public boolean isShowing() {
                    return functionController != null && functionController.isControlShowing();
                }
            });
            player.setKeepScreenOn(true);
            videoContainer.addView(touchController);
            // A non-zero prepare result is only logged, and setup continues.
            if (0 != player.prepare()) {
                Logger.log(TAG + "/HL", "init failed");
            }
            player.setOnPlayListener(playListener);
            player.setOnControlListener(controlStateListener);
            player.setOnNotifyVideoSizeListener(videoSizeListener);
            player.setOnNotifyVideoRotate(remoteListener);
            // Control port, token check with the split credentials, live-check timer, transport
            // choices and hardware decoding from settings are all applied before start.
            player.setoptInt(LGPlayer.OPT_PORT_CONTORL, device.controlPort);
            player.setoptInt(LGPlayer.OPT_TOKEN_CHECK, 1);
            player.setopt(LGPlayer.OPT_TOKEN_USER, login);
            player.setopt(LGPlayer.OPT_TOKEN_PASS, pwd);
            player.setoptInt(LGPlayer.OPT_LIVECHECK_TIMER, 3);
            player.setoptInt(LGPlayer.OPT_PLAY_OVER_TCP, 1);
            player.setoptInt(LGPlayer.OPT_CONTROL_OVER_TCP, 0);
            boolean isHardDecode = SystemSettingActivity.isHardDecode(getApplicationContext());
            Logger.log(TAG, "isHardDecode=" + isHardDecode);
            player.setoptInt(LGPlayer.OPT_MEDIACODEC, isHardDecode ? 1 : 0);
            quality = getQualityLevel();
            isConnecting = true;
            boolean allowRemoteInput = SystemSettingActivity.isSoftInputAllowed(getApplicationContext());
            Logger.log(TAG, "allowRemoteInput=" + allowRemoteInput);
            // Start tags: "imagelevel" carries the quality level, and "platform" is "1" when
            // remote soft input is allowed in settings.
            HashMap<String, String> playTags = new HashMap<>();
            playTags.put("imagelevel", String.valueOf(quality));  //画质等级
            playTags.put("platform", allowRemoteInput ? "1" : "0");
            String videoUrl = streamAddress;
            if (device.selectedRoute != null) {
                int index = videoUrl.lastIndexOf(":");
                String _url = videoUrl.substring(index);
                videoUrl = "rtsp://" + device.selectedRoute.host + _url;
            }
            Logger.log(TAG, "connect url:" + videoUrl);
            player.start(videoUrl, playTags);
            // Armed after start. onPlayStart removes it, and handleMessage finishes the player if
            // it fires first.
            handler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECT_TIMEOUT_MS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases any RTC callback waiting on the ask dialog, as a refused request, and stops the
     * camera stream. With true, the player is released and the field is nulled. With false, it is
     * only stopped and the instance stays current.
     */
    protected void stopPlayer(boolean releaseComplete) {
        try {
            permissionGranted = false;
            waitingDialogResponse = false;
            RtcLib.stopCam();
            if (null == player) return;
            player.stop();
            if (releaseComplete) {
                player.release();
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter for the server-route grid. Cells are labelled with 1-based numbers, the current
     * route is shown as selected, and a tap switches the stream to that node and stores it as the
     * group's preferred node.
     */
    public class ServerRouteAdapter extends BaseAdapter {

        private List<ServerManager.ServerNode> nodes;
        private LayoutInflater inflater;
        private Context context;
        private ServerManager.ServerGroup serverGroup = null;

        public ServerRouteAdapter(Context context, ServerManager.ServerGroup serverGroup) {
            this.context = context;
            this.serverGroup = serverGroup;
            // A group with no nodes gives an empty grid, because getCount returns 0 for null.
            nodes = serverGroup.getNodes();
        }

        @Override
        public int getCount() {
            return nodes == null ? 0 : nodes.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null instead of throwing.
            if (nodes == null || position >= nodes.size()) return null;
            return nodes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The selected route is current if one is set. Otherwise it is the node whose host appears
         * in the device's stream address.
         */
        private boolean isCurrentRoute(ServerManager.ServerNode node) {
            if (device.selectedRoute != null) {
                return node.sameHost(device.selectedRoute);
            }
            if (streamAddress.contains(node.host)) {
                return true;
            }
            return false;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;
                // Reuses a recycled cell only when it carries a holder, and inflates a new cell
                // otherwise.
                if (convertView == null || convertView.getTag() == null) {
                    holder = new ViewHolder();
                    if (inflater == null) {
                        inflater = LayoutInflater.from(context);
                    }
                    convertView = inflater.inflate(R.layout.gridview_server_route_item, parent, false);
                    holder.label = (TextView) convertView.findViewById(R.id.textView);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                final ServerManager.ServerNode route = nodes.get(position);
                // The label is the 1-based position, so the first node reads as route 1.
                holder.label.setText(getString(R.string.server_route_index, position + 1));
                if (isCurrentRoute(route)) {
                    holder.label.setSelected(true);
                } else {
                    holder.label.setSelected(false);
                }
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes the dialog, records the chosen node on the device and in the
                        // group's preference, then restarts the stream on it through restartPlay.
                        dismissServerRouteDialog();
                        device.selectedRoute = route;
                        serverGroup.setPreferred(route);
                        restartPlay(device);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        private class ViewHolder {
            TextView label;
        }
    }
}
