/*
 * Manages a draggable floating ball that is added to the activity through the WindowManager and
 * can be swapped for a control panel whose buttons forward to a FloatWindowListener.
 * showFloatWindow must run first: it reads the touch slop and screen size, inflates the panel
 * once, builds the window parameters and adds the ball, then docks it to an edge. The ball and the
 * panel share one LayoutParams object, so the panel opens where the ball stood. Delayed handler
 * messages drive the timing: the idle ball turns into a half image, the panel closes itself, and
 * the ball blinks while the camera or voice is active. The ball position is kept in preferences so
 * it survives restarts.
 */
package com.pelvevik.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.network.SettingsPrefs;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.PrefUtils;

/**
 * Implements MessageCallback so that handleMessage at the bottom is where the three delayed
 * message codes are acted on.
 */
public class FloatWindow implements MessageCallback {
    private Activity activity;
    private final String TAG = FloatWindow.class.getSimpleName();
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;
    private View controlView;
    private ImageView ballView;
    private View rebootView;
    private View quitView;
    private View hideView;
    private View menuClearView;
    private View menuHomeView;
    private View menuBackView;
    private View cameraSwitchView;
    private View modeSwitchView;
    /**
     * Ball position captured when the panel opens; showBall(false) puts it back there when the
     * panel closes, and onScreenChanged re-snaps the x value.
     */
    private int savedBallX;
    private int savedBallY;
    /**
     * System scaled touch slop in pixels, set by initTouchSlop; it stays 0 until showFloatWindow
     * has run.
     */
    private int touchSlop;
    /**
     * Screen size from display metrics; screenWidth is both the right-edge x and the dividing line
     * (half of it) for the left/right choice.
     */
    private int screenHeight;
    private int screenWidth;
    private TextView[] qualityViews;
    private LinearLayout qualityLayout;
    /**
     * Finger position and time at ACTION_DOWN, compared against on ACTION_MOVE and ACTION_UP to
     * tell a tap from a drag.
     */
    private float downRawX = 0;
    private float downRawY = 0;
    /**
     * Set once a move passes the slop and never cleared until the next ACTION_DOWN, so a drag that
     * returns to its start still does not count as a tap.
     */
    private boolean moved = false;
    private long downTime = 0;
    private Handler handler = new MessageHandler(this);
    /**
     * The message codes 12, 13 and 14 must differ, because all three share one handler and are
     * cancelled by code with removeMessages.
     */
    private final int MSG_SHOW_BALL = 13;
    private final int SHOW_BALL_DELAY_MS = 1000;
    private final int MSG_BLINK = 14;
    private final int BLINK_DELAY_MS = 500;
    // 默认初始，悬浮球是Y坐标位于屏幕偏下方
    private boolean ballInitialized = false;
    /**
     * Used only when no position is stored: y = screenHeight * 0.55, e.g. 1920 * 0.55 = 1056
     * pixels from the top.
     */
    private final float BALL_Y_RATIO = 0.55F;
    private static final int MSG_HIDE_CONTROL = 12;
    private static final int HIDE_CONTROL_DELAY_MS = 5000;
    /**
     * True between showControlView adding the panel and hideControlView removing it;
     * hideControlIfShown reads it.
     */
    private boolean controlShowing = false;
    /**
     * Set when the half image is shown and cleared by a touch, showBall or showControlView.
     */
    private boolean ballDocked = false;
    private FloatWindowListener listener = null;
    /**
     * Preference keys for the saved ball position; reads default to -1, which initFloatWindow
     * treats as nothing stored.
     */
    private final String ballXKey = "ball_x";
    private final String ballYKey = "ball_y";

    /**
     * Callbacks to the host; the two boolean queries decide whether the ball shows an activity
     * icon and blinks instead of docking to a half image.
     */
    public interface FloatWindowListener {
        // 是否正在录音
        boolean isVoiceActive();
        // 摄像头是否打开
        boolean isCameraOpen();
        void onQuit();
        void onBack();
        void onReboot();
        void onHome();
        // 清除后台菜单
        void onClearMenu();
        void onSwitchMode();
        void onSwitchCamera();
        // 画质变化了
        void onQualityChanged();
    }

