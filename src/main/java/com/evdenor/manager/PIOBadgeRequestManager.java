/*
 * Sends the badge count to the server as a POST and reports the outcome to a single
 * PIOCompletionListener. sendRequest builds the URL through PIOConfigurationManager, appends the
 * count, and passes request settings to the inherited send. onResponse then maps the HTTP status
 * to success or failure.
 */
package com.evdenor.manager;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class PIOBadgeRequestManager extends PIORequestManager {

    /**
     * Only one listener is held, and registering another replaces it.
     */
    PIOCompletionListener mCompletionListener;


    public void registerCompletionListener(PIOCompletionListener completionListener) {
        mCompletionListener = completionListener;
    }


    @Override
    protected String getRequestUrl() {
        return PIOConfigurationManager.INSTANCE.composeMsgCenterBadgingUrl(mContext, EvdeNorHttpRequestType.TYPE_MSG_CENTER_BADGE);

    }

    @Override
    public void onConnectivityChanged(boolean isConnectivityAlive) {

    }

    @Override
    public void onResponse(PIOInternalResponse response) {

        // Only 200 counts as success; any other code, including other 2xx codes, goes to onFailure
        // with the response body as the error text.
        if(response.getResponseCode() == HttpURLConnection.HTTP_OK)
        {
            notifyCompletionListener(true,response.getResponse(),null);
        }
        else{
            notifyCompletionListener(false,null,response.getResponse());
        }

    }

    private void notifyCompletionListener(boolean isSuccess, String response,String error) {
        if (mCompletionListener != null) {
            if (isSuccess) {
                mCompletionListener.onSuccess(response);
            } else {
                mCompletionListener.onFailure(error);
            }
        }
    }

    public void sendRequest(int badgeCount) {
        String requestUrl = getRequestUrl();

        PIOLogger.d("PIORRM sR url ::"+requestUrl);

        // A null or empty URL sends nothing, so the listener is never notified for that call.
        if(!TextUtils.isEmpty(requestUrl)) {

            // The count is appended with "&"; for example, a URL ending in "?a=1" ends in
            // "?a=1&badgeCount=5".
            requestUrl = requestUrl +
                    "&badgeCount=" + badgeCount;

            PIOLogger.i("PIOBRM requestUrl ::" + requestUrl);

            Map<String, String> requestParams = new HashMap<>();
            requestParams.put(
                    "httpRequestUrl",
                    requestUrl);

            requestParams.put(
                    "httpRequestHeaderAccept",
                    "application/json");

            requestParams.put(
                    "httpRequestType",
                    "POST");

            send(requestParams);
        }
    }
}
