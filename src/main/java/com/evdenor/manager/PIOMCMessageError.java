/*
 * Lists the message center failure kinds, each with a fixed message. The description is mutable,
 * and because each constant is a single shared instance, a description set through the protected
 * setter stays visible to every later user of that constant until it is set again.
 */
package com.evdenor.manager;

public enum PIOMCMessageError {

    ERROR_EMPTY_RESPONSE("Empty Response Payload"),
    ERROR_INVALID_PAYLOAD("Invalid Response Payload"),
    ERROR_INVALID_URL("Invalid Url"),
    ERROR_INVALID_RESPONSE_STATUS("Invalid Server Response"),
    ERROR_MAX_RETRY_COUNT_REACHED("Request timeout due to max no. of retries reached.");


    private String errorMessage;
    private String errorDescription;

    PIOMCMessageError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    protected void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }
}
