package com.evdenor.manager;

/**
 * Receives a message's rich content, or why it could not be fetched.
 */
public interface PIOMCRichContentListener {

    void onSuccess(String messageId, String richContent);

    /**
     * The id comes back on failure too, to match it to its request.
     */
    void onFailure(String messageId, PIOMCMessageError error);
}
