/*
 * Drives the fetch timing through app opens. A 429 is followed by a retry whose next_req_time is
 * saved as iam_modifiedSince, and an open before that time sends nothing.
 */
package com.evdenor.manager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;

/** When the in-app list is fetched: a 429 is retried, next_req_time and 24 hours, one fetch at a time. */
public class EvdeNorInAppFetchTest extends EvdeNorInAppBase {

    @Test
    public void fetchesOnlyWhenDue() throws Exception {
        mServer.enqueue(new MockResponse().setResponseCode(429));
        mServer.enqueue(new MockResponse().setBody("{\"next_req_time\":\"" + LATER + "\"}"));
        open();
        take(5000);
        waitFor(() -> mPrefs.getString("iam_modifiedSince") != null);
        take(5000);

        open();
        assertNull(take(300));

        // Moving the stamp 25 hours back makes the list due again.
        mPrefs.putString("iam_modifiedSince", PIOCommonUtils.getDateAsString(
                new Date(System.currentTimeMillis() - 25 * 3600_000L), "yyyy-MM-dd'T'HH:mm:ssZZZZZ"));
        // The reply is held for 3 s, so the app-open event arrives during a running fetch and must
        // not start another.
        mServer.enqueue(new MockResponse().setHeadersDelay(3, TimeUnit.SECONDS));
        open();
        assertNotNull(take(5000));
        EvdeNorManager.getInstance(mApp).trackEvent("$ExplicitAppOpen");
        assertNull(take(300));
    }
}
