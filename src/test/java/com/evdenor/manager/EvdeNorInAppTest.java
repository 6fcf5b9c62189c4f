/*
 * One app open serving two actions: the list is fetched first, then both form pages. The app-open
 * action is shown at once, and only buy is stored until tracking buy shows it and removes it.
 */
package com.evdenor.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;

import java.util.Set;

import org.junit.Test;

/** An app open fetches the in-app list and its form links, stores the actions, shows them on their events. */
public class EvdeNorInAppTest extends EvdeNorInAppBase {

    @Test
    public void appOpenFetchesStoresAndShows() throws Exception {
        serve(action("$ExplicitAppOpen", "pio-ABC123", LATER, "/a"), action("buy", "pio-ABC123", LATER, "/b"));
        open();
        assertTrue(take(5000).getPath().startsWith("/inapp_msg/"));
        // The two page fetches may come in either order, so they are compared as a set.
        assertEquals(Set.of("/a", "/b"), Set.of(take(5000).getPath(), take(5000).getPath()));
        // The app-open action is shown and not stored, leaving one row.
        waitFor(() -> rows().size() == 1 && shadowOf(mApp).peekNextStartedActivity() != null);

        Intent shown = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shown.getAction());
        assertEquals("pio-ABC123://iam?html=%3Cp%3E%2Fa%3C%2Fp%3E", shown.getDataString());
        ContentValues row = rows().get(0);
        assertEquals("buy", row.getAsString("event_type"));
        assertEquals("pio-ABC123://iam?html=%3Cp%3E%2Fb%3C%2Fp%3E", row.getAsString("action_uri"));
        // Nothing else was started, so buy was not shown early.
        assertNull(shadowOf(mApp).getNextStartedActivity());

        EvdeNorManager.getInstance(mApp).trackEvent("buy");
        assertEquals(row.getAsString("action_uri"), shadowOf(mApp).getNextStartedActivity().getDataString());
        assertTrue(rows().isEmpty());
    }
}
