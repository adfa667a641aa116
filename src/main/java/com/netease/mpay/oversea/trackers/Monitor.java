/*
 * Routes tracking events from SDK call sites to one host-supplied Callback through a lazily
 * created singleton. Each traceX helper builds a MonitorEvent subclass, fills it through that
 * subclass's put or fill methods and hands it to trace. trace logs the event's JSON and forwards
 * it either as a status trace or as a user action, depending on the event's kind. A callback must
 * be set with addTraceCallback first; events raised before that are only logged.
 */
package com.netease.mpay.oversea.trackers;

import com.netease.mpay.oversea.Logger2;

import org.json.JSONObject;

public class Monitor {

    /**
     * Status constants exposed to callers; this class itself never reads them.
     */
    public static final int STATUS_CANCEL = 1;
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILED = 10;

    public interface Callback {
        void onTrace(String eventName, int status, JSONObject data);

        void onTraceUserAction(String buttonText, JSONObject data);
    }

    private static Monitor instance;
    private Callback traceCallback;

    /**
     * Creates the instance on first use, checking again under the class lock so two threads racing
     * on the first call build only one Monitor.
     */
    public static Monitor getInstance() {
        if (null == instance) {
            synchronized (Monitor.class) {
                if (null == instance) {
                    instance = new Monitor();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces any earlier callback rather than adding to a list, and returns this so the call can
     * be chained.
     */
    public Monitor addTraceCallback(Callback traceCallback) {
        this.traceCallback = traceCallback;
        return this;
    }

    public void init() {

    }

    private Monitor() {

    }

    public void trace(MonitorEvent event) {
        if (event == null) {
            return;
        }

        Logger2.debug("trace:" + event.toJson());

        // Reads the field once into a local, so a concurrent addTraceCallback cannot swap it
        // between the null check and the call.
        Callback traceCallback = this.traceCallback;
        if (traceCallback != null) {
            // Kind 1 goes to onTrace with the event's status; any other kind is delivered as a
            // user action, with the event name passed in the button-text slot.
            if (event.kind == 1) {
                traceCallback.onTrace(event.eventName, event.status, event.toJson());
            } else {
                traceCallback.onTraceUserAction(event.eventName, event.toJson());
            }
        }
    }

    public void traceGetTokenDone(String eventName, String userName, String gameOrder, int httpCode, int rawCode, boolean isWebView) {
        trace(new MonitorEvent.GetTokenDoneEvent(eventName, httpCode).putWebviewResult(userName, rawCode, isWebView));
    }

    public void traceGetTokenStart(String eventName, String userName, boolean isWebView) {
        trace(new MonitorEvent.GetTokenStartEvent(eventName).putWebview(userName, isWebView));
    }

    public void traceLoginDone(String eventName, String userName, String gameOrder, int httpCode, int rawCode) {
        trace(new MonitorEvent.LoginDoneEvent(eventName, httpCode).putLoginType(userName, rawCode));
    }

    public void traceLoginStart(String eventName) {
        trace(new MonitorEvent.LoginStartEvent(eventName));
    }

    public void traceServerAPi(String eventName, String path, int httpCode, int rawCode, String url, String httpDnsReqIp, String ipfrom, boolean isHttpDns, long elapsedTime) {
        // Here rawCode goes to the constructor and httpCode travels through fillServerApi, the
        // reverse of the login helpers.
        trace(new MonitorEvent.ServerApiEvent(eventName, rawCode).fillServerApi(path, httpCode, url, httpDnsReqIp, ipfrom, isHttpDns, elapsedTime));
    }

    public void traceSpecLoginDone(String eventName, String userName, int httpCode, int rawCode) {
        trace(new MonitorEvent.SpecLoginDoneEvent(eventName, httpCode).putLoginType(userName, rawCode));
    }

    public void traceSpecLoginStart(String eventName, String userName) {
        trace(new MonitorEvent.SpecLoginStartEvent(eventName).fillLoginType(userName));
    }

    public void traceTokenVerifyDone(String eventName, String userName, int rawCode) {
        trace(new MonitorEvent.TokenVerifyDoneEvent(eventName, rawCode).putLoginType(userName, rawCode));
    }

    public void traceTokenVerifyStart(String eventName) {
        trace(new MonitorEvent.TokenVerifyStartEvent(eventName));
    }

    public void traceUserAction(String eventName, String buttonName) {
        // The button name is stored through putLoginType with a raw code of 0.
        trace(new MonitorEvent.UserActionEvent(eventName).putLoginType(buttonName, 0));
    }
}
