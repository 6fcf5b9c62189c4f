/*
 * Passes each incoming push intent to every registered listener, in registration order, on the
 * caller's thread.
 */
package com.evdenor.manager;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands a push to each registered push message listener.
 */
enum EvdeNorPushHandler {
    INSTANCE;

    interface PushMessageListener {
        void onPushMessageReceived(Context context, Intent intent);
    }

    /**
     * Copy-on-write, so handlePushMessage iterates over a snapshot even while another thread adds
     * listeners.
     */
    private final List<PushMessageListener> mListeners = new CopyOnWriteArrayList<>();

    boolean hasRegisteredListener(PushMessageListener listener) {
        return mListeners.contains(listener);
    }

    void registerPushMessageListener(PushMessageListener listener) {
        // A null listener, or one already present (compared with equals), is ignored, so no
        // listener gets the same push twice.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    void handlePushMessage(Context context, Intent intent) {
        PIOLogger.v("PIOPH hPM listeners: " + mListeners.size());
        for (PushMessageListener listener : mListeners) {
            listener.onPushMessageReceived(context, intent);
        }
    }
}
