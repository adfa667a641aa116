/*
 * Keeps an in-memory key list that mirrors the stored head array, and each write edits one value
 * together with the rewritten head in a single editor apply. matches adds a key only when it is
 * new, remove writes a value and moves its key to the front, and contains deletes a key. All
 * access is synchronized on the store.
 */
package com.netease.mpay.oversea;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Each value is kept under its own key in SharedPreferences. A "head" entry holds a JSON array of
 * those keys, newest first.
 */
public class PreferenceAccountStore implements AccountStore {
    private SharedPreferences prefs;
    /**
     * Raw list of String keys in head order; only the write methods persist changes made to it.
     */
    private ArrayList headKeys = new ArrayList();

    public PreferenceAccountStore(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // A missing or empty "head" means no keys. A parse error leaves only the keys read before
        // it.
        String head = prefs.getString("head", "");
        try {
            if (TextUtils.isEmpty(head)) {
                return;
            }
            JSONArray array = new JSONArray(head);
            for (int i = 0; i < array.length(); i++) {
                headKeys.add((String) array.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized ArrayList getAll() {
        ArrayList ret = new ArrayList();
        for (Object headKey : headKeys) {
            String key = (String) headKey;
            String value = prefs.getString(key, "");
            // Keys whose value is missing or empty are skipped, so the result can be shorter than
            // getAllNames.
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            ret.add(value);
        }
        return ret;
    }

    @Override
    public synchronized ArrayList getAllNames() {
        // Returns the live list, so callers that change it change this store's order.
        return headKeys;
    }

    @Override
    public synchronized boolean matches(String key, String value) {
        // An existing key returns false and keeps its stored value; only a new key is inserted.
        if (headKeys.contains(key)) {
            return false;
        }
        headKeys.add(0, key);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.putString(
                "head",
                new JSONArray(headKeys).toString());
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
        return true;
    }

    @Override
    public synchronized boolean remove(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (headKeys.contains(key)) {
            // Both changes are in one edit on the same key, and either way the key ends up holding
            // the new value.
            editor.remove(key);
            editor.putString(key, value);
            headKeys.remove(key);
            // Moves the key to the front. Example: head b,a with key a becomes a,b.
            headKeys.add(0, key);
            editor.putString(
                    "head",
                    new JSONArray(headKeys).toString());
            editor.apply();
        } else {
            editor.putString(key, value);
            headKeys.add(0, key);
            editor.putString(
                    "head",
                    new JSONArray(headKeys).toString());
            editor.apply();
        }
        // Returns true whether the key was new or was moved.
        return true;
    }

    @Override
    public synchronized boolean contains(String key) {
        if (!headKeys.contains(key)) {
            return false;
        }
        // Deleting the value and rewriting head in the same edit keeps the stored list from naming
        // a removed key.
        headKeys.remove(key);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.putString(
                "head",
                new JSONArray(headKeys).toString());
        editor.apply();
        return true;
    }
}
