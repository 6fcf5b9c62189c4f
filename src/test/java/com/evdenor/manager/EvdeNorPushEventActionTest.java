/*
 * An event-action push is stored as a row in EventAction rather than posted. Tracking a matching
 * event then starts a view intent for the stored URI, and only once.
 */
package com.evdenor.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** An event-action push is kept by EvdeNorLocalEventProcessor and opens its URI on its event. */
@RunWith(RobolectricTestRunner.class)
public class EvdeNorPushEventActionTest extends EvdeNorPushBase {

    @Test
    public void eventActionPushIsStoredAndOpensOnceOnItsEvent() throws Exception {
        // The start and expiry window spans the present, so the action is live when its event is
        // tracked.
        push("p_event_action", "{\"event_type\":\"Checkout\",\"start_ts\":\"2000-01-01T00:00:00+00:00\","
                + "\"expiry_ts\":\"2099-01-01T00:00:00+00:00\",\"action_uri\":\"https://shop.example/deal\"}");
        PIODBStore store = PIODBStore.getInstance(sApp);
        TestServer.until(() -> store.get("EventAction", "event_type", "Checkout") != null);
        assertEquals("https://shop.example/deal", store.get("EventAction", "event_type", "Checkout").getAsString("action_uri"));
        // The push posts no notification.
        assertEquals(0, sPosted.size());

        EvdeNorManager sdk = EvdeNorManager.getInstance(sApp);
        ShadowApplication app = shadowOf(sApp);
        // An event with no stored action starts nothing.
        sdk.trackEvent("Browse");
        assertNull(app.getNextStartedActivity());
        sdk.trackEvent("Checkout");
        Intent view = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://shop.example/deal"), view.getData());
        // A second Checkout starts nothing, so the stored action is used up by its first match.
        sdk.trackEvent("Checkout");
        assertNull(app.getNextStartedActivity());
    }
}
