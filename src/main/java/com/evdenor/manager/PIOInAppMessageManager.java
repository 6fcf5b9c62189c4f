/*
 * Fetches in-app message definitions from a server when an app-open event is tracked, then fetches
 * each message's HTML content and stores the result as a local event. Control runs from
 * onEventTracked through fetchInAppMessages to the request manager, whose onSuccess parses the
 * event_actions list. For each message that has a content URL, its details are saved in
 * persistence under a fresh random session id before the content is requested. The content
 * callback reads those details back, builds an action URI with the HTML embedded, and stores and
 * tracks the event. State lives in persistence under fixed keys (next request time, last fetch
 * time, fetch switch) and per-session string sets. A 429 answer schedules a delayed retry on the
 * main looper.
 */
package com.evdenor.manager;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evdenor.manager.iam.EvdeNorEventAction;

import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the in app messages from the server and responds with necessary actions.
 */

public class PIOInAppMessageManager implements PIORequestCompletionListener,
        PIOFormLinkCompletionListener, PIOEventManager.PIOEventListener {

    /**
     * Created lazily by getInstance. The context passed on the first call is the one every later
     * caller shares.
     */
    private static PIOInAppMessageManager INSTANCE = null;

    private Context mContext;

    private EvdeNorPersistenceManager mPersistenceManager;

    private AtomicInteger mRetryCount;
    private AtomicInteger mFormLinkRetryCount;

    private Handler mThreadHandler;
    private PIOInAppMessageRequestManager mInAppMessageRequestManager;
    private PIOFormLinkContentRequestManager mFormLinkContentRequestManager;

    /**
     * Constructing the manager wires both request managers to call back into this object and
     * registers it for tracked events. From then on, app-open events can start fetches.
     */
    private PIOInAppMessageManager(Context iContext) {
        mContext = iContext;

        mPersistenceManager = new EvdeNorPersistenceManager(mContext);

        mRetryCount = new AtomicInteger();
        mRetryCount.set(0);

        mFormLinkRetryCount = new AtomicInteger();
        mFormLinkRetryCount.set(0);

        // Uses the main looper, so delayed retry runnables run on the main thread, not on the
        // worker thread that schedules them.
        mThreadHandler = new Handler(Looper.getMainLooper());

        mInAppMessageRequestManager = new PIOInAppMessageRequestManager();
        mInAppMessageRequestManager.init(mContext);
        mInAppMessageRequestManager.registerCompletionListener(this);

        mFormLinkContentRequestManager = new PIOFormLinkContentRequestManager();
        mFormLinkContentRequestManager.init(mContext);
        mFormLinkContentRequestManager.registerCompletionListener(this);

        PIOEventManager.INSTANCE.registerEventListener(this);
    }

    /**
     * Once the instance exists, iContext is ignored.
     */
    public static PIOInAppMessageManager getInstance(Context iContext) {
        if (INSTANCE == null)
            INSTANCE = new PIOInAppMessageManager(iContext);

        return INSTANCE;
    }

    /**
     * Returns null when nothing is stored or the stored text fails to parse. isTimeForIAMFetch
     * treats null as meaning a fetch is due.
     */
    private Date getNextRequestTime() {
        String nextRequestTimeStr = mPersistenceManager.getString("iam_next_req_time");
        PIOLogger.v("PIOIAM gNRTS nextRequestTime: " + nextRequestTimeStr);
        PIOLogger.v("[PIOInApp] Current date: " +
                PIOCommonUtils.getCurrentDateAsISO8601Str() +
                " InApp messages will be next fetched on date: " +
                nextRequestTimeStr);

        Date nextRequestTime = null;

        if (!TextUtils.isEmpty(nextRequestTimeStr)) {
            try {
                nextRequestTime = PIOCommonUtils.getDate(nextRequestTimeStr,
                        "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            } catch (ParseException e) {
                PIOLogger.d("PIOIAM gNRTS " + e.getMessage());
            }
        }

        return nextRequestTime;
    }

    private void setNextRequestTime(String iNextRequestTime) {
        mPersistenceManager.putString("iam_next_req_time", iNextRequestTime);
    }

    /**
     * Holds the local time of the last fetch whose response parsed as JSON. onSuccess writes it in
     * the same pattern that is parsed here.
     */
    Date getModifiedSince() {
        String modifiedSinceStr = mPersistenceManager.getString("iam_modifiedSince");
        PIOLogger.v("PIOIAMM gMS modifiedSince: " + modifiedSinceStr);

        Date modifiedSince = null;

        if (!TextUtils.isEmpty(modifiedSinceStr)) {
            try {
                modifiedSince = PIOCommonUtils.getDate(modifiedSinceStr,
                        "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            } catch (ParseException e) {
                PIOLogger.d("PIOIAMM gMS " + e.getMessage());
            }
        }

        return modifiedSince;
    }

    private void setModifiedSince(String iModifiedSince) {
        mPersistenceManager.putString("iam_modifiedSince", iModifiedSince);
    }


    /**
     * Fetching is on until it is explicitly switched off.
     */
    private boolean getInAppMessageFetchEnabled() {
        return mPersistenceManager.getBoolean("inAppFetchEnabled", true);
    }

    /**
     * Switching off also runs clearAll, which removes all stored events and both timestamps. Once
     * re-enabled, the next-request time is therefore null, and the timing check treats that as a
     * fetch being due.
     */
    void setInAppMessageFetchEnabled(boolean iEnabled) {
        PIOLogger.v("PIOIAMM sIAMFE: " + iEnabled);

        PIOLogger.d("[PIOInApp] InApp messages prefetch enabled: " + iEnabled);

        mPersistenceManager.putBoolean("inAppFetchEnabled", iEnabled);

        if (!iEnabled)
            clearAll();
    }

    /**
     * Returns true on either of two paths. Example: last fetch 30 hours ago gives an interval of
     * 30, which is more than 24, so fetch. Last fetch 2 hours ago with a next-request time 1 hour
     * in the past compares below 0, so fetch. The same case with the time 3 hours ahead returns
     * false. An interval of exactly 24 does not pass the first test.
     */
    private boolean isTimeForIAMFetch() {
        Date modifiedSince = getModifiedSince();
        Date currentDt = new Date();

        PIOLogger.v("PIOIAMM iTFF modifiedSince: " + modifiedSince + " | currentDT: " + currentDt);
        PIOLogger.v("PIOIAMM iTFF nextRequestTS: " + getNextRequestTime() + " | currentDT: " + currentDt);

        /*
         * Scenario 1
         * - Once every 24 hrs we need to fetch the messages. So calculate the time interval from
         * last fetch.
         * - Return true if it has been more than one day.
         * - Else check if the nextRequestTime is past current time.
         */
        if (PIOCommonUtils.getDateInterval(modifiedSince, currentDt, TimeUnit.HOURS) > 24) {
            // Clearing the server time means that, if this fetch fails, the next call still sees
            // null at the check below and fetches again.
            setNextRequestTime(null);
            return true;
        }

        Date nextReqTS = getNextRequestTime();
        if (nextReqTS == null || PIOCommonUtils.compareTimestamp(nextReqTS, currentDt) < 0) {
            return true;
        }

        return false;
    }

    private void resetIAMContext() {
        setNextRequestTime(null);
        setModifiedSince(null);
    }

    /**
     * Runs before the timing check, so expired events are removed on every enabled call, even when
     * the network fetch is skipped.
     */
    private void purgeExpiredInAppMessages() {
        PIOLogger.i("PIOIAMM pEIAM Purging any expired messages ::");
        EvdeNorLocalEventProcessor.getInstance(mContext).removeAllExpiredEvents();
    }

    /**
     * The steps run in order: fetch switch, purge, timing check, request. The request manager
     * itself drops a call while an earlier request is still in flight.
     */
    void fetchInAppMessages() {
        if (getInAppMessageFetchEnabled()) {
            purgeExpiredInAppMessages();

            if (isTimeForIAMFetch()) {
                PIOLogger.v("PIOIAMM fIAM fetching messages ");

                PIOLogger.d("[PIOInApp] Fetch InApp messages initiated.");

                mInAppMessageRequestManager.fetchInAppMessages();
            } else {
                PIOLogger.v("PIOIAMM fIAM Skipping fetch...");
                PIOLogger.d("[PIOInApp] Not fetching In-App messages. Error: Next-fetch time is not reached.");
            }
        } else {
            PIOLogger.v("PIOIAMM fIAM In App Msgs fetch is disabled");

            PIOLogger.d("[PIOInApp] Not making In-App messages fetch request as In-App fetch is not enabled or SDK not configured." +
                    " Call `setInAppMessageFetchEnabled()` to fetch the In-App messages and `configure()`" +
                    " to configure the SDK with correct API Key and Account Token");
        }
    }

    /*
     * IAM get messages completion handler.
     */
    @Override
    public void onSuccess(PIOInternalResponse resp) {
        // A null response changes nothing, not even the retry counter.
        if (resp != null) {
            PIOLogger.d("PIOIAMM oS JsonResponse for IAM Fetch :: " + resp.getResponse());
            // A success ends any retry run, so the next 429 starts counting delays from the first
            // step again.
            mRetryCount.set(0);

            try {
                // The result is discarded; parsing only checks the body. Invalid JSON throws,
                // which skips both the timestamp update and saving the messages.
                new JSONObject(resp.getResponse());

                // The last-fetch time is written before the messages are saved. The 24-hour window
                // is measured from the local time of a valid response.
                String currentTS = PIOCommonUtils.getCurrentDateStr("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                setModifiedSince(currentTS);

                PIOLogger.d("[PIOInApp] Response received for fetching InApp messages. Response: " + resp.getResponse());

                saveIAMMessages(resp.getResponse());
            } catch (JSONException e) {
                PIOLogger.v(e.getMessage());
            }
        }
    }

    /**
     * Error handling for IAMFetchReq completion.
     *
     * @param response
     */
    @PIOGenerated
    @Override
    public void onFailure(PIOInternalResponse response) {
        PIOLogger.v("PIOIAMM oF Error while getting messages");

        // This text is either the server body or the request manager's own error text.
        final String reason = response.getResponse();
        PIOLogger.v("PIOIAMM oF Reason: " + reason);

        PIOLogger.d("[PIOInApp] Fetch InApp messages failed. Error: " + reason);

        // 429: too many requests
        if (response.getResponseCode() == 429) {
            retryFetch(null, null);
        }
    }

    @PIOGenerated
    private void retryFetch(final String formLinkUrl, final String iamSessionId) {
        // The check uses get() and the increment happens later on another thread, so the bound is
        // approximate. A successful fetch resets the counter, so retries stop after about six
        // attempts in a row.
        if (mRetryCount.get() <= 5) {
            // A worker thread advances the counter and computes the delay, then posts the actual
            // retry to the main-looper handler. Example: with the counter at 0, incrementAndGet
            // yields 1, and getWaitTime(1) gives the delay.
            new Thread(new Runnable() {
                @PIOGenerated
                @Override
                public void run() {
                    long delay = PIOCommonUtils.getWaitTime(mRetryCount.incrementAndGet());
                    PIOLogger.v("PIOMCM rFM waiting " + delay + "...");

                    mThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing the next-request time makes the timing check pass, so a
                            // server-sent wait cannot cancel the retry. The fetch switch is still
                            // checked.
                            setNextRequestTime(null);

                            if (!TextUtils.isEmpty(formLinkUrl) && !TextUtils.isEmpty(iamSessionId))
                                fetchFormLinkForIAM(formLinkUrl, iamSessionId);

                            fetchInAppMessages();
                        }
                    }, delay);
                }
            }).start();
        }
    }

    /**
     * Content is requested in two passes over the parsed list: first the $ExplicitAppOpen
     * messages, then all others. A null response does nothing.
     */
    private void saveIAMMessages(String iResponse) {
        List<PIOInAppMessage> IAMMessagesList = new ArrayList<>();

        if (iResponse != null) {
            IAMMessagesList = parseIAMMessages(iResponse);

            /* First we shall request URL's for messages with event type = `$ExplicitAppOpen`.
             * This is to ensure that they are the first ones to be displayed. Subsequently we
             * shall request URL's for the rest of the messages in the MessageList.
             */
            for (PIOInAppMessage message : IAMMessagesList) {
                if ("$ExplicitAppOpen".equals(message.getIamEventType())) {
                    requestForFormlinkFetch(message);
                }
            }

            for (PIOInAppMessage message : IAMMessagesList) {
                if (!"$ExplicitAppOpen".equals(message.getIamEventType())) {
                    requestForFormlinkFetch(message);
                }
            }
        }
    }

    /**
     * When the action URI yields no url value, no session is stored and no content is requested.
     * The message is then only logged, and no event is created for it.
     */
    private void requestForFormlinkFetch(PIOInAppMessage iMessage) {
        String formLinkUrl = parseFormLinkUrlFromActionUri(iMessage.getIamActionUri());

        if (!TextUtils.isEmpty(formLinkUrl)) {
            PIOLogger.d("FormLink :: " + formLinkUrl);

            PIOLogger.d("[PIOInApp] Fetch HTML content for InApp message, Formlink URL: " +
                    formLinkUrl);

            // Details are stored under a session id of their own, which comes back with the
            // content, so two messages with the same event type keep their own details.
            String iamSessionId = UUID.randomUUID().toString();
            // The details are written before the request is sent, so that the completion callback
            // can look them up by session id.
            storeTempIAM(iMessage, iamSessionId);
            fetchFormLinkForIAM(formLinkUrl, iamSessionId);
        } else {
            PIOLogger.d("[PIOInApp] HTML content URL is not available for the InApp message: " +
                    iMessage.toString());
        }
    }

    /**
     * Besides returning the messages, this writes next_req_time to persistence. Invalid JSON
     * leaves that value untouched and returns an empty list.
     */
    private List<PIOInAppMessage> parseIAMMessages(String iResponse) {
        PIOLogger.v("PIOIAMM sM parseIAMMessages");

        List<PIOInAppMessage> IAMMessagesList = new ArrayList<>();

        if (!TextUtils.isEmpty(iResponse)) {
            PIOCommonUtils.printToLog(iResponse);

            try {
                JSONObject jsonResponse = new JSONObject(iResponse);

                String nextReqTS = PIOCommonUtils.optString(jsonResponse, "next_req_time");
                if (!TextUtils.isEmpty(nextReqTS)) {
                    // Only a trailing Z is replaced: a value ending in 10:00:00Z becomes
                    // 10:00:00+00:00. Stored times then carry a numeric offset rather than the Z
                    // suffix.
                    nextReqTS = nextReqTS.replaceAll("Z$", "+00:00");
                }
                // Runs even when the field is absent or empty, so a response without it clears any
                // earlier next-request time.
                setNextRequestTime(nextReqTS);

                JSONArray eventActions = jsonResponse.optJSONArray("event_actions");

                if (eventActions != null) {
                    for (int i = 0; i < eventActions.length(); i++) {
                        JSONObject event = eventActions.optJSONObject(i);
                        String engagementID = PIOCommonUtils.optString(event, "ei");
                        JSONObject eventAction = event.optJSONObject("p_event_action");
                        String eventType = PIOCommonUtils.optString(eventAction, "event_type");
                        String startTS = PIOCommonUtils.optString(eventAction, "start_ts");
                        if (!TextUtils.isEmpty(startTS))
                            startTS = startTS.replaceAll("Z$", "+00:00");
                        String expiryTS = PIOCommonUtils.optString(eventAction, "expiry_ts");
                        if (!TextUtils.isEmpty(expiryTS))
                            expiryTS = expiryTS.replaceAll("Z$", "+00:00");

                        String actionUri = PIOCommonUtils.optString(eventAction, "action_uri");
                        // The scheme is rewritten before the URI is parsed, so the stored URI
                        // already carries the rewritten scheme.
                        actionUri = processActionUriScheme(actionUri);

                        PIOInAppMessage message = new PIOInAppMessage();
                        message.setEngagementID(engagementID);
                        message.setIamStartTS(startTS);
                        message.setIamExpiryTS(expiryTS);
                        // A null action URI leaves the message without a URI.
                        if (actionUri != null)
                            message.setIamActionUri(Uri.parse(actionUri));
                        message.setIamEventType(eventType);

                        IAMMessagesList.add(message);
                    }
                }
            } catch (JSONException e) {
                PIOLogger.d("PIOMCM sM " + e.getMessage());
            }
        }

        return IAMMessagesList;
    }

    /**
     * Each value is stored with a tag prefix, because a string set keeps no order or keys. The
     * content callback tells the values apart by these prefixes.
     */
    private void storeTempIAM(PIOInAppMessage iInAppMessage, String iamSessionId) {
        if (iInAppMessage != null) {
            String eventType = iInAppMessage.getIamEventType();
            Set<String> eventActionDetails = new HashSet<String>();
            eventActionDetails.add("_startts" + iInAppMessage.getIamStartTS());
            eventActionDetails.add("_endts" + iInAppMessage.getIamExpiryTS());
            eventActionDetails.add("_actionuri" + iInAppMessage.getIamActionUri());
            eventActionDetails.add("_eventtype" + eventType);

            mPersistenceManager.putStringSet(iamSessionId, eventActionDetails);
        }
    }

    /**
     * Looks up the url key in the message's action URI. That value is the address the HTML content
     * is fetched from.
     */
    private String parseFormLinkUrlFromActionUri(Uri iUriString) {
        String formLinkUrl = PIOCommonUtils.findKVPairInUri(iUriString,
                "url", mContext);

        PIOLogger.d("PIOIAMM pFLUFAU : " + formLinkUrl);

        return formLinkUrl;
    }

    private void fetchFormLinkForIAM(String iFormLinkUrl, String iSessionId) {
        PIOLogger.i("PIOIAMM fFLIAM formLinkUrl :" + iFormLinkUrl);

        if (!TextUtils.isEmpty(iFormLinkUrl)) {
            mFormLinkContentRequestManager.fetchContentForFormLinkURL(iFormLinkUrl,
                    iSessionId);
        } else {
            PIOLogger.d("[PIOInApp] Formlink URL not available to fetch the content.");
        }
    }


    /*
     * Formlink get html completion handler.
     */
    @Override
    public void onSuccess(PIOInternalResponse resp, final String iSessionId) {

        PIOLogger.d("PIOIAMM oS FormlinkResp ::" + resp.getResponse() + "SessionId ::" + iSessionId);

        PIOLogger.d("[PIOInApp] Response received for fetching HTML content for InApp message. Response: " + resp.getResponse());

        // Filled from the session details read below. It is stored and tracked only when the
        // session still has details.
        EvdeNorEventAction iam = new EvdeNorEventAction();

        if (resp != null && iSessionId != null) {
            // Looks up the details that requestForFormlinkFetch saved under this session id.
            Set<String> eventActionDetails = mPersistenceManager.getStringSet(iSessionId);

            if (eventActionDetails != null && eventActionDetails.size() > 0) {
                List<String> eventActionDetailsList = new ArrayList<>(eventActionDetails);

                if (eventActionDetailsList.size() > 0) {
                    for (String eventActionDetail : eventActionDetailsList) {
                        PIOLogger.v("PIOIAMM oS eventActionDetail: " + eventActionDetail);

                        if (eventActionDetail.startsWith("_startts")) {
                            iam.setStartTS(eventActionDetail.replace("_startts", ""));
                        } else if (eventActionDetail.startsWith("_endts")) {
                            iam.setExpiryTS(eventActionDetail.replace("_endts", ""));
                        } else if (eventActionDetail.startsWith("_eventtype")) {
                            iam.setEventType(eventActionDetail.replace("_eventtype", ""));
                        } else if (eventActionDetail.startsWith("_actionuri")) {
                            String actionuri = eventActionDetail.replace("_actionuri", "");
                            String subStr = actionuri.substring(0, actionuri.indexOf("url"));

                            try {
                                subStr = subStr + "html=" + URLEncoder.encode(resp.getResponse(), "UTF-8");
                            } catch (Exception e) {
                                PIOLogger.v("PIOIAMM oS Exception: " + e.getMessage());
                            }

                            PIOLogger.v("PIOIAMM oS action uri: " + subStr);
                            iam.setActionUri(subStr);
                        }
                    }
                }

                // The temporary details are removed once consumed, so a second response for the
                // same session finds nothing and stores no event.
                mPersistenceManager.remove(iSessionId);
                // By this point every tag has been applied, so set order does not matter. Storing
                // comes before tracking.
                validateAndStoreEvent(iam);
                trackInAppMessage(iam);
            }
        }
    }

    /**
     * Error handling for FormLinkFetchReq completion.
     *
     * @param iError
     * @param iSessionId
     */
    @Override
    public void onFailure(PIOInternalResponse iError, String iSessionId) {
        PIOLogger.d("Error occurred while fetching formlink for session :: " + iSessionId +
                ": Error reason :: " + iError.getResponse());

        PIOLogger.d("[PIOInApp] Fetch HTML content for InApp message failed. Error: " + iError.getResponse());
        // On failure the session details are removed and nothing is stored. No retry is scheduled
        // for content fetches.
        mPersistenceManager.remove(iSessionId);
    }

    /**
     * The event is stored only when its action URI is non-empty and passes the URL check, and the
     * overlap check then returns an event.
     */
    private void validateAndStoreEvent(EvdeNorEventAction iEvent) {
        PIOLogger.v("PIOIAMM sE");

        EvdeNorLocalEventProcessor eventProcessor =
                EvdeNorLocalEventProcessor.getInstance(mContext);

        String actionUri = iEvent.getActionUri();
        boolean isValidActionUri = false;

        if (!TextUtils.isEmpty(actionUri))
            isValidActionUri = PIOCommonUtils.isValidActionUrl(mContext, Uri.parse(actionUri));

        if (isValidActionUri) {
            // The overlap check may return a different event or null. Only a non-null result is
            // stored.
            iEvent = eventProcessor.checkEventOverlap(iEvent);

            if (iEvent != null) {
                eventProcessor.storeEventData(iEvent);
            }
        }
    }

    /**
     * Tracking $ExplicitAppOpen goes through the event listener, which reaches onEventTracked and
     * fetchInAppMessages again. The timing check there decides whether another request is made.
     */
    private void trackInAppMessage(EvdeNorEventAction iEvent) {
        if (iEvent.getEventType().equals("$ExplicitAppOpen") &&
                PIOAppLifecycleManager.INSTANCE.getCurrentAppStatus().equals(
                        PIOAppLifecycleManager.AppStatus.OPEN)) {

            PIOLogger.v("PIOIAMM tIAM Tracking IAM: " + iEvent.getEventType() +
                    ", " + iEvent.getActionUri());

            EvdeNorManager.getInstance(mContext).trackEvent("$ExplicitAppOpen");
        }
    }

    private String processActionUriScheme(String iActionUri) {
        // Rewrites a scheme carrying an API key (e.g. pio-abc123_abc://...) to pio-<appId>
        try {
            Uri actionUriObj = Uri.parse(iActionUri);
            String schemeName = actionUriObj.getScheme();

            String appId = PIOCommonUtils.getSchemeAppId(schemeName);

            // Only an app id containing an underscore is rewritten. Any other scheme is rebuilt
            // unchanged.
            if (!TextUtils.isEmpty(appId) && appId.contains("_")) {
                String appIdWithDirective = PIOCommonUtils.getAppIdFromApiKey(appId);

                if (!TextUtils.isEmpty(appIdWithDirective))
                    schemeName = "pio-" + appIdWithDirective;
            }

            // Rebuilding keeps the rest of the URI and swaps only the scheme.
            iActionUri = actionUriObj.buildUpon().scheme(schemeName).build().toString();
        } catch (Exception e) {
            // A URI that cannot be parsed, or null input, throws here, and the input is returned
            // unchanged.
            PIOLogger.v("PIOIAMM pAUS Invalid uri: " + e.getMessage());
        }

        return iActionUri;
    }

    /*
     * @param event
     * Implement PIOEventListener.
     * This is called whenever events are tracked.
     * From here we can perform necessary actions based on event type.
     */

    @Override
    public void onEventTracked(PIOEvent event) {
        PIOLogger.v("PIOIAMM oET " + event);

        // Nothing happens until the SDK is configured. Only the three app-open event names start a
        // fetch; all other events are ignored.
        if (PIOConfigurationManager.INSTANCE.isConfigured() && event != null) {
            String eventType = event.getEventName();
            switch (eventType) {
                case "$ExplicitAppOpen":
                case "$PushAppOpen":
                case "$DeepLinkAppOpen":
                    fetchInAppMessages();
                    break;
            }
        }
    }

    /**
     * Unlike the purge, this removes every stored event, expired or not, and resets both
     * timestamps.
     */
    void clearAll() {
        PIOLogger.v("PIOIAMM cA Clearing the IAM messages");

        PIOLogger.d("[PIOInApp] Removed all InApp messages.");

        EvdeNorLocalEventProcessor.getInstance(mContext).removeAllEvents();
        resetIAMContext();
    }

    void hideStatusBar(boolean iHide) {
        mPersistenceManager.putBoolean("hide_status_bar", iHide);
    }

    public boolean isStatusBarHidden() {
        return mPersistenceManager.getBoolean("hide_status_bar", false);
    }

    /**
     * Accepts 100 to 200 inclusive. Example: 150 is stored and the result of the write is
     * returned, while 99 or 201 returns false and nothing is written.
     */
    boolean setBannerHeight(int iHeight) {
        if (iHeight < 100) {
            PIOLogger.v("PIOIAMM sBH Banner height cannot be less than 100dp");
            return false;
        } else if (iHeight > 200) {
            PIOLogger.v("PIOIAMM sBH Banner height cannot be more than 200dp");
            return false;
        }

        return mPersistenceManager.putInt("bannerHeight", iHeight);
    }

    public int getBannerHeight() {
        // The default matches the lower bound accepted by setBannerHeight.
        return mPersistenceManager.getInt("bannerHeight", 100);
    }
}
