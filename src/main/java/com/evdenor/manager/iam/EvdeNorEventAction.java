package com.evdenor.manager.iam;

/**
 * An action shown when its event is tracked inside its time window: the event type, the window's start and expiry timestamps and the URI to open.
 */
public class EvdeNorEventAction {

    private String eventType;
    /**
     * Start and expiry stay strings as received. Nothing here parses them or checks that start
     * comes before expiry.
     */
    private String startTS;
    private String expiryTS;
    private String actionUri;

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getStartTS() {
        return startTS;
    }

    public void setStartTS(String startTS) {
        this.startTS = startTS;
    }

    public String getExpiryTS() {
        return expiryTS;
    }

    public void setExpiryTS(String expiryTS) {
        this.expiryTS = expiryTS;
    }

    public String getActionUri() {
        return actionUri;
    }

    public void setActionUri(String actionUri) {
        this.actionUri = actionUri;
    }
}
