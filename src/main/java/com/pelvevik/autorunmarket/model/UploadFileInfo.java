/*
 * Wraps a DownLoadTask for the upload list, copying its icon URL, name, download URL and size into
 * public fields, and offers static helpers for upload keys, looking up a task by icon URL, and
 * fingerprinting a file. computeFileHash joins a hash of the file size with either a whole-file
 * hash or a hash of two small samples. It then appends a key that large files rehash with 32 bytes
 * taken every 100 MB, and hashes the whole string once more.
 */
package com.pelvevik.autorunmarket.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.download.manager.DownLoadTask;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.util.FileHashUtil;
import com.pelvevik.autorun.util.NetUtil;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * 存放上传的文件信息
 */
public class UploadFileInfo   {

	//签名用的key，与文件信息一起做hash生成文件标识
	private static String secretKey = "YOUR_SIGNATURE_KEY";
	private static int sizeLimit = 100*1024*1024;//100M
	/**
	 * 50 MB, the first offset sampled in large files.
	 */
	private static int sampleOffset = sizeLimit/2;//采样偏移的起始位置
	public static final String UPLOAD_PREFIX = "upload_";
	public DownLoadTask task;
	public String iconPath;
	public Drawable appIcon;
	public String uploadKey;
	
	/**
	 * A null task leaves every copied field null.
	 */
	public UploadFileInfo(DownLoadTask task){
		this.task = task;
		if(task!=null){
			iconUrl = task.icon;
			this.gameName = task.gamename;
			this.downUrl = task.downUrl;
			this.gameSize = task.gameSize;
			iconPath = iconUrl;
		}
	}
	
	public UploadFileInfo() {
		
	}
	public String iconUrl;
	public String gameName;
	public String downUrl;
	public String gameSize;
	public String uploadTime;
	
	
	/**
	 * Two calls in the same millisecond return the same key.
	 */
	public static String createKey(){
		return new StringBuilder(UPLOAD_PREFIX).append(System.currentTimeMillis()).toString();
	}
	
	/**
	 * Returns null when no task matches the icon URL or the lookup throws; a found task is
	 * replaced by the result of checkDownloadTaskRecord.
	 */
	public static DownLoadTask loadTaskByIcon(Context context, String iconUrl){
		try {
			DownLoadTask task = ApiConfig.downloadManager.getDownLoadTaskInfoByIconUrl(iconUrl);
			if(task!=null){
				task = ApiConfig.downloadManager.checkDownloadTaskRecord(context, task);
			}
			return task;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String keyOf(UploadFileInfo t){
		return new StringBuilder(UPLOAD_PREFIX).append(t.uploadKey).toString();
	}
	
	public String getKey(){
		return keyOf(this);
	}
	
	public static String computeFileHash(String filePath){
		RandomAccessFile raf = null;
		try {
			File file = new File(filePath);
			if(!file.exists()){
				return null;
			}
			raf = new RandomAccessFile(file, "r");
			String key = NetUtil.hashString(secretKey);
			long fileSize = raf.length();
			String fileSizeStr = NetUtil.hashString(String.valueOf(fileSize));
			StringBuilder hashStr = new StringBuilder();
			// Files of up to 630 bytes are hashed whole; larger ones are sampled, e.g. a 1000-byte
			// file gives bytes 300–329 and 670–699.
			if(fileSize<=630){
				raf.close();
				String fileMd5 = FileHashUtil.getFileHash(filePath);
				hashStr.append(fileSizeStr).append(fileMd5);
			}else{
				byte[] sample = new byte[30*2];
				raf.seek(300);
				raf.read(sample, 0, 30);
				raf.seek(fileSize-330);
				raf.read(sample, 30, 30);
				String sampleStr = NetUtil.hashBytes(sample);
				hashStr.append(fileSizeStr).append(sampleStr);
				//大文件从50M处开始，每隔100M读取32字节，与当前key拼接后重新计算key
				if(fileSize>=sizeLimit){
					long offset = sampleOffset;
					for(;fileSize>sizeLimit;){
						raf.seek(offset);
					    byte[] raw = new byte[64];
					    byte[] keyBytes = key.getBytes();
					    // The current key's bytes fill the start of the 64-byte buffer and 32 file
					    // bytes follow them; hashing the buffer gives the next key.
					    System.arraycopy(keyBytes, 0, raw, 0, keyBytes.length);
						raf.read(raw, keyBytes.length, 32);
						key = NetUtil.hashBytes(raw);
						fileSize -= sizeLimit;
						offset += sizeLimit;
					}
				}
				raf.close();
			}
			return NetUtil.hashString(hashStr.toString()+key);  //结尾再做一次hash
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the file is closed and null is returned.
			if(raf!=null){
				try { raf.close(); } catch (Exception ignored) {}
			}
		}
		return null;
	}
}
