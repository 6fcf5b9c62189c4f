package com.evdenor.manager;

/**
 * Reply of a request that reports success or failure as text.
 */
public interface PIOCompletionListener {

    void onSuccess(String response);

    void onFailure(String error);
}
