/*
 * Fetches the content behind a form link URL with a GET request and passes the result to one
 * registered listener, tagged with the in-app message session id. The session id travels with the
 * request as extra data and comes back through response.getExtra(), so each callback can be
 * matched to its session. Only HTTP 200 and 202 count as success. getRequestUrl returns null
 * because the URL is supplied with each call.
 */
package com.evdenor.manager;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

class PIOFormLinkContentRequestManager extends PIORequestManager {

    /**
     * Holds the body of the latest successful response.
     */
    private String mResponseData;
    private PIOFormLinkCompletionListener mCompletionListener;
    private boolean mRequestInProgress;

    /**
     * Only one listener is kept; a new call replaces the previous one.
     */
    public void registerCompletionListener(PIOFormLinkCompletionListener listener) {
        mCompletionListener = listener;
    }

    /**
     * Synchronized, so two callers cannot build and send requests at the same time on this
     * instance.
     */
    public synchronized void fetchContentForFormLinkURL(String url, String iamSessionId) {
        if (!TextUtils.isEmpty(url)) {
            // prepare the request parameters
            Map<String, String> data = new HashMap<>();
            data.put("httpRequestUrl", url);
            data.put("httpRequestType", "GET");
            data.put("httpRequestExtraData", iamSessionId);
            send(data);
        }
        else {
            // An empty url fails at once, with the error text as the response.
            notifyCompletionListener(false, null, "Form link is invalid", iamSessionId);
        }
    }

    /**
     * On failure the error text is placed in the response field of the failure object.
     */
    private void notifyCompletionListener(boolean flag, String response, String error, String iamSessionId) {
        // With no listener registered the result is dropped.
        if (null != mCompletionListener) {
            PIOInternalResponse internalResponse = new PIOInternalResponse();
            internalResponse.setResponse(flag ? response : error);
            if (flag) {
                mCompletionListener.onSuccess(internalResponse, iamSessionId);
            }
            else {
                mCompletionListener.onFailure(internalResponse, iamSessionId);
            }
        }
    }

    @Override
    public void onResponse(PIOInternalResponse response) {
        if (null != response) {
            PIOLogger.d("PIOFCRM oR FormLink response ::"+ response.getResponse());
            mRequestInProgress = false;
            String extraInfo = response.getExtra(); // this is the iam session

            if ((response.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED)
                    || (response.getResponseCode() == HttpURLConnection.HTTP_OK)) {
                PIOLogger.d("PIOIAMReqM oS IAM Received Successfully");
                mResponseData = response.getResponse();
                notifyCompletionListener(true, mResponseData, null, extraInfo);
            }
            else {
                PIOLogger.v("PIOIAMReqM oF " + response.getResponse());
                // On an HTTP failure the server body is passed as the error.
                notifyCompletionListener(false, null, response.getResponse(), extraInfo);
            }
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {

    }

    @Override
    protected String getRequestUrl() {
        return null;
    }
}
