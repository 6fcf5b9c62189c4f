package com.evdenor.manager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tracked event: its name, timestamp, session id, event id and an extra text.
 */
class PIOEvent {

    private String mEventName;
    private String mTimestamp;
    private String mSessionID;
    private String mExtra;
    private String mEventID;

    String getEventName() {
        return mEventName;
    }

    void setEventName(String eventName) {
        mEventName = eventName;
    }

    void setTimestamp(String timestamp) {
        mTimestamp = timestamp;
    }

    void setSessionID(String sessionID) {
        mSessionID = sessionID;
    }

    void setExtra(String extra) {
        mExtra = extra;
    }

    void setEventID(String eventID) {
        mEventID = eventID;
    }

    /**
     * The event as a JSON object string; unset fields are left out.
     */
    String getJson() {
        // putOpt skips null values, so an unset field has no key rather than a JSON null.
        JSONObject json = new JSONObject();
        try {
            json.putOpt("name", mEventName);
            json.putOpt("timestamp", mTimestamp);
            json.putOpt("sessionId", mSessionID);
            json.putOpt("eventId", mEventID);
            json.putOpt("extra", mExtra);
        } catch (JSONException e) {
            // On failure the fields put so far are still returned.
            PIOLogger.v("PIOE gJ " + e.getMessage());
        }
        return json.toString();
    }

    /**
     * Logging an event prints its JSON.
     */
    @Override
    public String toString() {
        return getJson();
    }
}
