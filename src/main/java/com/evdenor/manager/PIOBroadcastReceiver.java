package com.evdenor.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The push receiver: registration results, incoming messages and the retry alarm are each handed
 * to a PIOFCMAsyncTask.
 */
public class PIOBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The application context is passed because a receiver's own context must not outlive
        // onReceive.
        new PIOFCMAsyncTask(context.getApplicationContext()).execute(intent);
    }
}