    /**
     * Only stores the activity; no view or window work happens until showFloatWindow.
     */
    public FloatWindow(Activity activity) {
        Logger.e(TAG, "new FloatWindow");
        this.activity = activity;
    }

    /**
     * 是否正在讲话
     */
    private boolean checkVoiceActive(){
        // A missing listener counts as not speaking, so the ball behaves as idle.
        return null!=this.listener?this.listener.isVoiceActive():false;
    }

    /**
     * 是否开启了摄像头
     */
    private boolean checkCameraOpen(){
        return null!=this.listener?this.listener.isCameraOpen():false;
    }


    /**
     * 贴边
     * @param xPos
     * @param save 是否保存位置，true-保存；false-仅贴边，不保存
     */
    private void snapToEdge(int xPos,boolean save){
        // Does nothing while the ball is detached, e.g. while the panel is showing or after the
        // hide button removed the ball.
        if (ballView != null && ballView.getParent() != null) {
            // Left or right is judged by the given x against half the width: with width 1080, x =
            // 540 snaps to 0 and x = 541 snaps to 1080.
            boolean pullLeft = xPos<=screenWidth/2;
            if(pullLeft){
                layoutParams.x = 0;
            }else{
                layoutParams.x = screenWidth;
            }

            if (null!=ballView) {
                windowManager.updateViewLayout(ballView, layoutParams);
            }

            // 保存位置
            if(save)saveBallPosition(layoutParams.x,layoutParams.y);
        }
    }

