/*
 * Runs the account SDK through the engine's Channel, mostly after GameStart.guest has logged in a
 * guest, and checks three kinds of effect. The first is requests recorded by StandInServer, read
 * with last(path).body and requests(path). The second is screens started on the game's shadow,
 * identified by launch_type extras or web-view URLs. The third is callbacks the engine heard, read
 * with GameStart.last and lastExtendFunc. GameStart.settle follows every call that does network or
 * screen work, before anything is checked. Channel props such as AUTH_CHANNEL and BIND_TYPE are
 * set just before guestBind and unBind, so those calls act on the chosen channel.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.netease.game.GameStart;
import com.netease.messiah.Channel;
import com.netease.mpay.oversea.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/** The account SDK's jobs after a guest login: payment, role sync, bind and unbind, user centre, feedback and settings. */
@RunWith(RobolectricTestRunner.class)
public class SdkNeteaseGlobalAccountTest {
    /**
     * Reads a URL's whole body as UTF-8; here it loads the payment page the web view was given, so
     * its text can be checked.
     */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void payOpensTheUniversalOrderPageAndAnswersUnpaid() throws Exception {
        Activity game = GameStart.guest(GameStart.start().get());
        // A moment after the login, whose verify page (launch 32) has nothing to verify for a guest and ends at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The order request built from this call carries goods_id=gem_pack and goods_count=1.
        Channel.getInstance().pay("gem_pack", "cp-order-1", "Gem pack", "1", "USD");
        GameStart.settle();
        // The guest's order at the account server, and its payment page in the account SDK's web page.
        Activity page = GameStart.follow(game);
        StandInServer server = StandInServer.get();
        assertTrue(server.last("/api/orders/universal/create").body.contains("goods_id=gem_pack&goods_name=&goods_count=1"));
        String url = shadowOf((WebView) page.findViewById(R.id.netease_mpay_oversea__webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.httpUrl() + "/pay/order"));
        // Fetching that URL directly shows the order still unpaid.
        assertTrue(fetch(url).contains(">unpaid<"));
        // The player closes the page unpaid: the engine hears the order failed with the SDK's code 2003.
        page.onBackPressed();
        GameStart.settle();
        assertEquals("Channel.NativeOnPaymentClosedWithDetail(cp-order-1, 3, , 0 0 0, 2003)", GameStart.last("Channel.NativeOnPaymentClosedWithDetail"));
    }

    @Test
    public void roleSyncHandsTheRoleToTheAccountServer() throws Exception {
        GameStart.guest(GameStart.start().get());
        Channel channel = Channel.getInstance();
        channel.setUserInfo("USERINFO_UID", "role-7");
        channel.setUserInfo("USERINFO_NAME", "Knight");
        channel.setUserInfo("USERINFO_GRADE", "12");
        channel.setUserInfo("USERINFO_HOSTID", "3");
        // The four user-info fields set above are sent in one request when uploadUserInfo runs.
        channel.uploadUserInfo();
        GameStart.settle();
        Map<String, String> form = new HashMap<>();
        // The body is form-encoded: it is split on '&' and then '=', and each value is
        // URL-decoded. The role fields arrive as JSON text under role_info.
        for (String pair : StandInServer.get().last("/api/users/roles").body.split("&")) {
            form.put(pair.split("=")[0], URLDecoder.decode(pair.split("=")[1], "UTF-8"));
        }
        // user_id is the guest's UIN, while role_id is the USERINFO_UID value.
        assertEquals(channel.getPropStr("UIN"), form.get("user_id"));
        assertEquals("role-7", form.get("role_id"));
        JSONObject role = new JSONObject(form.get("role_info"));
        assertEquals("Knight", role.getString("nickname"));
        assertEquals("12", role.getString("grade"));
        assertEquals("3", role.getString("host_id"));
    }

