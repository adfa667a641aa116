package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.netease.game.GameStart;
import com.netease.game.MessiahNativeActivity;
import com.netease.messiah.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The main channel SdkNeteaseGlobal and the account SDK's screens, from the engine's calls. */
@RunWith(RobolectricTestRunner.class)
public class SdkNeteaseGlobalTest {
    @Test
    public void loginOpensTheChannelListAndAGuestLogsIn() throws Exception {
        ActivityController<MessiahNativeActivity> game = GameStart.start();
        Channel.getInstance().login();
        GameStart.settle();
        // The account screen fetches the game config from the account server, then lists its channels.
        Activity channels = GameStart.screen(game.get());
        GameStart.click(channels, "Guest");
        Activity guest = GameStart.screen(channels);
        assertTrue(guest.isFinishing());
        assertEquals("Channel.NativeOnLoginDoneWithDetail(0)", GameStart.last("Channel.NativeOnLoginDoneWithDetail"));
        assertTrue(channels.isFinishing());
    }
}
