/*
 * Drives the ngWebViewGeneral module the way the game engine does and checks what it shows and
 * reports back. Each test starts a game activity with start(), opens a page served by
 * StandInServer through Channel.extendFunc, and reads the result from three places: the float
 * view's UniWebView and its Robolectric shadow, scripts the module evaluates in the page, and the
 * engine calls recorded by GameStart. NgWebviewProxy2 is a static singleton, so any view still
 * open is closed after each test. Robolectric's main looper is paused, so every step that posts
 * work must be followed by idle() or a polling loop before anything is asserted.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.WindowManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.game.GameStart;
import com.netease.game.MessiahNativeActivity;
import com.netease.messiah.Channel;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.activity.NgWebviewActivity;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.floatview.NgWebviewProxy2;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.UniWebView;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.ResIdReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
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
        // NgWebviewProxy2 outlives each test, so a view that is still displayed would be the one
        // the next test's open() returns. Closing it here, then idling two seconds for the posted
        // close work, keeps the tests independent.
        if (NgWebviewProxy2.getInstance() != null && !NgWebviewProxy2.getInstance().isNoDisplayedScreen()) {
            NgWebviewProxy2.getInstance().closeWebview("test");
            idle(2);
        }
    }

    /** The modules keep the first game activity of the JVM as their host; each test starts its own. */
    private static Activity start() throws Exception {
        // GameStart.start() returns an ActivityController. reInit then moves the modules onto this
        // test's activity instead of the first one they kept.
        Activity game = GameStart.start().get();
        ModulesManager.getInst().reInit(game);
        return game;
    }

    private static void idle(int seconds) {
        // Runs the paused main looper's posted tasks and advances its clock by the given time.
        // With 0, only tasks that are already due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static UniWebView open(String url, String extra) throws Exception {
        // The fields from extra are kept, and methodId and URLString are put last, so they replace
        // any keys of the same name in extra.
        JSONObject request = new JSONObject(extra).put("methodId", "NGWebViewOpenURL").put("URLString", url);
        Channel.getInstance().extendFunc(request.toString());
        // One second of looper time lets the posted open create NgWebviewProxy2 and attach its
        // view before the singleton is read.
        idle(1);
        NgWebviewProxy2 proxy = NgWebviewProxy2.getInstance();
        assertNotNull("no float view", proxy);
        return proxy.getWebView();
    }

    private static NgWebviewProxy2.JsBridgeApi bridge(UniWebView view) {
        // The module registers its JsBridgeApi under the name AndroidJSBridge. Calling
        // postMsgToNative on it directly stands for the page's script, which Robolectric's WebView
        // does not run.
        return (NgWebviewProxy2.JsBridgeApi) shadowOf(view).getJavascriptInterface("AndroidJSBridge");
    }

    /** The last JSON that reached the engine's NativeOnExtendFunc. */
    private static JSONObject reported() throws Exception {
        String call = GameStart.last("Channel.NativeOnExtendFunc(");
        assertNotNull(GameStart.calls().toString(), call);
        // The recorded call has the form Channel.NativeOnExtendFunc(json). The first '(' ends the
        // method name and the last character is the closing ')', so the text between them is the
        // JSON even when it contains parentheses itself.
        return new JSONObject(call.substring(call.indexOf('(') + 1, call.length() - 1));
    }

    /** Waits for a JS callback of the page with this identifier and returns its script. */
    private static String awaitJsCallback(UniWebView view, String identifier) throws Exception {
        ShadowWebView shadow = shadowOf(view);
        // Polls for up to 100 rounds, with 50 ms sleeps, because bridge work such as downloads and
        // HTTP requests finishes off the main thread and posts its callback script back to the
        // looper.
        for (int i = 0; i < 100; i++) {
            idle(0);
            String js = shadow.getLastEvaluatedJavascript();
            // The callback may quote the identifier with single or double quotes, so both forms
            // are accepted.
            if (js != null && (js.contains("UniSDKNativeCallback('" + identifier + "'") || js.contains("UniSDKNativeCallback(\"" + identifier + "\""))) {
                return js;
            }
            Thread.sleep(50);
        }
        // On timeout, the last script is returned anyway so that the caller's assertion message
        // shows what the page actually received.
        return shadow.getLastEvaluatedJavascript();
    }

    @Test
    public void openedPageShowsOverTheGameAndItsBridgeCallReachesTheEngine() throws Exception {
        start();
        String url = StandInServer.get().httpUrl() + "/web/news.html";
        UniWebView view = open(url, "{}");

        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        assertTrue(view.isAttachedToWindow());
        // The module adds ngwebview/ and its SDK_VERSION to the view's user agent.
        assertTrue(view.getSettings().getUserAgentString().contains("ngwebview/" + NgWebView.SDK_VERSION));
        JSONObject opened = reported();
        assertEquals("NGWebViewOpenURL", opened.getString("methodId"));
        assertEquals(url, opened.getString("inputURL"));

        // the served page reports its load through the bridge
        String page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // 15 is the length of "JSON.stringify(". The argument of the page's own bridge call runs
        // from there up to "));</script>".
        String call = page.substring(page.indexOf("JSON.stringify(") + 15, page.indexOf("));</script>"));
        // The page writes a JavaScript object literal with unquoted keys and single quotes.
        // Quoting the four known keys and turning ' into " makes it JSON, for example
        // {methodId:'x'} becomes {"methodId":"x"}.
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

        // Either outcome counts as closed: the singleton is gone, or it remains but displays
        // nothing.
        assertTrue(NgWebviewProxy2.getInstance() == null || NgWebviewProxy2.getInstance().isNoDisplayedScreen());
        assertTrue(!view.isAttachedToWindow());
        assertNotNull(GameStart.calls().toString(), GameStart.last("Channel.NativeOnExtendFunc({\"methodId\":\"NGWebViewClose\""));
    }

    @Test
    public void pageSavesAnImageAndAVideoToTheAlbum() throws Exception {
        start();
        String base = StandInServer.get().httpUrl() + "/web/";
        UniWebView view = open(base + "gallery.html", "{}");
        bridge(view).postMsgToNative(new JSONObject().put("methodId", "saveWebImage").put("identifier", "img1")
                .put("reqData", new JSONObject().put("imageURL", base + "40x30.png")).toString());
        String js = awaitJsCallback(view, "img1");
        // The reported media URI appears in the callback script with each slash written as \\/,
        // because it has been JSON-escaped twice. The expected text is matched in that form.
        assertTrue(js, js.contains("\"result\":\"success\"") && js.contains("media\\\\/external\\\\/images"));

        bridge(view).postMsgToNative(new JSONObject().put("methodId", "saveWebVideo").put("identifier", "vid1")
                .put("reqData", new JSONObject().put("videoURL", base + "trailer.mp4")).toString());
        js = awaitJsCallback(view, "vid1");
        assertTrue(js, js.contains("\"result\":\"success\"") && js.contains("media\\\\/external\\\\/video"));
    }

    @Test
    public void pdfLinkOpensInThePdfView() throws Exception {
        start();
        UniWebView view = open(StandInServer.get().httpUrl() + "/web/docs.html", "{\"isHasPdfView\":\"1\"}");
        String pdf = StandInServer.get().httpUrl() + "/web/3pages.pdf";
        // A true return means the WebViewClient takes the PDF link itself instead of letting the
        // WebView load it. With isHasPdfView set to 1, that takeover is the PDF view.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, pdf));

        Activity game = NgWebviewProxy2.getInstance().getHostActivity();
        TextView pdfView = null;
        // The PDF is fetched and rendered asynchronously. The loop waits, up to 100 rounds, until
        // the pdfView found in the float view's parent shows any text.
        for (int i = 0; i < 100 && (pdfView == null || pdfView.getText().length() == 0); i++) {
            idle(0);
            pdfView = ((View) view.getParent()).findViewById(ResIdReader.getId(game, "pdfView"));
            Thread.sleep(50);
        }
        assertNotNull(pdfView);
        // The title reads as the file name followed by the current page and the page count, here
        // page 1 of the 3 in 3pages.pdf.
        assertEquals("3pages.pdf 1/3", pdfView.getText().toString());
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void pdfTheServerCannotGiveTakesTheLoadingViewAway() throws Exception {
        start();
        UniWebView view = open(StandInServer.get().httpUrl() + "/web/docs.html", "{\"isHasPdfView\":\"1\"}");
        // missing.pdf is not served, so only the failure path can remove the loading view.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, StandInServer.get().httpUrl() + "/web/missing.pdf"));

        View loading = ((View) view.getParent()).findViewById(ResIdReader.getId(NgWebviewProxy2.getInstance().getHostActivity(), "qst_loading_view"));
        // Polls while the loading view stays visible, for up to 100 rounds. The assertion after
        // the loop catches the case where it never goes away.
        for (int i = 0; i < 100 && loading.getVisibility() == View.VISIBLE; i++) {
            idle(0);
            Thread.sleep(50);
        }
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void moduleRefusesAPageThatIsNoWebAddress() throws Exception {
        start();
        // A javascript: address is not an http(s) URL, and the module is expected to refuse it
        // instead of opening a view.
        Channel.getInstance().extendFunc("{\"methodId\":\"NGWebViewOpenURL\",\"URLString\":\"javascript:alert(1)\"}");
        idle(1);

        JSONObject refused = reported();
        assertEquals("NGWebViewOpenURL", refused.getString("methodId"));
        assertEquals(1, refused.getInt("respCode"));
        // The nested conditional yields null when no page is displayed and a message string
        // otherwise. That way assertNull fails with the text "a page is open".
        assertNull(NgWebviewProxy2.getInstance() == null ? null
                : NgWebviewProxy2.getInstance().isNoDisplayedScreen() ? null : "a page is open");
    }
    @Test
    public void pageOpensFullScreenInItsActivityAndClosesFromItsBridge() throws Exception {
        Activity game = start();
        String url = StandInServer.get().httpUrl() + "/web/terms.html";
        // isFloatView 0 asks for a full-screen NgWebviewActivity instead of the float view.
        Channel.getInstance().extendFunc(new JSONObject().put("methodId", "NGWebViewOpenURL").put("URLString", url)
                .put("isFloatView", "0").put("navigationBarVisible", "1").toString());
        idle(1);
        // Robolectric only records the started intent. The activity has to be built from that
        // intent by hand to run its lifecycle.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(NgWebviewActivity.class.getName(), started.getComponent().getClassName());

        NgWebviewActivity page = Robolectric.buildActivity(NgWebviewActivity.class, started).setup().get();
        assertEquals(url, shadowOf(page.getWebView()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.findViewById(R.id.top_navigation_bar).getVisibility());
        assertEquals(url, reported().getString("inputURL"));

        ((NgWebviewActivity.JsBridgeApi) shadowOf(page.getWebView()).getJavascriptInterface("AndroidJSBridge"))
                .postMsgToNative("{\"methodId\":\"closeWebView\",\"reqData\":{\"reason\":\"read\"}}");
        idle(1);
        assertTrue(page.isFinishing());
        // The activity finishes with the result code 1099 when its bridge receives closeWebView.
        assertEquals(1099, shadowOf(page).getResultCode());
        assertNotNull(GameStart.calls().toString(), GameStart.last("Channel.NativeOnExtendFunc({\"methodId\":\"NGWebViewClose\""));
    }

    @Test
    public void extendFuncOutsideThePagesWhitelistIsRefused() throws Exception {
        start();
        UniWebView view = open(StandInServer.get().httpUrl() + "/web/shop.html",
                "{\"channelMethodIDWhiteList\":\"{\\\"ngshare\\\":[\\\"share\\\"]}\"}");
        // Recording the call count here lets the last assertion prove that the refused call never
        // reached the engine.
        int before = GameStart.calls().size();
        bridge(view).postMsgToNative(new JSONObject().put("methodId", "execute_extend_func").put("identifier", "x1")
                .put("reqData", new JSONObject().put("methodId", "deleteAccount").put("channel", "ngshare")).toString());

        String js = awaitJsCallback(view, "x1");
        // The refusal comes back to the page as a callback carrying code 40301 and the whitelist
        // message.
        assertTrue(js, js.contains("40301") && js.contains("The methodId is not in the whitelist"));
        assertEquals(before, GameStart.calls().size());
    }

    @Test
    public void pageCopiesOpensTheBrowserAndClosesFromItsNavigationBar() throws Exception {
        Activity game = start();
        UniWebView view = open(StandInServer.get().httpUrl() + "/web/event.html", "{}");
        bridge(view).postMsgToNative("{\"methodId\":\"copyToPasteboard\",\"identifier\":\"c1\",\"reqData\":{\"copyText\":\"CODE-42\"}}");
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard is already set when postMsgToNative returns, with no idling. The success
        // callback to the page may come later, so it is awaited.
        assertEquals("CODE-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(awaitJsCallback(view, "c1").contains("success"));

        bridge(view).postMsgToNative("{\"methodId\":\"openBrowser\",\"reqData\":{\"webURL\":\"example.test/news\"}}");
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.test/news", browser.getDataString());

        bridge(view).postMsgToNative("{\"methodId\":\"navigation_bar_func\",\"reqData\":{\"action\":\"close\"}}");
        idle(2);
        assertTrue(!view.isAttachedToWindow());
    }
    @Test
    public void pagesNativeHttpRequestIsAnsweredThroughTheNetworkLibrary() throws Exception {
        start();
        // JF_GAMEID is set before the page opens so the property is already in place when the
        // bridge's HTTP request is made.
        SdkMgr.getInst().setPropStr("JF_GAMEID", "g0");
        UniWebView view = open(StandInServer.get().httpUrl() + "/web/store.html", "{}");
        bridge(view).postMsgToNative(new JSONObject().put("methodId", "nativeHttpRequest").put("identifier", "h1")
                .put("reqData", new JSONObject().put("method", "GET").put("url", StandInServer.get().httpUrl() + "/web/prices.html")).toString());

        String js = awaitJsCallback(view, "h1");
        // The callback must include the requested URL and the status 200 from StandInServer.
        assertTrue(js, js.contains("prices.html") && js.contains("200"));
    }
    @Test
    public void fullScreenPagesNativeHttpRequestIsAnsweredThroughTheNetworkLibrary() throws Exception {
        Activity game = start();
        SdkMgr.getInst().setPropStr("JF_GAMEID", "g0");
        Channel.getInstance().extendFunc(new JSONObject().put("methodId", "NGWebViewOpenURL")
                .put("URLString", StandInServer.get().httpUrl() + "/web/store.html").put("isFloatView", "0").toString());
        idle(1);
        // Same flow as the float-view test, but the request goes through NgWebviewActivity's own
        // JsBridgeApi. The callback is awaited on that activity's WebView.
        NgWebviewActivity page = Robolectric.buildActivity(NgWebviewActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        ((NgWebviewActivity.JsBridgeApi) shadowOf(page.getWebView()).getJavascriptInterface("AndroidJSBridge"))
                .postMsgToNative(new JSONObject().put("methodId", "nativeHttpRequest").put("identifier", "h2")
                .put("reqData", new JSONObject().put("method", "GET").put("url", StandInServer.get().httpUrl() + "/web/prices.html")).toString());

        String js = awaitJsCallback(page.getWebView(), "h2");
        assertTrue(js, js.contains("prices.html") && js.contains("200"));
    }

    @Test
    public void engineDrivesTheOpenPage() throws Exception {
        start();
        String base = StandInServer.get().httpUrl() + "/web/";
        UniWebView view = open(base + "match.html", "{}");

        Channel.getInstance().extendFunc("{\"methodId\":\"NGWebViewExecuteJSText\",\"JSText\":\"score(3)\"}");
        idle(0);
        // NGWebViewExecuteJSText evaluates the given text in the page exactly as sent.
        assertEquals("score(3)", shadowOf(view).getLastEvaluatedJavascript());
        Channel.getInstance().extendFunc("{\"methodId\":\"NGWebViewCallbackToWeb\",\"callback_id\":\"cb7\",\"reward\":\"gold\"}");
        idle(0);
        String js = shadowOf(view).getLastEvaluatedJavascript();
        // NGWebViewCallbackToWeb calls UniSDKNativeCallback with callback_id as the identifier and
        // carries the other fields, such as reward, into the page.
        assertTrue(js, js.contains("UniSDKNativeCallback('cb7'") && js.contains("gold"));
        Channel.getInstance().extendFunc(new JSONObject().put("methodId", "NGWebViewLoadNewUrl").put("url", base + "final.html").toString());
        idle(0);
        assertEquals(base + "final.html", shadowOf(view).getLastLoadedUrl());

        Channel.getInstance().extendFunc("{\"methodId\":\"NGWebViewControl\",\"action\":\"hidden\"}");
        idle(0);
        // hidden detaches the view from the window and reports the action to the engine. show
        // attaches the same view again.
        assertTrue(!view.isAttachedToWindow());
        assertEquals("hidden", reported().getString("action"));
        Channel.getInstance().extendFunc("{\"methodId\":\"NGWebViewControl\",\"action\":\"show\"}");
        idle(0);
        assertTrue(view.isAttachedToWindow());
    }

    @Test
    public void draggablePageTakesAThirdOfTheScreenWhenTheGameTurnsToLandscape() throws Exception {
        // The ActivityController is kept here, rather than using start(), because
        // configurationChange needs it.
        ActivityController<MessiahNativeActivity> game = GameStart.start();
        ModulesManager.getInst().reInit(game.get());
        UniWebView view = open(StandInServer.get().httpUrl() + "/web/chat.html", "{\"isDraggable\":\"1\"}");

        // The device turns (the display with it) and the running game hears the new configuration.
        RuntimeEnvironment.setQualifiers("+land");
        // setQualifiers changes the application's configuration only. Passing that configuration
        // to configurationChange delivers it to the running game activity, as a real rotation
        // would.
        game.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        idle(1);
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) view.getRootView().getLayoutParams();
        // The window width is 33% of 470 truncated to an int: 470 * 0.33 = 155.1, which gives 155.
        // The height is 320 - 20 = 300, at offset x 50 and y 10.
        assertEquals((int) (470 * 0.33), window.width);
        assertEquals(320 - 20, window.height);
        assertEquals(50, window.x);
        assertEquals(10, window.y);
    }

    @Test
    public void keyboardShrinksThePageAndTellsItUntilItHides() throws Exception {
        start();
        UniWebView view = open(StandInServer.get().httpUrl() + "/web/form.html", "{}");
        // Robolectric's visible display frame is the display's app area: the keyboard takes its lower half.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        int full = view.getRootView().getHeight();
        for (String state : new String[] {"webviewKeyboardShow", "webviewKeyboardHide"}) {
            boolean up = state.endsWith("Show");
            // On Show the display drops to half the root view's height, for example 800 to 400. On
            // Hide it goes back to full, and the page's layout height returns to MATCH_PARENT.
            display.setHeight(up ? full / 2 : full);
            // requestLayout makes the root view lay out again, so the module's layout listener
            // sees the new display frame during idle.
            view.getRootView().requestLayout();
            idle(1);
            assertEquals(up ? full / 2 : ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
            ShadowWebView page = shadowOf(view);
            // Before calling the page's handler, the module first checks whether it exists.
            assertEquals("typeof(window.webviewKeyboardStateChange)", page.getLastEvaluatedJavascript());
            // Answering with the JSON-encoded string "function", as evaluateJavascript would
            // report it, makes the module go on and call the handler with the keyboard state.
            page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"function\"");
            idle(0);
            assertEquals("window.webviewKeyboardStateChange('" + state + "')", page.getLastEvaluatedJavascript());
        }
    }
}
