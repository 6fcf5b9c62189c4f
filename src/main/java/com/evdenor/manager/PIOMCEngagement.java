/*
 * Holds one message center engagement: an engagement id, an event time stamp kept as a string, a
 * user id and the engagement type. All fields start null and are filled one by one through the
 * setters, and toString joins them for logging, printing null for any field left unset.
 */
package com.evdenor.manager;

class PIOMCEngagement {

    private String engagementId;
    private String eventTimeStamp;
    private String userId;
    private PIOMCEngagementType type;

    public String getEngagementId() {
        return engagementId;
    }

    public void setEngagementId(String engagementId) {
        this.engagementId = engagementId;
    }

    public String getEventTimeStamp() {
        return eventTimeStamp;
    }

    public void setEventTimeStamp(String eventTimeStamp) {
        this.eventTimeStamp = eventTimeStamp;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public PIOMCEngagementType getType() {
        return type;
    }

    public void setType(PIOMCEngagementType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "PIOMCEngagement{" +
                "engagementId='" + engagementId + '\'' +
                ", eventTimeStamp='" + eventTimeStamp + '\'' +
                ", userId='" + userId + '\'' +
                ", type=" + type +
                '}';
    }
}
