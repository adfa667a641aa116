/*
 * Describes one locally stored account: user id, account name, account type, minor status and age
 * status. It converts to and from bytes through a string map encoded by MapCodec, with each field
 * stored under a numeric string key. fromBytes fills any missing field with the defaults set by
 * the private constructor.
 */
package com.netease.mpay.oversea;

import android.text.TextUtils;

import java.util.HashMap;

public final class LocalAccount {

    public String userId;
    public String account;
    public int accountType;
    public int minorStatus;
    public int ageStatus;

    public LocalAccount(String userId, String account, int accountType, int minorStatus, int ageStatus) {
        this.userId = userId;
        this.account = account;
        this.accountType = accountType;
        this.minorStatus = minorStatus;
        this.ageStatus = ageStatus;
    }

    /**
     * Keys are "0" user id, "1" account, "2" type, "3" minor status and "4" age status. The ints
     * are stored as decimal strings, so fromBytes must parse them back.
     */
    public byte[] toBytes() {
        HashMap map = new HashMap();
        map.put("1", account);
        map.put("2", Integer.toString(accountType));
        map.put("0", userId);
        map.put("3", Integer.toString(minorStatus));
        map.put("4", Integer.toString(ageStatus));
        return MapCodec.encode(map);
    }

    @Override
    public String toString() {
        // The user id is left out of this text.
        StringBuilder sb = new StringBuilder();
        sb.append("LocalAccount:{");
        sb.append("account:").append(account).append(",");
        sb.append("type:").append(accountType).append(",");
        sb.append("minorStatus:").append(minorStatus).append(",");
        sb.append("ageStatus:").append(ageStatus);
        sb.append("}\n");
        return sb.toString();
    }

    /**
     * Used only by fromBytes. The defaults 102, 2 and 0 stand whenever a key is absent or, for the
     * two statuses, cannot be parsed.
     */
    private LocalAccount() {
        minorStatus = 102;
        ageStatus = 2;
        accountType = 0;
    }

    /**
     * Returns null when the decoded value is not a string-to-string map or when the map is null or
     * empty. Only ClassCastException is turned into null.
     */
    public static LocalAccount fromBytes(byte[] payload) {
        HashMap map = null;
        try {
            map = MapCodec.castMap((HashMap) MapCodec.decode(payload), String.class, String.class);
        } catch (ClassCastException e) {
            return null;
        }

        // Entries are removed from the decoded map as they are read; keys other than "0"–"4" are
        // ignored.
        if (map != null && !map.isEmpty()) {
            LocalAccount localAccount = new LocalAccount();
            String accountTypeStr = (String) map.remove("2");
            if (!TextUtils.isEmpty(accountTypeStr)) {
                // Unlike the two statuses, a non-numeric type is not caught: NumberFormatException
                // escapes fromBytes.
                localAccount.accountType = Integer.parseInt(accountTypeStr);
            } else {
                localAccount.accountType = 0;
            }

            String ageStatus = (String) map.remove("4");
            String minorStatus = (String) map.remove("3");
            // For example, a missing "3" or a value "abc" leaves 102, while "7" gives 7.
            int minorStatusInt = 102;
            if (!TextUtils.isEmpty(minorStatus)) {
                try {
                    minorStatusInt = Integer.parseInt(minorStatus);
                } catch (Exception ignored) {
                }
            }
            int ageStatusInt = 2;
            if (!TextUtils.isEmpty(ageStatus)) {
                try {
                    ageStatusInt = Integer.parseInt(ageStatus);
                } catch (Exception ignored) {
                }
            }
            // A missing "1" or "0" leaves account or userId null.
            localAccount.account = (String) map.remove("1");
            localAccount.userId = (String) map.remove("0");

            localAccount.minorStatus = minorStatusInt;
            localAccount.ageStatus = ageStatusInt;

            return localAccount;
        } else {
            return null;
        }
    }
}
