/*
 * Builds the colour lookup that NtSdkTagParser applies to tagged text pieces.
 */
package com.netease.mpay.oversea.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.netease.mpay.oversea.R;

/** Rich-text colours of the account pages: a piece's own colour, else the link highlight. */
public abstract class ColorReplacements {

    public static NtSdkTagParser.OnColorReplacement create(final Context context) {
        return new NtSdkTagParser.OnColorReplacement() {
            @Override
            public int getColor(String color) {
                if (TextUtils.isEmpty(color)) {
                    return context.getResources().getColor(R.color.netease_mpay_oversea__login_privacy_highlight);
                }
                // A missing hash is added, so "ff0000" and "#ff0000" both give red;
                // Color.parseColor throws IllegalArgumentException on text it cannot parse, and
                // nothing here catches it.
                return Color.parseColor(color.startsWith("#") ? color : "#" + color);
            }
        };
    }
}
