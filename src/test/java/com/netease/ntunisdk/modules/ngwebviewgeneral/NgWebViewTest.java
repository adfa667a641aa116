package com.netease.ntunisdk.modules.ngwebviewgeneral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.netease.game.GameStart;
import com.netease.messiah.Channel;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.floatview.NgWebviewProxy2;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.UniWebView;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.ResIdReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import standin.StandInServer;

/**
 * The general web view as the game drives it: the engine's NGWebView* requests go through
 * Channel.extendFunc and the base to the ngWebViewGeneral module, which opens the page of the
 * stand-in server as a float view over the game; what the page and the view report reaches the
 * engine through extendFuncCall. The page's script is played through its JS bridge object, as
 * Robolectric's WebView runs no script.
 */
@RunWith(RobolectricTestRunner.class)
public class NgWebViewTest {

    @After
    public void closePage() {
        if (NgWebviewProxy2.getInstance() != null && !NgWebviewProxy2.getInstance().isNoDisplayedScreen()) {
            NgWebviewProxy2.getInstance().closeWebview("test");
            idle(2);
        }
    }

    /** The modules keep the first game activity of the JVM as their host; each test starts its own. */
    private static void start() throws Exception {
        ModulesManager.getInst().reInit(GameStart.start().get());
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static UniWebView open(String url, String extra) throws Exception {
        JSONObject request = new JSONObject(extra).put("methodId", "NGWebViewOpenURL").put("URLString", url);
        Channel.getInstance().extendFunc(request.toString());
        idle(1);
        NgWebviewProxy2 proxy = NgWebviewProxy2.getInstance();
        assertNotNull("no float view", proxy);
        return proxy.getWebView();
    }

    private static NgWebviewProxy2.JsBridgeApi bridge(UniWebView view) {
        return (NgWebviewProxy2.JsBridgeApi) shadowOf(view).getJavascriptInterface("AndroidJSBridge");
    }

    /** The last JSON that reached the engine's NativeOnExtendFunc. */
    private static JSONObject reported() throws Exception {
        String call = GameStart.last("Channel.NativeOnExtendFunc(");
        assertNotNull(GameStart.calls().toString(), call);
        return new JSONObject(call.substring(call.indexOf('(') + 1, call.length() - 1));
    }

    /** Waits for a JS callback of the page with this identifier and returns its script. */
    private static String awaitJsCallback(UniWebView view, String identifier) throws Exception {
        ShadowWebView shadow = shadowOf(view);
        for (int i = 0; i < 100; i++) {
            idle(0);
            String js = shadow.getLastEvaluatedJavascript();
            if (js != null && js.contains("UniSDKNativeCallback('" + identifier + "'")) {
                return js;
            }
            Thread.sleep(50);
        }
        return shadow.getLastEvaluatedJavascript();
    }

    @Test
    public void openedPageShowsOverTheGameAndItsBridgeCallReachesTheEngine() throws Exception {
        start();
        String url = StandInServer.get().httpUrl() + "/web/news.html";
        UniWebView view = open(url, "{}");

        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        assertTrue(view.isAttachedToWindow());
        assertTrue(view.getSettings().getUserAgentString().contains("ngwebview/" + NgWebViewGeneralModule.SDK_VERSION));
        JSONObject opened = reported();
        assertEquals("NGWebViewOpenURL", opened.getString("methodId"));
        assertEquals(url, opened.getString("inputURL"));

        // the served page reports its load through the bridge
        String page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String call = page.substring(page.indexOf("JSON.stringify(") + 15, page.indexOf("));</script>"));
        bridge(view).postMsgToNative(new JSONObject(call.replace("methodId:", "\"methodId\":").replace("identifier:", "\"identifier\":")
                .replace("reqData:", "\"reqData\":").replace("page:", "\"page\":").replace('\'', '"')).toString());
        idle(1);
        JSONObject reported = reported();
        assertEquals("ngwebview_notify_native", reported.getString("methodId"));
        assertEquals("news.html", reported.getJSONObject("reqData").getString("page"));
    }

    @Test
    public void engineClosesThePage() throws Exception {
        start();
        UniWebView view = open(StandInServer.get().httpUrl() + "/web/closing.html", "{}");
        Channel.getInstance().extendFunc("{\"methodId\":\"NGWebViewClose\"}");
        idle(2);

        assertTrue(NgWebviewProxy2.getInstance() == null || NgWebviewProxy2.getInstance().isNoDisplayedScreen());
        assertTrue(!view.isAttachedToWindow());
        assertNotNull(GameStart.calls().toString(), GameStart.last("Channel.NativeOnExtendFunc({\"methodId\":\"NGWebViewClose\""));
    }

    @Test
    public void pageSavesAnImageToTheAlbum() throws Exception {
        start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UniWebView view = open(StandInServer.get().httpUrl() + "/web/gallery.html", "{}");
        bridge(view).postMsgToNative(new JSONObject().put("methodId", "saveWebImage").put("identifier", "img1")
                .put("reqData", new JSONObject().put("imageURL", StandInServer.get().httpUrl() + "/web/40x30.png")).toString());

        String js = awaitJsCallback(view, "img1");
        assertTrue(js, js != null && js.contains("img1") && js.contains("success"));
    }

    @Test
    public void pdfLinkOpensInThePdfView() throws Exception {
        start();
        UniWebView view = open(StandInServer.get().httpUrl() + "/web/docs.html", "{\"isHasPdfView\":\"1\"}");
        String pdf = StandInServer.get().httpUrl() + "/web/3pages.pdf";
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, pdf));

        Activity game = NgWebviewProxy2.getInstance().getHostActivity();
        TextView pdfView = null;
        for (int i = 0; i < 100 && (pdfView == null || pdfView.getText().length() == 0); i++) {
            idle(0);
            pdfView = ((View) view.getParent()).findViewById(ResIdReader.getId(game, "pdfView"));
            Thread.sleep(50);
        }
        assertNotNull(pdfView);
        assertEquals("3pages.pdf 1/3", pdfView.getText().toString());
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void moduleRefusesAPageThatIsNoWebAddress() throws Exception {
        start();
        Channel.getInstance().extendFunc("{\"methodId\":\"NGWebViewOpenURL\",\"URLString\":\"javascript:alert(1)\"}");
        idle(1);

        JSONObject refused = reported();
        assertEquals("NGWebViewOpenURL", refused.getString("methodId"));
        assertEquals(1, refused.getInt("respCode"));
        assertNull(NgWebviewProxy2.getInstance() == null ? null
                : NgWebviewProxy2.getInstance().isNoDisplayedScreen() ? null : "a page is open");
    }
}
