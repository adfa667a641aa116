/*
 * Process-wide store for DrpfEvent rows in the event_table created by DrpfEventDbHelper. One
 * writable SQLiteDatabase is opened when the singleton is first built and is reused by every call.
 * Each instance method that touches the database is synchronized on the instance, so operations
 * run one at a time. This also lets trimEvents call countEvents, deleteAllEvents and
 * deleteEventsBefore under the same reentrant lock. Events are read back oldest first per project
 * and removed by id once handled. They can also be pruned by count or by timestamp. SQL errors are
 * logged, and the call returns 0, an empty list or nothing.
 */
package com.netease.mcount.storage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.netease.mcount.drpf.DrpfEvent;
import com.netease.mcount.util.CommonUtils;
import com.netease.mcount.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DrpfDbManager {

    private final SQLiteDatabase database;

    private volatile static DrpfDbManager instance = null;

    private DrpfDbManager(Context context) {
        // Falls back to the given context only when it has no application context. Using the
        // application context keeps the long-lived singleton from holding a shorter-lived context.
        Context appContext = context.getApplicationContext() != null ?
                context.getApplicationContext() : context;
        this.database = new DrpfEventDbHelper(appContext).getWritableDatabase();
    }

    /**
     * Double-checked locking on the volatile field. Only the first call's context is used, and
     * later calls ignore their argument.
     */
    public static DrpfDbManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DrpfDbManager.class) {
                if (instance == null) {
                    instance = new DrpfDbManager(context);
                }
            }
        }
        return instance;
    }

    public synchronized long countEvents() {
        long count = 0;
        try {
            String rawSql = "select count(*) from event_table";
            SQLiteStatement statement = database.compileStatement(rawSql);
            // If the query throws, count stays 0.
            count = statement.simpleQueryForLong();
        }
        catch (Exception e) {
            DebugLog.logException(e);
        }
        return count;
    }

    public synchronized List getDistinctProjects() {

        List results = new ArrayList();

        String sqlQuery = String.format("SELECT DISTINCT %s FROM %s;",
                "ev_project",
                "event_table");
        try (Cursor cursor = database.rawQuery(sqlQuery, null)) {
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty list comes back. Try-with-resources closes the cursor on every
            // path.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String project = cursor.getString(0);
                results.add(project);
                cursor.moveToNext();
            }
        }
        catch (Exception e) {
            DebugLog.logException(e);
        }

        return results;
    }

    public synchronized void deleteEventsBefore(long tt) {
        try {
            // The comparison is strict, so a row whose timestamp equals tt is kept.
            String whereClause = "timestamp < ?";
            String[] whereArgs = { String.valueOf(tt) };
            int deleted = database.delete("event_table", whereClause, whereArgs);
            DebugLog.logDebug("DRPFDbManager: " + String.format("deleteEventsBefore: time=%s, deleted size=%s", CommonUtils.formatTime(tt), deleted));
        }
        catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    public synchronized void insertEvent(DrpfEvent event) {
        // Conversion runs outside the try, so event.getData() must be non-null. Otherwise the
        // exception propagates to the caller instead of being logged.
        ContentValues values = toContentValues(event);
        try {
            database.insert("event_table", null, values);
        }
        catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    private static ContentValues toContentValues(DrpfEvent event) {
        ContentValues values = new ContentValues();
        values.put("id", event.getId());
        values.put("ev_type", event.getKey());
        values.put("ev_source", event.getCategory());
        values.put("ev_project", event.getLabel());
        values.put("timestamp", event.getTimestamp());
        values.put("json_data", event.getData().toString());
        return values;
    }

    public synchronized void deleteEvents(List events) {
        DebugLog.logDebug("DRPFDbManager: " + "deleteEvents: size=" + events.size());
        // Each row is deleted with its own statement and try, so one failing id does not stop the
        // others. The cast sits outside the try, so the list must hold only DrpfEvent objects.
        for (Object event : events) {
            String whereClause = "id = ?";
            String whereArgs[] = new String[]{((DrpfEvent)event).getId()};
            try {
                database.delete("event_table", whereClause, whereArgs);
            }
            catch (Exception e) {
                DebugLog.logException(e);
            }
        }
    }

    public synchronized List queryEventsByProject(String label, long limit) {
        List results = new ArrayList();
        // Ascending timestamp order makes the limit keep the oldest events for the given label.
        // Both the label and the limit are bound as parameters rather than formatted into the SQL.
        final String sqlQuery = String.format("select * from %s where %s = ? order by %s limit ?",
                "event_table",
                "ev_project",
                "timestamp");
        try (Cursor cursor = database.rawQuery(sqlQuery, new String[] { label, String.valueOf(limit) })) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                results.add(new DrpfEventCursor(cursor).toEvent());
                cursor.moveToNext();
            }
        }
        catch (Exception e) {
            DebugLog.logException(e);
        }
        return results;
    }

    /**
     * Drops the maxEvents oldest rows, as callers pass the count over the cache limit; a count at
     * or below maxEvents clears the table.
     */
    public synchronized void trimEvents(long maxEvents) {
        long count = countEvents();
        if (count <= maxEvents) {
            deleteAllEvents();
            return;
        }

        // Reads the timestamp at offset maxEvents, e.g. maxEvents 100 gives the 101st oldest; rows
        // older than it are removed, so ties can remove fewer than 100.
        String rawSql = String.format("select timestamp from %s order by %s limit %s,1",
                "event_table",
                "timestamp",
                String.valueOf(maxEvents));
        long timestamp = 0;
        try {
            SQLiteStatement statement = database.compileStatement(rawSql);
            timestamp = statement.simpleQueryForLong();
        }
        catch (Exception e) {
            DebugLog.logException(e);
            // If the offset query fails, nothing is deleted.
            return;
        }
        deleteEventsBefore(timestamp);
    }

    public synchronized void deleteAllEvents() {
        try {
            // delete all rows in a table
            int deleted = database.delete("event_table", null, null);

            // reset auto-increments for a table
            String rawSql = String.format("delete from sqlite_sequence where name = '%s'", "event_table");
            database.execSQL(rawSql);

            DebugLog.logDebug("DRPFDbManager: " + "deleteAllEvents: deleted size=" + deleted);
        }
        catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Cursor to event
     */
    private static class DrpfEventCursor extends CursorWrapper {

        public DrpfEventCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Reads each column by name from the cursor's current row. If json_data cannot be parsed,
         * the error is logged and the event is still built with null data.
         */
        public DrpfEvent toEvent() {
            String id = getString(getColumnIndex("id"));
            String key = getString(getColumnIndex("ev_type"));
            String category = getString(getColumnIndex("ev_source"));
            String label = getString(getColumnIndex("ev_project"));
            long timestamp = getLong(getColumnIndex("timestamp"));
            String jsonString = getString(getColumnIndex("json_data"));
            JSONObject dataObject = null;
            try {
                dataObject = new JSONObject(jsonString);
            }
            catch (JSONException e) {
                DebugLog.logException(e);
            }
            return new DrpfEvent(id, key, category, label, timestamp, dataObject);
        }
    }
}
