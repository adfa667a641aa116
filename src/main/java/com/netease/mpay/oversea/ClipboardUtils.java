/*
 * Puts a plain-text clip with no label on the system clipboard, through a public wrapper around
 * one private helper.
 */
package com.netease.mpay.oversea;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public abstract class ClipboardUtils {

    /**
     * Gets the ClipboardManager service from the given context and replaces the primary clip; the
     * method returns true on every path that does not throw.
     */
    private static boolean copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(null, text);
        clipboard.setPrimaryClip(clip);
        return true;
    }

    public static boolean copyText(Context context, String str) {
        return copyToClipboard(context, str);
    }

}
