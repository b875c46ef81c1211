package com.pelvevik.autorun.fuzhu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import com.download.manager.DownloadManagerPro;
import com.pelvevik.autorun.MainActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.fragment.ScriptFileFragment;
import com.pelvevik.autorun.fuzhu.model.FuZhuApp;
import com.pelvevik.autorun.fuzhu.model.SearchHistory;
import com.pelvevik.autorun.host.Accounts;
import com.pelvevik.autorun.host.AppTestRunner;
import com.pelvevik.autorun.host.Phone;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.tiezi.TieZiDetailActivity;
import com.pelvevik.autorun.util.PrefUtils;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** FuZhu (game-helper script) jobs: home tab, rankings, types, search, detail, sharing and uploads. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp") // a tall screen: every list row is laid out
public class FuZhuJobsTest {

    /** A new logged-in user on the main screen, as after the app's start. */
    public static Phone mainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Accounts.loggedIn();
        PrefUtils.putBoolean(app, "agree_user_agreenment", true);
        MainActivity.shouldShowNoticeToday(app); // today's notice counts as seen
        // A new process: the last test's download manager goes with its closed database.
        ApiConfig.downloadManager.exit();
        ApiConfig.downloadManager = new DownloadManagerPro(app, ApiConfig.externalDownloadDir);
        Phone phone = new Phone();
        phone.launch();
        for (int i = 0; i < 60 && !(phone.top() instanceof MainActivity); i++) {
            phone.settle(100);
        }
        return phone;
    }

    /** Lets the app run (network answers arrive, downloads finish) until cond holds, 8 s at most. */
    public static void until(Phone p, Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 80 && !cond.call(); i++) {
            p.settle(100);
        }
    }

    /** The visible view with this id name or text, once it shows. */
    public static View await(Phone p, String word) throws Exception {
        until(p, () -> {
            try {
                return p.find(word) != null;
            } catch (IllegalArgumentException e) {
                return false;
            }
        });
        return p.find(word);
    }

    public static void awaitTap(Phone p, String word) throws Exception {
        await(p, word);
        p.tap(word);
    }

    /** The view with this id in the row (or slot) that shows text. */
    public static View in(Phone p, String text, int id) {
        View v = p.find(text);
        while (v.findViewById(id) == null) {
            v = (View) v.getParent();
        }
        return v.findViewById(id);
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static int number(View v) {
        return Integer.parseInt(text(v).replaceAll("\\D", ""));
    }

    @Test
    public void homeTabRanksScriptsDownloadsOneAndOpensTheRankings() throws Exception {
        Phone p = mainScreen();
        p.tap("menuFuZhu");
        await(p, "钓鱼自动收竿");
        LinearLayout hot = (LinearLayout) p.find("hotContainer");
        assertEquals("自动签到", text(hot.getChildAt(1).findViewById(R.id.textView))); // the winner sits in the middle
        int downloads = number(in(p, "钓鱼自动收竿", R.id.playNum));

        in(p, "自动钓鱼", R.id.download_lay).performClick();
        until(p, () -> text(in(p, "自动钓鱼", R.id.downloadState)).equals(str(R.string.button_install)));
        assertEquals(str(R.string.button_install), text(in(p, "自动钓鱼", R.id.downloadState)));
        assertTrue(ApiConfig.downloadManager.getDownLoadTaskInfoByPack(FuZhuApp.getPackPrefix() + "F3").fileIsExists());

        p.tap("top_look_more");
        assertEquals(HotAndNewFuZhuActivity.class, p.top().getClass());
        await(p, "钓鱼自动收竿"); // the rankings load first
        until(p, () -> number(in(p, "钓鱼自动收竿", R.id.playNum)) > downloads);
        assertEquals(downloads + 1, number(in(p, "钓鱼自动收竿", R.id.playNum))); // the download was reported
        p.tap("menu2");
        await(p, "挂机助手");
        ListView list = (ListView) p.find("listView"); // newest first
        assertTrue(list.getPositionForView(p.find("挂机助手")) < list.getPositionForView(p.find("自动钓鱼")));
        assertTrue(list.getPositionForView(p.find("自动钓鱼")) < list.getPositionForView(p.find("自动签到")));
    }

    @Test
    public void bannerOpensTheScriptItLinksTo() throws Exception {
        Phone p = mainScreen();
        p.tap("menuFuZhu");
        awaitTap(p, "viewpager_item_image");
        assertEquals(FuZhuDetailActivity.class, p.top().getClass());
        await(p, "自动领取挂机收益");
    }

    @Test
    public void typeListLeadsToSearchByHotWordHistoryAndKeyword() throws Exception {
        Phone p = mainScreen();
        p.tap("menuFuZhu");
        awaitTap(p, "更多脚本");
        assertEquals(FuZhuTypeActivity.class, p.top().getClass());
        assertEquals("更多脚本", text(p.find("head_title")));
        await(p, "自动签到");
        p.find("挂机助手");

        p.tap("head_right_image");
        p.tap("head_button");
        assertEquals(str(R.string.search_input_is_empty), ShadowToast.getTextOfLatestToast());
        awaitTap(p, "签到"); // a hot word
        assertEquals(FuZhuSearchResultActivity.class, p.top().getClass());
        assertEquals("每日自动签到", text(in(p, "自动签到", R.id.game_intro)));
        p.back();
        assertEquals("签到", text(((LinearLayout) p.find("latestSearchContainer")).getChildAt(0).findViewById(R.id.textView)));
        p.type("editText", "钓鱼");
        p.tap("head_button");
        await(p, "自动钓鱼");
    }

    @Test
    public void clearingTheSearchHistoryHidesItsChips() throws Exception {
        Phone p = mainScreen();
        p.tap("menuFuZhu");
        p.tap("goSearch");
        awaitTap(p, "签到"); // a hot word, kept in the history
        p.back();
        p.tap("clearLatestSearch");
        p.tap(str(R.string.dlg_confirm));
        assertFalse(p.top().findViewById(R.id.latestSearchContainer).isShown());
    }

    @Test
    public void searchingAgainFromAnOlderChipLeavesOneChipSelected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone p = mainScreen();
        SearchHistoryStore.saveItem(app, new SearchHistory("钓鱼", 1));
        SearchHistoryStore.saveItem(app, new SearchHistory("签到", 2)); // the newer one comes first
        p.tap("menuFuZhu");
        p.tap("goSearch");
        await(p, "latestSearchContainer");
        ((ViewGroup) ((ViewGroup) p.find("latestSearchContainer")).getChildAt(0)).getChildAt(1).performClick();
        p.settle(0);
        await(p, "自动钓鱼");
        p.back(); // "钓鱼" is now the newest
        until(p, () -> "钓鱼".equals(text(((ViewGroup) p.find("latestSearchContainer")).findViewById(R.id.textView))));
        ViewGroup chips = (ViewGroup) ((ViewGroup) p.find("latestSearchContainer")).getChildAt(0);
        assertEquals("钓鱼", text(chips.getChildAt(0).findViewById(R.id.textView)));
        assertTrue(chips.getChildAt(0).isSelected());
        assertFalse(chips.getChildAt(1).isSelected());
    }

    @Test
    public void detailRatesCommentsDownloadsAndLinksToTheForum() throws Exception {
        Phone p = mainScreen();
        p.tap("menuFuZhu");
        awaitTap(p, "每日自动签到");
        assertEquals(FuZhuDetailActivity.class, p.top().getClass());
        await(p, "作者：官方");

        p.tap("daFen");
        p.tap("dlg_confirm");
        assertEquals(str(R.string.please_score), ShadowToast.getTextOfLatestToast());
        ((RatingBar) p.find("ratingBar")).setRating(4);
        p.type("editText", "签到很稳定");
        p.tap("dlg_confirm");
        until(p, () -> str(R.string.give_comment_succ).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(str(R.string.give_comment_succ), ShadowToast.getTextOfLatestToast());
        assertEquals("8.0", text(p.find("score"))); // four stars are 8 of 10, the only rating

        p.tap("downloadLay");
        until(p, () -> text(p.find("downloadState")).equals(str(R.string.button_install)));
        assertEquals(str(R.string.button_install), text(p.find("downloadState")));
        p.tap("自动签到讨论");
        assertEquals(TieZiDetailActivity.class, p.top().getClass());
    }

    /** An app installed on the phone, whose package file the upload sends. */
    static void installApp(String pkg, String label) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getFilesDir(), pkg + ".apk");
        Files.write(apk.toPath(), ("package " + pkg).getBytes());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.3";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** From the FuZhu tab through my shares to the upload-select screen, with the details filled in. */
    static Phone uploadSelect(String name) throws Exception {
        Phone p = mainScreen();
        p.tap("menuFuZhu");
        p.tap("fragment_head_button");
        assertEquals(MyShareFuZhuActivity.class, p.top().getClass());
        p.tap("head_button");
        p.tap("goSelect");
        assertEquals(str(R.string.please_input_fuzhu_title), ShadowToast.getTextOfLatestToast());
        p.type("nameEditText", name);
        p.type("briefEditText", "一键完成");
        p.type("desEditText", "打开即可自动运行");
        p.tap("agreeLay1");
        p.tap("goSelect");
        assertEquals(FuZhuUploadSelectActivity.class, p.top().getClass());
        return p;
    }

    @Test
    public void uploadedAppIsListedInMyShares() throws Exception {
        installApp("com.example.tool", "脚本工具");
        Phone p = uploadSelect("我的脚本");
        awaitTap(p, "脚本工具");
        p.tap("head_button");
        p.tap(str(R.string.dlg_confirm)); // not on Wi-Fi: upload anyway
        assertEquals(FuZhuUploadingActivity.class, p.top().getClass());
        await(p, "【我的脚本】 " + str(R.string.upload_succ));
        p.tap(str(R.string.dlg_confirm));
        assertEquals(MyShareFuZhuActivity.class, p.top().getClass()); // the chain closed
        await(p, "我的脚本");
        assertEquals("一键完成", text(in(p, "我的脚本", R.id.game_intro)));
        in(p, "我的脚本", R.id.downloadLay).performClick(); // edit the share: a new version
        p.settle(0);
        assertEquals("我的脚本", text(p.find("nameEditText")));
        assertEquals("当前版本：1.3", text(p.find("versionName")));
    }

    @Test
    public void uploadScreenKeepsItsFileWhenRecreated() throws Exception {
        installApp("com.example.tool", "脚本工具");
        Phone p = uploadSelect("我的脚本");
        awaitTap(p, "脚本工具");
        p.tap("head_button");
        p.tap(str(R.string.dlg_confirm));
        p.recreate(); // as on a rotation
        assertEquals(FuZhuUploadingActivity.class, p.top().getClass());
        assertEquals("脚本工具", text(p.top().findViewById(R.id.fileName)));
    }

    @Test
    public void scriptFilePickerSelectsAScriptForUpload() throws Exception {
        Files.write(new File(Environment.getExternalStorageDirectory(), "daily.lua").toPath(), "tap(1,1)".getBytes());
        Phone p = uploadSelect("签到宏");
        // Nothing in the app shows the picker: it goes where the upload screen's lists go.
        ((FragmentActivity) p.top()).getSupportFragmentManager().beginTransaction()
                .replace(R.id.contentLay, new ScriptFileFragment()).commit();
        awaitTap(p, "daily.lua");
        p.tap("head_button");
        p.tap(str(R.string.dlg_confirm));
        await(p, "【签到宏】 " + str(R.string.upload_succ));
    }
}
