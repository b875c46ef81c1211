package com.pelvevik.autorun.listener;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Main-thread handler that forwards each message to its owner. The owner is held weakly, so
 * pending messages do not keep a closed screen alive; messages arriving after it is gone are dropped.
 */
public class MessageHandler extends Handler {
    private final WeakReference<MessageCallback> ownerRef;

    public MessageHandler(MessageCallback owner) {
        super(Looper.getMainLooper());
        ownerRef = new WeakReference<>(owner);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageCallback owner = ownerRef.get();
        if (owner != null) {
            owner.handleMessage(msg);
        }
    }
}
