/*
 * Looks up resource ids by name through Resources.getIdentifier against the app's own package; a
 * null context gives 0 instead of throwing.
 */
package com.netease.ntunisdk.base.utils;

import android.content.Context;

/**
 * Resources looked up by name, for code that has no R of the app.
 */
public class ResUtils {
    /** The id of the app's resource of that name and type ("string", "layout"...), 0 if none. */
    public static int getResId(Context ctx, String name, String type) {
        if (ctx == null) {
            return 0;
        }
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }
}
