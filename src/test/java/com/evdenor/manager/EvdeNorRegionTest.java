/*
 * Sends geofence and beacon entry and exit events through the region manager, with a fresh mock
 * server for each test. assertSent checks the POSTed JSON and the count of "&"-joined extra
 * fields. The listener records each (id, type, error) report, and awaitReport and assertInvalid
 * consume them in order. The last test drives the 429 resend through the paused main looper, so
 * the backoff delays can be stepped exactly.
 */
package com.evdenor.manager;

import static com.evdenor.manager.PIORegionEventType.BEACON_ENTRY;
import static com.evdenor.manager.PIORegionEventType.BEACON_EXIT;
import static com.evdenor.manager.PIORegionEventType.GEOFENCE_ENTRY;
import static com.evdenor.manager.PIORegionEventType.GEOFENCE_EXIT;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Geofence and beacon events: validation, the POSTed event, the listener's result and the 429 resend.
 */
@RunWith(RobolectricTestRunner.class)
public class EvdeNorRegionTest {

    private MockWebServer mServer;
    private PIORegionManager mManager;
    private final List<Object[]> mReports = new ArrayList<>();
    /**
     * Reports can arrive from another thread, which is why reads of this list in network cases go
     * through TestServer.until.
     */
    private final PIORegionCompletionListener mListener = (id, type, error) -> mReports.add(new Object[]{id, type, error});

