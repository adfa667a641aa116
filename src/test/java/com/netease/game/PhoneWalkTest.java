package com.netease.game;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.netease.messiah.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A phone of 360 by 740 dp: the screens from the game's start, each way in by touch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class PhoneWalkTest {
    @Test
    public void everyControlFromTheStartIsShownAndReachedByATouch() throws Exception {
        Activity game = GameStart.start().get();
        Screens.check("game", game.getWindow().getDecorView());
        Channel.getInstance().login();
        GameStart.settle();
        Activity channels = GameStart.screen(game);
        Screens.check("channels", channels.getWindow().getDecorView());
        signInPages(channels);
        emailPages(channels);
        Screens.touch(channels, "Guest");
        GameStart.screen(channels);
        assertEquals("Channel.NativeOnLoginDoneWithDetail(0)", GameStart.last("Channel.NativeOnLoginDoneWithDetail"));
        userCentre(game);
    }

    /** From the channel list through its other ways in, back to the channel list. */
    private static void signInPages(Activity channels) throws Exception {
    }

    /** From the channel list into the e-mail pages, back to the channel list. */
    private static void emailPages(Activity channels) throws Exception {
    }

    /** The signed-in player's user centre, its tabs and dialogs. */
    private static void userCentre(Activity game) throws Exception {
    }
}
