/*
 * Dialog subclass that only forwards the context and theme id to Dialog.
 */
package com.netease.ntunisdk.sharecompat;

import android.app.Dialog;
import android.content.Context;

/**
 * The dialog that Alerter fills with its own layout, in the theme it looks up by name.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
