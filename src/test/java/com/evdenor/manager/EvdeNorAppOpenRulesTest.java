/*
 * A Robolectric test that drives an activity through its lifecycle and checks
 * PIOAppLifecycleManager's status and foreground activity after each step. It then launches
 * further activities with different launch sources and compares the app-open event names seen by
 * an event listener.
 */
package com.evdenor.manager;

import static com.evdenor.manager.PIOAppLifecycleManager.AppStatus.CLOSED;
import static com.evdenor.manager.PIOAppLifecycleManager.AppStatus.OPEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launch source names the app-open event; tracked activities set the app status. */
@RunWith(RobolectricTestRunner.class)
public class EvdeNorAppOpenRulesTest {

    private final List<String> mEvents = new ArrayList<>();

    @Test
    public void launchSourceAndLifecycleSetEventAndStatus() {
        EvdeNorManager.getInstance(RuntimeEnvironment.getApplication());
        // Records only event names, in arrival order. The last assertion compares the whole list,
        // so any extra event tracked during this test makes it fail.
        PIOEventManager.INSTANCE.registerEventListener(e -> mEvents.add(e.getEventName()));
        PIOAppLifecycleManager lifecycle = PIOAppLifecycleManager.INSTANCE;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class, launcher);
        // Status is CLOSED before create and OPEN right after it. After start the foreground
        // activity is still null; it becomes set only on resume.
        assertEquals(CLOSED, lifecycle.getCurrentAppStatus());
        c.create();
        assertEquals(OPEN, lifecycle.getCurrentAppStatus());
        c.start();
        assertEquals(OPEN, lifecycle.getCurrentAppStatus());
        assertNull(lifecycle.getForegroundActivity());
        c.resume();
        assertEquals(OPEN, lifecycle.getCurrentAppStatus());
        assertSame(c.get(), lifecycle.getForegroundActivity());
        // Pausing, stopping and destroying the only activity brings the status back to CLOSED and
        // clears the foreground activity.
        c.pause().stop().destroy();
        assertEquals(CLOSED, lifecycle.getCurrentAppStatus());
        assertNull(lifecycle.getForegroundActivity());

        // Each source goes in through the evdeNorLaunchSource extra, and setup runs create, start
        // and resume.
        for (String source : new String[]{"deeplink", "pushNotification", "unknown"}) {
            Robolectric.buildActivity(Activity.class,
                    new Intent(Intent.ACTION_VIEW).putExtra("evdeNorLaunchSource", source)).setup();
        }
        // Together with the launches above, this launch must leave exactly the three listed events
        // in that order.
        Robolectric.buildActivity(EvdeNorActivityLauncher.class, launcher).setup();
        assertEquals(List.of("$ExplicitAppOpen", "$DeepLinkAppOpen", "$PushAppOpen"), mEvents);
    }
}
