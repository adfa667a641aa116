/*
 * Holds parsed user info: bound accounts by platform with their nickname, email check and passport
 * type, plus a flat list of account ids, a binding JSON string, the security email and the link
 * account status. addBoundAccount fills the map and channel list together, and the lookup methods
 * read the map by platform.
 */
package com.netease.mpay.oversea;

import java.util.ArrayList;
import java.util.HashMap;

public class UserInfoResult extends BaseSerializable {

    public static class BoundAccountInfo {

        public String nickname;
        public boolean emailVerified;
        public int passportType;

        public BoundAccountInfo(String nickname, boolean emailVerified, int passportType) {
            this.nickname = nickname;
            this.emailVerified = emailVerified;
            // passportType is stored as passed.
            this.passportType = passportType;
        }
    }

    public static class LinkAccountStatus {
        public int status;
        public String msg;

        public LinkAccountStatus(int status, String msg) {
            this.status = status;
            this.msg = msg;
        }
    }

    /**
     * The list keeps call order and repeats, while the map keeps only the last info per platform.
     */
    public HashMap<LoginPlatform, BoundAccountInfo> boundAccounts = new HashMap<LoginPlatform, BoundAccountInfo>();
    public ArrayList<LoginPlatform> boundChannels = new ArrayList<LoginPlatform>();
    public ArrayList<String> accountIds = new ArrayList<String>();
    /**
     * Overwritten on each addBoundAccount call, so it holds the id string of the last call.
     */
    public String bindingJson = "";
    public String securityEmail = "";
    public LinkAccountStatus linkAccountStatus = null;

    public void addBoundAccount(LoginPlatform channel, String id, BoundAccountInfo accountInfo) {
        boundAccounts.put(channel, accountInfo);
        boundChannels.add(channel);
        bindingJson = id;
    }

    public boolean isBound(LoginPlatform channel) {
        // A platform counts as bound only when the map has non-null info for it.
        return boundAccounts != null && boundAccounts.get(channel) != null;
    }

    public String getNickname(LoginPlatform channel) {
        BoundAccountInfo boundAccountInfo = boundAccounts != null ? boundAccounts.get(channel) : null;
        // Returns null both for an unbound platform and for a bound one without a nickname.
        return boundAccountInfo != null ? boundAccountInfo.nickname : null;
    }

    public boolean isNtPassportVerified() {
        BoundAccountInfo ntPassportInfo =  boundAccounts != null ? boundAccounts.get(LoginPlatform.NT_PASSPORT) : null;
        // This check is true only for an account whose passportType is 2.
        return ntPassportInfo != null && ntPassportInfo.passportType == 2;
    }
}
