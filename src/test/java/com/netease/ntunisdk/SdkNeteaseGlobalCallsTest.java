/*
 * Drives the engine-facing Channel singleton through extendFunc and login, then checks what the
 * engine heard through GameStart's recorded callbacks, what StandInServer received and what the
 * account SDK put on screen. Each test begins with GameStart.start, and GameStart.settle runs
 * after every call so that queued work and opened screens have finished before anything is
 * asserted. The call helper sends one JSON request and reads back the latest extendFunc answer for
 * the same method id. Screens are stepped through with GameStart.screen and follow, and dialogs
 * are answered through ShadowAlertDialog.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.netease.game.GameStart;
import com.netease.messiah.Channel;
import com.netease.mpay.oversea.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.net.URLDecoder;
import java.time.Duration;

import standin.StandInServer;

/**
 * The main channel's extendFunc calls into the account SDK: the auto-login check, the e-mail upload, the guest
 * login, the kept guest's migration, the AAS dialog and forbidden channels.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkNeteaseGlobalCallsTest {
    /**
     * Prefix of the engine callback that reports a login's result; the tests compare
     * GameStart.last(DONE) with DONE plus the code and a closing parenthesis, so a successful
     * login reads Channel.NativeOnLoginDoneWithDetail(0).
     */
    private static final String DONE = "Channel.NativeOnLoginDoneWithDetail(";

    /** The engine's extendFunc call; what it answered the engine. */
    private static JSONObject call(String methodId, String more) throws Exception {
        // The request is built by joining strings, so more must be empty or start with a comma
        // followed by valid JSON members: for uploadEmail with ,"email":"x" the sent text is
        // {"methodId":"uploadEmail","email":"x"}.
        Channel.getInstance().extendFunc("{\"methodId\":\"" + methodId + "\"" + more + "}");
        GameStart.settle();
        // The answer is looked up by the request's opening text up to the method id's closing
        // quote, and settle has to run first so that the answer is already recorded.
        return GameStart.lastExtendFunc("{\"methodId\":\"" + methodId + "\"");
    }

    @Test
    public void shouldAutoLoginOnlyWithAStoredLogin() throws Exception {
        Activity game = GameStart.start().get();
        // On a fresh start nothing is stored yet, so the answer is false; GameStart.guest then
        // logs a guest in, and that stored login is what the second start finds.
        assertFalse(call("shouldAutoLogin", "").getBoolean("result"));
        GameStart.guest(game);
        // The game's next start finds the stored login.
        GameStart.start();
        assertTrue(call("shouldAutoLogin", "").getBoolean("result"));
    }

    @Test
    public void uploadEmailHandsTheAddressToTheLoggedInUser() throws Exception {
        // The guest login gives Channel a UIN, which the upload has to send as the user id.
        GameStart.guest(GameStart.start().get());
        JSONObject answer = call("uploadEmail", ",\"email\":\"knight@example.com\"");
        assertTrue(answer.toString(), answer.getBoolean("result"));
        assertEquals(0, answer.getInt("code"));
        // The body is form-encoded, so it is URL-decoded before its fields are matched; the &
        // after the user id keeps a longer id that starts with the same digits from matching.
        String sent = URLDecoder.decode(StandInServer.get().last("/api/users/info/email").body, "UTF-8");
        assertTrue(sent, sent.contains("user_id=" + Channel.getInstance().getPropStr("UIN") + "&") && sent.contains("&email=knight@example.com"));
    }

    @Test
    public void guestLoginLogsInAsTheGuestChannelOrAsANewGuestWhenLogoutClearsIt() throws Exception {
        Activity game = GameStart.start().get();
        // CLEAR_GUEST_WHEN_LOGOUT 0: the guest channel's login.
        Channel.getInstance().extendFunc("{\"methodId\":\"guestLogin\"}");
        // With CLEAR_GUEST_WHEN_LOGOUT left at 0, the call opens one screen, and GameStart.screen
        // runs it so that the login finishes before the callback is read.
        GameStart.settle();
        GameStart.screen(game);
        assertEquals(DONE + "0)", GameStart.last(DONE));
        // scene=login_bind marks this first guest login; the second one below must send
        // switch_account with this UIN as origin_user_id.
        assertTrue(StandInServer.get().last("/api/users/login/guest").body.endsWith("&scene=login_bind"));
        // Kept so the later guest can be shown to be a different account.
        String first = Channel.getInstance().getPropStr("UIN");
        // 1: a new guest, which asks for the storage where the guest is kept.
        Channel.getInstance().setPropInt("CLEAR_GUEST_WHEN_LOGOUT", 1);
        Channel.getInstance().extendFunc("{\"methodId\":\"guestLogin\"}");
        GameStart.settle();
        // With clearing on, the call opens a page and the page opens the storage screen, so each
        // screen is reached from the one before it.
        Activity page = GameStart.screen(game);
        Activity storage = GameStart.screen(page);
        // The storage screen's dialog is confirmed first; only after that comes the permission
        // request, which is answered as granted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameStart.settle();
        GameStart.answerPermissions(storage, PackageManager.PERMISSION_GRANTED);
        GameStart.settle();
        assertTrue(storage.isFinishing());
        // GameStart.follow is given the whole chain, game, page and storage, so the game can pick
        // up the login that ended in the storage screen; after it the page is finishing too.
        GameStart.follow(game, page, storage);
        assertTrue(page.isFinishing());
        assertTrue(StandInServer.get().last("/api/users/login/guest").body.contains("&scene=switch_account&origin_user_id=" + first));
        assertEquals(DONE + "0)", GameStart.last(DONE));
        // A new guest has a different UIN from the first login's.
        assertNotEquals(first, Channel.getInstance().getPropStr("UIN"));
    }

    @Test
    public void guestLoginFindsTheDevicesGuest() throws Exception {
        Activity game = GameStart.start().get();
        // LOGIN_TYPE 4 makes a new guest and returns its UIN; guestLogin, with clearing left at 0,
        // has to reach this same account.
        String guest = GameStart.login(game, 4, null);
        // CLEAR_GUEST_WHEN_LOGOUT 0: the guest channel's login finds the guest the device has.
        Channel.getInstance().extendFunc("{\"methodId\":\"guestLogin\"}");
        GameStart.settle();
        GameStart.follow(game);
        assertEquals(DONE + "0)", GameStart.last(DONE));
        assertEquals(guest, Channel.getInstance().getPropStr("UIN"));
    }

    @Test
    public void transferPNGuestMovesTheKeptGuestIntoAnAccount() throws Exception {
        Activity game = GameStart.start().get();
        // A guest that the game's older version kept on the device.
        File kept = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "UniSDK/guest.json");
        // The guest file sits at UniSDK/guest.json under the app's external files folder; mkdirs
        // creates UniSDK because FileWriter does not create missing parent folders.
        kept.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(kept)) {
            out.write("{\"uid\":\"legacy-7\"}");
        }
        // The answer's result object says whether such a file exists and gives the uid it holds.
        JSONObject need = call("needTransferPNGuest", "").getJSONObject("result");
        assertTrue(need.getBoolean("hasLocalGuest"));
        assertEquals("legacy-7", need.getString("uid"));
        // The migration page asks; the player agrees and the account server moves the device's guest into an account.
        Channel.getInstance().extendFunc("{\"methodId\":\"transferPNGuest\"}");
        GameStart.settle();
        Activity page = GameStart.screen(game);
        // getIntExtra's default of -1 makes a missing launch_type fail the check against the value
        // the migration page is expected to carry.
        assertEquals(37, page.getIntent().getIntExtra("launch_type", -1));
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(asked).getMessage().toString().startsWith("Pn guest migrate tips"));
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameStart.settle();
        // Confirming the dialog finishes the page; follow then brings the login back to the game.
        assertTrue(page.isFinishing());
        GameStart.follow(game, page);
        String sent = StandInServer.get().last("/api/users/login/v2/pn/migrate_account").body;
        // The migrate request's body has to begin with the device_id field.
        assertTrue(sent, sent.startsWith("device_id=device"));
        assertEquals(DONE + "0)", GameStart.last(DONE));
        // A non-empty UIN shows that the migration ended in a login.
        assertFalse(Channel.getInstance().getPropStr("UIN").isEmpty());
        // The kept guest is gone from the device.
        assertFalse(call("needTransferPNGuest", "").getJSONObject("result").getBoolean("hasLocalGuest"));
    }

    @Test
    public void showAASDialogShowsTheMessageAndItsRules() throws Exception {
        GameStart.start();
        // The triple backslashes put \" into the JSON, so the message the SDK reads has plain
        // quotes around ff_rules and rules; the dialog shows only the ntsdk tag's text, which
        // makes the visible text "Play fair. Rules".
        call("showAASDialog", ",\"message\":\"Play fair. <ntsdk action=\\\"ff_rules\\\" href=\\\"rules\\\">Rules</ntsdk>\",\"extra\":\"No cheats.\"");
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is the TextView itself, and its text is a Spanned that holds the rules
        // link as a ClickableSpan.
        TextView text = (TextView) shadowOf(shown).getView();
        assertTrue(shown.isShowing());
        assertEquals("Play fair. Rules", text.getText().toString());
        // The rules link opens the extra text.
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        GameStart.settle();
        AlertDialog rules = ShadowAlertDialog.getLatestAlertDialog();
        // The link opens a second dialog, so the latest dialog has to differ from the first, and
        // its text is the extra field.
        assertNotEquals(shown, rules);
        assertEquals("No cheats.", ((TextView) shadowOf(rules).getView()).getText().toString());
    }

    @Test
    public void aForbiddenChannelLeavesTheChannelList() throws Exception {
        Activity game = GameStart.start().get();
        // The forbidden list is set before login so that the channel screen is built without it;
        // the id is sent as facebook, while the list is checked by the label Facebook.
        Channel.getInstance().extendFunc("{\"methodId\":\"setForbidChannels\",\"channels\":[\"facebook\"]}");
        Channel.getInstance().login();
        GameStart.settle();
        Activity channels = GameStart.screen(game);
        // One second of main-looper time lets the channel buttons take the click, since they
        // ignore a click that comes within 300 ms of the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        GameStart.click(channels, "Login channel more");
        GameStart.settle();
        View list = channels.getWindow().getDecorView();
        // Google still being listed shows that the full list did open, so Facebook's absence does
        // not just mean the page is empty.
        assertNotNull(GameStart.find(list, "Google"));
        assertNull(GameStart.find(list, "Facebook"));
    }

    @Test
    public void hideLoginCloseButtonHidesTheScanPagesClose() throws Exception {
        Activity game = GameStart.start().get();
        Channel.getInstance().extendFunc("{\"methodId\":\"hideLoginCloseButton\"}");
        Channel.getInstance().login();
        GameStart.settle();
        Activity channels = GameStart.screen(game);
        // Each click gets its own second of looper time for the same click guard: the first click
        // opens the full list, the second opens the scan page.
        for (String channel : new String[]{"Login channel more", "Scan login"}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            GameStart.click(channels, channel);
            GameStart.settle();
        }
        View page = channels.findViewById(R.id.netease_mpay_oversea__qrcode_image);
        // findViewById searches a view and its descendants only, so the walk climbs from the QR
        // image up through its parents until one of them holds the close button.
        while (page.findViewById(R.id.netease_mpay_oversea__close) == null) {
            page = (View) page.getParent();
        }
        // INVISIBLE rather than GONE: the button keeps its space in the layout but is not shown.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.netease_mpay_oversea__close).getVisibility());
    }
}
