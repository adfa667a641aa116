/*
 * Checks the account screens that the engine's Channel calls open, run under Robolectric against
 * StandInServer. Each test starts the game and opens the first screen through login or
 * openManager, then plays the user by tapping shown text, typing into fields or reading what a
 * page draws. Every screen reached through screen(from) is kept in a list and finished after the
 * test, so a flow left open by one test does not carry into the next. Results are checked at both
 * ends: the last callback the engine heard and the requests the server logged.
 */
package com.netease.mpay.oversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.game.GameStart;
import com.netease.messiah.Channel;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The account screens (MpayActivity and its pages), from the engine's login call. */
@RunWith(RobolectricTestRunner.class)
public class MpayScreensTest {
    /** The account screens a test opened; the user leaves them when it ends, as a flow runs while one is open. */
    private final List<Activity> screens = new ArrayList<>();
    /**
     * The activity GameStart.start() gave; tests start screens from it and check what it started.
     */
    private Activity game;

    @After
    public void leaveScreens() {
        for (Activity screen : screens) {
            screen.finish();
        }
    }

    /**
     * Records each screen reached so leaveScreens can finish it after the test.
     */
    private Activity screen(Activity from) throws Exception {
        Activity screen = GameStart.screen(from);
        screens.add(screen);
        return screen;
    }

    /** The account screen the engine's login opens: the game config's channel list. */
    private Activity channelList() throws Exception {
        game = GameStart.start().get();
        Channel.getInstance().login();
        GameStart.settle();
        return screen(game);
    }

    /** A user's tap, a moment after the last one (the screens ignore taps 300 ms apart). */
    private static void tap(Activity screen, String text) throws Exception {
        // A one-second step of the main looper's clock is well past the 300 ms gap, so this click
        // is never taken for a repeat of the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        GameStart.click(screen, text);
        GameStart.settle();
    }

    @Test
    public void moreListsEveryChannelOfTheGameConfig() throws Exception {
        Activity channels = channelList();
        // portrait: two channels of the config's three, then "more"
        assertNull(GameStart.find(channels.getWindow().getDecorView(), "Scan login"));
        tap(channels, "Login channel more");
        assertNotNull(GameStart.find(channels.getWindow().getDecorView(), "Scan login"));
        assertNotNull(GameStart.find(channels.getWindow().getDecorView(), "Guest"));
    }

    @Test
    public void aSecondLoginResumesTheStoredAccountWithItsToken() throws Exception {
        Activity channels = channelList();
        // Logging in as a guest first leaves a kept login that the second login call can resume.
        GameStart.click(channels, "Guest");
        screen(channels);
        String guest = Channel.getInstance().getPropStr("UIN");
        // The count is taken before the second login, so the check below needs exactly one new
        // token login whatever the server logged earlier.
        List<StandInServer.Request> tokenLogins = StandInServer.get().requests("/api/users/login/v2/sdk_token");

        Channel.getInstance().login();
        GameStart.settle();
        // the login screen finds the kept login and hands its token to the token login, which the server takes
        Activity resume = screen(screen(game));
        assertTrue(resume.isFinishing());
        List<StandInServer.Request> sent = StandInServer.get().requests("/api/users/login/v2/sdk_token");
        assertEquals(tokenLogins.size() + 1, sent.size());
        // The last token login must name the guest logged in above, showing that the kept account
        // was resumed rather than a new guest made.
        assertTrue(sent.get(sent.size() - 1).body.contains("user_id=" + guest));
        assertEquals(guest, Channel.getInstance().getPropStr("UIN"));
        assertEquals("Channel.NativeOnLoginDoneWithDetail(0)", GameStart.last("Channel.NativeOnLoginDoneWithDetail"));
    }

    @Test
    public void aPhoneThatScansTheCodeLogsTheGameIn() throws Exception {
        Activity channels = channelList();
        tap(channels, "Login channel more");
        tap(channels, "Scan login");
        // the scan page draws the code it got from the scan-login server; the phone app reads it and confirms
        Bitmap code = ((BitmapDrawable) ((ImageView) channels.findViewById(R.id.netease_mpay_oversea__qrcode_image)).getDrawable()).getBitmap();
        // getPixels fills the array row by row with the width as stride, one ARGB int per pixel,
        // which is the layout RGBLuminanceSource reads.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // ZXing turns the pixels into luminance, binarizes them and decodes the QR code; its text
        // is the uuid the scan page was given.
        String uuid = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        // Requesting the scan URL with that uuid acts as the phone app; getResponseCode is what
        // sends the request and waits for the answer.
        HttpURLConnection scan = (HttpURLConnection) new URL(StandInServer.get().httpUrl() + "/qrcode/scan?uuid=" + uuid).openConnection();
        assertEquals(200, scan.getResponseCode());
        GameStart.settle();
        GameStart.settle();
        assertEquals("Channel.NativeOnLoginDoneWithDetail(0)", GameStart.last("Channel.NativeOnLoginDoneWithDetail"));
        assertTrue(channels.isFinishing());
    }

    @Test
    public void theEmailPageLogsInWithAddressAndPassword() throws Exception {
        Activity channels = channelList();
        tap(channels, "Hydra email");
        // the e-mail login page of the channel list: address and password go to the account server's e-mail login
        emailLogin(channels, "player@standin.test", "secret123");
        List<StandInServer.Request> sent = StandInServer.get().requests("/api/users/login/v2/email/login");
        // The form body encodes @ as %40, so the address is matched in its encoded form.
        assertTrue(sent.get(sent.size() - 1).body.contains("email=player%40standin.test"));
        assertEquals("Channel.NativeOnLoginDoneWithDetail(0)", GameStart.last("Channel.NativeOnLoginDoneWithDetail"));
        assertTrue(channels.isFinishing());
    }

