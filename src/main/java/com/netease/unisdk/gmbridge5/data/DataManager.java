/*
 * Holds the parsed token response, the role id and the set of menu ids with unread messages.
 * getWholeUrl and getMenus derive their answers from the stored response on every call, so a new
 * setGenTokenResponse changes both at once. The token and red-id methods are synchronized on the
 * instance.
 */
package com.netease.unisdk.gmbridge5.data;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What the GM bridge knows of the player's GM service: the last token response of the game
 * ({"whole_path": page address with the token, "menus": [{"menu_id", "name"}]}), the role and the
 * menus that have unread messages.
 */
public class DataManager {
    private JSONObject mTokenResponse;
    private String mRoleId = "";
    private final Set<String> mRedIds = new LinkedHashSet<>();

    public DataManager(Context context) {
    }

    public void setRoleId(String roleId) {
        // null is stored as "", so the role_id parameter is always present, even if empty.
        mRoleId = roleId == null ? "" : roleId;
    }

    public synchronized void setGenTokenResponse(String response) {
        try {
            // An empty or unparsable response clears the stored one. After that, getWholeUrl
            // returns "" and getMenus returns an empty list.
            mTokenResponse = TextUtils.isEmpty(response) ? null : new JSONObject(response);
        } catch (Exception e) {
            mTokenResponse = null;
        }
    }

    /** The page for a menu (refer), or "" while there is no token to open it with. */
    public synchronized String getWholeUrl(String refer) {
        String wholePath = mTokenResponse == null ? "" : mTokenResponse.optString("whole_path");
        if (TextUtils.isEmpty(wholePath)) {
            return "";
        }
        // Both parameters are appended after any query already in the path and are encoded by Uri.
        // For example, whole_path "a/b?t=1", refer "m 1" and role "r1" give
        // "a/b?t=1&refer=m%201&role_id=r1". A null refer becomes an empty refer=.
        return Uri.parse(wholePath).buildUpon().appendQueryParameter("refer", refer == null ? "" : refer)
                .appendQueryParameter("role_id", mRoleId).build().toString();
    }

    /** The menus of the last token response. */
    public synchronized List<String[]> getMenus() {
        List<String[]> menus = new ArrayList<>();
        JSONArray array = mTokenResponse == null ? null : mTokenResponse.optJSONArray("menus");
        // A missing menus array gives an empty list. Entries that are not objects are skipped, and
        // missing keys read as "".
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject menu = array.optJSONObject(i);
            if (menu != null) {
                menus.add(new String[]{menu.optString("menu_id"), menu.optString("name")});
            }
        }
        return menus;
    }

    public synchronized void addRedIds(String menuId) {
        // Empty ids are ignored, and a repeated id is stored once, keeping its first position.
        if (!TextUtils.isEmpty(menuId)) {
            mRedIds.add(menuId);
        }
    }

    public synchronized Set<String> getRedIds() {
        // Returns a copy in insertion order, so callers can iterate while other threads add ids.
        return new LinkedHashSet<>(mRedIds);
    }
}
