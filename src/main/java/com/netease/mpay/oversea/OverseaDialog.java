/*
 * Builds an ExtraConfig from a context and tag, passing true.
 */
package com.netease.mpay.oversea;

import android.content.Context;

public class OverseaDialog extends ExtraConfig {

    public OverseaDialog(Context context, String trackTag) {
        super(context, trackTag, true);
    }
}
