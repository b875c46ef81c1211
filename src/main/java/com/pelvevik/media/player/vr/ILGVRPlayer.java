package com.pelvevik.media.player.vr;

import android.app.Activity;
import android.view.Surface;
import android.view.SurfaceView;

/**
 * Base view of the VR players.
 */
public abstract class ILGVRPlayer extends SurfaceView {
    public ILGVRPlayer(Activity activity) {
        super(activity);
    }

    public abstract void start(VRArg arg);

    public abstract void resume();

    public abstract void pause();

    public abstract void stop();

    /** Head rotation in degrees. */
    public abstract void setHmdRotate(float alpha, float beta, float gamma);

    public abstract Surface getSurface();

    public abstract void setUserAgent(String ua);

    public abstract void setCodecType(VideoDecodeType type);
}
