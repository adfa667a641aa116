/*
 * Runs in the web view process and turns JSON requests from the bound game process into calls on
 * the NgWebviewActivity that is open at the time. Requests arrive through the binder's send and
 * are reposted to the main thread. They are then dispatched by their "methodId" field. Replies go
 * back through the one callback the client registered, which is kept in a static field so any code
 * in this process can reach it through sendIPCMsg.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.netease.ntunisdk.modules.ngwebviewgeneral.IRemoteCallback;
import com.netease.ntunisdk.modules.ngwebviewgeneral.IRemoteService;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.activity.NgWebviewActivity;

import org.json.JSONObject;

/**
 * The web view process's end of the IPC: the game's process (IPCWebViewManager) binds it,
 * registers its callback and sends the page requests (NGWebViewClose, NGWebViewExecuteJSText,
 * NGWebViewUpdateSizeAndLocation, NGWebViewLoadNewUrl, NGWebViewCallbackToWeb), which act on the
 * open NgWebviewActivity; sendIPCMsg reports back through the callback.
 */
public class NGRemoteService extends Service {
    private static final String TAG = "NGRemoteService";

    /** The game process's callback, once it has registered. */
    public static IRemoteCallback callback;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {
        @Override
        public void register(IRemoteCallback cb) {
            callback = cb;
        }

        @Override
        public void send(final String sendVal) {
            // Binder calls run on a binder thread. Posting to the main looper keeps the activity
            // calls on the UI thread and runs requests in the order they arrived.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handle(sendVal);
                }
            });
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    static void handle(String json) {
        NgWebviewActivity page = NgWebviewActivity.getInstance();
        // With no page open the request is dropped, not kept for a later page.
        if (page == null) {
            NgWebviewLog.d(TAG, "no page open for " + json);
            return;
        }
        try {
            JSONObject request = new JSONObject(json);
            // A missing methodId gives "" and falls through to default; malformed JSON throws and
            // is logged below.
            switch (request.optString("methodId")) {
                case "NGWebViewClose":
                    page.closeWebview("ntExtendFunc");
                    break;
                case "NGWebViewExecuteJSText":
                    page.onExecuteJsText(request.optString("JSText"));
                    break;
                case "NGWebViewUpdateSizeAndLocation":
                    page.updateSizeAndLocation(request.optString("location"), request.optString("size"));
                    break;
                case "NGWebViewLoadNewUrl":
                    page.onLoadNewUrl(request.optString("url"));
                    break;
                case "NGWebViewCallbackToWeb":
                    // The whole request JSON is passed, not only callback_id, so the page receives
                    // every field of the request.
                    page.onJsCallback(request.optString("callback_id"), json);
                    break;
                default:
                    NgWebviewLog.d(TAG, "unknown request " + json);
            }
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "handle: " + e.getMessage());
        }
    }

    /** Sends a message to the game's process; dropped while it has not registered. */
    public static void sendIPCMsg(String msg) {
        try {
            if (callback != null) {
                // A failing call is logged and swallowed, so callers of sendIPCMsg never see an
                // exception.
                callback.call(msg);
            }
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "sendIPCMsg: " + e.getMessage());
        }
    }
}
