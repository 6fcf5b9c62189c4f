/*
 * Stores time-windowed event actions from pushes in the EventAction table and fires them when a
 * matching event is tracked. As a push listener it parses the p_event_action extra, refuses a
 * window that overlaps a stored one of the same event type, and saves the rest. As the event
 * listener that its constructor registers, it opens the action URI of the first stored row whose
 * window holds the current time, and it deletes that row. Timestamps are ISO 8601 strings that are
 * compared by parsing them, not as text.
 */
package com.evdenor.manager;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evdenor.manager.iam.EvdeNorEventAction;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the event actions that pushes and in-app messages bring, each with its event type and
 * time window, and opens an action's URI when its event is tracked inside that window.
 */
class EvdeNorLocalEventProcessor implements EvdeNorPushHandler.PushMessageListener,
        PIOEventManager.PIOEventListener {

    /**
     * PIOCommonUtils.getDate reads ZZZZZ as an offset such as +03:00 or Z, which matches the
     * strings that getCurrentDateAsISO8601Str produces.
     */
    private static final String TS_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
    private static EvdeNorLocalEventProcessor INSTANCE;
    private Context mContext;

    /**
     * The first call's context is kept for all later calls. Creating the instance also registers
     * it with the event manager, so this must be called once before tracked events can fire
     * actions.
     */
    static EvdeNorLocalEventProcessor getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new EvdeNorLocalEventProcessor(context);
        }
        return INSTANCE;
    }

    private EvdeNorLocalEventProcessor(Context context) {
        mContext = context;
        PIOEventManager.INSTANCE.registerEventListener(this);
    }

    /**
     * Stores the push's p_event_action unless it overlaps a stored one of its event type.
     */
    @Override
    public void onPushMessageReceived(Context context, Intent intent) {
        try {
            // A push with no such extra, or with malformed JSON, throws here and is only logged.
            JSONObject json = new JSONObject(intent.getStringExtra("p_event_action"));
            EvdeNorEventAction action = new EvdeNorEventAction();
            action.setEventType(PIOCommonUtils.optString(json, "event_type"));
            action.setStartTS(PIOCommonUtils.optString(json, "start_ts"));
            action.setExpiryTS(PIOCommonUtils.optString(json, "expiry_ts"));
            action.setActionUri(PIOCommonUtils.optString(json, "action_uri"));
            action = checkEventOverlap(action);
            if (action != null) {
                storeEventData(action);
            }
        } catch (JSONException | NullPointerException e) {
            PIOLogger.v("PIOLEP oPMR " + e.getMessage());
        }
    }

    /**
     * Null when a stored action of the same event type has a window that overlaps this one's,
     * else the action.
     */
    EvdeNorEventAction checkEventOverlap(EvdeNorEventAction action) {
        // A failed query gives null, and the action then counts as not overlapping.
        List<ContentValues> rows = getActions(action.getEventType());
        if (rows != null) {
            for (ContentValues row : rows) {
                // Two windows overlap when each starts before the other ends. Stored 10:00-12:00
                // and new 11:00-13:00 give 10:00 < 13:00 and 11:00 < 12:00, so the new action is
                // refused. Windows that only touch, such as 10:00-12:00 and 12:00-14:00, pass.
                if (isBefore(row.getAsString("start_ts"), action.getExpiryTS())
                        && isBefore(action.getStartTS(), row.getAsString("expiry_ts"))) {
                    PIOLogger.v("PIOLEP cEO overlapping action for " + action.getEventType());
                    return null;
                }
            }
        }
        return action;
    }

    void storeEventData(EvdeNorEventAction action) {
        ContentValues values = new ContentValues();
        values.put("event_type", action.getEventType());
        values.put("start_ts", action.getStartTS());
        values.put("expiry_ts", action.getExpiryTS());
        values.put("action_uri", action.getActionUri());
        // No id is put, so the autoincrement key makes every call insert a new row.
        PIODBStore.getInstance(mContext).insertOrReplace("EventAction", values);
    }

    void removeAllExpiredEvents() {
        PIODBStore store = PIODBStore.getInstance(mContext);
        List<ContentValues> rows = store.get("SELECT * FROM EventAction");
        if (rows != null) {
            String now = PIOCommonUtils.getCurrentDateAsISO8601Str();
            for (ContentValues row : rows) {
                // Rows whose expiry is before now are deleted one by one by id. A row whose expiry
                // does not parse is kept, because isBefore is false for it.
                if (isBefore(row.getAsString("expiry_ts"), now)) {
                    store.delete("EventAction", "id", new String[]{row.getAsString("id")});
                }
            }
        }
    }

    void removeAllEvents() {
        PIODBStore.getInstance(mContext).delete("EventAction");
    }

    /**
     * Opens the stored action of this event type whose window holds now, once.
     */
    @Override
    public void onEventTracked(PIOEvent event) {
        List<ContentValues> rows = getActions(event.getEventName());
        if (rows == null) {
            return;
        }
        String now = PIOCommonUtils.getCurrentDateAsISO8601Str();
        for (ContentValues row : rows) {
            // The window is inclusive at both ends: now must not be before start_ts, and expiry_ts
            // must not be before now.
            if (!isBefore(now, row.getAsString("start_ts")) && !isBefore(row.getAsString("expiry_ts"), now)) {
                // The row is deleted before the intent starts, so the action fires only once, even
                // if no activity can open the URI.
                PIODBStore.getInstance(mContext).delete("EventAction", "id", new String[]{row.getAsString("id")});
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(row.getAsString("action_uri")));
                // Starting an activity from a context that is not an Activity requires NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    PIOLogger.v("PIOLEP oET " + e.getMessage());
                }
                // Each tracked event opens at most one action, the first matching row returned by
                // the query.
                return;
            }
        }
    }

    private List<ContentValues> getActions(String eventType) {
        return PIODBStore.getInstance(mContext).get("SELECT * FROM EventAction WHERE event_type = ?", eventType);
    }

    /**
     * True when both timestamps parse and the first is before the second.
     */
    private static boolean isBefore(String first, String second) {
        // getDate throws ParseException for a null timestamp, so a missing value makes the
        // comparison false.
        try {
            Date firstDate = PIOCommonUtils.getDate(first, TS_PATTERN);
            return firstDate.before(PIOCommonUtils.getDate(second, TS_PATTERN));
        } catch (ParseException e) {
            return false;
        }
    }
}
