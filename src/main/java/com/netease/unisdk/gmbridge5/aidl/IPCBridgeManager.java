package com.netease.unisdk.gmbridge5.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.netease.unisdk.gmbridge5.IRemoteCallback;
import com.netease.unisdk.gmbridge5.log.NgLog;

/**
 * The game's end of the IPC with a GM page in its own process (GMRemoteService). A message sent
 * before the service is bound is dropped.
 */
public class IPCBridgeManager {
    private static final String TAG = "gm_bridge";

    private IRemoteCallback mRemote;
    private boolean mBound;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mRemote = IRemoteCallback.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mRemote = null;
        }
    };

    public void bindService(Context context) {
        mBound = context.bindService(new Intent(context, GMRemoteService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService(Context context) {
        if (mBound) {
            context.unbindService(mConnection);
            mBound = false;
        }
        mRemote = null;
    }

    public void send(String msg) {
        try {
            if (mRemote != null) {
                mRemote.call(msg);
            } else {
                NgLog.w(TAG, "IPC not bound, dropped: " + msg);
            }
        } catch (Exception e) {
            NgLog.e(TAG, "IPC send: " + e.getMessage());
        }
    }
}
