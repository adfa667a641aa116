/*
 * Keeps a background download alive by running a foreground service that shows a system
 * notification, driven by the static start, stop and finish calls. start sends an Intent carrying
 * the notification title and text, and onStartCommand builds the notification from those extras
 * and calls startForeground. onCreate arms a one-second timeout: if startForeground has not
 * happened by then, it forces a minimal foreground notification and stops the service. finish
 * stops the service and then posts an ordinary auto-cancelling notification under the same
 * notification id. Each outcome is reported as a JSON string with action, result and reason,
 * posted on the main thread to a static LiveData that observers subscribe to.
 */
package com.netease.messiah;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import org.json.JSONObject;

/*
    后台下载（Background Download Live Service）保活服务
    用于解决游戏资源下载功能被“杀后台”的问题（即进入后台或锁屏后被系统杀死），记作BGDL
    当前实现：Java前台服务 + 显示系统通知
*/

public class BGDLService extends Service {
    private static final String TAG = "MessiahBGDL";
    private static final String CHANNEL_ID = "BGDLServiceChannel";
    private static final String CHANNEL_NAME = "Download";  // 兜底文本
    /**
     * The foreground notification and the one posted by finish share this id.
     */
    private static final int NOTIFICATION_ID = 1000;

    // Notification extra data key
    private static final String NOTIFY_CHANNEL = "notification_channel";
    private static final String NOTIFY_CONTENT = "notification_text";
    /**
     * internalStart always sends false under this key; readers fall back to false when it is
     * absent.
     */
    private static final String NOTIFY_AUTO_CANCEL = "notification_cancel";

    // ForegroundService Types
    private static final int FOREGROUND_SERVICE_TYPE = -1;

    // 对外输出通知回调
    private static final MutableLiveData<String> mServiceLiveData = new MutableLiveData<>();
    /**
     * LiveData.setValue must run on the main thread, so notifyCallback posts through this handler
     * and can be called from any thread.
     */
    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static LiveData<String> getServiceLiveData() {
        return mServiceLiveData;
    }

    /**
     * Builds e.g. {"action":"start","result":false,"reason":"not_allow"} and delivers it
     * asynchronously; a JSON error is only logged and nothing is delivered.
     */
    private static void notifyCallback(
            Context context, String action, boolean result, String reason) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", action);
            jsonObject.put("result", result);

