/*
 * Connects the push notification SDK with native game code. initialize starts the SDK, and on
 * success starts the service, reads the device token and reports it natively. Whatever the init
 * result, it checks the launching intent for a notification, and each new intent gets the same
 * check. A notification is flattened into a JSON string, kept in NotifyMsg for polling and also
 * passed natively. DevId is shared with PushReceiver, which overwrites it when a new token
 * arrives. The remaining static methods forward local alarm scheduling and notification settings
 * to the SDK, plus day-of-week and day-of-month mask helpers.
 */
package com.netease.messiah;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.netease.push.utils.NotifyMessage;
import com.netease.push.utils.PushConstants;
import com.netease.pushclient.NativePushManager;
import com.netease.pushclient.PushManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Push {
    private Activity m_activity = null;
    /**
     * Cached device token. It is null until the SDK or PushReceiver supplies one.
     */
    public static String DevId = null;
    /**
     * The last notification as JSON. It stays set after being read, so getNotification returns it
     * until a newer notification replaces it.
     */
    public static String NotifyMsg = null;

    public static Push instance = null;
    public static Push getInstance() {
        Log.d(TAG, "getSocial");
        if(instance == null) {
            Log.d(TAG, "instance is null");
        }

        return instance;
    }

    private static final String TAG = "Messiah Push";

    public Push(Activity activity) {
        this.m_activity = activity;
        // Native registration runs at construction, before initialize can call NativeOnRegistered.
        this.NativeRegisterClass();
    }

    public void initialize() {
        instance = this;
        PushManager.init(this.m_activity, new PushManager.PushManagerCallback() {
            @Override
            public void onInitSuccess() {
                Log.i(TAG, "onInitSuccess");

                PushManager.startService();
                PushManager.applicationLifeListen(m_activity.getApplication());

                String devId = PushManager.getToken();
                // Init success is reported as true even without a token. Native code then gets an
                // empty string and can ask again through getPushDevId.
                if (devId != null) {
                    Push.DevId = devId;
                    Log.d(TAG, "devId=" + devId);
                    NativeOnRegistered(true, devId);
                } else {
                    Log.d(TAG, "devId=null");
                    NativeOnRegistered(true, "");
                }
            }

            @Override
            public void onInitFailed(String msg) {
                Log.e(TAG, "onInitFailed:" + msg);
                NativeOnRegistered(false, "");
            }
        });

        // Covers an app launched by tapping a notification. This runs right after init is
        // requested, without waiting for its callback.
        NotifyMessage notifyMessage = NotifyMessage.getFrom(this.m_activity);
        if (notifyMessage != null) {
            this.onPushNotification(notifyMessage);
        }
        // Click-report errors are logged and swallowed so startup continues.
        try{
            Log.i(TAG, "autoclick...start");
            PushManager.autoClickReport(this.m_activity, this.m_activity.getIntent());
        }catch(Exception e){
            Log.e(TAG, "autoclickerror");
        }
    }

    /**
     * Handles a notification tapped while the activity already exists, the same way initialize
     * handles the launch intent.
     */
    public void onNewIntent(Intent intent) {
        NotifyMessage notifyMessage = NotifyMessage.getFrom(intent);
        if(notifyMessage != null) {
            this.onPushNotification(notifyMessage);
        }
        try{
            Log.i(TAG, "autoclick...start");
            PushManager.autoClickReport(this.m_activity, intent);
        }catch(Exception e){
            Log.e(TAG, "autoclickerror");
        }
    }

    /**
     * Returns the cached token if there is one. Otherwise it asks the SDK and caches a non-null
     * answer, or returns an empty string so callers never get null. A null from the SDK is not
     * cached, so the next call asks again.
     */
    public static String getPushDevId() {
        Log.d(TAG, "getPushDevId");
        if(DevId != null) {
            return DevId;
        }

        String devId = PushManager.getToken();
        if(devId != null) {
            Push.DevId = devId;
            return devId;
        }

        return "";
    }

    private void onPushNotification(NotifyMessage msg) {
        Log.d(TAG, "getmsg:"+msg);

        Log.d(TAG, "new intent title: "+msg.getTitle());
        Log.d(TAG, "msg: "+msg.getMsg());
        Log.d(TAG, "passjsonstring:"+ msg.getPassJsonString());
        Log.d(TAG, "reqid: "+msg.getReqid());
        Log.d(TAG, "ext: "+msg.getExt());

        // JSONObject.put with a null value removes the key, so a missing field is simply absent
        // from the JSON.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("title", msg.getTitle());
            jsonObject.put("msg", msg.getMsg());
            jsonObject.put("passjsonstring",msg.getPassJsonString());
            jsonObject.put("reqid", msg.getReqid());
            jsonObject.put("ext", msg.getExt());
        } catch( JSONException e) {
            Log.e(TAG, "e: "+e);
            // On a JSON error, neither NotifyMsg nor native code is updated.
            return;
        }

        NotifyMsg = jsonObject.toString();
        NativeOnPushNotification(NotifyMsg);
    }

    public static String getNotification() {
        Log.d(TAG, "getNotification");
        if(NotifyMsg == null) {
            return "";
        }
        return NotifyMsg;
    }

    public static String getSdkVersion() {
        Log.d(TAG, "getSdkVersion");
        return PushManager.getSdkVersion();
    }

    public static void bindAccount(String Account,boolean isAlias,boolean replaceLastAccount) {
        PushManager.bindAccount(Account, isAlias, replaceLastAccount);
    }

    /**
     * Any exception from the SDK is reported as false, the same as notifications being off.
     */
    public static boolean checkNotifySetting() {
        Log.d(TAG, "checkNotifySetting");
        try {
            return PushManager.checkNotifySetting();
        }catch(Exception e){
            Log.e(TAG, "checkNotifySetting failed", e);
            return false;
        }
    }

    public static void goToNotificationSetting() {
        Log.d(TAG, "goToNotificationSetting");
        PushManager.goToNotificationSetting();
    }

    public static boolean newAlarm(String alarm_id, String title,String content,String jsonString) {
        return NativePushManager.newAlarm(alarm_id,title,content,jsonString);
    }

    public static boolean setAlarmTime(String alarm_id,int year, int month , int day,String hour_minute_second){
        return NativePushManager.setAlarmTime(alarm_id,year,month,day,hour_minute_second);
    }

    public static boolean setWeekRepeat(String alarm_id,int days){
        return NativePushManager.setWeekRepeat(alarm_id,days);
    }

    public static boolean setMonthRepeat(String alarm_id,int days){
        return NativePushManager.setMonthRepeat(alarm_id,days);
    }

    public static boolean setMonthRepeatBackwards(String alarm_id,int days){
        return NativePushManager.setMonthRepeatBackwards(alarm_id,days);
    }

    /**
     * Forwards to the SDK's setOnceNew variant.
     */
    public static boolean setOnce(String alarmId, int dayNum,int hour,int timezone_sec){
        return NativePushManager.setOnceNew(alarmId,dayNum,hour,timezone_sec);
    }

    public static boolean setOnceLater(String alarmId,int minute){
        return NativePushManager.setOnceLater(alarmId,minute);
    }

    public static boolean startAlarm(String alarm_id){
        return NativePushManager.startAlarm(alarm_id);
    }
    public static boolean stopPush(String alarm_id){
        return NativePushManager.stopPush(alarm_id);
    }
    public static boolean removeAlarm(String alarm_id){
        return NativePushManager.removeAlarm(alarm_id);
    }
    public static boolean removeAllAlarms(){
        return NativePushManager.removeAllAlarms();
    }
    private static HashMap<String, Integer> WeekConstant = null;
    /**
     * Builds the table on the first call. Combined values are sums of day flags, e.g. WORKDAY 31 =
     * 1+2+4+8+16 and WEEKEND 96 = 32+64. Lookup is case-sensitive, and an unknown key returns -1.
     */
    public static int getWeekConstant(String key) {
        if( WeekConstant == null ) {
            // Day bit flags: Monday is bit 0 through Sunday bit 6
            WeekConstant = new HashMap<>();
            WeekConstant.put("MONDAY",1);
            WeekConstant.put("TUESDAY",2);
            WeekConstant.put("WEDNESDAY",4);
            WeekConstant.put("THURSDAY",8);
            WeekConstant.put("FRIDAY",16);
            WeekConstant.put("SATURDAY",32);
            WeekConstant.put("SUNDAY",64);
            WeekConstant.put("WORKDAY",31);
            WeekConstant.put("WEEKEND",96);
            WeekConstant.put("EVERYDAY",127);
        }

        if( WeekConstant.containsKey(key)) {
            return WeekConstant.get(key);
        }

        return -1;
    }
    public static int getMonthDay(int day) {
        return PushConstants.MONTH_DAY(day);
    }

    public static int getMonthDayRange(int point1, int point2) {
        return PushConstants.MONTH_DAY_RANGE(point1, point2);
    }

    public static native void NativeOnRegistered(boolean result, String devId);
    public static native void NativeOnPushNotification(String json);
    public static native void NativeRegisterClass();

}
