package com.evdenor.manager;

import java.util.List;

/**
 * Receives the stored messages of one message center.
 */
public interface PIOMCMessageListener {

    void onSuccess(String messageCenterName, List<PIOMCMessage> messages);

    /**
     * Failure still names the center, so one listener can serve several.
     */
    void onFailure(String messageCenterName, PIOMCMessageError error);
}
