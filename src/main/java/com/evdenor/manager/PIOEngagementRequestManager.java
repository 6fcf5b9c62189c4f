package com.evdenor.manager;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class manages all the requests and responses related to engagement tracking.
 * <p>
 *     <b>Note: </b>More than one instance cannot be registered for this manager
 *     at a given point of time and if necessary, the same can be modified later.
 * </p>
 */
class PIOEngagementRequestManager extends PIORequestManager {

    private static PIOEngagementRequestManager INSTANCE;
    private List<PIORequestCompletionListener> mCompletionListeners;

    static PIOEngagementRequestManager getInstance(Context context) {
        if (null == INSTANCE) {
            // The context only matters on first creation; later calls ignore it.
            INSTANCE = new PIOEngagementRequestManager(context);
        }
        return INSTANCE;
    }

    private PIOEngagementRequestManager(Context context) {
        // Initialization runs in the constructor, so the listener list exists before any
        // registration.
        super.init(context);
        if (null == mCompletionListeners) {
            mCompletionListeners = new CopyOnWriteArrayList<>();
        }
    }

    /**
     * This method registers the provided listener to get notified
     * on the success and failure of the task.
     * @param listener class {@link PIORequestCompletionListener} object
     */
    void registerCompletionListener(PIORequestCompletionListener listener) {
        // register if not done previously and if provided.
        if (null != mCompletionListeners) {
            if (!mCompletionListeners.contains(listener)) {
                mCompletionListeners.add(listener);
            }
        }
        else {
            PIOLogger.v("PIOEngReqM rCL call init first");
        }
    }

    /**
     * This method sends the engagement log payload for uploading to the server based on
     * the request type passed. Steps involved,
     * <ul>
     *      <li>Resolve the url for the request type</li>
     *      <li>Pass the payload</li>
     * </ul>
     * @param params class {@link Map} object
     * @param type enum {@link EvdeNorHttpRequestType} object
     */
    void sendRequest(Map<String, String> params, EvdeNorHttpRequestType type) {
        if (null != params) {
            String requestUrl = getRequestUrl(type);
            // The caller's map is changed in place: content type, request type and URL are added
            // and "payload" may be removed.
            params.put("httpRequestContentType",
                    "application/x-www-form-urlencoded");
            params.put("httpRequestType",
                    "POST");
            String payload = params.get("payload");

            if(type == EvdeNorHttpRequestType.TYPE_EMAIL_CONVERSION) {
                // Email conversions are sent as GET with the payload as the query string; a null
                // payload appends "?null".
                requestUrl += ("?" + payload);
                params.remove("payload");
                params.put("httpRequestType",
                        "GET");
            }
            else if(type == EvdeNorHttpRequestType.TYPE_PUSH_CONVERSION) {
                // Push conversions stay POST but carry the payload in the query string, so the
                // form content type is removed.
                requestUrl += ("?" + params.remove("payload"));
                params.remove("httpRequestContentType");
            }

            params.put("httpRequestUrl", requestUrl);
            // Logs the payload read before removal, so it appears even when moved into the URL.
            PIOLogger.d("[PIOEngagement] Engagement tracking URL: " + requestUrl + ", parameters: " + payload);
            send(params);
        }
        else {
            PIOLogger.v("PIOEngReqM sR request params unavailable");
        }
    }

    private String getRequestUrl(EvdeNorHttpRequestType type) {
        return PIOConfigurationManager.INSTANCE.getURLForRequestType(type);
    }

    @Override
    protected  String getRequestUrl() {
        return getRequestUrl(EvdeNorHttpRequestType.TYPE_ENGAGEMENT);
    }

    @Override
    public void onResponse(PIOInternalResponse response) {
        if (null != response) {
            PIOLogger.d("[PIOEngagement] Response received for engagement - Response: " + response.getResponse());
            if(null != mCompletionListeners) {
                for(PIORequestCompletionListener listener : mCompletionListeners) {
                    // Only 200 and 202 count as success; every listener gets the full response
                    // object.
                    if ((response.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED) || (response.getResponseCode() == HttpURLConnection.HTTP_OK)) {
                        PIOLogger.v("PIOEngReqM oS " + response.getResponse());
                        listener.onSuccess(response);
                    }
                    else {
                        PIOLogger.v("PIOEngReqM oF " + response.getResponse());
                        PIOLogger.d("[PIOEngagement] Engagement Not Reported. Error: " + response.getResponse());
                        listener.onFailure(response);
                    }
                }
            }
        }
    }

    /**
     * Engagement requests are not retried on connectivity changes.
     */
    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // NO OP
    }
}
