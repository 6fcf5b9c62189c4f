/*
 * Keeps the app's notification preferences in the SDK's shared settings file so they survive
 * restarts. init must run before any accessor, since each accessor goes through the persistence
 * manager that init creates.
 */
package com.evdenor.manager;

import android.content.Context;

/**
 * The app's notification settings: the notification count, stacking, the default icons and the
 * small icon's colour, kept across launches.
 */
enum PIOAppConfigManager {
    INSTANCE;

    private EvdeNorPersistenceManager mPersistenceManager;

    void init(Context context) {
        mPersistenceManager = new EvdeNorPersistenceManager(context);
    }

    /**
     * An unset value reads as 0, and an unset stacking flag reads as false, so an unset value
     * looks the same as a stored 0.
     */
    int getNotificationCount() {
        return mPersistenceManager.getInt("notification_count");
    }

    void setNotificationCount(int count) {
        // The commit result is dropped, so a failed write is not reported to the caller.
        mPersistenceManager.putInt("notification_count", count);
    }

    boolean getNotificationStacked() {
        return mPersistenceManager.getBoolean("notification_stacked");
    }

    void setNotificationStacked(boolean stacked) {
        mPersistenceManager.putBoolean("notification_stacked", stacked);
    }

    int getDefaultSmallIcon() {
        return mPersistenceManager.getInt("default_small_icon");
    }

    void setDefaultSmallIcon(int resourceId) {
        mPersistenceManager.putInt("default_small_icon", resourceId);
    }

    int getDefaultLargeIcon() {
        return mPersistenceManager.getInt("default_large_icon");
    }

    void setDefaultLargeIcon(int resourceId) {
        mPersistenceManager.putInt("default_large_icon", resourceId);
    }

    int getSmallIconColor() {
        return mPersistenceManager.getInt("small_icon_color");
    }

    void setSmallIconColor(int color) {
        mPersistenceManager.putInt("small_icon_color", color);
    }
}
