/*
 * Holds one account as remembered on the device and converts it between stored JSON, the login
 * models and the LoginInfo handed back to the SDK. Records come only from fromJsonString,
 * fromRecord or fromLoginInfo, because both constructors are private. updateFrom refreshes a
 * record after a new login with the same uid. toJsonString and fromJsonString form the storage
 * round trip, and isInvalid tells callers whether a parsed record is usable.
 */
package com.netease.mpay.oversea;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Locally stored account record, persisted as JSON under the keys in JsonKeys.
 */
public class AccountRecord {

    /**
     * A LoginPlatform code, which toLoginInfo turns back into a platform; -99 after parsing means
     * the key was missing.
     */
    public int loginType;
    /**
     * Milliseconds since the epoch, set to the current time by fromLoginInfo and updateFrom.
     */
    public long timestamp;
    public String sdkUid;
    public String sdkToken;
    public String bindIds;
    public String account;
    public String nickName;
    /**
     * Shared empty Marker with no behaviour of its own.
     */
    public final static Marker EMPTY_CALLBACK = new Marker() {
    };
    /**
     * Quick-login flag, taken from quickLoginEnable on each login and true when missing from
     * stored JSON.
     */
    public boolean enable;
    public int age;
    public int deviceStatus;
    public String hydraAccountId;
    public boolean inheritLogin = false;

    /**
     * Set to sdkUid by every factory here; it is not written to JSON but rebuilt from sdkUid on
     * load.
     */
    public String accountId;
    public String roleName;
    public String serverName;

    /**
     * Stays true for records made by the no-argument constructor or from unparsable JSON.
     */
    private boolean invalid = true;


    public boolean isInvalid() {
        return invalid;
    }

    /**
     * Leaves invalid true and every field at its Java default, and the factories fill what they
     * need.
     */
    private AccountRecord() {
        super();
    }

    private AccountRecord(JSONObject json) {
        timestamp = json.optLong(JsonKeys.timestampKey);
        // -99 marks a missing login type, and together with an empty uid it makes the record
        // invalid.
        loginType = json.optInt(JsonKeys.loginTypeKey, -99);
        sdkUid = json.optString(JsonKeys.sdkUidKey);
        sdkToken = json.optString(JsonKeys.sdkTokenKey);
        // "--" is the placeholder for unknown role or server names, matching setRoleInfo.
        roleName = json.optString(JsonKeys.roleNameKey, "--");
        serverName = json.optString(JsonKeys.serverNameKey, "--");
        nickName = json.optString(JsonKeys.nickNameKey);
        bindIds = json.optString(JsonKeys.bindIdsKey, "");
        account = json.optString(JsonKeys.accountKey, "");
        enable = json.optBoolean(JsonKeys.enableKey, true);
        // Missing fields fall back to defaults: age 2, enabled true, device status 0.
        age = json.optInt(JsonKeys.ageKey, 2);
        deviceStatus = json.optInt(JsonKeys.deviceStatusKey, 0);
        hydraAccountId = json.optString(JsonKeys.hydraAccountIdKey, "");
        inheritLogin = json.optBoolean(JsonKeys.inheritLoginKey, false);
        accountId = sdkUid;
        // For example, a stored object with an empty sdkUid, or with no loginType key, still
        // parses but comes back invalid.
        invalid = TextUtils.isEmpty(accountId) || loginType == -99;
    }

    /**
     * Never throws and never returns null, because any parse error gives an empty record whose
     * isInvalid is true.
     */
    public static AccountRecord fromJsonString(String jsonString) {
        AccountRecord localAccount;
        try {
            localAccount = new AccountRecord(new JSONObject(jsonString));
        } catch (Exception e) {
            localAccount = new AccountRecord();
        }
        return localAccount;
    }

    /**
     * Marks the record valid without checking the uid. Token, bindIds, hydra id and device status
     * stay null or 0, and age is 0 here rather than the 2 used when a stored record lacks it.
     */
    public static AccountRecord fromRecord(ExLoginInfo record) {
        AccountRecord accountFunc = new AccountRecord();
        accountFunc.accountId = record.uid;
        accountFunc.sdkUid = accountFunc.accountId;
        accountFunc.loginType = record.loginType;
        accountFunc.nickName = record.nickname;
        accountFunc.timestamp = record.timestamp;
        accountFunc.account = record.account;
        accountFunc.roleName = record.roleName;
        accountFunc.serverName = record.serverName;
        accountFunc.inheritLogin = false;
        accountFunc.enable = true;
        accountFunc.invalid = false;
        return accountFunc;
    }

    /**
     * Returns null when loginInfo or its uid is missing, so callers must check for null.
     */
    public static AccountRecord fromLoginInfo(LoginInfo loginInfo) {
        AccountRecord accountFunc = null;
        if (loginInfo != null) {
            if (!TextUtils.isEmpty(loginInfo.uid)) {
                accountFunc = new AccountRecord();
                // loginInfo.type is dereferenced, so it must be set whenever uid is set.
                accountFunc.loginType = loginInfo.type.getCode();
                accountFunc.sdkUid = loginInfo.uid;
                accountFunc.sdkToken = loginInfo.token;
                accountFunc.nickName = loginInfo.nickname;
                accountFunc.bindIds = loginInfo.bindIdList;
                accountFunc.account = loginInfo.account;
                accountFunc.accountId = accountFunc.sdkUid;
                accountFunc.enable = loginInfo.quickLoginEnable;
                accountFunc.age = loginInfo.ageStatus;
                accountFunc.hydraAccountId = loginInfo.hydra;
                accountFunc.timestamp = System.currentTimeMillis();
                accountFunc.invalid = false;
                accountFunc.inheritLogin = loginInfo.inheritLogin;
                accountFunc.deviceStatus = loginInfo.deviceStatus;
                // Role and server names are reset to "--" for a fresh login.
                accountFunc.setRoleInfo(null, null);
            }
        }
        return accountFunc;
    }

