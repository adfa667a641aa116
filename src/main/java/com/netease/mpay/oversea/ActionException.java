/*
 * Checked exception that carries an ErrorInfo. The base form always sets code to 10001, while the
 * dialog subclass copies the error's own code and sets its alert type to dialog.
 */
package com.netease.mpay.oversea;

public class ActionException extends Exception {

    private ErrorInfo result;
    public int code;

    public ActionException(ErrorInfo result) {
        this.result = result;
        this.code = 10001;
    }

    public ErrorInfo getResult() {
        return result;
    }

    public static final class DialogActionException extends ActionException {
        public DialogActionException(ErrorInfo error) {
            super(error);
            code = error.code;
            error.alertType = AlertType.DIALOG;
        }
    }
}
