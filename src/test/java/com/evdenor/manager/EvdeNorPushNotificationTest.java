/*
 * Checks how pushes become notifications: which pushes are ignored, title fallbacks, id numbering,
 * stacking, small icons, and pictures fetched for image pushes. Each test relies on the base class
 * reset, so ids start at 1 with stacking off. Ids are worked through from the stored count, and
 * the downloaded picture is served by a mock server.
 */
package com.evdenor.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pushes become notifications: source, title fallbacks, ids, stacking, icons and pictures. */
@RunWith(RobolectricTestRunner.class)
public class EvdeNorPushNotificationTest extends EvdeNorPushBase {

    @Test
    public void pushPostsNotificationWithTitleFallbacks() throws Exception {
        // A push whose rsys_src is not "orcl" is ignored, so the next push still takes id 1 and
        // the final total is three.
        push("rsys_src", "other", "alert", "Not ours");
        push("alert", "Everything is 20% off", "title", "Sale");
        Notification n = await(1, "Sale");
        assertEquals("Everything is 20% off", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        push("alert", "No title here");
        // With no title, the application label is used.
        await(2, "EvdeNor");
        sApp.getApplicationInfo().nonLocalizedLabel = null;
        // With the label also cleared, the alert is cut to its first 30 characters plus "...".
        push("alert", "A very long alert that runs past thirty characters");
        await(3, "A very long alert that runs pa...");
        assertEquals(3, sPosted.size());
    }

    @Test
    public void idsFollowStoredCountOrStackAndIconsApply() throws Exception {
        // With the stored count at 4, the next unstacked push takes id 5.
        PIOAppConfigManager.INSTANCE.setNotificationCount(4);
        push("alert", "a", "title", "Five");
        assertEquals(android.R.drawable.sym_def_app_icon, await(5, "Five").getSmallIcon().getResId());
        PIOAppConfigManager.INSTANCE.setDefaultSmallIcon(android.R.drawable.star_on);
        push("alert", "b", "title", "Six");
        assertEquals(android.R.drawable.star_on, await(6, "Six").getSmallIcon().getResId());
        // An unknown badge drawable falls back to sym_def_app_icon, not to the star_on default
        // just configured.
        push("alert", "b", "title", "Seven", "badge", "no_such_drawable");
        assertEquals(android.R.drawable.sym_def_app_icon, await(7, "Seven").getSmallIcon().getResId());

        // Stacked pushes share id 0, so the second replaces the first; a set icon colour gives the
        // notification that colour and a bitmap small icon.
        PIOAppConfigManager.INSTANCE.setNotificationStacked(true);
        PIOAppConfigManager.INSTANCE.setSmallIconColor(Color.RED);
        push("alert", "c", "title", "First");
        await(0, "First");
        push("alert", "d", "title", "Second");
        Notification n = await(0, "Second");
        assertEquals(Color.RED, n.color);
        assertEquals(Icon.TYPE_BITMAP, n.getSmallIcon().getType());
        // Ids 5, 6, 7 and 0 are posted, and the count stays at 7 because stacked pushes do not
        // advance it.
        assertEquals(4, sPosted.size());
        assertEquals(7, PIOAppConfigManager.INSTANCE.getNotificationCount());
    }

    @Test
    public void imagePushShowsDownloadedPicture() throws Exception {
        MockWebServer server = TestServer.start();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 80 by 40 PNG served first; the 404 queued after it answers the second push's image
        // request.
        Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        server.enqueue(new MockResponse().setResponseCode(404));
        try {
            push("alert", "Look", "title", "Pic", "p_img", server.url("/img.png").toString());
            Notification n = await(1, "Pic");
            assertEquals("/img.png", server.takeRequest(1, TimeUnit.SECONDS).getPath());
            assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
            assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));

            // When the image cannot be fetched, the notification is still posted, with its text
            // and without a picture.
            push("alert", "Still here", "title", "NoPic", "p_img", server.url("/gone.png").toString());
            n = await(2, "NoPic");
            assertEquals("Still here", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        } finally {
            server.shutdown();
        }
    }
}
