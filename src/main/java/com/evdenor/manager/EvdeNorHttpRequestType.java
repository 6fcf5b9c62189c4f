package com.evdenor.manager;

/**
 * The server's request types. Each one's URL path is its name in lower case without "TYPE_".
 */
enum EvdeNorHttpRequestType {
    /**
     * Each constant's URL path comes from its name, so renaming a constant changes the URL.
     */
    TYPE_REGISTER,
    TYPE_CONFIG,
    TYPE_CRASH_REPORT,
    TYPE_ENGAGEMENT,
    TYPE_EMAIL_CONVERSION,
    TYPE_PUSH_CONVERSION,
    TYPE_GEOFENCE_BEACON,
    TYPE_INAPP_MSG,
    TYPE_MESSAGE_CENTER,
    TYPE_MSG_CENTER_BADGE,
    TYPE_MC_OPEN_EVENT,
    TYPE_MC_DISPLAY_EVENT
}
