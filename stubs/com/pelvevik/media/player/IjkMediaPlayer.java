package com.pelvevik.media.player;

/**
 * Stand-in for the native ijk player library (libijkplayer), which LGPlayer, RtcLib and LGVRPlayer
 * also load for their own native methods. The library can't be had here: loadLibrary still asks
 * the system for it, so a missing library shows as UnsatisfiedLinkError to the caller. Playback
 * goes through the system MediaPlayer; the options tune the native decoder and change nothing here.
 */
public class IjkMediaPlayer extends AndroidMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;
    /** fourcc "RV32" */
    public static final int SDL_FCC_RV32 = 'R' | 'V' << 8 | '3' << 16 | '2' << 24;

    public static void loadLibrary() {
        System.loadLibrary("ijkplayer");
    }

    public void setOption(int category, String name, long value) {
    }

    public void setOption(int category, String name, String value) {
    }
}
