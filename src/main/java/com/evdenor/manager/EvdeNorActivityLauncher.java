/*
 * Cancels the notification a tap came from, then brings the app's launch activity forward carrying
 * every extra of the tapped intent. It finishes straight away, so it never shows anything of its
 * own.
 */
package com.evdenor.manager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

/**
 * Invisible trampoline opened by a tapped push or push button: it cancels the notification the
 * tap came from, starts the app's launch activity with the push extras, and finishes.
 */
public class EvdeNorActivityLauncher extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        if (intent != null && intent.hasExtra("notification_id"))
        {
            // The id is read only when the extra is present, and the notification is cancelled by
            // that id alone, with no tag.
            int notificationId = intent.getIntExtra("notification_id", -1);
            PIOLogger.v("PIOAL oC Cancelling notification " + notificationId);
            NotificationManagerCompat.from(this).cancel(notificationId);
        }

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null)
        {
            if (intent != null)
            {
                // Copies all extras of the tapped intent, push data included, so the launch
                // activity can read the same keys.
                launchIntent.putExtras(intent);
            }
            // With CLEAR_TOP and SINGLE_TOP, a launch activity already in the task has the
            // activities above it closed and gets this intent in onNewIntent instead of being
            // created again.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try
            {
                startActivity(launchIntent);
            }
            catch (ActivityNotFoundException e)
            {
                PIOLogger.w("PIOAL oC Unable to start launch activity: " + e.getMessage());
            }
        }
        else
        {
            PIOLogger.w("PIOAL oC No launch activity for " + getPackageName());
        }

        // Runs on every path, whether the launch activity started or not, so the trampoline never
        // stays open.
        finish();
    }
}
