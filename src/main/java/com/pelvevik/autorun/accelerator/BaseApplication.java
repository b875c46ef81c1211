/*
 * Sets up the app per process, taking the process name from /proc/<pid>/cmdline. When that name
 * equals the package name, the main-process hooks run, a shared thread pool is created and the
 * one-time shared setup runs; any other process only gets the sub-process hook. On API 28 and
 * above, non-main processes also get their own WebView data directory. The static instance is set
 * at the end of onCreate, and getTaskExecutor hands out the pool through it, recreating the pool
 * if it was shut down.
 */
package com.pelvevik.autorun.accelerator;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;

import com.pelvevik.autorun.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BaseApplication extends Application {

    private static final String TAG = BaseApplication.class.getSimpleName();

    private static BaseApplication instance = null;

    /**
     * Static, so the shared setup runs at most once per process even if initSharedComponents is
     * called from several places.
     */
    private static boolean sInitialized = false;

    private ExecutorService taskExecutor = null;

    // 标记，是否初始化主进程成功了
    private boolean mainProcessInitialized = false;

    /**
     * Creates a pool only when there is none or the previous one was shut down.
     */
    private void createTaskExecutor() {
        if (isTaskExecutorShutdown()) {
            Logger.log(TAG, "createTaskExecutor");
            int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
            Logger.log(TAG, "createTaskExecutor NUMBER_OF_CORES=" + NUMBER_OF_CORES);
            // Uses at least three core threads: a two-core device gets 3 core threads and a
            // maximum of 12.
            if (NUMBER_OF_CORES < 3) {
                NUMBER_OF_CORES = 3;
            }
            // The work queue is unbounded, so tasks wait in the queue instead of starting threads
            // beyond the core count.
            taskExecutor = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES * 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        } else {
            Logger.log(TAG, "createTaskExecutor not need, has mExecutorService");
        }
    }

    /**
     * Reads the first line of this process's cmdline file; the trimmed text is compared with the
     * package name in onCreate.
     */
    public static final String getProcessName() {
        String processName = "";
        try {
            File file = new File("/proc/" + android.os.Process.myPid() + "/" + "cmdline");
            BufferedReader mBufferedReader = new BufferedReader(new FileReader(file));
            processName = mBufferedReader.readLine().trim();
            mBufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any read failure returns null, which onCreate treats the same as a non-main process.
            processName = null;
        }
        return processName;
    }

    /**
     * Returns null until onCreate has assigned instance.
     */
    public static ExecutorService getTaskExecutor() {
        if (instance != null) {
            return instance.obtainTaskExecutor();
        }
        return null;
    }

    private ExecutorService obtainTaskExecutor() {
        if (isTaskExecutorShutdown()) {
            createTaskExecutor();
        }
        return taskExecutor;
    }

    public void onSubProcessCreate() {

    }

    private void initMainProcess() {
        createTaskExecutor();
        initSharedComponents(this);


    }

    /**
     * The first call sets the flag; any later call in the same process only logs and returns.
     */
    public static void initSharedComponents(Context context) {
        if (sInitialized) {
            Logger.log(TAG, "other is inited");
            return;
        }
        sInitialized = true;


    }

    protected void onAppStart() {

    }

    /**
     * Finds the process name by matching this pid in the running process list; returns null for a
     * null context or when nothing matches.
     */
    public String getCurrentProcessName(Context context) {
        if (context == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == android.os.Process.myPid()) {
                return info.processName;
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String process = BaseApplication.getProcessName();
        // The empty check also covers the null returned by getProcessName, so a failed read falls
        // through to onSubProcessCreate.
        if (!TextUtils.isEmpty(process) && process.equals(getPackageName())) {
            onMainProcessCreate();
            initMainProcess();

            mainProcessInitialized = true;
        } else {
            onSubProcessCreate();
        }
        if (Build.VERSION.SDK_INT >= 28) {
            setWebViewDataSuffix(this);
        }

        // Assigned last, so getTaskExecutor keeps returning null while the process is still being
        // set up.
        instance = this;
    }

    public void onMainProcessCreate() {

    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    public void setWebViewDataSuffix(Context context) {
        // Processes other than the main one get their own WebView data directory
        if (Build.VERSION.SDK_INT >= 28) {
            String processName = getCurrentProcessName(context);
            String packageName = context.getPackageName();
            // The main process is named after the package and keeps the default directory; every
            // other process uses its own name as the suffix.
            if (!packageName.equals(processName)) {
                Logger.log(TAG, "webviewSetPath");
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    /**
     * A pool counts as gone when it was never created or has been shut down, so both cases trigger
     * a new pool.
     */
    private boolean isTaskExecutorShutdown() {
        return taskExecutor == null || taskExecutor.isShutdown();
    }
}
