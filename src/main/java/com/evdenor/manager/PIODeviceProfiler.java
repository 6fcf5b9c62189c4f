/*
 * Keeps a random per-install device id and builds the device details for a crash report. init must
 * run first. Until it does, getUUID returns null, and provideContext returns null because mContext
 * is unset. provideContext fills a string map with the app version, OS release, free and available
 * disk space in megabytes, a root flag, the model and the id from getUUID, so the report carries
 * the same stored id as other callers.
 */
package com.evdenor.manager;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * This device's id, kept for the install, and the device context of a crash report.
 */
enum PIODeviceProfiler implements PIOContextProviderListener {
    INSTANCE;

    /**
     * Set only by init; both stay null until then.
     */
    private Context mContext;
    private EvdeNorPersistenceManager mPersistenceManager;

    void init(Context context) {
        mContext = context;
        mPersistenceManager = new EvdeNorPersistenceManager(context);
    }

    /**
     * A random id made on the first call and kept until the app is removed.
     */
    String getUUID() {
        // Before init there is no storage to read, so callers must cope with a null id.
        if (mPersistenceManager == null) {
            return null;
        }
        String uuid = mPersistenceManager.getString("device_uuid");
        // On the first call after install nothing is stored yet, so a new UUID is saved and every
        // later call reads that same value back.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            mPersistenceManager.putString("device_uuid", uuid);
        }
        return uuid;
    }

    @Override
    public Map<String, String> provideContext(PIOContextType type) {
        // Answers only crash-report requests. Any other context type, or a call before init, gets
        // null instead of a map.
        if (type != PIOContextType.CRASH_REPORT || mContext == null) {
            return null;
        }
        Map<String, String> context = new HashMap<>();
        // If the package lookup throws, appVer is left out of the map and the remaining keys are
        // still filled.
        try {
            context.put("appVer", mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionName);
        } catch (Exception e) {
            PIOLogger.v("PIODP pC " + e.getMessage());
        }
        context.put("osVer", Build.VERSION.RELEASE);
        StatFs stat = new StatFs(mContext.getFilesDir().getPath());
        context.put("freeDiskSpace", String.valueOf(toMegabytes(stat.getFreeBytes())));
        context.put("availableDiskSpace", String.valueOf(toMegabytes(stat.getAvailableBytes())));
        context.put("jailbroken-rooted", String.valueOf(isRooted()));
        context.put("deviceId", getUUID());
        context.put("model", Build.MODEL);
        return context;
    }

    private static int toMegabytes(long bytes) {
        // Integer division truncates, so 1,572,864 bytes gives 1. The min clamps to
        // Integer.MAX_VALUE before the int cast, so a byte count above about 2 PB cannot wrap to a
        // negative number.
        return (int) Math.min(Integer.MAX_VALUE, bytes / (1024 * 1024));
    }

    private static boolean isRooted() {
        // Returns true as soon as any one of the three fixed paths exists as a file.
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su"}) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
