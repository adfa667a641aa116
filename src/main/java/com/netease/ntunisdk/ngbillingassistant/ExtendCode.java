/*
 * Fixed result codes, each pairing a number with a message, plus a helper that writes one of them
 * into a JSON reply.
 */
package com.netease.ntunisdk.ngbillingassistant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result codes of the billing assistant's extend calls, written into the reply as respCode and
 * respMsg.
 */
public enum ExtendCode {
    SUCCESS(0, "success"),
    NO_EXIST_METHOD(1, "methodId not exist"),
    PARAM_ERROR(2, "param error"),
    UNKNOWN_ERROR(10000, "unknown error");

    private final int code;
    private final String describe;

    /**
     * The numbers 0, 1, 2 and 10000 are what callers find in respCode.
     */
    ExtendCode(int code, String describe) {
        this.code = code;
        this.describe = describe;
    }

    public int getCode() {
        return code;
    }

    public String getDescribe() {
        return describe;
    }

    /** Sets respCode and respMsg on the reply; a null reply is left alone. */
    public static void formatResult(JSONObject jsonObject, ExtendCode extendCode) {
        if (jsonObject == null) {
            return;
        }
        // respCode is put before respMsg, so a failure on the second put leaves respCode set
        // without respMsg. The exception is only printed.
        try {
            jsonObject.put("respCode", extendCode.getCode());
            jsonObject.put("respMsg", extendCode.getDescribe());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
