/*
 * Handles a notification from page script named by an action and its data. A few known actions
 * trigger local effects: closing, hiding the loading view on the UI thread, logging a tag and
 * message, or showing a toast. Afterwards every action, known or not, is forwarded to the host's
 * independent callback on the UI thread and to the dispatcher as an OnWebViewNativeCall JSON
 * message. The stages run in that order and each catches its own parse errors, so bad data for log
 * or toast does not stop the forwarding.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.shared;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.netease.ntunisdk.modules.ngwebviewgeneral.callback.WebViewCallback;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

import org.json.JSONObject;

/**
 * Shared JS-to-native notification flow.
 * Hosts provide UI effects and dispatch targets.
 */
public class SharedNativeCall {
    private static final String TAG = "SharedNativeCall";

    private final WebViewHost host;
    private final Actions actions;
    private final Dispatcher dispatcher;

    public SharedNativeCall(WebViewHost host, Actions actions, Dispatcher dispatcher) {
        this.host = host;
        this.actions = actions;
        this.dispatcher = dispatcher;
    }

    public void nativeCall(final String action, final String data) {
        NgWebviewLog.d(TAG, "$NGRemoteService.callback.call2, action:" + action + ", data:" + data);
        // Actions are compared case-sensitively, unlike the method IDs in the bridge handler.
        if ("close".equals(action)) {
            actions.onClose();
        } else if ("loaded".equals(action)) {
            host.runOnUiThreadSafe(new Runnable() {
                @Override
                public void run() {
                    actions.onHideLoading();
                }
            });
        } else if ("log".equals(action)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                NgWebviewLog.i(jsonObject.getString("tag"), jsonObject.getString("message"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("toast".equals(action)) {
            Activity activity = host.getHostActivity();
            if (activity == null) {
                // Without an activity the method returns here, so a toast action then also skips
                // both forwarding steps below.
                return;
            }
            try {
                // data must be a JSON object with a message key; getString throws when it is
                // absent, which is caught and printed.
                JSONObject jsonObject = new JSONObject(data);
                String message = jsonObject.getString("message");
                if (!TextUtils.isEmpty(message)) {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        host.runOnUiThreadSafe(new Runnable() {
            @Override
            public void run() {
                NgWebviewLog.i(TAG, "WebViewProxy [CallbackInterface] OnWebViewListener.OnAction, current thread=" + Thread.currentThread().getId());
                WebViewCallback callback = host.getIndependentCallback();
                if (callback != null) {
                    callback.surveyNotifyNative(action, data);
                } else {
                    NgWebviewLog.d(TAG, "webview_callback surveyNotifyNative is null");
                }
            }
        });

        try {
            // The dispatched message has methodId OnWebViewNativeCall plus the action and data,
            // with data kept as the original string rather than parsed.
            JSONObject nativeData = new JSONObject();
            nativeData.put("methodId", "OnWebViewNativeCall");
            nativeData.put("action", action);
            nativeData.put("data", data);
            dispatcher.dispatch(nativeData.toString());
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "OnWebViewNativeCall JSONException: " + e.getMessage());
        }
    }

    public interface Actions {
        void onClose();

        void onHideLoading();
    }

    public interface Dispatcher {
        void dispatch(String jsonData);
    }
}
