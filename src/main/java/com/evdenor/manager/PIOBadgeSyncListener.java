package com.evdenor.manager;

/**
 * Outcome of a badge count sync with the server.
 */
public interface PIOBadgeSyncListener {

    /**
     * Called once a badge sync has succeeded.
     */
    void onBadgeSyncedSuccess(String response);

    /**
     * Called once a badge sync has failed.
     */
    void onBadgeSyncedFailure(String error);
}
