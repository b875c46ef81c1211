/*
 * Turns touches on a centered panel into mouse key and motion calls or multi-pointer events on the
 * player, always in panel-relative coordinates together with the panel size. In MouseMode,
 * rebuildViews lays out a transparent full-size KeyboardView as the touch and soft-input target,
 * then a cursor image, a toolbar of command buttons and a settings button. VRMode starts GyroMouse
 * sensors instead. panelRect, set by setPanelSize from onSizeChanged, is shared by every send
 * path: points outside it are dropped, and in portrait each point is rotated and width and height
 * are swapped. A timer checks every second and hides the cursor after five seconds without mouse
 * input.
 */
package app.motion;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.util.CommonUtils;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.lgplayer.ILGPlayer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 控制视图
 * 将触摸事件转换为鼠标和多点触控命令发送给播放器
 */
public class ControlView extends RelativeLayout implements View.OnTouchListener {
    private static final String TAG = ControlView.class.getName();

    /**
     * Selects what rebuildViews creates: MouseMode builds the touch surface, cursor, toolbar and
     * settings button, VRMode starts GyroMouse sensors, and KeyBoardMode adds no children.
     */
    public enum ControlMode {
        MouseMode,
        KeyBoardMode,
        VRMode
    }

    /**
     * While isShowing returns true, the next touch in onTouch or onTouchEvent only calls dismiss
     * and returns false, so that touch is never forwarded.
     */
    public interface TouchInterceptor {
        boolean isShowing();
        void dismiss();
    }

    private AudioManager audioManager = null;


    private Context context = null;
    /**
     * The last recorded view size, read by setPanelSize to center the panel and by mapTouchY to
     * flip x in portrait.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;

    private int panelWidth = 0;
    private int panelHeight = 0;

    private ImageView cursorView = null;

    private KeyboardView keyboardView = null;     // 键盘显示
    /**
     * Kept apart from cursorView so each rebuild applies it to the new cursor, and so showCursorAt
     * shows the cursor only while it is set.
     */
    private boolean cursorVisible = false;
    private ILGPlayer player = null;

    private boolean interceptEnabled = false;

    private GyroMouse gyroMouse = null;

    /**
     * Created once and kept across rebuilds; release cancels it.
     */
    private Timer cursorTimer = null;
    /**
     * Volatile because the UI thread writes it on each send while the Timer thread reads and
     * resets it.
     */
    private volatile long lastActivityTime = 0;

    private ImageButton settingsButton = null;
    private LinearLayout toolBar = null;

    /**
     * Picks between the multi-pointer path and the single-pointer mouse path in both touch
     * handlers.
     */
    private boolean multiTouchSupported = false;   // 是否支持多点触控
    private long lastTouchTime = 0;
    /**
     * Read at send time; when false, points go through mapTouchX/mapTouchY and the panel width and
     * height are swapped before sending.
     */
    private boolean landscape = true;

    // 拦截器，显示时禁止发送输入事件
    private TouchInterceptor interceptor = null;

    /**
     * Handler() binds to the looper of the constructing thread, so hideCursorRunnable changes the
     * view there and not on the Timer thread.
     */
    private Handler handler = new Handler();
    private ControlMode mode = ControlMode.MouseMode;

    /**
     * 隐藏光标
     */
    private TimerTask cursorHideTask = new TimerTask() {
        @Override
        public void run() {
            long curTime = System.currentTimeMillis();
            // Runs on the Timer thread each second. Once more than 5000 ms pass without a sent
            // mouse event, it resets lastActivityTime, so the hide is posted once per idle stretch
            // and not every tick. For example, with the last input at t=0, the hide is posted at
            // the first tick after 5000 ms.
            if((curTime - lastActivityTime) > (5 * 1000)){
                lastActivityTime = curTime;
                handler.post(hideCursorRunnable);
            }
        }
    };

