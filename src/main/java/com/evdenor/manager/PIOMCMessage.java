/*
 * A mutable holder for one message-center entry: its id, text, URLs, center name and two
 * timestamps, each set by a setter and read back unchanged. The Date fields are stored and
 * returned by reference, so changing a Date obtained from a getter also changes the stored
 * message.
 */
package com.evdenor.manager;

import java.util.Date;

/**
 * One message of a message center, as stored from the server's list.
 */
public class PIOMCMessage {

    /**
     * Every field defaults to null, so a getter returns null for anything that was never set.
     */
    private String id;
    private String subject;
    private String message;
    private String iconUrl;
    private String deeplinkUrl;
    /**
     * The icon, deeplink and rich message URLs are independent here; none is required, and no
     * format is checked.
     */
    private String richMessageUrl;
    private String messageCenterName;
    /**
     * Nothing in this class compares the sent and expiry times or checks that expiry comes after
     * sent.
     */
    private Date sentTimestamp;
    private Date expiryTimestamp;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getDeeplinkUrl() {
        return deeplinkUrl;
    }

    public void setDeeplinkUrl(String deeplinkUrl) {
        this.deeplinkUrl = deeplinkUrl;
    }

    public String getRichMessageUrl() {
        return richMessageUrl;
    }

    public void setRichMessageUrl(String richMessageUrl) {
        this.richMessageUrl = richMessageUrl;
    }

    public String getMessageCenterName() {
        return messageCenterName;
    }

    public void setMessageCenterName(String messageCenterName) {
        this.messageCenterName = messageCenterName;
    }

    public Date getSentTimestamp() {
        return sentTimestamp;
    }

    public void setSentTimestamp(Date sentTimestamp) {
        this.sentTimestamp = sentTimestamp;
    }

    public Date getExpiryTimestamp() {
        return expiryTimestamp;
    }

    public void setExpiryTimestamp(Date expiryTimestamp) {
        this.expiryTimestamp = expiryTimestamp;
    }
}
