/*
 * Converts login lists between JSON, ExLoginInfo and AccountRecord forms. parseLoginList reads a
 * JSON array into ExLoginInfo objects. toExLoginInfos and toLoginInfos convert between
 * AccountRecord and ExLoginInfo lists, and exLoginInfos2JSONArray writes ExLoginInfo objects back
 * to JSON. Each method builds and returns a new list or array and leaves its input unchanged.
 */
package com.netease.mpay.oversea;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class LoginInfoUtil {

    public static List parseLoginList(JSONArray loginListJson) {
        List<ExLoginInfo> loginList = new ArrayList<ExLoginInfo>();
        // A null array yields an empty list, not null.
        if (loginListJson == null) {
            return loginList;
        }
        Logger2.log("loginList:" + loginListJson);

        for (int index = 0; index < loginListJson.length(); index++) {
            JSONObject loginItemJson = loginListJson.optJSONObject(index);

            // optJSONObject returns null for entries that are not JSON objects, so such entries
            // are skipped instead of failing the whole parse.
            if (loginItemJson == null) {
                continue;
            }

            ExLoginInfo info = ExLoginInfo.fromJsonObject(loginItemJson);

            loginList.add(info);
        }
        return loginList;
    }

    public static ArrayList toExLoginInfos(List<AccountRecord> loginList) {
        ArrayList<ExLoginInfo> exLoginInfos = new ArrayList<ExLoginInfo>();
        for (AccountRecord loginItem : loginList) {
            // Null, invalid and disabled records are left out, so the result can be shorter than
            // the input.
            if (loginItem == null || loginItem.isInvalid() || !loginItem.enable) {
                continue;
            }
            exLoginInfos.add(new ExLoginInfo(loginItem));
        }
        return exLoginInfos;
    }

    public static ArrayList toLoginInfos(List<ExLoginInfo> exLoginInfos) {
        ArrayList<AccountRecord> loginInfos = new ArrayList<AccountRecord>();
        for (ExLoginInfo exLoginInfo : exLoginInfos) {
            if (exLoginInfo == null) {
                continue;
            }
            // Only null entries are skipped here; every other ExLoginInfo becomes one
            // AccountRecord, in input order.
            AccountRecord localAccount = AccountRecord.fromRecord(exLoginInfo);
            loginInfos.add(localAccount);
        }
        return loginInfos;
    }

    public static JSONArray exLoginInfos2JSONArray(List<ExLoginInfo> exLoginInfos) {
        JSONArray jsonArray = new JSONArray();
        for (ExLoginInfo exLoginInfo : exLoginInfos) {
            jsonArray.put(exLoginInfo.toJson());
        }
        Logger2.log("ExLoginDataUtil: exLoginInfos2JSONArray:" + jsonArray);
        return jsonArray;
    }
}
