package app.common.startup;

import android.provider.Settings;

import com.download.manager.DownloadManagerPro;
import com.pelvevik.autorun.MyApplication;
import com.pelvevik.autorun.network.ApiConfig;

import device.hardware.info.HardwareInfo;

/**
 * 应用启动时的初始化: the device id and the shared download manager (MainActivity starts the
 * background task service once notices are allowed).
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
            ApiConfig.downloadManager = new DownloadManagerPro(app, ApiConfig.externalDownloadDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
