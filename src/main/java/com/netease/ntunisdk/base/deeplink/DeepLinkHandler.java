/*
 * Builds a VIEW intent for the JSON's url, pins it to a package when one is named, starts it from
 * the given context and reports whether an app took it.
 */
package com.netease.ntunisdk.base.deeplink;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONObject;

/**
 * The game's "toApp": opens another app at a deep link ("url"), in the named app
 * ("packageName") where one is given.
 */
public class DeepLinkHandler {
    private static final String TAG = "UniSDK DeepLinkHandler";

    /** True when the link was opened. */
    public static boolean handleToApp(Context ctx, JSONObject object) {
        String url = object.optString("url");
        // A null context or a missing or empty url returns false before any intent is built.
        if (ctx == null || TextUtils.isEmpty(url)) {
            UniSdkUtils.w(TAG, "toApp: no url");
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        String pkg = object.optString("packageName");
        if (!TextUtils.isEmpty(pkg)) {
            // With a package set, only that app may answer; if it is not installed the start fails
            // and false is returned, with no fallback to other apps.
            intent.setPackage(pkg);
        }
        // NEW_TASK lets a context that is not an activity, such as the application, start the
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            UniSdkUtils.w(TAG, "toApp: no app for " + url);
            return false;
        }
    }
}