            // # Failure Reasons
            // - fail: 其他失败原因
            // - not_allow: 后台跳转前台被拒绝
            jsonObject.put("reason", reason);
            String jsonString = jsonObject.toString();
            mMainHandler.post(
                    () -> {
                        mServiceLiveData.setValue(jsonString);
                    });
        } catch (Exception e) {
            Log.d(TAG, "exception notifyCallback", e);
        }
    }

    // 当前服务是否正在运行
    private static volatile boolean isRunning = false;

    /**
     * Set in onCreate and cleared in onDestroy; the field is volatile so callers on other threads
     * see the latest value.
     */
    public static boolean isRunning() {
        return isRunning;
    }

    /* 内部接口 */

    private static void internalStart(
            final Context context, final String notifyChannel, final String notifyText) {
        try {
            Intent serviceIntent = new Intent(context, BGDLService.class);
            serviceIntent.putExtra(NOTIFY_CHANNEL, notifyChannel);
            serviceIntent.putExtra(NOTIFY_CONTENT, notifyText);
            serviceIntent.putExtra(NOTIFY_AUTO_CANCEL, false);

            // From Android O on, a service started with startForegroundService must call
            // startForeground shortly afterwards, which onStartCommand or handleTimeout does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            // Success here only means the start request returned without throwing; the service's
            // own onCreate and onDestroy callbacks report its actual lifecycle.
            notifyCallback(context, "start", true, "");
        } catch (Exception e) {
            handleStartException(context, e);
        }
    }

    /**
     * The instanceof check sits behind the Android 12 check because
     * ForegroundServiceStartNotAllowedException exists only from that API level; any other failure
     * is reported as "fail".
     */
    private static void handleStartException(final Context context, final Exception e) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12
            if (e instanceof ForegroundServiceStartNotAllowedException) {
                // Handle Android 12+ specific exception
                notifyCallback(context, "start", false, "not_allow");
                return;
            }
        }
        notifyCallback(context, "start", false, "fail");
    }

    private static void internalStop(final Context context) {
        try {
            Intent serviceIntent = new Intent(context, BGDLService.class);
            // stopService on a service that is not running does not throw, so that case still
            // reports stop success.
            context.stopService(serviceIntent);
            notifyCallback(context, "stop", true, "");
        } catch (Exception e) {
            notifyCallback(context, "stop", false, "fail");
        }
    }

    /* NativeInterface */

    // 开始保活后台下载进程
    public static void start(
            final Context context, final String notifyChannel, final String notifyText) {
        internalStart(context, notifyChannel, notifyText);
    }

    // 停止后台下载进程
    public static void stop(final Context context) {
        internalStop(context);
    }

    // 后台下载即将完成时，调用本接口先停止后台进程，再修改页面上已保活的后台通知显示文本
    public static void finish(
            final Context context, final String notifyChannel, final String notifyText) {
        // The service is asked to stop before the replacement notification is posted with the same
        // id.
        internalStop(context);
        try {
            // autoCancel is true here, so tapping the finished notification dismisses it.
            createNormalNotification(context, CHANNEL_ID, notifyChannel, notifyText, true);
            notifyCallback(context, "finish", true, "");
        } catch (Exception e) {
            notifyCallback(context, "finish", false, "fail");
        }
    }

    /* 内部函数 */

    // 创建系统通知渠道：Android 8.0及以上
    private static void createNotificationChannel(
            Context context, String channelId, String channelName) {
        // Notification channels exist only from Android O; older versions skip channel setup
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);
            // 通知渠道不存在时才创建，避免重复创建和多次播放声音/震动
            if (notificationManager.getNotificationChannel(channelId) == null) {
                // Because of the existence check, channelName only takes effect the first time; a
                // later call with a different name leaves the existing channel unchanged.
                NotificationChannel channel =
                        new NotificationChannel(
                                channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                channel.setShowBadge(true);
                channel.enableVibration(true);
                // 避免静默，播放系统默认音效
                channel.setSound(
                        Settings.System.DEFAULT_NOTIFICATION_URI,
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build());
                channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Three paths: an intent whose channel extra is null or empty gets the "Download" fallback
     * name; a null intent, or any exception, yields a minimal low-priority notification titled
     * with that fallback.
     */
    private Notification createNotificationFromIntent(Intent intent) {
        try {
            // 从intent中获取通知信息
            if (intent != null) {
                String notifyChannel = intent.getStringExtra(NOTIFY_CHANNEL);
                if (notifyChannel == null || notifyChannel.isEmpty()) {
                    notifyChannel = CHANNEL_NAME;
                }
                // The title string only names the channel in createNotificationChannel; the built
                // notification itself sets content text but no content title.
                return createNotification(
                        BGDLService.this,
                        CHANNEL_ID,
                        notifyChannel,
                        intent.getStringExtra(NOTIFY_CONTENT),
                        intent.getBooleanExtra(NOTIFY_AUTO_CANCEL, false));
            } else {
                // 视为异常情况，创建最小化的通知
                createNotificationChannel(this, CHANNEL_ID, CHANNEL_NAME);
                return new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(CHANNEL_NAME)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .build();
            }
        } catch (Exception e) {
            Log.e(TAG, "Creating minimal notification due to error", e);
            createNotificationChannel(this, CHANNEL_ID, CHANNEL_NAME);
            // 降级到简单通知
            return new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(CHANNEL_NAME)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .build();
        }
    }

    // 创建前台保活通知
    private static Notification createNotification(
            Context context,
            String channelId,
            String channelTitle,
            String contentText,
            boolean autoCancel) {
        createNotificationChannel(context, channelId, channelTitle);

        // 设置点击通知后启动应用的 Intent
        PendingIntent pendingIntent = null;
        // getLaunchIntentForPackage can return null when the package has no launcher activity; the
        // notification is then built without a tap action.
        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (notificationIntent != null) {
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; with request
            // code 0 and FLAG_UPDATE_CURRENT, repeated calls reuse and update one PendingIntent.
            pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentText(contentText)
                .setDefaults(android.app.Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        if (autoCancel) {
            builder.setAutoCancel(true);
        }

        return builder.build();
    }

    // 创建普通通知
    private static void createNormalNotification(
            Context context,
            String channelId,
            String channelTitle,
            String contentText,
            boolean autoCancel) {
        // Posts through NotificationManager.notify under NOTIFICATION_ID; any failure is logged
        // and not rethrown, so callers cannot observe it.
        try {
            Notification notification =
                    createNotification(context, channelId, channelTitle, contentText, autoCancel);

            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);
            notificationManager.notify(NOTIFICATION_ID, notification);
        } catch (Exception e) {
            Log.d(TAG, "exception updateNormalNotification", e);
        }
    }

    /* 系统接口 */
    private Handler mTimeoutHandler;
    private Runnable mTimeoutRunnable;
    /**
     * Milliseconds between onCreate and the forced foreground fallback in handleTimeout.
     */
    private static final long TIMEOUT_DELAY = 1000;
    /**
     * Becomes true only after a startForeground call returns; handleTimeout and the retry paths
     * check it so they do not call startForeground again.
     */
    private volatile boolean mIsForeground = false;

    /**
     * Relies on mTimeoutHandler from onCreate, so it can only run after onCreate. The N+ branch
     * uses STOP_FOREGROUND_REMOVE, while older versions pass true; both remove the notification.
     */
    private void stopSelfService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        stopSelf();
        mIsForeground = false;
        mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
    }

    /**
     * Runs on the main looper TIMEOUT_DELAY after onCreate unless onStartCommand or onDestroy
     * cancelled it. Calling startForeground before stopping still meets the startForegroundService
     * obligation.
     */
    private void handleTimeout() {
        Log.e(TAG, "handleTimeout");
        if (!mIsForeground) {
            startForeground(NOTIFICATION_ID, createNotificationFromIntent(null));
            stopSelfService();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        // 超时仍未进入前台时，兜底进入前台后自行停止
        mTimeoutHandler = new Handler(Looper.getMainLooper());
        mTimeoutRunnable = this::handleTimeout;
        // Armed before any onStartCommand can run; a successful startForeground in onStartCommand
        // removes it.
        mTimeoutHandler.postDelayed(mTimeoutRunnable, TIMEOUT_DELAY);
        notifyCallback(this, "onCreate", true, "");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        mIsForeground = false;
        // Cancels any pending timeout so handleTimeout cannot run against a destroyed service.
        mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        notifyCallback(this, "onDestroy", true, "");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // 根据 Android 版本选择不同的前台服务启动方式
            Notification notification = createNotificationFromIntent(intent);
            // From Android Q the three-argument form passes FOREGROUND_SERVICE_TYPE as the service
            // type; older versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, FOREGROUND_SERVICE_TYPE);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            mIsForeground = true;
            // Cancelled only after startForeground succeeds, so a failure leaves the timeout as a
            // backstop until stopSelfService runs.
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        } catch (Exception e) {
            // If the first attempt threw before entering the foreground, one retry with a
            // notification from the same intent is made; the service stops either way.
            if (!mIsForeground) {
                try {
                    startForeground(NOTIFICATION_ID, createNotificationFromIntent(intent));
                } catch (Exception ex) {
                    Log.e(TAG, "startForeground retry failed", ex);
                }
            }
            stopSelfService();
            Log.e(TAG, "exception onStartCommand", e);
        }
        // 如果intent为空，说明服务是由于系统原因被重新创建的，没有执行普通启动流程
        if (intent == null) {
            // Trace for a null intent: the try block already built the minimal notification and
            // went foreground, so this retry is skipped and only stopSelf runs.
            if (!mIsForeground) {
                try {
                    startForeground(NOTIFICATION_ID, createNotificationFromIntent(null));
                } catch (Exception ex) {
                    Log.e(TAG, "startForeground retry failed", ex);
                }
            }
            stopSelf();
            Log.e(TAG, "intent is null");
        }
        return START_NOT_STICKY; // 禁止系统在内存不足清理后台进程后重建新进程
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // 当用户从最近任务中移除应用时被调用（例如：用户侧滑杀死应用）
        // 强制 Service 立刻自毁
        super.onTaskRemoved(rootIntent);
        // Removing the task tears down the foreground notification and stops the service instead
        // of leaving it running.
        stopSelfService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // 此Service不提供binding
        return null;
    }
}
