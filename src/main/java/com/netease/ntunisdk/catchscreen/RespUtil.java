/*
 * Maps the numeric respCode and errorCode of SdkCatchScreenshot results to readable texts. Any
 * code not listed comes back as "unknown" with its number, e.g. parseCode(7) gives "unknown
 * respCode 7".
 */
package com.netease.ntunisdk.catchscreen;

/** The texts of SdkCatchScreenshot's respCode and errorCode values. */
public final class RespUtil {
    private RespUtil() {
    }

    public static String parseCode(int respCode) {
        switch (respCode) {
            case 0: return "success";
            case 1: return "methodId not exist";
            default: return "unknown respCode " + respCode;
        }
    }

    public static String parseErrorCode(int errorCode) {
        switch (errorCode) {
            case 1: return "failed to read the screenshot";
            case 2: return "no permission kit to ask for the permission";
            case 3: return "registerSystemScreenshot first";
            default: return "unknown errorCode " + errorCode;
        }
    }
}
