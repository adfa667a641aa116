/*
 * Queues string messages for NGRemoteService in the web view process and sends them over its
 * binder once the service is bound. bindService starts the connection. Until onServiceConnected
 * runs, send() keeps messages in mPending. On connection the reply callback is registered first,
 * and then the queue is flushed in queue order. The caller's threads and the connection callback
 * both touch mPending, so every access holds its lock.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.netease.ntunisdk.modules.ngwebviewgeneral.IRemoteCallback;
import com.netease.ntunisdk.modules.ngwebviewgeneral.IRemoteService;
import com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.runtime.ErrorTriggeredRetryQueue;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The game process's end of the IPC with the web view process (NGRemoteService): requests sent
 * before the service is bound wait and go once it is.
 */
public class IPCWebViewManager {
    private static final String TAG = "IPCWebViewManager";
    private static final String FALLBACK_DOMAIN = "FALLBACK_DOMAIN:";

    /**
     * Null before the first connection and again after a disconnect; while it is null, send()
     * queues the message instead of calling the service.
     */
    private IRemoteService mService;
    private final List<String> mPending = new ArrayList<>();

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                mService = IRemoteService.Stub.asInterface(binder);
                mService.register(new IRemoteCallback.Stub() {
                    @Override
                    public void call(String msg) {
                        NgWebviewLog.d(TAG, "from the web view process: " + msg);
                        // A host the page's process fell back from is avoided here too.
                        if (msg != null && msg.startsWith(FALLBACK_DOMAIN)) {
                            // For the reply "FALLBACK_DOMAIN:cdn.example.com" the batch is the
                            // single host "cdn.example.com".
                            ErrorTriggeredRetryQueue.getInstance().addDomainFallbackBatch(
                                    Collections.singletonList(msg.substring(FALLBACK_DOMAIN.length())));
                        }
                    }
                });
                // The queue is copied and cleared under the lock and the binder calls are made
                // outside it, so a concurrent send() never blocks on the lock while these calls
                // run.
                List<String> pending;
                synchronized (mPending) {
                    pending = new ArrayList<>(mPending);
                    mPending.clear();
                }
                for (String msg : pending) {
                    mService.send(msg);
                }
            } catch (Exception e) {
                NgWebviewLog.e(TAG, "onServiceConnected: " + e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    public void bindService(Context context) {
        context.bindService(new Intent(context, NGRemoteService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public void send(String msg) {
        try {
            if (mService != null) {
                mService.send(msg);
                return;
            }
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "send: " + e.getMessage());
        }
        // Reached when the service is unbound or when the remote call threw, so the message waits
        // for the next connection instead of being lost.
        synchronized (mPending) {
            mPending.add(msg);
        }
    }
}
