/*
 * Drives an engine download through Channel.invokeDownload and checks the result in two ways: the
 * engine calls the recorder saw, and the file left on disk. After each request, awaitFinish polls
 * GameStart.calls() until a finish call naming the file appears, and only then are the results
 * asserted. The first request must end with code 0, the served bytes on disk, and a last progress
 * call at full size. The second passes an expected md5 and must end with the mismatch code and no
 * file kept.
 */
package com.netease.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.netease.game.GameStart;
import com.netease.game.MessiahNativeActivity;
import com.netease.messiah.Channel;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Downloads as the engine asks for them: Channel.invokeDownload hands the request to the download
 * manager (SdkMgr.getDLInst()), which fetches from the stand-in server and reports to the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Polls up to 200 times, 50 ms apart (about ten seconds), for a Channel.NativeOnDownloadFinish
     * call whose text contains file; returns null on timeout so the caller's assertNotNull can
     * print every recorded call.
     */
    private static String awaitFinish(String file) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (String call : GameStart.calls()) {
                if (call.startsWith("Channel.NativeOnDownloadFinish(") && call.contains(file)) {
                    return call;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void invokeDownloadFetchesTheFileAndTheEngineHearsProgressAndFinish() throws Exception {
        MessiahNativeActivity activity = GameStart.start().get();
        StandInServer server = StandInServer.get();
        File target = new File(activity.getFilesDir(), "res/patch.bin");
        // After the two ids come the URL, the destination path, the expected size as a string and
        // the md5 (empty here); size=200000 in the query matches the 200000 bytes that
        // StandInServer.fileContent rebuilds for the comparison.
        Channel.getInstance().invokeDownload("p5", "d1", server.httpUrl() + "/files/patch.bin?size=200000",
                target.getPath(), "200000", "");

        String finish = awaitFinish("patch.bin");
        // The failure message is the whole call list, so a timeout shows what the engine did hear.
        assertNotNull(GameStart.calls().toString(), finish);
        assertTrue(finish, finish.contains("\"code\":0") && finish.contains("\"downloadid\":\"d1\""));
        assertArrayEquals(StandInServer.fileContent("patch.bin", 200000), Files.readAllBytes(target.toPath()));
        // Only the newest progress call is checked; it must report downloaded equal to total,
        // 200000 of 200000.
        String progress = GameStart.last("Channel.NativeOnDownloadProgress");
        assertTrue(progress, progress.contains("\"downloaded\":200000,\"total\":200000"));

        // A file whose md5 does not match is reported and not kept.
        File bad = new File(activity.getFilesDir(), "res/bad.bin");
        // The last argument is an expected md5 the served ten bytes must not match, so the finish
        // call must carry Downloader.CODE_MD5_MISMATCH and the partial file must be deleted.
        Channel.getInstance().invokeDownload("p5", "d2", server.httpUrl() + "/files/bad.bin?size=10",
                bad.getPath(), "10", "00000000000000000000000000000000");
        String failed = awaitFinish("bad.bin");
        assertNotNull(failed);
        assertTrue(failed, failed.contains("\"code\":" + Downloader.CODE_MD5_MISMATCH));
        assertFalse(bad.exists());
    }
}
