package com.evdenor.manager;

import android.app.Activity;

/** The SDK's permissions activity; PIOAppLifecycleManager leaves it out of the app's status. */
public class PIOPermissionsActivity extends Activity
{
}
