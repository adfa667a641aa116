package com.netease.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.netease.download.listener.DownloadListener;
import com.netease.ntunisdk.base.SdkMgr;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import telemetrystub.TelemetryServer;

/**
 * The download manager as Channel.initOrbit and Channel.invokeDownload drive it through
 * SdkMgr.getDLInst(), fetching from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Test
    public void aFileIsFetchedWithProgressAndFinish() throws Exception {
        TelemetryServer server = new TelemetryServer("").start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            final List<JSONObject> progress = new CopyOnWriteArrayList<>();
            final List<JSONObject> finished = new CopyOnWriteArrayList<>();
            final CountDownLatch done = new CountDownLatch(2);
            SdkMgr.getDLInst().setContext(activity);
            SdkMgr.getDLInst().setDownloadCallback(new DownloadListener() {
                @Override
                public void onProgress(JSONObject progressData) {
                    progress.add(progressData);
                }

                @Override
                public void onFinish(JSONObject fileData) {
                    finished.add(fileData);
                    done.countDown();
                }
            });

            byte[] expected = TelemetryServer.fileContent("patch.bin", 200000);
            File target = new File(activity.getFilesDir(), "res/patch.bin");
            JSONArray files = new JSONArray()
                    .put(new JSONObject().put("targeturl", server.url() + "/files/patch.bin?size=200000")
                            .put("filepath", target.getPath()).put("size", "200000").put("md5", ""))
                    .put(new JSONObject().put("targeturl", server.url() + "/files/none.bin?size=10")
                            .put("filepath", new File(activity.getFilesDir(), "res/none.bin").getPath()).put("size", "10")
                            .put("md5", "00000000000000000000000000000000"));
            SdkMgr.getDLInst().extendFunc(new JSONObject().put("methodId", "download").put("projectid", "p5")
                    .put("wifionly", false).put("downloadid", "d1").put("threadnum", "3").put("downfile", files).toString());

            assertTrue(done.await(20, TimeUnit.SECONDS));
            assertArrayEquals(expected, Files.readAllBytes(target.toPath()));
            JSONObject last = null;
            for (JSONObject p : progress) {
                if (p.getString("targeturl").contains("patch.bin")) {
                    last = p;
                }
            }
            assertEquals(200000, last.getLong("downloaded"));
            assertEquals(200000, last.getLong("total"));
            for (JSONObject f : finished) {
                if (f.getString("targeturl").contains("patch.bin")) {
                    assertEquals(0, f.getInt("code"));
                    assertEquals("d1", f.getString("downloadid"));
                } else {
                    // A file whose md5 does not match is reported and not kept.
                    assertEquals(Downloader.CODE_MD5_MISMATCH, f.getInt("code"));
                    assertTrue(!new File(f.getString("filepath")).exists());
                }
            }
        } finally {
            server.stop();
        }
    }
}