    /**
     * Does nothing for a null or uid-less LoginInfo, or for one that belongs to another account.
     * Role and server names are never changed here.
     */
    public void updateFrom(LoginInfo loginInfo) {
        if (loginInfo != null) {
            if (!TextUtils.isEmpty(loginInfo.uid)) {
                // Only updates when the uid matches, so another account's data is ignored.
                if (loginInfo.uid.equals(sdkUid)) {
                    loginType = loginInfo.type.getCode();
                    if (!TextUtils.isEmpty(loginInfo.token)) {
                        sdkToken = loginInfo.token;
                    }
                    // A device that is not allowed loses its stored token, even if a new token was
                    // just supplied.
                    if (!loginInfo.isDeviceAllowed()) {
                        sdkToken = null;
                    }
                    bindIds = loginInfo.bindIdList;
                    // An empty account or nickname keeps the stored value. bindIds is always
                    // overwritten.
                    if (!TextUtils.isEmpty(loginInfo.account)) {
                        this.account = loginInfo.account;
                    }
                    if (!TextUtils.isEmpty(loginInfo.nickname)) {
                        this.nickName = loginInfo.nickname;
                    }
                    // Unlike account and nickname, these fields are overwritten even with empty or
                    // default values, and the timestamp becomes the current time.
                    enable = loginInfo.quickLoginEnable;
                    hydraAccountId = loginInfo.hydra;
                    deviceStatus = loginInfo.deviceStatus;
                    inheritLogin = loginInfo.inheritLogin;
                    timestamp = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Age, enable and the role and server names are not passed to the builder.
     */
    public LoginInfo toLoginInfo() {
        LoginInfo loginInfo = new LoginInfo.LoginInfoBuilder(this.sdkUid, this.sdkToken, null, account, LoginPlatform.fromCode(loginType), bindIds, null, true)
                .setHydra(hydraAccountId).setDeviceStatus(deviceStatus).setNickname(nickName).build();
        loginInfo.setInheritLogin(inheritLogin);
        return loginInfo;
    }

    public String toJsonString() {
        JSONObject jsonFunc = toJson();
        // A failed serialization is stored as an empty string.
        return jsonFunc == null ? "" : jsonFunc.toString();
    }

    public JSONObject toJson() {
        // JSONObject.put with a null value removes the key, so a null token or nickname is simply
        // absent. On reload, optString then gives an empty string, not null.
        JSONObject jsonFunc = new JSONObject();
        try {
            jsonFunc.put(JsonKeys.loginTypeKey, loginType);
            jsonFunc.put(JsonKeys.timestampKey, timestamp);
            jsonFunc.put(JsonKeys.sdkUidKey, sdkUid);
            jsonFunc.put(JsonKeys.sdkTokenKey, sdkToken);

            jsonFunc.put(JsonKeys.accountKey, account);

            jsonFunc.put(JsonKeys.roleNameKey, roleName);
            jsonFunc.put(JsonKeys.serverNameKey, serverName);

            jsonFunc.put(JsonKeys.enableKey, enable);
            jsonFunc.put(JsonKeys.nickNameKey, nickName);
            jsonFunc.put(JsonKeys.bindIdsKey, bindIds);
            jsonFunc.put(JsonKeys.ageKey, age);
            jsonFunc.put(JsonKeys.deviceStatusKey, deviceStatus);
            jsonFunc.put(JsonKeys.hydraAccountIdKey, hydraAccountId);
            jsonFunc.put(JsonKeys.inheritLoginKey, inheritLogin);
        } catch (Exception e) {
            e.printStackTrace();
            jsonFunc = null;
        }
        return jsonFunc;
    }

    /**
     * The server name comes first in the parameters and the role second; a null or empty value
     * becomes the placeholder "--".
     */
    public void setRoleInfo(String serverName, String roleName) {
        this.roleName = TextUtils.isEmpty(roleName) ? "--" : roleName;
        this.serverName = TextUtils.isEmpty(serverName) ? "--" : serverName;
    }


    /**
     * Renaming a key here makes older stored records read that field as its default, because the
     * JSON constructor uses opt getters with fallbacks.
     */
    private abstract static class JsonKeys {
        public static String loginTypeKey = "loginType";
        public static String timestampKey = "timestamp";
        public static String sdkUidKey = "sdkUid";
        public static String sdkTokenKey = "sdkToken";

        public static String roleNameKey = "roleName";
        public static String serverNameKey = "serverName";

        public static String nickNameKey = "nickName";
        public static String bindIdsKey = "bindIds";
        public static String accountKey = "account";
        public static String enableKey = "enable";

        public static String ageKey = "age";
        public static String deviceStatusKey = "device_status";
        public static String hydraAccountIdKey = "hydra_account_id";
        public static String inheritLoginKey = "is_inherit_login";
    }

}
