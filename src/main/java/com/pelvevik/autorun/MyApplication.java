/*
 * Sets up process-wide services when the application starts. onCreate first sets the storage root
 * and image loader on the main thread and starts a background thread that looks up the channel id.
 * It then tries push setup, stores the singleton, and runs the remaining initializers. Push is
 * fully initialized only when READ_PHONE_STATE is granted and the user-agreement preference is
 * true. The static helpers take a Context, so other code can call them again later, for example
 * initPush with checkPhoneState false.
 */
package com.pelvevik.autorun;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import app.common.startup.AppInitializer;
import com.pelvevik.autorun.accelerator.BaseApplication;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.network.AppConfig;
import com.pelvevik.autorun.tiezi.config.ConstValue2;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.PrefUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.utils.UMUtils;
import com.umeng.message.PushHelper;

import java.io.File;

public class MyApplication extends BaseApplication {

    private static final String TAG = MyApplication.class.getSimpleName();
    /**
     * Assigned only after initServices and initPush have run, so getInstance returns null inside
     * them and before onCreate.
     */
    private static MyApplication instance = null;
    private static boolean initialized = false;

    public static MyApplication getInstance() {
        return instance;
    }

    private void initServices() {
        initStoragePaths(this);
        initImageLoader(this);
        // Runs the channel id lookup off the main thread so startup does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiConfig.getChannelId(getApplicationContext());
            }
        }).start();
    }

    /**
     * Destroys an existing loader first so a repeated call applies the new configuration. The
     * configuration uses 3 threads at priority MIN_PRIORITY + 2 = 3 and a 2 * 1024 * 1024 =
     * 2,097,152-byte memory cache. It serves the newest request first (LIFO), keeps one size per
     * image in memory, and names disk files by MD5.
     */
    public static void initImageLoader(Context context) {
        try {
            if(ImageLoader.getInstance().isInited()){
                ImageLoader.getInstance().destroy();
            }
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .threadPoolSize(3).threadPriority(Thread.MIN_PRIORITY + 2)
                    .denyCacheImageMultipleSizesInMemory()
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .memoryCacheSize(2 * 1024 * 1024).tasksProcessingOrder(QueueProcessingType.LIFO).build();
            ImageLoader.getInstance().init(config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void initPush(final Context context, boolean checkPhoneState) {
        try {
            UMConfigure.setLogEnabled(false);
            // preInit runs on every call, even when the checks below stop full initialization.
            PushHelper.preInit(context);

            if (checkPhoneState) {
                // 如果没有获取到READ_PHONE_STATE权限，则不初始化友盟推送
                int result = ContextCompat.checkSelfPermission(context,
                        Manifest.permission.READ_PHONE_STATE);

                if (result != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            // 是否同意《用户协议》
            boolean agreed = PrefUtils.getBoolean(context, "agree_user_agreenment", false);
            if (!agreed) {
                return;
            }

            // In the main process, full init runs on a new thread; in any other process it runs on
            // the calling thread.
            if (UMUtils.isMainProgress(context)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PushHelper.init(context);
                    }
                }).start();
            } else {
                PushHelper.init(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void initStoragePaths(Context context) {
        try {
            // Set first because the pre-Q path below is built from it.
            ApiConfig.TARGET_PACKAGE = context.getPackageName();
            String rootDir;
            // From Android Q on, the root is the parent of the app-specific external files
            // directory; earlier, it is the external storage root plus the package name. Both end
            // with a separator, so later code can append file names directly. If
            // getExternalFilesDir returns null, the exception is caught and storageDir keeps its
            // previous value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                rootDir = context.getExternalFilesDir(null).getParent() + File.separator;
            } else {
                rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ApiConfig.TARGET_PACKAGE + File.separator;
            }
            ApiConfig.storageDir = rootDir;
            File rootFile = new File(ApiConfig.storageDir);
            if (!rootFile.exists()) {
                rootFile.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.e(TAG, "MyApplication onCreate");
        initServices();
        initPush(this, true);
        instance = this;

        AppInitializer.init(this);
        ConstValue2.init(this);
        AppConfig.load(this);
    }

}
