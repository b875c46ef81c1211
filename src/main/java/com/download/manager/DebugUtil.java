/*
 * Holds debug hooks with empty bodies, so calls to debug and debugInfo have no effect, plus a
 * method that removes the download log file.
 */
package com.download.manager;

import com.pelvevik.autorun.network.ApiConfig;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DebugUtil {

	synchronized public static void debug(Throwable e) {
	}

	synchronized public static void debugInfo(String info) {
		debugInfo("", info);
	}

	synchronized public static void debugInfo(String tag, String info) {
	}
	
	public static void deleteLogFile(){
		try {
			// storageDir is joined to "log" with no separator, so it must end with one for the
			// path to fall inside it.
			String path = ApiConfig.storageDir + "log" + File.separator + "downloadlog.txt";
			File file = new File(path);
			// A missing file is left alone, and failures are printed, not thrown.
			if(file.exists()){
				file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static String getThrowableInfo(Throwable e) {
		String info = null;
		try {
			StringWriter stringWriter = new StringWriter();
			PrintWriter writer = new PrintWriter(stringWriter);
			e.printStackTrace(writer);
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			info = f.format(new Date()) + " : " + stringWriter.toString() + "\r\n\r\n\r\n"; 
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return info;
	}
	
	public static boolean isDebug;
}