    @Before
    public void setUp() throws Exception {
        mServer = TestServer.start();
        EvdeNorManager.getInstance(RuntimeEnvironment.getApplication());
        mManager = PIORegionManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    @Test
    public void eachRegionEventPostsItsEventAndReportsSuccess() throws Exception {
        // Five custom parameters k0 to k4, the most accepted; six are rejected below.
        Map<String, String> custom = new HashMap<>();
        for (int i = 0; i < 5; i++) {
            custom.put("k" + i, "v" + i);
        }
        // 255 characters passes; a 256-character tag or parameter value is rejected in the
        // invalid-region test.
        String zone = "z".repeat(255);
        PIOGeoRegion geo = geo("g1", "Gate", custom);
        geo.setZoneName(zone);
        geo.setDeviceSpeed("3");
        geo.setDwellTime("60");
        PIOBeaconRegion beacon = beacon("b1", "Door", custom);
        beacon.setBeaconProximity("near");
        beacon.setiBeaconMajor(7);
        beacon.setDwellTime("30");

        mServer.enqueue(new MockResponse().setResponseCode(200));
        mManager.onGeoRegionEntered(geo, mListener);
        // A geofence entry sends 8 fields prefixed RSYS_GEN_ plus the five custom pairs.
        assertSent(GEOFENCE_ENTRY, 8, "RSYS_GEN_", "RSYS_GEN_FENCE_ID=g1", "RSYS_GEN_DEVICE_SPEED=3", "RSYS_GEN_ZONE_NAME=" + zone);
        awaitReport("g1", GEOFENCE_ENTRY, null);

        // A 202 reply counts as success, as the null error in the report shows.
        mServer.enqueue(new MockResponse().setResponseCode(202));
        mManager.onGeoRegionExited(geo, mListener);
        assertSent(GEOFENCE_EXIT, 7, "RSYS_GEX_", "RSYS_GEX_FENCE_NAME=Gate", "RSYS_GEX_DWELL_TIME=60");
        awaitReport("g1", GEOFENCE_EXIT, null);

        mServer.enqueue(new MockResponse().setResponseCode(200));
        mManager.onBeaconRegionEntered(beacon, mListener);
        // Beacon entry and exit each send 13 prefixed fields.
        assertSent(BEACON_ENTRY, 13, "RSYS_BEN_", "RSYS_BEN_BEACON_ID=b1", "RSYS_BEN_IBEACON_MAJOR=7", "RSYS_BEN_PROXIMITY=near");
        awaitReport("b1", BEACON_ENTRY, null);

        mServer.enqueue(new MockResponse().setResponseCode(202));
        mManager.onBeaconRegionExited(beacon, mListener);
        assertSent(BEACON_EXIT, 13, "RSYS_BEX_", "RSYS_BEX_BEACON_NAME=Door", "RSYS_BEX_DWELL_TIME=30");
        awaitReport("b1", BEACON_EXIT, null);
    }

    @Test
    public void invalidRegionIsRejectedAtOnceAndNotSent() throws Exception {
        Map<String, String> six = new HashMap<>();
        for (int i = 0; i < 6; i++) {
            six.put("k" + i, "v");
        }
        PIOBeaconRegion longTag = beacon("b1", "Door", null);
        longTag.setBeaconTag("t".repeat(256));
        PIOGeoRegion longParam = geo("g1", "Gate", Map.of("k", "v".repeat(256)));

        // A null geofence id and an empty beacon name both fail the mandatory check.
        mManager.onGeoRegionEntered(geo(null, "Gate", null), mListener);
        assertInvalid(GEOFENCE_ENTRY, "Mandatory parameters are missing");
        mManager.onBeaconRegionExited(beacon("b1", "", null), mListener);
        assertInvalid(BEACON_EXIT, "Mandatory parameters are missing");
        mManager.onGeoRegionExited(geo("g1", "Gate", six), mListener);
        assertInvalid(GEOFENCE_EXIT, "Custom Parameters should be less than 5");
        mManager.onBeaconRegionEntered(beacon("b1", "Door", six), mListener);
        assertInvalid(BEACON_ENTRY, "Custom Parameters should be less than 5");
        // Invalid regions are reported before the call returns, as assertInvalid reads mReports
        // with no wait.
        mManager.onBeaconRegionEntered(longTag, mListener);
        assertInvalid(BEACON_ENTRY, "Maximum String length allowed is 256");
        mManager.onGeoRegionEntered(longParam, mListener);
        assertInvalid(GEOFENCE_ENTRY, "Maximum String length allowed is 256");
        // None of the rejected events reaches the server.
        assertNull(mServer.takeRequest(300, MILLISECONDS));
    }

    @Test
    public void errorReplyIsReportedAnd429IsResentAfterBackoff() throws Exception {
        PIOGeoRegion geo = geo("g2", "Gate", null);
        // Each reply closes its connection, so no request goes out on a reused one and loses its body.
        mServer.enqueue(new MockResponse().setResponseCode(500).setBody("server down").setHeader("Connection", "close"));
        mManager.onGeoRegionEntered(geo, mListener);
        // Consumes the failed request so it is not mistaken for a later one.
        mServer.takeRequest(5, SECONDS);
        awaitReport("g2", GEOFENCE_ENTRY, PIORegionException.ERROR_INVALID_RESPONSE_STATUS);
        // The shared error constant's description carries the reply body text.
        assertTrue(PIORegionException.ERROR_INVALID_RESPONSE_STATUS.getErrorDescription().contains("server down"));

        // Beacon exits get the codes queued here, everything else 200.
        Deque<Integer> exitCodes = new ConcurrentLinkedDeque<>(List.of(429));
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // Reads a clone so the recorded body can still be read by the test afterwards.
                boolean exit = r.getBody().clone().readUtf8().contains("BEACON_EXIT");
                return new MockResponse().setResponseCode(exit && !exitCodes.isEmpty() ? exitCodes.poll() : 200)
                        .setHeader("Connection", "close");
            }
        });
        // The exit's 429 comes back after the entry was sent, and only the exit is resent.
        mManager.onBeaconRegionExited(beacon("b2", "Door", null), mListener);
        mManager.onGeoRegionEntered(geo("g3", "Gate", null), mListener);
        String exit = null;
        // The two requests may arrive in either order, so the exit body is kept from whichever one
        // holds it.
        for (int i = 0; i < 2; i++) {
            String body = mServer.takeRequest(5, SECONDS).getBody().readUtf8();
            exit = body.contains("BEACON_EXIT") ? body : exit;
        }
        awaitReport("g3", GEOFENCE_ENTRY, null);
        Looper main = Looper.getMainLooper();
        // Waits until the resend is scheduled on the main looper at a future time.
        TestServer.until(() -> shadowOf(main).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
        // After 999 ms nothing has been sent or reported; one more millisecond fires the resend,
        // so the first 429 backs off 1000 ms.
        shadowOf(main).idleFor(Duration.ofMillis(999));
        assertNull(mServer.takeRequest(200, MILLISECONDS));
        assertTrue(mReports.isEmpty());
        shadowOf(main).idleFor(Duration.ofMillis(1));
        // The resent body equals the original exit request.
        assertEquals(exit, mServer.takeRequest(5, SECONDS).getBody().readUtf8());
        awaitReport("b2", BEACON_EXIT, null);

        // That success restarts the count, so four more 429s in a row are still resent.
        exitCodes.addAll(List.of(429, 429, 429, 429));
        mManager.onBeaconRegionExited(beacon("b3", "Door", null), mListener);
        // Five rounds cover the first send and four resends; each round waits for a report or a
        // scheduled resend, then runs all queued tasks, skipping the backoff.
        for (int i = 0; i < 5; i++) {
            assertNotNull(mServer.takeRequest(5, SECONDS));
            TestServer.until(() -> !mReports.isEmpty()
                    || shadowOf(main).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
            shadowOf(main).runToEndOfTasks();
        }
        awaitReport("b3", BEACON_EXIT, null);
    }

    private static PIOGeoRegion geo(String id, String name, Map<String, String> extra) {
        PIOGeoRegion region = new PIOGeoRegion();
        region.setGeofenceId(id);
        region.setGeofenceName(name);
        region.setExtra(extra);
        return region;
    }

    private static PIOBeaconRegion beacon(String id, String name, Map<String, String> extra) {
        PIOBeaconRegion region = new PIOBeaconRegion();
        region.setBeaconId(id);
        region.setBeaconName(name);
        region.setExtra(extra);
        return region;
    }

    /**
     * Besides the prefixed fields, extra always holds the five custom pairs, so fields + 5 entries
     * in total, with k4=v4 among them.
     */
    private void assertSent(PIORegionEventType type, int fields, String prefix, String... pairs) throws Exception {
        RecordedRequest request = mServer.takeRequest(5, SECONDS);
        assertEquals("POST /geofence_beacon/ABC123_evdenor", request.getMethod() + " " + request.getPath());
        JSONObject json = new JSONObject(request.getBody().readUtf8());
        assertEquals(type.toString(), json.getString("name"));
        assertTrue(json.has("timestamp") && json.has("sessionId") && json.has("eventId"));
        List<String> extra = List.of(json.getString("extra").split("&"));
        assertEquals(fields + 5, extra.size());
        assertEquals(fields, extra.stream().filter(p -> p.startsWith(prefix)).count());
        assertTrue(extra.containsAll(List.of(pairs)) && extra.contains("k4=v4"));
    }

    /**
     * Takes the oldest report and requires it to be the only one, so no event is reported twice.
     */
    private void awaitReport(String id, PIORegionEventType type, PIORegionException error) throws Exception {
        TestServer.until(() -> !mReports.isEmpty());
        assertArrayEquals(new Object[]{id, type, error}, mReports.remove(0));
        assertTrue(mReports.isEmpty());
    }

    private void assertInvalid(PIORegionEventType type, String reason) {
        assertArrayEquals(new Object[]{null, type, PIORegionException.ERROR_INVALID_DATA}, mReports.remove(0));
        // The description is "Error Response: " followed by the reason for the rejection.
        assertEquals("Error Response: " + reason, PIORegionException.ERROR_INVALID_DATA.getErrorDescription());
    }
}
