/*
 * Handles push SDK events. A new token overwrites Push.DevId, so later getPushDevId calls return
 * it. Each incoming notification is forced to show even while the app is in front, and then the
 * default handling runs.
 */
package com.netease.messiah;

import android.content.Context;
import android.util.Log;

import com.netease.push.utils.NotifyMessage;
import com.netease.pushclient.PushClientReceiver;

import java.util.Random;

public class PushReceiver extends PushClientReceiver {
    public static final String TAG = "NGPush_" + PushReceiver.class.getSimpleName();
    private static final Random random = new Random(System.currentTimeMillis());

    @Override
    public void onGetNewToken(Context context, String token) {
        Log.d(TAG, "onGetNewToken");
        Log.d(TAG, "token:" + token);
        Push.DevId = token;
    }

    @Override
    public void onReceiveNotifyMessage(Context context, NotifyMessage notifyMessage) {
        Log.i(TAG, "onReceiveNotifyMessage");
        Log.d(TAG, "notifyMessage=" + notifyMessage);
        setForceShowMsgOnFront(true);
        super.onReceiveNotifyMessage(context, notifyMessage);
    }
}
