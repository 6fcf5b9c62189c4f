/*
 * Runs one carousel push end to end. A dispatcher records each fetched path and answers with a
 * 40x20 PNG, except /x.png, which gets a 404. push() hands a bundle to the notification manager
 * and waits for the posted notification. image() builds one carousel entry, and flipper() inflates
 * the expanded view so the displayed child can be read. The click receiver is then fed the extras
 * that a nav arrow or an image tap carries.
 */
package com.evdenor.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ViewFlipper;

import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Carousel pushes: images from the server, arrows with wrap-around, an image tap opens its link. */
@RunWith(RobolectricTestRunner.class)
public class EvdeNorCarouselTest {

    private Application mApp;
    private NotificationManager mManager;
    private MockWebServer mServer;

    @Test
    public void carouselLoadsNavigatesAndOpensDeepLink() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mManager = mApp.getSystemService(NotificationManager.class);
        mServer = TestServer.start();
        // A real encoded PNG, so the downloaded bytes decode as a bitmap.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Copy-on-write because the server thread adds paths while the test thread reads the list.
        List<String> fetched = new CopyOnWriteArrayList<>();
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                fetched.add(request.getPath());
                return request.getPath().equals("/x.png") ? new MockResponse().setResponseCode(404)
                        : new MockResponse().setBody(new Buffer().write(png.toByteArray()));
            }
        });
        EvdeNorManager.getInstance(mApp);

        // The first entry has only a url and the second only a link, and /n.png never shows up in
        // fetched. Of the five full entries only a, b and c are downloaded, so the carousel keeps
        // three.
        Notification carousel = push("{\"url\":\"" + mServer.url("/n.png") + "\"},{\"dl\":\"app://m\"},"
                + image("a") + "," + image("b") + "," + image("c") + "," + image("d") + "," + image("e"), 1);
        assertEquals(Arrays.asList("/a.png", "/b.png", "/c.png"), fetched);
        assertEquals(R.layout.notification_carousel_layout, carousel.bigContentView.getLayoutId());
        assertEquals(3, flipper(1).getChildCount());
        // Starting on child 0 of 3: right goes to 1, left back to 0, left again wraps to 2, and
        // right wraps to 0.
        int[] navs = {R.id.notification_nav_right, R.id.notification_nav_left, R.id.notification_nav_left,
                R.id.notification_nav_right};
        int[] shown = {1, 0, 2, 0};
        for (int i = 0; i < navs.length; i++) {
            // Each intent names notification 1, so the receiver updates that notification's
            // flipper.
            new PIORemoteViewClickReceiver().onReceive(mApp, new Intent().putExtra("click_src", "nav")
                    .putExtra("nav_id", navs[i]).putExtra("notificationId", 1));
            assertEquals(shown[i], flipper(1).getDisplayedChild());
        }

        // An image tap starts an activity with the image's link as data and cancels notification
        // 1.
        new PIORemoteViewClickReceiver().onReceive(mApp, new Intent().putExtra("click_src", "image")
                .putExtra("dl", "app://b").putExtra("notificationId", 1));
        assertEquals(Uri.parse("app://b"), shadowOf(mApp).getNextStartedActivity().getData());
        assertNull(shadowOf(mManager).getNotification(1));

        // With only x, whose fetch returns 404, the notification gets no expanded view.
        assertNull(push(image("x"), 2).bigContentView);
        mServer.shutdown();
    }

    private String image(String name) {
        return "{\"url\":\"" + mServer.url("/" + name + ".png") + "\",\"dl\":\"app://" + name + "\"}";
    }

    /**
     * Applies the posted RemoteViews to a fresh view, because the flipper's state can only be read
     * from an inflated view.
     */
    private ViewFlipper flipper(int id) {
        return shadowOf(mManager).getNotification(id).bigContentView.apply(mApp, null).findViewById(R.id.carousel);
    }

    /**
     * rsys_acar carries the carousel JSON. The notification appears only after the image fetches,
     * so until polls for it.
     */
    private Notification push(String images, int id) throws Exception {
        Bundle push = new Bundle();
        push.putString("rsys_src", "orcl");
        push.putString("alert", "Hello");
        push.putString("ei", "e1");
        push.putString("rsys_acar", "{\"images\":[" + images + "]}");
        PIONotificationManager.INSTANCE.handleMessage(new RemoteMessage(push));
        TestServer.until(() -> shadowOf(mManager).getNotification(id) != null);
        return shadowOf(mManager).getNotification(id);
    }
}
