package com.netease.mpay.oversea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.netease.game.GameStart;
import com.netease.messiah.Channel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The account screens that ask the user something on the way to a login or a setting: the storage page (launch 20),
 * the security-verify page (launch 32) and the web pages of WebLoginPageHandler (launch 38, 39), each from the engine's
 * calls. Robolectric runs no page script: where a page's script would call the app's bridge
 * (alert(JSON.stringify({method, data}))), the test does what the script does and hands the same call to the page's
 * chrome client.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest {
    private static final String DONE = "Channel.NativeOnLoginDoneWithDetail(";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /** The game and the account screens open on it, the top last. */
    private final List<Activity> stack = new ArrayList<>();

    /** The engine's login() with LOGIN_TYPE 4 (a new guest), its screens followed up to one that waits for the user. */
    private Activity newGuest() throws Exception {
        if (stack.isEmpty()) {
            stack.add(GameStart.start().get());
        }
        Channel.getInstance().setPropInt("LOGIN_TYPE", 4);
        Channel.getInstance().login();
        GameStart.settle();
        return follow();
    }

    @Test
    public void theStoragePageAsksBeforeALoginAndTheLoginGoesOnWhateverTheAnswer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A game built for Android 9, where shared storage is a runtime permission, that has the account SDK ask for it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.targetSdkVersion = 28;
        stack.add(GameStart.start().get());
        Channel.getInstance().extendFunc("{\"methodId\":\"enableRequestSdcardPermission\"}");
        Activity page = newGuest();
        // Before the guest screen runs, the storage page explains; the user confirms and the system asks.
        assertEquals(20, page.getIntent().getIntExtra("launch_type", -1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameStart.settle();
        assertArrayEquals(new String[]{STORAGE}, shadowOf(page).getLastRequestedPermission().requestedPermissions);
        assertNull(GameStart.last(DONE));
        // The user refuses: the page closes and the new guest logs in.
        GameStart.answerPermissions(page, PackageManager.PERMISSION_DENIED);
        GameStart.settle();
        assertTrue(page.isFinishing());
        follow();
        assertEquals(DONE + "0)", GameStart.last(DONE));
        String uid = Channel.getInstance().getPropStr("UIN");
        // The auto login asks again before it starts: refused before, the page answers at once, and the stored account
        // logs in by its token.
        int tokenLogins = StandInServer.get().requests("/api/users/login/v2/sdk_token").size();
        Channel.getInstance().setPropInt("LOGIN_TYPE", 1);
        Channel.getInstance().login();
        GameStart.settle();
        follow();
        assertEquals(2, Collections.frequency(GameStart.calls(), DONE + "0)"));
        assertEquals(tokenLogins + 1, StandInServer.get().requests("/api/users/login/v2/sdk_token").size());
        assertEquals(uid, Channel.getInstance().getPropStr("UIN"));
        assertEquals(1, stack.size());
    }

    @Test
    public void aLoginTheServerWantsVerifiedGoesOnOnceTheVerifyPagePasses() throws Exception {
        StandInServer.get().requireVerify("/api/users/login/guest");
        Activity page = newGuest();
        // The server answered 4000: the verify page (launch 32) loads its verify_url while the login waits.
        assertEquals(32, page.getIntent().getIntExtra("launch_type", -1));
        WebView web = GameStart.webView(page.getWindow().getDecorView());
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(StandInServer.get().httpUrl() + "/verify/page?ticket="));
        assertNull(GameStart.last(DONE));
        // The page's script: the check passes at the server, whose answer goes to the bridge's onVerify.
        String answer = read(new URL(url.replace("/verify/page", "/verify/pass")));
        bridge(web, url, "onVerify", answer);
        GameStart.settle();
        follow();
        assertEquals(DONE + "0)", GameStart.last(DONE));
        assertEquals(new JSONObject(answer).getJSONObject("user").getString("id"), Channel.getInstance().getPropStr("UIN"));
        assertEquals(1, stack.size());
    }

    @Test
    public void theSecondPasswordPageSetsItAndTheEngineHearsTheResult() throws Exception {
        newGuest();
        String uid = Channel.getInstance().getPropStr("UIN");
        Channel.getInstance().extendFunc("{\"methodId\":\"setSpwd\"}");
        GameStart.settle();
        // The web page (launch 38) loads the account server's second-password page for the logged-in user.
        Activity page = follow();
        assertEquals(38, page.getIntent().getIntExtra("launch_type", -1));
        WebView web = GameStart.webView(page.getWindow().getDecorView());
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(StandInServer.get().httpUrl() + "/user_center/spwd?") && url.contains("user_id=" + uid + "&"));
        // The page's script: the typed password goes to the server with the page's user; the answer goes to onSetSpwd.
        String token = url.replaceAll(".*[?&]token=([^&]*).*", "$1");
        HttpURLConnection set = (HttpURLConnection) new URL(StandInServer.get().httpUrl() + "/user_center/spwd/set").openConnection();
        set.setDoOutput(true);
        set.getOutputStream().write(("user_id=" + uid + "&token=" + token + "&spwd=2468").getBytes(StandardCharsets.UTF_8));
        bridge(web, url, "onSetSpwd", new String(set.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        GameStart.settle();
        follow();
        assertTrue(page.isFinishing());
        assertEquals(true, GameStart.lastExtendFunc("{\"methodId\":\"setSpwd\"").getBoolean("result"));
    }

    @Test
    public void aPageOutsideTheBridgeWhitelistGetsNoLoginToken() throws Exception {
        newGuest();
        Channel.getInstance().extendFunc("{\"methodId\":\"setSpwd\"}");
        GameStart.settle();
        WebView web = GameStart.webView(follow().getWindow().getDecorView());
        String url = shadowOf(web).getLastLoadedUrl();
        // The game config lists no bridge host, so the page's own alert asking for the token is no bridge call.
        assertFalse(shadowOf(web).getWebChromeClient().onJsAlert(web, url, "{\"method\":\"getSDKToken\"}", new JsResult(result -> { })));
        GameStart.settle();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    /** A call of the app's bridge as a page's script makes it: an alert carrying the method and its data. */
    private static void bridge(WebView web, String url, String method, String data) throws Exception {
        String call = new JSONObject().put("method", method).put("data", data).toString();
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, url, call, new JsResult(result -> { })));
    }

    private static String read(URL url) throws Exception {
        return new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Follows the screens as Android does: the screen on top starts the next one; one that finishes hands its result
     * to the one below (the account screens are started for a result with their launch type as the request code).
     * The top screen, which waits for the user, or the game.
     */
    private Activity follow() throws Exception {
        while (true) {
            Activity top = stack.get(stack.size() - 1);
            Intent next = shadowOf(top).peekNextStartedActivity();
            if (stack.size() > 1 && top.isFinishing()) {
                stack.remove(top);
                shadowOf(stack.get(stack.size() - 1)).callOnActivityResult(top.getIntent().getIntExtra("launch_type", -1),
                        shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                GameStart.settle();
            } else if (next != null && next.getComponent() != null) {
                Activity screen = GameStart.screen(top);
                if (!screen.isFinishing()) {
                    stack.add(screen);
                }
            } else {
                return top;
            }
        }
    }
}
