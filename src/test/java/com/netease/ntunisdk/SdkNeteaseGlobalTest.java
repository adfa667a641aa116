package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
    /** Clicks the control that shows text (or the view holding it), on the screen's window. */
    public static void click(Activity screen, String text) {
        View view = find(screen.getWindow().getDecorView(), text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void loginOpensTheChannelListAndAGuestLogsIn() throws Exception {
        ActivityController<MessiahNativeActivity> game = GameStart.start();
        Channel.getInstance().login();
        GameStart.settle();
        // The account screen fetches the game config from the account server, then lists its channels.
        Activity channels = GameStart.screen(game.get());
        click(channels, "Guest");
        Activity guest = GameStart.screen(channels);
        assertTrue(guest.isFinishing());
        assertEquals("Channel.NativeOnLoginDoneWithDetail(0)", GameStart.last("Channel.NativeOnLoginDoneWithDetail"));
        assertTrue(channels.isFinishing());
    }
}
