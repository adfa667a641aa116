/*
 * Builds monitoring events as JSON. Each subclass fixes an event name and, for done events, a
 * status; its fill method builds eventData, and toJson wraps that data with event_name and status.
 * Start events use 9999, so their JSON has no status. Done events add result, which is 0 when
 * status equals Monitor.STATUS_SUCCESS and 1 otherwise, plus the caller's code. ServerApiEvent and
 * UserActionEvent return their eventData alone. JSON errors are swallowed everywhere except in the
 * two webview fills.
 */
package com.netease.mpay.oversea.trackers;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MonitorEvent {

    /**
     * Only UserActionEvent changes it, to 2.
     */
    public int kind = 1;

    public String eventName;
    public int status;
    public String category;
    /**
     * Null until a fill runs. Every fill replaces it with a new object, so a second fill drops the
     * keys of the first.
     */
    protected JSONObject eventData;

    public MonitorEvent(String category, String eventName, int status) {
        this.eventName = eventName;
        this.status = status;
        this.category = category;
    }

    /**
     * Starts eventData afresh and adds login_type only when it is non-empty, so a null or empty
     * type leaves {}. errorCode is not written here; the done subclasses add it after calling
     * super.
     */
    protected MonitorEvent putLoginType(String loginType, int errorCode) {
        eventData = new JSONObject();
        try {
            if (!TextUtils.isEmpty(loginType)) {
                eventData.put("login_type", loginType);
            }
        } catch (Exception e) {

        }
        return this;
    }

    /**
     * Example: a LoginDoneEvent with status 0 gives {event_name: login_done, status: 0,
     * event_data: {...}}. A LoginStartEvent gives only event_name, plus event_data once filled.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event_name", eventName);
            // 9999 marks an event without a status
            if (status != 9999) {
                jsonObject.put("status", status);
            }
            if (eventData != null) {
                jsonObject.put("event_data", eventData);
            }
        } catch (Exception e) {

        }
        return jsonObject;
    }

    static public class LoginStartEvent extends MonitorEvent {
        public LoginStartEvent(String category) {
            super(category, "login_start", 9999);
        }
    }

    static public class LoginDoneEvent extends MonitorEvent {
        public LoginDoneEvent(String category, int status) {
            super(category, "login_done", status);
        }

        @Override
        protected MonitorEvent putLoginType(String loginType, int errorCode) {
            super.putLoginType(loginType, errorCode);
            try {
                // A status equal to Monitor.STATUS_SUCCESS gives result 0 and anything else gives
                // 1; code is the caller's errorCode whatever the result.
                eventData.put("result", status == Monitor.STATUS_SUCCESS ? 0 : 1);
                eventData.put("code", errorCode);
            } catch (Throwable e) {

            }
            return this;
        }
    }

    static public class GetTokenStartEvent extends MonitorEvent {
        public GetTokenStartEvent(String category) {
            super(category, "login_get_token_start", 9999);
        }

        protected MonitorEvent putWebview(String loginType, boolean isWebview) {
            // The base fill writes only login_type; is_webview is then added as 1 or 0.
            super.putLoginType(loginType, status);
            try {
                eventData.put("is_webview", isWebview ? 1 : 0);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            return this;
        }
    }

    static public class GetTokenDoneEvent extends MonitorEvent {
        public GetTokenDoneEvent(String category, int status) {
            super(category, "login_get_token_done", status);
        }

        protected MonitorEvent putWebviewResult(String loginType, int errorCode, boolean isWebview) {
            // Ends with login_type (when non-empty), is_webview, result and code, the same result
            // rule as LoginDoneEvent.
            super.putLoginType(loginType, errorCode);
            try {
                eventData.put("is_webview", isWebview ? 1 : 0);
                eventData.put("result", status == Monitor.STATUS_SUCCESS ? 0 : 1);
                eventData.put("code", errorCode);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            return this;
        }
    }

    static public class ServerApiEvent extends MonitorEvent {
        private int rawCode;

        public ServerApiEvent(String category, int status) {
            super(category, "server-api", status);
            // The status is kept again because it is written into eventData as rawcode; toJson
            // here never writes the top-level status key.
            rawCode = status;
        }

        /**
         * Builds a new eventData with the request path, url, raw status, HTTP code, elapsed time
         * and DNS details. Nothing from an earlier fill is kept.
         */
        protected MonitorEvent fillServerApi(String path, int httpCode, String url, String httpDnsReqIp, String ipfrom, boolean isHttpDns, long elapsedTime) {
            eventData = new JSONObject();
            try {
                eventData.put("method", path);
                eventData.put("url", url);
                eventData.put("rawcode", rawCode);
                eventData.put("status_code", httpCode);
                eventData.put("elapsed_time", elapsedTime);
                eventData.put("ip_from", ipfrom);
                eventData.put("http_dns", isHttpDns);
                eventData.put("http_dns_reqip", httpDnsReqIp);
            } catch (Exception e) {

            }
            return this;
        }

        @Override
        public JSONObject toJson() {
            // Returns eventData itself, with no event_name or status. It is null until
            // fillServerApi has run.
            return eventData;
        }
    }

    static public class SpecLoginStartEvent extends MonitorEvent {
        public SpecLoginStartEvent(String category) {
            super(category, "login_spec_type_start", 9999);
        }

        protected MonitorEvent fillLoginType(String buttonName) {
            // A button name takes the login_type slot, and only login_type is written; the base
            // fill does not use the 0.
            return super.putLoginType(buttonName, 0);
        }
    }

    static public class SpecLoginDoneEvent extends MonitorEvent {
        public SpecLoginDoneEvent(String category, int status) {
            super(category, "login_spec_type_done", status);
        }

        @Override
        protected MonitorEvent putLoginType(String loginType, int errorCode) {
            super.putLoginType(loginType, errorCode);
            try {
                // The same keys as LoginDoneEvent, written with code first.
                eventData.put("code", errorCode);
                eventData.put("result", status == Monitor.STATUS_SUCCESS ? 0 : 1);
            } catch (Throwable e) {

            }
            return this;
        }
    }

    static public class TokenVerifyStartEvent extends MonitorEvent {
        public TokenVerifyStartEvent(String category) {
            super(category, "login_token_verify_start", 9999);
        }
    }

    static public class TokenVerifyDoneEvent extends MonitorEvent {
        public TokenVerifyDoneEvent(String category, int status) {
            super(category, "login_token_verify_done", status);
        }

        @Override
        protected MonitorEvent putLoginType(String loginType, int errorCode) {
            // The type is always dropped: the empty string makes the base skip login_type, which
            // leaves only result and code.
            super.putLoginType("", errorCode);
            try {
                eventData.put("result", status == Monitor.STATUS_SUCCESS ? 0 : 1);
                eventData.put("code", errorCode);
            } catch (Throwable e) {

            }
            return this;
        }
    }

    static public class UserActionEvent extends MonitorEvent {
        public UserActionEvent(String eventName) {
            // Every user action is filed under the category user_action with status 0.
            super("user_action", eventName, 0);
            kind = 2;
        }

        @Override
        protected MonitorEvent putLoginType(String buttonname, int errorCode) {
            // The result is {event_name: button, event_data: {page: this event's name, button:
            // button}}. For example, event name p with button b gives page p and button b.
            eventData = new JSONObject();
            try {
                eventData.put("event_name", buttonname);

                // This local shadows the field; this.eventData below is the outer object.
                JSONObject eventData = new JSONObject();
                eventData.put("page", this.eventName);
                eventData.put("button", buttonname);

                this.eventData.put("event_data", eventData);
            } catch (Exception e) {

            }
            return this;
        }

        @Override
        public JSONObject toJson() {
            // Never null: an event whose fill never ran gives an empty object.
            return eventData == null ? new JSONObject() : eventData;
        }
    }
}
