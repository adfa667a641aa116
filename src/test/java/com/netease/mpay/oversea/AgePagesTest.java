package com.netease.mpay.oversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;

import com.netease.game.GameStart;
import com.netease.messiah.Channel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;

import standin.StandInServer;

/** The age pages (openLVU, openCPT through the engine's registerBirthdayForPay) after a guest login. */
@RunWith(RobolectricTestRunner.class)
public class AgePagesTest {

    /** The user's tap on a control, a while after the last one (the SDK's buttons ignore quick second taps). */
    private static void tap(View control) {
        // Moves the looper clock one second past the last tap before clicking. The idle()
        // afterwards runs whatever the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        control.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user picks a birthday in the birthday page's date picker. */
    private static void pickBirthday(Activity page, int year, int month, int day) {
        tap(page.findViewById(R.id.netease_mpay_oversea__lvu_date_text));
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.netease_mpay_oversea__date_picker)).updateDate(year, month - 1, day);
        // The dialog's confirm control is found by its visible text in the dialog's decor view.
        tap(GameStart.find(picker.getWindow().getDecorView(), "Confirm sure"));
    }

    @Test
    public void openLvuKeepsThePickedBirthdayAndTheOrderGoesOn() throws Exception {
        Activity game = GameStart.guest(GameStart.start().get());
        StandInServer server = StandInServer.get();
        // The engine's settings: the game account server and the logged-in account.
        Channel.getInstance().setPropStr("UNISDK_JF_GAS3_URL", server.httpUrl() + "/gas");
        Channel.getInstance().setUserInfo("USERINFO_AID", "aid-7");
        Channel.getInstance().extendFunc("{\"methodId\":\"openLVU\",\"orderInfo\":{\"productId\":\"gem_pack\",\"orderId\":\"cp-order-7\"}}");
        GameStart.settle();
        // The birthday page, with the user's region and the default date (month - day - year).
        Activity page = GameStart.screen(game);
        assertNotNull(GameStart.find(page.getWindow().getDecorView(), "Lvu select region Japan"));
        // The default date is 1 January 2000, shown month first.
        assertNotNull(GameStart.find(page.getWindow().getDecorView(), "01 - 01 - 2000"));
        pickBirthday(page, 2001, 3, 5);
        tap(page.findViewById(R.id.netease_mpay_oversea__positive_button));
        // The positive button brings up a second dialog, and its confirm is what sends the
        // birthday.
        tap(GameStart.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Confirm sure"));
        GameStart.settle();
        // The server keeps the birthday and region; the page closes and the game's order goes on (SdkNeteaseGlobal
        // creates it at the game account server; a failed age page ends it as failed).
        String kept = server.last("/api/kid_protect/update_birthday").body;
        // pickBirthday(2001, 3, 5) is sent day, month, year: 05, 03, 2001 gives 05032001.
        assertTrue(kept, kept.contains("iso_code=JP&birthday=05032001"));
        assertTrue(page.isFinishing());
        assertTrue(server.last("/gas/create_order").body.contains("cp-order-7"));
    }

    @Test
    public void aBirthdayAtTheRegionsAgeLimitIsRefusedOnThePage() throws Exception {
        Activity game = GameStart.guest(GameStart.start().get());
        Channel.getInstance().extendFunc("{\"methodId\":\"registerBirthdayForPay\"}");
        GameStart.settle();
        Activity page = GameStart.screen(game);
        // Counted before picking, so the check after the refusal proves no new request went out.
        int sent = StandInServer.get().requests("/api/kid_protect/update_birthday").size();
        // Japan's limit at the server is 17: a 17-year-old's birthday is refused, nothing is sent.
        LocalDate seventeen = LocalDate.now().minusYears(17);
        pickBirthday(page, seventeen.getYear(), seventeen.getMonthValue(), seventeen.getDayOfMonth());
        assertNotNull(GameStart.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Lvu limit age tips"));
        // The disabled positive button means no tap on the page can send this date.
        assertFalse(page.findViewById(R.id.netease_mpay_oversea__positive_button).isEnabled());
        assertEquals(sent, StandInServer.get().requests("/api/kid_protect/update_birthday").size());
        // An older one goes through, and the engine hears the age is known.
        LocalDate eighteen = seventeen.minusYears(1);
        pickBirthday(page, eighteen.getYear(), eighteen.getMonthValue(), eighteen.getDayOfMonth());
        tap(page.findViewById(R.id.netease_mpay_oversea__positive_button));
        tap(GameStart.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Confirm sure"));
        GameStart.settle();
        // The engine's answer to the registerBirthdayForPay request made above.
        JSONObject answer = GameStart.lastExtendFunc("{\"methodId\":\"registerBirthdayForPay\"");
        assertEquals(0, answer.getInt("errorCode"));
        assertTrue(answer.getJSONObject("result").getBoolean("has_age"));
        // Asked again, the server has the age: the page closes without asking and the engine hears it once more.
        int heard = GameStart.calls().size();
        Channel.getInstance().extendFunc("{\"methodId\":\"registerBirthdayForPay\"}");
        GameStart.settle();
        // screen(game) builds the page the second request started. It is finishing at once,
        // without waiting for a date.
        assertTrue(GameStart.screen(game).isFinishing());
        // The sublist's text is searched, so has_age true may appear in any call after the mark.
        assertTrue(GameStart.calls().subList(heard, GameStart.calls().size()).toString().contains("\"has_age\":true"));
    }
}
