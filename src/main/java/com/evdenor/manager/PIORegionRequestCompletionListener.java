package com.evdenor.manager;

/**
 * Told the reply of one region event request.
 */
public interface PIORegionRequestCompletionListener {

    /**
     * Region id and type come back so the reply can be matched.
     */
    void onRegionRequestComplete(PIOInternalResponse response, String regionId, PIORegionEventType regionEventType, PIORegionException error);
}
