/*
 * Stores and reads the registered user id in persistent storage under a single key.
 */
package com.evdenor.manager;

import android.content.Context;

/**
 * The app's user id for this device, kept across launches.
 */
enum PIOUserManager {
    INSTANCE;

    private EvdeNorPersistenceManager mPersistenceManager;

    void init(Context context) {
        mPersistenceManager = new EvdeNorPersistenceManager(context);
    }

    void registerUserId(String userId) {
        // init must have run first, since mPersistenceManager is null until then.
        mPersistenceManager.putString("registered_user_id", userId);
    }

    String getRegisteredUserId() {
        // Before init this returns null instead of reading storage.
        return mPersistenceManager == null ? null : mPersistenceManager.getString("registered_user_id");
    }
}
