/*
 * Checks that a saved rich push reaches the app exactly once, as an ordered broadcast. A
 * ContextWrapper records each ordered broadcast and its permission. The test then checks that the
 * intent carries the saved URI and the "ei" value, is limited to the app's package, and is guarded
 * by the package-scoped message permission.
 */
package com.evdenor.manager;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A saved rich push goes to the app as one ordered broadcast when it is shown. */
@RunWith(RobolectricTestRunner.class)
public class EvdeNorRichPushTest {

    @Test
    public void savedRichPushIsBroadcastOnce() {
        // Robolectric neither records ordered-ness nor delivers action-less intents to receivers.
        List<Intent> sent = new ArrayList<>();
        List<String> permissions = new ArrayList<>();
        // Every other call passes through to the real application, so only ordered sends are
        // captured.
        Context app = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public void sendOrderedBroadcast(Intent intent, String permission) {
                sent.add(intent);
                permissions.add(permission);
            }
        };
        // Initialising with the wrapper makes the manager send through it.
        PIONotificationManager.INSTANCE.init(app);

        PIONotificationManager.INSTANCE.saveRichPush("app://offer", "e7");
        PIONotificationManager.INSTANCE.showRichPushMessage();
        // The second show must send nothing, so showing consumes the saved push.
        PIONotificationManager.INSTANCE.showRichPushMessage();
        assertEquals(1, sent.size());
        assertEquals(Uri.parse("app://offer"), sent.get(0).getData());
        assertEquals("e7", sent.get(0).getStringExtra("ei"));
        assertEquals(app.getPackageName(), sent.get(0).getPackage());
        assertEquals(app.getPackageName() + ".permission.EVDENOR_MESSAGE", permissions.get(0));
    }
}
