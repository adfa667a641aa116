/*
 * Splits UniSDK language codes into the parts a locale is built from.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.text.TextUtils;

public class StrUtil {
    /**
     * A UniSDK language code as locale parts: "zh-TW" or "pt_BR" gives {language, country}, "en"
     * gives {language}; null for an empty code.
     */
    public static String[] uniSDKLanguageCodeToLocalCode(String code) {
        if (TextUtils.isEmpty(code)) {
            return null;
        }
        // The limit of 2 keeps later separators in the second part: "zh-Hant-TW" gives {"zh",
        // "Hant-TW"}.
        return code.split("[-_]", 2);
    }
}
