/*
 * Holds an error's code, message and tip, alert style, action and extra items, plus an optional
 * raw JSON payload kept as a string. All constructors end in the five-argument one, which applies
 * the rule for code 10015. Each is-method compares code with one fixed value.
 */
package com.netease.mpay.oversea;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class ErrorInfo implements Serializable {
    public int code;
    public String message;
    public String tip;
    public String action;
    public ArrayList items = new ArrayList();
    public AlertType alertType;
    public String json;

    public ErrorInfo() {
        // Defaults to code 10001 with a DIALOG alert even though there is no message.
        this(10001, null, AlertType.DIALOG, null, null);
    }

    public ErrorInfo withJson(JSONObject jsonObject) {
        json = jsonObject != null ? jsonObject.toString() : null;
        return this;
    }

    public JSONObject toJSONObject() {
        try {
            // A null or unparsable json makes the constructor throw, so the result is null.
            return new JSONObject(json);
        } catch (Exception ignored) {
            return null;
        }
    }

    public boolean isRelogin() {
        return code == 10017;
    }

    public boolean isVerifyRequired() {
        return code == 10019;
    }

    public boolean isAccountLocked() {
        return code == 10022;
    }

    public boolean isPasswordReset() {
        return code == 10015;
    }

    public boolean isNetworkError() {
        return code == 10004;
    }

    public ErrorInfo(String msg) {
        // An empty or null message selects NO_ALERTER, otherwise DIALOG.
        this(10001, msg, TextUtils.isEmpty(msg) ? AlertType.NO_ALERTER : AlertType.DIALOG, null, null);
    }

    public int getCode() {
        return code;
    }

    public ErrorInfo(int errorCode, String message) {
        this(errorCode, message, TextUtils.isEmpty(message) ? AlertType.NO_ALERTER : AlertType.DIALOG, null, null);
    }

    public ErrorInfo(int errorCode, String message, AlertType alertType, String action, ArrayList items) {
        this.code = errorCode;
        // Code 10015 drops the message and alert type: message and tip stay null and NO_ALERTER is
        // forced, while action and items are still kept.
        if (errorCode == 10015) {
            this.alertType = AlertType.NO_ALERTER;
        } else {
            this.message = message;
            this.tip = message;
            this.alertType = alertType;
        }
        this.action = action;
        // Null items add nothing; otherwise they are added to this object's own list.
        if (items != null) {
            this.items.addAll(items);
        }
    }
}
