/*
 * Normalises the game's language codes into hyphenated tags, turns tags into Locale objects, and
 * tells whether a context's texts are Arabic.
 */
package com.netease.ntunisdk.sharecompat;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

/** The game's language code (LANGUAGE_CODE: "EN", "ZH_CN", "en-us"...) as the locale of share compat's texts. */
public final class LanguageUtil {
    private LanguageUtil() {
    }

    /** A language tag ("zh-CN", "en-US", "en"); "" for no code. */
    public static String languageMap(String code) {
        if (TextUtils.isEmpty(code)) {
            return "";
        }
        // Underscores become hyphens and only the first hyphen splits. For example, "zh_cn" gives
        // "zh" and "cn", while "zh-Hant-TW" gives "zh" and "Hant-TW".
        String[] parts = code.trim().replace('_', '-').split("-", 2);
        String tag = parts[0].toLowerCase(Locale.ROOT);
        if (parts.length > 1) {
            // Only a two-letter rest is upper-cased as a region: "en-us" becomes "en-US", and
            // "zh-Hant-TW" keeps its rest as written.
            tag += "-" + (parts[1].length() == 2 ? parts[1].toUpperCase(Locale.ROOT) : parts[1]);
        }
        return tag;
    }

    public static Locale createLocal(String languageTag) {
        return Locale.forLanguageTag(languageTag);
    }

    /** The context's texts are Arabic, so dialogs read right to left. */
    public static boolean isAr(Context context) {
        // Looks only at the first locale in the configuration's list.
        return "ar".equals(context.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
