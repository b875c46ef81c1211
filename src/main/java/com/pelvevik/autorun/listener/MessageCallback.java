package com.pelvevik.autorun.listener;

import android.os.Message;

/**
 * Receives the messages of a {@link MessageHandler}.
 */
public interface MessageCallback {
    void handleMessage(Message msg);
}
