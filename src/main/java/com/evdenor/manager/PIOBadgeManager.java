/*
 * Sets the app icon badge count, persists it, and either shows it at once or first syncs it to the
 * server. setBadgeCount stores the count, listener and force flag in fields and then hands the
 * count to PIOBadgeRequestManager. The response comes back through onSuccess or onFailure, which
 * read those fields. A second call made before the first response therefore replaces the values
 * the first response will apply. Badging is controlled by a persisted flag that defaults to
 * enabled.
 */
package com.evdenor.manager;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

class PIOBadgeManager implements PIOCompletionListener {

    private  Context mContext;
    /**
     * Created lazily by getInstance without locking; the context from the first call is kept and
     * later arguments are ignored.
     */
    private static PIOBadgeManager INSTANCE;
    private EvdeNorPersistenceManager mPersistenceManager;
    private PIOBadgeRequestManager mBadgeRequestManager;
    /**
     * The onSuccess and onFailure callbacks read these values from the latest setBadgeCount call.
     */
    private int mBadgeCount;
    private PIOBadgeSyncListener mBadgeSyncListener;
    private boolean mIsForceSetBadge;

    public static PIOBadgeManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new PIOBadgeManager(context);
        }

        return INSTANCE;
    }

    private PIOBadgeManager(Context context) {
        mContext = context;
        mPersistenceManager = new EvdeNorPersistenceManager(mContext);
        mBadgeRequestManager = new PIOBadgeRequestManager();
        mBadgeRequestManager.init(mContext);
        mBadgeRequestManager.registerCompletionListener(this);
    }

    public void setBadgeCount(int badgeCount , boolean forceSetBadge,boolean syncWithServer, PIOBadgeSyncListener badgeSyncListener){

        // A negative count such as -1 is logged and dropped before any field or stored value
        // changes, and the listener is never called.
        if(!isCountValid(badgeCount)){
            PIOLogger.d("PIOBM Badge Count value should be greater than or equal to 0");
            return;
        }

        mBadgeSyncListener = badgeSyncListener;
        mIsForceSetBadge = forceSetBadge;
        setBadgeCount(badgeCount,syncWithServer);
    }

    protected void setBadgeCount(int badgeCount , boolean syncWithServer) {

        boolean isBadgingEnabled = isBadgingEnabled();
        PIOMessageCenterManager
                .getInstance(mContext).isMessageCenterEnabled();

        // Assigned before the enabled check, so this field changes even when badging is off.
        mBadgeCount = badgeCount;

        if(isBadgingEnabled){
            PIOLogger.d("PIOBM sBC"+isBadgingEnabled+syncWithServer);

            // Persisted before any server call, so getBadgeCount returns the new value even if the
            // sync later fails.
            mPersistenceManager.putInt("msg_center_badge_count", badgeCount);

            if(syncWithServer){
                mBadgeRequestManager.sendRequest(badgeCount);
            } else{
                showBadgeOnAppIcon(badgeCount);
            }

        } else {
            PIOLogger.v("Please enable message center badging by using " +
                    "setIsMessageCenterBadgingEnabled() API");
        }
    }

    public void showBadgeOnAppIcon(int badgeCount){
        PIOLogger.d("PIOBM SBOAI"+badgeCount);

        try {
            ShortcutBadger.applyCount(mContext,badgeCount);
        } catch (Exception e) {
            PIOLogger.d("PIOBM sBOAI error :"+e.getMessage());
        }
    }

    public int getBadgeCount() {
        return mPersistenceManager.getInt("msg_center_badge_count") ;
    }

    private boolean isCountValid(int count){
        return count >= 0;
    }

    public boolean isBadgingEnabled() {
        return mPersistenceManager.getBoolean("messageCenterBadgingEnabled",true);
    }

    public void setBadgingEnabled(boolean enabled) {
        mPersistenceManager.putBoolean("messageCenterBadgingEnabled", enabled);
    }

    @Override
    public void onSuccess(String responseMessage) {
        showBadgeOnAppIcon(mBadgeCount);
        if (mBadgeSyncListener != null)
            mBadgeSyncListener.onBadgeSyncedSuccess(responseMessage);
    }

    @Override
    public void onFailure(String error) {
        // A failed sync updates the icon only when the caller forced it; the listener is told
        // either way.
        if(mIsForceSetBadge)
            showBadgeOnAppIcon(mBadgeCount);
        if (mBadgeSyncListener != null)
            mBadgeSyncListener.onBadgeSyncedFailure(error);
    }
}
