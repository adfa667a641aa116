/*
 * Runs the main channel's init, login, logout, account switch and ticket calls from the engine
 * side, then checks the engine callbacks, the server's recorded requests and the account SDK's
 * screens. NAME_ASCENDING runs the tests in method-name order, and the device keeps the accounts
 * that log in, so each test starts from what the tests before it left. GameStart.login takes a
 * LOGIN_TYPE and an optional channel and returns the new UIN. Callback counts and sdk_token
 * request counts are compared before and after each action.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;

import com.netease.game.GameStart;
import com.netease.game.MessiahNativeActivity;
import com.netease.messiah.Channel;
import com.netease.mpay.oversea.R;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

import standin.StandInServer;

/**
 * The main channel SdkNeteaseGlobal and the account SDK's screens, from the engine's calls. The device keeps the
 * accounts that log in (as the app's storage does) for the tests after: the first login runs first, on a device
 * without one.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SdkNeteaseGlobalTest {
    private static final String DONE = "Channel.NativeOnLoginDoneWithDetail(";

    @Test
    public void loginOpensTheChannelListAndAGuestLogsIn() throws Exception {
        ActivityController<MessiahNativeActivity> game = GameStart.start();
        // A login with no LOGIN_TYPE set opens the account screen, which fetches the game config
        // and then lists its channels.
        Channel.getInstance().login();
        GameStart.settle();
        // The account screen fetches the game config from the account server, then lists its channels.
        Activity channels = GameStart.screen(game.get());
        GameStart.click(channels, "Guest");
        Activity guest = GameStart.screen(channels);
        // Clicking Guest opens the guest screen, which finishes by itself once the login is done,
        // and then the channel list closes as well.
        assertTrue(guest.isFinishing());
        // Code 0 is what the engine hears for a successful login.
        assertEquals("Channel.NativeOnLoginDoneWithDetail(0)", GameStart.last("Channel.NativeOnLoginDoneWithDetail"));
        assertTrue(channels.isFinishing());
    }

    @Test
    public void initMakesTheAccountSdkAndTellsTheEngine() throws Exception {
        GameStart.start();
        // Init's callback is recorded during start, before any login.
        assertTrue(GameStart.calls().contains("Channel.NativeOnInitialized()"));
        assertTrue(Channel.getInstance().hasFeature("FEATURE_HAS_SWITCH_ACCOUNT"));
        // The account SDK that init made answers before any login.
        Channel.getInstance().extendFunc("{\"methodId\":\"getLastLoginType\"}");
        // Only the presence of a result is checked, which shows the account SDK answered; its
        // value is not checked.
        assertTrue(GameStart.lastExtendFunc("{\"methodId\":\"getLastLoginType\"").has("result"));
    }

    @Test
    public void loginType1LogsTheStoredAccountInAgainByItsToken() throws Exception {
        ActivityController<MessiahNativeActivity> game = GameStart.start();
        String uid = GameStart.login(game.get(), 4, null);
        // The session from before the re-login, compared afterwards to show that a new one was
        // issued.
        String session = Channel.getInstance().getPropStr("SESSION");
        GameStart.login(game.get(), 1, null);
        // No screen asks anything: the stored account logs in by its token, and the game gets a new session.
        String body = StandInServer.get().last("/api/users/login/v2/sdk_token").body;
        // Adding & to the body lets the scene check match auto_login as a whole field whether or
        // not it is the last field.
        assertTrue(body, body.contains("&user_id=" + uid + "&token=") && (body + "&").contains("&scene=auto_login&"));
        assertNotEquals(session, Channel.getInstance().getPropStr("SESSION"));
        // Two success callbacks: one for the guest login and one for the token login.
        assertEquals(2, Collections.frequency(GameStart.calls(), DONE + "0)"));
        assertEquals(uid, Channel.getInstance().getPropStr("UIN"));
    }

    @Test
    public void loginType2LogsInThroughTheAuthChannel() throws Exception {
        ActivityController<MessiahNativeActivity> game = GameStart.start();
        // LOGIN_TYPE 2 with channel guest logs in through that auth channel, whose guest request
        // carries scene=login_bind.
        String uid = GameStart.login(game.get(), 2, "guest");
        assertTrue(StandInServer.get().last("/api/users/login/guest").body.contains("&scene=login_bind"));
        assertEquals(DONE + "0)", GameStart.last(DONE));
        assertEquals("guest", Channel.getInstance().getAuthTypeName());
        assertFalse(uid.isEmpty());
    }

    @Test
    public void loginType4MakesAnotherGuestAccount() throws Exception {
        ActivityController<MessiahNativeActivity> game = GameStart.start();
        String first = GameStart.login(game.get(), 4, null);
        String second = GameStart.login(game.get(), 4, null);
        // Each LOGIN_TYPE 4 login makes a separate guest, so the two UINs differ.
        assertNotEquals(first, second);
        assertEquals(2, Collections.frequency(GameStart.calls(), DONE + "0)"));
    }

    @Test
    public void logoutEndsTheStoredSession() throws Exception {
        ActivityController<MessiahNativeActivity> game = GameStart.start();
        GameStart.login(game.get(), 4, null);
        // Token requests are counted before the logout; afterwards a LOGIN_TYPE 1 login has to add
        // none.
        int tokenLogins = StandInServer.get().requests("/api/users/login/v2/sdk_token").size();
        Channel.getInstance().logout();
        GameStart.settle();
        assertEquals("Channel.NativeOnLogout()", GameStart.last("Channel.NativeOnLogout"));
        // No stored session is left: no ticket for it, and nothing to log in again.
        Channel.getInstance().extendFunc("{\"methodId\":\"getUserTicket\"}");
        // With no session kept, the ticket call answers errCode 1002 instead of 0.
        assertEquals("1002", GameStart.lastExtendFunc("{\"methodId\":\"getUserTicket\"").getString("errCode"));
        GameStart.login(game.get(), 1, null);
        // The LOGIN_TYPE 1 login fails with code 10 because there is no stored token to send.
        assertEquals(DONE + "10)", GameStart.last(DONE));
        assertEquals(tokenLogins, StandInServer.get().requests("/api/users/login/v2/sdk_token").size());
    }

    @Test
    public void afterALogoutTheMoreChannelsPageOffersQuickLoginWithItsIcon() throws Exception {
        // GameStart.guest logs a guest in and returns the game activity, so a stored account
        // exists before the logout.
        Activity game = GameStart.guest(GameStart.start().get());
        Channel.getInstance().logout();
        GameStart.settle();
        Channel.getInstance().login();
        GameStart.settle();
        Activity channels = GameStart.screen(game);
        // A minute of main-looper time gets past the 300 ms click guard on the channel buttons.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        GameStart.click(channels, "Login channel more");
        GameStart.settle();
        // The page of every channel offers the device's stored account as quick login.
        assertTrue(GameStart.find(channels.getWindow().getDecorView(), "Quick login") != null);
        // The last-login icon has to have a drawable set, next to the Quick login entry.
        assertTrue(((ImageView) channels.findViewById(R.id.netease_mpay_oversea__channel_login_last_icon)).getDrawable() != null);
    }

    @Test
    public void switchAccountOpensTheSwitchPageWhereAnotherAccountLogsIn() throws Exception {
        ActivityController<MessiahNativeActivity> game = GameStart.start();
        String first = GameStart.login(game.get(), 4, null);
        Channel.getInstance().switchAccount();
        GameStart.settle();
        Activity page = GameStart.screen(game.get());
        // The user reads the page a while: the channel buttons take no click within 300 ms of the last one, whose
        // time the clock of the tests before left behind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        GameStart.click(page, "Guest");
        GameStart.settle();
        // follow brings the new guest's login from the switch page back to the game.
        GameStart.follow(game.get(), page);
        assertTrue(page.isFinishing());
        assertEquals(2, Collections.frequency(GameStart.calls(), DONE + "0)"));
        // A different UIN from the first login's shows that another account logged in.
        assertNotEquals(first, Channel.getInstance().getPropStr("UIN"));
    }

    @Test
    public void userTicketIsTheServersTicketForTheSession() throws Exception {
        ActivityController<MessiahNativeActivity> game = GameStart.start();
        String uid = GameStart.login(game.get(), 4, null);
        Channel.getInstance().extendFunc("{\"methodId\":\"getUserTicket\"}");
        GameStart.settle();
        JSONObject answer = GameStart.lastExtendFunc("{\"methodId\":\"getUserTicket\"");
        assertEquals("0", answer.getString("errCode"));
        // The ticket the engine gets is expected to be 32 characters long.
        assertEquals(32, answer.getString("result").length());
        // The ticket request carries the logged-in uid followed by its token, so the ticket
        // belongs to this session.
        assertTrue(StandInServer.get().last("/api/users/verify/gen_ticket_by_token").body
                .contains("&user_id=" + uid + "&token="));
    }
}
