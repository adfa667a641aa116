/*
 * Wraps a plain Dialog that shows only a spinner on a transparent window background. It is not
 * cancelable, so back presses and outside taps cannot close it; only destroy does.
 */
package com.netease.unisdk.gmbridge5.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/**
 * The spinner shown while the game fetches a GM token.
 */
public class LoadingDialog {
    private final Dialog mDialog;

    public LoadingDialog(Context context) {
        mDialog = new Dialog(context);
        mDialog.setContentView(new ProgressBar(context));
        mDialog.setCancelable(false);
        if (mDialog.getWindow() != null) {
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public void show() {
        mDialog.show();
    }

    public void destroy() {
        // Dismisses only a dialog that is showing, so destroy may be called more than once.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
