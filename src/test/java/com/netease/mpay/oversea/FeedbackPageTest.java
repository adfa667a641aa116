package com.netease.mpay.oversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.netease.game.GameStart;
import com.netease.messiah.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.StandInServer;

/** The feedback page (the engine's openFeedback, launch 26) after a guest login. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackPageTest {

    /** The user's tap on a control, a while after the last one (the SDK's buttons ignore quick second taps). */
    private static void tap(View control) throws InterruptedException {
        // Advances the main looper a second before clicking, then settles the work the click
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        control.performClick();
        GameStart.settle();
    }

    /** The engine opens the feedback page and the user writes text in it. */
    private static Activity openAndWrite(Activity game, String text) throws Exception {
        Channel.getInstance().extendFunc("{\"methodId\":\"openFeedback\"}");
        GameStart.settle();
        // The page the openFeedback call started, built on top of the game.
        Activity page = GameStart.screen(game);
        ((EditText) page.findViewById(R.id.netease_mpay_oversea__feedback_content)).setText(text);
        return page;
    }

    @Test
    public void sentFeedbackIsKeptByTheServerAndTheEngineHearsTrue() throws Exception {
        Activity game = GameStart.guest(GameStart.start().get());
        Activity page = openAndWrite(game, "The bridge level freezes");
        tap(page.findViewById(R.id.netease_mpay_oversea__positive_button));
        // The stored device's user id, under which the server keeps the sent text.
        String device = new AccountInfoRequest(game, SdkContext.getInstance().getGameId()).getDeviceStore().loadDevice().userId;
        // The server kept exactly the written text for this device.
        assertEquals("The bridge level freezes", StandInServer.get().infoEmail(device));
        assertTrue(page.isFinishing());
        assertTrue(GameStart.lastExtendFunc("{\"methodId\":\"openFeedback\"").getBoolean("result"));
    }

    @Test
    public void anEmptyFeedbackIsRefusedOnThePage() throws Exception {
        Activity game = GameStart.guest(GameStart.start().get());
        Activity page = openAndWrite(game, "");
        // Counted after the page opens, so any request from the tap would show.
        int sent = StandInServer.get().requests("/api/users/info/email").size();
        tap(page.findViewById(R.id.netease_mpay_oversea__positive_button));
        assertEquals(sent, StandInServer.get().requests("/api/users/info/email").size());
        // An empty text keeps the page open and gives the engine no answer.
        assertFalse(page.isFinishing());
        assertNull(GameStart.lastExtendFunc("{\"methodId\":\"openFeedback\""));
    }

    @Test
    public void aFailedSendKeepsThePageAndClosingItGivesFalse() throws Exception {
        Activity game = GameStart.guest(GameStart.start().get());
        Activity page = openAndWrite(game, "Lost my items");
        StandInServer server = StandInServer.get();
        // The host the guest login used, taken down so the feedback send fails.
        String host = server.last("/api/users/login/guest").host;
        server.setDown(host, true);
        try {
            tap(page.findViewById(R.id.netease_mpay_oversea__positive_button));
        } finally {
            // The host comes back up even when the tap throws, so later steps reach the server
            // again.
            server.setDown(host, false);
        }
        // The failure is shown on the page, which stays open; the engine hears nothing yet.
        assertNotNull(GameStart.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Login fetch config network error"));
        assertFalse(page.isFinishing());
        assertNull(GameStart.lastExtendFunc("{\"methodId\":\"openFeedback\""));
        ShadowDialog.getLatestDialog().dismiss();
        // The title bar's close button.
        tap(page.findViewById(R.id.netease_mpay_oversea__title_bar_close));
        assertTrue(page.isFinishing());
        // Closing the page after the failure gives the engine a false result.
        assertFalse(GameStart.lastExtendFunc("{\"methodId\":\"openFeedback\"").getBoolean("result"));
    }
}
