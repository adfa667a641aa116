/*
 * Turns a JSON array of account objects into LoginInfo2 entries when constructed, then converts
 * them on request into LoginInfo objects through the LoginInfo builder. Missing JSON keys fall
 * back to the opt* defaults (empty string, 0, false) rather than failing, and toLoginInfos leaves
 * out any account that has no bound account types.
 */
package com.netease.mpay.oversea;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountInfoList extends BaseSerializable {
    /**
     * Holds LoginInfo2 entries in array order; filled only by parseAccounts during construction.
     */
    private final List accounts;

    public AccountInfoList(JSONArray json) {
        accounts = new ArrayList();
        parseAccounts(json);
    }

    private void parseAccounts(JSONArray json) {
        if (json == null) return;

        // A failure part way through, such as an element that is not an object, is logged and ends
        // parsing; entries already added stay and later elements are dropped.
        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject jo = json.getJSONObject(i);
                if (jo != null) {
                    ArrayList loginTypes = parseBoundTypes(jo.optJSONArray("bound_account_types"));
                    accounts.add(new LoginInfo2(jo.optString("id"),
                            jo.optString("account"), jo.optString("login_token"),
                            jo.optString("token"), jo.optString("security_email"),"",
                            jo.optString("bound_account_ids"), 0,
                            loginTypes, jo.optBoolean("quick_login_enable"),
                            jo.optInt("minor_status"),
                            jo.optString("iso_code"),
                            jo.optInt("age_status"),
                            jo.optInt("need_bind_email"),
                            jo.optInt("device_status"),
                            jo.optString("login_action"))
                    );
                }
            }
        }
        catch (Exception e) {
            Logger2.log(e);
        }
    }

    private static ArrayList parseBoundTypes(JSONArray json) {
        ArrayList ret = new ArrayList();

        if (json == null) return ret;

        for (int i = 0; i < json.length(); i++) {
            // optInt gives 0 for a missing or non-numeric entry, and that 0 is still passed to
            // fromCode.
            ret.add(LoginPlatform.fromCode(json.optInt(i)));
        }

        return ret;
    }

    public List toLoginInfos() {
        List infos = new ArrayList();
        for (Iterator iterator = accounts.iterator(); iterator.hasNext(); ) {
            LoginInfo2 item = (LoginInfo2) iterator.next();
            // The first bound type becomes the login type below, so an account with none is left
            // out of the result.
            if (item.loginTypes.isEmpty()) {
                continue;
            }
            // For bound types [A, B] the LoginInfo gets type A, keeps the whole list, and takes
            // A's type name as its nickname.
            LoginPlatform type = (LoginPlatform) item.loginTypes.get(0);
            String typeString = type.getTypeName();
            LoginInfo info = new LoginInfo.LoginInfoBuilder(item.id, item.url, item.icon, item.name, type, item.region, item.loginTypes, item.quickLoginEnabled)
                    .setSecurityEmail(item.email).setAgeStatus(item.level).setMinorStatus(item.minorStatus).setIsoCode(item.style).setDeviceStatus(item.rank)
                    .setNickname(typeString).build();
            infos.add(info);
        }
        return infos;
    }
}
