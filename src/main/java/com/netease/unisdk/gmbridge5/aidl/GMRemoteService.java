/*
 * Offers a binding client one IRemoteCallback stub per service instance. A custom transaction
 * stores the client's callback in a static field for the rest of this process. The stub's call
 * method closes the current GMWebviewActivity when it receives "destroy".
 */
package com.netease.unisdk.gmbridge5.aidl;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.netease.unisdk.gmbridge5.IRemoteCallback;
import com.netease.unisdk.gmbridge5.activity.GMWebviewActivity;
import com.netease.unisdk.gmbridge5.log.NgLog;
import com.netease.unisdk.gmbridge5.task.TaskExecutor;

/**
 * The GM page process's end of the IPC (GM_WEBVIEW_SINGLE_PROCESS on): the game (IPCBridgeManager)
 * binds it, registers its own callback (REGISTER, a transaction carrying the game's binder), which
 * becomes callback for the page's messages, and sends "destroy" to close the page.
 */
public class GMRemoteService extends Service {
    private static final String TAG = "gm_bridge";
    /** The transaction that hands the game's callback binder over. */
    static final int REGISTER = IBinder.FIRST_CALL_TRANSACTION + 100;

    /**
     * Static and shared across the process. Each REGISTER replaces it, it stays null until the
     * first one arrives, and nothing here clears it.
     */
    public static IRemoteCallback callback;

    private final IRemoteCallback.Stub mBinder = new IRemoteCallback.Stub() {
        @Override
        public void call(final String msg) {
            NgLog.d(TAG, "from the game: " + msg);
            // Messages other than "destroy" are only logged.
            if ("destroy".equals(msg)) {
                // Binder calls arrive on a binder thread, so finishing the activity is posted to
                // the UI thread. If no page exists by the time it runs, nothing happens.
                TaskExecutor.runTaskOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity page = GMWebviewActivity.getInstance();
                        if (page != null) {
                            page.finish();
                        }
                    }
                });
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == REGISTER) {
                // Throws a SecurityException for a parcel whose interface token is not this stub's
                // DESCRIPTOR. This matches the token IPCBridgeManager writes first.
                data.enforceInterface(DESCRIPTOR);
                callback = IRemoteCallback.Stub.asInterface(data.readStrongBinder());
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
