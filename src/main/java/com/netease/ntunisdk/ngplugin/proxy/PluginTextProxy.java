/*
 * Looks up an SDK string by resource id, first in the shared TextCache under the resource's entry
 * name, then in the context's resources. Both getString forms go through getStringOnlyDynamic, so
 * a cached entry overrides the packaged text whatever the locale.
 */
package com.netease.ntunisdk.ngplugin.proxy;

import android.content.Context;

import com.netease.ntunisdk.ngplugin.dynamic.TextCache;

/** An SDK string: its dynamic text where one was given for the resource's name, else the packaged one. */
public class PluginTextProxy {

    public static String getString(Context context, int resId) {
        String text = getStringOnlyDynamic(context, resId);
        return text != null ? text : context.getResources().getString(resId);
    }

    public static String getString(Context context, int resId, Object... args) {
        String text = getStringOnlyDynamic(context, resId);
        // A dynamic text is formatted with String.format in the default locale, so its
        // placeholders must fit args just as the packaged string's do.
        return text != null ? String.format(text, args) : context.getResources().getString(resId, args);
    }

    /** Null when no dynamic text replaces this string. */
    public static String getStringOnlyDynamic(Context context, int resId) {
        // getResourceEntryName throws NotFoundException for an unknown id before the cache is
        // consulted.
        return TextCache.getInstance().textHashMap.get(context.getResources().getResourceEntryName(resId));
    }
}
