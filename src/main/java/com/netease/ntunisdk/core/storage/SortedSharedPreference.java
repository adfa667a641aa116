/*
 * Stores string values in a private SharedPreferences file and keeps their order, newest first, as
 * a JSON array under the key "head". The constructor rebuilds the key list from that array. save,
 * pop and delete change the list and rewrite "head" in the same editor apply as the value change,
 * so the stored order follows each change. get, getAll and peak look keys up through the in-memory
 * list.
 */
package com.netease.ntunisdk.core.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.ntunisdk.core.logs.LoggingCore;

import java.util.ArrayList;

import org.json.JSONArray;

public class SortedSharedPreference implements Store {
    private final SharedPreferences preferences;
    /**
     * Newest key at index 0; mirrors the "head" array.
     */
    private final ArrayList<String> keyList;

    public SortedSharedPreference(Context ctx, String namespace) {
        this.keyList = new ArrayList<>();
        this.preferences = ctx.getSharedPreferences(namespace, Context.MODE_PRIVATE);
        String head = this.preferences.getString("head", "");
        try {
            // No stored "head" means a fresh store with an empty list.
            if (TextUtils.isEmpty(head)) return;
            JSONArray arr = new JSONArray(head);
            for (int i = 0; i < arr.length(); i++) {
                keyList.add((String) arr.get(i));
            }
        } catch (Exception e) {
            // A malformed "head" keeps whichever keys were read before the error.
            e.printStackTrace();
        }
    }

    private String serializeKeys() {
        JSONArray jarr = new JSONArray(keyList);
        return jarr.toString();
    }

    public synchronized boolean save(String key, String value) {
        // A duplicate key is rejected, and its stored value is not overwritten.
        if (this.keyList.contains(key)) {

            return false;
        }

        // newest key goes first
        this.keyList.add(0, key);
        SharedPreferences.Editor editor = this.preferences.edit();

        editor.putString(key, value);
        editor.putString("head", serializeKeys());
        // apply writes to disk asynchronously.
        editor.apply();
        LoggingCore.detail("head:" + this.keyList.toString());
        return true;
    }

    public boolean contains(String key) {
        // Asks the preferences file rather than the key list, so "head" and any stored key missing
        // from the list count as present.
        return this.preferences.contains(key);
    }


    public synchronized String get(String key) {
        LoggingCore.detail("head:" + this.keyList.toString());

        if (this.keyList.contains(key)) {
            return this.preferences.getString(key, "");
        }

        // A key not in the list gives an empty string, not null.
        return "";
    }

    public synchronized ArrayList<String> getAll() {
        ArrayList<String> al = new ArrayList<>();
        for (String key : this.keyList) {
            String item = this.preferences.getString(key, "");
            if (!TextUtils.isEmpty(item)) {
                al.add(item);
            }
        }
        return al;
    }

    public synchronized ArrayList<String> getAllKeys() {
        return this.keyList;
    }

    public synchronized boolean clear() {
        SharedPreferences.Editor editor = this.preferences.edit();
        // Removes every entry, "head" included.
        editor.clear();
        editor.apply();

        this.keyList.clear();
        return true;
    }

    public synchronized String peak() {
        String key;
        if (this.keyList.isEmpty()) {
            return "";
        } else {
            key = this.keyList.get(0);
        }
        // Empty string when the list is empty or the newest key has no stored value.
        return this.preferences.getString(key, "");
    }

    public synchronized String pop() {
        String key;
        SharedPreferences.Editor editor = this.preferences.edit();
        if (this.keyList.isEmpty()) {
            // An empty store returns "", and the editor opened above is never applied.
            return "";
        } else {
            key = this.keyList.remove(0);
        }
        String item = this.preferences.getString(key, "");
        editor.remove(key);
        // The key has already left the list, so the rewritten "head" no longer contains it.
        editor.putString("head", this.serializeKeys());

        editor.apply();

        return item;
    }

    public synchronized boolean delete(String key) {
        if (!this.keyList.contains(key)) {

            return false;
        }
        this.keyList.remove(key);

        SharedPreferences.Editor editor = this.preferences.edit();

        editor.remove(key);
        editor.putString("head", this.serializeKeys());
        editor.apply();
        return true;
    }

    public int getSize() {
        return this.keyList.size();
    }

    public String getUDID(Context ctx) {
        return null;
    }

}
