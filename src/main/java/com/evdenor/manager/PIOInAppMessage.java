/*
 * Holds the details of one in-app message: engagement id, start and expiry timestamps as strings,
 * the action Uri and the event type. It has plain getters and setters with no checks, and toString
 * prints all five fields for logging.
 */
package com.evdenor.manager;

import android.net.Uri;

public class PIOInAppMessage {

    // ********************************** Private Members ***************************************//

    private String engagementID;

    /**
     * The timestamps are kept as raw strings; nothing here parses them or checks their format.
     */
    private String iamStartTS;

    private String iamExpiryTS;

    private Uri iamActionUri;

    private String iamEventType;

    // ********************************** Public Methods ****************************************//

    public String getEngagementID() {
        return engagementID;
    }

    public void setEngagementID(String engagementID) {
        this.engagementID = engagementID;
    }

    public String getIamStartTS() {
        return iamStartTS;
    }

    public void setIamStartTS(String iamStartTS) {
        this.iamStartTS = iamStartTS;
    }

    public String getIamExpiryTS() {
        return iamExpiryTS;
    }

    public void setIamExpiryTS(String iamExpiryTS) {
        this.iamExpiryTS = iamExpiryTS;
    }

    public Uri getIamActionUri() {
        return iamActionUri;
    }

    public void setIamActionUri(Uri iamActionUri) {
        this.iamActionUri = iamActionUri;
    }

    public String getIamEventType() {
        return iamEventType;
    }

    public void setIamEventType(String iamEventType) {
        this.iamEventType = iamEventType;
    }

    @Override
    public String toString() {
        // String fields are printed inside single quotes and the Uri without them; a field that
        // was never set prints as null.
        return "PIOInAppMessage{" +
                "engagementID='" + engagementID + '\'' +
                ", iamStartTS='" + iamStartTS + '\'' +
                ", iamExpiryTS='" + iamExpiryTS + '\'' +
                ", iamActionUri=" + iamActionUri +
                ", iamEventType='" + iamEventType + '\'' +
                '}';
    }
}
