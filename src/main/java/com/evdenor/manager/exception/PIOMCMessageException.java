package com.evdenor.manager.exception;

/**
 * Thrown by the message center when a call can't be carried out; the message says why.
 */
public class PIOMCMessageException extends Exception {

    /**
     * Checked, so callers must catch or declare it.
     */
    public PIOMCMessageException(String message) {
        super(message);
    }
}
