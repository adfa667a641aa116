package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.netease.game.GameStart;
import com.netease.game.MessiahNativeActivity;
import com.netease.messiah.Channel;
import com.netease.mpay.oversea.AccountMigrateTask;
import com.netease.mpay.oversea.ErrorInfo;
import com.netease.mpay.oversea.MpayActivityStub;
import com.netease.mpay.oversea.RequestCallback;
import com.netease.mpay.oversea.SdkContext;
import com.netease.mpay.oversea.TokenHolder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/**
 * The account session after its login, from the engine's calls: refreshing the logged-in user, a stored login the
 * server has ended, and the migrate-code login that takes an account to another device.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkNeteaseGlobalSessionTest {
    private static final String DONE = "Channel.NativeOnLoginDoneWithDetail(";

    @Test
    public void refreshUserAsksTheServerAgainAndTheEngineHearsTheUser() throws Exception {
        ActivityController<MessiahNativeActivity> game = GameStart.start();
        String uid = GameStart.login(game.get(), 4, null);
        int tokenLogins = StandInServer.get().requests("/api/users/login/v2/sdk_token").size();
        Channel.getInstance().extendFunc("{\"methodId\":\"refreshUser\"}");
        GameStart.settle();
        // the game config leaves the refresh on (its verify_status, on unless it says otherwise): the session's token goes
        // to the server again
        List<StandInServer.Request> sent = StandInServer.get().requests("/api/users/login/v2/sdk_token");
        assertEquals(tokenLogins + 1, sent.size());
        assertTrue(sent.get(sent.size() - 1).body, sent.get(sent.size() - 1).body.endsWith("&scene=refresh"));
        JSONObject answer = GameStart.lastExtendFunc("{\"methodId\":\"refreshUser\"");
        assertTrue(answer.toString(), answer.getBoolean("result"));
        assertEquals(uid, answer.getString("uid"));
    }

    @Test
    public void refreshingALoginTheServerEndedLogsTheGameOut() throws Exception {
        ActivityController<MessiahNativeActivity> game = GameStart.start();
        StandInServer.get().endLogin(GameStart.login(game.get(), 4, null));
        Channel.getInstance().extendFunc("{\"methodId\":\"refreshUser\"}");
        GameStart.settle();
        // the server refuses the token (1302): a login that ended, which the engine hears as a logout
        assertEquals("Channel.NativeOnLogout()", GameStart.last("Channel.NativeOnLogout"));
        assertEquals(null, GameStart.lastExtendFunc("{\"methodId\":\"refreshUser\""));
    }

    @Test
    public void aStoredLoginTheServerEndedIsLoggedOut() throws Exception {
        ActivityController<MessiahNativeActivity> game = GameStart.start();
        String uid = GameStart.login(game.get(), 4, null);
        StandInServer.get().endLogin(uid);
        Channel.getInstance().setPropInt("LOGIN_TYPE", 1);
        Channel.getInstance().login();
        GameStart.settle();
        Activity screen = GameStart.follow(game.get());
        // the server refuses the stored token (1302): the screen shows its answer (no e-mail bind guide), and once the
        // player confirms, the engine hears the failed login
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("token invalid", shadowOf(shown).getMessage().toString());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameStart.settle();
        GameStart.follow(game.get(), screen);
        assertEquals(DONE + "10)", GameStart.last(DONE));
        // the ended login is no longer kept: the next auto login has no token to send
        int tokenLogins = StandInServer.get().requests("/api/users/login/v2/sdk_token").size();
        GameStart.login(game.get(), 1, null);
        assertEquals(tokenLogins, StandInServer.get().requests("/api/users/login/v2/sdk_token").size());
        assertEquals(2, Collections.frequency(GameStart.calls(), DONE + "10)"));
    }

    @Test
    public void aLogoutDropsABindTicketThatNoBindRead() throws Exception {
        GameStart.login(GameStart.start().get(), 4, null);
        // a login the server wanted bound left its ticket, and the player turned the bind down
        TokenHolder tickets = SdkContext.getUserStore().getAccountStore();
        tickets.setBindTicket("bind-ticket");
        Channel.getInstance().logout();
        GameStart.settle();
        assertNull(tickets.getBindTicket());
    }

    /**
     * The first device's guest opens its migrate-code page (generateMigrateCode) and reads the code; a second device's
     * engine logs in with LOGIN_TYPE 3: the game config runs the migrate-code login as a web login, whose code's page
     * opens in the browser, where the player types the migrate code (the test sends the page's form as the browser
     * would), and back in the game the code logs in to the first account.
     */
    @Test
    public void aSecondDeviceLogsInWithTheMigrateCodeToTheFirstAccount() throws Exception {
        ActivityController<MessiahNativeActivity> first = GameStart.start();
        String uid = GameStart.login(first.get(), 4, null);
        String code = migrateCode(first);
        assertTrue(code, code.startsWith("MC"));

        String firstDevice = StandInServer.get().last("/api/users/login/guest").body.replaceAll(".*device_id=([^&]*).*", "$1");
        newDevice();
        Activity login = migrateCodeLogin(GameStart.start(), code, "signed in");
        assertEquals(DONE + "0)", GameStart.last(DONE));
        assertEquals(uid, Channel.getInstance().getPropStr("UIN"));
        assertNotEquals(firstDevice, StandInServer.get().last("/api/users/login/v2/login_code/get_info").body
                .replaceAll(".*device_id=([^&]*).*", "$1"));
        assertTrue(login.isFinishing());
    }

    /**
     * A game the account server knows two guests of: the migrate-code page that the logged-in guest opens shows its own
     * code, not the code of the device's other guest, made after it.
     */
    @Test
    public void theMigrateCodePageShowsTheCodeOfTheLoggedInUser() throws Exception {
        ActivityController<MessiahNativeActivity> game = GameStart.start();
        String uid = GameStart.login(game.get(), 4, null);
        HttpURLConnection guest = (HttpURLConnection) new URL(StandInServer.get().httpUrl() + "/api/users/login/guest").openConnection();
        guest.setDoOutput(true);
        guest.getOutputStream().write((StandInServer.get().last("/api/users/login/guest").body + "&scene=switch_account").getBytes(StandardCharsets.UTF_8));
        JSONObject other = new JSONObject(new String(guest.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("user");
        Channel.getInstance().extendFunc("{\"methodId\":\"generateMigrateCode\"}");
        GameStart.settle();
        String url = shadowOf(GameStart.webView(GameStart.screen(game.get()).getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(url, url.contains("user_id=" + uid + "&"));
        String otherUrl = url.replace("user_id=" + uid, "user_id=" + other.getString("id")).replaceAll("&token=[^&]*", "&token=" + other.getString("token"));
        String code = read(url).replaceAll("(?s).*id=\"migrate_code\">([^<]*)<.*", "$1");
        assertTrue(code, code.startsWith("MC"));
        assertNotEquals(code, read(otherUrl).replaceAll("(?s).*id=\"migrate_code\">([^<]*)<.*", "$1"));
    }

    /**
     * In one game, guest A and then guest B log in; a migrate-code login with A's code keeps A as the game's login: the
     * next migrate-code page is A's, with A's code.
     */
    @Test
    public void aMigrateCodeLoginAfterAnotherGuestKeepsItsAccount() throws Exception {
        ActivityController<MessiahNativeActivity> game = GameStart.start();
        String uid = GameStart.login(game.get(), 4, null);
        String code = migrateCode(game);
        assertNotEquals(uid, GameStart.login(game.get(), 4, null));
        migrateCodeLogin(game, code, "signed in");
        assertEquals(uid, Channel.getInstance().getPropStr("UIN"));
        Channel.getInstance().extendFunc("{\"methodId\":\"generateMigrateCode\"}");
        GameStart.settle();
        String url = shadowOf(GameStart.webView(GameStart.screen(game.get()).getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(url, url.contains("user_id=" + uid + "&"));
        assertEquals(code, read(url).replaceAll("(?s).*id=\"migrate_code\">([^<]*)<.*", "$1"));
    }

    /**
     * A migrate code that no account has: the code's page leaves the login unfinished, so back in the game the server
     * answers that it is not finished (4013) and the screen waits for the sign-in ("Loging in", which only 4013 shows)
     * instead of failing; the engine hears nothing yet.
     */
    @Test
    public void aWrongMigrateCodeLeavesTheLoginUnfinished() throws Exception {
        Activity login = migrateCodeLogin(GameStart.start(), "MC0000042", "unknown code");
        assertTrue(StandInServer.get().last("/api/users/login/v2/login_code/get_info").body.contains("account_type=100"));
        assertEquals("Loging in", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, GameStart.last(DONE));
        assertFalse(login.isFinishing());
    }

    /** The trust-device migration (LinkAccountManager's trust dialog) on a device with no stored login reports it. */
    @Test
    public void aTrustMigrationWithNoStoredLoginReportsTheMissingLogin() throws Exception {
        ActivityController<MessiahNativeActivity> game = GameStart.start();
        int[] heard = {0};
        new AccountMigrateTask(game.get(), new RequestCallback() {
            public void onSuccess(Object result) {
                heard[0] = -1;
            }

            public void onError(int code, ErrorInfo error) {
                heard[0] = error.code;
            }
        }).execute();
        GameStart.settle();
        assertEquals(10001, heard[0]);
    }

    /** The logged-in user's code, read from the migrate-code page (generateMigrateCode), which is then closed. */
    private static String migrateCode(ActivityController<MessiahNativeActivity> game) throws Exception {
        Channel.getInstance().extendFunc("{\"methodId\":\"generateMigrateCode\"}");
        GameStart.settle();
        Activity page = GameStart.screen(game.get());
        String code = read(shadowOf(GameStart.webView(page.getWindow().getDecorView())).getLastLoadedUrl())
                .replaceAll("(?s).*id=\"migrate_code\">([^<]*)<.*", "$1");
        page.finish();
        return code;
    }

    /**
     * The engine's LOGIN_TYPE 3 on the game: the game config runs the migrate-code login as a web login, whose
     * code's page opens in the browser, where the player types the code (the test sends the page's form as the browser
     * would, after the page opened) and sees the page's state; then the player comes back to the game. The login screen.
     */
    private static Activity migrateCodeLogin(ActivityController<MessiahNativeActivity> game, String code, String state) throws Exception {
        Channel.getInstance().setPropInt("LOGIN_TYPE", 3);
        Channel.getInstance().login();
        GameStart.settle();
        Activity login = GameStart.screen(game.get());
        Intent proxy = shadowOf(login).getNextStartedActivity();
        ActivityController<MpayActivityStub> stub = Robolectric.buildActivity(MpayActivityStub.class, proxy).setup().windowFocusChanged(true);
        GameStart.settle();
        Intent browser = shadowOf(stub.get()).getNextStartedActivity();
        read(browser.getDataString());
        assertEquals(state, read(browser.getDataString() + "&migrate_code=" + code).replaceAll("(?s).*id=\"state\">([^<]*)<.*", "$1"));
        stub.pause().resume();
        GameStart.settle();
        shadowOf(login).receiveResult(proxy, shadowOf(stub.get()).getResultCode(), shadowOf(stub.get()).getResultIntent());
        GameStart.settle();
        return login;
    }

    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Another device: the app's data, its files and its folder in the shared storage are new, and so is the account
     * SDK's device store, which GameStart.start keeps.
     */
    private static void newDevice() throws Exception {
        Field store = Class.forName("com.netease.mpay.oversea.DeviceStore").getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        Context app = RuntimeEnvironment.getApplication();
        String[] prefs = new File(app.getDataDir(), "shared_prefs").list();
        for (String name : prefs == null ? new String[0] : prefs) {
            app.deleteSharedPreferences(name.replaceAll("\\.xml$", ""));
        }
        delete(app.getFilesDir());
        delete(app.getExternalFilesDir(null));
        delete(new File(Environment.getExternalStorageDirectory(), ".Android"));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        file.delete();
    }
}
