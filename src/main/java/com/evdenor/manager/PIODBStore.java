/*
 * A single SQLiteOpenHelper, built on the application context, owns evdenor.db. It has three
 * tables: inbox messages keyed by id, form links keyed by message id, and event actions with an
 * autoincrement id. Reads copy each cursor row into ContentValues so the cursor can close before
 * the rows are returned. A failed read gives null, while a query with no match gives an empty
 * list. Only the raw-SQL delete catches errors; the other deletes and the insert let them
 * propagate.
 */
package com.evdenor.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The SDK's SQLite store: the message center's messages (InboxMessage) and their form links
 * (FormLink), and the stored event actions (EventAction).
 */
class PIODBStore extends SQLiteOpenHelper {

    private static PIODBStore INSTANCE;

    /**
     * Synchronized so that two threads cannot each build a helper. Holding the application context
     * keeps no activity alive.
     */
    static synchronized PIODBStore getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new PIODBStore(context.getApplicationContext());
        }
        return INSTANCE;
    }

    private PIODBStore(Context context) {
        super(context, "evdenor.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created. Every timestamp column is TEXT.
        db.execSQL("CREATE TABLE InboxMessage (id TEXT PRIMARY KEY, subject TEXT, message TEXT, "
                + "icon_url TEXT, deeplink_url TEXT, richmessage_url TEXT, richmessage_html TEXT, "
                + "message_center_name TEXT, device_id TEXT, user_id TEXT, sent_ts TEXT, expiry_ts TEXT, "
                + "expiry_datetime TEXT, fetch_datetime TEXT)");
        db.execSQL("CREATE TABLE FormLink (messageID TEXT PRIMARY KEY, form_link TEXT, expiry_datetime TEXT)");
        db.execSQL("CREATE TABLE EventAction (id INTEGER PRIMARY KEY AUTOINCREMENT, event_type TEXT, "
                + "start_ts TEXT, expiry_ts TEXT, action_uri TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The rows of a query, or null when it fails.
     */
    List<ContentValues> get(String sql, String... args) {
        // try-with-resources closes the cursor on every path, including when an exception is
        // thrown.
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            List<ContentValues> rows = new ArrayList<>();
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
            return rows;
        } catch (SQLiteException | IllegalArgumentException e) {
            PIOLogger.v("PIODBS g " + e.getMessage());
            return null;
        }
    }

    /**
     * The first row whose column holds the value, or null.
     */
    ContentValues get(String table, String column, String value) {
        // Only the value is bound as an argument; the table and column are placed into the SQL
        // exactly as given.
        List<ContentValues> rows = get("SELECT * FROM " + table + " WHERE " + column + " = ?", value);
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }

    void delete(String table) {
        getWritableDatabase().delete(table, null, null);
    }

    /**
     * Runs the given DELETE statement on the table.
     */
    void delete(String table, String sql) {
        // table is used only in the log message; sql must be a complete statement.
        try {
            getWritableDatabase().execSQL(sql);
        } catch (SQLiteException e) {
            PIOLogger.v("PIODBS d " + table + " " + e.getMessage());
        }
    }

    void delete(String table, String column, String[] values) {
        // Builds one placeholder per value: three ids give "id IN (?,?,?)", with the ids bound in
        // order.
        String marks = TextUtils.join(",", Collections.nCopies(values.length, "?"));
        getWritableDatabase().delete(table, column + " IN (" + marks + ")", values);
    }

    void insertOrReplace(String table, ContentValues values) {
        // CONFLICT_REPLACE removes any row that has the same primary key and then inserts the new
        // one. Values without a key always insert a new row.
        getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
