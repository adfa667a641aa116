/*
 * A full-window loading dialog that also serves as a ProgressController. create sets cancelability
 * and a Back listener tied to the activity's canDismiss, onCreate prepares the window, and show
 * inflates the loading layout from the wrapped Activity's inflater on every show. showSafely and
 * dismissSafely act only when the showing state would change, and log any exception instead of
 * throwing it.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;

public class LoadingDialog extends Dialog implements ProgressController {
    BaseLoginActivity cancelCallback;

    public LoadingDialog(Context context) {
        super(context);
    }

    public void setCancelCallback(BaseLoginActivity cancelCallback) {
        this.cancelCallback = cancelCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            // A transparent background, so only the inflated layout is visible.
            window.setBackgroundDrawable(new ColorDrawable(0));
            // 1 is the no-title window feature, which must be requested before content is set.
            window.requestFeature(1);
            UiUtils.enableStableImmersive(window);
            window.getAttributes().gravity = 17;
            // No window animation, so the dialog appears and disappears at once.
            window.setWindowAnimations(0);
        }
    }

    public static LoadingDialog create(Context context, boolean cancelable, final BaseLoginActivity baseActivity) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setCancelable(cancelable);
        dialog.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean canDismiss = false;
                // Key code 4 is Back; only the first press, not auto-repeat, is handled, and it
                // dismisses only when the activity allows it.
                if (keyCode == 4 && event.getRepeatCount() == 0) {
                    // With no activity given, this listener never dismisses the dialog; whether
                    // Back closes it is then left to setCancelable.
                    if (baseActivity != null && baseActivity.canDismiss()) {
                        canDismiss = true;
                    }
                    if (canDismiss) {
                        dialog.dismiss();
                    }
                }
                // Always returns false, so the dialog's own Back handling still runs after this
                // listener.
                return false;
            }
        });
        return dialog;
    }

    @Override
    public void show() {
        // The window is made not focusable while showing so immersive flags apply without the
        // system bars reappearing, then focus is restored.
        UiUtils.setNotFocusable(getWindow());
        super.show();
        UiUtils.enableStableImmersive(getWindow());
        UiUtils.clearNotFocusable(getWindow());
        // Assumes the context wraps an Activity; any other context throws ClassCastException here.
        LayoutInflater inflater = ((Activity) ((ContextWrapper) getContext()).getBaseContext()).getLayoutInflater();
        // Content is set on every show, replacing the previous view, at match-parent size in both
        // directions.
        setContentView(inflater.inflate(R.layout.netease_mpay_oversea__loading_layout, null, false), new ViewGroup.LayoutParams(-1, -1));
    }

    @Override
    public void showSafely() {
        // Errors from showing or dismissing against a finished activity are logged instead of
        // crashing.
        if (!isShowing()) {
            try {
                show();
            } catch (IllegalArgumentException e2) {
                Logger2.log(e2);
            } catch (Exception e3) {
                Logger2.log(e3);
            }
        }
    }

    @Override
    public void dismissSafely() {
        // Dismissal is tried only while the dialog is showing, so a repeated call does nothing.
        if (isShowing()) {
            try {
                dismiss();
            } catch (IllegalArgumentException e) {
                Logger2.log(e);
            } catch (Exception e2) {
                Logger2.log(e2);
            }
        }
    }
}
