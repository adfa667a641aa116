package com.netease.mpay.oversea.thirdapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;

import standin.StandInServer;

/**
 * Each third-party login from the engine's Channel.login(): the provider starts its sign-in, the sign-in app's
 * stand-in (or the test, as that app's screen) answers, the account server logs the user in, the engine hears.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest {
    private static final String DONE = "Channel.NativeOnLoginDoneWithDetail";
    /** The game's activity, which the engine's calls start from. */
    private static Activity game;

    /** The engine's direct channel login (LOGIN_TYPE 2, AUTH_CHANNEL): the platform login screen it opens. */
    private static Activity channelLogin(String channel) throws Exception {
        game = GameStart.start().get();
        SdkMgr.getInst().setPropInt("LOGIN_TYPE", 2);
        SdkMgr.getInst().setPropStr("AUTH_CHANNEL", channel);
        Channel.getInstance().login();
        GameStart.settle();
        return GameStart.screen(game);
    }

    /** The account server's platform logins so far. */
    private static int serverLogins(String platform) throws Exception {
        return StandInServer.get().requests("/api/users/login/v2/" + platform).size();
    }

    /** facebook-login opened its FacebookActivity from screen; it answers as Facebook does for the user fb-user who agrees. */
    private static void answerFacebook(Activity screen, String token) throws Exception {
        Intent asked = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", asked.getComponent().getClassName());
        LoginClient.Request request = asked.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken granted = new AccessToken(token, request.getApplicationId(), "fb-user", request.getPermissions(), null, null,
                AccessTokenSource.WEB_VIEW, null, null, null);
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
        ActivityController<MpayActivityStub> stub = Robolectric.buildActivity(MpayActivityStub.class, proxy).setup().windowFocusChanged(true);
        GameStart.settle();
        Intent browser = shadowOf(stub.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        if (signIn) {
            try (InputStream page = new URL(browser.getDataString()).openStream()) {
                page.readAllBytes();
            }
        }
        stub.pause().resume();
        GameStart.settle();
        assertTrue(stub.get().isFinishing());
        shadowOf(login).receiveResult(proxy, shadowOf(stub.get()).getResultCode(), shadowOf(stub.get()).getResultIntent());
        GameStart.settle();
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
        assertEquals("fb-user", credentials.getString("uid"));
        assertEquals("fb-token", credentials.getString("token"));
    }

    @Test
    public void lineLoginsWithTheAnswerOfLinesLoginScreen() throws Exception {
        Activity login = channelLogin("line");
        Intent asked = shadowOf(login).getNextStartedActivity();
        assertEquals("com.linecorp.linesdk.auth.LOGIN", asked.getAction());
        shadowOf(login).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("channel_id", asked.getStringExtra("channel_id"))
                .putExtra("access_token", "line-token").putExtra("user_id", "line-user"));
        GameStart.settle();
        assertEquals(DONE + "(0)", GameStart.last(DONE));
    }

    @Test
    public void huaweiLoginsWithTheAnswerOfItsSignInScreen() throws Exception {
        Activity login = channelLogin("huawei");
        Intent asked = shadowOf(login).getNextStartedActivity();
        assertEquals("com.huawei.hms.account.SIGN_IN", asked.getAction());
        int before = serverLogins("huawei");
        shadowOf(login).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("union_id", "hw-user")
                .putExtra("authorization_code", "hw-code"));
        GameStart.settle();
        assertEquals(before + 1, serverLogins("huawei"));
        assertEquals(DONE + "(0)", GameStart.last(DONE));
    }

    /** VK ID signs in at once (the classic VK SDK's VkLogin runs only where VK ID is absent). */
    @Test
    public void vkIdLogsIn() throws Exception {
        int before = serverLogins("vk");
        Activity login = channelLogin("vk");
        assertTrue(login.isFinishing());
        assertEquals(before + 1, serverLogins("vk"));
        assertEquals(DONE + "(0)", GameStart.last(DONE));
    }

    @Test
    public void weChatAnswersThroughTheGamesWxEntryActivity() throws Exception {
        Activity login = channelLogin("wechat");
        // WeChat starts the game's WXEntryActivity with its answer; it hands the code on and closes.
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
        GameStart.screen(login);
        assertEquals(before + 1, serverLogins("dmm"));
        assertEquals(DONE + "(0)", GameStart.last(DONE));
    }

    /**
     * A login-code web login (Nintendo and TikTok through ThirdPartyLogin; AppleLogin, DiscordLogin, EpicLoginApi and
     * XboxLogin run the same LoginProxyActivity path): a code is made, its page opens in the browser, and once the
     * user signed in there the code logs in.
     */
    @Test
    public void loginCodeWebLoginSignsInOnTheCodesPage() throws Exception {
        int before = serverLogins("login_code/get_info");
        backFromTheCodesPage(channelLogin("nintendo"), true);
        assertEquals(before + 1, serverLogins("login_code/get_info"));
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
                    if (method.getName().equals("executeGetCredential")) {
                        Bundle data = new Bundle();
                        data.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID", "player@example.com");
                        data.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN", "google-id-token");
                        ((IGetCredentialCallback) args[1]).onResponse(new GetCredentialResponse(
                                new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)));
                    }
                    return null;
                });
        ShadowServiceManager.addBinderService(Context.CREDENTIAL_SERVICE, ICredentialManager.class, chooser);
        int before = serverLogins("google");
        Activity login = channelLogin("google");
        GameStart.settle();
        assertEquals(before + 1, serverLogins("google"));
        assertEquals(DONE + "(0)", GameStart.last(DONE));
        assertTrue(login.isFinishing());
    }
}
