package com.evdenor.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.evdenor.manager.exception.PIOMCMessageException;
import com.evdenor.manager.exception.PIOMCRichContentException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal class for MessageCenter. Performs helper methods for MessageCenter feature and provides
 * MessageCenter data management (Inserts, replaces, updates and deletes)
 *
 */
class PIOMessageCenterManager implements PIORequestCompletionListener, PIOEventManager.PIOEventListener {
    /**
     * Lazily created by getInstance and never reset, so every caller shares one manager bound to
     * the first Context passed in.
     */
    private static PIOMessageCenterManager INSTANCE;
    private Context mContext;
    private AtomicInteger mRetryCount;
    private EvdeNorPersistenceManager mPersistenceManager;
    private PIOMessageCenterRequestManager messageCenterRequestManager;
    private List<PIOMessageCenterUpdateListener> mMessageCenterUpdateListeners;
    private HashMap<String, PIOMCRichContentListener> mPIOMCRichContentListenerMap;
    /**
     * Identifier to track state of PIOMC Engagement session
     */
    private boolean isSessionOpen;
    /**
     * A Map of messageId vs MC InBox message, cleared when a session starts and flushed when it stops.
     *
     * It is used for batching display events
     */
    private Map<String, PIOMCEngagement> trackMessageIdMap;
    
    /**
     * Registers this manager with the request manager and with PIOEventManager. It receives fetch
     * and rich-content responses, and app-open events then trigger fetchMessages.
     */
    private PIOMessageCenterManager(Context context) {
        mContext = context;

        mPersistenceManager = new EvdeNorPersistenceManager(context);

        mRetryCount = new AtomicInteger();
        mRetryCount.set(0);

        messageCenterRequestManager = new PIOMessageCenterRequestManager();
        messageCenterRequestManager.init(context);
        messageCenterRequestManager.registerCompletionListener(this);

        mPIOMCRichContentListenerMap = new HashMap<String, PIOMCRichContentListener>();
        // Copy-on-write, so notifyMessageCenterUpdated can iterate while listeners are added or
        // removed on another thread.
        mMessageCenterUpdateListeners = new CopyOnWriteArrayList<>();

        // Plain HashMap with no locking, so the display-tracking calls are expected to come from a
        // single thread.
        trackMessageIdMap = new HashMap<>();
        isSessionOpen  = false;

        PIOEventManager.INSTANCE.registerEventListener(this);
    }

