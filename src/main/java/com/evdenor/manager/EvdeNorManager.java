package com.evdenor.manager;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's start. getInstance loads the configuration, follows the app's activities and creates
 * the managers that act on tracked events.
 */
public final class EvdeNorManager {

    /**
     * The push payload's engagement id key.
     */
    public static final String EVDENOR_ENGAGEMENTID_KEY = "ei";

    /**
     * Result extra that an app's push receiver sets to one of the PUSH_ values below.
     */
    public static final String PUSH_STATUS = "push_status";
    /**
     * Values for PUSH_STATUS.
     */
    public static final int PUSH_UNHANDLED = 0;
    public static final int PUSH_HANDLED_NOTIFICATION = 1;
    public static final int PUSH_HANDLED_IN_APP = 2;

    private static final String LIB_VERSION = "2.0.6";

    private static EvdeNorManager INSTANCE;

    private Context mContext;

    /**
     * Holds the application context, so a passed activity is not kept alive.
     */
    public static synchronized EvdeNorManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new EvdeNorManager(context.getApplicationContext());
        }
        return INSTANCE;
    }

    private EvdeNorManager(Context context) {
        mContext = context;
        // The configuration is read before any other manager is created.
        PIOConfigurationManager.INSTANCE.init(context);
        PIONotificationManager.INSTANCE.init(context);
        PIODeviceProfiler.INSTANCE.init(context);
        PIOUserManager.INSTANCE.init(context);
        if (context instanceof Application) {
            // Normally true, since the context is always the application context.
            PIOAppLifecycleManager.INSTANCE.registerActivityLifecycleCallbacks((Application) context);
        }
        PIOCrashLogManager.getInstance(context);
        PIOInAppMessageManager.getInstance(context);
        PIOMessageCenterManager.getInstance(context);
        // Creating it registers it as an event listener, so trackEvent can open stored actions.
        EvdeNorLocalEventProcessor.getInstance(context);
        PIOLogger.v("EVNM init configured: " + PIOConfigurationManager.INSTANCE.isConfigured());
    }

    public static String getLibVersion() {
        return LIB_VERSION;
    }

    /**
     * Hands an event with this name to every event listener of the SDK.
     */
    public void trackEvent(String eventName) {
        PIOEvent event = new PIOEvent();
        event.setEventName(eventName);
        // Milliseconds and an offset with a colon, for example a time ending in .123+03:00.
        event.setTimestamp(PIOCommonUtils.getCurrentDateStr("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"));
        event.setSessionID(PIOSessionManager.INSTANCE.getSessionId());
        event.setEventID(PIOEventManager.INSTANCE.generateEventID());
        PIOEventManager.INSTANCE.trackEvent(event);
    }

    /**
     * Registers this device with the server: its id, its push token, the registered user and
     * the registration context of the SDK's providers.
     */
    public void registerApp() {
        Map<String, String> registration = new HashMap<>();
        registration.put("di", PIODeviceProfiler.INSTANCE.getUUID());
        // A missing push token is sent as an empty value.
        registration.put("dt", new EvdeNorPersistenceManager(mContext).getString("registration_key"));
        String userId = PIOUserManager.INSTANCE.getRegisteredUserId();
        if (!TextUtils.isEmpty(userId)) {
            registration.put("uid", userId);
        }
        Map<String, String> context = PIONotificationManager.INSTANCE.provideContext(PIOContextType.REGISTER);
        if (context != null) {
            // Provider keys named di, dt or uid replace the values set above.
            registration.putAll(context);
        }
        Map<String, String> params = new HashMap<>();
        // The registration is URL-encoded into one query string and sent as the single payload
        // parameter.
        params.put("payload", PIOCommonUtils.mapToUrlQueryString(registration, true));
        PIOEngagementRequestManager.getInstance(mContext).sendRequest(params, EvdeNorHttpRequestType.TYPE_REGISTER);
    }
}
