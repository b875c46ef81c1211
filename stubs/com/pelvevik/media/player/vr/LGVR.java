package com.pelvevik.media.player.vr;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Stand-in for the Java face of the native DeepVR panorama renderer. There is no renderer here:
 * the player draws straight onto the display surface, flat, so the view direction and the frame
 * reports of the real renderer are absent.
 */
public class LGVR {
    public enum PlayMode {
        DEEP_VR;

        public int getValue() {
            return ordinal();
        }
    }

    public interface OnFrameComingListener {
        void onFrameComming();
    }

    private static LGVR instance;
    private SurfaceHolder holder;

    public static synchronized LGVR getInstance() {
        if (instance == null) {
            instance = new LGVR();
        }
        return instance;
    }

    public void setup(PlayMode mode) {
    }

    public void prepareAsync(Context context) {
    }

    public void setDisplay(SurfaceHolder holder) {
        this.holder = holder;
    }

    public Surface getShowSurface() {
        return holder == null ? null : holder.getSurface();
    }

    public void surfaceDestoryed() {
        holder = null;
    }

    public void start() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void stopDeepVR() {
    }

    public void _setPanoRotate(float alpha, float beta, float gamma) {
    }

    public void registerFrameComming(OnFrameComingListener listener) {
    }
}
