/*
 * Smallest start-up check. One empty in-app reply is queued, the SDK starts on the test
 * application, and a launcher activity is created and resumed. The first request must be a GET of
 * the in-app list with a device id after di=.
 */
package com.evdenor.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: after getInstance, a launcher resume asks the server for the in-app messages.
 */
@RunWith(RobolectricTestRunner.class)
public class EvdeNorManagerTest {

    private MockWebServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestServer.start();
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    @Test
    public void launcherResumeFetchesInAppMessages() throws Exception {
        mServer.enqueue(new MockResponse().setBody("{\"event_actions\":[]}"));
        EvdeNorManager.getInstance(RuntimeEnvironment.getApplication());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(Activity.class, launch).setup();

        RecordedRequest request = mServer.takeRequest(5, TimeUnit.SECONDS);
        // takeRequest returns null after 5 s, so a missing fetch fails here rather than further
        // down.
        assertNotNull(request);
        assertEquals("GET", request.getMethod());
        assertTrue(request.getPath(), request.getPath().startsWith("/inapp_msg/ABC123_evdenor?di="));
    }
}
