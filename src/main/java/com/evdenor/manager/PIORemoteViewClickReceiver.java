/*
 * Handles broadcast taps on carousel notifications and routes them to PIONotificationManager by
 * the click_src extra.
 */
package com.evdenor.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives taps on a carousel notification: the nav arrows move the carousel, an image opens its
 * deeplink.
 */
public class PIORemoteViewClickReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The notification manager is initialised with the application context before either
        // branch calls into it.
        PIONotificationManager.INSTANCE.init(context.getApplicationContext());
        String clickSource = intent.getStringExtra("click_src");
        PIOLogger.v("PIORVCR oR click_src: " + clickSource);

        // Any other or absent click_src is only logged.
        if ("nav".equals(clickSource))
        {
            // Missing extras default to 0. Resource ids are never 0, so a nav id of 0 matches
            // neither arrow and both direction flags are false.
            int navId = intent.getIntExtra("nav_id", 0);
            int notificationId = intent.getIntExtra("notificationId", 0);
            PIONotificationManager.INSTANCE.updateCarouselImage(context, notificationId,
                    navId == R.id.notification_nav_right, navId == R.id.notification_nav_left);
        }
        else if ("image".equals(clickSource))
        {
            PIONotificationManager.INSTANCE.handleImageClick(context, intent);
        }
    }
}
