/*
 * Builds the modal message dialog used by the account screens, with every static factory in
 * DialogBuilder ending in the single private constructor. That constructor wraps each button's
 * listener so that clicked() logs the click, when tracking is set, before forwarding to the
 * caller's listener. show() reads alertType, which is DIALOG unless the ErrorInfo factory
 * overrides it, and either displays the dialog or skips it and runs the confirm listener directly.
 * Tracking names are read at click time, so setTrackEvents may be chained after any factory.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.netease.mpay.oversea.AlertType;
import com.netease.mpay.oversea.ErrorInfo;
import com.netease.mpay.oversea.MessageToast;
import com.netease.mpay.oversea.OverseaTracker;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;

/**
 * The account screens' message dialog: a text with one or two buttons. Back and an outside touch
 * do not close it, so the button's listener is the only way out.
 */
public class ConfirmDialog {

    /**
     * Used by the ErrorInfo factory; onCancel runs on the confirm click, or straight from show()
     * when the error's type is not DIALOG.
     */
    public interface DialogCancelListener {
        void onCancel();
    }

    private final Activity activity;
    private final AlertDialog dialog;
    /**
     * Needed only for the toast path; span dialogs pass null here, but they keep the DIALOG type,
     * so the null never reaches the toast.
     */
    private final String message;
    /**
     * Kept unwrapped so show() can call it without a click; that direct call is not logged.
     */
    private final DialogInterface.OnClickListener onPositive;
    private AlertType alertType = AlertType.DIALOG;
    /**
     * Left null until setTrackEvents; while trackPage is null, clicked() logs nothing.
     */
    private String trackPage, positiveName, negativeName;

    private ConfirmDialog(Activity activity, String title, String message, String positive,
                          final DialogInterface.OnClickListener onPositive, String negative,
                          final DialogInterface.OnClickListener onNegative) {
        this.activity = activity;
        this.message = message;
        this.onPositive = onPositive;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(false)
                .setTitle(title).setMessage(message).setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clicked(positiveName, onPositive, dialog, which);
                    }
                });
        // Without negative text the button is not added, and onNegative is dropped;
        // createSpanDialog fills in default text first to avoid that.
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clicked(negativeName, onNegative, dialog, which);
                }
            });
        }
        dialog = builder.create();
    }

    /**
     * Logs before forwarding, so the click is recorded even if the listener throws; a null
     * listener means the button only closes the dialog.
     */
    private void clicked(String button, DialogInterface.OnClickListener listener, DialogInterface dialog, int which) {
        if (trackPage != null) {
            OverseaTracker.getInstance().logClick(activity, trackPage, button);
        }
        if (listener != null) {
            listener.onClick(dialog, which);
        }
    }

    /** Each button's click is then logged as a click of that name on this page. */
    public ConfirmDialog setTrackEvents(String page, String positiveName, String negativeName) {
        this.trackPage = page;
        this.positiveName = positiveName;
        this.negativeName = negativeName;
        return this;
    }

    /** By the alert type: the dialog; a toast of the message, or nothing, and the confirm button's listener runs at once. */
    public void show() {
        if (alertType == AlertType.DIALOG) {
            // A finishing activity gets no dialog and no listener call, so the caller receives no
            // callback in that case.
            if (!activity.isFinishing()) {
                dialog.show();
            }
            return;
        }
        // Any type other than DIALOG and TOAST skips the message and goes straight to the listener
        // below.
        if (alertType == AlertType.TOAST) {
            MessageToast.getInstance(activity).show(message);
        }
        if (onPositive != null) {
            // Passes the never-shown dialog and BUTTON_POSITIVE, so the listener gets the same
            // arguments as on a real confirm click.
            onPositive.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class DialogBuilder {

        /** The message with the localized confirm button, which only closes it. */
        public static ConfirmDialog message(Activity activity, String message) {
            return create(activity, message, PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_sure), null);
        }

        /** The error's message, shown as its alert type says; its confirm button calls the listener's onCancel. */
        public static ConfirmDialog create(Activity activity, ErrorInfo error, final DialogCancelListener listener) {
            // A null listener gives a confirm button that only closes the dialog and, for
            // non-dialog types, no callback at all.
            ConfirmDialog confirm = create(activity, error.message, PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_sure),
                    listener == null ? null : new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onCancel();
                        }
                    });
            // A null alertType on the error keeps the DIALOG default.
            if (error.alertType != null) {
                confirm.alertType = error.alertType;
            }
            return confirm;
        }

        public static ConfirmDialog create(Activity activity, String message, String button,
                                           DialogInterface.OnClickListener listener) {
            // No title and no second button.
            return new ConfirmDialog(activity, null, message, button, listener, null, null);
        }

        public static ConfirmDialog create(Activity activity, String message, String positive,
                                           DialogInterface.OnClickListener onPositive, String negative,
                                           DialogInterface.OnClickListener onNegative) {
            return new ConfirmDialog(activity, null, message, positive, onPositive, negative, onNegative);
        }

        public static ConfirmDialog create(Activity activity, String title, String message, String positive,
                                           DialogInterface.OnClickListener onPositive, String negative,
                                           DialogInterface.OnClickListener onNegative) {
            return new ConfirmDialog(activity, title, message, positive, onPositive, negative, onNegative);
        }

        /**
         * The message as rich text: its tagged pieces call the listener (none: they only show). A
         * button with a listener and no text gets the localized confirm or cancel text.
         */
        public static ConfirmDialog createSpanDialog(Activity activity, String title, String message, OnSpanClickListener listener,
                                                     String positive, DialogInterface.OnClickListener onPositive,
                                                     String negative, DialogInterface.OnClickListener onNegative) {
            // For example, positive null with onPositive set yields the localized confirm text,
            // while positive null with onPositive null leaves no text.
            if (positive == null && onPositive != null) {
                positive = PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_sure);
            }
            if (negative == null && onNegative != null) {
                negative = PluginHelper.getString(activity, R.string.netease_mpay_oversea__confirm_cancel);
            }
            // The message is passed as null because the rich text goes in a custom view instead of
            // the standard message area.
            ConfirmDialog confirm = new ConfirmDialog(activity, title, null, positive, onPositive, negative, onNegative);
            TextView text = new TextView(activity);
            // A null message is parsed as an empty string, and a null listener is replaced by an
            // empty OnInnerSpanClickListener, so the tagged pieces then do nothing when tapped.
            NtSdkTagParser.setNtSdkStrings2TextView(NtSdkTagParser.parseNtSdkTags(message != null ? message : ""), ColorReplacements.create(activity),
                    new NtSdkTagParser.RichTextView(text, listener != null ? listener : new NtSdkTagParser.OnInnerSpanClickListener() {}));
            // The view is set on the already created dialog, before any show().
            confirm.dialog.setView(text);
            return confirm;
        }
    }
}
