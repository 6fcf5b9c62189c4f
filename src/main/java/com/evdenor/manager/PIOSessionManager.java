package com.evdenor.manager;

import java.util.UUID;

/**
 * The id of this run of the app, shared by the events it tracks.
 */
enum PIOSessionManager {
    INSTANCE;

    /**
     * Made once when the enum loads, so it changes only with a new process.
     */
    private final String mSessionId = UUID.randomUUID().toString();

    String getSessionId() {
        return mSessionId;
    }
}
