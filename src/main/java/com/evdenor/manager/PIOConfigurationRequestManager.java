package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class handles sending and responding to requests related to
 * mobile app configuration.
 * Note: More than one instance cannot be registered for this manager
 * at a given point of time and if required, the same can be changed here.
 */
final class PIOConfigurationRequestManager extends PIORequestManager {

    /**
     * Lazily created by getInstance without synchronization, so concurrent first calls could each
     * build an instance.
     */
    private static PIOConfigurationRequestManager INSTANCE;
    private Map<String, String> mRequestParams = new HashMap<>();

    public static PIOConfigurationRequestManager getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new PIOConfigurationRequestManager();
        }

        return INSTANCE;
    }

    private PIOConfigurationRequestManager() {

    }

    @Override
    public void init(Context context) {
        super.init(context);
    }

    /**
     * Only one listener is held; registering again replaces the previous one.
     */
    private PIORequestCompletionListener mListener;

    /**
     * Registers the provided listener to get notified with the
     * success and failures of completion of the task.
     *
     * @param listener {@link PIORequestCompletionListener} object
     */
    public void registerCompletionListener(PIORequestCompletionListener listener) {
        mListener = listener;
    }

    @Override
    protected String getRequestUrl() {
        return PIOConfigurationManager.INSTANCE.getURLForRequestType(EvdeNorHttpRequestType.TYPE_CONFIG);
    }

    /**
     * The following parameters should be defined in order to make a successful config request,
     *
     * <ul><li>user information like one of the device id/customer id/email id</li></ul>
     *
     * @param deviceId       push.io device id
     * @param user           user information
     */
    void fetchConfig(String deviceId, String user) {

        String configRequestUrl = getRequestUrl();
        if(TextUtils.isEmpty(configRequestUrl)) {
            PIOLogger.v("PIOConfReqM sR request url is empty");
        }
        else {
            // prepare the request parameters
            Map<String, String> data = new HashMap<>();
            data.put("httpRequestUrl", configRequestUrl);
            data.put("httpRequestHeaderAccept","application/json");
            data.put("httpRequestType", "GET");
            // Device id and user are joined with no separator, so "ab"+"c" and "a"+"bc" give the
            // same extra data.
            data.put("httpRequestExtraData", deviceId + user);

            // mRequestParams is never null here, since it is initialized at declaration and
            // reassigned to a new map below.
            if (null != mRequestParams) {
                mRequestParams.clear();
            }
            // A copy of the last request is kept so onConnectivityChanged can resend it until a
            // response clears it.
            mRequestParams = new HashMap<>(data);
            send(data);
        }
    }

    /**
     * Any non-null response, success or failure, clears the pending request, so no retry follows a
     * failed reply.
     */
    @Override
    public void onResponse(PIOInternalResponse response) {
        if (null != response) {
            // clear out the temporary data.
            mRequestParams.clear();

            // Only 200 and 202 count as success; every other code, including other 2xx codes, goes
            // to onFailure.
            if ((response.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED)
                    || (response.getResponseCode() == HttpURLConnection.HTTP_OK)) {
                PIOLogger.v("PIOConfReqM oS " + response.getResponse());
                notifyCompletionListener(true, response);
            }
            else {
                PIOLogger.v("PIOConfReqM oF " + response.getResponse());
                notifyCompletionListener(false, response);
            }
        }
    }

    private void notifyCompletionListener(boolean flag, PIOInternalResponse response) {
        if (null != mListener) {
            if (flag) {
                mListener.onSuccess(response);
            }
            else {
                mListener.onFailure(response);
            }
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // Resends the pending config request on every connectivity change, whether connected or
        // not, while a request is still unanswered.
        if ((null != mRequestParams) && (!mRequestParams.isEmpty())) {
            send(mRequestParams);
        }
    }
}
