/*
 * Sends the in-app message list request through the base request manager and reports the outcome
 * to one registered listener. fetchInAppMessages sets an in-progress flag and sends a GET that
 * accepts JSON. onResponse clears the flag and maps status 200 or 202 to onSuccess, and any other
 * status to onFailure.
 */
package com.evdenor.manager;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

class PIOInAppMessageRequestManager extends PIORequestManager {

    /**
     * Set when a request is sent, and cleared only when onResponse gets a non-null response. While
     * it is set, new fetch calls return at once.
     */
    private boolean mRequestInProgress;

    private String mResponseData;

    private PIORequestCompletionListener mCompletionListener;

    @Override
    public void onConnectivityChanged(boolean iNetworkAvailable) {
    }

    /**
     * Holds one listener; a later registration replaces the earlier one.
     */
    public void registerCompletionListener(PIORequestCompletionListener iListener) {
        mCompletionListener = iListener;
    }

    public void fetchInAppMessages()
    {
        if (mRequestInProgress) {
            PIOLogger.v("PIOIAMMReqM fIAMM Request already in progress... ignoring the new request");

            PIOLogger.d("[PIOInApp] Not fetching In-App messages. Error: Previous request is in progress.");

            return;
        }

        String url = getRequestUrl();

        // An empty URL sends nothing and leaves the in-progress flag unset.
        if (!TextUtils.isEmpty(url)) {
            mRequestInProgress = true;

            Map<String,String> requestMap = new HashMap<>();
            requestMap.put("httpRequestUrl", url);
            requestMap.put("httpRequestHeaderAccept", "application/json");
            requestMap.put("httpRequestType", "GET");
            send(requestMap);
        }
        else {
            // A missing URL is reported as a failure with this text and no response code, so the
            // caller's 429 retry check does not trigger.
            notifyCompletionListener(false, null, "IAM Fetch not supported", null, 0);

            PIOLogger.d("[PIOInApp] Unable to create URL for InApp message");
        }
    }

    /**
     * On failure, listeners see the error text as the body, with the server's response code.
     */
    private void notifyCompletionListener(boolean result, String responseData, String error,  String iContentType, int responseCode) {
        if (mCompletionListener != null) {
            PIOInternalResponse resp = new PIOInternalResponse();
            resp.setResponse(result ? responseData : error);
            // Code 0 marks an error raised locally, with no server response behind it.
            resp.setResponseCode(responseCode);
            resp.setContentType(iContentType);
                if (result) {
                mCompletionListener.onSuccess(resp);
            } else {
                mCompletionListener.onFailure(resp);
            }
        }
    }

    @Override
    protected String getRequestUrl() {
        String iamFetchUrl = PIOConfigurationManager.INSTANCE.
                composeIAMFetchUrl(mContext, EvdeNorHttpRequestType.TYPE_INAPP_MSG);

        PIOLogger.v("PIOIAMReqM gRU " + iamFetchUrl);

        PIOLogger.v("[PIOInApp] Fetch In-App messages, URL: " + iamFetchUrl);

        return iamFetchUrl;
    }

    @Override
    public void onResponse(PIOInternalResponse resp)
    {
        if (resp != null) {
            // Cleared before the status is checked, so a failure also allows the next fetch.
            mRequestInProgress = false;

            // Both 200 and 202 count as success. Any other code is passed on as a failure with the
            // server's body and code.
            if (resp.getResponseCode() == HttpURLConnection.HTTP_OK ||
                    resp.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED) {
                PIOLogger.d("PIOIAMReqM oS IAM Received Successfully");

                mResponseData = resp.getResponse();
                notifyCompletionListener(true, mResponseData, null, resp.getContentType(), resp.getResponseCode());
            }
            else {
                PIOLogger.v("PIOIAMReqM oF "+resp.getResponse());

                notifyCompletionListener(false, null, resp.getResponse(),resp.getContentType(), resp.getResponseCode());
            }
        }
    }
}
