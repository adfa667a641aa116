/*
 * Resolves the permission dialogs' string resources either in the device's current language or in
 * a locale the game picked. setLanguageAndRegion stores that locale in one shared static field,
 * and both getString forms read it on every call, so a change applies from the next lookup on. The
 * name-based form finds the id first and then goes through the id-based one.
 */
package com.netease.ntunisdk.modules.permission.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Texts of the permission dialogs in the language the game set; the device language until one is
 * set, or again after setLanguageAndRegion(null, null).
 */
public final class PermissionTextUtils {

    /**
     * Volatile so that a locale set on one thread is seen by lookups on another. Null means the
     * device language.
     */
    private static volatile Locale sLocale;

    private PermissionTextUtils() {}

    public static void setLanguageAndRegion(String language, String region) {
        // A null region becomes "", so ("en", null) gives a locale with no country. A null
        // language clears the choice whatever region is passed.
        sLocale = language == null ? null : new Locale(language, region == null ? "" : region);
    }

    public static String getString(Context context, int textId) {
        Locale locale = sLocale;
        if (locale == null) {
            return context.getString(textId);
        }
        // Works on a copy of the configuration, so the context's own resources keep their locale
        // and only this lookup uses the chosen one.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config).getString(textId);
    }

    /**
     * The string resource named key; "" when the app has none.
     */
    public static String getString(Context context, String key) {
        int textId = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return textId == 0 ? "" : getString(context, textId);
    }
}
