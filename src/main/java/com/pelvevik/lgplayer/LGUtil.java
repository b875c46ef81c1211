package com.pelvevik.lgplayer;

public class LGUtil {
    private static final String TAG = "HL";
    private static boolean loadLibrary = true;

	public static boolean getIsLoadLibrary(){
		return loadLibrary;
	}

	/**
	 * Read when LGPlayer is first loaded; false afterwards (as after a failed load) stops its native calls.
	 */
	public static void setIsLoadLibrary(boolean load){
		loadLibrary = load;
	}
	
    public static void L(String log) {
    }
}
