/*
 * Tests the message-center manager against inbox and form-link rows written straight into the
 * local store, plus one mock HTTP server shared by every test in the class. The server answers
 * "/form/bad" with 410 and a JSON status body, and any other path with a small HTML body. Before
 * each test, setUp fetches the singletons again and drains requests left on the server, so each
 * takeRequest sees only that test's traffic. Listener callbacks append strings to mResults, and
 * the assertions compare that list's text.
 */
package com.evdenor.manager;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;

import com.evdenor.manager.exception.PIOMCMessageException;
import com.evdenor.manager.exception.PIOMCRichContentException;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Message center reads, rich content, engagement tracking and disabling. */
@RunWith(RobolectricTestRunner.class)
public class EvdeNorMessageCenterInboxTest {

    private static MockWebServer sServer;
    private PIOMessageCenterManager mManager;
    private PIODBStore mDb;
    /**
     * JUnit builds a new test instance per method, so this list starts empty in each test.
     */
    private final List<String> mResults = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = TestServer.start();
        sServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // The "Gone" status text in the 410 body is what the rich-content test expects as
                // the error description.
                return r.getPath().equals("/form/bad")
                        ? new MockResponse().setResponseCode(410).setBody("{\"status\":\"Gone\"}")
                        : new MockResponse().setBody("<p>Hi</p>");
            }
        });
    }

    @AfterClass
    public static void stopServer() throws Exception {
        sServer.shutdown();
    }

    @Before
    public void setUp() throws Exception {
        EvdeNorManager.getInstance(RuntimeEnvironment.getApplication());
        mManager = PIOMessageCenterManager.getInstance(RuntimeEnvironment.getApplication());
        mDb = PIODBStore.getInstance(RuntimeEnvironment.getApplication());
        // Polls with a 50 ms timeout until nothing arrives, which drops engagement posts left by
        // an earlier test before this test reads the server.
        while (sServer.takeRequest(50, MILLISECONDS) != null) {
        }
    }

    @Test
    public void readsUnexpiredMessagesOfOneCenterForUserOrDevice() throws Exception {
        // Rows that should match the current device carry this id; "x" marks a row for some other
        // device.
        String di = PIODeviceProfiler.INSTANCE.getUUID();
        // Of these rows, only "dev" (future expiry) and "noExpiry" (null expiry) match the device
        // in the Primary center; "expired", "otherDevice" and "otherCenter" are excluded, and
        // "user" matches only once u1 is registered.
        message("dev", "Primary", di, null, "2030-01-01T00:00:00+00:00");
        message("noExpiry", "Primary", di, "", null);
        message("expired", "Primary", di, null, "2000-01-01T00:00:00+00:00");
        message("otherDevice", "Primary", "x", null, null);
        message("otherCenter", "Sales", di, null, null);
        message("user", "Primary", "x", "u1", null);
        PIOMCMessageListener listener = new PIOMCMessageListener() {
            @Override
            public void onSuccess(String center, List<PIOMCMessage> messages) {
                for (PIOMCMessage m : messages) {
                    mResults.add(center + ":" + m.getId());
                }
            }

            @Override
            public void onFailure(String center, PIOMCMessageError error) {
                mResults.add("failure");
            }
        };
        // An empty center name is served as Primary, as the "Primary:" labels show; the assertion
        // follows with no waiting, so the listener is called before this returns.
        mManager.fetchMessagesForMessageCenter("", listener);
        assertEquals("[Primary:dev, Primary:noExpiry]", mResults.toString());
        // With u1 registered, only the "user" row comes back and the device rows drop out, so a
        // registered user id replaces the device id as the match key.
        PIOUserManager.INSTANCE.registerUserId("u1");
        mResults.clear();
        mManager.fetchMessagesForMessageCenter("Primary", listener);
        // Clears the user again before asserting so later tests are not run with u1 registered.
        PIOUserManager.INSTANCE.registerUserId(null);
        assertEquals("[Primary:user]", mResults.toString());
        try {
            // A null listener is rejected at once with PIOMCMessageException.
            mManager.fetchMessagesForMessageCenter("Primary", null);
            fail();
        } catch (PIOMCMessageException expected) {
        }
    }

    @Test
    public void richContentReachesTheMessagesListener() throws Exception {
        // Three form links: one served with HTML, one served with 410, and one empty link.
        formLink("ok", sServer.url("/form/ok").toString());
        formLink("bad", sServer.url("/form/bad").toString());
        formLink("none", "");
        PIOMCRichContentListener listener = new PIOMCRichContentListener() {
            @Override
            public void onSuccess(String id, String html) {
                mResults.add(id + ":" + html);
            }

            @Override
            public void onFailure(String id, PIOMCMessageError e) {
                mResults.add(id + ":" + e.name() + ":" + e.getErrorDescription());
            }
        };
        // Rich content arrives asynchronously, so each fetch waits for its result before the next
        // starts, which keeps "ok" before "bad" in mResults.
        mManager.fetchRichContentForMessage("ok", listener);
        awaitResults(1);
        mManager.fetchRichContentForMessage("bad", listener);
        awaitResults(2);
        // The failure reports ERROR_INVALID_RESPONSE_STATUS, with the body's status text as its
        // description.
        assertEquals("[ok:<p>Hi</p>, bad:ERROR_INVALID_RESPONSE_STATUS:Gone]", mResults.toString());
        try {
            // An empty stored link fails synchronously with PIOMCRichContentException instead of
            // calling the listener.
            mManager.fetchRichContentForMessage("none", listener);
            fail();
        } catch (PIOMCRichContentException expected) {
        }
    }

    @Test
    public void displaySessionPostsOneBatchAndOpenPostsAtOnce() throws Exception {
        // Display engagements tracked while the session is open are held and not posted one by
        // one.
        mManager.startSessionForMCEngagementTracking();
        mManager.trackMCDisplayEngagement("a");
        mManager.trackMCDisplayEngagement("b");
        try {
            // Starting a second session while one is open throws.
            mManager.startSessionForMCEngagementTracking();
            fail();
        } catch (PIOMCMessageException expected) {
        }
        // Stopping the session sends both held display events in one POST under "events".
        mManager.stopSessionForMCEngagementTracking();
        RecordedRequest r = sServer.takeRequest(5, SECONDS);
        assertEquals("POST /mc_display_event/ABC123_evdenor", r.getMethod() + " " + r.getPath());
        JSONArray events = new JSONObject(r.getBody().readUtf8()).getJSONArray("events");
        assertEquals(2, events.length());
        assertTrue(events.toString().contains("\"ei\":\"a\"") && events.toString().contains("\"ei\":\"b\""));
        try {
            // Stopping again with no open session throws.
            mManager.stopSessionForMCEngagementTracking();
            fail();
        } catch (PIOMCMessageException expected) {
        }
        // Open engagements need no session and are posted straight away.
        mManager.trackMCOpenEngagement("c");
        r = sServer.takeRequest(5, SECONDS);
        assertEquals("POST /mc_open_event/ABC123_evdenor", r.getMethod() + " " + r.getPath());
        assertTrue(r.getBody().readUtf8().contains("\"ei\":\"c\""));
    }

    @Test
    public void disablingEmptiesBothTables() {
        // Writes one inbox row and one form link for the same id, then checks that disabling the
        // message center removed both.
        message("m", "Primary", "d", null, null);
        formLink("m", "http://f/m");
        mManager.setMessageCenterEnabled(false);
        assertEquals(0, mDb.get("SELECT * FROM InboxMessage").size());
        assertNull(mDb.get("FormLink", "messageID", "m"));
    }

    /**
     * Writes one InboxMessage row; insertOrReplace lets a repeated id overwrite the earlier row,
     * and null arguments are stored as null columns.
     */
    private void message(String id, String center, String device, String user, String expiryTs) {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("message_center_name", center);
        cv.put("device_id", device);
        cv.put("user_id", user);
        cv.put("expiry_ts", expiryTs);
        mDb.insertOrReplace("InboxMessage", cv);
    }

    private void formLink(String id, String link) {
        ContentValues cv = new ContentValues();
        cv.put("messageID", id);
        cv.put("form_link", link);
        mDb.insertOrReplace("FormLink", cv);
    }

    /**
     * Blocks until listeners have reported at least count results, since rich-content callbacks
     * come from another thread.
     */
    private void awaitResults(int count) throws Exception {
        TestServer.until(() -> mResults.size() >= count);
    }
}
