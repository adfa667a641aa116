/*
 * Binds GMRemoteService. Once connected, it keeps the service's stub as mRemote for send, and
 * hands over mFromPage through the REGISTER transaction so the page can call back. Messages from
 * the page go to SdkMgr's ntExtendFunc or extendFuncCall, depending on their methodId fields.
 * bindService must come before send, and unbindService may be called at any time.
 */
package com.netease.unisdk.gmbridge5.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.text.TextUtils;

import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.unisdk.gmbridge5.IRemoteCallback;
import com.netease.unisdk.gmbridge5.log.NgLog;

import org.json.JSONObject;

/**
 * The game's end of the IPC with a GM page in its own process (GMRemoteService): it registers a
 * callback that hands the page's messages to the SDK as the page would in the game's process
 * (execute_extend_func and ngwebview_notify_native with a methodId to ntExtendFunc, a plain notice
 * to extendFuncCall), and sends the page "destroy". A message sent before the service is bound is
 * dropped.
 */
public class IPCBridgeManager {
    private static final String TAG = "gm_bridge";

    private IRemoteCallback mRemote;
    private boolean mBound;

    private final IRemoteCallback.Stub mFromPage = new IRemoteCallback.Stub() {
        @Override
        public void call(String json) {
            GamerInterface sdk = SdkMgr.getInst();
            try {
                JSONObject msg = new JSONObject(json);
                JSONObject reqData = msg.optJSONObject("reqData");
                // A message counts as a method call only when reqData exists and carries a
                // non-empty methodId.
                boolean hasMethod = reqData != null && !TextUtils.isEmpty(reqData.optString("methodId"));
                if ("execute_extend_func".equalsIgnoreCase(msg.optString("methodId")) && hasMethod) {
                    // For
                    // {"methodId":"execute_extend_func","identifier":"7","reqData":{"methodId":"m"}},
                    // the SDK receives {"methodId":"m","callback_id":"7","source":"gmbridge"}:
                    // only reqData, extended in place, is passed on. An execute_extend_func
                    // message whose reqData has no methodId falls to the last branch.
                    sdk.ntExtendFunc(reqData.put("callback_id", msg.optString("identifier")).put("source", "gmbridge").toString());
                } else if (hasMethod) {
                    // Any other message whose reqData has a methodId is passed on whole and
                    // unchanged.
                    sdk.ntExtendFunc(json);
                } else if (sdk instanceof SdkBase) {
                    ((SdkBase) sdk).extendFuncCall(json);
                }
            } catch (Exception e) {
                // Malformed JSON or a failure in the SDK call is logged, and the message is
                // dropped. A plain notice for an SDK that is not an SdkBase is dropped without a
                // log.
                NgLog.e(TAG, "from the page: " + e.getMessage());
            }
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // mRemote is set before registration, so send works even if the REGISTER transaction
            // fails.
            mRemote = IRemoteCallback.Stub.asInterface(service);
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken(IRemoteCallback.DESCRIPTOR);
                data.writeStrongBinder(mFromPage);
                // The call is one-way with a null reply parcel, so it does not wait for the
                // service. The interface token goes first because GMRemoteService enforces it.
                service.transact(GMRemoteService.REGISTER, data, null, IBinder.FLAG_ONEWAY);
            } catch (Exception e) {
                NgLog.e(TAG, "IPC register: " + e.getMessage());
            } finally {
                data.recycle();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process dies. Sends after this are dropped until the
            // system connects again.
            mRemote = null;
        }
    };

    public void bindService(Context context) {
        // Records whether the bind was accepted, so that unbindService unbinds only a registered
        // connection; unbinding one that is not registered throws.
        mBound = context.bindService(new Intent(context, GMRemoteService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService(Context context) {
        if (mBound) {
            context.unbindService(mConnection);
            mBound = false;
        }
        // Cleared here as well, because an explicit unbind does not call onServiceDisconnected.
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
            // A remote failure, such as the page process having died, is logged and the message is
            // lost; nothing is queued for retry.
            NgLog.e(TAG, "IPC send: " + e.getMessage());
        }
    }
}
