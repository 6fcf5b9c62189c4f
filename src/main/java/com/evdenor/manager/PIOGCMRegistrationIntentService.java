package com.evdenor.manager;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.JobIntentService;

/**
 * Sends a push registration request as queued work: a GCM REGISTER for an intent with a sender
 * id, otherwise the given (ADM) register intent as it is.
 */
public class PIOGCMRegistrationIntentService extends JobIntentService
{
    @Override
    protected void onHandleWork(Intent intent)
    {
        Intent registrationIntent;
        // A sender id means a fresh GCM REGISTER aimed at Google Play services, and only sender
        // and app are copied.
        if (intent.hasExtra("sender"))
        {
            registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
            registrationIntent.setPackage("com.google.android.gms");
            registrationIntent.putExtra("sender", intent.getStringExtra("sender"));
            // The cast throws if app holds any other Parcelable type. A missing app passes null.
            registrationIntent.putExtra("app", (PendingIntent) intent.getParcelableExtra("app"));
        }
        else
        {
            registrationIntent = intent;
            // Below Android 8.0 JobIntentService hands over the work intent aimed at this service;
            // starting it again would only loop back here.
            if (registrationIntent.getComponent() != null
                    && getClass().getName().equals(registrationIntent.getComponent().getClassName()))
            {
                PIOLogger.w("PIOGCMRIS oHW Register intent points at this service; skipped");
                return;
            }
        }

        PIOLogger.v("PIOGCMRIS oHW Registering with " + registrationIntent.getAction());
        // A refused start is logged and the work ends. It is not retried.
        try
        {
            startService(registrationIntent);
        }
        catch (SecurityException | IllegalStateException e)
        {
            PIOLogger.e("PIOGCMRIS oHW Unable to start registration: " + e.getMessage());
        }
    }
}
