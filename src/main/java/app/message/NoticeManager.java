/*
 * Polls a server on a background thread for new system and personal notices and shows the newest
 * one through MessageDialogActivity. start(ctx) stores the context and launches the thread unless
 * one is already active. Each pass sends a signed GET carrying the token, terminal id, cached
 * newest message ids and channel id, and records unseen ids in MessageCache. While
 * publicMessageAllowed is set, it then saves and shows the first system message or, when there is
 * none, the first personal one. destroy() clears the context and flags, interrupts the thread and
 * drops the singleton, so getInstance() builds a fresh one.
 */
package app.message;

import android.content.Context;
import android.text.TextUtils;

import com.pelvevik.autorun.MainActivity;
import com.pelvevik.autorun.MessageDialogActivity;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeManager {
    private static final String TAG = "d.g.b.a";
    /**
     * Created when the class loads; destroy() sets it to null and getInstance() rebuilds it
     * lazily, and volatile is what makes that double-checked locking valid.
     */
    private volatile static NoticeManager instance = new NoticeManager();
    private volatile Context context;
    private volatile Thread noticeThread = null;
    /**
     * True while no poll thread is active; the loop also ends when this turns true, which is how
     * destroy() stops a thread between passes.
     */
    private volatile boolean threadFinished = true;
    /**
     * 10 000 ms between polls after a reply that carried messages; the idle interval is 60 times
     * this, 600 000 ms.
     */
    public static final int DEFAULT_POLL_INTERVAL = 10 * 1000;
    private volatile boolean taskRunning;                           //运行开关
    /**
     * Static, yet every new instance clears it through resetState(), so after destroy() and
     * getInstance() it stays false until set again.
     */
    private static boolean publicMessageAllowed;

    private NoticeManager() {
        super();
        resetState();
    }

    public static NoticeManager getInstance() {
        if (instance == null) {
            synchronized (NoticeManager.class) {
                if (instance == null) {
                    instance = new NoticeManager();
                }
            }
        }
        return instance;
    }

    private void resetState() {
        taskRunning = false;
        noticeThread = null;
        threadFinished = true;

        publicMessageAllowed = false;
    }

    public static void setPublicMessageAllowed(boolean allowed) {
        publicMessageAllowed = allowed;
    }

    /**
     * Turns the unread count into the dialog's more-notices flag: 3 pending personal messages give
     * true, 1 gives false; exceptions are printed and dropped.
     */
    private void showMessage(NoticeMessage msg, boolean fromAdmin, int unreadMsgCount) {
        try {
            if (unreadMsgCount > 1) {
                showDialog(msg, fromAdmin, true);
                return;
            } else {
                showDialog(msg, fromAdmin, false);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Launches the dialog only when MainActivity.shouldShowNoticeToday(context) agrees; otherwise
     * the message is only logged, although the poll loop has already recorded its id in
     * MessageCache.
     */
    private void showDialog(NoticeMessage msg, boolean fromAdmin, boolean hasMoreNotice) {
        try {
            Logger.log(TAG, "showPublicMessage");
            boolean isTodayShowPublicMessage =
                    MainActivity.shouldShowNoticeToday(context);
            if (isTodayShowPublicMessage) {
                MessageDialogActivity.startFromContext(context, msg, fromAdmin, hasMoreNotice);
            } else {
                Logger.log(TAG, "今天不显示公告消息");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startNoticeThread() {
        // A live thread blocks a second launch; a finished or cleared one lets a new thread
        // replace it.
        if (noticeThread != null && !threadFinished) {
            Logger.log(TAG, "startGetNoticeTaskThread running already");
            return;
        } else {
            Logger.log(TAG, "startGetNoticeTaskThread");
        }
        // Set before the thread runs so isTaskRunning() is already true when start() returns and a
        // repeated start() is refused.
        threadFinished = false;
        noticeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                threadFinished = false;
                // Declared outside the loop, so a failed, empty or non-200 reply keeps the
                // previous pass's interval, which starts at 10 s.
                int sleepTime = DEFAULT_POLL_INTERVAL;
                while (taskRunning && !threadFinished) {
                    try {
                        Map<String, String> keyValues = new HashMap<String, String>();
                        keyValues.put("_ts", System.currentTimeMillis() + "");
                        keyValues.put("token", ApiConfig.getCurrentTermToken());
                        keyValues.put("uid", ApiConfig.getCurrentTermId());
                        // 系统消息id
                        int sysid = MessageCache.getPublicNewestId(context);
                        // 个人消息id
                        int personid = MessageCache.getPrivateNewestId(context, ApiConfig.getCurrentTermId());
                        keyValues.put("sys_msgid", String.valueOf(sysid));
                        keyValues.put("person_msgid", String.valueOf(personid));
                        keyValues.put("spid", ApiConfig.getChannelId(context));
                        String baseUrl = ApiConfig.buildApiUrl(ApiConfig.PATH_GET_NEW_MSG);
                        // _sign is computed over keyValues and appended after the query, so it
                        // never signs itself. The response is decoded before parsing.
                        String url = baseUrl
                                + NetUtil.buildQuery(keyValues, null) + "&_sign=" + NetUtil.signParams(keyValues, ApiConfig.ENCRYPT_KEY, "#");
                        // Only the base URL is logged, which keeps the token and signature out of
                        // the log.
                        Logger.log(TAG, "get new public msg url=" + baseUrl);
                        String getMsg = NetUtil.decodeResponse(NetUtil.httpGet(url));
                        Logger.log(TAG, "get new public msg data=" + getMsg);
                        if (!TextUtils.isEmpty(getMsg)) {
                            JSONObject data = new JSONObject(getMsg);
                            // A missing code field throws here; the catch below prints it, and the
                            // loop still sleeps and retries.
                            String code = data.getString("code");

                            if ("200".equals(code)) {
                                JSONObject ret = JsonUtils.getJSONObject("ret", data);
                                JSONArray sysMsgArr = JsonUtils.getJSONArray("system", ret);
                                JSONArray personMsgArr = JsonUtils.getJSONArray("person", ret);
                                // System messages win: when the system array has entries only its
                                // first is handled, and personal messages wait for a later pass.
                                if (sysMsgArr != null && sysMsgArr.length() > 0) {
                                    JSONObject msgObj = (JSONObject) sysMsgArr.opt(0);
                                    NoticeMessage msg = new NoticeMessage();
                                    msg.id = JsonUtils.getInt("id", msgObj);
                                    msg.title = JsonUtils.getString("title", msgObj);
                                    msg.content = JsonUtils.getString("content", msgObj);
                                    msg.time = JsonUtils.getLong("stime", msgObj, -1);
                                    // An id not yet in the seen set is added to the unseen set
                                    // whether or not it is shown afterwards.
                                    msg.read = MessageCache.containsPublicSaw(context, String.valueOf(msg.id));

                                    if (!msg.read) {
                                        MessageCache.addPublicNoSaw(context, String.valueOf(msg.id));
                                    }

                                    Logger.log(TAG, "new public msgId=" + msg.id);

                                    // context is null after destroy(), and display also needs the
                                    // static flag; if either check fails nothing is saved or
                                    // shown.
                                    if (context != null && isPublicMessageAllowed()) {
                                        MessageCache.saveNewestPublicMessage(context, msg);
                                        // hasMoreNotice is true when further system messages or
                                        // any personal messages are pending; one system and two
                                        // personal entries give true.
                                        showDialog(msg, true, (sysMsgArr.length() > 1 || (personMsgArr != null && personMsgArr.length() > 0)));
                                    }
                                } else if (personMsgArr != null && personMsgArr.length() > 0) {
                                    JSONObject msgObj = (JSONObject) personMsgArr.opt(0);
                                    NoticeMessage msg = new NoticeMessage();
                                    msg.id = JsonUtils.getInt("id", msgObj);
                                    msg.title = JsonUtils.getString("title", msgObj);
                                    msg.content = JsonUtils.getString("content", msgObj);
                                    msg.time = JsonUtils.getLong("stime", msgObj, -1);
                                    msg.read = MessageCache.containsPrivateSaw(context, String.valueOf(msg.id));

                                    if (!msg.read) {
                                        MessageCache.addPrivateNoSaw(context, String.valueOf(msg.id));
                                    }

                                    Logger.log(TAG, "new private msgId=" + msg.id);

                                    if (context != null && isPublicMessageAllowed()) {
                                        MessageCache.saveNewestPrivateMessage(context, msg);
                                        // The personal path uses the same public-message gate as
                                        // the system path and hands the whole personal count to
                                        // showMessage().
                                        showMessage(msg, false, personMsgArr.length());
                                    }
                                }

                                // The long interval needs both arrays present and empty: system []
                                // with person [] gives 600 000 ms, but system [] with person
                                // missing stays at 10 000 ms.
                                if ((sysMsgArr != null && sysMsgArr.length() <= 0) &&
                                        (personMsgArr != null && personMsgArr.length() <= 0)) {
                                    sleepTime = 60 * DEFAULT_POLL_INTERVAL;
                                } else {
                                    sleepTime = DEFAULT_POLL_INTERVAL;
                                }

                                Logger.log(TAG, "get public msg sleepTime=" + sleepTime);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // An interrupt from destroy() cuts this sleep short; the ignored exception
                        // leads back to the loop test, which then fails.
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                    }
                }

                noticeThread = null;
                threadFinished = true;
                Logger.log(TAG, "get notice Task Thread end");
            }
        });
        noticeThread.start();
    }

    public boolean isPublicMessageAllowed() {
        Logger.log(TAG, "canShowPublicMessage=" + publicMessageAllowed);
        return publicMessageAllowed;
    }

    public void destroy() {
        try {
            // The context is cleared first so a pass still in flight fails its context check and
            // shows nothing.
            context = null;
            taskRunning = false;
            if (noticeThread != null && !noticeThread.isInterrupted()) {
                // Wakes the thread from its sleep so it exits without waiting up to 10 minutes.
                noticeThread.interrupt();
            }
            noticeThread = null;
            threadFinished = true;

            publicMessageAllowed = false;
            instance = null;
            Logger.log(TAG, "AskNoticeManager destroy");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only from the moment the thread is started until it ends.
     */
    public boolean isTaskRunning() {
        // destroy() sets both flags, so this turns false at once even while the old thread is
        // still finishing its current pass.
        return taskRunning && !threadFinished;
    }

    public void start(Context ctx) {
        // Replaced on every call, even when the thread is already running, so later passes use the
        // newest context.
        context = ctx;
        if (!isTaskRunning()) {
            taskRunning = true;
            startNoticeThread();
        } else {
            Logger.log(TAG, "task is running already");
        }
    }

}
