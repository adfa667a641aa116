/*
 * Runs as a foreground service with an ongoing, minimum-priority notification, and can loop a raw
 * audio resource while it is alive. DaemonUtil starts it when no app activity is started and stops
 * it by sending an intent whose action is ACTION_STOP_SELF. onCreate builds the notification on
 * DaemonUtil's channel under NOTICE_ID, and onDestroy releases the player and removes that
 * notification. FG_MSG and isBackgroundAudioOn are read only in onCreate, so changes to them apply
 * from the next start.
 */
package com.netease.ntunisdk.kas;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

@SuppressWarnings("unused")
public class DaemonService extends Service {
    private static final String TAG = "DaemonService";
    private MediaPlayer mMediaPlayer = null;

    @Override
    public void onCreate() {
        super.onCreate();
        /**
         *  将service提高到前台服务：
         *  android 8 以下，直接startForeground
         *  android 8 及以上，首先要创建通知渠道，然后 startForeground
         */
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, DaemonUtil.createNotificationChannel(this));
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, ComebackActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .setPriority(Notification.PRIORITY_MIN)
                .setContentTitle(DaemonUtil.getTextWithAppName(this, "unikas_title"))
                .setContentText(TextUtils.isEmpty(DaemonUtil.FG_MSG) ? DaemonUtil.getText(this, "unikas_message") : DaemonUtil.FG_MSG);
        // getIdentifier returns 0 when no drawable named notificationkit exists, and the
        // application icon is used instead.
        int notice = this.getResources().getIdentifier("notificationkit", "drawable", this.getPackageName());
        if (notice != 0) {
            builder.setSmallIcon(notice);
        } else {
            builder.setSmallIcon(this.getApplicationInfo().icon);
        }
        builder.setCategory(Notification.CATEGORY_SERVICE);
        // 关键步骤
        if(!startMyselfAsForeground(DaemonUtil.NOTICE_ID, builder.build())){
            Log.e(TAG, "startForeground fail, fallback to a normal service which will not keep background mode alive.");
            return;
        }
        //循环播放背景音频
        if (DaemonUtil.isBackgroundAudioOn) {
            try {
                // A failed create, whether it returns null or throws into the catch, leaves
                // mMediaPlayer null, so playback is skipped.
                mMediaPlayer = MediaPlayer.create(getApplicationContext(), DaemonService.this.getResources().getIdentifier("orbit", "raw", DaemonService.this.getPackageName()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mMediaPlayer != null) {
                mMediaPlayer.setLooping(true);
                mMediaPlayer.start();
            }
        }
    }

    private boolean startMyselfAsForeground(final int noticeId, final Notification notice) {
        try {
            startForeground(noticeId, notice);
            return true;
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only an action equal to ACTION_STOP_SELF, ignoring case, stops the service; a plain
        // start leaves it running, and START_NOT_STICKY keeps the system from recreating it after
        // a kill.
        final String action = intent.getAction();
        if (action != null) {
            if (action.equalsIgnoreCase(DaemonUtil.ACTION_STOP_SELF)) {
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        stopForeground(true);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(DaemonUtil.NOTICE_ID); // 与startForeground使用的NOTICE_ID对应，否则无法移除Notification
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * On a foreground service timeout, records the time through writeOnTimeout and then stops; the
     * overload below does the same when the system also passes the service type.
     */
    @Override
    public void onTimeout(int startId) {
        super.onTimeout(startId);

        Log.e(TAG, "onTimeout:" + startId);

        DaemonUtil.writeOnTimeout(this);
        stopSelf();
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);

        Log.e(TAG, "onTimeout:" + startId + ", " + fgsType);

        DaemonUtil.writeOnTimeout(this);
        stopSelf();
    }
}
