/*
 * Keeps one manager per namespace/tag pair, each owning a writable database from McountDbHelper
 * and storing ClientEvent rows in its event_table. Callers insert events and read them oldest
 * first in batches with getEvents. Handled events are then removed by id, by key, by timestamp or
 * all at once, and trimEvents bounds the table using countEvents and a timestamp query. Database
 * methods are synchronized per manager, so managers for different pairs do not block each other.
 * SQL errors are logged, and the call returns a default instead of throwing.
 */
package com.netease.mcount.storage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.netease.mcount.model.ClientEvent;
import com.netease.mcount.util.CommonUtils;
import com.netease.mcount.util.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class McountDbManager {

    /**
     * Keyed by CommonUtils.joinKeys(namespace, tag). Entries are only ever added, so each manager
     * and its open database last for the life of the process.
     */
    private static final Map instances = new ConcurrentHashMap();

    private final SQLiteDatabase database;

    private final String namespace;

    private final String tag;

    private McountDbManager(Context context, String namespace, String tag) {
        this.namespace = namespace;
        this.tag = tag;
        Context appContext = context.getApplicationContext() != null ?
                context.getApplicationContext() : context;
        this.database = new McountDbHelper(appContext, namespace, tag).getWritableDatabase();
    }

    /**
     * The check is repeated under the map's lock, so only one manager is built per key even when
     * callers race. The context is used only when the entry is first created.
     */
    public static McountDbManager getInstance(Context context, String namespace, String tag) {
        String key = CommonUtils.joinKeys(namespace, tag);
        if (!instances.containsKey(key)) {
            synchronized (instances) {
                if (!instances.containsKey(key))
                    instances.put(key, new McountDbManager(context, namespace, tag));
            }
        }
        return (McountDbManager)instances.get(key);
    }

    /**
     * Returns 0 if the query throws.
     */
    public synchronized long countEvents() {
        long count = 0;
        try {
            String rawSql = "select count(*) from event_table";
            SQLiteStatement statement = database.compileStatement(rawSql);
            count = statement.simpleQueryForLong();
        }
        catch (Exception e) {
            DebugLog.logException(e);
        }
        return count;
    }

    public synchronized void deleteEventsBefore(long tt) {
        try {
            String whereClause = "timestamp < ?";
            // Rows stamped exactly tt are kept because the comparison is strict.
            String[] whereArgs = { String.valueOf(tt) };
            int deleted = database.delete("event_table", whereClause, whereArgs);
            log(String.format("MCountDbManager: deleteEventsBefore: time=%s, deleted size=%s", CommonUtils.formatTime(tt), deleted));
        }
        catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    public synchronized void insertEvent(ClientEvent event) {
        // Conversion runs outside the try, so the segmentation and raw info must be non-null for
        // their toString calls to succeed.
        ContentValues values = toContentValues(event);
        try {
            database.insert("event_table", null, values);
        }
        catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    private static ContentValues toContentValues(ClientEvent event) {
        ContentValues values = new ContentValues();
        values.put("id", event.getEventId());
        values.put("ev_key", event.getKey());
        values.put("timestamp", event.getTimestamp());
        values.put("carrier", event.getCarrier());
        values.put("network_type", event.getNetworkType());
        values.put("vpn", event.getVpn());
        values.put("install_time", event.getInstallTime());
        values.put("segmentation", event.getSegmentation().toString());
        values.put("client_log_header", event.getRawInfo().toString());
        return values;
    }

    public synchronized void deleteEvents(List events) {
        log("MCountDbManager: " + "deleteEvents: size=" + events.size());
        // Each id is deleted in its own try, so one failure does not stop the rest. The cast is
        // outside the try, so the list must hold only ClientEvent objects.
        for (Object event : events) {
            String whereClause = "id = ?";
            String whereArgs[] = new String[]{((ClientEvent)event).getEventId()};
            try {
                database.delete("event_table", whereClause, whereArgs);
            }
            catch (Exception e) {
                DebugLog.logException(e);
            }
        }
    }

    public synchronized List getEvents(long limit) {
        List results = new ArrayList();
        Cursor cursor = null;

        try {
            // Ascending timestamp order returns the oldest events first, at most limit of them. An
            // empty table yields an empty list because moveToFirst leaves the cursor past the end.
            cursor = database.rawQuery("select * from event_table order by timestamp limit ?", new String[] { String.valueOf(limit)});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                results.add(new McountEventCursor(cursor).toEvent());
                cursor.moveToNext();
            }
        }
        catch (Exception e) {
            DebugLog.logException(e);
        }
        finally {
            // Closing in finally releases the cursor even when building an event from a row
            // throws.
            if (cursor != null)
                cursor.close();
        }

        return results;
    }

    public synchronized void trimEvents(long maxEvents) {
        // Example: with 150 rows and maxEvents 100, the timestamp at offset 100 (the 101st oldest)
        // is read, and every row strictly older is deleted. That removes the 100 oldest unless
        // timestamps tie. With 80 rows and maxEvents 100, all 80 are deleted.
        long count = countEvents();
        if (count <= maxEvents) {
            deleteAllEvents();
            return;
        }

        String rawSql = String.format("select timestamp from %s order by timestamp limit %s,1", "event_table", String.valueOf(maxEvents));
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

    private void log(String content){
        DebugLog.logDebug(this.namespace, this.tag, content);
    }

    public synchronized void deleteEventsByKey(String key) {
        try {
            // Removes every row with this key, whatever its timestamp.
            database.delete("event_table", "ev_key = ?", new String[]{ key });
        }
        catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    public synchronized void deleteAllEvents() {
        try {
            // delete all rows in a table
            int deleted = database.delete("event_table", null, null);

            // reset auto-increments for a table
            String rawSql = String.format("delete from sqlite_sequence where name = '%s'", "event_table");
            database.execSQL(rawSql);

            log("MCountDbManager: " + "deleteAllEvents: deleted size=" + deleted);
        }
        catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Cursor to event
     */
    private static class McountEventCursor extends CursorWrapper {

        public McountEventCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Reads each column by name from the current row. Malformed segmentation or header JSON is
         * logged and passed as null, so an event is still returned.
         */
        public ClientEvent toEvent() {
            String eventId = getString(getColumnIndex("id"));
            String key = getString(getColumnIndex("ev_key"));
            long timestamp = getLong(getColumnIndex("timestamp"));
            String carrier = getString(getColumnIndex("carrier"));
            String networkType = getString(getColumnIndex("network_type"));
            String vpn = getString(getColumnIndex("vpn"));
            long installTime = getLong(getColumnIndex("install_time"));
            String segmentationJson = getString(getColumnIndex("segmentation"));
            String logHeaderJson = getString(getColumnIndex("client_log_header"));
            JSONObject segmentObject = null;
            try {
                segmentObject = new JSONObject(segmentationJson);
            }
            catch (JSONException e) {
                DebugLog.logException(e);
            }
            JSONObject logHeaderObject = null;
            try {
                logHeaderObject = new JSONObject(logHeaderJson);
            }
            catch (JSONException e) {
                DebugLog.logException(e);
            }
            return new ClientEvent(eventId, key, timestamp, carrier, networkType, vpn, installTime, segmentObject, logHeaderObject);
        }
    }
}
