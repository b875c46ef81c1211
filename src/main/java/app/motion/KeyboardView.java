/*
 * An invisible, focusable view that acts as the soft keyboard's input target and forwards typed
 * input to the player. onCreateInputConnection gives the input method a KeyboardInputConnection.
 * Its commitText sends each committed string, and its delete and Enter handling send command 258
 * with code 1 or 2. showSoftInput requests focus and shows or hides the input method through
 * InputMethodManager. After detaching, the player reference is cleared and further keys are only
 * logged.
 */
package app.motion;

import android.content.Context;
import android.graphics.Rect;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.pelvevik.autorun.util.Logger;
import com.pelvevik.lgplayer.ILGPlayer;

public class KeyboardView extends ImageView {
    private final String TAG = KeyboardView.class.getSimpleName();

    private ILGPlayer player = null;

    private InputMethodManager inputMethodManager = null;

    public KeyboardView(ILGPlayer player, Context context) {
        super(context);
        this.player = player;
        initView();
    }

    /**
     * Focusable in touch mode so requestFocus succeeds and the input method can bind to this view;
     * the manager is cached here and fetched again if detaching cleared it.
     */
    private void initView() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Each override also calls the BaseInputConnection method, so the default editable stays in
     * step with what was sent.
     */
    class KeyboardInputConnection extends BaseInputConnection {

        String composingText = "";
        SpannableStringBuilder editableText = null;

        public KeyboardInputConnection(View targetView, boolean fullEditor) {
            super(targetView, fullEditor);
        }

        @Override
        public boolean commitText(CharSequence text, int cursorPosition) {
            if (null != player) {
                player.sendText(text.toString());

            }

            return super.commitText(text, cursorPosition);
        }

        @Override
        public boolean deleteSurroundingText(int before, int after) {
            Logger.e(TAG, "beforeLength=" + before + ",afterLength=" + after);
            sendKeyCode(1);
            return super.deleteSurroundingText(before, after);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only ACTION_DOWN is acted on, so one key press sends one code instead of two.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                Logger.e(TAG, "keyCode=" + event.getKeyCode());

                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DEL:
                        // 删除键的值
                        sendKeyCode(1);
                        break;
                    case KeyEvent.KEYCODE_ENTER:
                        // 换行符的值
                        sendKeyCode(2);
                }
            }
            return super.sendKeyEvent(event);
        }

    }

    private void sendKeyCode(int code) {
        Logger.e(TAG, "send keycode=" + code);
        if (null != player) {
            player.sendCmd(258, code);
        } else {
            Logger.e(TAG, "mPlayer is null");
        }
    }

    /**
     * Returns true when the view is not on screen at all, or when its visible rect is narrower or
     * shorter than its measured size. For example, measured at 1080x1920 but visible at 1080x1000
     * gives true.
     */
    protected boolean isViewObscured(){
        Rect rect = new Rect();
        boolean ret = getGlobalVisibleRect(rect);
        if(ret) {
            Logger.e(TAG, "rect.width()=" + rect.width() + "," + rect.height());
            Logger.e(TAG, "rect.width()=" + getMeasuredWidth()+ "," + getMeasuredHeight());
            if ((rect.width() < getMeasuredWidth()) || rect.height() < getMeasuredHeight()) {
                return true;
            }
        }
        return !ret;
    }

    public void showSoftInput(boolean show) {
        Logger.e(TAG, "show="+show);
        if(null == inputMethodManager){
            inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if(show) {
            // showSoftInput opens the keyboard for this view and leaves it open if already shown.
            requestFocus();
            inputMethodManager.showSoftInput(this, 0);
        }else{
            inputMethodManager.
                    hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType |= EditorInfo.TYPE_CLASS_TEXT;
        outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        outAttrs.actionLabel = null;
        outAttrs.hintText = "Insert text";
        outAttrs.initialCapsMode = 0;
        outAttrs.initialSelStart = -1;
        outAttrs.initialSelEnd = -1;
        outAttrs.label = "hello";

        return new KeyboardInputConnection(this, true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        inputMethodManager = null;
        player = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Logger.e(TAG, "w----" + w + "\nh-----" + h + "\noldW-----"
                + oldw + "\noldh----" + oldh);
        // 旧尺寸为0表示首次布局，跳过
        if (oldw != 0 && oldh != 0 ) {
            // A height below a nonzero earlier height is taken as the keyboard appearing; the
            // result is only logged.
            boolean mShowKeyboard = h < oldh;
            Logger.e(TAG, "mShowKeyboard-----      " + mShowKeyboard);
        }

    }
}
