/*
 * Serves five actions and checks what is stored. cart uses another scheme and is dropped, while
 * old, stay and both twins are kept until the next open purges old. Turning fetching off empties
 * the table and stops list requests.
 */
package com.evdenor.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

/** What is kept: the app's scheme only, expired actions purged, nothing while fetching is off. */
public class EvdeNorInAppStoreTest extends EvdeNorInAppBase {

    @Test
    public void keepsOnlyValidLiveActions() throws Exception {
        // Two "twin" actions whose windows don't overlap each keep their own times and content.
        serve(action("cart", "pio-XYZ", LATER, "/c"), action("old", "pio-ABC123", "2021-01-01T00:00:00Z", "/o"),
                action("stay", "pio-ABC123", LATER, "/s"), action("twin", "pio-ABC123", "2021-01-01T00:00:00Z", "/t1"),
                action("twin", "pio-ABC123", LATER, "/t2").replace("2020-01-01", "2022-01-01"));
        open();
        // Four rows remain, old, stay and the two twins, stored separately with their own start
        // times and pages.
        waitFor(() -> mServer.getRequestCount() == 6 && rows().size() == 4);
        assertEquals(Set.of("old", "stay", "twin"), types());
        assertEquals(Set.of("2020-01-01T00:00:00+00:00 pio-ABC123://iam?html=%3Cp%3E%2Ft1%3C%2Fp%3E",
                "2022-01-01T00:00:00+00:00 pio-ABC123://iam?html=%3Cp%3E%2Ft2%3C%2Fp%3E"), rows().stream()
                .filter(r -> r.getAsString("event_type").equals("twin"))
                .map(r -> r.getAsString("start_ts") + " " + r.getAsString("action_uri")).collect(Collectors.toSet()));

        // This open purges old, whose expiry has passed.
        open();
        assertEquals(Set.of("stay", "twin"), types());

        PIOInAppMessageManager manager = PIOInAppMessageManager.getInstance(mApp);
        manager.setInAppMessageFetchEnabled(false);
        assertTrue(rows().isEmpty());
        open();
        // Drains up to six requests left from earlier opens; then none may arrive within 300 ms.
        for (int i = 0; i < 6; i++) {
            take(5000);
        }
        assertNull(take(300));

        // Only heights from 100 to 200 inclusive are accepted; a refused value keeps the last
        // accepted one, 200.
        assertFalse(manager.setBannerHeight(99));
        assertTrue(manager.setBannerHeight(100));
        assertTrue(manager.setBannerHeight(200));
        assertFalse(manager.setBannerHeight(201));
        assertEquals(200, manager.getBannerHeight());
    }

    private Set<String> types() {
        return rows().stream().map(r -> r.getAsString("event_type")).collect(Collectors.toSet());
    }
}
