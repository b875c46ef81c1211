package app.common.startup;

import android.provider.Settings;

import com.download.manager.DownloadManagerPro;
import com.pelvevik.autorun.MyApplication;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.server.task.TaskSevice;

import device.hardware.info.HardwareInfo;

/**
 * 应用启动时的初始化: the device id, the shared download manager and the background task service
 * (notice polling, install reports), which nothing else starts.
 */
public class AppInitializer {

    public static void init(MyApplication app) {
        try {
            String id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id != null) {
                HardwareInfo.imei = id;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ApiConfig.downloadManager = DownloadManagerPro.getInstance();
            if (ApiConfig.downloadManager == null) {
                ApiConfig.downloadManager = new DownloadManagerPro(app, ApiConfig.externalDownloadDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            TaskSevice.start(app);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
