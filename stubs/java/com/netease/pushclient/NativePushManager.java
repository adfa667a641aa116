// Stand-in for the push client's local alarms (NativePushManager): each alarm is kept in memory and scheduled with AlarmManager; when it fires, the push receiver shows it and a repeating alarm is scheduled again.
package com.netease.pushclient;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.netease.push.utils.NotifyMessage;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;

public class NativePushManager {
    private static final class Alarm {
        final String id;
        final NotifyMessage message;
        Calendar date = null;
        int hour = 0, minute = 0, second = 0;
        int weekDays = 0;
        int monthDays = 0;
        boolean monthBackwards = false;
        long onceAt = 0;

        Alarm(String id, NotifyMessage message) {
            this.id = id;
            this.message = message;
        }
    }

    private static final Map<String, Alarm> sAlarms = new HashMap<>();

    public static synchronized boolean newAlarm(String alarmId, String title, String content, String jsonString) {
        if (alarmId == null || alarmId.isEmpty()) {
            return false;
        }
        sAlarms.put(alarmId, new Alarm(alarmId, new NotifyMessage(title, content, jsonString, alarmId, "")));
        return true;
    }

    /** Month is 1..12; the time is "HH:mm:ss". It also sets the time of day of repeats. */
    public static synchronized boolean setAlarmTime(String alarmId, int year, int month, int day, String hourMinuteSecond) {
        Alarm alarm = sAlarms.get(alarmId);
        String[] hms = hourMinuteSecond.split(":");
        if (alarm == null || hms.length != 3) {
            return false;
        }
        try {
            alarm.hour = Integer.parseInt(hms[0]);
            alarm.minute = Integer.parseInt(hms[1]);
            alarm.second = Integer.parseInt(hms[2]);
        } catch (NumberFormatException e) {
            return false;
        }
        alarm.date = Calendar.getInstance();
        alarm.date.clear();
        alarm.date.set(year, month - 1, day, alarm.hour, alarm.minute, alarm.second);
        return true;
    }

    /** Days as a mask, Monday bit 0 to Sunday bit 6. */
    public static synchronized boolean setWeekRepeat(String alarmId, int days) {
        Alarm alarm = sAlarms.get(alarmId);
        if (alarm == null) {
            return false;
        }
        alarm.weekDays = days;
        return true;
    }

    /** Days of month as a PushConstants mask. */
    public static synchronized boolean setMonthRepeat(String alarmId, int days) {
        return setMonthDays(alarmId, days, false);
    }

    /** As setMonthRepeat, counting day 1 as the last day of the month. */
    public static synchronized boolean setMonthRepeatBackwards(String alarmId, int days) {
        return setMonthDays(alarmId, days, true);
    }

    private static boolean setMonthDays(String alarmId, int days, boolean backwards) {
        Alarm alarm = sAlarms.get(alarmId);
        if (alarm == null) {
            return false;
        }
        alarm.monthDays = days;
        alarm.monthBackwards = backwards;
        return true;
    }

    /** Once, dayNum days from today at hour:00, both counted in the zone timezoneSec east of UTC. */
    public static synchronized boolean setOnceNew(String alarmId, int dayNum, int hour, int timezoneSec) {
        Alarm alarm = sAlarms.get(alarmId);
        if (alarm == null) {
            return false;
        }
        Calendar at = Calendar.getInstance(new SimpleTimeZone(timezoneSec * 1000, "alarm"));
        at.add(Calendar.DAY_OF_MONTH, dayNum);
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        alarm.onceAt = at.getTimeInMillis();
        return true;
    }

    public static synchronized boolean setOnceLater(String alarmId, int minute) {
        Alarm alarm = sAlarms.get(alarmId);
        if (alarm == null) {
            return false;
        }
        alarm.onceAt = System.currentTimeMillis() + minute * 60_000L;
        return true;
    }

    /** Schedules the alarm's next time; false when it has none in the future. */
    public static synchronized boolean startAlarm(String alarmId) {
        Alarm alarm = sAlarms.get(alarmId);
        long at = alarm == null ? -1 : nextTime(alarm, System.currentTimeMillis());
        if (at < 0) {
            return false;
        }
        Context context = PushManager.context();
        context.getSystemService(AlarmManager.class).setExact(AlarmManager.RTC_WAKEUP, at, pendingIntent(context, alarm));
        return true;
    }

    public static synchronized boolean stopPush(String alarmId) {
        Alarm alarm = sAlarms.get(alarmId);
        if (alarm == null) {
            return false;
        }
        Context context = PushManager.context();
        context.getSystemService(AlarmManager.class).cancel(pendingIntent(context, alarm));
        return true;
    }

    public static synchronized boolean removeAlarm(String alarmId) {
        boolean stopped = stopPush(alarmId);
        sAlarms.remove(alarmId);
        return stopped;
    }

    public static synchronized boolean removeAllAlarms() {
        for (String id : sAlarms.keySet().toArray(new String[0])) {
            removeAlarm(id);
        }
        return true;
    }

    /** A fired alarm that repeats is scheduled again; one that does not is done. */
    static synchronized void alarmFired(String alarmId) {
        Alarm alarm = alarmId == null ? null : sAlarms.get(alarmId);
        if (alarm != null && (alarm.weekDays != 0 || alarm.monthDays != 0)) {
            startAlarm(alarmId);
        }
    }

    private static PendingIntent pendingIntent(Context context, Alarm alarm) {
        Intent intent = alarm.message.putInto(new Intent(PushClientReceiver.ACTION_NOTIFY))
                .setPackage(context.getPackageName()).putExtra(PushClientReceiver.EXTRA_ALARM_ID, alarm.id);
        return PendingIntent.getBroadcast(context, alarm.id.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The first time after now that the alarm is due, or -1. */
    private static long nextTime(Alarm alarm, long now) {
        if (alarm.onceAt > 0) {
            return alarm.onceAt > now ? alarm.onceAt : -1;
        }
        if (alarm.weekDays == 0 && alarm.monthDays == 0) {
            return alarm.date != null && alarm.date.getTimeInMillis() > now ? alarm.date.getTimeInMillis() : -1;
        }
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(now);
        day.set(Calendar.HOUR_OF_DAY, alarm.hour);
        day.set(Calendar.MINUTE, alarm.minute);
        day.set(Calendar.SECOND, alarm.second);
        day.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < 62; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            if (day.getTimeInMillis() <= now) {
                continue;
            }
            // Calendar counts Sunday as 1; the mask counts Monday as bit 0.
            int weekBit = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            int dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
            int monthBit = alarm.monthBackwards ? day.getActualMaximum(Calendar.DAY_OF_MONTH) - dayOfMonth : dayOfMonth - 1;
            if ((alarm.weekDays & (1 << weekBit)) != 0 || (alarm.monthDays & (1 << monthBit)) != 0) {
                return day.getTimeInMillis();
            }
        }
        return -1;
    }
}
