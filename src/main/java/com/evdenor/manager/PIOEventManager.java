/*
 * Hands each tracked event synchronously to every listener registered so far, and issues random
 * UUID strings as event ids.
 */
package com.evdenor.manager;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every tracked event to each registered listener, on the caller's thread.
 */
enum PIOEventManager {
    INSTANCE;

    interface PIOEventListener {
        void onEventTracked(PIOEvent event);
    }

    /**
     * The copy-on-write list lets trackEvent iterate while another thread registers. A listener
     * added during a dispatch is not seen by that dispatch.
     */
    private final List<PIOEventListener> mListeners = new CopyOnWriteArrayList<>();

    void registerEventListener(PIOEventListener listener) {
        // Null listeners and ones already present (by equals) are ignored, so each listener gets
        // each event once.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    String generateEventID() {
        return UUID.randomUUID().toString();
    }

    void trackEvent(PIOEvent event) {
        PIOLogger.v("PIOEM tE " + event.getEventName());
        for (PIOEventListener listener : mListeners) {
            listener.onEventTracked(event);
        }
    }
}
