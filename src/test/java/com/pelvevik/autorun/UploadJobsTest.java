package com.pelvevik.autorun;

import static com.pelvevik.autorun.BackupJobsTest.detail;
import static com.pelvevik.autorun.BackupJobsTest.home;
import static com.pelvevik.autorun.BackupJobsTest.shown;
import static com.pelvevik.autorun.BackupJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import com.example.standin.StandInServer;
import com.pelvevik.autorun.host.Accounts;
import com.pelvevik.autorun.host.AppTestRunner;
import com.pelvevik.autorun.host.Phone;
import com.pelvevik.autorun.network.ApiClient;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Uploading an installed app to a cloud phone; the cloud file records (download, delete). */
@RunWith(AppTestRunner.class)
public class UploadJobsTest {

    @Test
    public void uploadInstalledAppToDevice() throws Exception {
        Accounts.loggedIn();
        String id = Accounts.redeemDevice("DEV-0001").getString("data");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        File apk = File.createTempFile("game", ".apk");
        Files.write(apk.toPath(), new byte[300000]);
        PackageInfo p = new PackageInfo();
        p.packageName = "com.example.game";
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = p.packageName;
        p.applicationInfo.publicSourceDir = apk.getPath();
        p.applicationInfo.nonLocalizedLabel = "小游戏";
        shadowOf(pm).installPackage(p);

        Phone phone = home();
        detail(phone);
        phone.tap("上传应用");
        phone.settle(800);
        phone.tap("uploadView");
        assertEquals("请选择要上传的文件", ShadowToast.getTextOfLatestToast());
        phone.tap("小游戏");
        phone.tap("uploadView");
        phone.tap("确定"); // not on Wi-Fi
        phone.settle(2000);
        assertTrue(phone.top() instanceof FileUploadingActivity);
        assertEquals("100%", text(phone, "progressText"));
        assertTrue(shown(phone, "uploadSucc"));
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        phone.settle(500);
        assertTrue(StandInServer.deviceFiles(id).contains("小游戏"));
    }

    /** The file tab asks the phone's file picker (an outside activity) for a file, which is then uploaded. */
    @Test
    public void uploadPickedFileToDevice() throws Exception {
        Accounts.loggedIn();
        String id = Accounts.redeemDevice("DEV-0001").getString("data");
        File notes = File.createTempFile("notes", ".txt");
        Files.write(notes.toPath(), "hello cloud".getBytes());

        Phone phone = home();
        detail(phone);
        phone.tap("上传应用");
        phone.settle(800);
        phone.tap("sub_menu2");
        phone.pick(notes.getPath());
        phone.tap("uploadView");
        phone.tap("确定"); // not on Wi-Fi
        phone.settle(2000);
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        assertTrue(StandInServer.deviceFiles(id).contains(notes.getName()));
    }

    @Test
    public void cloudFileRecordsDownloadAndDelete() throws Exception {
        Accounts.loggedIn();
        String id = Accounts.redeemDevice("DEV-0001").getString("data");
        // A file uploaded before, as FileUploadingActivity does it: the sign, then the PUT to its COS path.
        JSONObject sign = new JSONObject(ApiClient.manageSoftware(id, "{\"name\":\"notes.txt\"}", "upload_sign")).getJSONObject("data");
        HttpURLConnection put = (HttpURLConnection) new URL("http://" + sign.getString("bucket") + ".cos."
                + sign.getString("region") + ".example" + sign.getString("path")).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.setRequestProperty("x-cos-security-token", sign.getString("token"));
        put.getOutputStream().write("hello cloud".getBytes());
        assertEquals(200, put.getResponseCode());

        Phone phone = home();
        detail(phone);
        phone.tap("云文件");
        phone.settle(1000);
        assertEquals("notes.txt", text(phone, "gameName"));
        phone.tap("downloadLay");
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
        phone.settle(1500);
        assertEquals("查看", text(phone, "downloadState")); // downloaded
        phone.tap("deleteView");
        phone.tap("确定");
        phone.settle(1000);
        assertFalse(shown(phone, "notes.txt"));
    }
}
