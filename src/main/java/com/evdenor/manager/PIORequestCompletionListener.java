package com.evdenor.manager;

/**
 * Reply of a request, handed on whole.
 */
public interface PIORequestCompletionListener {

    void onSuccess(PIOInternalResponse response);

    /**
     * Failure still gets the whole reply, so its code and body can be read.
     */
    void onFailure(PIOInternalResponse response);
}
