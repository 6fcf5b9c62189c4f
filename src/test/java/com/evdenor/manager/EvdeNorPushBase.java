/*
 * Shared base for the push notification tests: it starts the SDK, captures the shadow notification
 * manager and supplies two helpers. start() resets the stored notification count to 0 and turns
 * stacking off before every test, so each test's first unstacked push posts id 1. push() hands a
 * Firebase RemoteMessage to the notification manager, and await() polls until a given id shows a
 * given title, since posting happens off the test thread.
 */
package com.evdenor.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Shared start and push helpers of the EvdeNorPush*Test classes. */
abstract class EvdeNorPushBase {

    static Application sApp;
    static ShadowNotificationManager sPosted;

    /** Starts the SDK once per class; its singletons keep that first Application. */
    @Before
    public void start() {
        if (sApp == null) {
            sApp = RuntimeEnvironment.getApplication();
            EvdeNorManager.getInstance(sApp);
        }
        // Fetched again on every test so it shadows the current Application's notification
        // manager.
        sPosted = shadowOf((NotificationManager) sApp.getSystemService(Context.NOTIFICATION_SERVICE));
        PIOAppConfigManager.INSTANCE.init(sApp);
        PIOAppConfigManager.INSTANCE.setNotificationCount(0);
        PIOAppConfigManager.INSTANCE.setNotificationStacked(false);
    }

    /**
     * rsys_src "orcl" is set first, so a caller's own rsys_src pair overrides it.
     */
    static void push(String... keyValues) {
        Bundle data = new Bundle();
        data.putString("rsys_src", "orcl");
        for (int i = 0; i < keyValues.length; i += 2) {
            data.putString(keyValues[i], keyValues[i + 1]);
        }
        PIONotificationManager.INSTANCE.handleMessage(new RemoteMessage(data));
    }

    /** Waits for notification id to show this title, and returns it. */
    static Notification await(int id, String title) throws Exception {
        // Waits for the title as well as the id, because stacked pushes replace the notification
        // under the same id; String.valueOf turns a missing title into "null" instead of throwing.
        TestServer.until(() -> sPosted.getNotification(id) != null
                && title.equals(String.valueOf(sPosted.getNotification(id).extras.getCharSequence(Notification.EXTRA_TITLE))));
        return sPosted.getNotification(id);
    }
}
