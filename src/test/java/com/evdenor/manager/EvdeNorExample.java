/*
 * Walks one pass of the SDK for reading rather than asserting. The server on fixed port 18080 gets
 * one empty in-app reply, the SDK starts, a launcher activity opens, and a plain push with a title
 * and an alert goes to the notification manager. It then polls for posted notifications, prints
 * every request the server received and every notification's title and text, and shuts the server
 * down.
 */
package com.evdenor.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: an app starts the SDK and opens, MockWebServer plays the marketing server, and one
 * push arrives. It prints what the server received and the notification that was posted.
 * Run it with the README's example command; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class EvdeNorExample {

    @Test
    public void run() throws Exception {
        MockWebServer server = new MockWebServer();
        // Queued before start, so the first request made gets this reply.
        server.enqueue(new MockResponse().setBody("{\"event_actions\":[]}"));
        server.start(18080);

        Application app = RuntimeEnvironment.getApplication();
        EvdeNorManager.getInstance(app);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(Activity.class, launch).setup();

        Bundle push = new Bundle();
        push.putString("rsys_src", "orcl");
        push.putString("ei", "engagement-1");
        push.putString("title", "Weekend sale");
        push.putString("alert", "Everything is 20% off until Sunday");
        PIONotificationManager.INSTANCE.handleMessage(new RemoteMessage(push));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Up to 100 rounds, each advancing the main looper by 100 ms and sleeping 50 ms, so about
        // 5 s of real time at most. The loop stops as soon as one notification is posted.
        for (int i = 0; i < 100 && posted.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            posted = shadowOf(manager).getAllNotifications();
        }

        RecordedRequest request;
        // Drains requests until one second passes with none, so the printout holds everything the
        // SDK sent.
        while ((request = server.takeRequest(1, TimeUnit.SECONDS)) != null) {
            System.out.println("server received: " + request.getMethod() + " " + request.getPath());
        }
        // If polling timed out, posted is empty and only the requests are printed.
        for (Notification notification : posted) {
            System.out.println("notification posted: title=\""
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" text=\""
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
        }
        server.shutdown();
    }
}
