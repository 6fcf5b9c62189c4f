/*
 * Loads the SDK's settings once from the bundled JSON asset and turns them into server URLs. init
 * must run first. If the asset cannot be read, the configuration stays null, isConfigured is
 * false, and every URL method returns null. Device URLs add the encoded device id and registered
 * user id as query parameters to a request type's base URL.
 */
package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import java.net.URLEncoder;

/**
 * Holds the SDK's settings, read from assets/evdenor_config.json, and builds the server's request
 * URLs from them: apiHost, "/", the request type's path, "/", the API key.
 */
enum PIOConfigurationManager {
    INSTANCE;

    private PIOConfiguration mConfiguration;
    private EvdeNorPersistenceManager mPersistenceManager;

    void init(Context context) {
        mPersistenceManager = new EvdeNorPersistenceManager(context);
        try {
            // Any failure while opening, reading or parsing the asset ends in the catch below, and
            // only the log records it.
            mConfiguration = new PIOConfiguration(PIORequestManager.read(context.getAssets().open("evdenor_config.json")));
            // Each successful init copies the project id, and GCM as the notification service,
            // into the shared settings.
            mPersistenceManager.putString("project_id", mConfiguration.getGoogleProjectId());
            mPersistenceManager.putString("notification_service", "GCM");
        } catch (Exception e) {
            PIOLogger.e("PIOCM i Unable to read evdenor_config.json: " + e.getMessage());
        }
    }

    /**
     * True once an API key and an account token are set.
     */
    boolean isConfigured() {
        return mConfiguration != null && !TextUtils.isEmpty(mConfiguration.getApiKey())
                && !TextUtils.isEmpty(mConfiguration.getAccountToken());
    }

    String getApiKey() {
        return mConfiguration == null ? null : mConfiguration.getApiKey();
    }

    String getNotificationService() {
        return mPersistenceManager == null ? null : mPersistenceManager.getString("notification_service");
    }

    /**
     * Updates both the loaded configuration and the stored value; each is skipped if init has not
     * created it.
     */
    void setProjectId(String projectId) {
        if (mConfiguration != null) {
            mConfiguration.setGoogleProjectId(projectId);
        }
        if (mPersistenceManager != null) {
            mPersistenceManager.putString("project_id", projectId);
        }
    }

    /**
     * The URL of a request type, or null while the SDK is not configured.
     */
    String getURLForRequestType(EvdeNorHttpRequestType type) {
        if (!isConfigured()) {
            return null;
        }
        // substring(5) drops the "TYPE_" prefix, so TYPE_MSG_CENTER_BADGE gives
        // apiHost/msg_center_badge/apiKey.
        return mConfiguration.getApiHost() + "/" + type.name().substring(5).toLowerCase() + "/"
                + mConfiguration.getApiKey();
    }

    String composeIAMFetchUrl(Context context, EvdeNorHttpRequestType type) {
        return composeDeviceUrl(context, type);
    }

    String composeMsgCenterBadgingUrl(Context context, EvdeNorHttpRequestType type) {
        return composeDeviceUrl(context, type);
    }

    /**
     * Ends in "&mc=": the caller appends the message center's name.
     */
    String composeMessageCenterUrl(Context context, EvdeNorHttpRequestType type) {
        String url = composeDeviceUrl(context, type);
        return url == null ? null : url + "&mc=";
    }

    private String composeDeviceUrl(Context context, EvdeNorHttpRequestType type) {
        String url = getURLForRequestType(type);
        if (url == null) {
            return null;
        }
        // Both managers are initialized with this context before they are read.
        PIODeviceProfiler.INSTANCE.init(context);
        PIOUserManager.INSTANCE.init(context);
        String userId = PIOUserManager.INSTANCE.getRegisteredUserId();
        try {
            // A null user id becomes an empty uid, giving a URL that ends in "&uid=".
            return url + "?di=" + URLEncoder.encode(PIODeviceProfiler.INSTANCE.getUUID(), "UTF-8")
                    + "&uid=" + (userId == null ? "" : URLEncoder.encode(userId, "UTF-8"));
        } catch (Exception e) {
            // Any exception while building or encoding the URL makes the method return null
            // instead of a URL.
            PIOLogger.v("PIOCM cDU " + e.getMessage());
            return null;
        }
    }
}
