/*
 * Checks the badge manager under Robolectric. setUp starts the test server and registers a
 * launcher activity for the app, plus a home activity and a receiver for the badge broadcast. It
 * then starts the SDK and turns badging on. Each setBadgeCount call is judged by two records: the
 * requests the mock server receives, and the badge broadcasts the shadow application captured,
 * which shown() reads back as counts. Sync results come back through mListener into mSynced, so a
 * test must wait in awaitSynced before reading that list.
 */
package com.evdenor.manager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Badge count: stored, synced with the server and shown on the icon through ShortcutBadger. */
@RunWith(RobolectricTestRunner.class)
public class EvdeNorBadgeTest {

    /**
     * Action shared by the receiver's filter and by shown(). A count reaches the icon only as one
     * of these broadcasts.
     */
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";
    private MockWebServer mServer;
    private Application mApp;
    private PIOBadgeManager mBadge;
    /**
     * Each listener call appends one entry, "ok <body>" or "fail <body>", so the tests check both
     * order and content. It is read only after awaitSynced has seen the expected size.
     */
    private final List<String> mSynced = new ArrayList<>();
    private final PIOBadgeSyncListener mListener = new PIOBadgeSyncListener() {
        @Override
        public void onBadgeSyncedSuccess(String response) {
            mSynced.add("ok " + response);
        }

        @Override
        public void onBadgeSyncedFailure(String error) {
            mSynced.add("fail " + error);
        }
    };

    @Before
    public void setUp() throws Exception {
        mServer = TestServer.start();
        mApp = RuntimeEnvironment.getApplication();
        // The app's launcher, and the KISS launcher as HOME, whose DefaultBadger broadcasts the count.
        ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
        addActivity(pm, new ComponentName(mApp, "app.Main"), Intent.CATEGORY_LAUNCHER);
        addActivity(pm, new ComponentName("fr.neamar.kiss", "fr.neamar.kiss.Home"), Intent.CATEGORY_HOME);
        ComponentName receiver = new ComponentName("fr.neamar.kiss", "fr.neamar.kiss.Badge");
        pm.addReceiverIfNotPresent(receiver);
        pm.addIntentFilterForReceiver(receiver, new IntentFilter(BADGE));
        EvdeNorManager.getInstance(mApp);
        mBadge = PIOBadgeManager.getInstance(mApp);
        // Badging is switched on in every setUp because the second test turns it off, and
        // getInstance may return the same manager across tests.
        mBadge.setBadgingEnabled(true);
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    @Test
    public void syncedCountIsPostedAndShownOnSuccessOrForce() throws Exception {
        mServer.enqueue(new MockResponse().setBody("synced"));
        // As the tests use it, the second flag forces the count onto the icon even when the sync
        // fails, and the third asks for a server sync first.
        mBadge.setBadgeCount(3, false, true, mListener);
        RecordedRequest request = mServer.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        // The path must carry a non-empty device id after di=, an empty uid and the count. The
        // regex does not pin the device id's value.
        assertTrue(request.getPath(), request.getPath().matches("/msg_center_badge/ABC123_evdenor\\?di=.+&uid=&badgeCount=3"));
        awaitSynced(1);
        assertEquals(Arrays.asList("ok synced"), mSynced);
        assertEquals(Arrays.asList(3), shown());

        // A 500 reply reaches onBadgeSyncedFailure with its body, and without force the icon still
        // shows 3.
        mServer.enqueue(new MockResponse().setResponseCode(500).setBody("down"));
        mBadge.setBadgeCount(4, false, true, mListener);
        awaitSynced(2);
        assertEquals("fail down", mSynced.get(1));
        assertEquals(Arrays.asList(3), shown());

        mServer.enqueue(new MockResponse().setResponseCode(503).setBody("busy"));
        // With force set, the 503 failure still broadcasts 5, and getBadgeCount returns 5.
        mBadge.setBadgeCount(5, true, true, mListener);
        awaitSynced(3);
        assertEquals("fail busy", mSynced.get(2));
        assertEquals(Arrays.asList(3, 5), shown());
        assertEquals(5, mBadge.getBadgeCount());

        mServer.enqueue(new MockResponse().setBody("synced"));
        // A null listener must not stop the sync. Success shows only as the broadcast of 6, so the
        // test polls for it instead of using awaitSynced.
        mBadge.setBadgeCount(6, false, true, null);
        TestServer.until(() -> shown().contains(6));
    }

    @Test
    public void localCountIsStoredAndShownAtOnceUnlessNegativeOrDisabled() throws Exception {
        // Without a sync the count is stored and broadcast at once, with no server round trip. The
        // 0 below is broadcast too rather than skipped.
        mBadge.setBadgeCount(7, false, false, mListener);
        assertEquals(7, mBadge.getBadgeCount());
        mBadge.setBadgeCount(0, false, false, null);
        assertEquals(0, mBadge.getBadgeCount());
        assertEquals(Arrays.asList(7, 0), shown());

        // -1 is refused: nothing is stored, shown or reported to the listener.
        mBadge.setBadgeCount(-1, true, false, mListener);
        mBadge.setBadgingEnabled(false);
        mBadge.setBadgeCount(9, true, true, mListener);
        mBadge.setBadgeCount(8, true, false, mListener);
        // Waits 300 ms for a request that must not come, then drains the main looper so that any
        // posted broadcast or callback would have run before the checks.
        assertNull(mServer.takeRequest(300, TimeUnit.MILLISECONDS));
        shadowOf(getMainLooper()).idle();
        // 0 remains the stored count, so the -1, 9 and 8 calls all left it untouched.
        assertEquals(0, mBadge.getBadgeCount());
        assertEquals(Arrays.asList(7, 0), shown());
        assertEquals(Collections.emptyList(), mSynced);
    }

    private static void addActivity(ShadowPackageManager pm, ComponentName name, String category) throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addActivityIfNotPresent(name);
        pm.addIntentFilterForActivity(name, filter);
    }

    /**
     * Reads every broadcast captured since the test began, in order, keeping only badge ones. A -1
     * entry marks a badge broadcast without the badge_count extra.
     */
    private List<Integer> shown() {
        List<Integer> counts = new ArrayList<>();
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if (BADGE.equals(intent.getAction())) {
                counts.add(intent.getIntExtra("badge_count", -1));
            }
        }
        return counts;
    }

    /**
     * Polls until at least count results have arrived, then asserts the exact size, so an extra
     * callback also fails the test.
     */
    private void awaitSynced(int count) throws InterruptedException {
        TestServer.until(() -> mSynced.size() >= count);
        assertEquals(count, mSynced.size());
    }
}
