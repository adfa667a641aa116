package com.netease.mpay.oversea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.netease.game.GameStart;
import com.netease.messiah.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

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
