/*
 * Checks date strings and writes events, with optional reminders, into Android's calendar provider
 * through a ContentResolver. addCalendarEvent parses both dates first, then looks up a calendar by
 * display name or takes any calendar, and creates a local calendar when the lookup finds nothing.
 * It then inserts the event and finally a reminder tied to the new event id. Every failure,
 * whether a bad date, a null insert result or an exception, ends in false rather than a throw, and
 * no state is kept between calls.
 */
package com.netease.ntunisdk.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Adds events to the device's calendar provider for SdkCalendar. */
public class CalendarReminderUtils {
    private static final String TAG = "UniSDK Calendar";
    /**
     * Parsed in Locale.US and in the device's default time zone, so a time of 09:00:00 means nine
     * in the morning on the device's clock.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** True for a real date in the form yyyy-MM-dd HH:mm:ss. */
    public static boolean checkDateFormat(String date) {
        return parse(date) != null;
    }

    private static Date parse(String date) {
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        // A new formatter on each call, because a SimpleDateFormat must not be shared across
        // threads without locking.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        // Non-lenient parsing rejects out-of-range fields, such as month 13 or day 31 in a 30-day
        // month, instead of rolling them into the next month.
        format.setLenient(false);
        try {
            return format.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Writes the event into the calendar named by calendarTitle (made under calendarName and
     * accountName when missing), or into the first calendar there is (one made for the app when
     * there is none), with a reminder alarmTime minutes ahead when needAlarm is set.
     */
    public static boolean addCalendarEvent(Context context, String title, String startDate, String endDate,
                                           String description, String location, String calendarTitle,
                                           String calendarName, String accountName, boolean allDay,
                                           boolean needAlarm, int alarmTime) {
        Date start = parse(startDate);
        Date end = parse(endDate);
        // Both dates must parse before the provider is touched at all.
        if (start == null || end == null) {
            return false;
        }
        try {
            ContentResolver resolver = context.getContentResolver();
            // An existing matching calendar is reused as is. Creation happens only when this
            // returns -1.
            long calendarId = findCalendar(resolver, calendarTitle);
            if (calendarId < 0) {
                // Without a calendarTitle, the created calendar takes the app's label as its
                // display name and name, and the package name as its account. With a title, the
                // caller's calendarName and accountName are used.
                String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
                boolean named = !TextUtils.isEmpty(calendarTitle);
                calendarId = addCalendarAccount(resolver, named ? calendarTitle : appName,
                        named ? calendarName : appName, named ? accountName : context.getPackageName());
            }
            // Still -1 here means creating the calendar failed too, so no event is written.
            if (calendarId < 0) {
                return false;
            }
            ContentValues event = new ContentValues();
            event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            event.put(CalendarContract.Events.TITLE, title);
            event.put(CalendarContract.Events.DESCRIPTION, description);
            event.put(CalendarContract.Events.EVENT_LOCATION, location);
            // DTSTART and DTEND are milliseconds since the epoch, from dates read in the default
            // time zone, which EVENT_TIMEZONE also records.
            event.put(CalendarContract.Events.DTSTART, start.getTime());
            event.put(CalendarContract.Events.DTEND, end.getTime());
            event.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
            event.put(CalendarContract.Events.HAS_ALARM, needAlarm ? 1 : 0);
            event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            // A null Uri means the provider did not insert the event.
            Uri eventUri = resolver.insert(CalendarContract.Events.CONTENT_URI, event);
            if (eventUri == null) {
                return false;
            }
            if (needAlarm) {
                ContentValues reminder = new ContentValues();
                // The reminder refers to the event by the row id at the end of the returned Uri.
                reminder.put(CalendarContract.Reminders.EVENT_ID, ContentUris.parseId(eventUri));
                // Minutes before the start at which the alert fires: alarmTime 15 alerts a quarter
                // of an hour ahead.
                reminder.put(CalendarContract.Reminders.MINUTES, alarmTime);
                reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                // If this insert fails, the event stays in the calendar but the call still reports
                // false.
                if (resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder) == null) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "addCalendarEvent: " + e);
            return false;
        }
    }

    /** The id of the calendar with that display name (any calendar when the name is empty), or -1. */
    private static long findCalendar(ContentResolver resolver, String calendarTitle) {
        // With no title the query has no selection, so any calendar matches and the first row
        // returned is taken.
        boolean any = TextUtils.isEmpty(calendarTitle);
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID},
                any ? null : CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + " = ?",
                any ? null : new String[]{calendarTitle}, null);
        // A null cursor is treated as no match.
        if (cursor == null) {
            return -1;
        }
        try {
            // An empty result also gives -1, and the cursor is closed on both paths.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /** A local calendar account for the app, as a sync adapter adds one; its id, or -1. */
    private static long addCalendarAccount(ContentResolver resolver, String title, String name, String accountName) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.NAME, name);
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
        // A local account type marks a calendar that belongs to no synced account.
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, title);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF4285F4);
        // Owner access lets events be added to the calendar created here.
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, accountName);
        // The sync-adapter flag and the account name and type in the Uri must match the values
        // inserted, or the provider refuses to create the calendar row.
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
        Uri added = resolver.insert(uri, values);
        // parseId reads the new row id from the end of the returned Uri. A null Uri gives -1.
        return added == null ? -1 : ContentUris.parseId(added);
    }
}
