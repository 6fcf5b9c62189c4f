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
        serve(action("cart", "pio-XYZ", LATER, "/c"), action("old", "pio-ABC123", "2021-01-01T00:00:00Z", "/o"),
                action("stay", "pio-ABC123", LATER, "/s"));
        open();
        waitFor(() -> mServer.getRequestCount() == 4 && !mPrefs.containsKey("cart")
                && !mPrefs.containsKey("old") && !mPrefs.containsKey("stay"));
        assertEquals(Set.of("old", "stay"), types());

        open();
        assertEquals(Set.of("stay"), types());

        PIOInAppMessageManager manager = PIOInAppMessageManager.getInstance(mApp);
        manager.setInAppMessageFetchEnabled(false);
        assertTrue(rows().isEmpty());
        open();
        for (int i = 0; i < 4; i++) {
            take(5000);
        }
        assertNull(take(300));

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
