package com.evdenor.manager;

/**
 * Reply of a form link fetch, with the in-app session that asked for it.
 */
public interface PIOFormLinkCompletionListener {

    void onSuccess(PIOInternalResponse response, String extra);

    /**
     * Failure also gets the whole reply, so its code and body can be read.
     */
    void onFailure(PIOInternalResponse response, String extra);
}
