/*
 * Carries a minor status, an ISO code and an account type, and builds at construction a JSON
 * string of the first two that toString returns; accountType is not in the JSON.
 */
package com.netease.mpay.oversea;

import org.json.JSONObject;

public class MinorStatusInfo extends BaseSerializable {

    public int minorStatus;
    public String isoCode;
    public String accountType;

    public String json;

    public MinorStatusInfo(String accountType, int minorStatus, String isoCode) {
        this.accountType = accountType;
        this.minorStatus = minorStatus;
        this.isoCode = isoCode;

        JSONObject obj = new JSONObject();
        try {

            obj.put("minor_status", minorStatus);
            obj.put("iso_code", isoCode);

            this.json = obj.toString();
        } catch (Exception ex) {
            // If a put throws, json still holds whatever was added before it, for example only
            // minor_status.
            this.json = obj.toString();
        }
    }

    @Override
    public String toString() {
        return json;
    }
}
