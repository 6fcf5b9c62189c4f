/*
 * Tests the engagement, conversion and configuration requests against a MockWebServer bound to the
 * configured API port. For each exchange a response is enqueued before the call, the request is
 * taken from the server, and the test polls the main looper until the listeners have counted the
 * reply. Recorder logs each outcome as "ok" or "fail" plus the status code. From that log the
 * tests check which codes count as success, that each listener hears once per request, and how the
 * configuration fetch is resent.
 */
package com.evdenor.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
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

/**
 * Engagement and conversion requests and the config fetch against the server.
 */
@RunWith(RobolectricTestRunner.class)
public class EvdeNorRequestTest {

    private Application mApp;
    private MockWebServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = TestServer.start();
        EvdeNorManager.getInstance(mApp);
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    @Test
    public void engagementsAndConversionsReachServerAndEveryListener() throws Exception {
        PIOEngagementRequestManager manager = PIOEngagementRequestManager.getInstance(mApp);
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        manager.registerCompletionListener(first);
        manager.registerCompletionListener(second);
        manager.registerCompletionListener(first);

        RecordedRequest request = send(manager, EvdeNorHttpRequestType.TYPE_ENGAGEMENT, 200, second);
        assertEquals("POST /engagement/ABC123_evdenor", request.getMethod() + " " + request.getPath());
        // For engagement the payload parameter is sent verbatim as a form-encoded POST body.
        assertEquals("ei=e1&x=y", request.getBody().readUtf8());
        assertEquals("application/x-www-form-urlencoded", request.getHeader("Content-Type"));
        request = send(manager, EvdeNorHttpRequestType.TYPE_EMAIL_CONVERSION, 202, second);
        // Email conversion sends the same payload as the GET query string instead.
        assertEquals("GET /email_conversion/ABC123_evdenor?ei=e1&x=y", request.getMethod() + " " + request.getPath());
        request = send(manager, EvdeNorHttpRequestType.TYPE_PUSH_CONVERSION, 500, second);
        assertEquals("POST /push_conversion/ABC123_evdenor?ei=e1&x=y", request.getMethod() + " " + request.getPath());
        // Push conversion is a POST, but the payload sits in the query and the body is empty.
        assertEquals(0, request.getBodySize());
        // 200 and 202 count as success and 500 as failure. Both listeners see them in send order.
        assertEquals("ok200 ok202 fail500 ", first.mLog.toString());
        assertEquals(first.mLog.toString(), second.mLog.toString());
    }

    @Test
    public void configFetchIsResentOnConnectivityUntilReplied() throws Exception {
        PIOConfigurationRequestManager manager = PIOConfigurationRequestManager.getInstance();
        manager.init(mApp);
        Recorder listener = new Recorder();
        manager.registerCompletionListener(listener);
        mServer.enqueue(new MockResponse().setBody("{}").setHeadersDelay(1, TimeUnit.SECONDS));
        mServer.enqueue(new MockResponse().setResponseCode(500));

        manager.fetchConfig("dev", "user");
        RecordedRequest request = mServer.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("GET /config/ABC123_evdenor", request.getMethod() + " " + request.getPath());
        assertEquals("application/json", request.getHeader("Accept"));
        connectivityChanged();
        // A connectivity change while the fetch is unanswered sends the same configuration request
        // again.
        assertEquals(request.getPath(), mServer.takeRequest(5, TimeUnit.SECONDS).getPath());
        await(listener, 2);
        // The order of the two outcomes is not asserted, because the delayed 200 may land after
        // the 500.
        assertTrue(listener.mLog.indexOf("ok200") >= 0 && listener.mLog.indexOf("fail500") >= 0);
        // The extra here is "dev" followed by "user", the two fetchConfig arguments.
        assertEquals("devuser", listener.mLast.getExtra());
        connectivityChanged();
        // Once replies have come back, a further connectivity change sends nothing within 500 ms.
        assertNull(mServer.takeRequest(500, TimeUnit.MILLISECONDS));
    }

    private void connectivityChanged() {
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the broadcast to receivers run on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecordedRequest send(PIOEngagementRequestManager manager, EvdeNorHttpRequestType type, int code,
            Recorder recorder) throws Exception {
        mServer.enqueue(new MockResponse().setResponseCode(code));
        Map<String, String> params = new HashMap<>();
        params.put("payload", "ei=e1&x=y");
        manager.sendRequest(params, type);
        RecordedRequest request = mServer.takeRequest(5, TimeUnit.SECONDS);
        // Waiting for exactly one more callback keeps one request's replies from mixing into the
        // next.
        await(recorder, recorder.mCount + 1);
        return request;
    }

    private static void await(Recorder recorder, int count) throws InterruptedException {
        TestServer.until(() -> recorder.mCount >= count);
        // Exact equality after polling catches an extra callback that the >= condition would let
        // through.
        assertEquals(count, recorder.mCount);
    }

    private static class Recorder implements PIORequestCompletionListener {
        StringBuilder mLog = new StringBuilder();
        PIOInternalResponse mLast;
        int mCount;

        @Override
        public void onSuccess(PIOInternalResponse response) {
            record("ok", response);
        }

        @Override
        public void onFailure(PIOInternalResponse response) {
            record("fail", response);
        }

        private void record(String outcome, PIOInternalResponse response) {
            mLog.append(outcome).append(response.getResponseCode()).append(' ');
            mLast = response;
            mCount++;
        }
    }
}
