/*
 * Tests the calendar plug-in's addEvent, sent from the engine through Channel.extendFunc. The
 * permission module first shows its own explaining dialog. A positive click leads to the system's
 * permission request, which the test answers through GameStart.answerPermissions. Depending on the
 * answer, the plug-in either replies with a denial or inserts the event and its reminder through
 * the content resolver, whose shadow records each insert. The same event JSON is sent three times
 * in order: refused, granted, then with a bad date. The insert count builds up across these steps.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.CalendarContract;

import com.netease.game.GameStart;
import com.netease.messiah.Channel;
import com.netease.ntunisdk.modules.api.ModulesManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/**
 * SdkCalendar's addEvent from the engine: the permission module asks for the calendar (its
 * explaining dialog, then the system's), and the event goes into the calendar provider.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkCalendarTest {

    private static JSONObject answer() throws Exception {
        // The plug-in's most recent reply, as recorded by GameStart.
        return GameStart.lastExtendFunc("");
    }

    /** The system's answer, through the activity, which hands it to the channel and its modules. */
    private static void answerSystem(Activity game, int... results) {
        // Checks that the system was asked for read and write together, in that order, since the
        // results passed next are matched to the permissions by position.
        assertEquals("[android.permission.READ_CALENDAR, android.permission.WRITE_CALENDAR]",
                java.util.Arrays.toString(shadowOf(game).getLastRequestedPermission().requestedPermissions));
        GameStart.answerPermissions(game, results);
    }

    @Test
    public void addEventAsksForTheCalendarAndWritesTheEvent() throws Exception {
        Activity game = GameStart.start().get();
        // In a new process the game activity is the modules' first host; here an earlier test's may be.
        ModulesManager.getInst().reInit(game);
        // The event runs from 20:00 to 21:00 with a reminder 15 minutes before it; the same string
        // is reused in all three steps.
        String event = new JSONObject().put("methodId", "addEvent").put("channel", "calendar")
                .put("title", "Guild war").put("startDate", "2026-12-20 20:00:00").put("endDate", "2026-12-20 21:00:00")
                .put("notes", "Bring potions").put("needAlarm", true).put("alarmTime", 15).toString();

        // The user lets the dialog through but refuses the system's second question.
        Channel.getInstance().extendFunc(event);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("为了进行日历日程添加，请授予日历的权限。", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, so the system request is actually made before
        // answerSystem inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        // Only READ is granted in the shadow, matching the answer given next: read granted, write
        // denied.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        answerSystem(game, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals("由于缺少权限，功能无法正常运行。", ShadowToast.getTextOfLatestToast());
        JSONObject refused = answer();
        assertEquals(-2, refused.getInt("errorCode"));
        assertEquals("requestPermission denial", refused.getString("errorMsg"));
        ShadowContentResolver resolver = shadowOf(game.getContentResolver());
        // The refusal must leave the provider untouched, with no insert at all.
        assertEquals(0, resolver.getInsertStatements().size());

        // Asked again, the user grants it: the event lands in the device's calendar with its reminder.
        RoboCursor calendars = new RoboCursor();
        calendars.setColumnNames(java.util.Collections.singletonList(CalendarContract.Calendars._ID));
        calendars.setResults(new Object[][]{{7L}});
        resolver.setCursor(CalendarContract.Calendars.CONTENT_URI, calendars);
        Channel.getInstance().extendFunc(event);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With WRITE granted as well, the shadow now holds both permissions, matching the two
        // GRANTED results.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        answerSystem(game, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        JSONObject added = answer();
        // The whole reply is the failure message, so a wrong respCode shows what the plug-in said.
        assertEquals(added.toString(), 0, added.getInt("respCode"));
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        ContentValues row = inserts.get(0).getContentValues();
        // The first insert is the event and the second is its reminder, so the order of the two
        // inserts matters.
        assertEquals(CalendarContract.Events.CONTENT_URI, inserts.get(0).getUri());
        assertEquals(7L, (long) row.getAsLong(CalendarContract.Events.CALENDAR_ID));
        assertEquals("Guild war", row.getAsString(CalendarContract.Events.TITLE));
        // 20:00 to 21:00 parses to start and end values exactly 3,600,000 ms apart, whatever the
        // time zone, since both dates are read the same way.
        assertEquals(60 * 60 * 1000L, row.getAsLong(CalendarContract.Events.DTEND) - row.getAsLong(CalendarContract.Events.DTSTART));
        assertEquals(15, (int) inserts.get(1).getContentValues().getAsInteger(CalendarContract.Reminders.MINUTES));

        // A date the plug-in cannot read is refused before anything is written.
        Channel.getInstance().extendFunc(new JSONObject(event).put("startDate", "20.12.2026").toString());
        assertEquals("checkDateFormat is false", answer().getString("respMsg"));
        // Still 2, the inserts from the granted step, so nothing new was written.
        assertEquals(2, resolver.getInsertStatements().size());
    }
}