    /**
     * The engine's guestBind to channel: its screens open the platform's sign-in once (its action asked), which answers
     * as that app does; the bind's screens then close on the game.
     */
    private static void bind(Activity game, String channel, String asked, Intent answer) throws Exception {
        // Both props are set before guestBind so they are in place when it runs.
        Channel.getInstance().setPropStr("AUTH_CHANNEL", channel);
        Channel.getInstance().setPropInt("BIND_TYPE", 1);
        Channel.getInstance().guestBind();
        GameStart.settle();
        // The bind tab (launch 7) opens the platform's login screen (launch 27), which waits for the sign-in.
        Activity tab = GameStart.screen(game);
        Activity login = GameStart.follow(game, tab);
        assertEquals(27, login.getIntent().getIntExtra("launch_type", -1));
        // The sign-in screens any of them started (Robolectric keeps one list of started activities).
        List<Intent> signIns = new ArrayList<>();
        // Drains every activity the game's shadow logged as started and keeps those with the asked
        // action. Exactly one must be found, so a second sign-in being opened fails the test.
        for (Intent started; (started = shadowOf(game).getNextStartedActivity()) != null; ) {
            if (asked.equals(started.getAction())) {
                signIns.add(started);
            }
        }
        assertEquals(1, signIns.size());
        // The answer is delivered to the login screen as RESULT_OK, the way the platform's app
        // would reply.
        shadowOf(login).receiveResult(signIns.get(0), Activity.RESULT_OK, answer);
        GameStart.settle();
        // After settling, following from game through tab and login ends back at the game, and the
        // tab is finishing.
        assertEquals(game, GameStart.follow(game, tab, login));
        assertTrue(tab.isFinishing());
    }

    @Test
    public void guestBindJoinsAChannelToTheGuestAndUnbindTakesItOff() throws Exception {
        Activity game = GameStart.guest(GameStart.start().get());
        Channel channel = Channel.getInstance();
        String guest = channel.getPropStr("UIN");
        // The user centre's bind page reads the guest's bound accounts from the account server and opens LINE's sign-in
        // once; LINE is bound to the logged-in guest at the account server; the engine hears of the bind.
        bind(game, "line", "com.linecorp.linesdk.auth.LOGIN", new Intent().putExtra("channel_id", "line-channel-newspikeme")
                .putExtra("user_id", "line-bind"));
        // bind_user_id must equal the guest's UIN followed by '&', so a longer id that merely
        // starts with it cannot match.
        assertTrue(StandInServer.get().last("/api/users/login/v2/line").body.contains("bind_user_id=" + guest + "&"));
        assertEquals("Channel.NativeOnLoginDoneWithDetail(13)", GameStart.last("Channel.NativeOnLoginDoneWithDetail"));
        // The bind joins the channel to the guest, and the UIN stays the same.
        assertEquals(guest, channel.getPropStr("UIN"));
        assertTrue(channel.isBinded("line"));
        // A second bind, to Huawei, runs from the start.
        bind(game, "huawei", "com.huawei.hms.account.SIGN_IN", new Intent().putExtra("union_id", "hw-bind"));
        assertTrue(StandInServer.get().last("/api/users/login/v2/huawei").body.contains("bind_user_id=" + guest + "&"));
        assertEquals("Channel.NativeOnLoginDoneWithDetail(13)", GameStart.last("Channel.NativeOnLoginDoneWithDetail"));
        assertTrue(channel.isBinded("huawei"));
        // Unbind takes LINE off the guest at the server.
        int unbinds = StandInServer.get().requests("/api/users/unbind").size();
        channel.setPropStr("AUTH_CHANNEL", "line");
        channel.extendFunc("{\"methodId\":\"unBind\"}");
        GameStart.settle();
        assertEquals(unbinds + 1, StandInServer.get().requests("/api/users/unbind").size());
        // Only the channel named in AUTH_CHANNEL is removed; the other binding stays.
        assertFalse(channel.isBinded("line"));
        assertTrue(channel.isBinded("huawei"));
        assertEquals(guest, channel.getPropStr("UIN"));
    }

