/*
 * Shows a single notice's title and content as a dialog-style screen. startFromActivity and
 * startFromContext pack the notice and two flags into intent extras, and onCreate unpacks them in
 * readIntent before bindViews puts them into the views. The button is the only way out, since back
 * presses are ignored: it marks the message as seen in MessageCache under the public or private
 * set, chosen by msgType. If needJump is set, it also opens MessageActivity on the matching tab.
 * It then finishes.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.message.MessageCache;
import app.message.NoticeMessage;
import com.pelvevik.autorun.util.Logger;
import com.umeng.analytics.MobclickAgent;

public class MessageDialogActivity extends Activity {

    private static final String TAG = MessageDialogActivity.class.getSimpleName();

    /**
     * Keys shared by both start methods and readIntent.
     */
    private static final String EXTRA_MSG_ID = "msg_id";
    private static final String EXTRA_MSG_TITLE = "msg_title";
    private static final String EXTRA_MSG_CONTENT = "msg_content";
    private static final String EXTRA_MSG_TYPE = "msg_type";
    private static final String EXTRA_NEED_JUMP = "need_jump";

    private TextView titleView;
    private TextView messageView;
    private View button;

    // 启动时得到的数据
    private int msgId;
    private String msgTitle;
    private String msgContent;
    private boolean msgType;
    private boolean needJump;

    private void readIntent() {
        try {
            Intent intent = getIntent();
            // Missing extras fall back to id -1, public type (true) and no jump.
            msgId = intent.getIntExtra(EXTRA_MSG_ID, -1);
            msgTitle = intent.getStringExtra(EXTRA_MSG_TITLE);
            msgContent = intent.getStringExtra(EXTRA_MSG_CONTENT);
            msgType = intent.getBooleanExtra(EXTRA_MSG_TYPE, true);
            needJump = intent.getBooleanExtra(EXTRA_NEED_JUMP, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindViews() {
        try {
            titleView = (TextView) findViewById(R.id.titleView);
            messageView = (TextView) findViewById(R.id.messageView);
            button = findViewById(R.id.button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // msgType true means public; the id is stored in the cache as its decimal
                    // string, so id 42 is recorded as "42".
                    if (msgType) {
                        MessageCache.addPublicSaw(getApplicationContext(), String.valueOf(msgId));
                        MessageCache.containsPublicNoSaw(getApplicationContext(), String.valueOf(msgId));
                    } else {
                        MessageCache.addPrivateSaw(getApplicationContext(), String.valueOf(msgId));
                        MessageCache.containsPrivateNoSaw(getApplicationContext(), String.valueOf(msgId));
                    }
                    if (needJump) {
                        // msgType is passed as MessageActivity's showPublic flag, so the list
                        // opens on this message's tab.
                        MessageActivity.launch(MessageDialogActivity.this, msgType);
                    }
                    finish();
                }
            });
            titleView.setText(msgTitle);
            messageView.setText(msgContent);
            // Makes the content selectable so the user can copy it.
            messageView.setTextIsSelectable(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The empty override swallows back presses, leaving the button as the only way to close the
     * screen.
     */
    @Override
    public void onBackPressed() {
        // 拦截"返回"键，不退出
    }

    /**
     * 通过Activity启动该界面
     *
     * @param activity  当前Activity
     * @param notice    消息数据
     * @param msgType   消息类型
     * @param needJump  是否需要跳转
     */
    public static void startFromActivity(Activity activity, NoticeMessage notice, boolean msgType, boolean needJump) {
        try {
            Intent intent = new Intent(activity, MessageDialogActivity.class);
            // A null notice throws here; the exception is caught and printed, and nothing is
            // launched.
            intent.putExtra(EXTRA_MSG_ID, notice.id);
            intent.putExtra(EXTRA_MSG_TITLE, notice.title);
            intent.putExtra(EXTRA_MSG_CONTENT, notice.content);
            intent.putExtra(EXTRA_MSG_TYPE, msgType);
            intent.putExtra(EXTRA_NEED_JUMP, needJump);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过Context启动该界面
     *
     * @param context 当前Context
     * @param notice  消息数据
     * @param msgType 消息类型
     * @param needJump    是否需要跳转
     */
    public static void startFromContext(Context context, NoticeMessage notice, boolean msgType, boolean needJump) {
        try {
            Intent intent = new Intent(context, MessageDialogActivity.class);
            // Required because a Context that is not an Activity cannot start an activity without
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXTRA_MSG_ID, notice.id);
            intent.putExtra(EXTRA_MSG_TITLE, notice.title);
            intent.putExtra(EXTRA_MSG_CONTENT, notice.content);
            intent.putExtra(EXTRA_MSG_TYPE, msgType);
            intent.putExtra(EXTRA_NEED_JUMP, needJump);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Portrait is requested on every API level except Android 8.0 (O), and before
        // super.onCreate runs.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        Logger.e(TAG, "onCreate");
        setContentView(R.layout.activity_message_dialog);
        // readIntent must come first because bindViews writes msgTitle and msgContent into the
        // views and its listener reads msgType, msgId and needJump.
        readIntent();
        bindViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
