/*
 * Checks a version endpoint for a newer build, offers it in a dialog, downloads the APK, verifies
 * its MD5, then opens the package installer and ends the process. checkUpdate parses the server
 * reply on a background thread and posts message codes to a Handler, which shows the dialog,
 * toasts, failure dialogs and progress on the thread that built the manager. startDownload starts
 * a worker thread that checks external storage and free space, then runs either resumeDownload
 * (range requests into the external save dir) or downloadApk (a full download into app-private
 * files). Both workers share state with the Handler through the progress, cancelled, fileName,
 * apkUrl, serverMd5, storage and saveDir fields.
 */
package app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.util.PrefUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class UpdateManager {
    private static final String TAG = "c";
    /**
     * Static, so it is shared by every instance. The download task sets it from
     * StorageHelper.getSaveDir(), and installApk and updateNotification read it to find the
     * finished APK.
     */
    public static File saveDir;

    /**
     * Message codes posted to the Handler. 1–7 come from the download phase and 201–203 from the
     * version check; the handler switches on them in its constructor.
     */
    private static final int MSG_NONE = 0;
    private static final int MSG_PROGRESS = 1;
    private static final int MSG_DOWNLOAD_DONE = 2;
    private static final int MSG_STORAGE_UNMOUNTED = 3;
    private static final int MSG_STORAGE_SHARED = 4;
    private static final int MSG_STORAGE_MKDIR_FAILED = 5;
    private static final int MSG_SPACE_INSUFFICIENT = 6;
    private static final int MSG_UPDATE_FAILED = 7;
    private static final int MSG_CHECK_FAILED_TOAST = 201;
    private static final int MSG_ALREADY_LATEST = 202;
    private static final int MSG_SHOW_UPDATE_DIALOG = 203;

    /**
     * Preference keys that checkUpdate writes once a reply parses, so other screens can read the
     * last known server version and download URL.
     */
    public final static String KEY_SERVER_VERSION = "server_version";
    /**
     * startCheck sets this to false before each automatic check, and checkUpdate sets it to true
     * only after a reply with non-zero versions is parsed.
     */
    public final static String KEY_VERSION_IS_NOW = "verson_is_now";
    public final static String KEY_DOWNLOAD_URL = "download_url";


    /**
     * First field of the server reply. It is compared as a float against the app version and is
     * embedded in fileName.
     */
    private String serverVersion;
    private Context context;
    /**
     * Built in checkUpdate as package name + "_" + serverVersion + ".apk". For example, server
     * version "2.1" gives "<package>_2.1.apk". The same name is used in the external save dir and
     * in the app files dir.
     */
    private String fileName = "";
    /**
     * Sixth field of the server reply. parseUpdateLog treats its first "##" segment as a title and
     * the other segments as body lines.
     */
    private String updateLog = "";
    public String apkUrl = "";
    public String extraInfo = "";
    /**
     * Polled by both download loops after each chunk is written. stopDownload, cancelUpdate and
     * exitApp set it to true. Each loop resets it to false on entry, so a stop requested before
     * the loop starts is discarded.
     */
    public boolean cancelled = false;
    /**
     * True when the server's minimum version is above the running version. It hides the close
     * button, keeps the update dialog open on failure, makes a cancelled failure dialog exit the
     * app, and enables the double-back-to-exit rule.
     */
    private boolean forceUpdate = false;
    private String minVersion;
    /**
     * Percentage from 0 to 100, written by the download thread and read by the Handler on
     * MSG_PROGRESS rather than carried in the message.
     */
    private int progress;
    private Handler handler;
    private Thread downloadThread;
    public boolean storageReady;
    /**
     * Fifth field of the server reply. verifyFileMd5 compares it to the file hash after trimming
     * both, ignoring case.
     */
    private String serverMd5 = "";
    /**
     * Counts every verification attempt and is never reset. The first failed check picks one
     * failure message, and any later failure picks another.
     */
    private int md5CheckCount = 0;
    private boolean manualCheck = false;
    private boolean showUpdateLog = true;
    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * Last progress value and wall-clock time actually pushed to the notification.
     * updateNotification uses them to throttle redraws.
     */
    private int lastNotifiedProgress = 0;
    private long lastNotifyTime = 0L;

    /**
     * The dialog currently showing and its progress bar. dismissDialog nulls both, so progress
     * updates after dismissal touch only the notification.
     */
    private AlertDialog updateDialog;
    private ProgressBar progressBar;
    /**
     * Time of the last Back press on a forced-update dialog, used to require a second press within
     * 2 s.
     */
    private long lastBackPressTime;


    /**
     * Non-static inner helper. prepareStorage returns either a STATE_* code (1–3) or
     * STORAGE_READY/STORAGE_ERROR (10/20). The ranges do not overlap, so checkStorage can switch
     * over a single int.
     */
    public class StorageHelper {
        public static final int STORAGE_READY = 10;
        public static final int STORAGE_ERROR = 20;
        public static final int STATE_MOUNTED = 1;
        public static final int STATE_SHARED = 2;
        public static final int STATE_UNMOUNTED = 3;

        /**
         * Starts empty and is prefixed with ApiConfig.storageDir in prepareStorage. checkStorage
         * makes a new helper for every call, so the prefix is applied once per helper.
         */
        public String dirPath = "";
        public File saveDir;

        /**
         * Free bytes on the external storage root, computed as available blocks times block size.
         * For example, 1000 blocks of 4096 bytes gives 4,096,000.
         */
        public long getAvailableSpace() {
            File path = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(path.getPath());
            long blockSize = sf.getBlockSize();
            long availableBlocks = sf.getAvailableBlocks();
            return availableBlocks * blockSize;
        }

        public File getDataDir() {
            return Environment.getDataDirectory();
        }

        public File getSaveDir() {
            return saveDir;
        }

        /**
         * Maps the Environment state string: "mounted" gives 1, "shared" gives 2, and any other
         * state (removed, unmounted, checking and so on) gives 3.
         */
        public int getStorageState() {
            int storageState;
            String externalStorageState = Environment.getExternalStorageState();
            if (externalStorageState.equals("mounted")) {
                storageState = STATE_MOUNTED;
            } else {
                if (externalStorageState.equals("shared")) {
                    return STATE_SHARED;
                }
                return STATE_UNMOUNTED;
            }
            return storageState;
        }

        /**
         * When storage is not mounted, the raw state code is returned so the caller can tell
         * shared from unmounted. Otherwise it returns READY or ERROR depending on whether the
         * directory exists or could be created.
         */
        public int prepareStorage() {
            int storageState = getStorageState();
            if (STATE_MOUNTED != storageState) {
                return storageState;
            }

            // No separator is inserted. Files are written at new File(saveDir, fileName) but
            // verified and deleted at dirPath + fileName, and these agree only if storageDir ends
            // with a path separator.
            dirPath = ApiConfig.storageDir + this.dirPath;
            saveDir = new File(dirPath);
            if (!saveDir.exists()) {
                // mkdirs also creates missing parents, and a false result maps to STORAGE_ERROR.
                return saveDir.mkdirs() ? STORAGE_READY : STORAGE_ERROR;
            }
            return STORAGE_READY;
        }
    }

    /**
     * apkSize is parsed from the fourth reply field. downloadedBytes tracks the running total,
     * including the bytes already on disk, during a resumed download.
     */
    private int apkSize;
    private int downloadedBytes;
    StorageHelper storage;//存储信息

    /**
     * onCheckStart and an offline onCheckFailed run on the caller's thread. onUpdateFound and
     * other onCheckFailed calls run on the check thread, onDownloadStart on the download thread,
     * and onDownloadComplete on the Handler's thread. Implementations that touch views must post
     * to the UI thread themselves.
     */
    public interface UpdateListener2 {
        void onCheckFailed();

        void onCheckStart();

        void onUpdateFound(boolean hasUpdate, boolean isForceUpdate);
        void onDownloadStart(boolean isForceUpdate);
        void onDownloadComplete(boolean isForceUpdate);
        void onCancel(boolean isForceUpdate);
    }

    private UpdateListener2 listener = null;


    /**
     * startDownload replaces this with an equivalent task that also calls onDownloadStart before
     * the thread starts, so the download thread runs that replacement. If storage is ready and the
     * free space covers the remote size, it resumes into external storage. Otherwise it falls back
     * to a full download into app-private files.
     */
    private Runnable downloadTask = new Runnable() {    //主要逻辑
        public void run() {
            storageReady = checkStorage();
            if (storageReady) {
                saveDir = storage.getSaveDir();
                long avilSize = storage.getAvailableSpace();
                // Returns 0 on a failed probe and -1 for an unknown length, and both pass the
                // space test, so these cases also take the resume path.
                long seaverFileSize = fetchRemoteSize();
                if (avilSize >= seaverFileSize) {        //空间够用
                    resumeDownload();
                    return;
                } else {
                    handler.sendEmptyMessage(MSG_SPACE_INSUFFICIENT);    //空间不够
                }
            }
            downloadApk();
        }
    };


    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the manager must
     * be created on the UI thread for the handler's dialog and toast work to be valid.
     */
    public UpdateManager(Activity activity, UpdateListener2 listener2) {
        this.context = activity;
        this.listener = listener2;

        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Reads the shared progress field, so several queued progress messages may all
                    // show the latest value.
                    case MSG_PROGRESS:
                        updateNotification(context.getString(R.string.update_dlg_title), progress, 100);
                        break;

                    // The order matters here. The listener is notified first. The notification is
                    // then drawn at 100 so it carries the install intent, and the dialog and
                    // notification are removed. The installer is started before exitApp kills this
                    // process, and since the installer runs in its own process it stays open.
                    case MSG_DOWNLOAD_DONE:
                        if (null != listener) {
                            listener.onDownloadComplete(forceUpdate);
                        }
                        downloadTask = null;
                        updateNotification(context.getString(R.string.update_dlg_title), 100, 100);
                        dismissDialog();
                        cancelNotification();
                        installApk();
                        exitApp();
                        break;

                    // For forced updates the update dialog stays up behind the failure dialog, so
                    // the user cannot reach the app. return and break have the same effect here.
                    case MSG_UPDATE_FAILED:
                        downloadTask = null;
                        if (!forceUpdate){
                            dismissDialog();
                        }

                        cancelNotification();
                        String failMsg = (String) msg.obj;
                        showFailDialog(failMsg);
                        return;

                    // There is no break, so a failed manual check shows the same toast string as
                    // the already-latest case.
                    case MSG_CHECK_FAILED_TOAST:
                        Logger.info(TAG,"show fail toast");
                    case MSG_ALREADY_LATEST:
                        Toast.makeText(context, R.string.myinfo_update_tips1, Toast.LENGTH_SHORT).show();
                        break;
                    case MSG_SHOW_UPDATE_DIALOG:
                        showUpdateDialog();
                        break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * Called only from the dialog's close button. Setting cancelled makes any running download
     * loop stop after its current chunk.
     */
    private void cancelUpdate() {   //已取消检查更新
        cancelled = true;
        if (listener != null) {
            listener.onCancel(forceUpdate);
        }
        cancelNotification();

    }

    /**
     * Compares the versions as decimal numbers. For example, min "2.0" against app "1.5" gives
     * true. A null or unparsable value such as "1.2.3" throws inside Float.valueOf and yields
     * false, meaning not forced.
     */
    private boolean isForceUpdate() {
        try {
            return Float.valueOf(minVersion) > Float.valueOf(ApiConfig.APP_VERSION);
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Path used after resumeDownload: the external save directory plus fileName.
     */
    private boolean verifyFileMd5() {
        return verifyFileMd5(this.storage.dirPath + this.fileName);
    }

    /**
     * The counter is bumped before hashing, so attempts that throw still count. Any exception
     * during hashing or comparison yields false, which the callers report as a failed update.
     */
    private boolean verifyFileMd5(String filePath) {
        try {
            md5CheckCount++;
            String md5 = Md5Util.md5OfFile(filePath);
            Logger.debug(TAG, "updatemanager  file_md5 = " + md5 + "  server_md5 = " + this.serverMd5);
            boolean res = md5.trim().equalsIgnoreCase(this.serverMd5.trim());
            Logger.debug(TAG, "res = " + res);
            return res;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Full, non-resumable download into the app's private files directory, used when external
     * storage is not ready or lacks space. It streams 2 KB chunks, posts a progress message per
     * chunk, verifies the MD5 at the end and posts DONE or FAILED.
     */
    private void downloadApk() {
        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try {
            outputStream = context.openFileOutput(fileName, Context.MODE_WORLD_READABLE);

            URL url = new URL(this.apkUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(5000);

            conn.connect();
            int fileSize = conn.getContentLength();

            // When the server sends no Content-Length (-1), nothing is read and the empty file is
            // closed. The MD5 check below then fails and reports a failed update.
            if (-1 != fileSize) {
                inputStream = conn.getInputStream();
                byte[] mybuffer = new byte[2048];
                int readSize = 0;
                cancelled = false;
                while (true) {        //空间够用，下载
                    int bytesRead = inputStream.read(mybuffer);
                    Logger.info(TAG,"buf1 size="+mybuffer.length+","+bytesRead);
                    if (bytesRead < 0) {
                        break;
                    }
                    readSize += bytesRead;
                    // For example, 524,288 bytes read of a 2,097,152-byte file gives 0.25 × 100 =
                    // 25.
                    progress = (int) (((float) readSize / fileSize) * 100);
                    handler.sendEmptyMessage(MSG_PROGRESS);        //显示下载进度
                    outputStream.write(mybuffer, 0, bytesRead);
                    // The check comes after the write, so the chunk just read is kept in the file
                    // before the loop exits.
                    if (cancelled) {    //已取消下载，退出
                        break;
                    }
                }
                // Closing here before the hash makes sure all bytes are flushed. The finally block
                // closes again, which closeQuietly tolerates.
                outputStream.close();
                inputStream.close();        //关闭下载流
            } else {
                outputStream.close();
            }
            // When cancelled, no message is sent and the partial file stays in place.
            if (!cancelled) {    //全部下载完毕
                if (this.verifyFileMd5(context.getFilesDir().getAbsolutePath() + "/" + this.fileName)) {
                    handler.sendEmptyMessage(MSG_DOWNLOAD_DONE);
                } else {
                    String failMsg = null;
                    if (md5CheckCount <= 1) {
                        failMsg = context.getString(R.string.update_tips4);
                    } else {
                        failMsg = context.getString(R.string.update_tips5);
                    }
                    Message msg = new Message();
                    msg.what = MSG_UPDATE_FAILED;
                    msg.obj = failMsg;
                    handler.sendMessage(msg);
                }
                return;
            }
            return;
        } catch (Exception e) {
            // Errors caused by a cancel (such as a stream closed under the loop) are not reported,
            // since cancelled is already true.
            if (!cancelled) {
                handler.obtainMessage(MSG_UPDATE_FAILED, context.getString(R.string.update_tips4)).sendToTarget();
            }
        } finally {
            closeQuietly(outputStream);
            closeQuietly(inputStream);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Resumable download into the external save dir. It asks for the bytes from the current local
     * length to the end of the remote file, appends them, then verifies the MD5. For example,
     * local 300,000 and remote 1,000,000 send "bytes=300000-999999", and the reply length of
     * 700,000 makes progress readSize / 1,000,000.
     */
    private void resumeDownload() {
        HttpURLConnection httpConnection = null;
        InputStream inputStream = null;
        RandomAccessFile outputStream = null;
        try {
            File saveFile = new File(saveDir, fileName);
            int range = this.fetchRemoteSize();    //服务器上的文件大小，断点续传使用
            int fileLength = (int) saveFile.length();    //本地文件保存大小
            // When the local file is already at least the remote size, or the size probe returned
            // 0 or -1, no request is made and the existing file goes straight to MD5 verification.
            if (fileLength < range) {     //本地文件比服务器文件小才续传，否则直接校验
                URL url = new URL(this.apkUrl);
                httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setDoInput(true);
                httpConnection.setRequestMethod("GET");
                httpConnection.setUseCaches(false);
                httpConnection.setRequestProperty("Accept-Encoding", "identity");
                httpConnection.setRequestProperty("Range", "bytes=" + fileLength + "-" + (range - 1));
                httpConnection.setConnectTimeout(10000);
                httpConnection.setReadTimeout(5000);
                httpConnection.connect();
                int fileSize = httpConnection.getContentLength();
                if (-1 != fileSize) {
                    inputStream = httpConnection.getInputStream();        //下载流
                    // "rwd" writes content to storage synchronously, so bytes on disk survive an
                    // interrupted run and a later call can resume from saveFile.length().
                    outputStream = new RandomAccessFile(saveFile, "rwd");
                    outputStream.seek((long) fileLength);
                    byte[] mybuffer = new byte[8192];
                    int readSize = fileLength;
                    cancelled = false;
                    while (true) {    //空间够用，下载
                        int bytesRead = inputStream.read(mybuffer);
                        if (bytesRead < 0) {
                            break;
                        }
                        readSize += bytesRead;
                        downloadedBytes = readSize;
                        // The byte cast leaves the value unchanged because 0–100 fits the byte
                        // range.
                        progress = (byte) ((((float) readSize / ((float) (fileSize + fileLength))) * 100));

                        handler.sendEmptyMessage(MSG_PROGRESS);            //显示下载进度
                        outputStream.write(mybuffer, 0, bytesRead);
                        if (cancelled) {    //已取消下载，退出
                            break;
                        }
                    }
                    outputStream.close();
                    inputStream.close();        //关闭下载流
                }
            }
            if (!cancelled) {    //全部下载完毕
                // Verifies at storage.dirPath + fileName, the same file only when dirPath ends
                // with a separator.
                if (this.verifyFileMd5()) {
                    handler.sendEmptyMessage(MSG_DOWNLOAD_DONE);            //发送完成消息
                    Logger.debug(TAG, "updatemanager md5\u7801\u662f\u4e00\u6837\u7684");
                } else {
                    Logger.debug(TAG, "updatemanager md5\u7801\u4e0d\u4e00\u6837");
                    String failMsg = null;
                    if (md5CheckCount <= 1) {
                        failMsg = context.getString(R.string.update_tips4);
                    } else {
                        failMsg = context.getString(R.string.update_tips5);
                    }
                    Message msg = new Message();
                    msg.what = MSG_UPDATE_FAILED;
                    msg.obj = failMsg;
                    handler.sendMessage(msg);

                }
            }
        } catch (Exception e) {
            Logger.debug(TAG, "Exception e :" + e.toString());
            if (!cancelled) {
                handler.obtainMessage(MSG_UPDATE_FAILED, context.getString(R.string.update_tips4)).sendToTarget();
            }
        } finally {
            closeQuietly(outputStream);
            closeQuietly(inputStream);
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
    }


    /**
     * Used in finally blocks so that a failing close cannot replace the outcome already reported
     * to the Handler.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sets cancelled first so any running loop stops, clears the UI, then ends the whole process
     * with System.exit(0).
     */
    private void exitApp() {
        try {
            cancelled = true;
            dismissDialog();
            cancelNotification();
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Separate GET used only to read Content-Length, with identity encoding so the length is the
     * raw file size. It returns 0 on a non-200 status or any Exception, and -1 if the server gives
     * no length. Errors (non-Exception throwables) are rethrown after disconnecting.
     */
    private int fetchRemoteSize() {
        HttpURLConnection httpConnection = null;
        try {
            httpConnection = (HttpURLConnection) new URL(this.apkUrl).openConnection();
            httpConnection.setConnectTimeout(3000);
            httpConnection.setRequestProperty("Accept-Encoding", "identity");
            httpConnection.setRequestMethod("GET");
            int fileSize = 0;
            if (200 == httpConnection.getResponseCode()) {
                fileSize = httpConnection.getContentLength();
            }

            httpConnection.disconnect();
            httpConnection = null;
            return fileSize;
        } catch (Exception e) {
            if (null != httpConnection) {
                httpConnection.disconnect();
            }
            return 0;
        } catch (Throwable th) {
            if (null != httpConnection) {
                httpConnection.disconnect();

            }
            throw th;
        }
    }

    /**
     * Dismiss can throw if the window is already gone, which is why it is wrapped in a try.
     */
    private void dismissDialog() {
        try {
            if (updateDialog != null) {
                updateDialog.dismiss();
                updateDialog = null;
                progressBar = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Id 0 matches the id used by updateNotification, so this removes the progress notification.
     */
    private void cancelNotification() {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * storageReady picks the location. When true, the APK is looked for in the external save dir,
     * and the method returns without action if it is absent. When false, the app-private copy
     * written by downloadApk is installed.
     */
    private void installApk() {
        if (storageReady) {
            File apkfile = new File(saveDir, this.fileName);
            if (!apkfile.exists()) {
                return;
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri contentUri = null;
            if (Build.VERSION.SDK_INT >= 24) {
                contentUri = FileProvider.getUriForFile(context, "com.dravotor.cloudphone.fileProvider", apkfile);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Logger.info(TAG, "contentUri=" + contentUri.toString());
            } else {
                contentUri = Uri.fromFile(apkfile);
            }
            i.setDataAndType(contentUri, "application/vnd.android.package-archive");
            context.startActivity(i);
            return;
        }

        Intent i = new Intent();
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= 24) {
            File file = new File(context.getFilesDir().getAbsolutePath() + "/" + this.fileName);
            Uri contentUri = FileProvider.getUriForFile(context, "com.dravotor.cloudphone.fileProvider", file);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            i.setDataAndType(Uri.parse("file://" + context.getFilesDir().getAbsolutePath() + "/" + this.fileName), "application/vnd.android.package-archive");
        }
        context.startActivity(i);
    }

    /**
     * Builds a fresh StorageHelper on each call, posts the matching storage message for each
     * failure, and returns true only for STORAGE_READY.
     */
    private boolean checkStorage() {
        int storageResult = StorageHelper.STORAGE_ERROR;
        this.storage = new StorageHelper();
        storageResult = this.storage.prepareStorage();
        switch (storageResult) {
            case StorageHelper.STATE_SHARED:    //存储介质被其它程序使用
                handler.sendEmptyMessage(MSG_STORAGE_SHARED);
                return false;

            case StorageHelper.STATE_UNMOUNTED:    //未安装存储介质或已卸载
                handler.sendEmptyMessage(MSG_STORAGE_UNMOUNTED);
                return false;

            case StorageHelper.STORAGE_ERROR:    //创建下载目录失败
                handler.sendEmptyMessage(MSG_STORAGE_MKDIR_FAILED);
                return false;

            case StorageHelper.STORAGE_READY:    //正常
                return true;

            default:
                return false;
        }
    }


    /**
     * 解析更新日志
     */
    private Map<String, String> parseUpdateLog() {
        // Splits on "##". For example, "Version 2.1##Fix crash##Faster start" gives title "Version
        // 2.1" and content "Fix crash\nFaster start\n". A log without "##" becomes the whole title
        // with empty content. split never returns null or an empty array here.
        Map<String, String> resultMap = new HashMap<>();
        try {
            String split[] = updateLog.split("##");
            if (split != null && split.length > 0) {
                resultMap.put("title", split[0]);
                StringBuffer sb = new StringBuffer();
                for (int i = 1; i < split.length; i++) {
                    sb.append(split[i]);
                    sb.append("\n");
                }
                resultMap.put("content", sb.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultMap = null;
        }

        return resultMap;
    }


    /**
     * 更新失败弹窗的显示
     */
    private void showFailDialog(String failMsg) {
        // Non-cancelable failure dialog. Both buttons delete the external copy of the file. Cancel
        // reports onCancel and, for forced updates, exits. Confirm restarts the download, which
        // then begins from byte 0 because the partial file is gone.
        AlertDialog dialog = DialogUtils.showConfirmDialog(context, context.getString(R.string.update_fail_dlg_title), failMsg, new DialogUtils.DialogCallback() {
            @Override
            public void onCancel(View view, AlertDialog dialog) {
                try {
                    if (null != dialog) {
                        dialog.dismiss();
                    }
                    File file = new File(storage.dirPath + fileName);
                    if (file.exists()) {
                        file.delete();
                    }
                    if (listener != null) {
                        listener.onCancel(forceUpdate);
                    }
                    if (forceUpdate) {
                        exitApp();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onConfirm(View view, AlertDialog dialog) {
                try {
                    if (null != dialog) {
                        dialog.dismiss();
                    }
                    File file = new File(storage.dirPath + fileName);
                    if (file.exists()) {
                        file.delete();
                    }
                    startDownload();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        if (dialog != null) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }
    }


    /**
     * 更新进度按通知显示
     */
    private void updateNotification(String title, int progress,int totalValue) {
        // The dialog's progress bar is updated on every call. The notification builder is created
        // lazily on the first call with that call's title. Notification redraws are throttled: a
        // redraw happens only at 0, at 100, on the first call, or when progress has risen more
        // than 3 points and at least 1 s has passed.
        try {
            if (progressBar != null){
                progressBar.setProgress(progress);
            }
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationBuilder = new NotificationCompat.Builder(context);
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setTicker(title);//设置状态栏提示
                notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setOngoing(true);    //true设置他为一个正在进行的通知。
            }
            // For example, with the last redraw at 10%: 14% after 1.2 s redraws; 13% does not,
            // since 13 - 3 is not above 10; 14% after 0.5 s does not.
            if (progress == 0 || 100 == progress || 0 == lastNotifyTime || progress - 3 > lastNotifiedProgress) {
                if (progress == 0 || 100 == progress || 0 == lastNotifyTime || System.currentTimeMillis() - lastNotifyTime >= 1 * 1000) {
                    notificationBuilder.setProgress(totalValue, progress, false);//第一个参数最大进度值，第二个当前进度，最后false进度状态才会显示
                    lastNotifiedProgress = progress;
                    lastNotifyTime = System.currentTimeMillis();
                    notificationBuilder.setProgress(totalValue, progress, false);
                    notificationBuilder.setContentText(progress == totalValue ? context.getString(R.string.download_click_install) : context.getString(R.string.downloading));
                    // At completion, tapping the notification opens the installer for the external
                    // copy if it exists. Earlier updates clear the content intent so that tapping
                    // does nothing mid-download.
                    if (progress == totalValue) {//进度为100的时候安装包下载完成
                        File apkFile = new File(saveDir, this.fileName);
                        if (apkFile.exists()) {
                            Intent ni = new Intent(Intent.ACTION_VIEW);
                            ni.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Uri contentUri = null;
                            if (Build.VERSION.SDK_INT >= 24) {
                                contentUri = FileProvider.getUriForFile(context, "com.dravotor.cloudphone.fileProvider", apkFile);
                                ni.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Logger.info(TAG, "contentUri=" + contentUri.toString());
                            } else {
                                contentUri = Uri.fromFile(apkFile);
                            }
                            ni.setDataAndType(contentUri, "application/vnd.android.package-archive");
                            PendingIntent pi = PendingIntent.getActivity(context, 0, ni, PendingIntent.FLAG_UPDATE_CURRENT);
                            notificationBuilder.setContentIntent(pi);
                        }
                    } else {
                        notificationBuilder.setContentIntent(null);
                    }
                    notificationManager.notify(0, notificationBuilder.build());//send it
                    return;
                }
                return;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Inflates the custom layout, fills the title and log, and shows a non-cancelable dialog. The
     * layout is installed with window.setContentView after show(), replacing the AlertDialog's own
     * content. The close, upgrade and Back handlers drive the rest of the flow.
     */
    private void showUpdateDialog() {
        Logger.info(TAG, "show UpdateLogDialog");
        try {
            View root = LayoutInflater.from(context).inflate(R.layout.dlg_update_layout, null);
            final TextView titleView = (TextView) root.findViewById(R.id.titleView);
            TextView logView = (TextView) root.findViewById(R.id.logView);
            final TextView upgradeView = (TextView) root.findViewById(R.id.upgradeView);
            progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
            ImageView closeView = (ImageView) root.findViewById(R.id.closeView);
            String title=null;
            String content=null;
            // Falls back to the default title when the log is hidden or empty, or when parsing
            // fails.
            if (showUpdateLog && !TextUtils.isEmpty(updateLog)) {
                final Map<String, String> resultMap = parseUpdateLog();
                if (resultMap != null && resultMap.size() > 0) {
                    title = resultMap.get("title");
                    content = resultMap.get("content");
                    titleView.setText(title);
                    logView.setText(content);
                    logView.setMovementMethod(ScrollingMovementMethod.getInstance());//使用可滚动的文本框
                }else {
                    titleView.setText(R.string.update_dlg_title);
                }
            }else {
                titleView.setText(R.string.update_dlg_title);
            }
            updateDialog = new AlertDialog.Builder(context).create();
            updateDialog.setCanceledOnTouchOutside(false);
            updateDialog.setCancelable(false);
            updateDialog.show();
            // Captured so the close button dismisses this exact dialog even after updateDialog is
            // reassigned or nulled.
            final Dialog currentDialog = updateDialog;
            Window window = updateDialog.getWindow();
            WindowManager.LayoutParams p = window.getAttributes();  //获取对话框当前的参数值

            p.width = ViewGroup.LayoutParams.WRAP_CONTENT;    //宽度自适应内容
            window.setAttributes(p);  //设置生效
            window.setGravity(Gravity.CENTER);  //设置居中
            window.setContentView(root);

            if (forceUpdate) {//强制升级，隐藏关闭按钮
                closeView.setVisibility(View.INVISIBLE);
            } else {
                closeView.setVisibility(View.VISIBLE);
                closeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (currentDialog != null) {
                            currentDialog.dismiss();
                        }
                        cancelUpdate();
                    }
                });
            }

            upgradeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Swaps the button for the progress bar so the user cannot start a second
                        // download from this dialog.
                        progressBar.setVisibility(View.VISIBLE);
                        upgradeView.setVisibility(View.GONE);
                        Toast.makeText(context, R.string.update_start, Toast.LENGTH_SHORT).show();
                        startDownload();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            updateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    // Only forced updates react to Back. For example, presses at 0 s and 1.5 s
                    // exit the app, while presses at 0 s and 2.5 s count the second as a new first
                    // press. Returning false leaves default handling in place, which does nothing
                    // because the dialog is non-cancelable.
                    if (forceUpdate && keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        long now = System.currentTimeMillis();
                        if (now - lastBackPressTime > 2000) {    //第二次按back键间隔必须在2s内才返回
                            Toast.makeText(context, R.string.main_back_down_tips, Toast.LENGTH_SHORT).show();
                            lastBackPressTime = now;
                        } else {
                            if (listener != null) {
                                listener.onCancel(forceUpdate);
                            }
                            exitApp();
                        }
                    }
                    return false;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Entry point for automatic checks. It clears the up-to-date flag and runs a non-manual check,
     * so no toasts appear. It returns null if construction or the check start throws.
     */
    public static UpdateManager startCheck(Activity activity, UpdateListener2 listener) {
        UpdateManager mgr = null;
        try {
            PrefUtils.putBoolean(activity, UpdateManager.KEY_VERSION_IS_NOW, false);
            mgr = new UpdateManager(activity, listener);
            mgr.checkUpdate(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mgr;
    }


    /**
     * The reply is one line of space-separated fields: latest version, minimum version, URL, size,
     * MD5, log. Fields, the log included, cannot contain spaces. Fewer than six fields makes the
     * indexing throw, which is caught and reported as a failed check.
     */
    public void checkUpdate(final boolean isManual) {
        forceUpdate = false;
        manualCheck = isManual;
        if(NetUtil.isNetworkAvailable(context)){
            if (listener != null){
                listener.onCheckStart();
            }
            new Thread() {
                @Override
                public void run() {
                    try {
                        Logger.debug(TAG, "startCheckUpdate1111");
                        // Appends with "&", so VERSION_CHECK_URL must already contain a query
                        // string. The timestamp makes each request URL unique.
                        String startCheckUrl = ApiConfig.VERSION_CHECK_URL + "&time=" + System.currentTimeMillis() +"&sp="+ApiConfig.getChannelId(context);
                        Logger.info(TAG, "update url=" + startCheckUrl);
                        String getupdateinfo = NetUtil.decodeResponse(NetUtil.httpGet(startCheckUrl));
                        if (!TextUtils.isEmpty(getupdateinfo)) {
                            Logger.debug(TAG, "getupdateinfo = " + getupdateinfo);
                            String[] str = getupdateinfo.split(" ");//更新数据格式：最新版本 最低版本 下载地址 文件大小 md5 更新日志
                            if (str.length > 1) {
                                str[0] = str[0].trim();//str[0] 服务器最新版本
                                str[1] = str[1].trim();
                                serverVersion = str[0];
                                minVersion = str[1];
                                Logger.debug(TAG, "server_version = " + serverVersion);

                                serverMd5 = str[4];//服务器文件md5

                                // A zero latest or minimum version means "no update". Non-numeric
                                // versions throw and are handled as a failed check.
                                if (Float.compare(Float.valueOf(serverVersion).floatValue(), 0.0f) == 0 || Float.compare(Float.valueOf(minVersion).floatValue(), 0.0f) == 0) {
                                    if (listener != null) {
                                        listener.onUpdateFound(false, false);
                                    }
                                    return;
                                }

                                // Saved before the version comparison, so they are stored even
                                // when no update is needed.
                                PrefUtils.putString(context, UpdateManager.KEY_SERVER_VERSION, serverVersion);
                                PrefUtils.putBoolean(context, UpdateManager.KEY_VERSION_IS_NOW, true);
                                PrefUtils.putString(context, UpdateManager.KEY_DOWNLOAD_URL, str[2]);

                                // An update is needed only when the server version is strictly
                                // higher. For example, app 1.5 and server 1.5 compare as 0, so no
                                // update is offered.
                                if (str[0] != null && Float.compare(Float.valueOf(ApiConfig.APP_VERSION), Float.valueOf(serverVersion)) >= 0) {
                                    Logger.debug(TAG, "checkUpdate() \u4e0d\u9700\u8981\u66f4\u65b0");
                                    if (isManual) {
                                        handler.sendEmptyMessage(MSG_ALREADY_LATEST);    //发送不需要更新消息
                                    }
                                    if (listener != null) {
                                        listener.onUpdateFound(false, false);
                                    }
                                    return;
                                }
                                Logger.debug(TAG, "checkUpdate() \u9700\u8981\u66f4\u65b0");

                                forceUpdate = isForceUpdate();//是否强制升级
                                fileName=context.getPackageName()+"_"+serverVersion+".apk";

                                updateLog = str[5];
                                Logger.debug(TAG, "checkUpdate() saveFileName=" + fileName);
                                // split never yields null entries, so this branch is taken
                                // whenever parsing reaches it.
                                if (str[2] != null) {
                                    apkUrl = str[2];
                                    Logger.debug(TAG, "checkUpdate() apkUrl=" + apkUrl);
                                    // A non-numeric size throws here before the dialog is
                                    // requested, so the check is reported as failed.
                                    apkSize = Integer.valueOf(str[3]);
                                    handler.sendEmptyMessage(MSG_SHOW_UPDATE_DIALOG);//发送通知更新版本消息
                                    if (listener != null) {
                                        listener.onUpdateFound(true, forceUpdate);
                                    }
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.debug(TAG, "Exception err = " + e.toString());
                    }
                    // Reached after an empty reply, a reply with one field, or any exception
                    // above.
                    Logger.debug(TAG, "check fail");
                    if (isManual) {
                        handler.sendEmptyMessage(MSG_CHECK_FAILED_TOAST);    //发送检查失败消息
                    }
                    if (listener != null) {
                        listener.onCheckFailed();
                    }
                }
            }.start();
        }else {
            // With no network the callback runs on the caller's thread and no toast is shown, even
            // for manual checks.
            if (listener != null){
                listener.onCheckFailed();
            }
        }
    }

    /**
     * requestPermissions returns at once, so the download thread starts before the user answers
     * the prompt. The 0% notification is posted first so the user sees the download begin.
     */
    public void startDownload() {
        if (ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }

        updateNotification(context.getString(R.string.update_dlg_title), 0, 100);

        downloadTask = new Runnable() {    //主要逻辑
            public void run() {
                if (listener != null) {
                    listener.onDownloadStart(forceUpdate);
                }
                storageReady = checkStorage();
                if (storageReady) {
                    saveDir = storage.getSaveDir();
                    long avilSize = storage.getAvailableSpace();
                    long seaverFileSize = fetchRemoteSize();
                    if (avilSize >= seaverFileSize) {        //空间够用
                        resumeDownload();
                        return;
                    } else {
                        handler.sendEmptyMessage(MSG_SPACE_INSUFFICIENT);    //空间不够
                    }
                }
                downloadApk();
            }
        };


        // A new thread is created on every call, including retries from the failure dialog.
        downloadThread = new Thread(downloadTask);
        downloadThread.start();
    }

    /**
     * The loops stop after their current chunk. No failure dialog follows, because both workers
     * skip error reporting when cancelled is true.
     */
    public void stopDownload() {
        cancelled = true;
        cancelNotification();
    }

}
