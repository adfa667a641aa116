package com.netease.mpay.oversea;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.game.GameStart;
import com.netease.game.MessiahNativeActivity;
import com.netease.messiah.Channel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The account screens (MpayActivity and its pages), from the engine's login call. */
@RunWith(RobolectricTestRunner.class)
public class MpayScreensTest {
    /** The account screens a test opened; the user leaves them when it ends, as a flow runs while one is open. */
    private final List<Activity> screens = new ArrayList<>();

    @After
    public void leaveScreens() throws Exception {
        for (Activity screen : screens) {
            screen.finish();
        }
        // The screens' taps share one static debounce time, which the next test's clock (reset to its start) would be behind.
        Field lastClick = UiUtils.DebouncedClickListener.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, 0);
    }

    private Activity screen(Activity from) throws Exception {
        Activity screen = GameStart.screen(from);
        screens.add(screen);
        return screen;
    }

    /** The account screen the engine's login opens: the game config's channel list. */
    private Activity channelList() throws Exception {
        ActivityController<MessiahNativeActivity> game = GameStart.start();
        Channel.getInstance().login();
        GameStart.settle();
        return screen(game.get());
    }

    /** A user's tap, a moment after the last one (the screens ignore taps 300 ms apart). */
    private static void tap(Activity screen, String text) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        GameStart.click(screen, text);
        GameStart.settle();
    }

    /** The shown text view of the screen that reads text, or null. */
    private static TextView shown(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = shown(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void moreListsEveryChannelOfTheGameConfig() throws Exception {
        Activity channels = channelList();
        // portrait: two channels of the config's three, then "more"
        assertNull(shown(channels.getWindow().getDecorView(), "Scan login"));
        tap(channels, "Login channel more");
        assertNotNull(shown(channels.getWindow().getDecorView(), "Scan login"));
        assertNotNull(shown(channels.getWindow().getDecorView(), "Guest"));
    }
}
