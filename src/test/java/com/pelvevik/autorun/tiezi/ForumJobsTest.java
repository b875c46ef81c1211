package com.pelvevik.autorun.tiezi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import app.message.NoticeManager;
import com.pelvevik.autorun.MainActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.DeviceKit;
import com.pelvevik.autorun.ImageDetailActivity;
import com.pelvevik.autorun.WebViewActivity;
import com.pelvevik.autorun.host.Accounts;
import com.pelvevik.autorun.host.AppTestRunner;
import com.pelvevik.autorun.host.Phone;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.tiezi.config.ConstValue2;
import com.pelvevik.autorun.tiezi.view.CommentEditWindow;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.util.PrefUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The forum: feed, post detail with comments, publishing, my posts, search, report. */
@RunWith(AppTestRunner.class)
public class ForumJobsTest {
    /** The app started with the saved user (the day's notice already seen), on the forum tab. */
    public static Phone forum() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PrefUtils.putBoolean(ctx, "agree_user_agreenment", true);
        MainActivity.shouldShowNoticeToday(ctx);
        Phone phone = new Phone();
        phone.launch();
        for (int i = 0; i < 50 && !(phone.top() instanceof MainActivity); i++) {
            phone.settle(100);
        }
        phone.tap("menuSheQu");
        phone.settle(1500);
        return phone;
    }

    static boolean shown(Phone phone, String word) {
        try {
            return phone.find(word) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static String text(Phone phone, String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    /** Types into the comment window and sends it (a minute after the last comment). */
    static void comment(Phone phone, String text) throws Exception {
        ConstValue2.lastCommentTime = 0;
        View root = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) root.findViewById(R.id.detail_comment_edit)).append(text);
        root.findViewById(R.id.detail_comment_send).performClick();
        phone.settle(1500);
    }

    /** A post of the logged-in user with one picture in label 1, sent as SendTieZiActivity sends it; returns its mid. */
    static String share(String title) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Map<String, String> q = new HashMap<>();
        q.put("token", ApiConfig.getCurrentTermToken());
        q.put("spid", ApiConfig.getChannelId(ctx));
        q.put("plat", ApiConfig.PLATFORM_TAG);
        q.put("_ts", String.valueOf(System.currentTimeMillis()));
        String body = new JSONObject().put("tag", new JSONArray().put("1")).put("title", title).put("des", "正文内容")
                .put("imgs", new JSONArray().put("aW1hZ2U=")).put("down_url", new JSONArray()).toString();
        String res = NetUtil.httpPost(ConstValue2.shareUrl + NetUtil.buildQuery(q, null) + "&_sign=" + NetUtil.signParams(q, ConstValue2.signKey, "#"), body);
        return new JSONObject(NetUtil.decodeResponse(res)).getJSONObject("ret").getString("mid");
    }

    /** The app's process ends with the test: its notice polling stops as when the service stops. */
    @After
    public void processEnds() {
        NoticeManager.getInstance().destroy();
    }

    @Test
    public void feedFiltersByLabelAndCountsViews() throws Exception {
        Accounts.loggedIn();
        String title = "新帖 " + System.nanoTime();
        share(title);
        Phone phone = forum();
        assertEquals("0", text(phone, "readNum"));
        phone.tap(title);
        phone.settle(1000);
        phone.back();
        phone.tap("攻略");
        phone.settle(1500);
        phone.find("云手机直播回放");
        assertFalse(shown(phone, title));
        phone.tap("综合");
        phone.settle(1500);
        assertEquals("1", text(phone, "readNum"));
    }

    @Test
    public void postDetailShowsThePostAndTakesCommentsVotesAndReplies() throws Exception {
        Accounts.loggedIn();
        String title = "讨论帖 " + System.nanoTime();
        share(title);
        Phone phone = forum();
        phone.tap(title);
        phone.settle(1500);
        assertEquals(TieZiDetailActivity.class, phone.top().getClass());
        assertEquals("正文内容", text(phone, "desView"));

        String mine = "好用 " + System.nanoTime();
        phone.tap("writeComment");
        comment(phone, mine);
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        phone.tap("zan");
        phone.settle(1000);
        assertEquals("赞 1", text(phone, "zan"));

        String reply = "同意 " + System.nanoTime();
        phone.tap(mine);
        comment(phone, reply);
        assertEquals("1", text(phone, "replyNumView"));
        phone.tap("reply");
        phone.find("回复 tester：" + reply);
        phone.tap("loadMore");
        phone.settle(1000);
        assertEquals("没有更多回复了", text(phone, "loadMore"));
    }

    @Test
    public void publishPostWithAPictureAndScore() throws Exception {
        Accounts.loggedIn();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "shot.jpg"))) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ConstValue2.lastPostTime = 0;
        Phone phone = forum();
        phone.tap("fragment_headImgButton1");
        phone.settle(500);
        String title = "我的攻略 " + System.nanoTime();
        phone.type("post_txt_title", title);
        phone.type("post_txt_content", "挂机十小时的心得");
        phone.tap("综合");
        phone.tap("1积分");
        phone.tap("head_button");
        assertEquals("请选择图片", ShadowToast.getTextOfLatestToast());
        phone.tap("post_image");
        phone.tap(new File(dir, "shot.jpg").getPath());
        phone.tap("OK");
        phone.tap("head_button");
        phone.settle(2000);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class, phone.top().getClass());
        phone.tap(title);
        phone.settle(1500);
        assertEquals(TieZiDetailActivity.class, phone.top().getClass());
        GridView grid = (GridView) phone.find("imageGrid");
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        phone.settle(1500);
        assertEquals(ImageDetailActivity.class, phone.top().getClass());
        assertEquals(64, ((BitmapDrawable) ((ImageView) phone.find("zoomImageView")).getDrawable()).getBitmap().getWidth()); // the posted picture
    }

    @Test
    public void myPostsAndRepliesToMe() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String phoneA = Accounts.newPhone();
        Accounts.register(phoneA, "pass1234");
        String title = "求组队 " + System.nanoTime();
        String mid = share(title);
        Accounts.loggedIn();
        CommentEditWindow.postComment(mid, 0, "我来了", null, null, ctx);
        UserInfo.saveCredentials(ctx, phoneA, "pass1234");
        ApiConfig.resetSession(ctx, true);

        Phone phone = forum();
        phone.tap("fragment_headImgButton2");
        phone.settle(1500);
        phone.find(title);
        String later = "求组队 " + System.nanoTime();
        share(later);
        DeviceKit.drag(phone, phone.find("listView"), 50, 900); // pulling the list down reloads it
        phone.settle(1500);
        phone.find(later);
        phone.tap("回复我的");
        phone.settle(1500);
        phone.tap("回复了我的帖子：" + title);
        phone.settle(1500);
        assertEquals(TieZiDetailActivity.class, phone.top().getClass());
        phone.find("我来了");
    }

    @Test
    public void searchShowsHotWordsResultsAndHistory() throws Exception {
        Accounts.loggedIn();
        Phone phone = forum();
        phone.tap("搜索帖子");
        phone.settle(1500);
        phone.find("挂机");
        assertFalse(shown(phone, "mylatestsearch"));
        phone.type("searchText", "攻略");
        phone.tap("searchButton");
        phone.settle(1500);
        phone.tap("新手攻略视频");
        phone.settle(1500);
        assertEquals(TieZiDetailActivity.class, phone.top().getClass());
        phone.back();
        phone.back();
        phone.settle(500);
        assertEquals(RadarSearchActivity.class, phone.top().getClass());
        phone.find("mylatestsearch");
        phone.find("攻略");
    }

    /** Three searches: the recent-search row shows all three on one row. */
    @Test
    public void recentSearchRowShowsEveryEntry() throws Exception {
        Accounts.loggedIn();
        Phone phone = forum();
        phone.tap("搜索帖子");
        for (String word : new String[]{"攻略", "签到", "直播"}) {
            phone.type("searchText", word);
            phone.tap("searchButton");
            phone.settle(1500);
            phone.back();
            phone.settle(500);
        }
        ViewGroup row = (ViewGroup) ((ViewGroup) phone.find("latest_view")).getChildAt(0);
        assertEquals(3, row.getChildCount());
        phone.find("直播");
        phone.find("签到");
        phone.find("攻略");
    }

    @Test
    public void searchOpensTheDisclaimer() throws Exception {
        Accounts.loggedIn();
        Phone phone = forum();
        phone.tap("搜索帖子");
        phone.tap("免责声明");
        assertEquals(WebViewActivity.class, phone.top().getClass());
        assertEquals("免责声明", text(phone, "head_title"));
    }

    @Test
    public void reportAPost() throws Exception {
        Accounts.loggedIn();
        String title = "广告帖 " + System.nanoTime();
        share(title);
        Phone phone = forum();
        phone.tap(title);
        phone.settle(1500);
        phone.tap("head_button");
        phone.tap("complaint_over");
        assertEquals("请选择举报原因", ShadowToast.getTextOfLatestToast());
        phone.tap("其它");
        phone.tap("complaint_over");
        phone.settle(1000);
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
        assertEquals(TieZiDetailActivity.class, phone.top().getClass());
    }

    @Test
    public void savePictureOfAPost() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Accounts.loggedIn();
        String title = "晒图 " + System.nanoTime();
        share(title);
        Phone phone = forum();
        phone.tap(title);
        phone.settle(1500);
        AdapterView<?> grid = (AdapterView<?>) phone.find("imageGrid");
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.savepic).performClick();
        phone.settle(1000);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("图片已保存到"));
        File[] saved = new File(toast.substring(6, toast.length() - 2)).listFiles();
        assertEquals("image", new String(java.nio.file.Files.readAllBytes(saved[0].toPath()), "UTF-8"));
    }
}
