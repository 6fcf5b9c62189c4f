/*
 * Runs the message-center fetch that app launch triggers, end to end, against a mock server. The
 * server returns three messages for "/message_center/" paths and "{}" for everything else. One
 * launch checks the request query, listener notification and stored rows. A second launch, after
 * an expired row is planted, checks that expired inbox and form-link rows are purged.
 */
package com.evdenor.manager;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Message center fetch on app open: stores messages and form links, notifies, purges expired rows. */
@RunWith(RobolectricTestRunner.class)
public class EvdeNorMessageCenterTest {

    @Test
    public void appOpenFetchesStoresNotifiesAndPurgesExpired() throws Exception {
        MockWebServer server = TestServer.start();
        // next_req_time lies in the past, so it does not hold back the second launch's fetch; only
        // m1 has a form_link and only m2 a user_id.
        String msgs = "{\"next_req_time\":\"2000-01-01T00:00:00Z\",\"messages\":["
                + "{\"id\":\"m1\",\"subject\":\"S1\",\"message_center_name\":\"Primary\",\"form_link\":\"http://f/1\"},"
                + "{\"id\":\"m2\",\"message_center_name\":\"Sales\",\"user_id\":\"u1\"},"
                + "{\"id\":\"m3\",\"message_center_name\":\"Primary\"}]}";
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                return new MockResponse().setBody(r.getPath().startsWith("/message_center/") ? msgs : "{}");
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        EvdeNorManager.getInstance(app);
        PIOMessageCenterManager mcm = PIOMessageCenterManager.getInstance(app);
        // Enabled explicitly so the launch fetch runs whatever an earlier test left in the shared
        // store.
        mcm.setMessageCenterEnabled(true);
        List<List<String>> first = new ArrayList<>();
        List<List<String>> second = new ArrayList<>();
        // Listener a is added twice, yet first ends with a single list, so a duplicate
        // registration is notified only once.
        PIOMessageCenterUpdateListener a = first::add;
        mcm.addMessageCenterUpdateListener(a);
        mcm.addMessageCenterUpdateListener(a);
        mcm.addMessageCenterUpdateListener(second::add);
        PIODBStore db = PIODBStore.getInstance(app);

        RecordedRequest fetch = openAppAndTakeFetch(server);
        // The query carries the device UUID as di, an empty uid because no user is registered, and
        // mc=ORCL_RI_ALL.
        assertTrue(fetch.getPath(), fetch.getPath().endsWith("?di=" + PIODeviceProfiler.INSTANCE.getUUID()
                + "&uid=&mc=ORCL_RI_ALL"));
        // Waits on the last registered listener, then checks both; the update lists each center
        // name once, in the order first seen: Primary, Sales.
        TestServer.until(() -> !second.isEmpty());
        assertEquals(Arrays.asList(Arrays.asList("Primary", "Sales")), first);
        assertEquals(first, second);
        assertEquals("[m1, m2, m3]", ids(db, "SELECT id FROM InboxMessage ORDER BY id"));
        assertEquals("u1", db.get("InboxMessage", "id", "m2").getAsString("user_id"));
        assertEquals("http://f/1", db.get("FormLink", "messageID", "m1").getAsString("form_link"));

        // The expired row uses expiry_datetime; the same values, with id swapped for messageID,
        // then give a matching FormLink row.
        ContentValues old = new ContentValues();
        old.put("id", "old");
        old.put("expiry_datetime", "2000-01-01T00:00:00+00:00");
        db.insertOrReplace("InboxMessage", old);
        old.remove("id");
        old.put("messageID", "old");
        db.insertOrReplace("FormLink", old);
        // The second launch's fetch and purge remove both "old" rows.
        openAppAndTakeFetch(server);
        assertNull(db.get("InboxMessage", "id", "old"));
        assertNull(db.get("FormLink", "messageID", "old"));
        // FormLink holds rows for all three messages, including m2 and m3 that had no form_link in
        // the reply.
        assertEquals("[m1, m2, m3]", ids(db, "SELECT messageID FROM FormLink ORDER BY messageID"));
        server.shutdown();
    }

    /**
     * Building the launcher activity through setup fires the app-open path; requests to other
     * endpoints are skipped until the message-center fetch for this app key arrives, and if none
     * arrives within five seconds, takeRequest returns null and the loop throws.
     */
    private static RecordedRequest openAppAndTakeFetch(MockWebServer server) throws Exception {
        Robolectric.buildActivity(Activity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        RecordedRequest r;
        do {
            r = server.takeRequest(5, SECONDS);
        } while (!r.getPath().startsWith("/message_center/ABC123_evdenor"));
        return r;
    }

    /**
     * Reads the first value of each row; the queries select one column, so that is the only value.
     */
    private static String ids(PIODBStore db, String sql) {
        List<String> ids = new ArrayList<>();
        for (ContentValues cv : db.get(sql)) {
            ids.add(cv.valueSet().iterator().next().getValue().toString());
        }
        return ids.toString();
    }
}
