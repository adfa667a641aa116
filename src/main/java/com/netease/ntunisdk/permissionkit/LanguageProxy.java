/*
 * Maps a short language code onto a language and region pair and hands it to PermissionTextUtils,
 * and forwards text lookups by resource id or by key to the same utility. setLanguageAndRegion
 * stores the choice inside PermissionTextUtils, so a later getString call is expected to return
 * text in the language set here.
 */
package com.netease.ntunisdk.permissionkit;

import android.content.Context;

import com.netease.ntunisdk.modules.permission.utils.PermissionTextUtils;

public class LanguageProxy {

    /**
     * A null code returns before anything is changed, so the previous language setting stays in
     * place. The comparison ignores case, so "zh_cn" and "ZH_CN" both select zh/CN.
     */
    public static void setLanguageCode(String code) {
        if (code == null) {
            return;
        }

        // Both values stay null when no branch matches, for example "NL" or "". That null pair is
        // still passed on below rather than rejected.
        String language = null, areaCode = null;
        if ("ZH_CN".equalsIgnoreCase(code) || "ZH_HANS".equalsIgnoreCase(code)) {
            language = "zh";
            areaCode = "CN";
        } else if ("ZH_HANT".equalsIgnoreCase(code) || "ZH_HK".equalsIgnoreCase(code)) {
            language = "zh";
            areaCode = "HK";
        } else if ("ZH_TW".equalsIgnoreCase(code)) {
            language = "zh";
            areaCode = "TW";
        } else if ("EN".equalsIgnoreCase(code)) {
            language = "en";
            areaCode = "US";
        } else if ("JA".equalsIgnoreCase(code)) {
            language = "ja";
            areaCode = "JP";
        } else if ("KO".equalsIgnoreCase(code)) {
            language = "ko";
            areaCode = "KR";
        } else if ("PT".equalsIgnoreCase(code)) {
            language = "pt";
            areaCode = "PT";
        } else if ("RU".equalsIgnoreCase(code)) {
            language = "ru";
            areaCode = "RU";
        } else if ("DE".equalsIgnoreCase(code)) {
            language = "de";
            areaCode = "DE";
        } else if ("ES".equalsIgnoreCase(code)) {
            language = "es";
            areaCode = "ES";
        } else if ("TH".equalsIgnoreCase(code)) {
            language = "th";
            areaCode = "TH";
        } else if ("VI".equalsIgnoreCase(code)) {
            language = "vi";
            areaCode = "VN";
        } else if ("TR".equalsIgnoreCase(code)) {
            language = "tr";
            areaCode = "TR";
        } else if ("HI".equalsIgnoreCase(code)) {
            language = "hi";
            areaCode = "IN";
        } else if ("IN".equalsIgnoreCase(code)) {
            language = "in";
            areaCode = "ID";
        } else if ("FR".equalsIgnoreCase(code)) {
            language = "fr";
            areaCode = "FR";
        } else if ("AR".equalsIgnoreCase(code)) {
            language = "ar";
            areaCode = "AE";
        } else if ("MS".equalsIgnoreCase(code)) {
            language = "ms";
            areaCode = "MY";
        } else if ("IT".equalsIgnoreCase(code)) {
            language = "it";
            areaCode = "IT";
        }

        // Runs for every non-null code, including unrecognised ones, which pass null for both
        // language and region.
        PermissionTextUtils.setLanguageAndRegion(language, areaCode);
    }

    public static String getString(Context context, int textId) {
        return PermissionTextUtils.getString(context, textId);
    }

    public static String getString(Context context, String key) {
        return PermissionTextUtils.getString(context, key);
    }
}
