package com.pelvevik.autorun.game;

import static com.pelvevik.autorun.fuzhu.FuZhuJobsTest.await;
import static com.pelvevik.autorun.fuzhu.FuZhuJobsTest.awaitTap;
import static com.pelvevik.autorun.fuzhu.FuZhuJobsTest.in;
import static com.pelvevik.autorun.fuzhu.FuZhuJobsTest.until;
import static com.pelvevik.autorun.fuzhu.FuZhuJobsTest.mainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.download.manager.DownLoadTask;
import com.example.standin.StandInServer;
import com.pelvevik.autorun.DeviceDetailActivity;
import com.pelvevik.autorun.ImageListDetailActivity;
import com.pelvevik.autorun.NewBuyPaymentActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.game.model.GameInfo;
import com.pelvevik.autorun.host.AppTestRunner;
import com.pelvevik.autorun.host.Phone;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.network.PreInstallDialog;
import com.pelvevik.app.PlayerActivity;
import com.pelvevik.autorunmarket.HuangFileManagerActivity;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Game jobs: the game tab, details and screenshots, platform pick, try-play, the download manager. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class GameJobsTest {

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void gameTabDownloadsForThePickedPlatformAndTheManagerDeletesIt() throws Exception {
        Phone p = mainScreen();
        p.tap("menuGame");
        await(p, "星际挂机");
        in(p, "星际挂机", R.id.downloadView).performClick();
        awaitTap(p, "挂机"); // the game's platforms
        String pack = GameInfo.addPackPrefix("101");
        until(p, () -> ApiConfig.downloadManager.getDownLoadTaskInfoByPack(pack).fileIsExists());
        DownLoadTask task = ApiConfig.downloadManager.getDownLoadTaskInfoByPack(pack);
        assertTrue(task.fileIsExists());

        p.tap("fragment_headImgButton");
        assertEquals(HuangFileManagerActivity.class, p.top().getClass());
        await(p, "星际挂机");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.button_install), text(in(p, "星际挂机", R.id.download)));
        p.tap("deleteView");
        await(p, "暂无数据");
        assertFalse(task.fileIsExists());
        p.tap("上传记录");
        assertEquals(2, ((ViewPager) p.find("viewPager")).getCurrentItem());
    }

    @Test
    public void gameDetailOpensItsScreenshotsInTheViewer() throws Exception {
        Phone p = mainScreen();
        p.tap("menuGame");
        awaitTap(p, "星际挂机");
        assertEquals(GameDetailActivity.class, p.top().getClass());
        await(p, "放置类挂机手游");
        ViewGroup shots = (ViewGroup) p.find("imageList");
        assertEquals(2, shots.getChildCount());
        shots.getChildAt(1).performClick();
        p.settle(0);
        assertEquals(ImageListDetailActivity.class, p.top().getClass());
        assertEquals("2/2", text(p.find("posView")));
        ((ViewPager) p.find("viewPager")).setCurrentItem(0);
        assertEquals("1/2", text(p.find("posView")));
    }

    @Test
    public void gameDetailDownloadLeavesNoLoadingOverThePage() throws Exception {
        Phone p = mainScreen();
        p.tap("menuGame");
        awaitTap(p, "星际挂机");
        await(p, "放置类挂机手游");
        p.tap("download_lay");
        awaitTap(p, "挂机");
        String pack = GameInfo.addPackPrefix("101");
        until(p, () -> ApiConfig.downloadManager.getDownLoadTaskInfoByPack(pack) != null);
        p.settle(500);
        assertFalse(p.top().findViewById(R.id.common_loadview).isShown());
    }

    @Test
    public void preInstallPicksAPlatformForADevicePurchase() throws Exception {
        Phone p = mainScreen();
        p.tap("menuGame");
        await(p, "方块消除");
        in(p, "方块消除", R.id.downloadView).performClick(); // "install on a cloud phone"
        await(p, "休闲");
        p.tap("dlg_confirm");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.please_choice_pre_install_game),
                ShadowToast.getTextOfLatestToast());
        p.tap("休闲");
        p.tap("dlg_confirm");
        assertEquals(NewBuyPaymentActivity.class, p.top().getClass());
        assertEquals("102", p.top().getIntent().getStringExtra("game_id"));

        p.back();
        p.tap("方块消除");
        await(p, "休闲消除小游戏");
        // The pre-install guide has no caller in the app: it is opened over the game's detail.
        new PreInstallDialog(p.top(), "方块消除").showPreInstall(p.top(), "1");
        Dialog guide = ShadowDialog.getLatestDialog();
        p.tap("choiceGamePlat");
        awaitTap(p, "休闲");
        assertEquals("休闲", text(guide.findViewById(R.id.choiceGamePlat)));
        guide.findViewById(R.id.dlg_confirm).performClick();
        p.settle(0);
        assertEquals(NewBuyPaymentActivity.class, p.top().getClass());
        assertEquals("102", p.top().getIntent().getStringExtra("game_id"));
    }

    @Test
    public void tryPlayTypeTabPagesInGamesOfEveryType() throws Exception {
        Phone p = mainScreen();
        p.tap("menuTryPlay");
        await(p, "方块消除");
        p.tap("menu2Text"); // pages the tab in with tid "0"
        RecyclerView list = (RecyclerView) p.find("listView");
        until(p, () -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void tryPlayTabsAndDetailStartATryDevice() throws Exception {
        Phone p = mainScreen();
        p.tap("menuTryPlay");
        await(p, "方块消除");
        p.tap("menu1Text");
        p.tap("星际挂机");
        assertEquals(TryPlayGameDetailActivity.class, p.top().getClass());
        await(p, "放置类挂机手游");
        DeviceDetailActivity.setHelpNeeded(RuntimeEnvironment.getApplication(), false); // the help before the player already seen
        p.tap("preInstall");
        until(p, () -> p.top() instanceof PlayerActivity);
        assertEquals(PlayerActivity.class, p.top().getClass());
    }

    @Test
    public void detailsOfAGameWithoutScreenshotsStillShow() throws Exception {
        // The stand-in's game 102 loses its screenshots (its seed lives outside the sandbox).
        Method item = StandInServer.class.getDeclaredMethod("seedItem", String.class, String.class, String.class);
        item.setAccessible(true);
        Object game = item.invoke(StandInServer.start(), "games", "id", "102");
        Object imgs = game.getClass().getMethod("remove", String.class).invoke(game, "imgs");
        try {
            Phone p = mainScreen();
            p.tap("menuGame");
            awaitTap(p, "方块消除");
            assertEquals(GameDetailActivity.class, p.top().getClass());
            await(p, "休闲消除小游戏");
            assertEquals(4, ((ViewGroup) p.find("imageList")).getChildCount()); // placeholders
            p.back();
            p.tap("menuTryPlay");
            await(p, "方块消除");
            p.tap("menu2Text");
            p.tap("方块消除");
            assertEquals(TryPlayGameDetailActivity.class, p.top().getClass());
            await(p, "休闲消除小游戏");
        } finally {
            game.getClass().getMethod("put", String.class, Object.class).invoke(game, "imgs", imgs);
        }
    }
}