    /**
     * Leaves a cursor that is already hidden alone; any error is only logged.
     */
    Runnable hideCursorRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (cursorView != null && cursorView.getVisibility() == View.VISIBLE) {
                    cursorView.setVisibility(View.INVISIBLE);
                }
            }catch (Exception e){
                CommonUtils.log("hide cursor err:"+e.toString());
            }
        }
    };

    /**
     * The settings button toggles the toolbar. Back, home and menu send command 257 with arguments
     * 4, 5 and 6. The keyboard button opens soft input on keyboardView.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == settingsButton) {
                toggleToolBar();
                return;
            }

            if (v.getId() == R.id.btn_back) {
                player.sendCmd(257, 4);
            } else if (v.getId() == R.id.btn_home) {
                player.sendCmd(257, 5);
            } else if (v.getId() == R.id.btn_menu) {
                player.sendCmd(257, 6);
            } else if (v.getId() == R.id.btn_keyboard) {
                showKeyboard(true);
            }
        }
    };

    /**
     * Any state other than VISIBLE, including the INVISIBLE it starts in, becomes VISIBLE, and
     * VISIBLE becomes GONE.
     */
    private void toggleToolBar() {
        toolBar.setVisibility(toolBar.getVisibility() == VISIBLE ? GONE : VISIBLE);
    }

    /**
     * Starts in landscape with no children; children appear only once setViewDimension or
     * rebuildViews runs.
     */
    public ControlView(Context context, ILGPlayer player) {
        super(context);
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.context = context;
        this.player = player;
        this.landscape = true;
    }

    /**
     * Called by every mouse key or motion that is sent, which pushes back the cursor hide.
     */
    private void updateActivityTime(){
        lastActivityTime = System.currentTimeMillis();
    }

    public void setInterceptor(TouchInterceptor interceptor){
        this.interceptor = interceptor;
    }

    public void setMultiTouchSupported(boolean flag){
        multiTouchSupported = flag;
        Logger.e(TAG, "setSupportMultiTouch isSupportMultiTouch=" + flag);
    }

    /**
     * Records the size and rebuilds all children at that size; panelRect is left unchanged here
     * and still comes from onSizeChanged.
     */
    public void setViewDimension(int width, int height){
        viewWidth = width;
        viewHeight = height;

        Logger.e(TAG, String.format("setViewDimension: view dimension = %dx%d", width, viewHeight));

        rebuildViews(width, height);
    }

    /**
     * Has an effect only after a MouseMode rebuild, the one branch that creates keyboardView.
     */
    public void showKeyboard(boolean show){
        Logger.e(TAG, "show=" + show);
        if(null != keyboardView){
            keyboardView.showSoftInput(show);
        }else {
            Logger.e(TAG, "panel is null");
        }
    }

    /**
     * Stops the gyro sensors and cancels the cursor timer; the try absorbs the exception thrown
     * when no MouseMode build ever created the timer.
     */
    public void release(){
        if(null != gyroMouse){
            gyroMouse.stopSensors();
            gyroMouse = null;
        }

        try{
            cursorTimer.cancel();
            cursorTimer = null;
        }catch(Exception e){
        }
    }

    /**
     * Logs non-empty text and reports success in every case.
     */
    boolean logText(CharSequence text, int newCursorPosition){
        if(0 < text.length()){
            CommonUtils.log("text:"+text.toString());
        }
        return true;
    }

    /**
     * Shows the cursor whenever cursorVisible is set but moves it only for points inside
     * panelRect. x and y become top-left margins in view coordinates, so the corner of the 20x32
     * image sits on the point.
     */
    protected void showCursorAt(int x, int y){
        if(null != cursorView && cursorVisible){
            cursorView.setVisibility(View.VISIBLE);
            if(panelRect.contains(x, y)){
                setViewLayout(cursorView, x, y, 20, 32);
            }
        }
    }

    public long getLastTouchTime(){
        return lastTouchTime;
    }

    public int getViewHeight(){
        return viewHeight;
    }

    public int getViewWidth(){
        return viewWidth;
    }

    /**
     * Replaces the layout params of a child that is already attached, whereas addViewAt attaches a
     * child.
     */
    protected void setViewLayout(View view, int origX, int origY, int width, int height){
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.leftMargin = origX;
        lp.topMargin = origY;
        view.setLayoutParams(lp);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the player makes the multi-touch path in onTouch log instead of sending.
        player = null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * The area whose touches are forwarded. Each send path drops points outside it, or all points
     * when it is empty, and subtracts its left and top to get panel coordinates.
     */
    private RectF panelRect = new RectF();
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Stores the view size before setPanelSize runs, because setPanelSize centers on
        // viewWidth/viewHeight. Since the panel equals the whole view here, the rect becomes (0,
        // 0, w, h).
        super.onSizeChanged(w, h, oldw, oldh);
        panelRect = new RectF();
        viewWidth = getWidth();
        viewHeight = getHeight();
        setPanelSize(getWidth(), getHeight());

        Logger.e(TAG, "onSizeChanged width * height=" + getWidth() + " *" + getHeight());
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        lastTouchTime = System.currentTimeMillis();

        if (null != interceptor && interceptor.isShowing()) {
            interceptor.dismiss();
            return false;
        }

        // Only events from keyboardView are handled here; events from other views return false so
        // those views handle them.
        if (multiTouchSupported) {
            if (view != keyboardView) {
                Logger.e("ControlView", "onTouch ：" + " return" + motionEvent.getX() + " ," + motionEvent.getY());
                return false;
            }

            int pointerCount = motionEvent.getPointerCount();
            // getAction is left unmasked, so for ACTION_POINTER_DOWN/UP the player also gets the
            // index of the pointer that changed.
            int actionEvent = motionEvent.getAction();
            int[] xArray = new int[pointerCount];
            int[] yArray = new int[pointerCount];

            int successCount = 0;
            for (int i = 0; i < pointerCount; i++) {
                int id = motionEvent.getPointerId(i);
                float x = motionEvent.getX(i);
                float y = motionEvent.getY(i);
                // A pointer outside the panel, or any pointer when the panel is empty, is skipped.
                // successCount then falls short and the whole event is dropped but still consumed;
                // for example, two pointers with one outside send nothing.
                if (!panelRect.contains(x, y) || panelRect.width() <= 0 || panelRect.height() <= 0) {
                    continue;
                }
                xArray[i] = (int) (x - panelRect.left);
                yArray[i] = (int) (y - panelRect.top);

                if (!landscape) {
                    float origX = xArray[i];
                    xArray[i] = (int) mapTouchX(origX, yArray[i]);
                    yArray[i] = (int) mapTouchY(origX, yArray[i]);
                }

                successCount++;
            }

            // A null player is logged instead of sent.
            if (successCount == pointerCount) {
                Logger.e(TAG, "send miltiTouch");
                if (null == player)
                {
                    Logger.e(TAG, "send miltiTouch client is null");
                } else {
                    if(landscape) {
                        player.pointsEvent(actionEvent, pointerCount, xArray, yArray, panelRect.width(), panelRect.height());
                    }else{
                        player.pointsEvent(actionEvent, pointerCount, xArray, yArray, panelRect.height(), panelRect.width());
                    }
                }
            }
            return true;
        } else {
            int pointerCount = motionEvent.getPointerCount();
            // Unlike the multi path, a zero-size panel lets the event through here, and
            // sendMouseKey or sendMouseMotion then discards it.
            int actionEvent = motionEvent.getActionMasked();
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            if (!panelRect.contains(x, y) && panelRect.width() > 0 && panelRect.height() > 0) {
                return false;
            }

            // Down and up send a press and release of key 1. Moves are sent only while a single
            // pointer is down, so a second finger stops motion.
            if (view == keyboardView) {
                switch (actionEvent) {
                    case MotionEvent.ACTION_MOVE:
                        if (pointerCount == 1) {
                            int detaX = (int) (35.0 * CommonUtils.getDensity());
                            if (Math.abs(x - downX) > detaX || Math.abs(y - downY) > detaX) {
                            }
                            sendMouseMotion(x, y);
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        Logger.e(TAG, "x" + String.valueOf(x) + ",y=" + String.valueOf(y));
                        sendMouseKey(true, 1, x, y);
                        break;

                    case MotionEvent.ACTION_UP:
                        sendMouseKey(false, 1, x, y);
                        break;
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Portrait rotation: the new x is the old y and the new y is viewWidth minus the old x. For
     * example, with viewWidth 1080 the panel point (100, 300) becomes (300, 980).
     */
    private float mapTouchX(float touchX, float touchY){
        return touchY;
    }

    private float mapTouchY(float touchX, float touchY){
        return viewWidth - touchX;
    }

    private float downX = 0.0f;
    private float downY = 0.0f;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        lastTouchTime = System.currentTimeMillis();

        if (null != interceptor && interceptor.isShowing()) {
            Logger.e(TAG, "浮动窗在显示，禁止发送事件");
            interceptor.dismiss();
            return false;
        }

        if (multiTouchSupported) {
            int pointerCount = event.getPointerCount();
            int actionEvent = event.getAction();
            int[] xArray = new int[pointerCount];
            int[] yArray = new int[pointerCount];

            int successCount = 0;
            for (int i = 0; i < pointerCount; i++) {
                int id = event.getPointerId(i);
                float x = event.getX(i);
                float y = event.getY(i);
                if (!panelRect.contains(x, y) || panelRect.width() <= 0 || panelRect.height() <= 0) {
                    continue;
                }
                xArray[i] = (int) (x - panelRect.left);
                yArray[i] = (int) (y - panelRect.top);

                if (!landscape) {
                    float origX = xArray[i];
                    xArray[i] = (int) mapTouchX(origX, yArray[i]);
                    yArray[i] = (int) mapTouchY(origX, yArray[i]);
                }
                successCount++;
            }

            if (successCount == pointerCount) {
                Logger.e(TAG, "send miltiTouch");
                if(landscape) {
                    player.pointsEvent(actionEvent, pointerCount, xArray, yArray, panelRect.width(), panelRect.height());
                }else{
                    player.pointsEvent(actionEvent, pointerCount, xArray, yArray, panelRect.height(), panelRect.width());
                }
            }
            return true;
        } else {
            // Every action inside the panel is consumed, including ones that are not sent, such as
            // moves with several pointers.
            int pointerCount = event.getPointerCount();
            int actionEvent = event.getActionMasked();
            float x = event.getX();
            float y = event.getY();
            if (!panelRect.contains(x, y) && panelRect.width() > 0 && panelRect.height() > 0) {
                return false;
            }

            switch (actionEvent) {
                case MotionEvent.ACTION_MOVE:
                    if (pointerCount == 1) {
                        int detaX = (int) (35.0 * CommonUtils.getDensity());
                        if (Math.abs(x - downX) > detaX || Math.abs(y - downY) > detaX) {
                        }
                        sendMouseMotion(x, y);
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    Logger.e(TAG, "x" + String.valueOf(x) + ",y=" + String.valueOf(y));
                    sendMouseKey(true, 1, x, y);
                    return true;

                case MotionEvent.ACTION_UP:
                    sendMouseKey(false, 1, x, y);
                    return true;
            }
            return true;
        }
    }

    @SuppressLint("NewApi")
    public void rebuildViews(int width, int height){
        removeAllViews();

        if (mode == ControlMode.VRMode) {
            // Stops the previous gyro mouse before replacing it, so only one set of sensors runs.
            if (null != gyroMouse) {
                gyroMouse.stopSensors();
            }
            gyroMouse = new GyroMouse(player, this.getContext());
            gyroMouse.startSensors();
        } else if (mode == ControlMode.KeyBoardMode) {
            // 键盘模式不创建额外视图
        }
        else if (mode == ControlMode.MouseMode)
        {
            Logger.e(TAG, "onDimensionChange");

            cursorView = null;
            cursorView = new ImageView(this.getContext());
            cursorView.setImageResource(R.drawable.mouse32);


            keyboardView = null;
            // A full-size surface added first, so later children draw above it. Alpha 0 hides it
            // while it still takes touches and focus. setAlpha exists from API 11 on, hence the
            // version check.
            keyboardView = new KeyboardView(player, this.getContext());
            try {
                if(Build.VERSION.SDK_INT >= 11){
                    keyboardView.setAlpha(0.0f);
                }
            }catch(Exception e){
            }
            addViewAt(keyboardView, 0, 0, width, height);

            cursorView = null;
            cursorView = new ImageView(this.getContext());
            cursorView.setImageResource(R.drawable.mouse32);
            // The new cursor starts at the view center and takes the remembered visibility.
            addViewAt(cursorView, (width/2), (height/2), 20, 32);
            if(cursorVisible) {
                cursorView.setVisibility(View.VISIBLE);
            }else{
                cursorView.setVisibility(View.INVISIBLE);
            }

            try{
                // Scheduled only while no timer exists, so rebuilds never start a second one; the
                // task first runs after 1000 ms and then every 1000 ms.
                if(null == cursorTimer){
                    cursorTimer = new Timer();
                    cursorTimer.schedule(cursorHideTask, 1000, 1000);
                }
            }catch(Exception e){
            }

            // Inflated and wired once, 45 dp tall (90 px at density 2). It ends INVISIBLE, so the
            // first settings toggle shows it.
            if(null == toolBar) {
                toolBar = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_tool_bar, null);
                addViewAt(toolBar, 0, 0, width, (int) (45 * CommonUtils.getDensity()));

                toolBar.setVisibility(View.GONE);
                toolBar.findViewById(R.id.btn_back).setOnClickListener(clickListener);
                toolBar.findViewById(R.id.btn_home).setOnClickListener(clickListener);
                toolBar.findViewById(R.id.btn_menu).setOnClickListener(clickListener);
                toolBar.findViewById(R.id.btn_keyboard).setOnClickListener(clickListener);

                toolBar.setVisibility(View.INVISIBLE);
            } else {
                addViewAt(toolBar, 0, 0, width, (int) (45 * CommonUtils.getDensity()));
            }

            // A 40 dp button placed 45 dp from the right and bottom edges, leaving a 5 dp gap. At
            // density 2 in a 1080x1920 view it sits at (990, 1830) and measures 80x80. It starts
            // GONE.
            if (null == settingsButton) {
                settingsButton = new ImageButton(this.getContext());
                settingsButton.setBackgroundResource(R.drawable.drawable_btn_set);

                int size = (int) (45 * CommonUtils.getDensity());
                int iconSize = (int) (40 * CommonUtils.getDensity());
                addViewAt(settingsButton, (width - size), (height - size), iconSize, iconSize);
                settingsButton.setOnClickListener(clickListener);
                settingsButton.setVisibility(View.GONE);
            } else {
                int size = (int) (45 * CommonUtils.getDensity());
                int iconSize = (int) (40 * CommonUtils.getDensity());
                addViewAt(settingsButton, (width - size), (height - size), iconSize, iconSize);
            }
        }
    }

    /**
     * Null views are ignored; x and y become left and top margins.
     */
    protected void addViewAt(View view, int x, int y, int w, int h){
        if(view != null){
            RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(w, h);
            viewParams.leftMargin = x;
            viewParams.topMargin = y;
            addView(view, viewParams);
        }
    }

    public void onPointsChanged(boolean down, int controlNum, int x, int y, int maxNum) {
        ILGPlayer client = player;
    }

    /**
     * Drops points outside the panel or when the panel is empty, converts the rest to panel
     * coordinates, and delays the cursor hide. It then sends the point with the panel size,
     * rotating both in portrait. Exceptions, including those from a cleared player, are printed
     * instead of thrown.
     */
    public void sendMouseKey(boolean down, int key, float x, float y){
        try {

            if (!panelRect.contains(x, y) || panelRect.width() <= 0 || panelRect.height() <= 0) {
                return;
            }

            x -= panelRect.left;
            y -= panelRect.top;
            updateActivityTime();

            if(landscape) {
                player.mouseKey(down, key, x, y, panelRect.width(), panelRect.height());
            }else{
                player.mouseKey(down, key, mapTouchX(x, y), mapTouchY(x, y), panelRect.height(), panelRect.width());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Applies the same checks, conversion and portrait rotation as sendMouseKey, but for pointer
     * motion.
     */
    public void sendMouseMotion(float x, float y){
        try {

            if (!panelRect.contains(x, y) || panelRect.width() <= 0 || panelRect.height() <= 0) {
                return;
            }

            float panelX = x - panelRect.left;
            float panelY = y - panelRect.top;
            updateActivityTime();

            if(landscape) {
                player.mouseMotion(panelX, panelY, panelRect.width(), panelRect.height());
            }else{
                // 竖屏时按面板坐标换算
                player.mouseMotion(mapTouchX(panelX, panelY), mapTouchY(panelX, panelY), panelRect.height(), panelRect.width());
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void setInterceptEnabled(boolean interceptEnabled){
        this.interceptEnabled = interceptEnabled;
    }

    /**
     * Takes effect on the next rebuildViews, which is the only place mode is read.
     */
    public void setMode(ControlMode mode){
        this.mode = mode;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
        Logger.e(TAG, "setSupportMultiTouch isLandScape=" + landscape);
    }

    public void setLastTouchTime(long lastTouchTime){
        this.lastTouchTime = lastTouchTime;
    }

    /**
     * Returns early before the first MouseMode build; the stored flag is applied when the cursor
     * is created.
     */
    public void setCursorVisible(boolean visible){
        cursorVisible = visible;
        if (null == cursorView) {
            return;
        }
        cursorView.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * Centers a panel of the given size using the last recorded view size. For example, a
     * 1920x1080 view and a 1600x900 panel give left 160, top 90 and the rect (160, 90, 1760, 990).
     */
    public void setPanelSize(int width, int height) {
        Logger.e("ControlView", "setPanelSize: w=" + width + " , h=" + height);
        panelWidth = width;
        panelHeight = height;

        int left = (viewWidth - width) / 2;
        int top = (viewHeight - height) / 2;
        panelRect.set(left, top, left + width, top + height);
    }
}
