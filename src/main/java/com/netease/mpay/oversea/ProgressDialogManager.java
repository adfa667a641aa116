/*
 * Process-wide singleton that holds at most one LoadingDialog. showDialog creates the dialog on
 * first use, updates its cancel callback on every call, and shows it. dismiss hides it and drops
 * the reference, so the next show builds a new dialog for the activity then given.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

public class ProgressDialogManager {

    static private ProgressDialogManager instance;
    private LoadingDialog dialog;

    private ProgressDialogManager() {
    }

    static public ProgressDialogManager getInstance() {
        // Only creation is locked; later reads of instance skip the lock.
        synchronized (ProgressDialogManager.class) {
            if (instance == null) {
                instance = new ProgressDialogManager();
            }
        }
        return instance;
    }

    /**
     * With a null or finishing activity nothing is shown, and the current field is returned, which
     * may be null.
     */
    public ProgressController getDialog(Activity activity) {
        showDialog(activity, null);

        return dialog;
    }

    /**
     * An existing dialog keeps the activity it was created with, even when a different activity is
     * passed.
     */
    public ProgressController showDialog(Activity activity, BaseLoginActivity callback) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        if (this.dialog == null) {
            this.dialog = LoadingDialog.create(activity, false, callback);
        }
        this.dialog.setCancelCallback(callback);

        this.dialog.showSafely();

        return this.dialog;
    }

    public void dismiss() {
        if(this.dialog != null) {
            this.dialog.dismissSafely();
            this.dialog = null;
        }
    }
}
