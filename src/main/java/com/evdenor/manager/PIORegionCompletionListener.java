package com.evdenor.manager;

/**
 * Told the outcome of one reported geofence or beacon event.
 */
public interface PIORegionCompletionListener {

    /**
     * Id and event type let one listener tell its reports apart.
     */
    void onRegionReported(String regionId, PIORegionEventType regionEventType, PIORegionException error);
}
