/*
 * Walks a 360 by 740 dp phone through the game's screens from the start, as a player would. Every
 * screen goes through Screens.check, which fails on a shown control that is 0 px, off the window
 * or not reached by a touch at its middle. Every move between screens is a Screens.touch on shown
 * text, and each engine call is followed by GameStart.settle before any screen is read. The order
 * is needed: the game's own screens come first, the guest login before the user centre, and the
 * logout and second login lead back to the channel list for the e-mail pages.
 */
package com.netease.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.netease.messiah.Channel;
import com.netease.messiah.MessiahEditText;
import com.netease.messiah.MessiahWebView;
import com.netease.messiah.Platform;
import com.netease.messiah.R;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.floatview.NgWebviewProxy2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** A phone of 360 by 740 dp: the screens from the game's start, each way in by touch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class PhoneWalkTest {
    @Test
    public void everyControlFromTheStartIsShownAndReachedByATouch() throws Exception {
        // GameStart.start gives an ActivityController, whose get() is the running game activity
        // that every later screen is opened from.
        Activity game = GameStart.start().get();
        Screens.check("game", game.getWindow().getDecorView());
        gameScreens(game);
        Channel.getInstance().login();
        GameStart.settle();
        // GameStart.screen is given the screen before and returns the one checked next; here that
        // is the channel list the login opened over the game.
        Activity channels = GameStart.screen(game);
        Screens.check("channels", channels.getWindow().getDecorView());
        // "more": the page of every channel, which offers "Guest" too. No touch leads back from it (its back shows only
        // for a channel the game forbids), and its "Scan login" page is left only by a login or by leaving the screen.
        Screens.touch(channels, "Login channel more");
        Screens.check("channels-all", channels.getWindow().getDecorView());
        Screens.touch(channels, "Guest");
        GameStart.screen(channels);
        // GameStart.last returns the latest recorded engine call that begins with the given name,
        // so this holds only if the guest login reached the engine with 0 as its argument.
        assertEquals("Channel.NativeOnLoginDoneWithDetail(0)", GameStart.last("Channel.NativeOnLoginDoneWithDetail"));
        // The user centre needs the signed-in player, so it comes between the guest login and the
        // logout.
        userCentre(game);
        // the player leaves the user centre; signed out, the engine's login opens the channel list again
        Channel.getInstance().logout();
        GameStart.settle();
        Channel.getInstance().login();
        GameStart.settle();
        emailPages(GameStart.screen(game));
    }

    /**
     * What the engine opens on the game screen at the start, each closed again: the patcher splash, the text input,
     * the in-game web view and the general web view's page with its navigation bar.
     */
    private static void gameScreens(Activity game) throws Exception {
        Platform.getInstance().showEngineSplash();
        MessiahNativeActivity.showPatcherHint("Downloading the latest resources", "42%");
        MessiahNativeActivity.showPatcherRepair("Repair files");
        Screens.check("game-splash", ShadowDialog.getLatestDialog().getWindow().getDecorView());
        Platform.getInstance().removeEngineSplash();

        MessiahEditText.getInstance().showInputView("", "Name", 0, 0, 16, 4, 0, 0, 0, 0, 0, 0);
        Dialog input = ShadowDialog.getLatestDialog();
        Screens.check("game-input", input.getWindow().getDecorView());
        ((EditText) input.findViewById(R.id.edit_text)).onEditorAction(EditorInfo.IME_ACTION_DONE);

        View screen = game.getWindow().getDecorView();
        int tag = MessiahWebView.createWebView("");
        // The web view is sized to the game's whole window, so every control on it is checked
        // against the full screen.
        MessiahWebView.setWebViewRect(tag, 0, 0, screen.getWidth(), screen.getHeight());
        MessiahWebView.setBackButtonVisible(tag, true);
        Screens.check("game-web", ShadowDialog.getLatestDialog().getWindow().getDecorView());
        MessiahWebView.removeWebView(tag);

        // The modules' host is the running game (a test before may have started another); the device's accelerometer
        // tells the page its rotation.
        ModulesManager.getInst().reInit(game);
        // The general web view is opened by an extend-func call whose JSON names the method, asks
        // for the navigation bar and gives a page on the StandInServer.
        Channel.getInstance().extendFunc(new JSONObject().put("methodId", "NGWebViewOpenURL").put("navigationBarVisible", "1")
                .put("URLString", StandInServer.get().httpUrl() + "/web/news.html").toString());
        GameStart.settle();
        SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
        // Gravity along the y axis alone is the reading of a phone held upright, so the page is
        // told that rotation.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                new float[] {0, SensorManager.GRAVITY_EARTH, 0}).build());
        // This page is checked from its web view's root view, not from a dialog window as the
        // in-game web view is.
        Screens.check("game-page", NgWebviewProxy2.getInstance().getWebView().getRootView());
        Channel.getInstance().extendFunc("{\"methodId\":\"NGWebViewClose\"}");
        GameStart.settle();
    }

    /**
     * From the channel list into the e-mail login page and the pages it opens: register, back, reset and its code page.
     * No page leads back to the channel list.
     */
    private static void emailPages(Activity channels) throws Exception {
        View screen = channels.getWindow().getDecorView();
        Screens.touch(screen, "Hydra email");
        Screens.check("email-login", screen);
        Screens.touch(screen, "Register");
        Screens.check("email-register", screen);
        // the title bar's back arrow, which has no word
        Screens.touch(screen, channels.findViewById(com.netease.mpay.oversea.R.id.netease_mpay_oversea__title_bar_back));
        // The back arrow leads back to the login page, which offers Reset password.
        Screens.touch(screen, "Reset password");
        Screens.check("email-reset", screen);
        ((EditText) channels.findViewById(com.netease.mpay.oversea.R.id.netease_mpay_oversea__hydra_email_text)).setText("walker@standin.test");
        Screens.touch(screen, "Send code");
        Screens.check("email-code", screen);
    }

    /** The signed-in player's user centre and its tabs: home, bind, switch and security e-mail. */
    private static void userCentre(Activity game) throws Exception {
        Channel.getInstance().openManager();
        GameStart.settle();
        Activity centre = GameStart.screen(game);
        View screen = centre.getWindow().getDecorView();
        Screens.check("centre-home", screen);
        // the bind tab: the bound accounts and the channels to bind, a row each
        Screens.touch(screen, "bind");
        // Screens.check finds only faults of size and place, so this find is what proves the touch
        // moved to the bind tab.
        assertNotNull(GameStart.find(screen, "Go bind"));
        Screens.check("centre-bind", screen);
        // the switch tab: a button for each login channel
        Screens.touch(screen, "switch");
        assertNotNull(GameStart.find(screen, "Guest"));
        Screens.check("centre-switch", screen);
        Screens.touch(screen, "security_email");
        Screens.check("centre-security-email", screen);
        // The centre is finished so the game is the screen under the logout that follows.
        centre.finish();
    }
}