    @Test
    public void theMigrateCodePageOpensForTheGameAndDevice() throws Exception {
        Activity channels = channelList();
        GameStart.click(channels, "Guest");
        screen(channels);
        // The guest login's request carries the game id in its query and the device id in its form
        // body; both are read from it to check the migrate page's URL.
        StandInServer.Request guest = StandInServer.get().last("/api/users/login/guest");
        Channel.getInstance().extendFunc("{\"methodId\":\"generateMigrateCode\"}");
        GameStart.settle();
        // the web login page (launch 28) loads the account server's migrate-code page of this game and device
        Activity page = screen(game);
        String url = shadowOf(GameStart.webView(page.getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(url, url.startsWith(StandInServer.get().httpUrl() + "/user_center/migrate_code/login?"));
        assertTrue(url, url.contains("game_id=" + guest.query.get("game_id") + "&"));
        // The regex replaces the whole body with the device_id value up to the next &, so
        // a=1&device_id=d9&b=2 becomes d9; the trailing & in each check stops a longer value from
        // matching.
        assertTrue(url, url.contains("device_id=" + guest.body.replaceAll(".*device_id=([^&]*).*", "$1") + "&"));
    }

    @Test
    public void aLoginWhileTheAccountScreenIsOpenIsRefused() throws Exception {
        Activity channels = channelList();
        Channel.getInstance().login();
        GameStart.settle();
        // the channel list still runs its flow: the second call is refused at once, no second screen opens
        assertEquals("Channel.NativeOnLoginDoneWithDetail(1)", GameStart.last("Channel.NativeOnLoginDoneWithDetail"));
        // Null means the game started no activity after the refused call.
        assertNull(shadowOf(game).getNextStartedActivity());
        GameStart.click(channels, "Guest");
        screen(channels);
        // The first flow still finishes: the guest pick on the same list ends it with 0.
        assertEquals("Channel.NativeOnLoginDoneWithDetail(0)", GameStart.last("Channel.NativeOnLoginDoneWithDetail"));
    }

    @Test
    public void aRefusedEmailLoginKeepsThePageForAnotherTry() throws Exception {
        // another device set up the address with its password
        HttpURLConnection other = (HttpURLConnection) new URL(StandInServer.get().httpUrl() + "/api/users/login/v2/email/login").openConnection();
        // Writing to the output stream makes HttpURLConnection send a POST, and getResponseCode
        // sends it and waits for the answer.
        other.setDoOutput(true);
        other.getOutputStream().write("email=keeper%40standin.test&password=first123".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, other.getResponseCode());
        Activity channels = channelList();
        tap(channels, "Hydra email");
        emailLogin(channels, "keeper@standin.test", "other123");
        // refused: the page stays for another try and the engine hears nothing yet
        assertNull(GameStart.last("Channel.NativeOnLoginDoneWithDetail"));
        // The password field can still be found, which shows the e-mail page was not left after
        // the refusal.
        assertNotNull(channels.findViewById(R.id.netease_mpay_oversea__hydra_email_password_text));
        // Retrying on the same page with the password the other device set succeeds.
        emailLogin(channels, "keeper@standin.test", "first123");
        assertEquals("Channel.NativeOnLoginDoneWithDetail(0)", GameStart.last("Channel.NativeOnLoginDoneWithDetail"));
    }

    @Test
    public void aChannelBoundOnTheBindTabLeavesTheBindableListAndNoScanLoginJoinsIt() throws Exception {
        // GameStart.guest logs the game in as a guest before the user centre is opened.
        game = GameStart.guest(GameStart.start().get());
        Channel.getInstance().openManager();
        GameStart.settle();
        Activity centre = screen(game);
        tap(centre, "bind");
        // the channels the guest may bind, in the game config's order without guest and scan login: LINE is the fourth
        RecyclerView bindable = centre.findViewById(R.id.netease_mpay_oversea__unbind_list);
        int offered = bindable.getAdapter().getItemCount();
        // RecyclerView binds view holders only during layout, so the list is laid out tall enough
        // for its fourth row before findViewHolderForAdapterPosition looks it up.
        bindable.layout(0, 0, 1000, 4000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Adapter position 3 is the fourth row, which the comment above names as LINE.
        bindable.findViewHolderForAdapterPosition(3).itemView.performClick();
        GameStart.settle();
        // LINE's sign-in answers as that app does; the bind's result redraws the tab's lists
        Activity login = GameStart.follow(game, centre);
        Intent signIn = shadowOf(game).getNextStartedActivity();
        // The game may have started other activities first; they are skipped until LINE's login
        // intent comes up.
        while (!"com.linecorp.linesdk.auth.LOGIN".equals(signIn.getAction())) {
            signIn = shadowOf(game).getNextStartedActivity();
        }
        // The result answers as LINE does, with the channel and user id in the extras.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("channel_id", "line-channel-newspikeme")
                .putExtra("user_id", "line-bind"));
        GameStart.settle();
        GameStart.follow(game, centre, login);
        assertTrue(login.isFinishing());
        // One row fewer than before shows that the bound channel left the bindable list.
        assertEquals(offered - 1, bindable.getAdapter().getItemCount());
    }

    /** Address and password typed on the e-mail login page, then its login button. */
    private static void emailLogin(Activity screen, String address, String password) throws Exception {
        ((EditText) screen.findViewById(R.id.netease_mpay_oversea__hydra_email_text)).setText(address);
        ((EditText) screen.findViewById(R.id.netease_mpay_oversea__hydra_email_password_text)).setText(password);
        // The one-second step keeps the login button's click from being dropped as a quick second
        // tap after the typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.netease_mpay_oversea__positive_button).performClick();
        GameStart.settle();
    }
}
