// Stand-in for the push client's PushClientReceiver: receives the stand-in's token and message broadcasts and shows messages as notifications.
package com.netease.pushclient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.push.utils.NotifyMessage;

public class PushClientReceiver extends BroadcastReceiver {
    public static final String ACTION_NEW_TOKEN = "com.netease.pushclient.NEW_TOKEN";
    public static final String ACTION_NOTIFY = "com.netease.pushclient.NOTIFY";
    static final String EXTRA_TOKEN = "ngpush_token";
    static final String EXTRA_ALARM_ID = "ngpush_alarm_id";
    private static final String CHANNEL_ID = "ngpush";

    private boolean mForceShowMsgOnFront = false;

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onGetNewToken(context, intent.getStringExtra(EXTRA_TOKEN));
        } else if (ACTION_NOTIFY.equals(intent.getAction())) {
            NativePushManager.alarmFired(intent.getStringExtra(EXTRA_ALARM_ID));
            NotifyMessage message = NotifyMessage.getFrom(intent);
            if (message != null) {
                onReceiveNotifyMessage(context, message);
            }
        }
    }

    public void onGetNewToken(Context context, String token) {
    }

    /** Shows the message, unless the app is in the foreground and showing there is not forced. */
    public void onReceiveNotifyMessage(Context context, NotifyMessage notifyMessage) {
        if (PushManager.isAppForeground() && !mForceShowMsgOnFront) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(notifyMessage.getTitle())
                .setContentText(notifyMessage.getMsg())
                .setAutoCancel(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            notifyMessage.putInto(launch).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(context, notifyMessage.hashCode(), launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(notifyMessage.hashCode(), builder.build());
    }

    public void setForceShowMsgOnFront(boolean force) {
        mForceShowMsgOnFront = force;
    }
}
