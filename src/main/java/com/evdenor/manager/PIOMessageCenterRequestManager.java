/*
 * Sends message center HTTP requests and hands their results to one registered completion
 * listener. fetchMessagesForMessageCenter issues a GET for a named center's messages,
 * fetchRichContentForMessage a GET to a message's form link, and trackMCEngagement a POST for an
 * open or display event; each builds a string map of request settings and passes it to send.
 * Responses arrive through onResponse, which routes them, like the local failures, through
 * notifyCompletionListener. A single in-progress flag guards only the message fetch.
 */
package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to issue the message center requests
 */
final class PIOMessageCenterRequestManager extends PIORequestManager {

    /**
     * Set only when a message fetch is sent, and cleared by any non-null response, whichever
     * request it answers.
     */
    private boolean mRequestInProgress;
    private String mMessageCenterName;
    private PIORequestCompletionListener mCompletionListener;
    private String mResponseData;

    @Override
    public void init(Context context) {
        super.init(context);
    }

    //Register the message center request completion and error listeners.
    public void registerCompletionListener(PIORequestCompletionListener listener) {
        mCompletionListener = listener;
    }

    // Fetch all messages for a message center.
    public void fetchMessagesForMessageCenter(String messageCenterName) {

        // A second fetch while one is pending is dropped without notifying the listener.
        if (mRequestInProgress) {
            PIOLogger.v("PIOMCReqM fMFMC Request already in progress... ignoring the new request");

            PIOLogger.d("[PIOMessageCenter] Not fetching messages. Error: Previous request is in progress or SDK is not configured with APIKey and AccountToken.");

            return;
        }

        // Stored before getRequestUrl runs, because that method reads the name from this field.
        mMessageCenterName = messageCenterName;

        String requestUrl = getRequestUrl();

        PIOLogger.v("PIOMCRM fMFCM Request Url ::" + requestUrl);

        if (!TextUtils.isEmpty(requestUrl)) {

            // Set only once a usable URL exists, so a failed URL build leaves later fetches
            // allowed.
            mRequestInProgress = true;

            PIOLogger.d(" [PIOMessageCenter] Fetch messages for MessageCenter: " + mMessageCenterName + ", Requested URL: " + requestUrl);

            Map<String, String> requestConfigMap = new HashMap<>();
            requestConfigMap.put("httpRequestUrl", requestUrl);
            requestConfigMap.put("httpRequestHeaderAccept", "application/json");
            requestConfigMap.put("httpRequestType", "GET");
            // The extra-data slot carries the API key here and the message id in
            // fetchRichContentForMessage.
            requestConfigMap.put("httpRequestExtraData", PIOConfigurationManager.INSTANCE.getApiKey());

            send(requestConfigMap);

        } else {

            notifyCompletionListener(false, null,"Message Center not supported", null, null);

            PIOLogger.d("[PIOMessageCenter] Unable to create URL for MessageCenter: " + mMessageCenterName);
        }
    }

    // Fetch rich content for the message
    void fetchRichContentForMessage(String messageId , String formLink) {

        if (!TextUtils.isEmpty(formLink)) {

            PIOLogger.d("[PIOMessageCenter] Fetch rich content for  message, formlink URL: " + formLink);

            Map<String, String> requestConfigMap = new HashMap<>();
            requestConfigMap.put("httpRequestUrl", formLink);
            requestConfigMap.put("httpRequestType", "GET");
            requestConfigMap.put("httpRequestExtraData", messageId);
            send(requestConfigMap);
        } else {

            PIOLogger.d("[PIOMessageCenter] Formlink URL not available to fetch the content");
            notifyCompletionListener(false, null, "Form link is invalid", null, null);
        }
    }

    //Track Message Center engagement to server.
    void trackMCEngagement(PIOMCEngagementType type, Map<String, String> bodyParams) {

        // Starts empty, so any type the switch does not match ends in the empty-URL return below.
        String url = "";

        switch (type) {

            case MSG_OPEN:

                url = PIOConfigurationManager.INSTANCE.getURLForRequestType(EvdeNorHttpRequestType.TYPE_MC_OPEN_EVENT);
                break;

            case MSG_DISPLAY:

                url = PIOConfigurationManager.INSTANCE.getURLForRequestType(EvdeNorHttpRequestType.TYPE_MC_DISPLAY_EVENT);
                break;
        }

        if (TextUtils.isEmpty(url)) {

            PIOLogger.d("[PIOMessageCenter] MessageCenter engagement not tracked, requested URL or payload is nil. URL: %s Payload: %s", url, PIOCommonUtils.mapToUrlQueryString(bodyParams, true));

            return;
        }

        PIOLogger.d("[PIOMessageCenter] MessageCenter engagement tracking URL: " + url);

        // The request settings are written into the caller's map, so that map must be mutable and
        // comes back holding these keys.
        bodyParams.put("httpRequestUrl", url);
        bodyParams.put("httpRequestType", "POST");
        send(bodyParams);
    }

    @Override
    public void onResponse(PIOInternalResponse pioResponse) {

        if (pioResponse != null) {

            mRequestInProgress = false;

            // Both 200 and 202 count as success; every other code, other 2xx codes included, goes
            // to onFailure with the response body as the error text.
            if (pioResponse.getResponseCode() == HttpURLConnection.HTTP_OK ||
                    pioResponse.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED) {

                PIOLogger.d("PIOMCReqM oS MC Received Successfully");

                mResponseData = pioResponse.getResponse();

                notifyCompletionListener(true, mResponseData, null, pioResponse.getContentType(), pioResponse.getExtra());

            } else {

                PIOLogger.v("PIOMCReqM oF " + pioResponse.getResponse());

                notifyCompletionListener(false, null, pioResponse.getResponse(), pioResponse.getContentType(), pioResponse.getExtra());
            }
        }
    }

    @Override
    protected String getRequestUrl() {

        String requestUrl = PIOConfigurationManager.INSTANCE.composeMessageCenterUrl(mContext, EvdeNorHttpRequestType.TYPE_MESSAGE_CENTER);

        try {

            // An empty name appends nothing; otherwise the name is form-encoded, so "My Inbox"
            // becomes "My+Inbox". If encoding fails, the base URL is returned without the name.
            requestUrl = requestUrl + (TextUtils.isEmpty(mMessageCenterName) ? "" : URLEncoder.encode(mMessageCenterName, "UTF-8"));

        } catch (UnsupportedEncodingException e) {

            PIOLogger.d("PIOMCReqM gRU error: " + e.getMessage());
        }

        return requestUrl;
    }


    @Override
    public void onConnectivityChanged(boolean isNetworkAvailable) {
        // Not used
    }

    /**
     * The single response field carries the body on success and the error text on failure; with no
     * listener registered the result is discarded.
     */
    private void notifyCompletionListener(boolean isSuccess, String response, String error, String type, String extra) {

        if (mCompletionListener != null) {

            PIOInternalResponse pioResponse = new PIOInternalResponse();
            pioResponse.setResponse(isSuccess ? response : error);
            pioResponse.setContentType(type);
            pioResponse.setExtra(extra);

            if (isSuccess) {

                mCompletionListener.onSuccess(pioResponse);

            } else {

                mCompletionListener.onFailure(pioResponse);
            }
        }
    }
}
