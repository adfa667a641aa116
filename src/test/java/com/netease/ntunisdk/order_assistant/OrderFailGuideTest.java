/*
 * Robolectric tests that drive the order-fail guide through SdkMgr extend-function JSON calls,
 * with the guide texts served by StandInServer. setUp registers three keys for one game id,
 * empties the per-process guide manager, starts an SDK instance whose config URL points at the
 * server, and blocks until the manager is initialized with exactly those three keys mapped. Each
 * test then sends showOrderFailGuide requests built from SHOW and checks what the game sees: a
 * dialog, a toast, or a JSON answer to its listener. waitFor is how both tests let background work
 * and main-looper tasks finish before asserting.
 */
package com.netease.ntunisdk.order_assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.netease.game.GameStart;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The order-fail guide as the game asks for it through SdkMgr, with its copywriting from the
 * stand-in guide server.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderFailGuideTest {
    /**
     * Left open after the trailing comma on purpose: each call appends rawCode and its other
     * fields and closes the brace, so the JSON is only valid once completed.
     */
    private static final String SHOW = "{\"channel\":\"order_assistant\",\"methodId\":\"showOrderFailGuide\",\"pay_channel\":\"googleplay\",";
    /**
     * A copy-on-write list, so the SDK's listener can add from any thread while the test thread
     * polls isEmpty and reads index 0.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();
    private StandInServer server;
    private SdkBase main;
    private CopywritingManager texts;

    /**
     * Polls up to 400 times, 25 ms apart (about 10 s), running pending main-looper tasks before
     * each sleep. On timeout it returns silently, so the assertion that follows is what reports a
     * wait that never completed.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The server outlives each test, so setting the texts here replaces whatever a previous
        // test left, including the one-key set from the refresh step. That is why the wait below
        // can demand a key count of 3.
        server = StandInServer.get();
        // the texts of the game id that the config asset gives
        server.setCopywriting("g100na", new JSONObject().put("en-us", new JSONObject()
                .put("googleplay::default", "Check your payment method")
                .put("googleplay::1", "Purchase cancelled")
                .put("confirm_btn", "Got it")));
        // the guide manager is one per process: start each test from an empty one
        OrderFailGuideManager.getInstance().reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkMgr.init(activity);
        main = (SdkBase) SdkMgr.getInst();
        GameStart.standIn(main);
        // Pointing the config URL at the server is what lets the first test find app_id g100na on
        // its /api/config request.
        main.setPropStr("ORDER_ASSISTANT_CONFIG_URL", server.httpUrl());
        main.setPropStr("LANGUAGE_CODE", "EN");
        // Collects every string the SDK hands back to the game; the UI-off test parses the first
        // one as JSON.
        main.setExtendFuncListener(answers::add, 0);
        // The init callback is ignored; readiness is judged by the waitFor below instead.
        main.ntInit(code -> { });
        texts = OrderFailGuideManager.getInstance().getCopywritingManager();
        // its own init done: another test's guide update can come late
        waitFor(() -> OrderFailGuideManager.getInstance().isInitialized()
                && OrderFailGuideManager.getInstance().getErrorCodeMapper().getAvailableKeyCount() == 3);
    }

    @Test
    public void failedOrderShowsTheGuideAsDialogOrToastAndRefreshTakesNewCopywriting() throws Exception {
        // The config request must carry as app_id the same game id whose texts setUp registered.
        assertEquals("g100na", server.last("/api/config").query.get("app_id"));

        // an unknown code of the channel falls back to the channel's default, shown as a dialog
        main.ntExtendFunc(SHOW + "\"rawCode\":\"7\",\"rawMsg\":\"declined\"}");
        // The dialog appears asynchronously, so the test polls until Robolectric records one
        // before reading its views.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Check your payment method",
                ((TextView) dialog.findViewById(R.id.order_assistant_dialog_content)).getText().toString());
        assertEquals("Got it", ((TextView) dialog.findViewById(R.id.order_assistant_dialog_btn_confirm)).getText().toString());
        dialog.findViewById(R.id.order_assistant_dialog_btn_confirm).performClick();
        assertFalse(dialog.isShowing());

        // a cancelled order gets a toast
        main.ntExtendFunc(SHOW + "\"rawCode\":\"1\",\"orderInfo\":\"{\\\"orderStatus\\\":11}\"}");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Purchase cancelled", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.order_assistant_toast_text)).getText().toString());

        // Replaces the whole copywriting with a single key. The refreshed text is only visible
        // through the CopywritingManager taken in setUp, which is why the wait reads texts.
        server.setCopywriting("g100na", new JSONObject().put("en-us", new JSONObject().put("googleplay::default", "Try another card")));
        main.ntExtendFunc("{\"channel\":\"order_assistant\",\"methodId\":\"refreshOrderFailGuideCopywriting\"}");
        waitFor(() -> "Try another card".equals(texts.getCopywriting("googleplay::default")));
        assertEquals("Try another card", texts.getCopywriting("googleplay::default"));
    }

    @Test
    public void withTheUiOffTheGuideTextGoesToTheGame() throws Exception {
        // Set before the show call; with the value 0 the test expects no dialog, and the guide
        // text in the listener's answer instead.
        main.setPropInt("ORDER_FAIL_GUIDE_ENABLE_UI", 0);
        main.ntExtendFunc(SHOW + "\"rawCode\":\"1\",\"rawMsg\":\"user cancelled\"}");
        waitFor(() -> !answers.isEmpty());
        JSONObject answer = new JSONObject(answers.get(0));
        assertEquals("Purchase cancelled", answer.getString("guide_text"));
        // raw_code comes back as the same string that was sent.
        assertEquals("1", answer.getString("raw_code"));
        // Robolectric clears the latest dialog between tests, so a non-null value here could only
        // come from this call.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
