/*
 * Holds one account of the device's list as immutable fields and converts it to and from the
 * server's JSON form. The AccountRecord constructor copies a stored record, fromJsonObject reads a
 * server entry and toJson writes one, with the same seven keys both ways. equals compares all
 * seven fields, so an entry read back matches the uploaded one only if every field, timestamp
 * included, is unchanged.
 */
package com.netease.mpay.oversea;

import org.json.JSONObject;

import java.util.Objects;

/**
 * One account in the device's account list that the account server keeps for a restore
 * (DeviceAccountUploadRequest sends it, DeviceListRequest reads it back).
 */
public class ExLoginInfo {
    public final String uid;
    public final int loginType;
    public final String nickname;
    public final long timestamp;
    public final String account;
    public final String roleName;
    public final String serverName;

    private ExLoginInfo(String uid, int loginType, String nickname, long timestamp, String account, String roleName, String serverName) {
        this.uid = uid;
        this.loginType = loginType;
        this.nickname = nickname;
        this.timestamp = timestamp;
        this.account = account;
        this.roleName = roleName;
        this.serverName = serverName;
    }

    public ExLoginInfo(AccountRecord record) {
        this(record.accountId, record.loginType, record.nickName, record.timestamp, record.account, record.roleName, record.serverName);
    }

    /**
     * Every field is read with an opt call, so a missing key gives an empty string, 0 or 0L
     * instead of an exception; an entry without "uid" still builds, with uid empty.
     */
    public static ExLoginInfo fromJsonObject(JSONObject json) {
        return new ExLoginInfo(json.optString("uid"), json.optInt("login_type"), json.optString("nickname"),
                json.optLong("timestamp"), json.optString("account"), json.optString("role_name"), json.optString("server_name"));
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Any exception from put is logged and the object filled so far is still returned, so
            // callers always get a non-null JSONObject.
            json.put("uid", uid).put("login_type", loginType).put("nickname", nickname).put("timestamp", timestamp)
                    .put("account", account).put("role_name", roleName).put("server_name", serverName);
        } catch (Exception e) {
            Logger2.log(e);
        }
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ExLoginInfo)) {
            return false;
        }
        ExLoginInfo other = (ExLoginInfo) o;
        return loginType == other.loginType && timestamp == other.timestamp && Objects.equals(uid, other.uid)
                && Objects.equals(nickname, other.nickname) && Objects.equals(account, other.account)
                && Objects.equals(roleName, other.roleName) && Objects.equals(serverName, other.serverName);
    }

    @Override
    public int hashCode() {
        // Hashes only uid, login type and timestamp, which objects equal under equals always
        // share, so the hash contract holds; entries that differ only in names, account or server
        // share a hash.
        return Objects.hash(uid, loginType, timestamp);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
