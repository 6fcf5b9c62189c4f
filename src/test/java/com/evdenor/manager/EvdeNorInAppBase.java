/*
 * Shared fixture for the in-app tests. Each test gets a fresh test server, the application and a
 * persistence manager over it. open() starts the SDK and launches a launcher activity. serve()
 * answers the list path with the given actions and every other path with an HTML page naming that
 * path, so a stored link can be traced back to its source. rows() reads the stored actions, and
 * waitFor() drives the main looper until a condition holds.
 */
package com.evdenor.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The in-app tests' server, app opens and waits. */
@RunWith(RobolectricTestRunner.class)
public abstract class EvdeNorInAppBase {

    /**
     * Used as next_req_time and as an expiry, far enough ahead that nothing built with it lapses
     * during a run.
     */
    static final String LATER = "2030-01-01T00:00:00Z";
    Application mApp;
    MockWebServer mServer;
    EvdeNorPersistenceManager mPrefs;

    @Before
    public void setUp() throws Exception {
        mServer = TestServer.start();
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = new EvdeNorPersistenceManager(mApp);
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    void open() {
        EvdeNorManager.getInstance(mApp);
        Robolectric.buildActivity(Activity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    /**
     * One action starting in 2020, whose action_uri is <scheme>://iam?url=<server path>. The tests
     * expect the stored link to become <scheme>://iam?html= with that page's body encoded.
     */
    String action(String event, String scheme, String expiry, String path) {
        return "{\"ei\":\"e\",\"p_event_action\":{\"event_type\":\"" + event
                + "\",\"start_ts\":\"2020-01-01T00:00:00Z\",\"expiry_ts\":\"" + expiry
                + "\",\"action_uri\":\"" + scheme + "://iam?url=" + mServer.url(path) + "\"}}";
    }

    /** Serves the list on /inapp_msg and "<p>path</p>" on any other path. */
    void serve(String... actions) {
        String list = "{\"next_req_time\":\"" + LATER + "\",\"event_actions\":["
                + String.join(",", actions) + "]}";
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // Only the list path with di= gets the actions, so the form-link fetches, which
                // use other paths, each get their own page.
                return new MockResponse().setBody(r.getPath().startsWith("/inapp_msg/ABC123_evdenor?di=")
                        ? list : "<p>" + r.getPath() + "</p>");
            }
        });
    }

    RecordedRequest take(long ms) throws InterruptedException {
        return mServer.takeRequest(ms, TimeUnit.MILLISECONDS);
    }

    List<ContentValues> rows() {
        return PIODBStore.getInstance(mApp).get("SELECT * FROM EventAction");
    }

    /**
     * Up to 400 rounds of 50 ms on the looper plus a 20 ms real sleep, about 8 s of real time,
     * then asserts so a timeout fails plainly.
     */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
