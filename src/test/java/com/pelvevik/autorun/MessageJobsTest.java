package com.pelvevik.autorun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.message.NoticeManager;
import app.share.WeChatShare;
import com.pelvevik.autorun.host.Accounts;
import com.pelvevik.autorun.host.AppTestRunner;
import com.pelvevik.autorun.host.Phone;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.server.task.TaskSevice;
import com.pelvevik.autorun.util.PrefUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Messages: the message centre, the notice popup, notice polling, the background service; the WeChat share answer. */
@RunWith(AppTestRunner.class)
public class MessageJobsTest {

    /** The app as a new process starts it for a new logged-in user (whose welcome message waits). */
    static Phone launch(boolean noticeSeenToday) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Accounts.loggedIn();
        PrefUtils.putBoolean(ctx, "agree_user_agreenment", true);
        if (noticeSeenToday) {
            MainActivity.shouldShowNoticeToday(ctx);
        }
        NoticeManager.getInstance().destroy(); // the last test's process is gone
        Phone phone = new Phone();
        phone.launch();
        for (int i = 0; i < 50 && !(phone.top() instanceof MainActivity); i++) {
            phone.settle(100);
        }
        return phone;
    }

    static boolean shown(Phone phone, String id) {
        try {
            return phone.find(id) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The app's process ends with the test: its notice polling stops as when the service stops. */
    @After
    public void processEnds() {
        NoticeManager.getInstance().destroy();
    }

    @Test
    public void messageCentreListsNoticesAndOpensTheNewestUnreadOne() throws Exception {
        Phone phone = launch(true);
        phone.tap("newest_notice");
        phone.settle(1500);
        assertEquals(MessageDialogActivity.class, phone.top().getClass());
        assertEquals("服务上线", ((android.widget.TextView) phone.find("titleView")).getText().toString());
        phone.tap("确定");
        assertEquals(MessageActivity.class, phone.top().getClass());
        phone.find("云手机服务已上线，欢迎体验。");
        assertFalse(shown(phone, "message_no_see"));
        phone.tap("私信");
        phone.settle(1500);
        phone.find("欢迎使用云手机，tester");
        assertTrue(shown(phone, "message_no_see"));
    }

    @Test
    public void noticePollingPopsTheNewNoticeUpOnceADay() throws Exception {
        Phone phone = launch(false);
        for (int i = 0; i < 130 && !(phone.top() instanceof MessageDialogActivity); i++) {
            phone.settle(100);
        }
        phone.find("服务上线");
        phone.back();
        assertEquals(MessageDialogActivity.class, phone.top().getClass());
        phone.tap("确定");
        phone.settle(1500);
        assertEquals(MessageActivity.class, phone.top().getClass());
        assertFalse(shown(phone, "menu1_dot"));
        assertFalse(MainActivity.shouldShowNoticeToday(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void backgroundServiceRunsNoticePollingUntilItStops() throws Exception {
        Accounts.loggedIn();
        NoticeManager.getInstance().destroy();
        ServiceController<TaskSevice> service = Robolectric.buildService(TaskSevice.class).create().startCommand(0, 1);
        NoticeManager polling = NoticeManager.getInstance();
        Thread.sleep(200);
        assertTrue(polling.isTaskRunning());
        service.destroy();
        assertFalse(polling.isTaskRunning());
    }

    @Test
    public void weChatShareAnswerIsShownAndTheCallbackCloses() throws Exception {
        Phone phone = launch(true);
        new WeChatShare(phone.top()).shareWebpageWithRecycle("http://app.example/app_page/invite.php",
                WeChatShare.decodeResource(phone.top(), R.drawable.ic_launcher), 1, "邀请好友", "云手机", true);
        phone.settle(500);
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class, phone.top().getClass());
        assertFalse(ApiConfig.shareFailed);
    }
}
