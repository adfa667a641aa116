/*
 * Drives a guest login through the age page under Robolectric: StandInServer is told to ask for an
 * age, the engine's Channel starts a guest login, and the test walks the screens that open one
 * over another. The user's picks on the age page and its date dialog are made with taps spaced
 * past the buttons' quick-tap guard. The game's result is handed back by hand before the engine's
 * callback is checked. The asserts then read both the engine's last callback and the request body
 * the server kept.
 */
package com.netease.mpay.oversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;

import com.netease.game.GameStart;
import com.netease.messiah.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.StandInServer;

/** The age page a login opens when the server answers minor status 300 (no birthday yet); the login waits for it. */
@RunWith(RobolectricTestRunner.class)
public class MinorLoginTest {
    private static final String DONE = "Channel.NativeOnLoginDoneWithDetail(";

    /** The user's tap on a control, a while after the last one (the SDK's buttons ignore quick second taps). */
    private static void tap(View control) {
        // Moving the main looper's clock one second on puts this click outside the window in which
        // a second tap is dropped, and the idle after the click runs what it posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        control.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewGuestWithoutBirthdayPicksItOnTheAgePageAndTheLoginGoesOn() throws Exception {
        StandInServer server = StandInServer.get();
        server.askAge();
        Activity game = GameStart.start().get();
        Channel.getInstance().setPropInt("LOGIN_TYPE", 4);
        Channel.getInstance().login();
        GameStart.settle();
        Activity login = GameStart.screen(game);
        // The server answers the new guest with minor status 300: the age page (LvuPage, launch 33) opens over the
        // login, which waits.
        Activity page = GameStart.screen(login);
        assertEquals(33, page.getIntent().getIntExtra("launch_type", -1));
        assertNotNull(GameStart.find(page.getWindow().getDecorView(), "Lvu select region Japan"));
        // Null here means the engine has heard no login result yet, so the login is held while the
        // age page is open.
        assertNull(GameStart.last(DONE));
        // The user picks a birthday and confirms.
        tap(page.findViewById(R.id.netease_mpay_oversea__lvu_date_text));
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.netease_mpay_oversea__date_picker)).updateDate(1990, 6, 20);
        tap(GameStart.find(picker.getWindow().getDecorView(), "Confirm sure"));
        tap(page.findViewById(R.id.netease_mpay_oversea__positive_button));
        // The second Confirm sure sits on the dialog that the positive button opens, so the latest
        // dialog is looked up again rather than reusing the picker.
        tap(GameStart.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Confirm sure"));
        GameStart.settle();
        // The server keeps it; the page closes and the login goes on with the user's new minor status (an adult: 0).
        assertTrue(page.isFinishing());
        assertTrue(login.isFinishing());
        // Robolectric does not carry a finished activity's result back by itself, so the login's
        // result code and intent are passed to the game as its onActivityResult would get them.
        shadowOf(game).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        GameStart.settle();
        assertEquals(DONE + "0)", GameStart.last(DONE));
        String kept = server.last("/api/kid_protect/update_birthday").body;
        // The trailing & stops a UIN that is only the start of a longer id from matching.
        assertTrue(kept, kept.contains("user_id=" + Channel.getInstance().getPropStr("UIN") + "&")
                && kept.contains("iso_code=JP&birthday=20071990"));
        assertEquals(0, Channel.getInstance().getPropInt("MINOR_STATUS", -1));
    }
}
