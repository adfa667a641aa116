/*
 * Serializes getUserTicket replies to JSON strings; success and failure both delegate to build,
 * which fills the fixed method and response fields.
 */
package com.netease.ntunisdk.modules.ntglobal;

import org.json.JSONObject;

public final class GetUserTicketResult {

    private GetUserTicketResult() {
    }

    public static String success(String ticket) {
        return build("0", "success", ticket);
    }

    public static String failure(int code, String msg) {
        return build(String.valueOf(code), msg == null ? "" : msg, null);
    }

    private static String build(String errCode, String errMsg, String result) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("methodId", "getUserTicket");
            // respCode and respMsg stay 0 and success even on failure; only errCode and errMsg
            // report the outcome.
            obj.put("respCode", 0);
            obj.put("respMsg", "success");
            obj.put("errCode", errCode);
            obj.put("errMsg", errMsg);
            // failure passes null here, so its JSON has no result key.
            if (result != null) {
                obj.put("result", result);
            }
            return obj.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
