package com.evdenor.manager;

import java.util.List;

/**
 * Told the names of the message centers that received messages.
 */
public interface PIOMessageCenterUpdateListener {

    /**
     * Gets only center names, not the messages themselves.
     */
    void onUpdate(List<String> messageCenters);
}
