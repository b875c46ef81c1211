package com.pelvevik.media.player.vr;

/**
 * Start arguments of a VR player: play mode, video address and hot-spot address.
 */
public class VRArg {
    public LGVR.PlayMode _mode = LGVR.PlayMode.DEEP_VR;
    public String _url;
    public String _hot_url;
}
