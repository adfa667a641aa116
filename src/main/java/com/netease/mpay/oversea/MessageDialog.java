/*
 * Adds nothing to AlertDialog except a public constructor that takes only a Context.
 */
package com.netease.mpay.oversea;

import android.app.AlertDialog;
import android.content.Context;

/** The plain dialog MessageToast fills with its message view. */
public class MessageDialog extends AlertDialog {
    public MessageDialog(Context context) {
        super(context);
    }
}
