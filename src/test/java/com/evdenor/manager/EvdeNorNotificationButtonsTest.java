/*
 * Checks interactive notification categories and how pushes turn them into notification actions.
 * The first part adds, validates, reads and deletes stored categories. Pushes then name a stored
 * category, a predefined one or an unknown one, and the resulting actions are inspected. Tapping
 * an action intent runs the launcher activity, which cancels that notification only, and stacked
 * pushes are checked to carry the newest engagement id on their buttons.
 */
package com.evdenor.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push buttons: stored categories, actions from stored or predefined categories, a tap cancels. */
@RunWith(RobolectricTestRunner.class)
public class EvdeNorNotificationButtonsTest {

    private NotificationManager mManager;
    /**
     * Counts pushes so each gets engagement id e1, e2 and so on; the fifth push, the second
     * stacked one, is e5.
     */
    private int mPushes;

    @Test
    public void categoriesGiveActionsAndTapCancels() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mManager = app.getSystemService(NotificationManager.class);
        EvdeNorManager.getInstance(app);
        PIONotificationManager nm = PIONotificationManager.INSTANCE;
        // Rejected: an empty category name, a category with no buttons, and two buttons sharing an
        // id.
        assertFalse(nm.addInteractiveNotificationCategory(category("", "a", "A")));
        assertFalse(nm.addInteractiveNotificationCategory(category("SHOP")));
        assertFalse(nm.addInteractiveNotificationCategory(category("SHOP", "a", "A", "a", "B")));
        // The return is not checked, but a button with an empty id keeps the category from being
        // stored.
        nm.addInteractiveNotificationCategory(category("NOID", "", "A"));
        assertNull(nm.getInteractiveNotificationCategory("NOID"));
        // Deleting returns true once, then false for the same name.
        assertTrue(nm.addInteractiveNotificationCategory(category("OLD", "x", "X")));
        assertTrue(nm.deleteInteractiveNotificationCategory("OLD"));
        assertFalse(nm.deleteInteractiveNotificationCategory("OLD"));
        assertTrue(nm.addInteractiveNotificationCategory(category("SHOP", "buy", "Buy", "later", "Later")));
        // Buttons keep the order they were added in, so index 1 is "Later".
        assertEquals("Later", nm.getInteractiveNotificationCategory("SHOP")
                .getInteractiveNotificationButtons().get(1).getLabel());

        Notification shop = push("SHOP", 1);
        assertEquals("Buy", shop.actions[0].title.toString());
        assertEquals("Later", shop.actions[1].title.toString());
        // ORCL_YES_NO is not stored by this test, yet it yields two actions ending with "No".
        Notification yesNo = push("ORCL_YES_NO", 2);
        assertEquals(2, yesNo.actions.length);
        assertEquals("No", yesNo.actions[1].title.toString());
        // An unknown category produces a notification with no actions.
        assertNull(push("NOPE", 3).actions);

        // The action's pending intent targets EvdeNorActivityLauncher; "action" comes from the
        // orcl_btns entry whose id matches the button, and "ei" from the push.
        Intent tap = shadowOf(shop.actions[0].actionIntent).getSavedIntent();
        assertEquals(EvdeNorActivityLauncher.class.getName(), tap.getComponent().getClassName());
        assertEquals("app://buy", tap.getStringExtra("action"));
        assertEquals("e1", tap.getStringExtra("ei"));
        // Running the launcher with that intent cancels notification 1 and leaves notification 2
        // posted.
        Robolectric.buildActivity(EvdeNorActivityLauncher.class, tap).create();
        assertNull(shadowOf(mManager).getNotification(1));
        assertNotNull(shadowOf(mManager).getNotification(2));

        // Stacked pushes share id 0; the newer push's buttons carry its own engagement id.
        PIOAppConfigManager.INSTANCE.setNotificationStacked(true);
        // The second push reuses id 0, so push()'s own wait returns at once; the until below waits
        // for the newer push's id e5.
        push("SHOP", 0);
        push("SHOP", 0);
        TestServer.until(() -> "e5".equals(shadowOf(shadowOf(mManager).getNotification(0).actions[0].actionIntent)
                .getSavedIntent().getStringExtra("ei")));

        nm.deleteAllInteractiveNotificationCategories();
        assertNull(nm.getInteractiveNotificationCategory("SHOP"));
    }

    /**
     * idLabels alternates button id and label, so an odd count would run past the array; no pairs
     * gives a category with no buttons.
     */
    private static PIOInteractiveNotificationCategory category(String name, String... idLabels) {
        PIOInteractiveNotificationCategory category = new PIOInteractiveNotificationCategory();
        category.setCategory(name);
        for (int i = 0; i < idLabels.length; i += 2) {
            PIOInteractiveNotificationButton button = new PIOInteractiveNotificationButton();
            button.setId(idLabels[i]);
            button.setLabel(idLabels[i + 1]);
            category.addInteractiveNotificationButton(button);
        }
        return category;
    }

    /**
     * Posts a push whose orcl_btns has an action only for "buy", then waits until a notification
     * with this id is posted.
     */
    private Notification push(String category, int id) throws Exception {
        Bundle push = new Bundle();
        push.putString("rsys_src", "orcl");
        push.putString("alert", "Hello");
        push.putString("ei", "e" + ++mPushes);
        push.putString("orcl_category", category);
        push.putString("orcl_btns", "[{\"id\":\"buy\",\"action\":\"app://buy\"},{\"id\":\"yes\"}]");
        PIONotificationManager.INSTANCE.handleMessage(new RemoteMessage(push));
        TestServer.until(() -> shadowOf(mManager).getNotification(id) != null);
        return shadowOf(mManager).getNotification(id);
    }
}
