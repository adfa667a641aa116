/*
 * Three ways an error can be shown, with the decoding of the server's numeric code.
 */
package com.netease.mpay.oversea;

/**
 * How an error is shown; the server's alert_type picks it (1 toast, 2 none, else a dialog).
 */
public enum AlertType {
    DIALOG, TOAST, NO_ALERTER;

    public static AlertType fromCode(int code) {
        switch (code) {
            case 1:
                return TOAST;
            case 2:
                return NO_ALERTER;
            // Any other code, 0 and negatives included, gives a dialog.
            default:
                return DIALOG;
        }
    }
}
