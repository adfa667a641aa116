/*
 * Drives share compat from the engine through Channel.extendFunc and Social.share. It checks the
 * intents the game started, the dialogs it showed, and the share-end callback the engine heard,
 * read through GameStart.last. Shares do file or download work off the main thread, so awaitShare
 * polls for the next started activity. Target apps become present through install, and images are
 * PNGs written to the external files dir or served by StandInServer. A started share is a chooser
 * whose EXTRA_INTENT is the actual SEND or SEND_MULTIPLE intent, with stream URIs from the compat
 * file provider.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.netease.game.GameStart;
import com.netease.game.MessiahNativeActivity;
import com.netease.messiah.Channel;
import com.netease.messiah.Social;
import com.netease.newspikeme.R;
import com.netease.ntunisdk.base.SdkMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import standin.StandInServer;

/** Share compat's shares from the engine: the intents it starts, its prompts and what reaches the engine. */
@RunWith(RobolectricTestRunner.class)
public class SdkNGShareCompatTest {

    /** The next share the game started, once the background file work is done. */
    private static Intent awaitShare(Activity game) throws InterruptedException {
        // Runs up to 200 rounds of idle, check and 20 ms sleep, about 4 s in all. It returns the
        // first activity started for result, or null if none came; the last test relies on that
        // null to show a share that never started.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult next = shadowOf(game).getNextStartedActivityForResult();
            if (next != null) {
                return next.intent;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Writes an 8x8 ARGB bitmap as a PNG at quality 100 into the app's external files dir, so
     * shares have a real image to read.
     */
    private static File png(Activity game, String name) throws Exception {
        File file = new File(game.getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Registers the package with the shadow PackageManager so that installed-app checks find it.
     */
    private static void install(Activity game, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(game.getPackageManager()).installPackage(info);
    }

    /**
     * Puts methodId and channel into the caller's own object before sending it. A reused object
     * therefore already holds them, and the next put overwrites them with the same values.
     */
    private static void ntShare(JSONObject share) throws Exception {
        Channel.getInstance().extendFunc(share.put("methodId", "ntShare").put("channel", "ngshare_compat").toString());
    }

    @Test
    public void sharesGoToTheAppOrTheShareSheetThroughTheProvider() throws Exception {
        MessiahNativeActivity game = GameStart.start().get();
        File shot = png(game, "shot.png");

        // A Yixin share is share compat's: refused while the app is missing, then an image to it.
        Social.getInstance().share(Social.SOCIAL_YIXIN, "{\"message\":\"Join my guild\",\"imgpath\":\"" + shot + "\"}");
        // Before the install, the share ends at once with the not-installed result and starts
        // nothing.
        assertEquals("Social.NativeOnShareEnd(1, 999, share platform not installed)", GameStart.last("Social.NativeOnShareEnd"));
        install(game, "im.yixin");
        Social.getInstance().share(Social.SOCIAL_YIXIN, "{\"message\":\"Join my guild\",\"imgpath\":\"" + shot + "\"}");
        Intent toYixin = awaitShare(game);
        // Even with a single target package, the SEND intent is wrapped in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, toYixin.getAction());
        Intent send = toYixin.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("im.yixin", send.getPackage());
        assertEquals("Join my guild", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is offered through the compat provider's URI rather than the file path.
        // Reading one byte through the ContentResolver shows the saved bitmap is readable there.
        assertEquals("com.netease.newspikeme.compat.fileprovider", stream.getAuthority());
        assertTrue("the bitmap saved for the share", game.getContentResolver().openInputStream(stream).read() >= 0);

        // Text to the system's share sheet.
        ntShare(new JSONObject().put("type", "TYPE_TEXT_ONLY").put("shareChannel", 99).put("text", "Season 3 is out"));
        // With no package set, shareChannel 99 goes to the system share sheet as text/plain.
        send = awaitShare(game).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("Season 3 is out", send.getStringExtra(Intent.EXTRA_TEXT));

        // Several images to an app that is missing: the store prompt; once it is there, SEND_MULTIPLE.
        String two = png(game, "a.png") + ";" + png(game, "b.png");
        JSONObject several = new JSONObject().put("type", "TYPE_IMAGE").put("shareChannel", 313).put("image", two).put("text", "Two");
        ntShare(several);
        // The missing-app case still waits out the background work. The share ends with (0, -1, )
        // and shows a store prompt.
        awaitShare(game);
        assertEquals("Social.NativeOnShareEnd(0, -1, )", GameStart.last("Social.NativeOnShareEnd"));
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The prompt's message names the app, and its positive button starts a store view for that
        // package.
        assertTrue(((TextView) prompt.findViewById(R.id.share_compat__alert_message)).getText().toString().startsWith("Xiaohongshu"));
        prompt.findViewById(R.id.share_compat__alert_positive).performClick();
        assertEquals("market://details?id=com.xingin.xhs", shadowOf(game).getNextStartedActivity().getDataString());
        shadowOf(game).clearNextStartedActivities(); // Robolectric logs it for results too: not to be taken for the next share
        install(game, "com.xingin.xhs");
        // The same object is sent again; only the install in between changes the outcome.
        ntShare(several);
        send = awaitShare(game).getParcelableExtra(Intent.EXTRA_INTENT);
        // Two images give SEND_MULTIPLE with both URIs in an EXTRA_STREAM list.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("com.xingin.xhs", send.getPackage());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());

        // An image file that is not there fails the share at once.
        ntShare(new JSONObject().put("type", "TYPE_IMAGE").put("shareChannel", 99).put("image", new File(shot.getParent(), "gone.png").getPath()));
        // A missing file ends the share synchronously, so no awaitShare is needed before reading
        // the callback.
        assertEquals("Social.NativeOnShareEnd(0, -1, )", GameStart.last("Social.NativeOnShareEnd"));
    }

    @Test
    public void theBackToGameButtonAsksFirstThenFloatsOverTheShare() throws Exception {
        ActivityController<MessiahNativeActivity> started = GameStart.start();
        MessiahNativeActivity game = started.get();
        // The flag is set before the share so that the share asks about the floating button first.
        SdkMgr.getInst().setPropInt("NGSHARE_COMPAT_BACK_GAME_BTN", 1);
        install(game, "com.sina.weibo");
        ntShare(new JSONObject().put("type", "TYPE_TEXT_ONLY").put("shareChannel", 100).put("text", "Look"));

        Dialog consent = ShadowDialog.getLatestDialog();
        assertEquals(game.getString(R.string.unishare_compat_float_message),
                ((TextView) consent.findViewById(R.id.share_compat__alert_message)).getText().toString());
        consent.findViewById(R.id.share_compat__alert_positive).performClick();
        // Agreeing opens the overlay-permission settings for result. The shadow is made to allow
        // overlays before the result is delivered, so the share continues.
        ShadowActivity.IntentForResult settings = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(game).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Three seconds of looper time let the share go on after the permission result.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));

        Intent send = awaitShare(game).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.sina.weibo", send.getPackage());
        // Pausing the game, as happens when leaving for the target app, starts
        // FloatingButtonService.
        started.pause();
        Intent floating = shadowOf(game).getNextStartedService();
        assertNotNull(floating);
        assertEquals(FloatingButtonService.class.getName(), floating.getComponent().getClassName());
        // Back in the game, the share ends (no app answers) and the button goes.
        started.resume();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Resuming stops that same service and ends the share with (0, -1, ).
        assertEquals(floating, shadowOf(game).getNextStoppedService());
        assertEquals("Social.NativeOnShareEnd(0, -1, )", GameStart.last("Social.NativeOnShareEnd"));
    }

    @Test
    public void imageLinksAreDownloadedForTheShareOrEndIt() throws Exception {
        // This is what makes the page.png download below yield no bitmap, so that share fails as
        // expected.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap from data that is no image
        MessiahNativeActivity game = GameStart.start().get();
        install(game, "com.xingin.xhs");
        // A link with no extension (the stand-in reads %2E as a dot) after one with it; then that link alone.
        String plain = StandInServer.get().httpUrl() + "/web/8x8%2Epng";
        // The link ending in .png and the one with %2E are both downloaded, giving two streams.
        ntShare(new JSONObject().put("type", "TYPE_IMAGE").put("shareChannel", 313).put("image", StandInServer.get().httpUrl() + "/web/8x8.png;" + plain));
        Intent send = awaitShare(game).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // The link without an extension also works on its own, as a single EXTRA_STREAM.
        ntShare(new JSONObject().put("type", "TYPE_IMAGE").put("shareChannel", 99).put("image", plain));
        send = awaitShare(game).getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The body at this link is no image, so no share starts: awaitShare returns null after its
        // polls and the share ends with (0, -1, ).
        ntShare(new JSONObject().put("type", "TYPE_IMAGE").put("shareChannel", 99).put("image", StandInServer.get().httpUrl() + "/files/page.png"));
        assertNull(awaitShare(game));
        assertEquals("Social.NativeOnShareEnd(0, -1, )", GameStart.last("Social.NativeOnShareEnd"));
    }
}
