package com.pelvevik.media.player.vr;

public enum VideoDecodeType {
    Decode_HardWare, Decode_SoftWare
}
