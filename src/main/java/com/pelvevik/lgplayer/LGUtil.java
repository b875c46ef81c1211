package com.pelvevik.lgplayer;

public class LGUtil {
    private static final String TAG = "HL";
    private static boolean loadLibrary = true;

	public static boolean getIsLoadLibrary(){
		return loadLibrary;
	}

	/**
	 * Only matters before LGPlayer is first loaded.
	 */
	public static void setIsLoadLibrary(boolean load){
		loadLibrary = load;
	}
	
    public static void L(String log) {
    }
}
