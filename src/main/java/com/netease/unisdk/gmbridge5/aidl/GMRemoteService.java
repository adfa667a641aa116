package com.netease.unisdk.gmbridge5.aidl;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.netease.unisdk.gmbridge5.IRemoteCallback;
import com.netease.unisdk.gmbridge5.activity.GMWebviewActivity;
import com.netease.unisdk.gmbridge5.log.NgLog;
import com.netease.unisdk.gmbridge5.task.TaskExecutor;

/**
 * The GM page process's end of the IPC (GM_WEBVIEW_SINGLE_PROCESS on): the game (IPCBridgeManager)
 * binds it and sends "destroy" to close the page. callback is the game's end for the page's
 * messages; nothing in the tree hands one over, so it stays null and the page keeps them.
 */
public class GMRemoteService extends Service {
    private static final String TAG = "gm_bridge";

    public static IRemoteCallback callback;

    private final IRemoteCallback.Stub mBinder = new IRemoteCallback.Stub() {
        @Override
        public void call(final String msg) {
            NgLog.d(TAG, "from the game: " + msg);
            if ("destroy".equals(msg)) {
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
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
