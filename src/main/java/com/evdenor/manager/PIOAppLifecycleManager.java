/*
 * Tracks the most recent lifecycle state of each of the host app's activities and derives two
 * things from it: whether the app is open and which activity is in the foreground. The state lives
 * in a single enum instance. Once registerActivityLifecycleCallbacks has been called with the
 * Application, Android delivers every lifecycle callback here. Each callback overwrites that
 * activity's entry in a concurrent map with its newest state, and destruction removes the entry.
 * Activities in the exclusion list are skipped. Each resume also inspects the launching intent and
 * may record an app-open event through EvdeNorManager.
 */
package com.evdenor.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public enum PIOAppLifecycleManager implements Application.ActivityLifecycleCallbacks {
    INSTANCE;

    /**
     * Holds one entry per live tracked activity, from onActivityCreated until onActivityDestroyed,
     * and only its latest state is kept.
     */
    private ConcurrentHashMap<Activity, ActivityStatus> mActivityStatusMap;
    /**
     * Lets the listener be registered with the Application at most once; a second registration
     * would deliver every callback twice.
     */
    private boolean mIsRegisteredForCallbacks;
    private List<Class> mExcludedActivities;

    private enum ActivityStatus {
        CREATED, STARTED, RESUMED, STOPPED, PAUSED
    }

    enum AppStatus {
        OPEN, CLOSED
    }

    PIOAppLifecycleManager() {
        PIOLogger.v("PIOALM init ");

        if (mActivityStatusMap == null) {
            mActivityStatusMap = new ConcurrentHashMap<>();
        }

        mIsRegisteredForCallbacks = false;

        mExcludedActivities = new ArrayList<>();

        // Add EvdeNor involved activities into the list
        // so that these won't be counted as normal activities
        mExcludedActivities.add(EvdeNorActivityLauncher.class);
        mExcludedActivities.add(PIOPermissionsActivity.class);
    }

    synchronized void registerActivityLifecycleCallbacks(Application currentApplication) {
        if (!mIsRegisteredForCallbacks) {
            // Register for activity lifecycle events
            mIsRegisteredForCallbacks = true;
            // The flag is set before the call inside the synchronized method, so concurrent
            // callers cannot both get past the check.
            currentApplication.registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    @PIOGenerated
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        PIOLogger.v("PIOALM oAC " + activity.getComponentName());

        // The check matches the exact class, so a subclass of an excluded activity is still
        // tracked.
        if (mExcludedActivities != null && mExcludedActivities.contains(activity.getClass())) {
            PIOLogger.v("PIOALM oAC Not counting PIO Activity " + activity.getComponentName());
            return;
        }

        // A re-created activity is a new instance and therefore a new key; the old instance's
        // entry goes away in its own onActivityDestroyed.
        mActivityStatusMap.put(activity, ActivityStatus.CREATED);

    }

    @Override
    @PIOGenerated
    public void onActivityStarted(Activity activity) {

        PIOLogger.v("PIOALM oAStr " + activity.getComponentName());
        if (mExcludedActivities != null && mExcludedActivities.contains(activity.getClass())) {
            PIOLogger.v("PIOALM oAStr Not counting PIO Activity " + activity.getComponentName());
            return;
        }

        mActivityStatusMap.put(activity, ActivityStatus.STARTED);
    }

    @Override
    @PIOGenerated
    public void onActivityResumed(Activity activity) {
        PIOLogger.v("PIOALM oAR " + activity.getComponentName());

        if (mExcludedActivities != null && mExcludedActivities.contains(activity.getClass())) {
            PIOLogger.v("PIOALM oAR Not counting PIO Activity " + activity.getComponentName());
            return;
        }

        mActivityStatusMap.put(activity, ActivityStatus.RESUMED);

        // This runs after RESUMED is stored and on every resume of a tracked activity, so the same
        // launching intent is examined again each time the activity returns to the front.
        checkIAMDisplayability(activity);
    }

    @Override
    @PIOGenerated
    public void onActivityPaused(Activity activity) {

        PIOLogger.v("PIOALM oAP " + activity.getComponentName());

        if (mExcludedActivities != null && mExcludedActivities.contains(activity.getClass())) {
            PIOLogger.v("PIOALM oAP Not counting PIO Activity " + activity.getComponentName());
            return;
        }

        mActivityStatusMap.put(activity, ActivityStatus.PAUSED);

    }

    @Override
    @PIOGenerated
    public void onActivityStopped(Activity activity) {
        PIOLogger.v("PIOALM oAStp " + activity.getComponentName());

        if (mExcludedActivities != null && mExcludedActivities.contains(activity.getClass())) {
            PIOLogger.v("PIOALM oAStp Not counting PIO Activity " + activity.getComponentName());
            return;
        }

        mActivityStatusMap.put(activity, ActivityStatus.STOPPED);

    }

    @Override
    @PIOGenerated
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Saving state is only logged and leaves the tracked status unchanged.
        PIOLogger.v("PIOALM oASIS " + activity.getComponentName());
    }

    @Override
    @PIOGenerated
    public void onActivityDestroyed(Activity activity) {
        PIOLogger.v("PIOALM oAD " + activity.getComponentName());

        if (mExcludedActivities != null && mExcludedActivities.contains(activity.getClass())) {
            PIOLogger.v("PIOALM oAD Not counting PIO Activity " + activity.getComponentName());
            return;
        }

        // The entry is removed rather than marked, so neither status query ever sees a destroyed
        // activity.
        mActivityStatusMap.remove(activity);
    }

    /**
     * Returns OPEN when at least one tracked activity is CREATED, STARTED or RESUMED. PAUSED and
     * STOPPED do not count, so one PAUSED plus one STOPPED activity gives CLOSED, and an empty map
     * also gives CLOSED.
     */
    AppStatus getCurrentAppStatus() {
        if (mActivityStatusMap != null && (mActivityStatusMap.containsValue(ActivityStatus.CREATED)
                || mActivityStatusMap.containsValue(ActivityStatus.STARTED)
                || mActivityStatusMap.containsValue(ActivityStatus.RESUMED))) {

            return AppStatus.OPEN;
        } else {
            return AppStatus.CLOSED;
        }
    }

    /**
     * Returns null when no entry is RESUMED. The loop keeps overwriting, so if two entries are
     * RESUMED, the one reached last in the map's unspecified iteration order wins.
     */
    public Activity getForegroundActivity() {
        Activity currentActivity = null;

        for (Map.Entry<Activity, ActivityStatus> entry : mActivityStatusMap.entrySet()) {
            if (entry.getValue() == ActivityStatus.RESUMED) {
                currentActivity = entry.getKey();
            }
        }

        PIOLogger.v("PIOALM gFA " + currentActivity);

        return currentActivity;
    }

    /**
     * Records at most one app-open event per call, and only for a qualifying intent action; an
     * activity with no intent or an empty action records nothing.
     */
    @PIOGenerated
    private void checkIAMDisplayability(Activity activity) {
        PIOLogger.v("PIOALM cIAMD activity: " + activity.getComponentName());

        Intent intent = activity.getIntent();
        if (intent != null) {
            String action = intent.getAction();
            Set<String> intentCategories = intent.getCategories();

            PIOLogger.v("PIOALM cIAMD action: " + action);

            // The action qualifies if it is VIEW or MAIN, compared ignoring case, or if it
            // contains ".NOTIFICATIONPRESSED", which is case-sensitive. MAIN also needs the
            // LAUNCHER category.
            if (!TextUtils.isEmpty(action)
                    && (
                    action.equalsIgnoreCase(Intent.ACTION_VIEW)
                            || action.contains(".NOTIFICATIONPRESSED")
                            || (action.equalsIgnoreCase(Intent.ACTION_MAIN)
                            && intentCategories != null
                            && !intentCategories.isEmpty()
                            && intentCategories.contains(Intent.CATEGORY_LAUNCHER))
            )) {

                Bundle extras = intent.getExtras();
                String launchSourceParam = null;

                if (extras != null) {
                    PIOLogger.v("PIOALM cIAMD extras not null");
                    // A key whose value is "pushNotification" or "deeplink" selects a specific
                    // event. A missing key or an empty value falls through to the explicit-open
                    // event.
                    if (extras.containsKey("evdeNorLaunchSource")) {
                        launchSourceParam = extras.getString("evdeNorLaunchSource");

                        PIOLogger.v("PIOALM cIAMD source: " + launchSourceParam);
                        if (!TextUtils.isEmpty(launchSourceParam)) {
                            PIOLogger.v("PIOALM cIAMD source: " + launchSourceParam + ", const: pushNotification");
                            if (launchSourceParam.equals("pushNotification")) {
                                EvdeNorManager.getInstance(activity.getApplicationContext()).trackEvent("$PushAppOpen");
                            } else if (launchSourceParam.equals("deeplink")) {

                                EvdeNorManager.getInstance(activity.getApplicationContext()).trackEvent("$DeepLinkAppOpen");
                            }

                            // Any non-empty source also returns here, so a value such as "widget"
                            // records no event at all.
                            return;
                        }
                    }
                }

                // Reached when there are no extras, no launch-source key or an empty source; for
                // example, a plain launcher tap with no extras records $ExplicitAppOpen.
                EvdeNorManager.getInstance(activity.getApplicationContext()).trackEvent("$ExplicitAppOpen");
            }
        }
    }
}
