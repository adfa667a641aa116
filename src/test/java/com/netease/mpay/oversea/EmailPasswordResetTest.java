package com.netease.mpay.oversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.netease.game.GameStart;
import com.netease.messiah.Channel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The e-mail login page's password reset link, from the engine's login, as the user. */
@RunWith(RobolectricTestRunner.class)
public class EmailPasswordResetTest {
    /**
     * Set once the login's channel screen is built. It stays null if the test fails before that.
     */
    private Activity channels;

    @After
    public void leaveScreen() {
        if (channels != null) {
            channels.finish();
        }
    }

    /** A press of the view with that id, a moment after the last one (the pages ignore taps 300 ms apart). */
    private static void press(Activity screen, int id) throws Exception {
        // Waits a full second, well past the 300 ms window. Each press then settles, so the next
        // page is in place before the next type or press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(id).performClick();
        GameStart.settle();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The message of the dialog the page shows last, or null. */
    private static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert was shown or the latest one is no longer showing. This is why
        // the test dismisses the earlier dialog.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void theResetLinkMailsACodeSetsTheNewPasswordAndLogsInWithIt() throws Exception {
        // another device set up the e-mail account, whose password the player has since forgotten
        HttpURLConnection setUp = (HttpURLConnection) new URL(StandInServer.get().httpUrl()
                + "/api/users/login/v2/email/login").openConnection();
        // An output body makes this a POST carrying the form below.
        setUp.setDoOutput(true);
        // %40 is the form-encoded @. The later login check expects the address encoded the same
        // way.
        setUp.getOutputStream().write("email=forgot.again%40standin.test&password=lost1234".getBytes(StandardCharsets.UTF_8));
        // The account's id from the set-up answer. At the end it must equal the engine's UIN,
        // proving the reset logged in that same account.
        String account = new JSONObject(new String(setUp.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getJSONObject("user").getString("id");

        Activity game = GameStart.start().get();
        Channel.getInstance().login();
        GameStart.settle();
        // The screen the engine's login started. The e-mail page and the reset pages all run
        // inside it.
        channels = GameStart.screen(game);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        GameStart.click(channels, "Hydra email");
        GameStart.settle();
        // the login page's reset link: the address, then the mailed code
        press(channels, R.id.netease_mpay_oversea__hydra_email_password_reset);
        String address = "forgot.again@standin.test";
        type(channels, R.id.netease_mpay_oversea__hydra_email_text, address);
        press(channels, R.id.netease_mpay_oversea__positive_button);
        type(channels, R.id.netease_mpay_oversea__hydra_email_code, StandInServer.get().sentCode(address));
        press(channels, R.id.netease_mpay_oversea__positive_button);

        // the new-password page: an empty password is refused on the page, nothing is sent
        int updates = StandInServer.get().requests("/api/users/login/v2/email/update_password").size();
        press(channels, R.id.netease_mpay_oversea__positive_button);
        // The expected message is the page's own string resource, read through PluginHelper.
        assertEquals(PluginHelper.getString(channels, R.string.netease_mpay_oversea__login_email_password_tips), shownMessage());
        assertEquals(updates, StandInServer.get().requests("/api/users/login/v2/email/update_password").size());
        // Dismissed so this dialog does not linger over the next pages.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(channels, R.id.netease_mpay_oversea__hydra_email_password_text, "renewed456");
        press(channels, R.id.netease_mpay_oversea__positive_button);
        StandInServer.Request update = StandInServer.get().last("/api/users/login/v2/email/update_password");
        assertTrue(update.body, update.body.contains("password=renewed456"));

        // the result page's confirm logs that account in with the address and the new password
        press(channels, R.id.netease_mpay_oversea__positive_button);
        StandInServer.Request login = StandInServer.get().last("/api/users/login/v2/email/login");
        // Both the encoded address and the new password must be in the same login body.
        assertTrue(login.body, login.body.contains("email=forgot.again%40standin.test") && login.body.contains("password=renewed456"));
        assertEquals("Channel.NativeOnLoginDoneWithDetail(0)", GameStart.last("Channel.NativeOnLoginDoneWithDetail"));
        assertEquals(account, Channel.getInstance().getPropStr("UIN"));
    }
}