    /**
     * Inflates the ball, adds it with the shared layout parameters, schedules the half image one
     * second later, and installs the touch logic that separates a tap (open the panel) from a drag
     * (move, dock and save).
     */
    private void createBallView() {
        try {
            Logger.e(TAG, "createFloatBallView");
            ballView = (ImageView) LayoutInflater.from(activity)
                            .inflate(R.layout.player_float_window_ball, null);
            controlShowing = false;
            windowManager.addView(ballView, layoutParams);
            // Without a touch, the ball turns into the half image after SHOW_BALL_DELAY_MS.
            handler.sendEmptyMessageDelayed(MSG_SHOW_BALL,
                    SHOW_BALL_DELAY_MS);
            ballView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // 取消隐图标
                                handler.removeMessages(MSG_SHOW_BALL);
                                // 取消隐藏控制面板的消息，因为一点击，可能会拖动或是看控制面板
                                handler.removeMessages(MSG_HIDE_CONTROL);
                                ballDocked = false;
                                // 记录手指按下时间
                                downTime = System.currentTimeMillis();
                                downRawX = event.getRawX();
                                downRawY = event.getRawY();
                                moved = false;
                                if (!isCameraOrVoiceActive()) {
                                    // The pressed image is set only when no camera or voice icon
                                    // is showing, so an active indicator is not overwritten.
                                    ballView.setImageResource(R.drawable.player_float_ball_img_press);
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // Deltas are measured from the down point on every move event, so
                                // the ball starts following only after either axis reaches the
                                // slop.
                                int deltaX = (int) (event.getRawX() - downRawX);
                                int deltaY = (int) (event.getRawY() - downRawY);
                                // 如果移动距离大于touchSlop，就视为滑动，那就要视为移动了
                                if (Math.abs(deltaX) >= touchSlop || Math.abs(deltaY) >= touchSlop) {
                                    // Centers the ball horizontally under the finger and puts its
                                    // bottom edge at the finger: rawX 500 with width 120 gives x =
                                    // 440.
                                    layoutParams.x = (int) (event.getRawX() - ballView.getMeasuredWidth() / 2);
                                    layoutParams.y = (int) (event.getRawY() - ballView.getMeasuredHeight());
                                    windowManager.updateViewLayout(ballView, layoutParams);
                                    moved = true;// 视为移动过了
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                if (!isCameraOrVoiceActive()) {
                                    ballView.setImageResource(R.drawable.player_float_ball_img_nor);
                                }
                                // x,y坐标
                                double xDistance = Math.abs(event.getRawX() - downRawX);
                                double yDistance = Math.abs(event.getRawY() - downRawY);
                                // 未移动过且移动距离小于touchSlop，且，手指抬起时间与手指按下时间相差小于500，就视为点击了
                                if (!moved // 没移动过
                                        && Math.sqrt(xDistance + yDistance) < touchSlop // 移动距离小于touchSlop
                                        && (System.currentTimeMillis() - downTime) <= 500 // 手指抬起时间与手指按下时间相差小于500
                                        ) {
                                    Logger.e(TAG, "click");
                                    // A tap replaces the ball with the control panel.
                                    showControlView();
                                    break;
                                } else {
                                    Logger.e(TAG, "screenWidth=" + screenWidth + ",x=" + layoutParams.x);
                                    // Every release that is not a tap, including a long press
                                    // without movement, docks the ball to the nearer edge and
                                    // stores that position.
                                    snapToEdge(layoutParams.x,true);
                                    // 1秒后再显示半球
                                    handler.sendEmptyMessageDelayed(
                                            MSG_SHOW_BALL,
                                            SHOW_BALL_DELAY_MS);
                                    // The drag release consumes the event; the other paths fall
                                    // through to return false.
                                    return true;
                                }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the current display size into screenHeight and screenWidth; onScreenChanged calls this
     * again after a rotation or resize.
     */
    private void readScreenSize() {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
        Logger.e(TAG, "screenHeight=" + screenHeight + " ,screenWidth=" + screenWidth);
    }

    /**
     * After a snap x is 0 or screenWidth, so the comparison picks the half image that faces the
     * edge the ball sits on.
     */
    private void showBallHalf() {
        ballDocked = true;
        ImageView imgView = ballView;
        if (layoutParams.x < screenWidth / 2) {
            imgView.setImageResource(R.drawable.left_half_ball);
        } else {
            imgView.setImageResource(R.drawable.right_half_ball);
        }
    }

    /**
     * Removes the ball only when it is attached; removing a detached view from the window manager
     * would throw.
     */
    private void removeBallView() {
        try {
            if (windowManager != null
                    && ballView != null
                    && ballView.getParent() != null) {
                windowManager.removeView(ballView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the panel once per instance; the early return keeps a second showFloatWindow from
     * inflating it again and re-attaching the listeners.
     */
    private void createControlView() {
        try {
            if (null != controlView) return;
            controlView = LayoutInflater.from(activity).inflate(R.layout.player_float_window_control_function_layout, null);
            initQualityViews();
            hideView = controlView.findViewById(R.id.hide);
            rebootView = controlView.findViewById(R.id.reboot);
            quitView = controlView.findViewById(R.id.quit);
            menuClearView = controlView.findViewById(R.id.menuClear);
            menuHomeView = controlView.findViewById(R.id.menuHome);
            menuBackView = controlView.findViewById(R.id.menuBack);
            cameraSwitchView = controlView.findViewById(R.id.switchCamera);
            modeSwitchView = controlView.findViewById(R.id.switchMode);
            // Hide closes the panel without restoring the ball and also removes the ball; both
            // stay gone until showBallOrControl re-adds the ball.
            hideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.removeMessages(MSG_HIDE_CONTROL);
                    hideControlView(false);
                    removeBallView();
                }
            });

            // Reboot, quit, back, home and clear share one pattern: cancel the pending auto-hide,
            // forward to the listener, then restart the five-second timer so the panel stays open
            // five seconds after the last tap.
            rebootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.removeMessages(MSG_HIDE_CONTROL);
                    if (null != listener) listener.onReboot();
                    handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL, HIDE_CONTROL_DELAY_MS);
                }
            });
            quitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.removeMessages(MSG_HIDE_CONTROL);
                    if (null != listener) listener.onQuit();
                    handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL, HIDE_CONTROL_DELAY_MS);
                }
            });

            menuBackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.e(TAG, "click back");
                    handler.removeMessages(MSG_HIDE_CONTROL);
                    if (null != listener) listener.onBack();
                    handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL, HIDE_CONTROL_DELAY_MS);
                }
            });

            menuHomeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.e(TAG, "click home");
                    handler.removeMessages(MSG_HIDE_CONTROL);
                    if (null != listener) listener.onHome();
                    handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL, HIDE_CONTROL_DELAY_MS);
                }
            });

            menuClearView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.removeMessages(MSG_HIDE_CONTROL);
                    if (null != listener) listener.onClearMenu();
                    handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL, HIDE_CONTROL_DELAY_MS);
                }
            });

            // The camera switch is ignored unless the camera is open, and its tag holds the time
            // of the last accepted tap to limit switches to one per second.
            cameraSwitchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (!checkCameraOpen()) {
                            Logger.e(TAG, "camera not open, click not do");
                            return;
                        }
                        // An oldTime of 0 means no tap has been accepted yet, so the first tap
                        // always passes.
                        long oldTime = 0;
                        if (v.getTag() != null) {
                            oldTime = Long.parseLong(v.getTag().toString());
                        }
                        handler.removeMessages(MSG_HIDE_CONTROL);
                        // 是否在1秒内已经点击过
                        long currentTime = System.currentTimeMillis();
                        // A tap at t + 400 ms after one accepted at t only shows a toast and
                        // leaves the tag, so the next accepted tap must come at t + 1000 or later.
                        if (currentTime - oldTime < 1000 && oldTime > 0) {
                            Toast.makeText(activity.getApplicationContext(),
                                    R.string.click_wait,
                                    Toast.LENGTH_SHORT
                            ).show();
                        } else {
                            // 设置当前的tag
                            cameraSwitchView.setTag(currentTime);
                            if (null != listener) listener.onSwitchCamera();
                        }
                        handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL, HIDE_CONTROL_DELAY_MS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Mode switch closes both panel and ball before telling the listener, so nothing
            // floats during the switch.
            modeSwitchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.removeMessages(MSG_HIDE_CONTROL);
                    hideControlView(false);
                    removeBallView();
                    if (null != listener) listener.onSwitchMode();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once per instance: a non-null windowManager returns early, and destroy sets it back to
     * null.
     */
    private void initFloatWindow() {
        try {
            if (windowManager != null) return;
            Logger.e(TAG, "initFloatWindow");
            // 获取WindowManager
            windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            // 设置LayoutParams(全局变量）相关参数
            layoutParams = new WindowManager.LayoutParams();
            // Not focusable leaves key events with the activity; not touch modal lets touches
            // outside the small window reach the windows behind it.
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            // 设置背景为透明
            layoutParams.format = PixelFormat.RGBA_8888;
            layoutParams.windowAnimations = 0;
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            // Left and top gravity make x and y offsets from the top-left corner, which the drag
            // math and the edge snap assume.
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

            // 设置位置,默认靠右
            int savedX = PrefUtils.getInt(activity, ballXKey, -1);
            int savedY = PrefUtils.getInt(activity, ballYKey, -1);
            Logger.e(TAG, "ball position x=" + savedX + ",y=" + savedY);
            // Both values must be non-negative; stored pairs come from snapToEdge, so x is 0 or
            // the screen width at the time of saving.
            if (savedX >= 0 && savedY >= 0) {
                layoutParams.x = savedX;
                layoutParams.y = savedY;
            } else {
                // The default places the ball on the right edge, using screenWidth that
                // initTouchSlop read earlier in showFloatWindow.
                layoutParams.x = screenWidth;
                // 让y位于中间偏下的位置
                layoutParams.y = (int) (screenHeight * BALL_Y_RATIO);
            }

            // 设置悬浮窗口长宽数据
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            createBallView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also reads the screen size, which initFloatWindow and snapToEdge depend on.
     */
    private void initTouchSlop() {
        this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        Logger.e(TAG, "TouchSlop=" + touchSlop);
        readScreenSize();
    }

    /**
     * True while either indicator is needed; it decides whether the ball docks, shows the pressed
     * image or keeps blinking.
     */
    private boolean isCameraOrVoiceActive(){
        return checkCameraOpen()||checkVoiceActive();
    }

    /**
     * 保存球的位置，下次再显示时，显示此位置
     * @param x
     * @param y
     */
    private void saveBallPosition(int x,int y){
        // After destroy the activity is null, so positions are no longer written.
        if (null == activity) return;
        Logger.e(TAG,"save ball position x="+x+",y="+y);
        PrefUtils.putInt(activity, ballXKey, x);
        PrefUtils.putInt(activity, ballYKey, y);
    }

    /**
     * Marks exactly the view at index as selected and clears the rest; an out-of-range index
     * selects the fourth view and leaves the others as they were.
     */
    private void updateQualitySelection(
            TextView[] qualityViews,
            int index) {
        if (null == qualityViews) return;
        try {
            if (qualityViews == null
                    || qualityViews.length <= index
                    || index < 0) {
                qualityViews[3].setSelected(true);
                return;
            }
            for (int i = 0; i < qualityViews.length; i++) {
                if (i == index) {
                    qualityViews[i].setSelected(true);
                } else {
                    qualityViews[i].setSelected(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the camera is open its indicator wins and this does nothing; otherwise it cancels the
     * pending half image, shows the audio image and starts the blink chain.
     */
    public void showAudioState() {
        try {
            if (checkCameraOpen()) {
                Logger.e(TAG, "摄像头已开，语音处不需要再执行浮动窗提示");
                return;
            }
            // 移除
            if (null != this.handler) this.handler.removeMessages(MSG_SHOW_BALL);
            if (null != this.ballView) {
                this.ballView.setImageResource(R.drawable.float_window_audio_img_selector);
                // Removing before sending keeps only one blink chain pending, so repeated calls do
                // not speed up the blinking.
                this.handler.removeMessages(MSG_BLINK);
                this.handler.sendEmptyMessageDelayed(
                        MSG_BLINK,
                        BLINK_DELAY_MS
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * keepPosition false restores the position captured when the panel opened; true re-adds the
     * ball wherever the shared parameters now point.
     */
    private void showBall(boolean keepPosition) {
        ballDocked = false;
        // 移除
        handler.removeMessages(MSG_SHOW_BALL);
        // 设置到原来球的位置
        if(false==keepPosition){
            layoutParams.x = savedBallX;
            layoutParams.y = savedBallY;
        }
        windowManager.addView(ballView, layoutParams);
        // A re-added ball turns into the half image after one second like a freshly created one.
        handler.sendEmptyMessageDelayed(MSG_SHOW_BALL, SHOW_BALL_DELAY_MS);
    }

    private void doNothing() {
    }

    /**
     * Detaches the ball, records its position, and adds the panel with the same parameters so it
     * appears where the ball was; the panel closes itself after five seconds unless a button
     * restarts the timer.
     */
    private void showControlView() {
        try {
            ballDocked = false;
            handler.removeMessages(MSG_HIDE_CONTROL);
            if (null != windowManager) {
                // 移除球
                removeBallView();
                // 保存球的当前位置
                savedBallX = layoutParams.x;
                savedBallY = layoutParams.y;
                // 显示控制面板
                controlShowing = true;
                windowManager.addView(controlView, layoutParams);
            }
            handler.sendEmptyMessageDelayed(
                    MSG_HIDE_CONTROL,
                    HIDE_CONTROL_DELAY_MS
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike showAudioState this has no camera check; it also reveals the camera switch button on
     * the panel.
     */
    public void showCameraState() {
        try {
            // 取消所有
            if (null != this.handler) {
                this.handler.removeMessages(
                        MSG_SHOW_BALL
                );
            }
            if (null != ballView) {
                ballView.setImageResource(R.drawable.float_window_camera_img_selector);
                this.handler.removeMessages(MSG_BLINK);
                this.handler.sendEmptyMessageDelayed(
                        MSG_BLINK,
                        BLINK_DELAY_MS
                );
            }

            if (null != cameraSwitchView) {
                cameraSwitchView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isControlShowing() {
        return controlShowing;
    }

    /**
     * Clears the activity, drops every pending message, removes whichever views are attached, and
     * clears windowManager so initFloatWindow could run again.
     */
    public void destroy() {
        this.activity = null;
        if (null != this.handler) {
            this.handler.removeCallbacksAndMessages(null);
        }
        if (this.windowManager != null) {
            if (ballView != null && ballView.getParent() != null) {
                this.windowManager.removeView(ballView);
            }
            if (controlView != null && controlView.getParent() != null) {
                this.windowManager.removeView(controlView);
            }
        }
        this.windowManager = null;
    }

    /**
     * Acts only when the panel is attached; with drawBall true it re-adds the ball at its saved
     * position and docks it without saving.
     */
    public void hideControlView(boolean drawBall) {
        try {
            Logger.e(TAG, "hideControlView");
            handler.removeMessages(MSG_HIDE_CONTROL);
            if (null != windowManager
                    && controlView != null
                    && controlView.getParent() != null) {
                windowManager.removeView(controlView);
                // 设置为没在显示控制面
                controlShowing = false;

                if(drawBall){
                    showBall(false);
                    snapToEdge(layoutParams.x,false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the array by the layout's child count, fills four entries by id, selects the stored
     * quality, and tags each child with its index so a click stores that index as the new quality.
     */
    public void initQualityViews() {
        try {
            this.qualityLayout=(LinearLayout) controlView.findViewById(
                    R.id.qualityLayout
            );
            int childCount = qualityLayout.getChildCount();
            this.qualityViews = new TextView[childCount];
            Logger.e(TAG, "child count=" + childCount);
            final TextView[] allViews = this.qualityViews;
            allViews[0] = (TextView) controlView.findViewById(
                    R.id.quality_child1
            );
            allViews[1] = (TextView) controlView.findViewById(
                    R.id.quality_child2
            );
            allViews[2] = (TextView) controlView.findViewById(
                    R.id.quality_child3
            );
            allViews[3] = (TextView) controlView.findViewById(
                    R.id.quality_child4
            );

            // The stored quality is used directly as an index into the views.
            int quality = SettingsPrefs.getVideoQuality(activity);
            updateQualitySelection(allViews, quality);
            for (int i = 0; i < childCount; i++) {
                View view = qualityLayout.getChildAt(i);
                // The tag is the child's position; onClick parses it back to know which quality
                // was picked.
                view.setTag(i);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            handler.removeMessages(MSG_HIDE_CONTROL);
                            int pos = Integer.parseInt(
                                    v.getTag().toString()
                            );
                            SettingsPrefs.setVideoQuality(
                                    activity,
                                    pos
                            );
                            updateQualitySelection(allViews, pos);
                            if (null != listener) listener.onQualityChanged();
                            handler.sendEmptyMessageDelayed(
                                    MSG_HIDE_CONTROL,
                                    HIDE_CONTROL_DELAY_MS
                            );
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets a caller close the panel, restoring the ball, and learn whether there was a panel to
     * close.
     */
    public boolean hideControlIfShown() {
        if(controlShowing){
            hideControlView(true);
            return true;
        }
        return false;
    }

    public void setListener(FloatWindowListener listener) {
        this.listener = listener;
    }

    /**
     * A ball that was never created or is attached leads to the panel; a ball detached by hide or
     * mode switch is re-added at its current position.
     */
    public void showBallOrControl() {
        if (null == ballView || (null != ballView && null != ballView.getParent())) {
            showControlView();
        } else {
            showBall(true);
        }
    }

    /**
     * The order matters: touch slop and screen size come first because the default position and
     * snap use screenWidth, and the panel is built before the ball so a tap always has a panel to
     * show.
     */
    public void showFloatWindow() {
        Logger.e(TAG, "showFloatWindow");
        // 初始化触发距离
        initTouchSlop();
        // 创建控制面板,只创建一次
        createControlView();
        // 创建悬浮窗体
        initFloatWindow();
        // 靠边
        snapToEdge(layoutParams.x,false);
    }

    /**
     * 根据画质更新，更新画质显示
     */
    protected void refreshQuality(){
        try{
            if(null==qualityViews)return;
            int quality = SettingsPrefs.getVideoQuality(activity);
            updateQualitySelection(qualityViews, quality);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 在屏幕发生变化时，需要调用此方法，就记录屏幕的宽高，出发校验方法
     */
    public void onScreenChanged(){
        // 记录x
        int oldX = layoutParams.x;
        // The old width is kept so the side is judged before the resize: old width 1080 and x 1080
        // count as right, so with a new width of 1920 the ball moves to x 1920.
        int oldWidth = screenWidth;
        // 重新获取屏幕宽高
        readScreenSize();
        // 贴一下
        snapToEdge(oldX <= oldWidth / 2 ? 0 : screenWidth, false);
        // 控制面板显示时，球回到的位置也按新宽度贴边
        savedBallX = savedBallX <= oldWidth / 2 ? 0 : screenWidth;
    }

    /**
     * Show-ball docks to the half image only while nothing is active; hide-control closes the
     * panel and brings the ball back; blink flips the selected state and reschedules itself only
     * while camera or voice is active, so the chain stops by itself.
     */
    @Override
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case MSG_SHOW_BALL:
                    if (false == isCameraOrVoiceActive()) {
                        showBallHalf();
                    }
                    break;
                case MSG_HIDE_CONTROL:
                    hideControlView(true);
                    break;
                case MSG_BLINK:
                    if (null != ballView) {
                        ballView.setSelected(!ballView.isSelected());
                    }
                    if (isCameraOrVoiceActive()) {
                        handler.sendEmptyMessageDelayed(MSG_BLINK, BLINK_DELAY_MS);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops blinking, restarts the one-second half-image timer, sets the normal image and hides
     * the camera switch button, with no camera check.
     */
    public void showBallNormal() {
        try {
            if (null != handler) {
                handler.removeMessages(MSG_BLINK);
                // 这里会进行隐藏
                handler.removeMessages(MSG_SHOW_BALL);
                handler.sendEmptyMessageDelayed(
                        MSG_SHOW_BALL,
                        SHOW_BALL_DELAY_MS
                );
            }
            if(null!=ballView){
                ballView.setImageResource(R.drawable.player_float_ball_img_nor);
            }
            // 隐藏摄像头按钮
            if(null!=this.cameraSwitchView){
                this.cameraSwitchView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reset as showBallNormal but returns early while the camera is open, leaving the camera
     * indicator and its blinking in place, and it leaves the camera switch button alone.
     */
    public void resetBallState() {
        try {
            if (checkCameraOpen()) {
                Logger.e(TAG, "摄像头已开，语音处不需要再执行浮动窗提示");
                return;
            }
            if (null != handler) {
                handler.removeMessages(MSG_BLINK);
                handler.removeMessages(MSG_SHOW_BALL);
                handler.sendEmptyMessageDelayed(
                        MSG_SHOW_BALL,
                        SHOW_BALL_DELAY_MS
                );
            }
            if (null != ballView) {
                ballView.setImageResource(R.drawable.player_float_ball_img_nor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