    /**
     * Not synchronized: two threads calling this at the same time for the first time can each
     * build a manager, and each one registers itself with the event manager and the request
     * manager.
     */
    public static PIOMessageCenterManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new PIOMessageCenterManager(context);
        }

        return INSTANCE;
    }

    /**
     * Fetch messages for MessageCenter from local storage
     *
     * @param messageCenterName
     *            Name of MessageCenter to fetch
     * @param listener
     *            Listener of MessageCenter Message Fetch
     * @throws PIOMCMessageException
     */
    @PIOGenerated
    void fetchMessagesForMessageCenter(String messageCenterName,
            PIOMCMessageListener listener) throws PIOMCMessageException {
        PIOLogger.d("[PIOMessageCenter] Fetch messages for MessageCenter: " + messageCenterName);
        if (listener == null) {
            throw new PIOMCMessageException("Callback for Message Center is missing");
        }

        /*
         * MessageCenter setting is set to ENABLED by default when nothing has been stored yet, so individual app
         * developers need not call setMessageCenterEnabled api.
         */
        if (mPersistenceManager != null && !mPersistenceManager.containsKey("messageCenterEnabled")) {
            setMessageCenterEnabled(true);
        }

        // Both singletons are initialised here because the user id and device UUID are needed for
        // the query below.
        PIOUserManager.INSTANCE.init(mContext);
        PIODeviceProfiler.INSTANCE.init(mContext);

        String registeredUser = PIOUserManager.INSTANCE.getRegisteredUserId();
        String deviceId = PIODeviceProfiler.INSTANCE.getUUID();

        // Builds a raw SELECT on InboxMessage. A row is kept when its expiry_ts is null or empty,
        // or when expiry_ts is still in the future according to SQLite's datetime('now').
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("SELECT * FROM ");
        whereClause.append("InboxMessage");
        whereClause.append(" WHERE (");
        whereClause.append("(");
        whereClause.append("expiry_ts");
        whereClause.append(" IS NULL OR ");
        whereClause.append("expiry_ts");
        whereClause.append(" = '') OR datetime('now') < datetime(");
        whereClause.append("expiry_ts");
        whereClause.append(")) AND ");

        // Single quotes are doubled so that values cannot break out of the SQL string literals
        if (!TextUtils.isEmpty(registeredUser)) {
            whereClause.append("user_id");
            whereClause.append(" = '" + registeredUser.replace("'", "''") + "' AND ");
        } else {
            whereClause.append("(");
            whereClause.append("user_id");
            whereClause.append(" IS NULL OR ");
            whereClause.append("user_id");
            whereClause.append(" = '') AND ");

            whereClause.append("device_id");
            whereClause.append(" = '" + String.valueOf(deviceId).replace("'", "''") + "' AND ");
        }

        // A null or empty name falls back to "Primary". The listener also receives this
        // substituted name, not the one the caller passed.
        if (TextUtils.isEmpty(messageCenterName)) {
            messageCenterName = "Primary";
        }

        whereClause.append("message_center_name");
        whereClause.append(" = '" + messageCenterName.replace("'", "''") + "'");

        PIODBStore dbStore = PIODBStore.getInstance(mContext);
        List<ContentValues> contentValues = dbStore.get(whereClause.toString());
        // A null result from the store is reported as ERROR_INVALID_RESPONSE_STATUS. An empty list
        // is still a success, reported with no messages.
        if (contentValues != null) {
            listener.onSuccess(messageCenterName, contentValuesToInboxMessage(contentValues));
        } else {
            listener.onFailure(messageCenterName,
                    PIOMCMessageError.ERROR_INVALID_RESPONSE_STATUS);
        }
    }

    /**
     * Fetch rich content for MessageCenter message from server
     *
     * @param messageId
     *            Message Id of MessageCenter Message
     * @param listener
     *            Listener of MCM Message Rich Content Fetch
     * @throws PIOMCRichContentException
     */
    @PIOGenerated
    void fetchRichContentForMessage(String messageId, PIOMCRichContentListener listener) throws PIOMCRichContentException {
        if (listener == null) {
            throw new PIOMCRichContentException("Callback for Rich Content is missing");
        }

        // The listener is stored before the lookup and is never removed. A later request for the
        // same messageId replaces it, and the exception below leaves it in the map.
        mPIOMCRichContentListenerMap.put(messageId, listener);

        PIODBStore dbStore = PIODBStore.getInstance(mContext);
        ContentValues contentValues = dbStore.get("FormLink", "messageID", messageId);

        // When no FormLink row exists, nothing is requested and the listener is never called.
        if (contentValues != null) {
            String formLink = contentValues.getAsString("form_link");
            PIOLogger.v("PIOMCM fRCFM formlink: " + formLink);

            if (TextUtils.isEmpty(formLink)) {
                throw new PIOMCRichContentException("Rich-content unavailable for this message");
            }

            messageCenterRequestManager.fetchRichContentForMessage(messageId, formLink);
        }
    }

    /**
     * Fetch MessageCenter Messages from server
     */
    @PIOGenerated
    void fetchMessages() {
        PIOLogger.v("PIOMCM fM fetching messages ");
        PIOLogger.d("[PIOMessageCenter] Fetch messages for MessageCenter: ORCL_RI_ALL");

        // The disabled check comes first, so expired rows are not purged while the feature is off.
        if (!isMessageCenterEnabled()) {
            PIOLogger.d("PIOMCM fM Message Center feature is disabled");
            PIOLogger.d("[PIOMessageCenter] Fetch  MessageCenter messages failed. Error: Message Center not enabled. Call setMessageCenterEnabled to fetch the messages.");
            return;
        }

        // Delete all expired messages before fetching for valid messages
        removeExpiredMessages();

        // If this is not time for next fetch as per nextRequestTS returned by server, then do not fetch messages
        if (!isTimeForFetch()) {
            PIOLogger.d("PIOMCM fM Skipping fetch...");
            PIOLogger.d("[PIOMessageCenter] Not making messages fetch request. Error: Nextfetch time is not reached.");
            return;
        }

        // The server fetch always uses the fixed name ORCL_RI_ALL. Rows are later filtered by the
        // message_center_name each one carries.
        messageCenterRequestManager.fetchMessagesForMessageCenter("ORCL_RI_ALL");
    }

    /**
     * Check if it is time for a new fetch or not
     *
     * @return true if it is time for a fetch; false otherwise
     */
    @PIOGenerated
    private boolean isTimeForFetch() {
        // Returns null when no fetch has happened yet or when the stored value cannot be parsed.
        // getDateInterval then receives null.
        Date modifiedSince = getLastRetrievalTS();
        Date currentDateTime = new Date();

        PIOLogger.v("PIOMCM iTFF modifiedSince: " + modifiedSince + " | currentDT: " + currentDateTime);
        PIOLogger.v("PIOMCM iTFF nextRequestTS: " + getNextRequestTS() + " | currentDT: " + currentDateTime);

        /* If more than 24 hr have lapsed since last retrieval then allow fetch */
        if (PIOCommonUtils.getDateInterval(modifiedSince, currentDateTime, TimeUnit.HOURS) > 24L) {
            setNextRequestTS(null); // To reset fetch flow so that next fetch happens immediately without considering prev back off
            return true; // more than 24 hours
        }

        /*
         * Allow fetch only if the server returned no nextRequestTS or the current time is past it
         */
        Date nextRequestTS = getNextRequestTS();
        // A missing or unparseable next_req_time allows a fetch. Otherwise the fetch happens only
        // once the current time is strictly after it.
        if (nextRequestTS == null || (PIOCommonUtils.compareTimestamp(nextRequestTS, currentDateTime) < 0)) {
            return true;
        }

        return false;
    }

    /**
     * Get the last retrieval timeStamp
     *
     * @return the 'modified since' value
     */
    @PIOGenerated
    Date getLastRetrievalTS() {

        String modifiedSince = mPersistenceManager.getString("modifiedSince");
        PIOLogger.v("PIOMCM gLRTS modifiedSince: " + modifiedSince);

        if (TextUtils.isEmpty(modifiedSince)) {
            return null;
        }

        try {
            // The stored text must match this pattern with a numeric zone offset such as +00:00.
            // Other text gives null, not an exception.
            return PIOCommonUtils.getDate(modifiedSince, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        } catch (ParseException e) {
            PIOLogger.d("PIOMCM gLRTS " + e.getMessage());
            return null;
        }
    }

    /**
     * Save the last retrieval timeStamp
     */
    private void setLastRetrievalTS(String timeStamp) {
        mPersistenceManager.putString("modifiedSince", timeStamp);
    }

    /**
     * Get the next valid fetch timeStamp
     *
     * @return the next request timestamp
     */
    @PIOGenerated
    private Date getNextRequestTS() {

        String nextRequestTS = mPersistenceManager.getString("next_req_time");
        PIOLogger.v("PIOMCM gNRTS nextRequestTS: " + nextRequestTS);

        if (TextUtils.isEmpty(nextRequestTS)) {
            return null;
        }

        try {
            // Same format as modifiedSince. saveMessages rewrites a trailing 'Z' to +00:00 before
            // storing so this parse succeeds.
            return PIOCommonUtils.getDate(nextRequestTS, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        } catch (ParseException e) {
            PIOLogger.d("PIOMCM gNRTS " + e.getMessage());
            return null;
        }
    }

    /**
     * Set the next valid fetch timeStamp
     */
    private void setNextRequestTS(String nextRequestTS) {
        PIOLogger.v("PIOMCM sNRTS nextRequestTS: " + nextRequestTS);
        PIOLogger.v("[PIOMessageCenter] Current date : " + PIOCommonUtils.getCurrentDateAsISO8601Str() + " MessageCenter messages will be next fetched on date: " + nextRequestTS);

        // Passing null clears the throttle, so the next isTimeForFetch call returns true.
        mPersistenceManager.putString("next_req_time", nextRequestTS);
    }

    /**
     * Check if any MessageCenter is enabled or not
     *
     * @return status of MessageCenter if it is enabled or not
     */
    boolean isMessageCenterEnabled() {
        return mPersistenceManager.getBoolean("messageCenterEnabled");
    }

    /**
     * Enable MessageCenter
     *
     * @param enabled
     *            MessageCenter enabled flag
     */
    void setMessageCenterEnabled(boolean enabled) {
        // Inbox data is wiped only when the write succeeds and the flag becomes false. Enabling
        // never deletes anything.
        boolean updated = mPersistenceManager.putBoolean("messageCenterEnabled", enabled);
        if (updated && !enabled) {
            resetMessageCenter();
        }

        PIOLogger.d("[PIOMessageCenter] MessageCenter enabled: " + enabled);
    }

    /**
     * Reset all MessageCenter related contents
     */
    @PIOGenerated
    void resetMessageCenter() {
        PIOLogger.d("PIOMCM rMC Clearing db related to messages");
        PIOLogger.d("[PIOMessageCenter] Removed all MessageCenter messages.");

        // Both fetch timestamps are cleared along with the tables, so the next fetch after
        // re-enabling goes to the server at once.
        resetMessageCenterFetchContext();

        PIODBStore.getInstance(mContext).delete("InboxMessage");
        PIODBStore.getInstance(mContext).delete("FormLink");
    }

    /**
     * Reset all MessageCenter Fetch context (timestamps related to fetch)
     */
    void resetMessageCenterFetchContext() {
        setNextRequestTS(null);
        setLastRetrievalTS(null);
    }

    /**
     * Clean the database by removing all the expired MessageCenter messages
     */
    @PIOGenerated
    private void removeExpiredMessages() {
        // This purge uses the local expiry_datetime (fetch time plus 15 or 30 days), not the
        // server's expiry_ts. Queries in fetchMessagesForMessageCenter filter on expiry_ts
        // separately.
        PIODBStore.getInstance(mContext).delete("InboxMessage", "DELETE FROM InboxMessage WHERE datetime('now') > datetime(expiry_datetime)");
        PIODBStore.getInstance(mContext).delete("FormLink", "DELETE FROM FormLink WHERE datetime('now') > datetime(expiry_datetime)");
    }

    /**
     * Clean the database by removing the given read MessageCenter messages
     *
     * @param   readMessages messages that were read by the user
     */
    @PIOGenerated
    private void removeReadMessages(List<PIOMCMessage> readMessages) {
        if (readMessages == null || readMessages.isEmpty()) {
            return;
        }

        // Ids are collected in list order. Both tables are keyed by the same message id, so a
        // message and its form link are deleted together.
        String[] messageIds = new String[readMessages.size()];
        for (int i = 0; i < messageIds.length; i++) {
            messageIds[i] = readMessages.get(i).getId();
        }

        PIODBStore.getInstance(mContext).delete("InboxMessage", "id", messageIds);
        PIODBStore.getInstance(mContext).delete("FormLink", "messageID", messageIds);
    }

    /**
     * Convert a collection of {@link ContentValues} to a collection of InboxMessage Objects
     *
     * @param contentValues
     *            InboxMessages whose data is taken from {@link ContentValues}
     * @return collection of {@link PIOMCMessage}
     */
    @PIOGenerated
    private List<PIOMCMessage> contentValuesToInboxMessage(List<ContentValues> contentValues) {
        List<PIOMCMessage> inboxMessages = new ArrayList<PIOMCMessage>();
        for (ContentValues cv : contentValues) {
            PIOMCMessage message = new PIOMCMessage();
            message.setId(cv.getAsString("id"));
            message.setDeeplinkUrl(cv.getAsString("deeplink_url"));
            message.setIconUrl(cv.getAsString("icon_url"));
            message.setMessage(cv.getAsString("message"));
            message.setSubject(cv.getAsString("subject"));
            message.setMessageCenterName(cv.getAsString("message_center_name"));
            message.setRichMessageUrl(cv.getAsString("richmessage_url"));

            // One parse error skips the remaining timestamp fields of that message only. The
            // message is still added to the result, and the other rows are unaffected.
            try {
                String expiryTimestamp = cv.getAsString("expiry_ts");
                if(!TextUtils.isEmpty(expiryTimestamp)) {
                    message.setExpiryTimestamp(PIOCommonUtils.getDate(expiryTimestamp, "yyyy-MM-dd'T'HH:mm:ssZZZZZ"));
                }

                String sentTimestamp = cv.getAsString("sent_ts");
                if(!TextUtils.isEmpty(sentTimestamp)) {
                    message.setSentTimestamp(PIOCommonUtils.getDate(sentTimestamp, "yyyy-MM-dd'T'HH:mm:ssZZZZZ"));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            inboxMessages.add(message);
        }

        return inboxMessages;
    }

    @Override
    @PIOGenerated
    public void onSuccess(PIOInternalResponse response) {
        PIOLogger.v("PIOMCM oS response: " + response);
        PIOLogger.d("[PIOMessageCenter] Fetch MessageCenter messages succeeded.");

        // The response body decides its kind. A JSON object is treated as a message list. A
        // JSONException routes the body to the rich-content listener keyed by getExtra.
        try {
            // A non-JSON response is rich content for a message
            new JSONObject(response.getResponse());
            PIOLogger.v("PIOMCM oS Message Inbox messages received successfully");
            PIOLogger.d("[PIOMessageCenter] Response received for fetching messages, response: " + response.getResponse());

            // The retrieval time is recorded before saving, so even a response later ignored for
            // an apiKey mismatch resets the 24-hour window.
            String currentDateStr = PIOCommonUtils.getCurrentDateStr("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            setLastRetrievalTS(currentDateStr);
            // For message fetches, getExtra carries the apiKey of the request. For rich content it
            // carries the messageId.
            saveMessages(response.getResponse(), currentDateStr, response.getExtra());
        } catch (JSONException e) {
            PIOLogger.d("[PIOMessageCenter] Fetch rich content for inbox message succeeded.");
            notifyRichContentListener(true, response.getExtra(), response.getResponse(), null);
        }
    }

    @Override
    @PIOGenerated
    public void onFailure(PIOInternalResponse response) {
        PIOLogger.v("PIOMCM oF Error while getting messages");

        String reason = parseErrorMessageFromResponse(response.getResponse());
        PIOLogger.v("PIOMCM oF Reason: " + reason + response.getExtra());

        // This changes a shared enum constant, so every holder of ERROR_INVALID_RESPONSE_STATUS
        // sees the most recent failure's status text.
        PIOMCMessageError.ERROR_INVALID_RESPONSE_STATUS.setErrorDescription(reason);
        // Called on every failure. It reaches a listener only when getExtra matches a messageId in
        // the rich-content map, so failures of message fetches normally notify no one.
        notifyRichContentListener(false, response.getExtra(), null, PIOMCMessageError.ERROR_INVALID_RESPONSE_STATUS);

        if (!TextUtils.isEmpty(response.getExtra())) {
            PIOLogger.d("[PIOMessageCenter] Fetch MessageCenter messages failed, Error: " + PIOMCMessageError.ERROR_INVALID_RESPONSE_STATUS);
        }
    }

    /**
     * Save the parsed messages in to the app internal storage
     *
     * @param response
     *            response from server containing fetched MessageCenter messages JSON
     * @param fetchTimeStamp
     *            timeStamp of this fetch, used for the fetch and expiry datetimes of the stored messages
     * @param requestApiKey
     *            apiKey for the request made. This will be matched with the one configured in app
     */
    @PIOGenerated
    private void saveMessages(String response, String fetchTimeStamp, String requestApiKey) {
        PIOLogger.v("PIOMCM sM request apiKey: " + requestApiKey);

        String localApiKey = PIOConfigurationManager.INSTANCE.getApiKey();
        PIOLogger.v("PIOMCM sM local apiKey: " + localApiKey);

        // Ignore responses for a request made with a different apiKey
        if (TextUtils.isEmpty(requestApiKey) || TextUtils.isEmpty(localApiKey) || !requestApiKey.equalsIgnoreCase(localApiKey)) {
            PIOLogger.v("PIOMCM sM Message received for different apiKey.. ignoring this message");
            return;
        }

        PIOLogger.v("PIOMCM sM Parse json");

        if (TextUtils.isEmpty(response)) {
            return;
        }

        printToLog(response);

        try {
            JSONObject jsonObject = new JSONObject(response);

            String nextReqTime = PIOCommonUtils.optString(jsonObject, "next_req_time");

            // Replace a trailing 'Z' with '+00:00' so that the date format can parse it
            if (!TextUtils.isEmpty(nextReqTime)) {
                // Example: "2024-01-01T10:00:00Z" becomes "2024-01-01T10:00:00+00:00", which the
                // ZZZZZ pattern accepts.
                nextReqTime = nextReqTime.replaceAll("Z$", "+00:00");
            }

            // Stored even when missing, so an absent next_req_time clears the throttle and the
            // next app open fetches again.
            setNextRequestTS(nextReqTime);

            JSONArray inboxMsgArray = jsonObject.optJSONArray("messages");
            List<String> updatedMessageCenters = new CopyOnWriteArrayList<String>();
            if (inboxMsgArray != null) {
                for (int i = 0; i < inboxMsgArray.length(); i++) {
                    JSONObject inboxMsgJsonObject = inboxMsgArray.optJSONObject(i);

                    String richContentUrl = PIOCommonUtils.optString(inboxMsgJsonObject, "richmessage_url");
                    String iconUrl = PIOCommonUtils.optString(inboxMsgJsonObject, "icon_url");

                    String subject = PIOCommonUtils.optString(inboxMsgJsonObject, "subject");
                    String deeplinkUrl = PIOCommonUtils.optString(inboxMsgJsonObject, "deeplink_url");
                    String richContent = PIOCommonUtils.optString(inboxMsgJsonObject, "richmessage_html");
                    String id = PIOCommonUtils.optString(inboxMsgJsonObject, "id");
                    String message = PIOCommonUtils.optString(inboxMsgJsonObject, "message");
                    String messageCenterName = PIOCommonUtils.optString(inboxMsgJsonObject, "message_center_name");
                    String deviceId = PIOCommonUtils.optString(inboxMsgJsonObject, "device_id");
                    String userId = PIOCommonUtils.optString(inboxMsgJsonObject, "user_id");
                    String formLink = PIOCommonUtils.optString(inboxMsgJsonObject, "form_link");
                    String sentTimestamp = PIOCommonUtils.optString(inboxMsgJsonObject, "sent_ts");
                    if (!TextUtils.isEmpty(sentTimestamp)) {
                        sentTimestamp = sentTimestamp.replaceAll("Z$", "+00:00");
                    }
                    String expiryTimestamp = PIOCommonUtils.optString(inboxMsgJsonObject, "expiry_ts");
                    if(!TextUtils.isEmpty(expiryTimestamp)) {
                        expiryTimestamp = expiryTimestamp.replaceAll("Z$", "+00:00");
                    }

                    ContentValues cv = new ContentValues();
                    cv.put("icon_url", iconUrl);
                    cv.put("richmessage_url", richContentUrl);
                    cv.put("subject", subject);
                    cv.put("expiry_ts", expiryTimestamp);
                    cv.put("deeplink_url", deeplinkUrl);
                    cv.put("richmessage_html", richContent);
                    cv.put("id", id);
                    cv.put("sent_ts", sentTimestamp);
                    cv.put("message", message);
                    cv.put("message_center_name", messageCenterName);
                    cv.put("device_id", deviceId);
                    cv.put("user_id", userId);
                    
                    // Example: a fetch at 2024-01-01T10:00:00+00:00 stores expiry_datetime
                    // 2024-01-16 for the message and 2024-01-31 for its form link. Form links
                    // outlive their messages so rich content stays reachable.
                    cv.put("expiry_datetime", computeExpiryDate(fetchTimeStamp, 15));
                    cv.put("fetch_datetime", fetchTimeStamp);
                    
                    // insertOrReplace means a re-fetched message overwrites its earlier row,
                    // assuming id is the table's key. A missing id is stored as an empty value.
                    PIODBStore.getInstance(mContext).insertOrReplace("InboxMessage", cv);

                    ContentValues formLinkCV = new ContentValues();
                    formLinkCV.put("messageID", id);
                    formLinkCV.put("form_link", formLink);
                    formLinkCV.put("expiry_datetime", computeExpiryDate(fetchTimeStamp, 30));

                    PIODBStore.getInstance(mContext).insertOrReplace("FormLink", formLinkCV);

                    // Each MessageCenter name is listed once, in the order it first appears in the
                    // response.
                    if (!updatedMessageCenters.contains(messageCenterName)) {
                        updatedMessageCenters.add(messageCenterName);
                    }
                }

                // Notify only when at least one MessageCenter received messages
                if (!updatedMessageCenters.isEmpty()) {
                    notifyMessageCenterUpdated(updatedMessageCenters);
                }
            }

        } catch (JSONException e) {
            PIOLogger.v("PIOMCM sM " + e.getMessage());
        } catch (SQLiteException e) {
            PIOLogger.v("PIOMCM sM " + e.getMessage());
        }
    }

    /**
     * Calculate the expiry date on which the message will expire in local storage
     *
     * @param expiryDays
     *            number of days after which the message will expire
     *
     * @return formatted date on which the message will expire
     */
    @PIOGenerated
    private String computeExpiryDate(String fetchTimeStamp, int expiryDays) {
        Calendar cal = Calendar.getInstance();
        try {
            // A parse failure leaves the calendar at the current time, so expiry falls back to now
            // plus expiryDays.
            cal.setTime(PIOCommonUtils.getDate(fetchTimeStamp, "yyyy-MM-dd'T'HH:mm:ssZZZZZ"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        cal.add(Calendar.DATE, expiryDays);

        return PIOCommonUtils.getDateAsString(cal.getTime(), "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    }

    /**
     * Logs the back-off wait time for the next retry while the retry limit is not exceeded
     */
    @PIOGenerated
    private void retryFetchMessages() {
        // Counts are checked before the increment, so up to six waits are logged. Nothing here
        // resets the count or performs a fetch.
        if (mRetryCount.get() <= 5) {
            new Thread(new Runnable() {
                @Override
                @PIOGenerated
                public void run() {
                    PIOLogger.v("PIOMCM rFM waiting " + PIOCommonUtils.getWaitTime(mRetryCount.incrementAndGet()) + "...");
                }
            }).start();
        }
    }

    /**
     * Parse error message from the server response in the errResponse
     *
     * @param errResponse
     *            response from server containing error details
     * @return error message
     */
    @PIOGenerated
    private String parseErrorMessageFromResponse(String errResponse) {
        String message = null;

        if (!TextUtils.isEmpty(errResponse)) {
            printToLog(errResponse);
            try {
                JSONObject errResponseJson = new JSONObject(errResponse);
                String status = PIOCommonUtils.optString(errResponseJson, "status");
                // The error text is the response's "status" field. It is null when the body is
                // empty, not JSON or has no status.
                message = status;
            } catch (Exception e) {
                // ignore error
            }
        }
        return message;
    }

    /**
     * Notify to the respective listener on rich content fetch state
     *
     * @param success
     *         success or failed state of rich content fetch
     * @param messageId
     *         MessageCenter message id
     * @param richContent
     *         rich content if success, null if failed
     * @param error
     *         error details if failed, null otherwise
     */
    @PIOGenerated
    private void notifyRichContentListener(boolean success, String messageId, String richContent, PIOMCMessageError error) {
        // Calls are made on the caller's thread. A messageId with no registered listener is
        // dropped without notice.
        if (mPIOMCRichContentListenerMap != null && mPIOMCRichContentListenerMap.size() > 0) {
            PIOMCRichContentListener mcRichContentListener = mPIOMCRichContentListenerMap.get(messageId);
            if (mcRichContentListener != null) {
                if (success) {
                    mcRichContentListener.onSuccess(messageId, richContent);
                } else {
                    mcRichContentListener.onFailure(messageId, error);
                }
            }
        }
    }

    /**
     * Log the given string by breaking into different string if it exceeds the size of console
     *
     * @param stringToBeLogged
     *            string to be logged
     */
    @PIOGenerated
    private void printToLog(String stringToBeLogged) {
        if (!TextUtils.isEmpty(stringToBeLogged)) {
            int CHUNK_SIZE = 1000;

            // Example: a 2500-character string is logged as chunks of 1000, 1000 and 500.
            for (int i = 0; i < stringToBeLogged.length(); i += CHUNK_SIZE) {
                PIOLogger.v(stringToBeLogged.substring(i, Math.min(stringToBeLogged.length(), i + CHUNK_SIZE)));
            }

        }
    }

    /**
     * Start PIOMC Engagement tracking session.
     * <p>The flow is as follows:
     * <ol>
     * <li>Clear trackMessageIdMap used for display event recording</li>
     * <li>Set isSessionOpen to true</li>
     * </ol>
     * </p>
     * @throws PIOMCMessageException if a session is already open.
     */
    void startSessionForMCEngagementTracking() throws PIOMCMessageException {

        PIOLogger.d("PIOMCM sSfMCET Starting session for message center engagement tracking");

        // Sessions cannot nest. A second start without a stop throws, and the display events
        // already collected are kept.
        if (isSessionOpen) {
            PIOLogger.d("A session for message center track event is already open; Call onMessageCenterViewFinished first");
            throw new PIOMCMessageException("There is already a session ongoing, please call onMessageCenterViewFinished before starting another onMessageCenterViewVisible");
        }
        isSessionOpen  = true;
        // Clearing at start drops display events left over from any earlier incomplete use.
        trackMessageIdMap.clear();
    }

    /**
     * Tracks a message view for PIOMC display event based on user behaviour of the message view
     * It will cache the engagement info for that message (messageId); the batch is sent when the
     * session is stopped.
     *
     * @param messageId message id corresponding to the MC notification displayed to user
     */
    void trackMCDisplayEngagement(String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            PIOLogger.v("Invalid messageId");
            PIOLogger.d("[PIOMessageCenter] messageId is empty, MessageCenter engagement cannot be tracked");
            return;
        }
        PIOMCEngagement entry = new PIOMCEngagement();
        entry.setEngagementId(messageId);
        entry.setUserId(PIOUserManager.INSTANCE.getRegisteredUserId());
        entry.setType(PIOMCEngagementType.MSG_DISPLAY);
        entry.setEventTimeStamp(PIOCommonUtils.getDateAsUTCString(new Date(), "yyyy-MM-dd'T'HH:mm:ssZZZZZ"));

        PIOLogger.d("[PIOMessageCenter] MessageCenter display engagements tracked: " + entry);

        // Keyed by messageId, so repeat views of one message keep only the latest timestamp.
        // Events are recorded even when no session is open, and a later start clears them.
        trackMessageIdMap.put(messageId, entry);
    }

    /**
     * Tracks a message engagement event for PIOMC open event based on user behaviour of the message open function
     *
     * @param MCInboxMessageId message id corresponding to the MC notification selected by the user
     */
    void trackMCOpenEngagement(String MCInboxMessageId) {
        if (TextUtils.isEmpty(MCInboxMessageId)) {
            PIOLogger.d("MessageId for tracking is null; Please provide a valid messageId for tracking");
            PIOLogger.d("[PIOMessageCenter] messageId is empty, MessageCenter engagement cannot be tracked");
            return;
        }
        // Open events are sent immediately, one per call, and are not tied to a session.
        flushOpenEvents(MCInboxMessageId);
    }

    /**
     * Stop current PIOMC Engagement tracking session.
     *
     * <p>This does following steps:</p>
     * <ol>
     * <li>Set the isSessionOpen flag to false</li>
     * <li>Collect all display events, build payload and initiate a request</li>
     * <li>Reset trackMessageIdMap. Events sent to the server need not be resent</li>
     * </ol>
     *
     * @throws PIOMCMessageException if no session has been started.
     */
    void stopSessionForMCEngagementTracking() throws PIOMCMessageException {
        PIOLogger.d("PIOMCM sSfMCET Stopping session for message center engagement tracking");

        if (!isSessionOpen) {
            throw new PIOMCMessageException("Please call on onMessageCenterViewVisible before calling onMessageCenterViewFinished");
        }
        // The flag is cleared before flushing, so a new session can start even if sending fails.
        isSessionOpen = false;
        flushDisplayEngagement();
    }

    /**
     * Trigger a request for PIOMC open event tracking
     *
     * @param MCInboxMessageId id of the PIOMC open event
     * <p>
     *     Note: In case the payload cannot be built, this is a no-op.
     * </p>
     */
    private void flushOpenEvents(String MCInboxMessageId) {
        PIOMCEngagement entry = new PIOMCEngagement();
        entry.setEngagementId(MCInboxMessageId);
        entry.setEventTimeStamp(PIOCommonUtils.getDateAsUTCString(new Date(), "yyyy-MM-dd'T'HH:mm:ssZZZZZ"));
        entry.setUserId(PIOUserManager.INSTANCE.getRegisteredUserId());
        Map<String, PIOMCEngagement> tempMessageEntry =  new HashMap<>();
        tempMessageEntry.put(MCInboxMessageId, entry);

        String payload = buildExtra(tempMessageEntry);
        PIOLogger.d("[PIOMessageCenter] MessageCenter open engagement tracked: " + payload);

        if (payload != null) {
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("payload", payload);

            messageCenterRequestManager.trackMCEngagement(PIOMCEngagementType.MSG_OPEN, requestParams);
        }
    }

    /**
     * Flush all tracked engagement events and trigger a batch request for PIOMC display event tracking
     *
     * <p>
     *     Note: In case no engagements were tracked, no request is made.
     * </p>
     *
     */
    private void flushDisplayEngagement() {
        PIOLogger.d("PIOMCM fMCE Flushing recorded events for engagement tracking");
        Map<String, String> requestParams = new HashMap<>();

        String payload = buildExtra(trackMessageIdMap);
        if (payload != null) {
            requestParams.put("payload", payload);
            messageCenterRequestManager.trackMCEngagement(PIOMCEngagementType.MSG_DISPLAY, requestParams);
        } else {
            PIOLogger.d("[PIOMessageCenter] No MessageCenter engagements to sync.");
        }

        // The map is cleared whether or not a request was made. Display events are never resent
        // from here.
        trackMessageIdMap.clear();
    }

    /**
     * Build the JSONString from a collection of engagement events. This is used in both
     * PIOMC open and PIOMC MSG_DISPLAY events. The result holds the device id ("di"), the
     * os ("os") and an "events" array with "ei", "usr" and "raisedAt" for each engagement.
     *
     * @param messageIdMap the updated map of mapping between messageId and PIOMCEngagement
     *
     * @return JSon object as string built from the engagement cache, or null if the map is empty
     * @see #flushOpenEvents(String)
     * @see #flushDisplayEngagement()
     * @see #trackMCDisplayEngagement(String)
     * @see #trackMCOpenEngagement(String)
     */
    private String buildExtra(Map<String, PIOMCEngagement> messageIdMap) {
        JSONObject extra = new JSONObject();
        JSONObject eventObject;
        // An empty or null map gives null, and callers then send nothing. Event order in the array
        // follows HashMap iteration, not view order.
        if (messageIdMap != null && messageIdMap.size() > 0) {
            try {
                extra.put("di", PIODeviceProfiler.INSTANCE.getUUID());
                extra.put("os", "Android");
                JSONArray eventsArray = new JSONArray();
                for (Map.Entry<String, PIOMCEngagement> entry: messageIdMap.entrySet()) {
                    eventObject = new JSONObject();
                    PIOMCEngagement engagement = entry.getValue();
                    eventObject.put("ei", engagement.getEngagementId());
                    eventObject.put("usr", engagement.getUserId());
                    eventObject.put("raisedAt", engagement.getEventTimeStamp());
                    eventsArray.put(eventObject);
                }
                extra.put("events", eventsArray);
            } catch (JSONException e) {
                PIOLogger.d("PIOMCM bE Error :: " + e.getMessage());
                return null;
            }
            return extra.toString();
        }
        return null;
    }
    
    @Override
    @PIOGenerated
    public void onEventTracked(PIOEvent event) {
        PIOLogger.v("PIOMCM oET " + event);
        // Only explicit, push and deep-link app opens trigger a fetch, and only once the SDK is
        // configured. fetchMessages still applies its own enabled and throttle checks.
        if (PIOConfigurationManager.INSTANCE.isConfigured()
            && event != null) {

            switch (event.getEventName()) {
                case "$ExplicitAppOpen":
                case "$PushAppOpen":
                case "$DeepLinkAppOpen":
                    fetchMessages();
                    break;

                default:
                    break;
            }
        }
    }

	/**
     * Add a listener of MessageCenterUpdate
     *
     * @param listener
     *            MessageCenterUpdate Listener
     */
    void addMessageCenterUpdateListener(PIOMessageCenterUpdateListener listener) {
        if (listener == null) {
            PIOLogger.v("PIOMCM aMCUL Listener is null");
            return;
        }

        // contains uses equals, so registering the same listener twice has no extra effect.
        if (!mMessageCenterUpdateListeners.contains(listener)) {
            mMessageCenterUpdateListeners.add(listener);
        }
    }

    /**
     * Remove an existing listener of MessageCenterUpdate
     *
     * @param listener
     *            MessageCenterUpdate Listener
     */
    void removeMessageCenterUpdateListener(PIOMessageCenterUpdateListener listener) {
        if (listener == null) {
            PIOLogger.v("PIOMCM rMCUL Listener is null");
            return;
        }

        if (mMessageCenterUpdateListeners.contains(listener)) {
            mMessageCenterUpdateListeners.remove(listener);
        }
    }

    /**
     * Notify regarding MessageCenter being updated with messages
     *
     * @param messageCenters
     *            MessageCenter names that has been updated with messages
     */
    private void notifyMessageCenterUpdated(List<String> messageCenters) {
        if (!mMessageCenterUpdateListeners.isEmpty()) {
            for (PIOMessageCenterUpdateListener listener : mMessageCenterUpdateListeners) {
                // The same list instance is passed to every listener in turn.
                listener.onUpdate(messageCenters);
            }
        }
    }
}
