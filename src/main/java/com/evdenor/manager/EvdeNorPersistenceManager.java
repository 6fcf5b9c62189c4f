/*
 * Wraps one SharedPreferences file, evdenor_prefs, in typed getters and setters, and reads,
 * writes, deletes and lists files in the app's private files folder. Every instance opens the same
 * preferences file, so a value written through one instance is seen by the others. Setters use
 * commit, which writes to disk before it returns and reports whether the write succeeded. The file
 * helpers take a WeakReference and return false or null once the context is gone.
 */
package com.evdenor.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * The SDK's settings, kept in one SharedPreferences file, and its files in the app's files
 * folder. Writes report commit's result.
 */
class EvdeNorPersistenceManager {

    private SharedPreferences mPreferences;

    EvdeNorPersistenceManager(Context context) {
        mPreferences = context.getSharedPreferences("evdenor_prefs", Context.MODE_PRIVATE);
    }

    /**
     * An unset key reads as 0. The other one-argument getters likewise give 0L, false or null.
     */
    int getInt(String key) {
        return getInt(key, 0);
    }

    int getInt(String key, int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }

    long getLong(String key) {
        return mPreferences.getLong(key, 0L);
    }

    boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    boolean getBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    String getString(String key) {
        return mPreferences.getString(key, null);
    }

    Set<String> getStringSet(String key) {
        return mPreferences.getStringSet(key, null);
    }

    boolean putInt(String key, int value) {
        return mPreferences.edit().putInt(key, value).commit();
    }

    boolean putLong(String key, long value) {
        return mPreferences.edit().putLong(key, value).commit();
    }

    boolean putBoolean(String key, boolean value) {
        return mPreferences.edit().putBoolean(key, value).commit();
    }

    boolean putString(String key, String value) {
        return mPreferences.edit().putString(key, value).commit();
    }

    boolean putStringSet(String key, Set<String> value) {
        return mPreferences.edit().putStringSet(key, value).commit();
    }

    boolean remove(String key) {
        return mPreferences.edit().remove(key).commit();
    }

    /**
     * All removals go into one editor so that a single commit applies them together. The commit
     * result is not returned.
     */
    void removeAllWithPrefix(String prefix) {
        SharedPreferences.Editor editor = mPreferences.edit();
        for (String key : mPreferences.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    boolean containsKey(String key) {
        return mPreferences.contains(key);
    }

    /**
     * MODE_PRIVATE replaces any earlier contents of the file instead of appending to them.
     */
    boolean writeToFile(WeakReference<Context> contextRef, String fileName, String data) {
        Context context = contextRef.get();
        if (context == null) {
            return false;
        }
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            PIOLogger.v("PIOPM wTF " + e.getMessage());
            return false;
        }
    }

    String readFromFile(WeakReference<Context> contextRef, String fileName) {
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        File file = new File(context.getFilesDir(), fileName);
        // The buffer is sized from the file's length. A missing file has length 0, and opening it
        // then throws, so the method returns null.
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            // read may return fewer bytes than asked, so the loop runs until the buffer is full or
            // the stream ends. If the file shrank in the meantime, only the bytes actually read
            // are decoded.
            while (read < data.length) {
                int count = in.read(data, read, data.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            PIOLogger.v("PIOPM rFF " + e.getMessage());
            return null;
        }
    }

    boolean deleteFile(WeakReference<Context> contextRef, String fileName) {
        Context context = contextRef.get();
        // False both when the context is gone and when no file was deleted.
        return context != null && context.deleteFile(fileName);
    }

    String[] findFilesWithExtension(WeakReference<Context> contextRef, FilenameFilter filter) {
        Context context = contextRef == null ? null : contextRef.get();
        if (context == null) {
            return null;
        }
        // Gives bare names, not paths; File.list returns null when the folder cannot be read.
        return context.getFilesDir().list(filter);
    }
}
