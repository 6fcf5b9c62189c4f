package com.evdenor.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends region events as JSON POSTs and passes each HTTP result to every registered listener.
 * Status 429 is retried instead of being reported.
 */
class PIORegionRequestManager extends PIORequestManager {

    private List<PIORegionRequestCompletionListener> mCompletionListeners;
    private AtomicInteger mRetryCount;
    private Context mContext;
    private Handler mThreadHandler;
    /**
     * Each sent payload under its request's extra data until the response comes; a 429 retry
     * resends the payload of the request that got it.
     */
    private final Map<String, String> mPayloadInfo = Collections.synchronizedMap(new HashMap<String, String>());

    @Override
    public void init(Context applicationContext) {
        super.init(applicationContext);

        mContext = applicationContext;

        if (null == mCompletionListeners) {
            mCompletionListeners = new CopyOnWriteArrayList<>();
        }
        // Counts retries since init or the last success.
        mRetryCount = new AtomicInteger();
        mRetryCount.set(0);

        // Delayed resends are posted to the main thread.
        mThreadHandler = new Handler(Looper.getMainLooper());
    }

    void registerCompletionListener(PIORegionRequestCompletionListener completionListener) {
        if (null != mCompletionListeners) {
            // Skips duplicates so one response does not reach the same listener twice.
            if (!mCompletionListeners.contains(completionListener)) {
                mCompletionListeners.add(completionListener);
            }
        } else {
           PIOLogger.v("PIOCRReqM rCL call init first");
        }
    }

    @Override
    protected String getRequestUrl() {
        return PIOConfigurationManager.INSTANCE.getURLForRequestType(EvdeNorHttpRequestType.TYPE_GEOFENCE_BEACON);
    }

    void sendRequest(String payloadInfo, String regionId, PIORegionEventType regionEventType) {

        String requestUrl = getRequestUrl();

        PIOLogger.d("PIORRM sR url ::" + requestUrl);
        PIOLogger.d("PIORRM sR payloadInfo ::" + payloadInfo);

        // With no URL configured nothing is sent and no listener is told, so a stored region
        // listener keeps waiting.
        if (!TextUtils.isEmpty(requestUrl)) {
            Map<String, String> parameterMap = new HashMap<>();
            parameterMap.put("httpRequestUrl", requestUrl);
            parameterMap.put("payload", payloadInfo);
            parameterMap.put("httpRequestHeaderAccept", "application/json");
            parameterMap.put("httpRequestContentType", "application/json;charset=utf-8");
            parameterMap.put("httpRequestType", "POST");

            // The region id, event type and a request id ride along as CSV extra data and are split
            // back out in onResponse.
            String values = PIOCommonUtils.toCSV(new String[]{regionId, regionEventType.toString(), UUID.randomUUID().toString()});
            parameterMap.put("httpRequestExtraData", values);
            mPayloadInfo.put(values, payloadInfo);

            send(parameterMap);
        }
    }

    @Override
    public void onResponse(PIOInternalResponse response) {
        if (null != response && null != mCompletionListeners) {
            String payloadInfo = mPayloadInfo.remove(response.getExtra());
            for (PIORegionRequestCompletionListener listener : mCompletionListeners) {
 
                String regionId = null;
 
                PIORegionEventType regionEventType = null;
 
                // Split region id and RegionEventType from response (http) extra
                // data
                if (!TextUtils.isEmpty(response.getExtra())) {
                    String[] array = PIOCommonUtils.csvToArray(response.getExtra());
                    // Anything other than exactly three fields leaves the region id and event type
                    // null for the listener.
                    if (null != array && array.length == 3) {
                        regionId = array[0];
                        String eventType = array[1];
                        if (eventType.startsWith("$")) {
                            eventType = eventType.substring(1);
                        }
                        // valueOf throws IllegalArgumentException if the name is not a
                        // PIORegionEventType constant.
                        regionEventType = PIORegionEventType.valueOf(eventType);
                    }
                }
 
                // Both 200 and 202 count as success.
                if (response.getResponseCode() != HttpURLConnection.HTTP_OK &&
                        response.getResponseCode() != HttpURLConnection.HTTP_ACCEPTED) {
                    PIOLogger.v("PIORReqM oF " + response.getResponse());
 
                    if (response.getResponseCode() == 429) {
                        // Runs once for all listeners, and no listener gets a callback for the 429
                        // itself.
                        retryFetch(payloadInfo, regionId, regionEventType);
                        break;
                    } else {
                        PIORegionException.ERROR_INVALID_RESPONSE_STATUS.setErrorDescription("Error Response: " +
                                response.getResponse());
                        listener.onRegionRequestComplete(response, regionId, regionEventType, PIORegionException.ERROR_INVALID_RESPONSE_STATUS);
                    }
                } else {
                    PIOLogger.v("PIORReqM oS " + response.getResponse());
                    mRetryCount.set(0);
                    listener.onRegionRequestComplete(response, regionId, regionEventType, null);
                }
            }
        }
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        // Nothing to do.
    }
 
    private void retryFetch(final String payloadInfo, final String regionId, final PIORegionEventType regionEventType) {
        // Counts 0 to 3 pass, so there are at most four retries in a row when each increment lands
        // before the next check. After that, a 429 is dropped without any callback.
        if (mRetryCount.get() <= 3) {
            // Retry sending the request:
            // wait for the computed period of time and then send the request
            Thread waitThread = new Thread(new Runnable() {
 
                @Override
                public void run() {
                    // The first retry uses wait number 1. This thread only posts the resend, which
                    // runs on the main looper after waitTime milliseconds.
                    long waitTime = PIOCommonUtils.getWaitTime(mRetryCount.incrementAndGet());
                    PIOLogger.d("PIORRM rF waiting " + waitTime + "...");
                    mThreadHandler.postDelayed(new Runnable() {
 
                        @Override
                        public void run() {
                            sendRequest(payloadInfo, regionId, regionEventType);
                        }
 
                    }, waitTime);
                }
            });
            waitThread.start();
        }
    }
}
