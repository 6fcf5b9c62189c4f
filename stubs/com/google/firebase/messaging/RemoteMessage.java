package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A stand-in for Firebase Messaging's RemoteMessage, which no registry here serves. It has only
 * the members PIONotificationManager calls: built from a Bundle of push extras, it gives them
 * back as a map of their String values or as an Intent.
 */
public class RemoteMessage
{
    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle)
    {
        mBundle = (bundle != null) ? new Bundle(bundle) : new Bundle();
    }

    /** The bundle's String extras; extras of other types are left out. */
    @SuppressWarnings("deprecation")
    public Map<String, String> getData()
    {
        Map<String, String> data = new HashMap<>();
        // Keeps reserved google. and gcm. keys, which Firebase's getData drops.
        for (String key : mBundle.keySet())
        {
            Object value = mBundle.get(key);
            if (value instanceof String)
            {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** An Intent without action carrying all the bundle's extras. */
    public Intent toIntent()
    {
        Intent intent = new Intent();
        intent.putExtras(mBundle);
        return intent;
    }
}
