package com.evdenor.manager;

/**
 * One HTTP reply as the request managers see it: the status code (-1 when no reply came), the
 * body, its content type and the extra data the request carried.
 */
public class PIOInternalResponse {

    /**
     * -1 marks that no HTTP reply came, and response then holds the exception text.
     */
    private int responseCode;
    private String response;
    private String contentType;
    /**
     * Copied from the request's httpRequestExtraData, so a caller can match the reply to its
     * request.
     */
    private String extra;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
