package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This handles the crash log requests
 * Note: More than one instance cannot be registered for this manager
 * at a given point of time and if required, the same can be changed here.
 */

final class PIOCrashLogRequestManager extends PIORequestManager {

    /**
     * Lazily created by getInstance without synchronization.
     */
    private static PIOCrashLogRequestManager INSTANCE;

    private List<PIOCompletionListener> mCompletionListeners;

    private PIOCrashLogRequestManager() {

    }

    public static PIOCrashLogRequestManager getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new PIOCrashLogRequestManager();
        }

        return INSTANCE;
    }

    @Override
    public void init(Context context) {
        super.init(context);
        // initialize the list if necessary
        if (null == mCompletionListeners) {
            // Only created once, so repeated init calls keep the listeners already registered.
            mCompletionListeners = new CopyOnWriteArrayList<>();
        }
    }

    /**
     * Registers the provided listener to get notified with the
     * success and failures of completion of the task.
     *
     * @param listener {@link PIOCompletionListener} object
     */

    void registerCompletionListener(PIOCompletionListener listener) {
        // register if not done previously and if provided.
        if (null != mCompletionListeners) {
            // Duplicates are skipped; listeners registered before init are dropped with only a
            // warning.
            if (!mCompletionListeners.contains(listener)) {
                mCompletionListeners.add(listener);
            }
        }
        else {
            PIOLogger.w("PIOCRReqM rCL call init first");
        }
    }

    /**
     * This method sends the crash log payload for uploading to the server.
     * Nothing is sent if no request url is available.
     * The registered listeners are notified of the outcome.
     *
     * @param payload the payload that needs to be uploaded to the server
     */
    void sendCrashLog(String payload) {
        String requestUrl = getRequestUrl();
        PIOLogger.d("PIOCRReqM sCL Request Url: " + requestUrl);
        // With no configured crash-report URL the payload is dropped and no listener is notified.
        if (!TextUtils.isEmpty(requestUrl)) {
            Map<String, String> data = new HashMap<>();
            data.put("httpRequestUrl", requestUrl);
            data.put("httpRequestContentType",
                    "application/json");
            data.put("httpRequestType",
                    "POST");
            data.put("payload", payload);
            send(data);
        }
    }

    @Override
    protected String getRequestUrl() {
        return PIOConfigurationManager.INSTANCE.getURLForRequestType(EvdeNorHttpRequestType.TYPE_CRASH_REPORT);
    }

    @Override
    public void onResponse(PIOInternalResponse response) {
        if ((null != response) && (null != mCompletionListeners)) {
            for (PIOCompletionListener listener : mCompletionListeners) {
                // Only 200 and 202 count as success; each listener receives the raw response body.
                if ((response.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED) ||
                        (response.getResponseCode() == HttpURLConnection.HTTP_OK)) {
                    PIOLogger.d("PIOCRReqM oS " + response.getResponse());
                    listener.onSuccess(response.getResponse());
                }
                else {
                    PIOLogger.w("PIOCRReqM oF " + response.getResponse());
                    listener.onFailure(response.getResponse());
                }
            }
        }
    }

    /**
     * Crash uploads are not retried on connectivity changes.
     */
    @Override
    public void onConnectivityChanged(boolean isConnected) {

    }
}
