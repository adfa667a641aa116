/*
 * Plays a user through the e-mail register, code and password pages and the user centre's security
 * e-mail pages, under Robolectric against StandInServer. Tests reach the pages through the
 * engine's login or openManager, type into fields by id, press by id or by text with a one-second
 * step so taps are not dropped, and read the dialog each step leaves. Mailed codes come from the
 * server's sentCode, and post sends requests as another device would, both to prepare accounts and
 * to check what the server kept. Screens opened through screen(from) are finished after each test.
 */
package com.netease.mpay.oversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.netease.game.GameStart;
import com.netease.messiah.Channel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The e-mail pages (register, code, password) and the security e-mail pages, from the engine's calls, as the user. */
@RunWith(RobolectricTestRunner.class)
public class SecurityEmailPagesTest {
    private final List<Activity> screens = new ArrayList<>();
    /**
     * Set by each test, directly or through guest(), before channelList or securityEmailTab starts
     * screens from it.
     */
    private Activity game;

    @After
    public void leaveScreens() {
        // Finishing every recorded screen keeps a flow left open by one test out of the next.
        for (Activity screen : screens) {
            screen.finish();
        }
    }

    private Activity screen(Activity from) throws Exception {
        Activity screen = GameStart.screen(from);
        screens.add(screen);
        return screen;
    }

    /** The channel list that the engine's login opens. */
    private Activity channelList() throws Exception {
        Channel.getInstance().login();
        GameStart.settle();
        return screen(game);
    }

    /** A press of the view with that id, a moment after the last one (the pages ignore taps 300 ms apart). */
    private static void press(Activity screen, int id) throws Exception {
        // The one-second step of the main looper's clock is well past the 300 ms gap, so
        // consecutive presses are all taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(id).performClick();
        GameStart.settle();
    }

