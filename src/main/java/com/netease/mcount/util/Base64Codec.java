/*
 * Thin static wrappers over the platform Base64 class: callers pass flag values straight through,
 * encode returns a String and decode returns bytes.
 */
package com.netease.mcount.util;

import android.util.Base64;

/**
 * Base64 with android.util.Base64's flags (0 default, 2 no wrap).
 */
public abstract class Base64Codec {
    public static String encode(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }

    public static byte[] decode(String input, int flags) {
        return Base64.decode(input, flags);
    }
}
