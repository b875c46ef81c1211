/*
 * Static wrapper over native functions from the ffmpeg and imgutil libraries, which load when the
 * class initializes. A caller gets a handle from loadMediaUrl and passes it to getMediaTotalTime,
 * setImageSize, getFrameBitmap or saveGif, then frees it with release.
 */
package com.pelvevik.imgutil;

import android.graphics.Bitmap;

import java.io.File;

public class ImageUtil {
	static {
		System.loadLibrary("ffmpeg");
		System.loadLibrary("imgutil");
	}
	private static native Object nativeGetImage(Object config, long handle, long timeMs);
	private static native void nativeGetGIF(String savePath, long handle, int fps, long timeLongMs);
	private static native long nativeLoadMediaUrl(String url);
	private static native void nativeRelease(long handle);
	private static native long nativeSetImageSize(long handle, int width, int height);
	private static native long nativeGetMediaTotalTime(long handle);

	public static long getMediaTotalTime(long handle) {
		return nativeGetMediaTotalTime(handle);
	}

	public static Bitmap getFrameBitmap(long handle, long timeMs) {
		return (Bitmap) nativeGetImage(Bitmap.Config.ARGB_8888, handle, timeMs);
	}

	/**
	 * Judges success only by whether a file exists at savePath after the native call: 1 if it
	 * does, else 0. A file already at that path therefore also gives 1.
	 */
	public static long saveGif(long handle, String savePath, long timeLongMs, int fps) {
		nativeGetGIF(savePath, handle, fps, timeLongMs);
		File file=new File(savePath);
		if(file.exists()){
			return 1;
		}
		return 0;
	}

	public static long loadMediaUrl(String url) {
		return nativeLoadMediaUrl(url);
	}

	public static void release(long handle) {
		nativeRelease(handle);
	}

	public static void setImageSize(long handle, int w, int h) {
		nativeSetImageSize(handle, w, h);
	}

}
