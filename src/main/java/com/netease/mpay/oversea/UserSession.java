/*
 * Mirrors the kept guest data as a single uid. ModelStorage moves the data in and out through
 * read() and write(), which convert between the uid and a JSON object. get() loads once and then
 * returns the cached session. clear() archives the current data, empties it, and saves the empty
 * state.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The guest login kept on the device (ModelStorage's guest data: app preferences and the external
 * data file), which a PN login takes over (GuestMigrationPage).
 */
public class UserSession implements ModelStorage.GuestStore {
    private static UserSession instance;

    public String uid;
    /** Whether the session is this device's alone: no guest login is kept on it (SessionManager reports the negation). */
    public boolean localGuest;

    /** Reads the kept guest; the session then is the one get() returns. */
    public static synchronized UserSession load(Context context) {
        ModelStorage.init(context);
        UserSession session = new UserSession();
        ModelStorage.loadStore(session);
        instance = session;
        return session;
    }

    public static synchronized UserSession get(Context context) {
        // The first call loads from storage; later calls return the same session until load() runs
        // again.
        return instance != null ? instance : load(context);
    }

    /** Archives the kept guest and removes it from the device. */
    public synchronized void clear() {
        ModelStorage.archive(this);
        // Writing "{}" resets uid to empty and localGuest to true before the empty state is saved.
        write("{}");
        ModelStorage.saveStore(this);
    }

    @Override
    public String read() {
        JSONObject json = new JSONObject();
        try {
            // An empty uid is left out, so a session without a guest reads as "{}".
            if (!TextUtils.isEmpty(uid)) {
                json.put("uid", uid);
            }
        } catch (Exception e) {
            Logger2.log(e);
        }
        return json.toString();
    }

    @Override
    public void write(String data) {
        JSONObject json;
        try {
            json = new JSONObject(data);
        } catch (Exception e) {
            // Data that cannot be parsed is treated like an empty object.
            json = new JSONObject();
        }
        // For example, {"uid":"42"} gives uid "42" and localGuest false, and {} gives "" and true.
        uid = json.optString("uid", "");
        localGuest = TextUtils.isEmpty(uid);
    }
}