    @Test
    public void openManagerShowsTheGuestInTheUserCentre() throws Exception {
        Activity game = GameStart.guest(GameStart.start().get());
        Channel.getInstance().openManager();
        GameStart.settle();
        // peek leaves the intent in the shadow's list, so it is still there when GameStart.screen
        // is called next.
        assertEquals(7, shadowOf(game).peekNextStartedActivity().getIntExtra("launch_type", -1));
        // The user centre shows the server's tabs and, on its home tab, the logged-in guest.
        List<String> texts = texts(GameStart.screen(game).getWindow().getDecorView(), new ArrayList<>());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("home", "switch", "bind", "security_email"))
                && texts.toString().contains(Channel.getInstance().getPropStr("UIN")));
    }

    /** The game config leaves unbinding off; a tap on the bind tab's unbound e-mail row still opens its bind. */
    @Test
    public void theBindTabBindsAnUnboundAccountType() throws Exception {
        Activity game = GameStart.guest(GameStart.start().get());
        Channel.getInstance().openManager();
        GameStart.settle();
        Activity centre = GameStart.screen(game);
        // A minute of looper time lets the centre's delayed work finish before the tap; another
        // second follows the tab switch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        GameStart.click(centre, "bind");
        GameStart.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The unbound e-mail row's button is found by its label, and the bind screen it opens is
        // found by its title text.
        GameStart.click(centre, "Go bind");
        GameStart.settle();
        assertNotNull(GameStart.find(centre.getWindow().getDecorView(), "Hydra email account"));
    }

    @Test
    public void accountQueriesAnswerTheEngine() throws Exception {
        GameStart.guest(GameStart.start().get());
        Channel channel = Channel.getInstance();
        // getLastLoginType and getCurrentUser answer without a settle. getSupportLoginChannels and
        // getUserTicket go to the server, so they settle first.
        channel.extendFunc("{\"methodId\":\"getLastLoginType\"}");
        assertEquals("guest", GameStart.lastExtendFunc("{\"methodId\":\"getLastLoginType\"").getString("result"));
        channel.extendFunc("{\"methodId\":\"getCurrentUser\"}");
        JSONObject user = GameStart.lastExtendFunc("{\"methodId\":\"getCurrentUser\"");
        assertEquals(channel.getPropStr("UIN"), user.getString("uid"));
        assertEquals("guest", user.getString("authName"));
        channel.extendFunc("{\"methodId\":\"getSupportLoginChannels\"}");
        GameStart.settle();
        // The channels of the server's game config.
        String channels = GameStart.lastExtendFunc("{\"methodId\":\"getSupportLoginChannels\"").getJSONArray("result").toString();
        assertTrue(channels, channels.contains("\"guest\"") && channels.contains("\"facebook\"") && channels.contains("\"qrcode\""));
        // A ticket for the logged-in user, from the account server.
        channel.extendFunc("{\"methodId\":\"getUserTicket\"}");
        GameStart.settle();
        JSONObject ticket = GameStart.lastExtendFunc("{\"methodId\":\"getUserTicket\"");
        // errCode is the string "0", and the ticket is 32 lowercase hex characters.
        assertEquals("0", ticket.getString("errCode"));
        assertTrue(ticket.toString(), ticket.getString("result").matches("[0-9a-f]{32}"));
    }

    @Test
    public void settingsTakeEffect() throws Exception {
        GameStart.guest(GameStart.start().get());
        Channel channel = Channel.getInstance();
        // Both settings take effect at once: isoCode becomes ACCOUNT_ISO_CODE, and enabled true
        // becomes ENABLE_RTL 1. The default of 0 on the read means a 1 proves it was set.
        channel.extendFunc("{\"methodId\":\"setGameRegion\",\"isoCode\":\"JP\"}");
        channel.extendFunc("{\"methodId\":\"enableRTL\",\"enabled\":true}");
        assertEquals("JP", channel.getPropStr("ACCOUNT_ISO_CODE"));
        assertEquals(1, channel.getPropInt("ENABLE_RTL", 0));
    }

    @Test
    public void accountCallsRefuseWithoutTheirPrecondition() throws Exception {
        // A payment before any login: the SDK's code 2004 (not logged in) reaches the engine as a failed order.
        Activity game = GameStart.start().get();
        // No guest login precedes this pay, so it takes the not-logged-in path.
        Channel.getInstance().pay("gem_pack", "cp-order-0", "Gem pack", "1", "USD");
        GameStart.settle();
        assertEquals("Channel.NativeOnPaymentClosedWithDetail(cp-order-0, 3, , 0 0 0, 2004)", GameStart.last("Channel.NativeOnPaymentClosedWithDetail"));
        // Feedback asks for a login too.
        Channel.getInstance().extendFunc("{\"methodId\":\"openFeedback\"}");
        // Without a login, openFeedback answers result false at once.
        assertEquals(false, GameStart.lastExtendFunc("{\"methodId\":\"openFeedback\"").getBoolean("result"));
        // A guest whose age the server already knows (minor status 0) is not asked for a birthday again.
        GameStart.guest(game);
        Channel.getInstance().extendFunc("{\"methodId\":\"registerBirthday\"}");
        JSONObject answer = GameStart.lastExtendFunc("{\"methodId\":\"registerBirthday\"");
        assertEquals(1, answer.getInt("errorCode"));
        assertEquals(0, answer.getJSONObject("result").getInt("minor_status"));
        assertEquals(null, shadowOf(game).peekNextStartedActivity());
    }

    /** The texts the screen shows. */
    private static List<String> texts(View v, List<String> found) {
        // isShown is false for a view that is hidden itself or through a parent, so only texts on
        // screen are collected.
        if (v instanceof TextView && v.isShown()) {
            found.add(((TextView) v).getText().toString());
        }
        // The instanceof test sits in the loop condition, so a leaf view ends the loop at once
        // without a cast; children are visited depth first, in order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), found);
        }
        return found;
    }
}
