/*
 * Covers the ordered broadcast that lets the app decide how a push is handled, plus badge pushes.
 * The app's receiver echoes each push's "st" extra back as PUSH_STATUS in the result extras. Only
 * PUSH_UNHANDLED makes the SDK post a notification itself. Badge pushes update the stored badge
 * count, and only the one carrying an engagement id is posted.
 */
package com.evdenor.manager;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's receiver of the ordered push broadcast decides the notification; badge pushes. */
@RunWith(RobolectricTestRunner.class)
public class EvdeNorPushHandlingTest extends EvdeNorPushBase {

    @Test
    public void appReceiverStatusDecidesNotification() throws Exception {
        List<String> seen = new ArrayList<>();
        BroadcastReceiver app = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getStringExtra("alert"));
                // getResultExtras(true) creates the result bundle if none exists, so the status
                // always reaches the sender.
                getResultExtras(true).putInt(EvdeNorManager.PUSH_STATUS, Integer.parseInt(intent.getStringExtra("st")));
            }
        };
        // The SDK broadcasts pushes on the package name plus ".PUSHIOPUSH", so this receiver sees
        // every push below.
        sApp.registerReceiver(app, new IntentFilter(sApp.getPackageName() + ".PUSHIOPUSH"));
        push("alert", "shown by app", "st", "" + EvdeNorManager.PUSH_HANDLED_NOTIFICATION);
        TestServer.until(() -> seen.size() == 1);
        push("alert", "handled in app", "st", "" + EvdeNorManager.PUSH_HANDLED_IN_APP, "ei", "e-7");
        TestServer.until(() -> seen.size() == 2);
        // Only this unhandled push reaches the SDK's notification path, so it is the one awaited
        // at id 1.
        push("alert", "unhandled", "st", "" + EvdeNorManager.PUSH_UNHANDLED, "title", "Shown");
        await(1, "Shown");
        assertEquals(List.of("shown by app", "handled in app", "unhandled"), seen);
        assertEquals(1, sPosted.size());
        // The in-app push is the only one with "ei", so its e-7 is the engagement id persisted.
        assertEquals("e-7", new EvdeNorPersistenceManager(sApp).getString("engagement_id"));
        sApp.unregisterReceiver(app);
    }

    @Test
    public void badgePushStoresCountAndPostsOnlyWithEngagementId() throws Exception {
        // The later badge value, 3, replaces 7; the push without "ei" is not posted.
        push("mc_badge", "7", "alert", "silent");
        push("mc_badge", "3", "alert", "counted", "title", "Badge", "ei", "e-3");
        await(1, "Badge");
        assertEquals(1, sPosted.size());
        assertEquals(3, PIOBadgeManager.getInstance(sApp).getBadgeCount());
    }
}
