/*
 * Follows one system DownloadManager download and installs the file it fetched. The Runnable
 * command rides messages on DownloadManagerPro's update handler; each run re-queues itself
 * update_time ms later and calls updateData. updateData reads bytes and status, refreshes the
 * progress fields, notifies a UI handler, and ends polling once the status is neither pending nor
 * running. An .apk goes straight to the system installer, while a .dpk is first unzipped on a
 * worker thread.
 */
package com.download.manager;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.DialogUtils;
import com.pelvevik.autorun.util.FileUtils;
import com.pelvevik.autorun.util.Logger;

import java.io.File;
import java.util.concurrent.ScheduledExecutorService;

public class DownLoadTask{
	/**
	 * Serves as the what value for poll messages, always paired with this task's own command as
	 * obj. This way removeMessages and hasMessages touch only this task's poll, even on a shared
	 * handler.
	 */
	private final static int COMMON_MSG_ID = 1;
	private final static String TAG = DownLoadTask.class.getName();
	public final static String Video_Mode_Flag = "_";

	public final static int update_time = 1000;
	public long downid;
	public String progress;
	public long downedSize;
	public String gameSize;
	public String gamename;
	public String pack;
	public String downUrl;
	public String fileName;
	public String icon;
	public int state;
	public boolean installing;
	public boolean installed;
	public int bufSize;
	public int down_type;
	private Context mContext;
	/**
	 * When set through setHandler, progress notices go here instead of to DownloadManagerPro's UI
	 * handler.
	 */
	private Handler otherCallBackHandler = null;
	private ScheduledExecutorService scheduledExecutorService = null;
	public String gamepack;




	public DownLoadTask(Context context){
		mContext = context;
		installing = false;
		installed = false;
	}

	public enum DownLoad_Type {
		ALL_TYPE(-1),
		GAME_TYPE(0),
		VIDEO_TYPE(1),
		VIDEO_TYPE_SHARE(2),
		FUZHU_TYPE(3),
		UPLOAD_TYPE(4);

		private int value = 0;
		private DownLoad_Type(int value) {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
	}

	/**
	 * Never returns null: a null or empty progress reads as "0%".
	 */
	public String getProgress(){
		if(progress != null && progress.length() > 0){
			return progress;
		}
		return "0%";
	}

	/**
	 * Returns the whole percent of gameSize done, multiplying before dividing so integer division
	 * keeps precision. For example, downedSize 250 with gameSize "1000" gives 25000 / 1000 = 25. A
	 * blank or non-positive size gives 0 instead of dividing by zero.
	 */
	public int getDownloadProgress(){
		long totalBytes = getGameSize(gameSize);
		if(totalBytes <= 0)
			return 0;
		return (int) ((downedSize * 100) / totalBytes);
	}

	/**
	 * A blank value gives 0; text that is not a whole number makes Long.parseLong throw
	 * NumberFormatException.
	 */
	public static long getGameSize(String gameSize){
		if(gameSize == null || gameSize.length() <=0)
			return 0;
		return Long.parseLong(gameSize);
	}

	private boolean needShowError(int errorCode){
		if(errorCode == 1006 ||
				errorCode == 1007 ||
				errorCode == 1009){
			return true;
		}else{
			return false;
		}
	}

	public static void sendFailReason(String gamepack, int errorCode){
	}

