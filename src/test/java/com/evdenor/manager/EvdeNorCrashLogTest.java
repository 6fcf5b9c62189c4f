/*
 * Exercises the crash log manager against a dispatcher that answers /crash_report/ with whatever
 * status mCrashCode holds, and every other path with an empty JSON object. Traces are .piotrace
 * files in the app's files dir. setUp deletes them and traces() lists them, so each test starts
 * with none. Test order is fixed by name because later tests reuse sApp. openAppAndTakeCrashReport
 * launches a launcher activity, skips other requests until the crash report arrives, then waits
 * for the listener's reply count.
 */
package com.evdenor.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Crash logs: written on an SDK exception, sent on the next app open. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EvdeNorCrashLogTest {

    // The SDK keeps the first test's app, as in one process; the app-open test runs first.
    private static Application sApp;
    private MockWebServer mServer;
    private PIOCrashLogManager mCrashLog;
    /**
     * volatile because the dispatcher reads it on the server thread after the test thread sets it.
     */
    private volatile int mCrashCode;
    /**
     * One entry per completion, "ok" or "fail", filled by the listener that the first test
     * registers.
     */
    private final List<String> mReplies = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mServer = TestServer.start();
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().startsWith("/crash_report/")
                        ? new MockResponse().setResponseCode(mCrashCode) : new MockResponse().setBody("{}");
            }
        });
        if (sApp == null) {
            sApp = RuntimeEnvironment.getApplication();
        }
        EvdeNorManager.getInstance(sApp);
        mCrashLog = PIOCrashLogManager.getInstance(sApp);
        // Enabled in every setUp, because one test turns logging off.
        mCrashLog.setCrashLoggingEnabled(true);
        for (File file : traces()) {
            file.delete();
        }
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    @Test
    public void appOpenSendsStoredLogsAndDeletesThemOnSuccess() throws Exception {
        // Registered once, on the request manager's singleton.
        PIOCrashLogRequestManager.getInstance().registerCompletionListener(new PIOCompletionListener() {
            @Override
            public void onSuccess(String message) {
                mReplies.add("ok");
            }

            @Override
            public void onFailure(String message) {
                mReplies.add("fail");
            }
        });
        mCrashLog.handleException(new RuntimeException("one"), Thread.currentThread());
        mCrashLog.handleException(new RuntimeException("two"), Thread.currentThread());

        // A 500 counts as a failure reply, and both traces stay on disk.
        mCrashCode = 500;
        JSONObject payload = new JSONObject(openAppAndTakeCrashReport(1).getBody().readUtf8());
        assertEquals(PIODeviceProfiler.INSTANCE.getUUID(), payload.getString("deviceId"));
        assertEquals(Build.MODEL, payload.getString("model"));
        JSONArray logs = payload.getJSONArray("crashLogs");
        assertEquals(2, logs.length());
        // The payload carries both exceptions, with their class names and messages in the stored
        // traces.
        assertTrue(logs.toString().contains("RuntimeException: one") && logs.toString().contains("RuntimeException: two"));
        assertEquals(2, traces().length);

        // A 202 counts as success, and the stored traces are deleted.
        mCrashCode = 202;
        openAppAndTakeCrashReport(2);
        assertEquals(0, traces().length);

        // A new trace followed by a 200 is also sent and deleted.
        mCrashLog.handleException(new RuntimeException("three"), Thread.currentThread());
        mCrashCode = 200;
        openAppAndTakeCrashReport(3);
        assertEquals(0, traces().length);
    }

    @Test
    public void disablingDeletesLogsAndStopsWriting() throws Exception {
        mCrashLog.handleException(new RuntimeException("kept"), Thread.currentThread());
        assertEquals(1, traces().length);
        mCrashLog.setCrashLoggingEnabled(false);
        assertEquals(0, traces().length);
        mCrashLog.handleException(new RuntimeException("dropped"), Thread.currentThread());
        assertEquals(0, traces().length);
    }

    @Test
    public void exceptionWritesOneTraceWithDeviceContextUpToTen() throws Exception {
        shadowOf(sApp.getPackageManager()).getInternalMutablePackageInfo(sApp.getPackageName()).versionName = "3.1";
        // ShadowStatFs reports 4096-byte blocks, so 51200 free blocks make 200 MiB and 25600
        // available blocks make 100 MiB, the values the trace is expected to hold.
        ShadowStatFs.registerStats(sApp.getFilesDir(), 100000, 51200, 25600);
        mCrashLog.handleException(new IllegalStateException("boom"), Thread.currentThread());

        File[] files = traces();
        assertEquals(1, files.length);
        JSONObject trace = new JSONObject(new String(Files.readAllBytes(files[0].toPath()), "UTF-8"));
        assertTrue(trace.getString("stackTrace").startsWith("java.lang.IllegalStateException: boom"));
        assertEquals(EvdeNorManager.getLibVersion(), trace.getString("sdkVer"));
        assertEquals("3.1", trace.getString("appVer"));
        assertEquals(Build.VERSION.RELEASE, trace.getString("osVer"));
        assertEquals(200, trace.getInt("freeDiskSpace"));
        assertEquals(100, trace.getInt("availableDiskSpace"));

        // Eleven more exceptions on top of the first trace, yet only ten files remain, so the
        // store is capped at ten.
        for (int i = 0; i < 11; i++) {
            mCrashLog.handleException(new RuntimeException("more"), Thread.currentThread());
        }
        assertEquals(10, traces().length);
    }

    @Test
    public void pushTaskExceptionIsLogged() throws Exception {
        // An empty intent makes onHandleWork throw a NullPointerException. The task must record it
        // as a trace rather than let it escape the call.
        new PIOFCMAsyncTask(sApp).onHandleWork(new Intent());

        File[] files = traces();
        assertEquals(1, files.length);
        String stackTrace = new JSONObject(new String(Files.readAllBytes(files[0].toPath()), "UTF-8")).getString("stackTrace");
        assertTrue(stackTrace, stackTrace.startsWith("java.lang.NullPointerException")
                && stackTrace.contains("PIOFCMAsyncTask.onHandleWork"));
    }

    private RecordedRequest openAppAndTakeCrashReport(int replies) throws Exception {
        Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        RecordedRequest request;
        // Other requests, such as the in-app fetch, may arrive first and are skipped. takeRequest
        // returns null after 5 s, so a missing report ends in a NullPointerException here.
        do {
            request = mServer.takeRequest(5, TimeUnit.SECONDS);
        } while (!request.getPath().startsWith("/crash_report/"));
        assertEquals("POST", request.getMethod());
        assertEquals("/crash_report/ABC123_evdenor", request.getPath());
        // The listener is called after the request, so its reply count is polled.
        TestServer.until(() -> mReplies.size() >= replies);
        assertEquals(replies, mReplies.size());
        return request;
    }

    private static File[] traces() {
        // Only files ending in .piotrace count, so other files in the files dir are ignored.
        return sApp.getFilesDir().listFiles((dir, name) -> name.endsWith(".piotrace"));
    }
}
