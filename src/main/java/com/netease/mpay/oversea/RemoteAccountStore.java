/*
 * Stores a single LoginRecord as one JSON string under one preference key of the game's store.
 * load() parses it back field by field, saveRecord() overwrites it whole, and clearRecord()
 * removes the key.
 */
package com.netease.mpay.oversea;

import android.content.Context;

import org.json.JSONObject;

/** Keeps the game's LoginRecord, the host speed test's result, in its preferences. */
public class RemoteAccountStore extends AccountStoreBase {
    private static final String KEY = "host_record";

    public RemoteAccountStore(Context context, String gameId) {
        super(context, gameId);
    }

    /** The kept record, or null. */
    public LoginRecord load() {
        // A missing key means nothing was saved yet, or the record was cleared.
        String json = prefs.getString(KEY, null);
        if (json == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            LoginRecord record = new LoginRecord();
            // Absent fields come back as empty strings, and an absent expire_time comes back as 0,
            // because these are org.json opt reads.
            record.host = o.optString("host");
            record.defaultHost = o.optString("default_host");
            record.cursor = o.optString("cursor");
            record.expireTime = o.optLong("expire_time");
            return record;
        } catch (Exception e) {
            Logger2.log(e);
            return null;
        }
    }

    public void saveRecord(LoginRecord record) {
        try {
            // apply() updates the preferences in memory at once and writes them to disk
            // asynchronously.
            prefs.edit().putString(KEY, new JSONObject().put("host", record.host).put("default_host", record.defaultHost)
                    .put("cursor", record.cursor).put("expire_time", record.expireTime).toString()).apply();
        } catch (Exception e) {
            // If building the JSON fails, the failure is logged and the previously stored record
            // stays.
            Logger2.log(e);
        }
    }

    public void clearRecord() {
        prefs.edit().remove(KEY).apply();
    }
}
