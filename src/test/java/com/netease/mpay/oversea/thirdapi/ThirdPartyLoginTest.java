/*
 * Runs each third-party provider's login from the engine's Channel under Robolectric and checks
 * that the account server logged the user in and the engine heard the result. channelLogin sets
 * LOGIN_TYPE and AUTH_CHANNEL and opens the platform login screen. The test then plays the
 * provider's app in one of three ways: answering the intent that screen started, driving the
 * login-code page through MpayActivityStub, or registering a proxy credential service. Server
 * request counts are taken before each login, so the checks hold whatever the server logged
 * earlier. The game activity is a static field that every channelLogin replaces.
 */
package com.netease.mpay.oversea.thirdapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.credentials.Credential;
import android.credentials.GetCredentialResponse;
import android.credentials.ICredentialManager;
import android.credentials.IGetCredentialCallback;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.login.LoginClient;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.netease.game.GameStart;
import com.netease.mpay.oversea.MpayActivityStub;
import com.netease.messiah.Channel;
import com.netease.ntunisdk.base.SdkMgr;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;

import standin.IdToken;
import standin.StandInServer;

/**
 * Each third-party login from the engine's Channel.login(): the provider starts its sign-in, the sign-in app's
 * stand-in (or the test, as that app's screen) answers, the account server logs the user in, the engine hears.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest {
    /**
     * Prefix of the engine's login callback; GameStart.last(DONE) gives the latest one, and the
     * tests compare it with DONE plus the expected code in brackets.
     */
    private static final String DONE = "Channel.NativeOnLoginDoneWithDetail";
    /** The game's activity, which the engine's calls start from. */
    private static Activity game;

    /** The engine's direct channel login (LOGIN_TYPE 2, AUTH_CHANNEL): the platform login screen it opens. */
    private static Activity channelLogin(String channel) throws Exception {
        game = GameStart.start().get();
        // Both props are set before login() so that the call takes the direct channel login for
        // that channel.
        SdkMgr.getInst().setPropInt("LOGIN_TYPE", 2);
        SdkMgr.getInst().setPropStr("AUTH_CHANNEL", channel);
        Channel.getInstance().login();
        GameStart.settle();
        return GameStart.screen(game);
    }

    /** The account server's platform logins so far. */
    private static int serverLogins(String platform) throws Exception {
        // Counting every request at the platform's login path lets a test compare the count before
        // and after its login.
        return StandInServer.get().requests("/api/users/login/v2/" + platform).size();
    }

    /** facebook-login opened its FacebookActivity from screen; it answers as Facebook does for the user fb-user who agrees. */
    private static void answerFacebook(Activity screen, String token) throws Exception {
        // The next activity the screen started must be FacebookActivity, whose extras hold the
        // LoginClient request answered below.
        Intent asked = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", asked.getComponent().getClassName());
        LoginClient.Request request = asked.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The token carries the request's application id and permissions so it answers that very
        // request; fb-user is the user id later read back as uid.
        AccessToken granted = new AccessToken(token, request.getApplicationId(), "fb-user", request.getPermissions(), null, null,
                AccessTokenSource.WEB_VIEW, null, null, null);
        // The result goes under the login fragment's result key, as a token result built from the
        // same request.
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.Companion.createTokenResult(request, granted)));
        GameStart.settle();
    }

    /**
     * LoginProxyActivity's screen, which login opened, makes a login code and opens the code's page in the browser; the
     * user comes back to the game, having signed in on that page when signIn.
     */
    private static void backFromTheCodesPage(Activity login, boolean signIn) throws Exception {
        Intent proxy = shadowOf(login).getNextStartedActivity();
        // Robolectric does not launch started activities, so the stub is built from the proxy
        // intent and taken through setup and window focus before the browser intent is read.
        ActivityController<MpayActivityStub> stub = Robolectric.buildActivity(MpayActivityStub.class, proxy).setup().windowFocusChanged(true);
        GameStart.settle();
        Intent browser = shadowOf(stub.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Opening the page's URL is how the test signs in on it; with signIn false the page is
        // never read.
        if (signIn) {
            try (InputStream page = new URL(browser.getDataString()).openStream()) {
                page.readAllBytes();
            }
        }
        // Pausing and resuming the stub is the user leaving for the browser and coming back, after
        // which the stub must be finishing.
        stub.pause().resume();
        GameStart.settle();
        assertTrue(stub.get().isFinishing());
        // The stub's result is handed back to the login screen by hand, as the platform would
        // deliver it.
        shadowOf(login).receiveResult(proxy, shadowOf(stub.get()).getResultCode(), shadowOf(stub.get()).getResultIntent());
        GameStart.settle();
    }

    /** The sign-in screen that login started (its action asked), answered as that app does: with the user who agrees, else a cancel. */
    private static void answer(Activity login, String asked, Intent answer) throws Exception {
        // The action is checked first, so an answer never reaches a different provider's screen.
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(asked, started.getAction());
        shadowOf(login).receiveResult(started, Activity.RESULT_OK, answer);
        GameStart.settle();
    }

    /** The engine heard a login of the server's user whom the platform user of that account type finds. */
    private static void loggedInAs(int accountType, String platformUser) throws Exception {
        assertEquals(DONE + "(0)", GameStart.last(DONE));
        assertNotNull(Channel.getInstance().getPropStr("UIN"));
        // The UIN must be the server's user for that platform user, not merely some id.
        assertEquals(StandInServer.get().userOf(accountType, platformUser), Channel.getInstance().getPropStr("UIN"));
    }

    private static Activity facebookLogin() throws Exception {
        Activity login = channelLogin("facebook");
        answerFacebook(login, "fb-token");
        return login;
    }

    @Test
    public void facebookLogsInWithTheTokenFacebookGives() throws Exception {
        int before = serverLogins("facebook");
        Activity login = facebookLogin();
        assertEquals(before + 1, serverLogins("facebook"));
        assertEquals(DONE + "(0)", GameStart.last(DONE));
        assertTrue(login.isFinishing());
    }

    /**
     * The engine's auth checks through the main channel's extendFunc, once the game's deferred-link fetch has started the
     * Facebook library (the manifest turns its auto-init off): an account type the account is not bound to answers 302;
     * the Facebook login's token, which the library refreshes at the Graph API, is valid (300), and its credentials reach
     * the engine.
     */
    @Test
    public void authChecksAnswerTheEngine() throws Exception {
        facebookLogin();
        Channel.getInstance().extendFunc("{\"methodId\":\"fetchDeferredAppLinkData\",\"channel\":\"facebook\"}");
        Channel.getInstance().extendFunc("{\"methodId\":\"isThirdPartyAuthValid\",\"AUTH_CHANNEL\":\"vk\"}");
        GameStart.settle();
        // Each check is read after its own settle, so the second read sees the facebook answer
        // rather than the vk one.
        JSONObject valid = GameStart.lastExtendFunc("{\"methodId\":\"isThirdPartyAuthValid\"");
        assertEquals(302, valid.getInt("status"));
        assertFalse(valid.getBoolean("isValid"));
        Channel.getInstance().extendFunc("{\"methodId\":\"isThirdPartyAuthValid\",\"AUTH_CHANNEL\":\"facebook\"}");
        GameStart.settle();
        valid = GameStart.lastExtendFunc("{\"methodId\":\"isThirdPartyAuthValid\"");
        assertEquals(300, valid.getInt("status"));
        assertTrue(valid.getBoolean("isValid"));
        Channel.getInstance().extendFunc("{\"methodId\":\"getThirdPartyCredentials\",\"AUTH_CHANNEL\":\"facebook\"}");
        GameStart.settle();
        JSONObject credentials = GameStart.lastExtendFunc("{\"methodId\":\"getThirdPartyCredentials\"");
        // The uid and token are the ones answerFacebook put in the access token.
        assertEquals("fb-user", credentials.getString("uid"));
        assertEquals("fb-token", credentials.getString("token"));
    }

    /** LINE's login screen answers for user; the UIN the engine reached. */
    private static String lineLogin(String user) throws Exception {
        answer(channelLogin("line"), "com.linecorp.linesdk.auth.LOGIN", new Intent().putExtra("channel_id", "line-channel-newspikeme")
                .putExtra("user_id", user));
        // Account type 9 is the one under which these tests look up LINE users on the server.
        loggedInAs(9, user);
        return Channel.getInstance().getPropStr("UIN");
    }

    /** The user backs out of LINE's login screen: the engine hears the cancel with no dialog shown first. */
    @Test
    public void aCancelledSignInReachesTheEngineWithoutADialog() throws Exception {
        Activity login = channelLogin("line");
        // A null result intent with RESULT_CANCELED is what backing out of LINE's screen gives.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        GameStart.settle();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // Passes when no dialog was made or the latest one is not showing.
        assertFalse(shown != null && shown.isShowing());
        assertEquals(DONE + "(10)", GameStart.last(DONE));
        assertTrue(login.isFinishing());
    }

    @Test
    public void lineLoginsWithTheAnswerOfLinesLoginScreen() throws Exception {
        lineLogin("line-user");
    }

    /** Each sign-in's credential is new but names its user, so the same LINE user logs in to one account. */
    @Test
    public void theSamePlatformUserFindsOneAccount() throws Exception {
        // Two separate logins of the same LINE user must give the same UIN.
        assertEquals(lineLogin("line-again"), lineLogin("line-again"));
    }

    /** HuaweiLogin, the direct sign-in (HuaweiLoginChannel where the game config's Huawei api_type is code), with an ID token. */
    @Test
    public void huaweiLoginsWithTheAnswerOfItsSignInScreen() throws Exception {
        int before = serverLogins("huawei");
        answer(channelLogin("huawei"), "com.huawei.hms.account.SIGN_IN", new Intent().putExtra("union_id", "hw-user"));
        // id_token= in the body shows the Huawei login sent an ID token to the server.
        assertTrue(StandInServer.get().last("/api/users/login/v2/huawei").body.contains("id_token="));
        assertEquals(before + 1, serverLogins("huawei"));
        loggedInAs(18, "hw-user");
    }

    @Test
    public void amazonLogsInWithTheTokenOfAmazonsSignInScreen() throws Exception {
        answer(channelLogin("amazon"), "com.amazon.identity.auth.device.AUTHORIZE", new Intent().putExtra("user_id", "amzn-user"));
        loggedInAs(8, "amzn-user");
    }

    @Test
    public void kakaoLogsInWithTheTokenOfKakaoTalksLoginScreen() throws Exception {
        answer(channelLogin("kakao"), "com.kakao.sdk.auth.LOGIN", new Intent().putExtra("user_id", "kakao-user"));
        loggedInAs(19, "kakao-user");
    }

    @Test
    public void naverLogsInWithTheTokenOfNaversLoginScreen() throws Exception {
        answer(channelLogin("naver"), "com.navercorp.nid.LOGIN", new Intent().putExtra("user_id", "naver-user"));
        loggedInAs(20, "naver-user");
    }

    /** TikTok's authorize screen answers (type 2, code 0) with the user who agreed; the auth code logs in. */
    @Test
    public void tiktokLogsInWithTheAuthCodeOfTikToksAuthorizeScreen() throws Exception {
        answer(channelLogin("tiktok"), "com.bytedance.sdk.open.tiktok.AUTHORIZE", new Intent().putExtra("_bytedance_params_type", 2)
                .putExtra("_bytedance_params_error_code", 0).putExtra("_bytedance_params_open_id", "tiktok-user"));
        loggedInAs(23, "tiktok-user");
    }

    /** The game config's web-login switch (force_webview) sends Kakao to ThirdPartyLogin: a login code signed in on its page. */
    @Test
    public void theWebLoginSwitchTakesThePlatformsWebLogin() throws Exception {
        // setChannel changes the kakao config; the finally resets it to null so later tests see
        // the default even when an assert fails.
        StandInServer.get().setChannel("kakao", new JSONObject().put("force_webview", true));
        try {
            int before = serverLogins("login_code/get_info");
            backFromTheCodesPage(channelLogin("kakao"), true);
            assertEquals(before + 1, serverLogins("login_code/get_info"));
            assertEquals(DONE + "(0)", GameStart.last(DONE));
        } finally {
            StandInServer.get().setChannel("kakao", null);
        }
    }

    /** VK ID signs in at once (the classic VK SDK's VkLogin runs only where VK ID is absent). */
    @Test
    public void vkIdLogsIn() throws Exception {
        int before = serverLogins("vk");
        Activity login = channelLogin("vk");
        // The login screen is already finishing with no sign-in screen answered, since VK ID signs
        // in at once.
        assertTrue(login.isFinishing());
        assertEquals(before + 1, serverLogins("vk"));
        assertEquals(DONE + "(0)", GameStart.last(DONE));
    }

    @Test
    public void weChatAnswersThroughTheGamesWxEntryActivity() throws Exception {
        // The WeChat app on the device, signed with the certificate that the WeChat library checks for.
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) certificate.get(null))};
        // Installing the package makes WeChat show as installed to the package manager the library
        // queries.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        Activity login = channelLogin("wechat");
        Intent asked = shadowOf(login).getNextStartedActivity();
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", asked.getComponent().getClassName());
        // WeChat answers the sign-in request with a code for the user who agrees: it starts the game's WXEntryActivity,
        // which hands the code on and closes.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-code";
        // The state is copied from the request in the started intent, so the response answers that
        // request.
        resp.state = new SendAuth.Req(asked.getExtras()).state;
        MMessageActV2.Args answer = new MMessageActV2.Args();
        answer.targetPkgName = login.getPackageName();
        // The request's message content is sent back unchanged with the answer.
        answer.content = asked.getStringExtra("_mmessage_content");
        answer.bundle = new Bundle();
        resp.toBundle(answer.bundle);
        answer.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        // Sending through a context of WeChat's package makes the message come from WeChat, as the
        // library expects.
        MMessageActV2.send(login.createPackageContext("com.tencent.mm", 0), answer);
        Activity entry = GameStart.screen(login);
        assertEquals("com.netease.newspikeme.wxapi.WXEntryActivity", entry.getClass().getName());
        assertTrue(entry.isFinishing());
        GameStart.settle();
        assertEquals(DONE + "(0)", GameStart.last(DONE));
    }

    @Test
    public void dmmLoginsWithTheTokenOfItsSignInScreen() throws Exception {
        int before = serverLogins("dmm");
        Activity login = channelLogin("dmm");
        // The DMM sign-in screen is opened from the login screen, after which one more server
        // login must be counted.
        GameStart.screen(login);
        assertEquals(before + 1, serverLogins("dmm"));
        assertEquals(DONE + "(0)", GameStart.last(DONE));
    }

    /**
     * A login-code login (PsnLogin; NintendoLogin, ThirdPartyLogin, AppleLogin, DiscordLogin, EpicLoginApi and
     * XboxLogin run the same LoginProxyActivity path): a code is made, its page opens in the browser, and once the
     * user signed in there the code logs in.
     */
    @Test
    public void loginCodeWebLoginSignsInOnTheCodesPage() throws Exception {
        int before = serverLogins("login_code/get_info");
        backFromTheCodesPage(channelLogin("psn"), true);
        assertEquals(before + 1, serverLogins("login_code/get_info"));
        assertEquals(DONE + "(0)", GameStart.last(DONE));
    }

    /** The code's screen is made anew (the device turned) while its code is being made: the new screen opens the page. */
    @Test
    public void aLoginCodeScreenMadeAnewWhileItsCodeIsMadeStillSignsIn() throws Exception {
        Activity login = channelLogin("psn");
        Intent proxy = shadowOf(login).getNextStartedActivity();
        // The stub is set up without window focus, so the code request has not started yet.
        ActivityController<MpayActivityStub> stub = Robolectric.buildActivity(MpayActivityStub.class, proxy).setup();
        synchronized (StandInServer.get()) { // the server answers the code only once the screen is made anew
            // Focus, recreation and focus again all run while the test holds the server's monitor,
            // which is released before settle.
            stub.windowFocusChanged(true).recreate().windowFocusChanged(true);
        }
        GameStart.settle();
        Intent browser = shadowOf(stub.get()).getNextStartedActivity();
        try (InputStream page = new URL(browser.getDataString()).openStream()) {
            page.readAllBytes();
        }
        stub.pause().resume();
        GameStart.settle();
        shadowOf(login).receiveResult(proxy, shadowOf(stub.get()).getResultCode(), shadowOf(stub.get()).getResultIntent());
        GameStart.settle();
        assertEquals(DONE + "(0)", GameStart.last(DONE));
    }

    /**
     * Back in the game before signing in on the code's page: the server answers that the login is not finished (4013),
     * the screen shows its message, and once the user confirms, the engine hears a failed login (a provider's failure,
     * such as a cancelled LINE sign-in, takes the same dialog).
     */
    @Test
    public void aLoginCodeNotSignedInIsShownAndFailsTheLogin() throws Exception {
        Activity login = channelLogin("discord");
        backFromTheCodesPage(login, false);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("login not finished", shadowOf(shown).getMessage().toString());
        assertEquals(null, GameStart.last(DONE));
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameStart.settle();
        assertEquals(DONE + "(10)", GameStart.last(DONE));
        assertTrue(login.isFinishing());
    }

    /**
     * Google through SdkGoogleX's GoogleCredentialApi and Credential Manager: the device's credential service answers as
     * Google's account chooser does for a player who picks their account, with that account's ID token.
     */
    @Test
    public void googleLogsInWithTheIdTokenOfTheCredentialService() throws Exception {
        ICredentialManager chooser = (ICredentialManager) Proxy.newProxyInstance(ICredentialManager.class.getClassLoader(),
                new Class<?>[]{ICredentialManager.class}, (proxy, method, args) -> {
                    // Only executeGetCredential answers: it builds a Google ID token credential in
                    // a Bundle and hands it to the callback passed as the second argument.
                    if (method.getName().equals("executeGetCredential")) {
                        Bundle data = new Bundle();
                        data.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID", "player@example.com");
                        data.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN", IdToken.of("google-player"));
                        ((IGetCredentialCallback) args[1]).onResponse(new GetCredentialResponse(
                                new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)));
                    }
                    // Every other call, and executeGetCredential itself, returns null.
                    return null;
                });
        // Registering the proxy as the CREDENTIAL_SERVICE binder makes the platform's credential
        // manager reach it instead of a real service.
        ShadowServiceManager.addBinderService(Context.CREDENTIAL_SERVICE, ICredentialManager.class, chooser);
        int before = serverLogins("google");
        Activity login = channelLogin("google");
        GameStart.settle();
        assertEquals(before + 1, serverLogins("google"));
        assertEquals(DONE + "(0)", GameStart.last(DONE));
        assertTrue(login.isFinishing());
    }
}
