/*
 * Tests push registration end to end. setUp rebuilds the manager singleton and opens the same
 * preference store the code writes. A registration broadcast carrying a token must produce one
 * POST to the mock server and update the stored key, backoff and version. Error broadcasts must
 * arm an elapsed-realtime alarm whose backoff doubles up to a cap. The retry action those alarms
 * fire must enqueue a job whose work, run through the registration service, starts the outgoing
 * register intent.
 */
package com.evdenor.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

/**
 * Push registration: the token reaches the server, errors arm the backoff retry, the retry re-registers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EvdeNorRegistrationTest.WorkRecorder.class)
public class EvdeNorRegistrationTest {

    /**
     * Action on which both the token and the error extras arrive in these tests.
     */
    private static final String ADM_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";

    private Application mApp;
    private EvdeNorPersistenceManager mPrefs;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Clears the singleton so the getInstance call below builds a manager on this test's
        // application, not one left over from an earlier test.
        ReflectionHelpers.setStaticField(EvdeNorManager.class, "INSTANCE", null);
        EvdeNorManager.getInstance(mApp);
        mPrefs = new EvdeNorPersistenceManager(mApp);
    }

    @Test
    public void admTokenIsStoredAndRegistered() throws Exception {
        MockWebServer server = TestServer.start();
        server.enqueue(new MockResponse());
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionCode = 7;
        mPrefs.putLong("retry_backoff_time", 8000L);

        mApp.sendBroadcast(new Intent(ADM_REGISTRATION).putExtra("registration_id", "tok-1"));
        shadowOf(Looper.getMainLooper()).idle();

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        server.shutdown();
        assertNotNull(request);
        assertEquals("POST", request.getMethod());
        assertEquals("/register/ABC123_evdenor", request.getPath());
        // Padding the decoded body with '&' on both ends makes each contains check match a whole
        // pair, so "&dt=tok-1&" would not accept "dt=tok-12".
        String body = "&" + URLDecoder.decode(request.getBody().readUtf8(), "UTF-8") + "&";
        assertTrue(body, body.contains("&di=" + PIODeviceProfiler.INSTANCE.getUUID() + "&"));
        assertTrue(body, body.contains("&dt=tok-1&"));
        assertTrue(body, body.contains("&perm=[\"alerts\"]&"));
        assertEquals("tok-1", mPrefs.getString("registration_key"));
        assertEquals(0L, mPrefs.getLong("retry_backoff_time"));
        assertEquals(7, mPrefs.getInt("last_version"));
    }

    @Test
    public void serviceNotAvailableArmsDoublingRetry() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        long now = SystemClock.elapsedRealtime();
        deliverError("INVALID_SENDER");
        deliverError("SERVICE_NOT_AVAILABLE");
        // After both errors the alarm is due at now + 1000 and the stored backoff is 2000. The
        // alarm uses the current backoff and then stores it doubled. Exact equality holds because
        // Robolectric's clock does not move on its own.
        awaitRetry(alarms, now + 1000L, 2000L);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        // This is the action the third test broadcasts, which ties the alarm to the
        // re-registration path.
        assertEquals("com.evdenor.manager.push.intent.RETRY", shadowOf(alarm.operation).getSavedIntent().getAction());

        // From 10,000,000 ms the next error fires at now + 10,000,000, but stores 14,400,000 (four
        // hours) instead of 20,000,000, so the doubling is capped.
        mPrefs.putLong("retry_backoff_time", 10_000_000L);
        deliverError("SERVICE_NOT_AVAILABLE");
        awaitRetry(alarms, now + 10_000_000L, 14_400_000L);
        // Still a single alarm, so the second arming replaces the first instead of adding another.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void retryRegistersConfiguredSender() throws Exception {
        mApp.sendBroadcast(new Intent("com.evdenor.manager.push.intent.RETRY"));
        // The receiver hands the retry to JobScheduler, so the test polls until the recording
        // shadow has seen the enqueued work.
        TestServer.until(() -> WorkRecorder.sWork != null);
        JobInfo job = shadowOf((JobScheduler) mApp.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(5000);
        assertEquals(PIOGCMRegistrationIntentService.class.getName(), job.getService().getClassName());
        Intent work = WorkRecorder.sWork.getIntent();
        PendingIntent app = work.getParcelableExtra("app");
        assertNotNull(app);

        PIOGCMRegistrationIntentService service = Robolectric.buildService(PIOGCMRegistrationIntentService.class).create().get();
        // Runs the work directly, with no scheduler, so the started service can be read
        // synchronously.
        service.onHandleWork(work);
        Intent register = shadowOf(mApp).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("com.google.android.gms", register.getPackage());
        // The sender must come from configuration, not from the retry intent, which carries no
        // extras.
        assertEquals("evdenor-project", register.getStringExtra("sender"));
        assertEquals(app, register.getParcelableExtra("app"));

        Intent adm = new Intent("com.amazon.device.messaging.intent.REGISTER").setClassName("com.amazon.adm", "com.amazon.adm.Svc");
        service.onHandleWork(adm);
        // Intent does not override equals, so this checks that the very same object was started
        // unchanged.
        assertEquals(adm, shadowOf(mApp).getNextStartedService());
    }

    private void deliverError(String error) {
        new PIOBroadcastReceiver().onReceive(mApp, new Intent(ADM_REGISTRATION).putExtra("error", error));
    }

    private void awaitRetry(ShadowAlarmManager alarms, long at, long backoff) throws InterruptedException {
        TestServer.until(() -> mPrefs.getLong("retry_backoff_time") == backoff);
        assertEquals(at, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    /** Keeps the enqueued work, which ShadowJobScheduler drops. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkRecorder extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Volatile so the value written in enqueue is visible to the test thread polling in
         * TestServer.until.
         */
        static volatile JobWorkItem sWork;

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            sWork = work;
            // Delegating keeps the job registered, so getPendingJob(5000) still finds it.
            return super.enqueue(job, work);
        }
    }
}
