/*
 * Holds three strings that start empty and turns them into a JSON object with the keys accountId,
 * nickname and icon.
 */
package com.netease.ntunisdk.base;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A player account as a channel reports it (friend lists, my account).
 */
public class AccountInfo {
    private String accountId = "";
    private String nickname = "";
    private String icon = "";

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * A null info gives an empty object, not null; a field set to null is left out, since
     * JSONObject.put with a null value removes the key.
     */
    public static JSONObject obj2Json(AccountInfo info) {
        JSONObject json = new JSONObject();
        if (info == null) {
            return json;
        }
        try {
            json.put("accountId", info.accountId);
            json.put("nickname", info.nickname);
            json.put("icon", info.icon);
        } catch (JSONException e) {
            UniSdkUtils.w("UniSDK AccountInfo", "obj2Json: " + e.getMessage());
        }
        return json;
    }
}