	/**
	 * Sends what 0 with the download id boxed as obj, to otherCallBackHandler when set and
	 * otherwise to the UI handler. With neither handler it returns without notifying.
	 */
	private void sendUpdateMsg(final int what, long downid){
		try {
			Handler handler = otherCallBackHandler;
			if( handler !=null){
				Message msg = handler.obtainMessage();
				msg.what = 0;
				msg.obj = downid;
				msg.sendToTarget();
			}else{
				Handler h = DownloadManagerPro.getUiHandler();
				if(h == null){
                    return;
				}

				Message msg = h.obtainMessage();
				msg.what = 0;
				msg.obj = downid;
				msg.sendToTarget();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setHandler(Handler otherhandler){
		try {
			otherCallBackHandler = otherhandler;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int getFailReason(long downid){
		try {
			return (int) DownloadManagerPro.getInstance().getReason(downid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Picks the installer by case-sensitive suffix, and any other suffix does nothing. A null
	 * fileName throws a NullPointerException, which the catch prints.
	 */
	public void install(final Context context){
		try {
			{
				if(fileName.endsWith(".apk")){
					installApk(context);
				}else if(fileName.endsWith(".dpk")){
					Logger.e(TAG,"install dpk");
					installDpk(context);
				}

			}
		}  catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean installApk(Context context){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri inst_uri;
		File file = new File(fileName);
		if (file.length() > 0 && file.exists() && file.isFile()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				inst_uri = FileProvider.getUriForFile(context, "com.example.cloudphone.fileProvider", file);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}else{
				inst_uri = Uri.fromFile(file);
			}

			intent.setDataAndType(inst_uri, "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		}else{
			Toast.makeText(mContext, "安装文件不存在", Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	public void installDpk(final Context context) {
		final File file = new File(fileName);
		if (file.length() > 0 && file.exists() && file.isFile()) {
			final android.app.AlertDialog dialog = DialogUtils.showProgressDialog(context, R.string.please_wait);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String zipTempPath = ApiConfig.storageDir + "zipTemp";
						Logger.e(TAG,"install dpk =" + zipTempPath);
						// The unzipped apk is used to read its package name. The installer is
						// then given the unzipped apk.
						final String apk = FileUtils.unzipApk(file, zipTempPath);
						// An empty path or a missing extracted file skips the install and only
						// dismisses the dialog.
						if (!TextUtils.isEmpty(apk) && new File(apk).exists()) {
							PackageManager pm = mContext.getPackageManager();
							PackageInfo packageInfo = pm.getPackageArchiveInfo(apk, PackageManager.GET_ACTIVITIES);

							// Stores the package name read from the extracted archive against this
							// task's downid. This is skipped when the manager is gone or
							// getPackageArchiveInfo cannot parse the archive.
							if (null != ApiConfig.downloadManager && null != packageInfo) {
								String realPack = packageInfo.packageName;
								ApiConfig.downloadManager.updateRealPack(downid, realPack);
							}
							// The installer intent starts inside a post to the UI handler, so with
							// no UI handler the install is never launched.
							Handler handler = DownloadManagerPro.getUiHandler();
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (dialog != null) {
											dialog.dismiss();
										}
										Intent intent = new Intent(Intent.ACTION_VIEW);
										Uri inst_uri;
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
											inst_uri = FileProvider.getUriForFile(context, "com.example.cloudphone.fileProvider", new File(apk));
											intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										} else {
											inst_uri = Uri.fromFile(new File(apk));
										}
										intent.setDataAndType(inst_uri, "application/vnd.android.package-archive");
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										context.startActivity(intent);
									}
								});
							}
						}else{
							hideInstallProgressDialog(dialog,DownloadManagerPro.getUiHandler());
						}
					} catch (Exception e) {
						e.printStackTrace();
						hideInstallProgressDialog(dialog,DownloadManagerPro.getUiHandler());
					}finally {
						// finally posts a dismissal on every path, so success, failure and the
						// catch all end with the dialog closed whenever a UI handler exists.
						hideInstallProgressDialog(dialog, DownloadManagerPro.getUiHandler());
					}
				}
			}).start();

		}else{
			Toast.makeText(mContext, "安装文件不存在", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Dismisses through handler.post so the dismissal runs on the handler's thread rather than the
	 * worker. Does nothing when either argument is null.
	 */
	private static void hideInstallProgressDialog(final AlertDialog dialog, Handler handler) {
		if (dialog != null && handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * True while a poll message carrying this task's command is queued.
	 */
	public boolean isUpdating(){
		Handler handler = DownloadManagerPro.getDownloadUpdateHandler();
		return handler!= null && handler.hasMessages(COMMON_MSG_ID, command);
	}

	public void startUpdate(){
		startUpdate(update_time);
	}
	/**
	 * Each run re-queues before calling updateData. If updateData decides to stop, its stopUpdate
	 * removes that fresh message; queuing afterwards would restart a poll that had just been
	 * stopped.
	 */
	private Runnable command = new Runnable(){
		@Override
		public void run() {

			try{

				if(DownloadManagerPro.getInstance() == null){
					stopUpdate(); //清除未来的message
					return;
				}
				Handler downloadUpdateHandler = DownloadManagerPro.getDownloadUpdateHandler();
				if(downloadUpdateHandler != null){
					// Removing first keeps at most one pending poll for this task.
					downloadUpdateHandler.removeMessages(COMMON_MSG_ID, this); //先清除之前的
					Message msg = downloadUpdateHandler.obtainMessage();
					msg.what = COMMON_MSG_ID;
					msg.obj = this;
					DebugUtil.debugInfo(TAG, "发送下一次更新的任务");
					downloadUpdateHandler.sendMessageDelayed(msg, update_time);
				}else{
					DebugUtil.debugInfo(TAG, "updateHandler is null, 取消发送下一次更新的任务");
				}

				DebugUtil.debugInfo(TAG, "update run id=" + downid);
				updateData();

			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	/**
	 * 回调下载进度
	 */
	public void startUpdate(int delay){

		try {
			// Clearing any pending poll first means repeated calls still leave a single poll
			// chain.
			stopUpdate();
			Handler handler = DownloadManagerPro.getDownloadUpdateHandler();
			if(handler != null){
				Message msg = handler.obtainMessage();
				msg.what = COMMON_MSG_ID;
				msg.obj = command;
				handler.sendMessage(msg);
			}else{
				DebugUtil.debugInfo(TAG, "updateHandler is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
			DebugUtil.debugInfo(TAG, "DownLoadTask downid=" + downid + "发送更新任务失败");
		}
	}

	/**
	 * Removes only this task's queued poll, leaving other tasks on the same handler running.
	 */
	public void stopUpdate(){
		try {
			Handler handler = DownloadManagerPro.getDownloadUpdateHandler();
			if(handler != null){
                Logger.e(TAG, "stopUpdate remove message");
				handler.removeMessages(COMMON_MSG_ID, command);
			}else{
                Logger.e(TAG, "stopUpdate updateHandler is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public boolean deleteFile(){
		return deleteFile(fileName);
	}

	/**
	 * Returns false for a null name, a missing file, or a delete that fails or throws.
	 */
	public static boolean deleteFile(String fileName){
		try {
			if(fileName != null){
				File file = new File(fileName);
				if(file.exists())
					return file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * True only for a non-empty regular file; a null name throws inside the try and gives false.
	 */
	public static boolean fileIsExists(String fileName) {
		try {
			File file = new File(fileName);
			if (file.length() > 0 && file.exists() && file.isFile()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean fileIsExists() {
		try {
			File file = new File(fileName);
			if (file.length() > 0 && file.exists() && file.isFile()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void updateData(){
		try {
			DownloadManagerPro pro = DownloadManagerPro.getInstance();
			// The slots used are 0 for downloaded bytes, 1 for total bytes and 2 for status.
			long downBytes[] = pro.getBytesAndStatus(downid);

            state = (int) downBytes[2];
            // A negative total means the size is not known yet, so progress uses the caller's
            // gameSize and gameSize stays unchanged. Otherwise gameSize takes the reported total:
            // {512, 2048, RUNNING} gives downedSize 512 and gameSize "2048".
            if(downBytes[1] < 0){
				DebugUtil.debugInfo(TAG, "DownloadTask total size < 0");
				progress = DownloadManagerPro.getProgressPercent(downBytes[0], getGameSize(gameSize));
				downedSize = downBytes[0];
            }else{
                progress = DownloadManagerPro.getProgressPercent(downBytes[0], downBytes[1]);
                downedSize = downBytes[0];
                gameSize = downBytes[1]+"";
            }

			sendUpdateMsg(0, downid);

			// Every isDowned status is also outside pending and running, so together these checks
			// stop polling exactly when the status is no longer pending or running.
			if(isDowned(state)){
				stopUpdate();
			}else if(!isDownloading(state))
				stopUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

    public boolean isFail(int state){
        return state == DownloadManager.STATUS_FAILED;
    }

	public boolean isPause(int downloadStatus) {
		return downloadStatus == DownloadManager.STATUS_PAUSED;
	}
    public static boolean isSuccess(int state){
        return state == DownloadManager.STATUS_SUCCESSFUL;
    }
    public static boolean isDownloading(int downloadStatus) {
        switch (downloadStatus) {
            case DownloadManager.STATUS_PENDING:
            case DownloadManager.STATUS_RUNNING:
                return true;
            default:
                return false;
        }
    }

    /**
     * Includes paused and failed, so a true result means polling can end, not that the download
     * succeeded.
     */
    public boolean isDowned(int downloadStatus) {
        return downloadStatus == DownloadManager.STATUS_SUCCESSFUL || downloadStatus == DownloadManager.STATUS_PAUSED || downloadStatus == DownloadManager.STATUS_FAILED;
		
	}

	/**
	 * Integer division truncates: 1536 gives "1kb/s" and 3145728 gives "3M/s". Zero gives "0B/s",
	 * and a negative count gives an empty string.
	 */
	public static String countDownloadSpeed(long countsize) {
        try {
            if (countsize > 0) {
                if (countsize < 1024) {
                    return countsize + "B/s";
                } else if (countsize < 1024 * 1024) {
                    return countsize / 1024 + "kb/s";
                } else {
                    return countsize / (1024 * 1024) + "M/s";
                }
            } else if (countsize == 0) {
                return "0B/s";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

	/**
	 * Opens the system uninstall screen for packname; any exception from startActivity is printed
	 * and swallowed.
	 */
	public void uninstall(Context c,String packname){
		try {
			Intent uninstall_intent = new Intent();   
		    uninstall_intent.setAction(Intent.ACTION_DELETE);   
		    uninstall_intent.setData(Uri.parse("package:"+packname));   
		    c.startActivity(uninstall_intent);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	    
	}


	public boolean isApkFile() {
		return !TextUtils.isEmpty(fileName) && fileName.endsWith(".apk");
	}

}
