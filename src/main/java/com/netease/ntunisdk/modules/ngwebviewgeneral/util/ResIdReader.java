/*
 * Resolves resource names to ids at run time through Resources.getIdentifier, looking in the app's
 * own package, so no compile-time R reference is needed.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.content.Context;

/**
 * Looks resources of the app up by name; 0 when there is none.
 */
public class ResIdReader {
    public static int getId(Context context, String name) {
        return get(context, name, "id");
    }

    public static int getLayoutId(Context context, String name) {
        return get(context, name, "layout");
    }

    public static int getDrawableId(Context context, String name) {
        return get(context, name, "drawable");
    }

    private static int get(Context context, String name, String type) {
        // getIdentifier returns 0 for an unknown name, which callers must check before using the
        // id.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
