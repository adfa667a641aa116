package com.netease.game;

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
    }
}
