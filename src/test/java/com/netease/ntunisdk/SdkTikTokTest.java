/*
 * Exercises TikTok sharing from the engine's Social and Channel calls in Robolectric, checking the
 * outgoing intents and the callbacks that GameStart records. A share first ends with 999 while
 * TikTok's package is absent. Once that package is installed through the shadow package manager,
 * an image and then a video fetched from StandInServer go out as content URIs of the app's file
 * provider, which read opens and compares byte for byte. TikTok's reply is played by launching
 * TikTokEntryActivity with response extras, and the mapped result reaches Social.NativeOnShareEnd.
 * The second test checks that a link whose bytes do not decode as an image ends the share as
 * failed.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.bytedance.sdk.open.tiktok.api.TikTokOpenApi;
import com.netease.game.GameStart;
import com.netease.messiah.Channel;
import com.netease.messiah.Social;
import com.netease.newspikeme.tiktokapi.TikTokEntryActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import standin.StandInServer;

/** TikTok shares from the engine: the install check, an image, a video downloaded first, and the app's answer. */
@RunWith(RobolectricTestRunner.class)
public class SdkTikTokTest {

    /**
     * Polls for at most about 4 s (200 rounds of 20 ms), since a share may first download on
     * another thread; each round drains the main looper so posted work can start the intent.
     */
    private static Intent awaitShare(Activity game) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(game).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        // On timeout the recorded engine calls go into the message, showing how far the share got.
        throw new AssertionError("nothing shared: " + GameStart.calls());
    }

    private static byte[] read(Activity game, String uri) throws Exception {
        Uri shared = Uri.parse(uri);
        // Shared files must arrive as URIs of this provider authority, not as plain file paths.
        assertEquals("com.netease.newspikeme.unidouyin.fileprovider", shared.getAuthority());
        try (InputStream in = game.getContentResolver().openInputStream(shared)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void imageAndDownloadedVideoGoToTikTokAndItsAnswerToTheEngine() throws Exception {
        Activity game = GameStart.start().get();
        Channel.getInstance().extendFunc("{\"methodId\":\"isInstalledAndSupportedShare\",\"channel\":\"tiktok\"}");
        // Before the package is installed, the check reports 0 for TIKTOK_IS_INSTALLED.
        assertTrue(GameStart.last("Channel.NativeOnExtendFunc(").contains("\"TIKTOK_IS_INSTALLED\":0"));
        File shot = new File(game.getExternalFilesDir(null), "shot.png");
        java.nio.file.Files.write(shot.toPath(), new byte[]{1, 2, 3});
        Social.getInstance().shareToFriend(Social.SOCIAL_TIKTOK, "", "Win", shot.getPath(), "", "", false);
        // With the app missing, the share ends at once with 11 and 999 and starts no intent, so no
        // polling is needed.
        assertEquals("Social.NativeOnShareEnd(11, 999, share platform not installed)", GameStart.last("Social.NativeOnShareEnd"));

        PackageInfo tiktok = new PackageInfo();
        tiktok.packageName = "com.zhiliaoapp.musically";
        // A PackageInfo carrying only TikTok's package name is enough for the next share to go
        // ahead.
        shadowOf(game.getPackageManager()).installPackage(tiktok);
        Social.getInstance().shareToFriend(Social.SOCIAL_TIKTOK, "", "Win", shot.getPath(), "", "", false);
        Intent image = awaitShare(game);
        assertEquals(TikTokOpenApi.ACTION_SHARE, image.getAction());
        assertEquals("com.zhiliaoapp.musically", image.getPackage());
        // The first image path is a content URI; reading it back must give the three bytes written
        // to shot.png.
        assertArrayEquals(new byte[]{1, 2, 3}, read(game, image.getStringArrayListExtra("_aweme_open_sdk_params_image_paths").get(0)));

        // The size query asks StandInServer for a clip of 4096 bytes, and fileContent rebuilds the
        // same bytes for the comparison below.
        String url = StandInServer.get().httpUrl() + "/files/clip.mp4?size=4096";
        Social.getInstance().share(Social.SOCIAL_TIKTOK, "{\"videoUrl\":\"" + url + "\"}");
        Intent video = awaitShare(game);
        // This extra names the component that TikTok's answer is sent to: TikTokEntryActivity in
        // the game's own package.
        assertEquals("com.netease.newspikeme/com.netease.newspikeme.tiktokapi.TikTokEntryActivity",
                video.getStringExtra("_bytedance_params_from_entry"));
        List<String> videos = video.getStringArrayListExtra("_aweme_open_sdk_params_video_paths");
        assertArrayEquals(StandInServer.fileContent("clip.mp4", 4096), read(game, videos.get(0)));

        // TikTok answers through the entry activity, which closes at once.
        Intent answer = new Intent().putExtra(TikTokOpenApi.EXTRA_TYPE, 4).putExtra(TikTokOpenApi.EXTRA_ERROR_CODE, 0);
        // The answer carries type 4 and error code 0; setup runs the activity's creation, which
        // handles the intent and must finish it.
        Activity entry = Robolectric.buildActivity(TikTokEntryActivity.class, answer).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(entry.isFinishing());
        // Success reaches the engine as 0, 0 with an empty message.
        assertEquals("Social.NativeOnShareEnd(0, 0, )", GameStart.last("Social.NativeOnShareEnd"));
        // The same intent is reused with error code -2, which the engine must hear as -1.
        answer.putExtra(TikTokOpenApi.EXTRA_ERROR_CODE, -2);
        Robolectric.buildActivity(TikTokEntryActivity.class, answer).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancelled", "Social.NativeOnShareEnd(0, -1, )", GameStart.last("Social.NativeOnShareEnd"));
    }

    @Test
    public void anImageLinkThatIsNoImageEndsTheShare() throws Exception {
        // Without this, Robolectric would build a bitmap from any bytes and the share would go on.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap from such data
        Activity game = GameStart.start().get();
        PackageInfo tiktok = new PackageInfo();
        tiktok.packageName = "com.zhiliaoapp.musically";
        shadowOf(game.getPackageManager()).installPackage(tiktok);
        // The image argument is an HTTP link here, so it is downloaded first; page.jpg of 64 bytes
        // is data that must not decode.
        Social.getInstance().shareToFriend(Social.SOCIAL_TIKTOK, "", "Win", StandInServer.get().httpUrl() + "/files/page.jpg?size=64", "", "", false);
        // No intent is expected, so the loop waits on the recorded end callback instead of
        // awaitShare, for at most about 4 s.
        for (int i = 0; i < 200 && GameStart.last("Social.NativeOnShareEnd") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A failed image load ends the share with -1, the same code the engine gets for a cancel.
        assertEquals("Social.NativeOnShareEnd(0, -1, )", GameStart.last("Social.NativeOnShareEnd"));
    }
}
