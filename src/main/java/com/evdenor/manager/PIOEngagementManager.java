/*
 * Copies the engagement id extra from an intent into persistent storage under engagement_id,
 * through one lazily created shared instance. getInstance builds its storage from the first
 * context it gets, and later calls return that instance whatever context they pass.
 */
package com.evdenor.manager;

import android.content.Context;
import android.content.Intent;

/**
 * Keeps the engagement id of the push that the app handled itself.
 */
class PIOEngagementManager {

    private static PIOEngagementManager INSTANCE;
    private EvdeNorPersistenceManager mPersistenceManager;

    static PIOEngagementManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new PIOEngagementManager(context);
        }
        return INSTANCE;
    }

    private PIOEngagementManager(Context context) {
        mPersistenceManager = new EvdeNorPersistenceManager(context);
    }

    void storeEngagementKey(Intent intent) {
        String engagementId = intent.getStringExtra(EvdeNorManager.EVDENOR_ENGAGEMENTID_KEY);
        // A missing extra gives null from getStringExtra; it is logged and passed to putString as
        // is.
        PIOLogger.v("PIOEngM sEK " + engagementId);
        mPersistenceManager.putString("engagement_id", engagementId);
    }
}