    /** A tap on the control that shows text, a moment after the last one. */
    private static void tap(Activity screen, String text) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        GameStart.click(screen, text);
        GameStart.settle();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** A form post to the stand-in server, as another device sends it; its JSON answer. */
    private static JSONObject post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(StandInServer.get().httpUrl() + path).openConnection();
        // setDoOutput and the write make this a POST; getInputStream throws on an error status, so
        // a refused post fails the test instead of returning an answer.
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The message of the dialog the page shows last, or null. */
    private static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog is still the latest one, so isShowing is checked to give null after a
        // dismiss; String.valueOf turns the CharSequence message into text.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void theRegisterPageMakesTheAccountWithTheMailedCodeAndLogsIn() throws Exception {
        game = GameStart.start().get();
        Activity channels = channelList();
        tap(channels, "Hydra email");
        press(channels, R.id.netease_mpay_oversea__hydra_email_register);
        String address = "newcomer@standin.test";
        type(channels, R.id.netease_mpay_oversea__hydra_email_text, address);
        // the password the page checks, left empty: refused, no code is sent
        press(channels, R.id.netease_mpay_oversea__positive_button);
        assertEquals(PluginHelper.getString(channels, R.string.netease_mpay_oversea__set_password), shownMessage());
        // A null sentCode shows no code was mailed to the address.
        assertNull(StandInServer.get().sentCode(address));
        // Dismissing the dialog lets the next shownMessage see only a dialog raised later.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        type(channels, R.id.netease_mpay_oversea__hydra_email_password_text, "chosen123");
        press(channels, R.id.netease_mpay_oversea__positive_button);
        String code = StandInServer.get().sentCode(address);
        assertNotNull(code);
        // a wrong code is refused on the code page: the server's message, the page stays, the engine hears nothing
        type(channels, R.id.netease_mpay_oversea__hydra_email_code, code.equals("000000") ? "111111" : "000000");
        press(channels, R.id.netease_mpay_oversea__positive_button);
        assertEquals("wrong verification code", shownMessage());
        assertNull(GameStart.last("Channel.NativeOnLoginDoneWithDetail"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // the mailed code makes the account, which logs in with its address and password
        type(channels, R.id.netease_mpay_oversea__hydra_email_code, code);
        press(channels, R.id.netease_mpay_oversea__positive_button);
        // Both the verify and the login requests carry the password typed on the first page, so it
        // was kept across the code page.
        StandInServer.Request verify = StandInServer.get().last("/api/users/login/v2/email/verify");
        assertTrue(verify.body, verify.body.contains("verify_code=" + code) && verify.body.contains("password=chosen123"));
        StandInServer.Request login = StandInServer.get().last("/api/users/login/v2/email/login");
        assertTrue(login.body, login.body.contains("email=newcomer%40standin.test") && login.body.contains("password=chosen123"));
        assertEquals("Channel.NativeOnLoginDoneWithDetail(0)", GameStart.last("Channel.NativeOnLoginDoneWithDetail"));
        assertTrue(channels.isFinishing());
    }

    /** The guest the channel list's guest channel logs in. */
    private void guest() throws Exception {
        game = GameStart.start().get();
        Activity channels = channelList();
        // A fresh list has had no earlier tap, so this click needs no wait.
        GameStart.click(channels, "Guest");
        screen(channels);
        assertEquals("Channel.NativeOnLoginDoneWithDetail(0)", GameStart.last("Channel.NativeOnLoginDoneWithDetail"));
    }

    /** The user centre's security e-mail tab. */
    private Activity securityEmailTab() throws Exception {
        Channel.getInstance().openManager();
        GameStart.settle();
        Activity centre = screen(game);
        tap(centre, "security_email");
        return centre;
    }

    @Test
    public void aGuestSetsASecurityEmailThatTheServerKeeps() throws Exception {
        guest();
        String guest = Channel.getInstance().getPropStr("UIN");
        Activity centre = securityEmailTab();
        tap(centre, "Safe mail setting");
        // the e-mail pages of the bind: address and password, then the mailed code
        String address = "keeper.of.guest@standin.test";
        type(centre, R.id.netease_mpay_oversea__hydra_email_text, address);
        type(centre, R.id.netease_mpay_oversea__hydra_email_password_text, "guard123");
        press(centre, R.id.netease_mpay_oversea__positive_button);
        // The code read from the server goes straight into the code page, so this bind ends
        // without a wrong-code step.
        type(centre, R.id.netease_mpay_oversea__hydra_email_code, StandInServer.get().sentCode(address));
        press(centre, R.id.netease_mpay_oversea__positive_button);
        StandInServer.Request bind = StandInServer.get().last("/api/users/login/v2/email/login");
        assertTrue(bind.body, bind.body.contains("bind_user_id=" + guest) && bind.body.contains("email=keeper.of.guest%40standin.test"));
        // the server keeps it: the guest's next login (its id and token, as the bind sent them) answers it
        String token = bind.body.replaceAll(".*bind_user_token=([^&]*).*", "$1");
        // Logging in again with the guest's id and that token returns the user record, whose
        // security_email must be the address just bound.
        assertEquals(address, post("/api/users/login/v2/sdk_token", "user_id=" + guest + "&token=" + token)
                .getJSONObject("user").getString("security_email"));
    }

    @Test
    public void aForgottenPasswordIsResetThroughTheSecurityEmailPagesAndTheNewOneLogsIn() throws Exception {
        // another device set up the e-mail account, whose password the player has since forgotten
        String account = post("/api/users/login/v2/email/login", "email=forgetful%40standin.test&password=lost1234")
                .getJSONObject("user").getString("id");
        guest();
        Activity centre = securityEmailTab();
        tap(centre, "Safe mail retrieving");
        // a guest first gets its migrate code from the server (to take the guest over later), then goes on
        StandInServer.Request migrate = StandInServer.get().last("/api/users/migrate/v2/guest_generate_code");
        // The dialog's message ends with the migrate code; posting the same request the page sent
        // gives the code again, so the check holds only if the server answers a repeated request
        // with the same code.
        assertTrue(shownMessage(), shownMessage().endsWith(post(migrate.path, migrate.body).getString("migrate_code")));
        // The positive button goes on from the migrate-code dialog to the address page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameStart.settle();
        // the address, the mailed code, the new password
        String address = "forgetful@standin.test";
        // The same input field takes the address, then the code, then the new password, one page
        // after another.
        type(centre, R.id.netease_mpay_oversea__security_input, address);
        press(centre, R.id.netease_mpay_oversea__positive_button);
        // a wrong code is refused on the code page
        String code = StandInServer.get().sentCode(address);
        type(centre, R.id.netease_mpay_oversea__security_input, code.equals("000000") ? "111111" : "000000");
        press(centre, R.id.netease_mpay_oversea__positive_button);
        assertEquals("wrong verification code", shownMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(centre, R.id.netease_mpay_oversea__security_input, code);
        press(centre, R.id.netease_mpay_oversea__positive_button);
        type(centre, R.id.netease_mpay_oversea__security_input, "renewed123");
        press(centre, R.id.netease_mpay_oversea__positive_button);
        // The update_password request shows the new password was sent to the server.
        assertNotNull(StandInServer.get().last("/api/users/login/v2/email/update_password"));

        // the e-mail login page takes the new password for that account
        centre.finish();
        GameStart.settle();
        Channel.getInstance().logout();
        GameStart.settle();
        Activity channels = channelList();
        tap(channels, "Hydra email");
        type(channels, R.id.netease_mpay_oversea__hydra_email_text, address);
        type(channels, R.id.netease_mpay_oversea__hydra_email_password_text, "renewed123");
        press(channels, R.id.netease_mpay_oversea__positive_button);
        assertEquals("Channel.NativeOnLoginDoneWithDetail(0)", GameStart.last("Channel.NativeOnLoginDoneWithDetail"));
        // The UIN matches the account made at the start, so the new password logged in to that
        // existing account.
        assertEquals(account, Channel.getInstance().getPropStr("UIN"));
    }
}
